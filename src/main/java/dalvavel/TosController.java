/*
 * Fetches the terms of service through TosLogic and shows them, with Accept leading to PhoneEntry.
 * The page also starts the inactivity monitor and the cancel button, as the other customer pages
 * do.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.json.JsonObject;

import dordanor.TosLogic;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Shows the terms of service from the master server. Accepting goes on to the phone entry;
 * Cancel goes back to Landing.
 */
public class TosController extends Controller {

    @FXML
    private Label tosLabel;
    @FXML
    private Button acceptBtn;

    public TosController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        updateCCIV();
        startInactivityMonitor(2);
        enableCancelBtn();
        JsonObject tos = new TosLogic(serverConnection).getTosConfig();
        // With no reply or no "terms" field, the label is left empty and Accept still works.
        String terms = tos == null ? "" : tos.getString("terms", "");
        Platform.runLater(() -> tosLabel.setText(terms));
        // Accepting records nothing; it only moves on to PhoneEntry.
        acceptBtn.setOnAction(event -> setDestination("PhoneEntry"));
    }
}
