/*
 * Shows one accounting period's ticket events, paged between period 1 and the current period as
 * the server last reported it. The period fields hold what the latest successful reply said, and
 * the buttons step from them. New Period asks the server to open the next period and shows
 * whichever period it reports.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

import javax.json.JsonObject;

import dordanor.TRPeriodLogic;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * The ticket events of an accounting period, from the current one back; New Period closes the
 * current period and starts the next.
 */
public class TRPeriodController extends Controller {

    @FXML
    private Label periodLbl;
    @FXML
    private ListView<String> eventList;
    @FXML
    private Button prevBtn;
    @FXML
    private Button nextBtn;
    @FXML
    private Button newPeriodBtn;

    private TRPeriodLogic periodLogic;
    /**
     * The period on screen, and the newest period the server has reported.
     */
    private int period;
    private int currentPeriod;

    public TRPeriodController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        periodLogic = new TRPeriodLogic(serverConnection);
        // Paging is clamped. From period 1, Prev asks for 1 again. With period 3 of current 5,
        // Next shows 4, and at 5 it stays on 5.
        prevBtn.setOnAction(event -> show(Math.max(1, period - 1)));
        nextBtn.setOnAction(event -> show(Math.min(currentPeriod, period + 1)));
        newPeriodBtn.setOnAction(event -> {
            JsonObject res = periodLogic.requestNewPeriod();
            // Without a reply or a Period field, the period on screen is requested again.
            show(res == null ? period : res.getInt("Period", period));
        });
        returnBtn.setOnAction(event -> setDestination("TRAdmin"));
        // 0 asks the server for the current period.
        show(0);
    }

    /**
     * Shows the events of the period; period 0 asks for the current one.
     */
    private void show(int wanted) {
        JsonObject res = periodLogic.requestPeriodEvents(wanted);
        // On failure the fields keep their old values, so Prev and Next still step from the last
        // period shown.
        if (res == null || !res.containsKey("Events")) {
            periodLbl.setText("Ticket server unavailable");
            return;
        }
        period = res.getInt("Period", wanted);
        // Without a Current Period field, the period shown is taken as current.
        currentPeriod = res.getInt("Current Period", period);
        periodLbl.setText("Period " + period + (period == currentPeriod ? " (current)" : ""));
        eventList.getItems().setAll(TRLogController.describe(res.getJsonArray("Events")));
    }
}
