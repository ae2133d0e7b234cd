/*
 * Waits for a license barcode by polling the session's licenseAccumulator every second, and
 * accepts the data once it contains both "ANSI" and "ZPD". On acceptance it shows "Success",
 * closes the scanner, stores the data in the session, sends it to the server with a
 * BarcodeDataRequest, and replaces the session's identity with a new Identity for the same ID. It
 * then routes to OccupationEntry or WalletScan. A failed upload shows "Internal Failure" and sets
 * the session identityLimit to 2999. The scanner opened in initialize is also closed in
 * endBackgroundServices, and the return button goes to BasicLimit.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import javax.json.JsonObject;

import utilities.FileHandler;
import utilities.Identity;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TransactionSize;
import utilities.WindowProperties;
import utilities.requests.BarcodeDataRequest;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class LicenseScanController extends Controller {
    
    @FXML
    private Label headerLabel;
    @FXML
    private Label phoneLbl;
    @FXML
    private Button returnBtn;
    
    
    private ScheduledExecutorService flashFeed;
    /**
     * Runs checkForLicense once a second.
     */
    private ScheduledExecutorService monitorBC;
    
    private ScannerInterface scanner;
    
    private String licenseData;
    /**
     * Replaced with "Success" or "Internal Failure" from the pool thread and then shown through
     * updateHeader.
     */
    private String headerText = "Scan the Back of Your License";
    
    public LicenseScanController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
        // Shows the initial scan prompt.
        Platform.runLater(updateHeader);
        this.updateCCIV();
        this.startInactivityMonitor(120);
        licenseData = null;
        flashFeed = Executors.newSingleThreadScheduledExecutor();
        
        monitorBC = Executors.newScheduledThreadPool(2);
        executorServices.add(flashFeed);
        executorServices.add(monitorBC);
        // No initial delay, so the first poll runs as soon as the page initializes.
        monitorBC.scheduleAtFixedRate(checkForLicense, 0, 1, TimeUnit.SECONDS);

        Platform.runLater(() -> {
            phoneLbl.setText("Customer Support: "
                    + FileHandler.getSupportPhoneNumber());
        });
        
        returnBtn.setOnAction(actionEvent -> {
            setDestination("BasicLimit");
        });
    }
    
    /**
     * Touches a JavaFX control, so every caller posts it with Platform.runLater.
     */
    private Runnable updateHeader = () -> {
        
        headerLabel.setText(headerText);
    };
    
    /**
     * Runs on the polling thread. The routing check below reads the newly built identity, not the
     * one that existed before the upload.
     */
    private void processLicenseSubmit() {
        MultiLogger.log(MultiLoggerLevel.INFO, "Processing License Submission");
        scanner.close();
        FileHandler.getCurrentSession().setLicenseData(licenseData);
        addLicenseToIdentity(licenseData);
        // Replace the session's cached identity with a fresh one for the same ID
        FileHandler.getCurrentSession().setIdentityObj(new Identity(FileHandler.getCurrentSession().getIdentityObj().getIdentityId()));
        // Example: a session whose transactionSize is Over10k and whose identity has no occupation
        // goes to OccupationEntry; every other combination goes to WalletScan.
        if (FileHandler.getCurrentSession().transactionSize == TransactionSize.Over10k && !FileHandler.getCurrentSession().getIdentityObj().hasOccupation()) {
            this.setDestination("OccupationEntry");
        } else {
            setDestination("WalletScan");
        }
    }
    
    /**
     * A null accumulator means nothing has been read yet; that only logs, and logs "Invalid" when
     * invalidCodeDetected is set. Non-null data that lacks either marker is ignored and read again
     * on the next tick.
     */
    private Runnable checkForLicense = () -> {
        
        MultiLogger.log(MultiLoggerLevel.INFO, "\n\nSCANNING : " + FileHandler.getCurrentSession().licenseAccumulator);
        this.licenseData = FileHandler.getCurrentSession().licenseAccumulator;
        MultiLogger.log(MultiLoggerLevel.INFO, "License Data: " + this.licenseData);
        if (this.licenseData == null) {
            if (FileHandler.getCurrentSession().invalidCodeDetected) {
                MultiLogger.log(MultiLoggerLevel.INFO, "Invalid");
            }
            
        } else {
            try {
                // Both substrings must be present: data that contains "ANSI" but not "ZPD" keeps
                // the page waiting.
                if (this.licenseData.contains("ANSI") && this.licenseData.contains("ZPD")) {
                    MultiLogger.log(MultiLoggerLevel.INFO, "\n\nACCEPTED LICENSE : " + FileHandler.getCurrentSession().licenseAccumulator);
                    // Re-read from the session so that characters appended since the earlier read
                    // are included in what is submitted.
                    this.licenseData = FileHandler.getCurrentSession().licenseAccumulator;
                    headerText = "Success";
                    Platform.runLater(updateHeader);
                    this.processLicenseSubmit();
                }
                
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, " Failed to Process License Scan Detected", e);
            }
        }
    };
    
    /**
     * Failure covers three cases: an exception, which is logged and leaves the response null, a
     * null response, or a success value of false. Each of them sets the "Internal Failure" header
     * and an identityLimit of 2999, but processLicenseSubmit still routes afterwards.
     */
    private void addLicenseToIdentity(String lic) {
        JsonObject serverResponse = null;
        BarcodeDataRequest bdReq = new BarcodeDataRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId(), lic);
        try {
            serverResponse = serverConnection.submitV9Request(bdReq.compileRequest(), bdReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Failed to addLicenseToIdentity()", ex);
        }
        if (serverResponse == null || !serverResponse.getBoolean("success")) {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Failure on Adding License to Identity");
            headerText = "Internal Failure";
            Platform.runLater(updateHeader);
            FileHandler.getCurrentSession().identityLimit = 2999;
        }
        
    }
    /**
     * Closes the scanner in addition to the base class's cleanup.
     */
    @Override
    public void endBackgroundServices() {
        super.endBackgroundServices();
        scanner.close();
    }
}
