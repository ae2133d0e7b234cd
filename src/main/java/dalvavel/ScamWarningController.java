/*
 * Shows the scam warning page and turns on its return button, with no other behaviour.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Warns the customer about scams, with a way back.
 */
public class ScamWarningController extends Controller {

    /**
     * Hands every argument straight to Controller and keeps no state of its own.
     */
    public ScamWarningController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        enableReturnBtn();
    }
}
