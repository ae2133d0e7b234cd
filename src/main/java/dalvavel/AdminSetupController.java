package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class AdminSetupController extends Controller {

    public AdminSetupController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
}
