/*
 * Takes an occupation from a text field and sends it with a SetOccupationRequest. Only when the
 * server reports success does it route onward: to SSNEntry if the identity has no SSN, otherwise
 * to WalletScan. A failed or too-short entry leaves the page as it is, so the user can try again.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.json.JsonObject;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.requests.SetOccupationRequest;

public class OccupationEntryController extends Controller {
    @FXML
    private Label occupationLabel;
    @FXML
    private Label phoneLabel;
    @FXML
    private Button occupationSubmit;
    @FXML
    private TextField occupationField;

    public OccupationEntryController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        super.initialize(url, rb);
        this.updateCCIV();
        this.startInactivityMonitor(2);
        this.enableReturnBtn();

        // A false result does nothing, so the user stays on this page.
        occupationSubmit.setOnAction((event) -> {
            if (this.setOccupation(occupationField.getText())) {
                if (!FileHandler.getCurrentSession().getIdentityObj().hasSSN()) {
                    this.setDestination("SSNEntry");
                } else {
                    this.setDestination("WalletScan");
                }
            }
        });
    }

    private boolean setOccupation(String occupation) {
        // Needs at least two characters: "A" returns false without a request. The request goes
        // through a new no-argument ServerConnection, not the inherited one, and a response
        // without "success" counts as false.
        if (occupation.length() > 1) {
            SetOccupationRequest req = new SetOccupationRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), occupation);
            ServerConnection temp = new ServerConnection();
            JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
            return res.getBoolean("success", false);
        } else {
            return false;
        }
    }
}
