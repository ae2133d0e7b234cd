package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * The transaction mode page; Landing sets the mode ("Buying") itself, so this page only shows
 * itself with a way back.
 */
public class TransactionModeController extends Controller {

    /**
     * refreshRate is accepted here but not passed to the base controller.
     */
    public TransactionModeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn, int refreshRate) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // This page starts no background services, so the return button is the only thing it adds
        // to the base setup.
        enableReturnBtn();
    }
}
