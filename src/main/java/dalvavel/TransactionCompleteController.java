/*
 * Shows the transaction-complete page with the support phone number and about five seconds later
 * sends the kiosk to Landing. initialize starts a single-thread executor that runs the countdown
 * at once and records it in executorServices; the label text is posted to the FX thread.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class TransactionCompleteController extends Controller {
    @FXML
    private Label phoneLbl;
    private ScheduledExecutorService autoReturn;
    public TransactionCompleteController(String pageID, WindowProperties wp, ServerConnection sc,
                                         KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        super.initialize(url, resourceBundle);
        MultiLogger.log(MultiLoggerLevel.INFO, "\n\nINITIALIZING TRANSACTION COMPLETE CONTROLLER\n");
        autoReturn = Executors.newSingleThreadScheduledExecutor();
        // Delay 0 starts the countdown at once on the executor thread; initAutoReturn is a field
        // initializer, so it is already set here.
        autoReturn.schedule(initAutoReturn, 0, TimeUnit.SECONDS);
        executorServices.add(autoReturn);

        Platform.runLater(() -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));
    }
    // wait a few seconds, then return to the landing page
    private Runnable initAutoReturn = () -> {
        int time = 5; //seconds
        while (time > 0) {
            try {
                // Five one-second sleeps; an exception from a sleep is logged and the count still
                // drops, so setDestination is reached either way.
                TimeUnit.SECONDS.sleep(1);
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Failed to initAutoReturn()", ex);
            }
            time--;
        }
        setDestination("Landing");
    };
}
