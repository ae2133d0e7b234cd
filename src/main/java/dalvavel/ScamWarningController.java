package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class ScamWarningController extends Controller {

    public ScamWarningController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
}
