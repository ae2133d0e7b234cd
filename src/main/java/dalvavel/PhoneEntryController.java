/*
 * Collects a phone number from an on-screen keypad, with KeypadLogic handling digit entry and
 * building the displayed string. The submit button turns green at full opacity when the
 * unformatted number reaches ten digits and greys out below that. validEntry tracks that state and
 * changes only inside a runLater task. On submit, the number is checked with
 * PhoneEntryLogic.requestPV. If the response's "valid" is true, the number is stored in the
 * session, a verification code is sent to it and the page moves to PhoneVerification.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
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
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class PhoneEntryController extends Controller {
    @FXML
    private GridPane phoneEntryKeypad;
    @FXML
    private Label phoneDisplay;
    @FXML
    private Label phoneLbl;
    @FXML
    private Button phoneSubmit;

    private ElementLogic elementLogic;
    private PhoneEntryLogic phoneEntryLogic;
    private KeypadLogic keypadLogic;
    private String phoneDisplayString ;
    /**
     * Mirrors whether submit currently looks enabled. It flips only inside toggleSubmit's queued
     * runnable, so code that runs before that runnable still sees the old value.
     */
    boolean validEntry = false;
    /**
     * Set once the server accepts a number, so later submit presses do nothing until the page is
     * initialized again.
     */
    boolean alreadySubmitted = false;

    private Runnable updatePhoneDisplay = () -> {
        phoneDisplay.setText(phoneDisplayString);
    };

    public PhoneEntryController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
        elementLogic = new ElementLogic();
        phoneEntryLogic = new PhoneEntryLogic(serverConnection);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        alreadySubmitted = false;
        // A true value left over from an earlier visit is toggled back to false, with the grey
        // disabled look.
        if (validEntry) {
            toggleSubmit();
        }
        updateCCIV();
        startInactivityMonitor(2);
        // Clears any previously stored number; a new one is stored only after the server accepts
        // it.
        FileHandler.getCurrentSession().setPhoneNumber(null);
        phoneDisplayString = null;
        keypadLogic = new KeypadLogic();
        keypadLogic.wipeCache();
        // Every keypad child is cast to Button, so a non-Button child throws ClassCastException.
        for (Node keypadChild : phoneEntryKeypad.getChildren()) {
            ((Button) keypadChild).setOnAction(new EventHandler<ActionEvent>() {
                @Override
                public void handle(ActionEvent event) {
                    processKeypadEntry(event);
                }
            });
        }

        phoneSubmit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                // Presses after a number the server accepted are ignored until initialize.
                if (!alreadySubmitted) {
                    processPhoneEntry();
                }
            }
        });

        ObservableList<Node> keypadButtons = phoneEntryKeypad.getChildren();
        for(Node node: keypadButtons) {
            node = elementLogic.addShadow(node);
        }
        phoneSubmit = (Button) elementLogic.addShadow(phoneSubmit);
        enableReturnBtn();

        // Show the support number on the UI thread
        Platform.runLater(() -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));
    }

    private void processKeypadEntry(ActionEvent event) {
        String phoneDigit = ((Button) event.getSource()).getText();
        phoneDisplayString = keypadLogic.buildPhoneNumber(phoneDigit);
        // Toggles only when the length crosses the ten-digit threshold. Going from 9 to 10 digits
        // enables submit, 10 back to 9 disables it, and an 11th digit leaves it enabled.
        if ((keypadLogic.getUnformattedPhoneNumber().length() >= 10 && !validEntry)
                || (keypadLogic.getUnformattedPhoneNumber().length() < 10 && validEntry)) {
            toggleSubmit();
        }
        Platform.runLater(updatePhoneDisplay);
    }

    private void toggleSubmit() {
        Platform.runLater(new Runnable() {
            @Override public void run() {
                if (!validEntry) {
                    phoneSubmit.setOpacity(1);
                    phoneSubmit.setStyle("-fx-background-color: #07d403;");
                } else {
                    phoneSubmit.setOpacity(0.2);
                    phoneSubmit.setStyle("-fx-background-color: grey;");
                }
                validEntry = !validEntry;
            }
        });
    }

    private void processPhoneEntry() {
        if (validEntry) {
            MultiLogger.log(MultiLoggerLevel.INFO,"Processing Phone Entry...");
            // Sends the string returned by buildPhoneNumber, the same text the display shows,
            // rather than the unformatted digits.
            JsonObject resp = phoneEntryLogic.requestPV(phoneDisplayString);
            // JsonObject.getBoolean throws if "valid" is absent or not a boolean; a false value
            // leaves the page unchanged, with submit still enabled.
            if (resp.getBoolean("valid")) {
                alreadySubmitted = true;
                FileHandler.getCurrentSession().setPhoneNumber(phoneDisplayString);
                phoneEntryLogic.sendTwilioVerificationCode(FileHandler.getCurrentSession().getPhoneNumber());
                //call appropriate next page
                setDestination("PhoneVerification");
            }
        }
    }
}
