package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class CalibrationDebugController extends Controller {

    public CalibrationDebugController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
}
