/*
 * Lets the user apply a discount code to the current session's transaction. Submit sends the
 * identity id, the typed code and the session txid to the server through a new ServerConnection
 * and waits for the reply. A valid reply stores the discount on the session, scales the saved
 * transaction's operator fee down by it, shows the percent, and returns to BuyTransaction after
 * 1.8 s. An invalid code clears the field and shows an error, while the return button goes back
 * with nothing changed.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import javax.json.JsonObject;

import dordanor.ElementLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.requests.CheckDiscountCodeRequest;

public class DiscountCodeController extends Controller {

    @FXML
    private Button returnBtn;
    @FXML
    private Button codeSubmitBtn;
    @FXML
    private TextField codeField;
    @FXML
    private Label messageLabel;

    private ElementLogic elementLogic;

    public DiscountCodeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        elementLogic = new ElementLogic();

        returnBtn.setOnAction(event -> {
            setDestination("BuyTransaction");
        });

        // addShadow returns the node it styles, so the field is reassigned before the handler is
        // attached.
        codeSubmitBtn = (Button) elementLogic.addShadow(codeSubmitBtn);
        codeSubmitBtn.setOnAction(event -> {
            // Empty input sends no request and shows no message.
            if(codeField.getText().length() > 0) {
                ServerConnection temp = new ServerConnection();
                CheckDiscountCodeRequest req = new CheckDiscountCodeRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), codeField.getText(),
                        FileHandler.getCurrentSession().getTxid());
                // The request runs synchronously inside the click handler, so the handler waits
                // for the server reply.
                JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
                if(res.getBoolean("valid")) {
                    double discount = res.getJsonNumber("discount_percent").doubleValue();
                    FileHandler.getCurrentSession().discountPercent = discount;
                    // discount_percent is a fraction that scales the current fee, e.g. 0.25 on a
                    // fee of 4.0 gives (1 - 0.25) * 4.0 = 3.0 and the label shows 25%; a second
                    // valid code multiplies again.
                    FileHandler.getCurrentSession().savedTransaction.setOperatorFeePercent((1.00 - discount) * FileHandler.getCurrentSession().savedTransaction.getOperatorFeePercent());
                    Platform.runLater(() -> messageLabel.setText("Code Applied - " + (int) (discount * 100.0) + "% Discount"));
                    // The message stays up for 1.8 s off the UI thread, so the page can show it.
                    new Thread(() -> {
                        try {
                            Thread.sleep(1800);
                        } catch (InterruptedException ignored) {
                            // If interrupted, the thread returns without navigating.
                            return;
                        }
                        this.setDestination("BuyTransaction");
                    }).start();
                }
                else{
                    Platform.runLater(() -> codeField.setText(""));
                    Platform.runLater(() -> messageLabel.setText("Not a Valid Code"));
                }
            }
        });

        updateCCIV();
    }
}
