/*
 * Lists the ticket server's events, one line each, in the reverse of the order the server returns
 * them; the return button leads back to TRAdmin.
 */
package dalvavel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.ListView;

import javax.json.JsonArray;
import javax.json.JsonObject;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WindowProperties;

/**
 * Every ticket event the ticket server holds, newest first.
 */
public class TRLogController extends Controller {

    @FXML
    private ListView<String> eventList;

    public TRLogController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        returnBtn.setOnAction(event -> setDestination("TRAdmin"));
        // The server is queried once on load, so the list does not refresh while the page is open.
        eventList.getItems().setAll(describe(TMS.getInstance().getAllTrEvents()));
    }

    /**
     * One line an event, newest first: its time, code, amount, status and result.
     */
    static List<String> describe(JsonArray events) {
        // Each event is inserted at index 0, so events A, B, C become lines C, B, A. Missing
        // fields become empty, and newlines in a code become spaces, so each event fits one list
        // row.
        List<String> lines = new ArrayList<>();
        for (JsonObject e : events.getValuesAs(JsonObject.class)) {
            lines.add(0, String.join("   ", e.getString("Time", ""), e.getString("Code", "").replace('\n', ' '),
                    e.getString("Fiat", ""), e.getString("Status", ""), e.getString("Result", "")));
        }
        return lines;
    }
}
