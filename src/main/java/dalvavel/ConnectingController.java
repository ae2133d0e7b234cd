/*
 * Shows an animated loading label while the kiosk starts background work, then picks the first
 * real page. initialize starts the scanner, internet speed reporting, Tailscale setup on its own
 * thread and one ffmpeg process per camera. It also schedules two tasks on a shared executor: a
 * dot animation every second and a one-shot scan-and-calibrate step after 7 seconds. That step
 * reads whatever code the scanner holds and runs a touchscreen calibration command on non-portrait
 * screens. It then schedules goToLanding 5 seconds later, which closes the scanner and records the
 * destination page.
 */
package dalvavel;

import static utilities.MultiLoggerLevel.*;

import java.io.IOException;
import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Label;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.InstallFinishingFlag;
import utilities.InternetSpeedUtil;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.SoftBrickUtil;
import utilities.TailscaleUtil;
import utilities.WebcamUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class ConnectingController extends Controller {
    /**
     * Animation phase from 0 to 3; starting at 3 makes the first tick show "Loading..." and wrap
     * the counter to 0.
     */
    private int loadingDots = 3;
    /**
     * Three-thread scheduler that runs the dot animation, the delayed scan step and the landing
     * step; it is registered in executorServices so endBackgroundServices shuts it down.
     */
    private ScheduledExecutorService connectingPageFeed;
    private String loadingMessage = "Loading...";
    /**
     * Code read by the single scan step; null when the scanner had nothing, which leads to
     * automatic calibration.
     */
    private String qr;
    private ScannerInterface scanner;

    @FXML
    private Label loadingMessageLabel;

    public ConnectingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Must come first: the parent creates executorServices here, and the add below would fail
        // on a null list otherwise.
        super.initialize(url, resourceBundle);

        scanner = ScannerFactory.getScanner();
        // Scanning starts now so a code presented during the 7-second wait can be read by
        // scanCodeAndCalibrate.
        scanner.startScan();

        connectingPageFeed = Executors.newScheduledThreadPool(3);
        // Fires once after 7 seconds; the landing step is chained from inside it rather than
        // scheduled here.
        connectingPageFeed.schedule(scanCodeAndCalibrate, 7, TimeUnit.SECONDS);
        // Runs every second, starting after 1 second, until the executor is shut down.
        connectingPageFeed.scheduleAtFixedRate(doDots, 1, 1, TimeUnit.SECONDS);
        executorServices.add(connectingPageFeed);

        //start scheduled internet speed reporting
        InternetSpeedUtil.startScheduledInternetSpeedReporting();

        //run Tailscale setup in a new thread and log the result
        new Thread(() -> {
            TailscaleUtil tailscaleUtil = TailscaleUtil.getInstance();
            CompletableFuture<Boolean> setupResult = tailscaleUtil.autoTailscaleAsync();
            // Runs when the asynchronous setup completes, on whatever thread completes the future,
            // not necessarily on this short-lived thread.
            setupResult.thenAccept(success -> {
                if (success) {
                    MultiLogger.log(INFO, "Tailscale setup completed successfully");
                } else {
                    MultiLogger.log(SEVERE, "Tailscale setup failed");
                }
            });
        }).start();

        //Start ffmpeg all cams
        Map<String, ConfigManager.Camera> cameras = WebcamUtil.getCameras();
        MultiLogger.log(INFO,"VIDEO DEVICES, PHYSICAL: " + cameras);
        // An IOException for one camera is logged and the loop goes on to the next, so one bad
        // device does not stop the others.
        for(ConfigManager.Camera cam : cameras.values())
            try {
                WebcamUtil.startFFMPEG(cam.getPath());
            } catch (IOException e) {
                MultiLogger.log(WARNING, "Cannot Start FFMPEG!");
            }
    }

    //local runnables

    private Runnable setLoadingMessage = () -> {
        try {
            // Runs on the JavaFX thread through Platform.runLater, since JavaFX controls must be
            // updated there.
            loadingMessageLabel.setText(loadingMessage);
        } catch (Exception e) {
            MultiLogger.logException(WARNING, "Failed to Execute Reboot OS Command", e);
        }
    };
    private Runnable doDots = () -> {
        // Cycles through four strings of equal length; the counter steps 3, 0, 1, 2, 3, giving
        // "Loading...", "Loading   ", "Loading.  ", "Loading.. ", then "Loading..." again.
        if(loadingDots == 0)
            loadingMessage = "Loading   ";
        if(loadingDots == 1)
            loadingMessage = "Loading.  ";
        if(loadingDots == 2)
            loadingMessage = "Loading.. ";
        if(loadingDots == 3) {
            loadingMessage = "Loading...";
            // Set to -1 so the increment below brings it back to 0.
            loadingDots = -1;
        }
        loadingDots++;

        try {
            // doDots runs on an executor thread, so the label update is handed to the JavaFX
            // thread instead of touching the label here.
            Platform.runLater(setLoadingMessage);
        } catch (Exception e) {
            MultiLogger.logException(WARNING, "Failed to Execute Reboot OS Command", e);
        }

    };

    private Runnable goToLanding = () -> {
        // Closes the scanner before choosing a page; the scan step has already taken its one
        // reading.
        scanner.close();

        // The first matching check wins: unfinished install, then soft-brick state, then first
        // boot, then online-game-only mode, then crypto enabled; anything else goes to TRLanding.
        if(InstallFinishingFlag.doesInstallFinishingExist()) {
            // open install finishing page if install not finished
            setDestination("InstallFinishing");
        } else if(SoftBrickUtil.isSoftBrick()) {
            setDestination("DRMRequired");
        } else if(ConfigManager.isFirstBoot()){
            MultiLogger.log(DEBUG, "Config manager - FIRST BOOT!");
            setDestination("HardwareConfig");
        } else if (ConfigManager.isOnlineGameOnly()) {
            WebViewTestController.setRiverApp();
            setDestination("WebViewTest");
        } else if(ConfigManager.getSoftware().isCrypto_enabled()){
            setDestination("Landing");
        } else{
            setDestination("TRLanding");
        }
    };

    private final Runnable scanCodeAndCalibrate = () -> {
        // calibrate touchscreen on horizontal screen
        qr = scanner.getScannedCode();
        // Portrait screens skip calibration entirely and go straight to scheduling the landing
        // step.
        if(!FileHandler.kioskHasPortraitScreen()) {
            // Only an exact match with the fixed code runs the manual calibration tool; any other
            // code, or null, runs the automatic script.
            if (qr != null && qr.equals("user=testAdmin?pass=testPass")) {
                MultiLogger.log(INFO, "Got to here! QR: " + qr);

                String password = PasswordUtil.getPassword();
                String[] commands1 = {"/bin/bash", "-c", "echo '" + password + "' | sudo -S export DISPLAY=:0"};
                String[] commands2 = {"/bin/bash", "-c", "echo '" + password + "' | sudo -S /etc/opt/elo-mt-usb/elova"};
                try {
                    Runtime.getRuntime().exec(commands1);
                    Process p = Runtime.getRuntime().exec(commands2);
                    // Blocks this executor thread until the manual tool exits, so the landing step
                    // is scheduled only after calibration ends.
                    p.waitFor(); // wait for elova to finish
                } catch (Exception e) {
                    MultiLogger.logException(SEVERE, "Manual calibration error !!", e);
                }
            } else {
                // otherwise run the auto calibration script
                try {
                    String password = PasswordUtil.getPassword();
                    String[] commands3 = {"/bin/bash", "-c", "echo '" + password + "' | /etc/opt/elo-mt-usb/loadEloMultiTouchUSB.sh"};
                    // Not waited for; the landing step is scheduled while the script may still be
                    // running.
                    Runtime.getRuntime().exec(commands3);
                } catch (IOException e) {
                    MultiLogger.logException(SEVERE, "Auto calibration error !!", e);
                }
            }
        }

        // Scheduled on the same executor, so the page change comes 5 seconds after this step ends.
        // That is about 12 seconds after initialize, or longer if manual calibration was waited
        // for.
        connectingPageFeed.schedule(goToLanding,  5, TimeUnit.SECONDS);
    };
}
