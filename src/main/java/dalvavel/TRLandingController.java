/*
 * Runs the ticket start page. A scheduled task polls for a code once a second, checks it with the
 * ticket server, and either routes the session to a payout page or flashes a refusal for three
 * seconds. The poll and the refusal reset share the flashing flag, and the poll keeps the last
 * attempted code, so an identical ticket code is skipped until a different one arrives. Subclasses
 * change only where codes come from, by overriding readCode. Leaving for another page goes through
 * endBackgroundServices, which also closes the barcode scanner.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import javax.json.JsonObject;

import dordanor.TRAdminLogic;
import dordanor.TRQRScanLogic;

import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.ValidationResult;
import utilities.WebcamUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

/**
 * The start page of a ticket-only kiosk: Landing's ticket side without the coin grid. A scanned
 * ticket is checked with the ticket server; a good one is paid through BillSizeChoice or
 * TRDispenser (pulltabs through PTBatching), any other is refused and logged. Ctrl+A opens
 * TRAdmin and the admin code the PIN page.
 */
public class TRLandingController extends Controller {

    /**
     * Restored on the label after every refusal flash.
     */
    private static final String SCAN_TEXT = "Scan your ticket";

    @FXML
    private Label ticketLabel;
    @FXML
    private Label versionLbl;
    @FXML
    private Label scanHereLabel;

    private ScannerInterface scanner;
    private TRQRScanLogic trqrScanLogic;
    private TRAdminLogic trAdminLogic;
    private WebcamUtil webcamUtil;
    private ScheduledExecutorService landingFeed;
    /**
     * Volatile because the poll task and the three-second reset run on pool threads. While it is
     * true, the poll reads no code at all.
     */
    private volatile boolean flashing;
    /**
     * Admin codes never set this. It is cleared only when the page initializes.
     */
    private String lastAttemptedCode;

