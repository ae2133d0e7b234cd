/*
 * Animates a waiting message on the update page. Once a second a background timer advances a dot
 * counter and hands the new text to the JavaFX thread, since labels may only be changed there.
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

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Shown while UpdateService downloads and installs an update; UpdateService leaves it when done.
 */
public class UpdatingController extends Controller {

    @FXML
    private Label loadingMessageLabel;

    private int dots;

    public UpdatingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        ScheduledExecutorService updatingPageFeed = Executors.newSingleThreadScheduledExecutor();
        updatingPageFeed.scheduleAtFixedRate(() -> {
            // The counter cycles 0, 1, 2, 3, 0, so the label shows "Updating", "Updating.",
            // "Updating..", "Updating..." and then starts over; only this one timer thread touches
            // it.
            dots = (dots + 1) % 4;
            String message = "Updating" + ".".repeat(dots);
            Platform.runLater(() -> loadingMessageLabel.setText(message));
        }, 0, 1, TimeUnit.SECONDS);
        executorServices.add(updatingPageFeed);
    }
}
