/*
 * Passes its page ID, window properties, server connection and kiosk node to the base Controller
 * and adds no behaviour of its own.
 */
package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class OutOfOrderController extends Controller {
    public OutOfOrderController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
}