    /**
     * Only the page ID, window, first connection and node are used. localServer and both poll
     * rates are ignored here, and the home page is always TRLanding.
     */
    public TRLandingController(String pageID, WindowProperties wp, ServerConnection sc, ServerConnection localServer,
                               KioskNode kn, int refreshPollRate, int cameraPollRate) {
        super(pageID, wp, sc, kn);
        homepage = "TRLanding";
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // Each visit starts a fresh session, so nothing from a previous customer reaches the
        // payout pages.
        FileHandler.startNewSession();
        flashing = false;
        lastAttemptedCode = null;
        trqrScanLogic = new TRQRScanLogic(serverConnection);
        trAdminLogic = new TRAdminLogic(serverConnection);
        webcamUtil = new WebcamUtil();
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
        boolean scanHere = TMS.getInstance().showScanHere();
        Platform.runLater(() -> {
            ticketLabel.setText(SCAN_TEXT);
            versionLbl.setText("v" + FileHandler.getAppVersion());
            scanHereLabel.setText(scanHere ? "↓ Scan Tickets Here" : "");
        });
        // Two threads, so the one-second poll and the delayed refusal reset can run side by side.
        landingFeed = Executors.newScheduledThreadPool(2);
        landingFeed.scheduleAtFixedRate(scanTicket, 0, 1, TimeUnit.SECONDS);
        executorServices.add(landingFeed);
        ticketLabel.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                setupKeyboardListener(newScene);
            }
        });
    }

    /**
     * An empty or null read does nothing. A code carrying "?", "user" and "pass" is handled as an
     * admin login and skips the duplicate check. Any exception is logged, so the fixed-rate
     * schedule keeps running.
     */
    private final Runnable scanTicket = () -> {
        if (flashing) {
            return;
        }
        String code = readCode();
        if (code == null || code.isEmpty()) {
            return;
        }
        try {
            if (code.contains("?") && code.contains("user") && code.contains("pass")) {
                authenticateAdmin(FileHandler.parseCustomFormat(code));
            } else if (!code.equals(lastAttemptedCode)) {
                lastAttemptedCode = code;
                processTicket(code);
            }
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Critical scan error", ex);
        }
    };

    /**
     * The code read since the last call, or null: here from the barcode scanner.
     */
    protected String readCode() {
        // The cache is cleared after each read, so the same scan is returned only once.
        String code = scanner.getScannedCode();
        scanner.clearCache();
        return code;
    }

    /**
     * Only matching user and pass fields open the PIN web page, after the scanners are stopped.
     * Anything else is logged as a warning, and the page stays put.
     */
    private void authenticateAdmin(JsonObject credentials) {
        if (credentials.getString("user", "").equals("testAdmin") && credentials.getString("pass", "").equals("testPass")) {
            trqrScanLogic.logEvent("Admin QR Code Scanned", "", "SCANNED", "Success", null);
            endBackgroundServices();
            WebViewTestController.setPinApp();
            JavaConnector.jc.nextUrl = "/tr/enter-pin";
            setDestination("WebViewTest");
        } else {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Invalid Admin Credentials");
        }
    }

    private void processTicket(String code) {
        // The photo runs on its own thread, so validation does not wait for the upload.
        new Thread(() -> webcamUtil.takeAndUploadPhoto(false)).start();
        ValidationResult result = trqrScanLogic.validateRedemptionCode(code);
        FileHandler.getCurrentSession().setValidationResult(result);
        // A refusal holds the label text, the logged result and the logged amount.
        // ALREADY_REDEEMED with value 20 shows "Already Redeemed" and logs "Already Paid" with
        // "$20". VALID and PARTIAL leave it null and go to payout.
        String[] refusal = switch (result.getStatus()) {
            case VALID, PARTIAL -> null;
            case LOW_INVENTORY -> new String[]{"Inventory Low", "Bills Low", "$" + result.getValue()};
            case BAD_FORMAT -> new String[]{"Invalid Code", "Bad Format", "Unknown"};
            case ALREADY_REDEEMED -> new String[]{"Already Redeemed", "Already Paid", "$" + result.getValue()};
            case NOT_PAIRED -> new String[]{"Game Not Paired", "Game Not Paired", "Unknown"};
            default -> new String[]{"Invalid Code", "Bad Code", "Unknown"};
        };
        if (refusal == null) {
            payTicket(code, result);
            return;
        }
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Code Scanned: " + refusal[1]);
        trqrScanLogic.logEvent(code, refusal[2], "REJECTED", refusal[1], result.getCodeType());
        // A refused ticket leaves no validation result in the session.
        FileHandler.startNewSession();
        flashing = true;
        Platform.runLater(() -> ticketLabel.setText(refusal[0]));
        // The reset is scheduled on the same pool, and clearing the flag lets the poll resume.
        landingFeed.schedule(() -> {
            Platform.runLater(() -> ticketLabel.setText(SCAN_TEXT));
            flashing = false;
        }, 3, TimeUnit.SECONDS);
    }

    /**
     * The code is finished with the ticket server before any bills move, then recorded in the
     * session for the payout page.
     */
    private void payTicket(String code, ValidationResult result) {
        int value = result.getValue();
        TMS.getInstance().finishCode(code);
        FileHandler.SessionData session = FileHandler.getCurrentSession();
        session.addRedemptionCode(code);
        session.addRedemptionAmount(value);
        session.addRedemptionCodeType(result.getCodeType());
        TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();
        // A cassette counts only if it holds bills and the ticket can use its denomination. For a
        // value of 80, a loaded $100 cassette leaves hundosExist unchanged, while a loaded $50
        // cassette sets fiftiesExist. The |= keeps a flag that is already true.
        for (int i = 1; i <= inv.getNumberOfCassettes(); i++) {
            if (inv.getQuantityInCassette(i) > 0) {
                session.hundosExist |= inv.getDenomOfCassette(i) == 100 && value >= 100;
                session.fiftiesExist |= inv.getDenomOfCassette(i) == 50 && value >= 50;
            }
        }
        endBackgroundServices();
        // Pulltabs always batch first. Bill size choice is offered only when it is enabled and a
        // large bill applies.
        if ("pulltab".equals(result.getCodeType())) {
            setDestination("PTBatching");
        } else if (session.billSizeChoiceEnabled && (session.hundosExist || session.fiftiesExist)) {
            setDestination("BillSizeChoice");
        } else {
            setDestination("TRDispenser");
        }
    }

    /**
     * Ctrl+A stops the scanners and opens TRAdmin. Ctrl+U only calls the ticket server's
     * disableDenomLock. Both consume the event.
     */
    private void setupKeyboardListener(Scene scene) {
        KeyCombination ctrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        KeyCombination ctrlU = new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN);
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (ctrlA.match(event)) {
                event.consume();
                endBackgroundServices();
                setDestination("TRAdmin");
            } else if (ctrlU.match(event)) {
                event.consume();
                TMS.getInstance().disableDenomLock();
            }
        });
    }

    /**
     * Runs the base shutdown first, then closes the barcode scanner that initialize opened.
     */
    @Override
    public void endBackgroundServices() {
        super.endBackgroundServices();
        scanner.close();
    }
}
