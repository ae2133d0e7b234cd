/*
 * Page controller for the input-range screen: it passes its page ID, window properties, server
 * connection and kiosk node to the shared Controller base and, once the FXML is loaded, only turns
 * on the return button.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.layout.VBox;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class InputRangeController extends Controller {

    @FXML
    private VBox rangeContainer;

    public InputRangeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        enableReturnBtn();
    }

}
