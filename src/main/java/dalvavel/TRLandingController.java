package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class TRLandingController extends Controller {

    public TRLandingController(String pageID, WindowProperties wp, ServerConnection sc, ServerConnection localServer, KioskNode kn, int refreshRate, int cameraPollRate) {
        super(pageID, wp, sc, kn);
    }
}
