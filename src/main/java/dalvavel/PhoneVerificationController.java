/*
 * Collects a five-digit verification code on a keypad, with submit enabled only while exactly five
 * digits are entered. On submit, the code and the session phone number are checked against the
 * Twilio verify endpoint through a fresh ServerConnection. If "code_valid" is true, the identity
 * for that phone number is fetched and stored in the session both as an Identity object and as a
 * string. The page then routes on that identity: EDDSurvey, NameEntry, BasicLimit or WalletScan.
 */
package dalvavel;

import java.net.URL;
import java.time.LocalTime;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.json.JsonObject;

import dordanor.ElementLogic;
import dordanor.KeypadLogic;
import dordanor.PhoneEntryLogic;

import utilities.FileHandler;
import utilities.Identity;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WebcamUtil;
import utilities.WindowProperties;
import utilities.requests.TwilioVerifyCheckRequest;

public class PhoneVerificationController extends Controller {
    @FXML
    private GridPane phoneVerificationKeypad;
    @FXML
    private Label codeDisplay;
    @FXML
    private Label phoneLbl;
    @FXML
    private Button codeSubmit;

    private ElementLogic elementLogic;
    private PhoneEntryLogic phoneEntryLogic;
    private KeypadLogic keypadLogic;
    private String codeDisplayString;
    /**
     * Tracks whether submit currently looks enabled; it flips only inside toggleSubmit's queued
     * runnable.
     */
    boolean validEntry = false;
    private WebcamUtil webcamUtil;


    private final Runnable updateCodeDisplay = () -> {
        codeDisplay.setText(codeDisplayString);
    };

    public PhoneVerificationController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
        elementLogic = new ElementLogic();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // The keypad, phone logic and webcam helpers are created anew on every initialize, so no
        // digits carry over from an earlier visit.
        keypadLogic = new KeypadLogic();
        phoneEntryLogic = new PhoneEntryLogic(serverConnection);
        webcamUtil = new WebcamUtil();
        keypadLogic.wipeCache();
        updateCCIV();
        startInactivityMonitor(2);
        // Every keypad child is cast to Button, so a non-Button child throws ClassCastException.
        for (Node keypadChild : phoneVerificationKeypad.getChildren()) {
            ((Button) keypadChild).setOnAction(event -> {
                processKeypadPress(event);
            });
        }

        codeSubmit.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.DEBUG,"Submit button pressed. nice!");
            processVerificationEntry();
        });

        ObservableList<Node> keypadButtons = phoneVerificationKeypad.getChildren();
        for(Node node: keypadButtons) {
            node = elementLogic.addShadow(node);
        }
        codeSubmit = (Button) elementLogic.addShadow(codeSubmit);
        enableReturnBtn();

        Platform.runLater(() -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));

    }

    private void processKeypadPress(ActionEvent event){
        String codeDigit = ((Button) event.getSource()).getText();
        codeDisplayString = keypadLogic.buildVerificationCode(codeDigit);
        // Requires exactly five digits. Going from 4 to 5 enables submit, and any length other
        // than five, such as 6, disables it again.
        if ((keypadLogic.getUnformattedVerificationCode().length() == 5 && !validEntry) || (keypadLogic.getUnformattedVerificationCode().length() != 5 && validEntry)) {
            toggleSubmit();
        }
        Platform.runLater(updateCodeDisplay);
    }


    private void toggleSubmit() {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if (!validEntry) {
                    codeSubmit.setOpacity(1);
                    codeSubmit.setStyle("-fx-background-color: #07d403;");
                } else {
                    codeSubmit.setOpacity(0.2);
                    codeSubmit.setStyle("-fx-background-color: grey;");
                }
                validEntry = !validEntry;
            }
        });
    }

    private void processVerificationEntry() {
        if (validEntry) {
            // Submit is greyed out before the network checks and is not re-enabled on failure.
            // After a wrong code, the digit count must move away from five and back again before
            // submit works.
            toggleSubmit();
            MultiLogger.log(MultiLoggerLevel.INFO,"Processing Phone Verification");
            MultiLogger.log(MultiLoggerLevel.DEBUG,"Requests Start Time: " + LocalTime.now());
            if (validCode(codeDisplayString)) {
                JsonObject identityResponse = phoneEntryLogic.requestIdentity(FileHandler.getCurrentSession().getPhoneNumber());
                FileHandler.getCurrentSession().setIdentityObj(new Identity(identityResponse.getString("identity")));
                FileHandler.getCurrentSession().setIdentity(identityResponse.getString("identity"));
                MultiLogger.log(MultiLoggerLevel.DEBUG,"Requests Go to next page Time: " + LocalTime.now());
                // The order of checks decides the route. An EDD requirement wins over everything,
                // then a missing name, then a tier below 3; for example, a tier-2 identity without
                // a name goes to NameEntry.
                if(FileHandler.getCurrentSession().getIdentityObj().isEddRequired()) {
                    setDestination("EDDSurvey");
                }
                else if(!FileHandler.getCurrentSession().getIdentityObj().hasName()) {
                    setDestination("NameEntry");
                } else if (FileHandler.getCurrentSession().getIdentityObj().getTier() < 3) {
                    setDestination("BasicLimit");
                } else {
                    setDestination("WalletScan");
                }
            } else {
                MultiLogger.log(MultiLoggerLevel.WARNING,"Invalid Phone Verification Code");
            }
        }
    }

    private boolean validCode(String code) {
        MultiLogger.log(MultiLoggerLevel.DEBUG,"Checking Code against Twilio Endpoint");
        TwilioVerifyCheckRequest creq = new TwilioVerifyCheckRequest(FileHandler.getCurrentSession().getPhoneNumber(), code);
        // Uses its own new ServerConnection rather than the inherited serverConnection.
        ServerConnection temp = new ServerConnection();
        JsonObject res = temp.submitV9Request(creq.compileRequest(), creq.getEndpointString());
        // JsonObject.getBoolean throws if "code_valid" is absent or not a boolean.
        return res.getBoolean("code_valid");
    }

}
