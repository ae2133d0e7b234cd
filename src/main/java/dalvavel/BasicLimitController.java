/*
 * Asks the customer how large a purchase they plan and routes them by comparing a fixed threshold
 * for that size with the identity's daily buy limit. The page also starts the inactivity monitor
 * and the cancel button, and shows the limit.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TransactionSize;
import utilities.WindowProperties;

/**
 * The customer says how much they mean to buy. Within the identity's daily limit they go on to
 * the wallet scan; above it, to the licence scan that raises the limit.
 */
public class BasicLimitController extends Controller {

    @FXML
    private Label limitLabel;
    @FXML
    private Button under3kBtn;
    @FXML
    private Button over3kBtn;
    @FXML
    private Button over10kBtn;

    public BasicLimitController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        updateCCIV();
        startInactivityMonitor(2);
        enableCancelBtn();
        int limit = FileHandler.getCurrentSession().getIdentityObj().getDailyBuyLimit();
        // The limit is read once when the page loads, and %,d groups its digits: 3000 is shown as
        // "Your daily limit is $3,000".
        Platform.runLater(() -> limitLabel.setText(String.format("Your daily limit is $%,d", limit)));
        under3kBtn.setOnAction(event -> choose(TransactionSize.Under3k));
        over3kBtn.setOnAction(event -> choose(TransactionSize.Over3k));
        over10kBtn.setOnAction(event -> choose(TransactionSize.Over10k));
    }

    /**
     * Stores the chosen size in the session before routing. Each size maps to a threshold. With a
     * limit of 5000, Under3k needs 2999 and goes to WalletScan, while Over3k needs 9999 and goes
     * to LicenseScan. Over10k reaches WalletScan only when the limit is Integer.MAX_VALUE.
     */
    void choose(TransactionSize size) {
        FileHandler.getCurrentSession().transactionSize = size;
        int needed = switch (size) {
            case Under3k -> 2999;
            case Over3k -> 9999;
            case Over10k -> Integer.MAX_VALUE;
        };
        MultiLogger.log(MultiLoggerLevel.INFO, "Transaction size chosen: " + size);
        if (FileHandler.getCurrentSession().getIdentityObj().getDailyBuyLimit() >= needed) {
            setDestination("WalletScan");
        } else {
            setDestination("LicenseScan");
        }
    }
}
