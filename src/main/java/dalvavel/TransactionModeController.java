package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class TransactionModeController extends Controller {

    public TransactionModeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn, int refreshRate) {
        super(pageID, wp, sc, kn);
    }
}
