package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class BasicLimitController extends Controller {

    public BasicLimitController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
}
