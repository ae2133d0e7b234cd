package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * The lifetime-limit page; nothing in the program sets or reads such a limit, so it only shows
 * itself with a way back.
 */
public class TRLifetimeController extends Controller {

    /**
     * Takes the same four arguments as every page controller and passes them unchanged to the base
     * page.
     */
    public TRLifetimeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // The return button is the only control this page wires, so it is the only way off the
        // page.
        enableReturnBtn();
    }
}
