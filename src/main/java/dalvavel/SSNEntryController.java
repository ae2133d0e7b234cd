/*
 * Collects a nine-digit SSN on a keypad, with KeypadLogic building the string and the display
 * masking it with 'X'. Submit does nothing unless the string is exactly nine characters long. It
 * then posts a SetSSNRequest carrying the session identity's ID, and moves to WalletScan only when
 * the response's "success" is true.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import dordanor.ElementLogic;
import dordanor.KeypadLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.requests.SetSSNRequest;

public class SSNEntryController extends Controller {
    @FXML
    private GridPane ssnEntryKeypad;
    @FXML
    private Label ssnDisplay;
    @FXML
    private Button ssnSubmit;

    private ElementLogic elementLogic;
    private KeypadLogic keypadLogic;
    private String ssnDisplayString;

    private Runnable updateSSNDisplay = () -> {
        // Only the masked text reaches the screen; the entered digits stay in ssnDisplayString.
        ssnDisplay.setText(keypadLogic.maskString(ssnDisplayString, 'X'));
    };

    public SSNEntryController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
        elementLogic = new ElementLogic();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        updateCCIV();
        startInactivityMonitor(2);
        // Clears any stored SSN. The new value is sent to the server but never written back into
        // the session here.
        FileHandler.getCurrentSession().setSSN(null);
        keypadLogic = new KeypadLogic();
        // Every keypad child is cast to Button, so a non-Button child throws ClassCastException.
        for (Node keypadChild : ssnEntryKeypad.getChildren()) {
            ((Button) keypadChild).setOnAction(this::processKeypadEntry);
        }

        // processSSNEntry sends the SSN only once all nine digits are entered.
        ssnSubmit.setOnAction(event -> processSSNEntry());

        ObservableList<Node> keypadButtons = ssnEntryKeypad.getChildren();
        for(Node node: keypadButtons) {
            node = elementLogic.addShadow(node);
        }
        ssnSubmit = (Button) elementLogic.addShadow(ssnSubmit);
        enableReturnBtn();
    }

    private void processKeypadEntry(ActionEvent event) {
        String ssnDigit = ((Button) event.getSource()).getText();
        ssnDisplayString = keypadLogic.buildSSN(ssnDigit);
        Platform.runLater(updateSSNDisplay);
    }

    private void processSSNEntry() {
        // The string is null until the first key press. Anything other than nine characters, for
        // example eight digits, returns silently with no message.
        if (ssnDisplayString == null || ssnDisplayString.length() != 9) {
            return;
        }
        MultiLogger.log(MultiLoggerLevel.INFO,"Processing SSN Entry...");
        //Save SSN to server; the page moves on only once the server has saved it
        if (setSSN(ssnDisplayString)) {
            setDestination("WalletScan");
        }
    }

    private boolean setSSN(String ssn) {
        SetSSNRequest req = new SetSSNRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), ssn);
        ServerConnection temp = new ServerConnection();
        // getBoolean with a default of false treats a missing "success" field as failure, which
        // keeps the user on this page.
        return temp.submitV9Request(req.compileRequest(), req.getEndpointString()).getBoolean("success", false);
    }
}
