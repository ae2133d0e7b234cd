/*
 * Holds a waiting screen until an encryption stick is either not required or detected, then routes
 * the kiosk to its next page. initialize starts a scanner and one scheduled pool that runs two
 * tasks: the stick check, every 5 seconds after a 7 second delay, and the dot animation, every
 * second. The pool is added to the inherited executorServices list. When the check succeeds it
 * stops the pool and posts goToLanding to the JavaFX thread, which closes the scanner and picks
 * the destination from the install-finishing flag, the soft-brick state and the crypto setting. A
 * key filter on the scene launches a shell script on a new thread when Ctrl+M is followed by
 * Ctrl+C.
 */
package dalvavel;

import java.net.URL;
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
import utilities.InstallFinishingFlag;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.SoftBrickUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class InsertEncryptionStickController extends Controller {
    
    /**
     * Starts at 3 so the first doDots tick shows the three-dot text and wraps the counter, giving
     * the repeating cycle 3, 0, 1, 2, 3.
     */
    private int loadingDots = 3;
    /**
     * Shared by the stick check and the dot animation, so shutting it down stops both.
     */
    private ScheduledExecutorService insertEncryptionStickPageFeed;
    /**
     * Written by doDots on a pool thread and read by setLoadingMessage on the JavaFX thread.
     */
    private String loadingMessage = "Waiting...";
    
    private ScannerInterface scanner;

    @FXML
    private Label loadingMessageLabel;

    public InsertEncryptionStickController(String pageID, WindowProperties windowProperties, ServerConnection serverConnection, KioskNode kioskNode) {
        super(pageID, windowProperties, serverConnection, kioskNode);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);
        
        // This scanner is closed in goToLanding once the page moves on.
        scanner = ScannerFactory.getScanner();
        scanner.startScan();

        insertEncryptionStickPageFeed = Executors.newScheduledThreadPool(3);
        // The first stick check runs after 7 seconds, then every 5 seconds until a shutdown
        // cancels it.
        insertEncryptionStickPageFeed.scheduleAtFixedRate(detectEncryptionStickAndProceed, 7, 5, TimeUnit.SECONDS);
        insertEncryptionStickPageFeed.scheduleAtFixedRate(doDots, 1, 1, TimeUnit.SECONDS);
        executorServices.add(insertEncryptionStickPageFeed);

        // Deferred to the JavaFX thread, by which time the label is expected to belong to a scene;
        // getScene() on a detached node returns null.
        Platform.runLater(() -> {
            loadingMessageLabel.getScene().addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
                // Per-filter state that is true only directly after a Ctrl+M press.
                private boolean lastPressedWasCtrlM = false;

                @Override
                public void handle(KeyEvent event) {
                    // Check for Ctrl+M (start state)
                    if (event.isControlDown()) {
                        // Example sequences: Ctrl+M then Ctrl+C runs the script; Ctrl+M then
                        // Ctrl+X clears the flag; Ctrl+M then any key pressed without Control also
                        // clears it.
                        if (event.getCode() == KeyCode.M) {
                            MultiLogger.log(MultiLoggerLevel.INFO, "Ctrl+M pressed");
                            lastPressedWasCtrlM = true;
                        } else if (lastPressedWasCtrlM && event.getCode() == KeyCode.C) {
                            // If Ctrl+M was pressed before and now Ctrl+C is pressed
                            lastPressedWasCtrlM = false;
                            MultiLogger.log(MultiLoggerLevel.INFO, "Ctrl + M + C pressed");
                            MultiLogger.log(MultiLoggerLevel.INFO, "Launching script");
                            // Runs on its own thread because runShellScript blocks in waitFor,
                            // which would otherwise freeze the JavaFX thread.
                            new Thread(() -> runShellScript("/home/kioskuser/.mc/launch.sh")).start();
                        } else {
                            lastPressedWasCtrlM = false; // Reset if a different combination is pressed
                            MultiLogger.log(MultiLoggerLevel.INFO, "Flag reset");
                        }
                    } else {
                        lastPressedWasCtrlM = false; // Reset if Control is not pressed
                    }
                }
            });
        });
    }

    /**
     * Posted to the JavaFX thread by doDots; any failure while setting the text is logged at
     * WARNING and not rethrown.
     */
    private Runnable setLoadingMessage = () -> {
        try {
            loadingMessageLabel.setText(loadingMessage);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Failed to Execute Reboot OS Command", e);
        }
    };

    /**
     * Runs every second on a pool thread. It writes the text for the current counter value; the
     * value 3 also sets the counter to -1, so the closing increment brings it to 0. Trace: 3 gives
     * "Waiting..." and then 0, 0 gives "Waiting   " and then 1. All four texts are padded to ten
     * characters. The label update is handed to the JavaFX thread.
     */
    private Runnable doDots = () -> {
        if (loadingDots == 0) {
            loadingMessage = "Waiting   ";
        }
        if (loadingDots == 1) {
            loadingMessage = "Waiting.  ";
        }
        if (loadingDots == 2) {
            loadingMessage = "Waiting.. ";
        }
        if (loadingDots == 3) {
            loadingMessage = "Waiting...";
            loadingDots = -1;
        }
        loadingDots++;
        try {
            Platform.runLater(setLoadingMessage);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Failed to Execute Reboot OS Command", e);
        }
    };

    /**
     * Runs on the JavaFX thread. shutdownNow also interrupts a dot tick that may still be running.
     * Destinations are checked in order: an install-finishing flag wins over soft-brick, and only
     * when neither applies does the crypto setting choose Landing or TRLanding.
     */
    private Runnable goToLanding = () -> {
        scanner.close();
        insertEncryptionStickPageFeed.shutdownNow();
        if (InstallFinishingFlag.doesInstallFinishingExist()) {
            this.setDestination("InstallFinishing");
        } else if (SoftBrickUtil.isSoftBrick()) {
            this.setDestination("DRMRequired");
        } else {
            if (ConfigManager.isCryptoEnabled()) {
                this.setDestination("Landing");
            } else {
                this.setDestination("TRLanding");
            }
        }
    };

    /**
     * Runs on a pool thread. If a stick is required but absent, nothing happens and the check
     * repeats 5 seconds later. shutdown() keeps periodic tasks from running again under the
     * executor's default policy, so goToLanding is posted once.
     */
    private final Runnable detectEncryptionStickAndProceed = () -> {

        if (PasswordUtil.isStickRequired()) {
            if (PasswordUtil.isStickPresent()) {
                insertEncryptionStickPageFeed.shutdown();
                Platform.runLater(goToLanding);
            }
        } else {
            insertEncryptionStickPageFeed.shutdown();
            Platform.runLater(goToLanding);
        }
    };

    /**
     * Runs the path through bash -c with stderr merged into stdout and all output discarded, then
     * blocks until the process exits; any failure is only logged.
     */
    private void runShellScript(String scriptPath) {
        try {
            // Use bash to execute the script
            ProcessBuilder pb = new ProcessBuilder("bash", "-c", scriptPath);
            pb.redirectErrorStream(true);
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);

            Process process = pb.start();

            // Wait for the process to finish
            process.waitFor();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Failed to run script: " + scriptPath, e);
        }
    }

}
