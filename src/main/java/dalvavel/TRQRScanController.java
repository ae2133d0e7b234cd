package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class TRQRScanController extends Controller {

    public TRQRScanController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn, int cameraPollRate) {
        super(pageID, wp, sc, kn);
    }
}
