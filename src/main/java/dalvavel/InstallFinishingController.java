/*
 * Shows an animated "Finishing" message while a flag file exists in the kiosk user's home
 * directory, and routes onward once the file is gone. initialize starts a two-thread pool that
 * checks for the file every 5 seconds after a 7 second delay and advances the dots every second,
 * and adds the pool to executorServices. When the file is absent, the check stops the pool and
 * posts goToLanding to the JavaFX thread, which picks DRMRequired, Landing or TRLanding. The same
 * Ctrl+M then Ctrl+C key filter as the stick page launches a shell script on a new thread, here
 * without logging.
 */
package dalvavel;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import utilities.ConfigManager;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.SoftBrickUtil;
import utilities.WindowProperties;

public class InstallFinishingController extends Controller {

    /**
     * While this file exists the page keeps waiting; nothing in this class creates or deletes it.
     */
    private static final Path FLAG_FILE = Path.of("/home/kioskuser/.install_not_finished");

    /**
     * Starts at 3 so the first tick shows "Finishing..." and wraps the counter to 0.
     */
    private int loadingDots = 3;
    private ScheduledExecutorService installFinishingPageFeed;
    private String loadingMessage = "Waiting...";

    @FXML
    private Label loadingMessageLabel;

    public InstallFinishingController(String pageID, WindowProperties windowProperties,
                                      ServerConnection serverConnection, KioskNode kioskNode) {
        super(pageID, windowProperties, serverConnection, kioskNode);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        installFinishingPageFeed = Executors.newScheduledThreadPool(2);
        // The first file check runs after 7 seconds, then every 5 seconds.
        installFinishingPageFeed.scheduleAtFixedRate(detectInstallFinishedAndProceed, 7, 5, TimeUnit.SECONDS);
        installFinishingPageFeed.scheduleAtFixedRate(doDots, 1, 1, TimeUnit.SECONDS);
        executorServices.add(installFinishingPageFeed);

        // Register global Ctrl+M → Ctrl+C listener
        Platform.runLater(() -> {
            loadingMessageLabel.getScene().addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
                // True only directly after Ctrl+M; any other key press resets it.
                private boolean lastPressedWasCtrlM = false;

                @Override
                public void handle(KeyEvent event) {
                    if (event.isControlDown()) {
                        if (event.getCode() == KeyCode.M) {
                            lastPressedWasCtrlM = true;
                        } else if (lastPressedWasCtrlM && event.getCode() == KeyCode.C) {
                            lastPressedWasCtrlM = false;
                            // On a separate thread because runShellScript blocks until the script
                            // exits.
                            new Thread(() -> runShellScript("/home/kioskuser/.mc/launch.sh")).start();
                        } else {
                            lastPressedWasCtrlM = false;
                        }
                    } else {
                        lastPressedWasCtrlM = false;
                    }
                }
            });
        });
    }

    private final Runnable setLoadingMessage = () -> {
        try {
            loadingMessageLabel.setText(loadingMessage);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Failed to update loading message", e);
        }
    };

    /**
     * Any value other than 0, 1 or 2 falls into the last branch, which sets -1 so the increment
     * gives 0. The cycle is 3, 0, 1, 2, 3 and all texts are padded to twelve characters.
     */
    private final Runnable doDots = () -> {
        if (loadingDots == 0) loadingMessage = "Finishing   ";
        else if (loadingDots == 1) loadingMessage = "Finishing.  ";
        else if (loadingDots == 2) loadingMessage = "Finishing.. ";
        else { loadingMessage = "Finishing..."; loadingDots = -1; }
        loadingDots++;
        Platform.runLater(setLoadingMessage);
    };

    /**
     * Runs on the JavaFX thread after the check has called shutdown(). Soft-brick is tested first,
     * and only then does the crypto setting choose Landing or TRLanding.
     */
    private final Runnable goToLanding = () -> {
        installFinishingPageFeed.shutdownNow();
        if (SoftBrickUtil.isSoftBrick()) {
            this.setDestination("DRMRequired");
        } else if (ConfigManager.isCryptoEnabled()) {
            this.setDestination("Landing");
        } else {
            this.setDestination("TRLanding");
        }
    };

    private final Runnable detectInstallFinishedAndProceed = () -> {
        // Files.exists also returns false when existence cannot be determined, and that case also
        // ends the wait.
        if (!Files.exists(FLAG_FILE)) {
            installFinishingPageFeed.shutdown();
            Platform.runLater(goToLanding);
        }
    };

    /**
     * Merges stderr into stdout, discards both and waits for the script to exit; errors are only
     * logged.
     */
    private void runShellScript(String scriptPath) {
        try {
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", scriptPath);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            Process process = pb.start();
            process.waitFor();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Failed to run script: " + scriptPath, e);
        }
    }
}
