/*
 * Shows totals over the accounting reports stored in the current session and uploads them on
 * request. On load it counts the reports and sums their integer "Money In" and "Money Out" fields,
 * and profit is the difference between the two sums. Submit sends the list to the server, shows
 * the outcome in the header, and returns to the admin page two seconds later.
 */
package dalvavel;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.json.JsonObject;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.requests.AccountingRequest;

public class AccountingSummaryController extends Controller {

    @FXML
    private Label numReportsLbl;

    @FXML
    private Label totalInLbl;

    @FXML
    private Label totalOutLbl;

    @FXML
    private Label profitLbl;

    @FXML
    private Label HeaderLabel;

    @FXML
    private Button submitBtn;

    private List<JsonObject> reports;

    public AccountingSummaryController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn ) {
        super(pageID, wp, new ServerConnection("localhost", 8000), kn);
    }

    /**
     * Runs on a one-off scheduler thread after the upload, not on the FX thread.
     */
    Runnable goBackToAdmin = () -> {
        setDestination("TRAdmin");
    };

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        reports = FileHandler.getCurrentSession().getAccountingReports();

        // The "#,###" pattern groups thousands and shows no fraction: 1234567 becomes
        // "$1,234,567", and a profit of -1500 becomes "$-1,500".
        DecimalFormat formatter = new DecimalFormat("#,###");
        numReportsLbl.setText("" + reports.size());
        totalInLbl.setText("$" + formatter.format(calculateTotal("Money In")));
        totalOutLbl.setText("$" + formatter.format(calculateTotal("Money Out")));
        profitLbl.setText("$" + formatter.format(calculateTotal("Money In") - calculateTotal("Money Out")));

        submitBtn.setOnAction(actionEvent -> {
            uploadReports();
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(goBackToAdmin, 2, TimeUnit.SECONDS);
            // The scheduled return still runs; the thread then ends.
            executor.shutdown();
        });

    }

    /**
     * Sums one integer field over all reports; an empty list gives 0, and a report without the
     * field makes getInt throw.
     */
    private int calculateTotal(String label) {
        int res = 0;
        for(JsonObject report : reports) {
            res += report.getInt(label);
        }
        return res;
    }

    /**
     * Runs on the thread that handled the submit press. The header reads "Uploaded Successfully!"
     * only when the reply has a true "success" field. Any exception, including a reply without
     * that field, is only logged and leaves the header unchanged, and the return to the admin page
     * still follows.
     */
    private void uploadReports() {

            try {

                ServerConnection temp = new ServerConnection();
                AccountingRequest accReq = new AccountingRequest(reports);
                JsonObject serverRes = temp.submitV9Request(accReq.compileRequest(), accReq.getEndpointString());
                if (serverRes != null && serverRes.getBoolean("success")) {
                    javafx.application.Platform.runLater(() -> HeaderLabel.setText("Uploaded Successfully!"));
                } else {
                    javafx.application.Platform.runLater(() -> HeaderLabel.setText("Error Uploading"));
                }
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on uploadReports()",e);
            }
    }


}
