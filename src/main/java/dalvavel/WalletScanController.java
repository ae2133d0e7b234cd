/*
 * Polls the scanner once a second while the page is up and asks the master server to validate each
 * non-empty code it reads. An accepted address is stored in the current session, background work
 * is stopped and the page moves to BuyTransaction. A refused code is logged and the customer is
 * asked to try again. The scanner is opened in initialize and closed with the page's background
 * services.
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

import dordanor.QRScanLogic;
import dordanor.TransactionLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

/**
 * Reads the customer's wallet code with the scanner. A wallet the master server accepts is kept
 * in the session and the purchase starts; any other is refused on the page.
 */
public class WalletScanController extends Controller {

    @FXML
    private Label messageLabel;
    @FXML
    private Button noWalletBtn;

    private ScannerInterface scanner;
    private QRScanLogic qrScanLogic;

    public WalletScanController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        updateCCIV();
        startInactivityMonitor(2);
        enableCancelBtn();
        qrScanLogic = new QRScanLogic(serverConnection);
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
        Platform.runLater(() -> messageLabel.setText("Scan your " + FileHandler.getCurrentSession().getCrypto() + " wallet"));
        noWalletBtn.setOnAction(event -> setDestination("WalletCreationInfo"));
        ScheduledExecutorService walletFeed = Executors.newSingleThreadScheduledExecutor();
        // The task runs on the executor's thread, not the JavaFX thread, which is why every label
        // change in scanWallet goes through Platform.runLater.
        walletFeed.scheduleAtFixedRate(scanWallet, 0, 1, TimeUnit.SECONDS);
        executorServices.add(walletFeed);
    }

    private final Runnable scanWallet = () -> {
        String code = scanner.getScannedCode();
        // When nothing has been scanned yet, the tick ends without touching the scanner or the
        // page.
        if (code == null || code.isEmpty()) {
            return;
        }
        scanner.clearCache();
        if (walletIsValid(code)) {
            FileHandler.getCurrentSession().setWalletAddress(code);
            endBackgroundServices();
            setDestination("BuyTransaction");
        } else {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Invalid wallet scanned: " + code);
            Platform.runLater(() -> messageLabel.setText("Invalid Wallet - try again"));
        }
    };

    boolean walletIsValid(String code) {
        String[] parts = TransactionLogic.parseWalletAddress(code);
        // Only parts 1 to 3 of the parsed code make up the address; if all three are empty, the
        // code is refused without asking the server.
        String address = parts[1] + parts[2] + parts[3];
        // ServerConnection returns an empty object when a request fails, so a missing "valid" key
        // counts as an invalid wallet.
        return !address.isEmpty() && qrScanLogic.requestWalletValidation(address).getBoolean("valid", false);
    }

    @Override
    public void endBackgroundServices() {
        super.endBackgroundServices();
        scanner.close();
    }
}
