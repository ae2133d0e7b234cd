package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Tells a customer without a wallet how to get one, with a way back to the wallet scan.
 */
public class WalletCreationInfoController extends Controller {

    public WalletCreationInfoController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // Adds only the return button, which leads back to the wallet scan.
        enableReturnBtn();
    }
}
