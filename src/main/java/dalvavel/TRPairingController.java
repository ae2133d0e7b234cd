/*
 * Manages the game serials paired with this machine through TRPairingLogic. Bind, unbind and
 * overwrite share one path that checks the typed serial, shows the server's Status, clears the
 * field and reloads the list. Wipe needs no serial and shows no status, only the reloaded list.
 */
package dalvavel;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;

import javax.json.JsonObject;
import javax.json.JsonString;

import dordanor.TRPairingLogic;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * The game serials paired with this machine: the operator binds, unbinds or overwrites with the
 * serial typed, or wipes them all.
 */
public class TRPairingController extends Controller {

    @FXML
    private ListView<String> serialList;
    @FXML
    private TextField serialField;
    @FXML
    private Label messageLbl;
    @FXML
    private Button bindBtn;
    @FXML
    private Button unbindBtn;
    @FXML
    private Button overwriteBtn;
    @FXML
    private Button wipeBtn;

    /**
     * Created in initialize before any button can use it.
     */
    private TRPairingLogic pairingLogic;

    public TRPairingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        pairingLogic = new TRPairingLogic(serverConnection);
        // Each request is passed as a function, so all three share withSerial's checks and
        // refresh.
        bindBtn.setOnAction(event -> withSerial(pairingLogic::reqBind));
        unbindBtn.setOnAction(event -> withSerial(pairingLogic::reqUnbind));
        overwriteBtn.setOnAction(event -> withSerial(pairingLogic::reqOverwrite));
        wipeBtn.setOnAction(event -> {
            pairingLogic.reqWipe();
            showSerials();
        });
        returnBtn.setOnAction(event -> setDestination("TRAdmin"));
        showSerials();
    }

    /**
     * Surrounding spaces are trimmed. A blank serial sends nothing and keeps the field. Once a
     * request is sent, a null reply shows that the server is unavailable, a reply without Status
     * shows an empty message, and the field is cleared either way.
     */
    private void withSerial(Function<String, JsonObject> request) {
        String serial = serialField.getText().trim();
        if (serial.isEmpty()) {
            messageLbl.setText("Enter a game serial first");
            return;
        }
        JsonObject res = request.apply(serial);
        messageLbl.setText(res == null ? "Ticket server unavailable" : res.getString("Status", ""));
        serialField.clear();
        showSerials();
    }

    /**
     * A null reply or one without Serials empties the list instead of failing.
     */
    private void showSerials() {
        JsonObject res = pairingLogic.reqSerials();
        Platform.runLater(() -> serialList.getItems().setAll(res == null || !res.containsKey("Serials") ? List.<String>of()
                : res.getJsonArray("Serials").getValuesAs(JsonString.class).stream().map(JsonString::getString).toList()));
    }
}
