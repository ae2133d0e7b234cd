/*
 * Admin page that links the kiosk to an operator ID entered on an on-screen keypad. Each key press
 * feeds KeypadLogic, which builds the code; the pin label mirrors it, and submit appears only when
 * the code is four characters long. Submit hides the keypad, sends a LinkMachineRequest, shows a
 * result label and OK button, then starts two background jobs: the dispenser inventory update and
 * the TR event upload. The inherited connection used by those jobs points at localhost port 8000.
 * Both OK and return go to TRAdmin.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.json.JsonArray;
import javax.json.JsonObject;

import dordanor.ElementLogic;
import dordanor.KeypadLogic;
import dordanor.TRAdminLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WindowProperties;
import utilities.requests.LinkMachineRequest;
import utilities.requests.UploadTrEventRequest;

public class OperatorIdEntryController extends Controller {

    @FXML
    private Label completeLbl;

    @FXML
    private Label pinLbl;

    @FXML
    private Label instructionLbl;

    @FXML
    private GridPane keypadPane;
    
    private ElementLogic elementLogic;
    private KeypadLogic keypadLogic;
    private TRAdminLogic trAdminLogic;
    
    private String inputString;

    @FXML
    private Button codeSubmit;

    @FXML
    private Button okBtn;

    @FXML
    private Button returnBtn;
    
    public OperatorIdEntryController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        // The passed-in connection is ignored; the base class gets one for localhost port 8000,
        // which trAdminLogic and the event upload both use.
        super(pageID, wp, new ServerConnection("localhost", 8000), kn);

        // Sets the inherited homepage field from the current session's main page.
        homepage=FileHandler.getCurrentSession().getMainPage();
        elementLogic = new ElementLogic();
        
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        
        // The result label, OK and submit stay hidden until they are needed.
        completeLbl.setVisible(false);
        okBtn.setVisible(false);
        codeSubmit.setVisible(false);
        
        keypadLogic = new KeypadLogic();
        keypadLogic.wipeCache();

        trAdminLogic = new TRAdminLogic(serverConnection);
        
        // The handler is set on the node that addShadow returns. Every child of the pane must be a
        // Button, or the cast throws ClassCastException.
        for (Node keypadChild : keypadPane.getChildren()) {
            keypadChild = elementLogic.addShadow(keypadChild);
            ((Button) keypadChild).setOnAction(this::processKeypadVerification);
        }

        codeSubmit.setOnAction(actionEvent -> {
            pinLbl.setVisible(false);
            codeSubmit.setVisible(false);
            keypadPane.setVisible(false);
            instructionLbl.setVisible(false);
            JsonObject setRes = setOperatorId();
            // Errors are matched by substring. Example: a failure whose error contains "Pin does
            // not exist" shows "Invalid Operator ID", and a failure with any other or no error
            // shows "Error Setting ID". On success no text is set, so the label keeps its existing
            // text.
            if (!setRes.getBoolean("success", false) && setRes.getString("error", "").contains("already registered")) {
                completeLbl.setText("Kiosk Already Linked to ID");
                
            } else if (!setRes.getBoolean("success", false) && setRes.getString("error", "").contains("Pin does not exist")) {
                completeLbl.setText("Invalid Operator ID");
                
            } else if (!setRes.getBoolean("success", false)) {
                completeLbl.setText("Error Setting ID");
            }
            // Shown for every outcome, success or failure.
            completeLbl.setVisible(true);
            okBtn.setVisible(true);

            // Submit inventory one-time after ID assignment
            Executors.newSingleThreadExecutor().execute(() -> {
                TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();
                trAdminLogic.setDispenserInventoryRequest(inv.toJson());
            });

            // Upload TR events one-time after ID assignment
            Executors.newSingleThreadExecutor().execute(() -> {
                JsonArray events = TMS.getInstance().getAllTrEvents();
                // Casts each element of the JsonArray to JsonObject to fill the request's array;
                // an element that is not an object throws.
                UploadTrEventRequest req = new UploadTrEventRequest(events.stream().map(JsonObject.class::cast).toArray(JsonObject[]::new));
                serverConnection.submitV9Request(req.compileRequest(), req.getEndpointString());
            });
        });

        okBtn.setOnAction(actionEvent -> {
            setDestination("TRAdmin");
        });

        returnBtn.setOnAction(actionEvent -> {
            setDestination("TRAdmin");
        });
        
        MultiLogger.log(MultiLoggerLevel.INFO, "Entered Operator ID Entry Page");
        
    }
    
    /**
     * Uses a new no-argument ServerConnection rather than the localhost one held in
     * serverConnection.
     */
    private JsonObject setOperatorId() {        
        MultiLogger.log(MultiLoggerLevel.INFO, "Requesting link machine to operator ID " + this.inputString);
        ServerConnection temp = new ServerConnection();
        LinkMachineRequest lmReq = new LinkMachineRequest(this.inputString);
        return temp.submitV9Request(lmReq.compileRequest(), lmReq.getEndpointString());
    }
    
    /**
     * Each press hides submit and shows it again only when the built code is exactly four
     * characters long: a length of 3 keeps it hidden, 4 shows it, and 5 hides it again.
     */
    private void processKeypadVerification(ActionEvent event) {
        codeSubmit.setVisible(false);
        String codeDigit = ((Button) event.getSource()).getText();
        
        this.inputString = keypadLogic.buildVerificationCode(codeDigit);

        if (this.inputString.length() == 4) {
            codeSubmit.setVisible(true);
        }

        Platform.runLater(showCode);
    }

    /**
     * Posted with Platform.runLater so that the label is updated on the JavaFX thread.
     */
    private Runnable showCode = () -> {
        pinLbl.setText(this.inputString);
    };
}
