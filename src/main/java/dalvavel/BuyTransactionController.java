/*
 * Runs the purchase page while the acceptors take money: it keeps the amount inserted and the
 * crypto bought on screen, and it turns the complete and cancel buttons into a two-press
 * confirmation. A scheduled task and a listener on TransactionLogic both write the two displays on
 * the FX thread. A minute-based inactivity countdown can also finish the sale. Both that countdown
 * and the purchase button go through the confirmationLocked flag, so the sale is completed once.
 * Leaving the page always shuts the acceptor down first, whether the sale is completed, emptied,
 * cancelled or the discount page is opened.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextFlow;

import javax.json.JsonObject;

import dordanor.ElementLogic;
import dordanor.PhoneEntryLogic;
import dordanor.TransactionLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WebcamUtil;
import utilities.WindowProperties;

// Purchase in Progress: Acceptors taking money

public class BuyTransactionController extends Controller {

    // XML FIELDS
    @FXML
    private Button completePurchaseButton;
    @FXML
    private Button cancelPurchaseButton;
    @FXML
    private Button discountCodeButton;
    @FXML
    private TextFlow walletTextFlow;
    @FXML
    private Label confirmationQuery;
    @FXML
    private Label amountInsertedDisplay;
    @FXML
    private Label purchaseDisplay;
    @FXML
    private Label phoneLbl;
    @FXML
    private ProgressBar loadingBar;

    // TRANSACTION LOGIC
    private int portMode;
    /**
     * Created anew on each initialize, so it must not be used before initialize runs; its acceptor
     * feed is registered with the page executors there.
     */
    private TransactionLogic transactionLogic;
    private ElementLogic elementLogic;

    // FLAGS
    private boolean confirmationStaged = false;
    /**
     * Set just before completeTransaction is called, by both the second press of the complete
     * button and the inactivity timer. Both check and set it on the FX thread, so only the first
     * of them gets through.
     */
    private boolean confirmationLocked = false;
    private boolean cancelStaged = false;
    private boolean preCancelStaged = false;
    /**
     * Makes the first updateDisplay pass export the transaction even when the amount is still
     * equal to last_amount, for example 0 on a fresh page.
     */
    private boolean firstExport = true;

    // EXECUTORS
    private ScheduledExecutorService transactionFeed;

    // GLOBAL VAR
    private int last_amount = 0;
    /**
     * Read from the session on initialize; it picks the unit label and the number of decimals for
     * the purchase display.
     */
    private String cryptoOption;

    private PhoneEntryLogic phoneEntryLogic;

    private WebcamUtil webcamUtil;

    // RUNNABLES
    private Runnable updateDisplay = () -> Platform.runLater(() -> {
        // Posted to the FX thread on every 250 ms tick of transactionFeed, so the labels are only
        // touched from that thread.
        try {
            TransactionLogic.Transaction currentTransaction = transactionLogic
                    .getCurrentTransaction();
            int new_amount = currentTransaction.getTotalAmountInserted();
            // A tick with the amount unchanged still calls exportTransaction, but passes false;
            // for example, going from 20 to 20 gives false, while 20 to 25 gives true.
            boolean changed = (new_amount != last_amount) || firstExport;
            currentTransaction.exportTransaction(changed);
            firstExport = false;

            last_amount = new_amount;
            // The inserted amount is a whole int shown as currency; for example, 1250 becomes
            // "$1,250.00".
            amountInsertedDisplay.setText(String.format("$%,.2f", (double) new_amount));

            String cp = currentTransaction.getCryptoPurchased();
            // The purchased amount arrives as a string and is parsed for each tick. BTC, LTC and
            // XMR show 8 decimals and DOGE shows 2, so "0.5" becomes "BTC: 0.50000000" or "DOGE:
            // 0.50".
            if ("BTC".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("BTC: %.8f", Double.parseDouble(cp)));
            } else if ("LTC".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("LTC: %.8f", Double.parseDouble(cp)));
            } else if ("DOGE".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("DOGE: %.2f", Double.parseDouble(cp)));
            } else if ("XMR".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("XMR: %.8f", Double.parseDouble(cp)));
            } else {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Crypto Not Known: " + cryptoOption);
            }
        } catch (Exception e) {
            // Any error in a tick, such as a crypto string that does not parse, is logged here so
            // the scheduled task keeps running.
            MultiLogger.logException(MultiLoggerLevel.SEVERE, 
                    "Error in updateDisplay", e);
        }
    });

    /**
     * Splits a wallet address into prefix, three display parts and URI suffix
     */
    public static String[] parseWalletAddress(String walletAddress) {
        // Returns five slots: 0 is the prefix before ':', 1 to 3 are the address split as first 4,
        // middle and last 4 characters, and 4 is the query after '?'. Slots 0 and 4 stay null when
        // that part is absent. For example, "x:ABCDEFGHIJ?a=1" gives "x", "ABCD", "EF", "GHIJ",
        // "a=1".
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Parsing Wallet: " + walletAddress);
        String[] walletParts = new String[5];

        //Splits on crypto prefix
        String[] subcomponents = new String[2];
        // Only the text between the first and the second colon is kept as the address.
        if (walletAddress.contains(":")) {
            subcomponents = walletAddress.split(":");
            walletParts[0] = subcomponents[0];
            walletAddress = subcomponents[1];
        } else {
            MultiLogger.log(MultiLoggerLevel.INFO, "No Wallet Prefix Found");
        }

        //Splits on URI suffix
        if (walletAddress.contains("?")) {
            // The '?' is escaped because split takes a regular expression.
            subcomponents = walletAddress.split("\\?");
            walletAddress = subcomponents[0];
            walletParts[4] = subcomponents[1];
        } else {
            MultiLogger.log(MultiLoggerLevel.INFO, "No Wallet Suffix Found");
        }

        //Divides address into 3 parts
        int walletAddressLength = walletAddress.length();
        // Addresses shorter than 8 characters make a substring bound go negative or cross over;
        // for example, a length of 6 asks for substring(4, 2), which lands in the catch below.
        try {
            walletParts[1] = walletAddress.substring(0, 4);
            walletParts[2] = walletAddress.substring(4, (walletAddressLength - 4));
            walletParts[3] = walletAddress.substring((walletAddressLength - 4), walletAddressLength);
            MultiLogger.log(MultiLoggerLevel.INFO, "Simplified Wallet: " + walletParts[1] + walletParts[2] + walletParts[3]);
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to Divide Address", ex);
            //Leaves the display parts empty if the address can't be divided
            walletParts[1] = "";
            walletParts[2] = "";
            walletParts[3] = "";
        }
        return walletParts;
    }

    //Counts down the session minutes, then completes the transaction
    protected Runnable inactivityTimer = () -> {
        // The timeout field is counted in minutes. Each loop sleeps one minute and then takes one
        // off, so initialize's 200 ends the page after about 200 minutes unless timeout is changed
        // elsewhere.
        while (timeout > 0) {
            try {
                TimeUnit.MINUTES.sleep(1);
                timeout--;
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.WARNING, 
                        "Terminating Inactivity Timer...", ex);
            }
        }
        MultiLogger.log(MultiLoggerLevel.WARNING, "Transaction page timed out");
        // Completed on the FX thread, and only if the purchase button has not already done it.
        Platform.runLater(() -> {
            // If the purchase button has already locked the sale, the timeout does nothing more.
            if (!confirmationLocked) {
                confirmationLocked = true;
                completeTransaction();
            }
        });
    };

    /**
     * Starts the inactivity countdown, in minutes
     */
    @Override
    protected void startInactivityMonitor(int timeout) {
        // resetTime keeps the starting value beside the live countdown in timeout.
        this.timeout = timeout;
        resetTime = timeout;
        inactivityMonitor = Executors.newSingleThreadScheduledExecutor();
        // Scheduled with zero delay, so the countdown loop starts at once on its own single thread
        // and occupies it until it ends.
        inactivityMonitor.schedule(inactivityTimer, 0, TimeUnit.SECONDS);

        executorServices.add(inactivityMonitor);
    }

    /**
     * portMode is kept only to hand to each TransactionLogic created in initialize.
     */
    public BuyTransactionController(String pageID, WindowProperties wp,
                                    ServerConnection sc, KioskNode kn, int portMode) {
        super(pageID, wp, sc, kn);
        elementLogic = new ElementLogic();
        this.portMode = portMode;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Every flag and last_amount is reset here, so a page that is shown again starts
        // unconfirmed with no stale amount.
        super.initialize(url, resourceBundle);

        //Resets last_amount and the confirmation flags
        last_amount = 0;
        cryptoOption = FileHandler.getCurrentSession().getCrypto();
        updateCCIV();
        // The monitor is started before the transaction logic exists. If the countdown ever
        // reached zero first, completeTransaction would run against a null transactionLogic.
        startInactivityMonitor(200);
        confirmationStaged = false;
        confirmationLocked = false;
        cancelStaged = false;
        preCancelStaged = false;

        //Button Presets
        cancelPurchaseButton.setFocusTraversable(false);
        completePurchaseButton.setFocusTraversable(false);
        cancelPurchaseButton.setVisible(false);

        //Sets up the transaction logic
        transactionLogic = new TransactionLogic(serverConnection, portMode);
        // The listener pushes acceptor updates to the same two labels as updateDisplay but never
        // exports, so exporting happens only on the 250 ms ticks and in the completion paths.
        transactionLogic.setTransactionUpdateListener(() -> Platform.runLater(() -> {
            TransactionLogic.Transaction currentTransaction = transactionLogic
            .getCurrentTransaction();
            int new_amount = currentTransaction.getTotalAmountInserted();
            amountInsertedDisplay.setText(String.format("$%,.2f", (double) new_amount));

            String cp = currentTransaction.getCryptoPurchased();
            if ("BTC".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("BTC: %.8f", Double.parseDouble(cp)));
            } else if ("LTC".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("LTC: %.8f", Double.parseDouble(cp)));
            } else if ("DOGE".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("DOGE: %.2f", Double.parseDouble(cp)));
            } else if ("XMR".equals(cryptoOption)) {
                purchaseDisplay
                        .setText(String.format("XMR: %.8f", Double.parseDouble(cp)));
            } else {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Crypto Not Known: " + cryptoOption);
            }
        }));

        webcamUtil = new WebcamUtil();


        //First Time Transaction Amount
        if (FileHandler.getCurrentSession().savedTransaction != null) {
            // A transaction saved when the discount code button was pressed is restored, so money
            // inserted before the detour is not lost; otherwise the purchased amount starts at "0"
            // so the first parse succeeds.
            transactionLogic.setCurrentTransaction(FileHandler.getCurrentSession().savedTransaction);
        } else {
            transactionLogic.getCurrentTransaction().setCryptoPurchased("0");
        }

        // Update wallet address display
        FileHandler.getCurrentSession().setParsedAddress(
                TransactionLogic.parseWalletAddress(FileHandler.getCurrentSession().getWalletAddress()));
        // The parsed parts are stored on the session as well as shown, using TransactionLogic's
        // parser rather than the one in this class.
        updateWalletDisplay(FileHandler.getCurrentSession().getParsedAddress());

        //Button functionality
        cancelPurchaseButton.setOnAction(event -> processConfirmCancellation());
        completePurchaseButton.setOnAction(event -> processConfirmSelect());
        // addShadow returns the node, which replaces the field; the button's action set just above
        // must stay on the object it returns.
        completePurchaseButton = (Button) elementLogic.addShadow(completePurchaseButton);
        discountCodeButton = (Button) elementLogic.addShadow(discountCodeButton);

        transactionFeed = Executors.newScheduledThreadPool(2);

        // A discount below 0.01 counts as none. The button then stays usable and saves the running
        // transaction before leaving, and the acceptor is shut down before the page changes.
        if (FileHandler.getCurrentSession().discountPercent < .01) { // if they haven't applied a discount code or their code is invalid

            discountCodeButton.setOnAction(event -> {
                FileHandler.getCurrentSession().savedTransaction = transactionLogic.getCurrentTransaction();
                transactionLogic.shutdownAcceptor();
                // close acceptors before switching pages!
                setDestination("DiscountCode");
            });
            discountCodeButton.setStyle("-fx-background-color: #FCC200;");

        } else { // they have entered a valid discount code
            MultiLogger.log(MultiLoggerLevel.DEBUG, "DISCOUNT CODE APPLIED!!!");

            // With a discount in place, the button only changes its look and consumes presses, so
            // a second code cannot be applied.
            Platform.runLater(() -> {
                discountCodeButton.setStyle("-fx-background-color: #07D403;");
                discountCodeButton.setText("Discount Applied!");
            });
            // disable the button if a code has been applied!
            discountCodeButton.setOnAction(Event::consume);
        }

        // run the updateDisplay function every 250 ms to update the gui
        try {
            // The first tick runs after 1 ms and then every 250 ms on the two-thread pool; a
            // scheduling failure is logged and leaves the displays updated only by the listener.
            transactionFeed.scheduleAtFixedRate(updateDisplay, 1, 250, TimeUnit.MILLISECONDS);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting Display Runnable");
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, 
                    "Error starting transaction display", ex);
        }

        // Both the display feed and the acceptor feed join executorServices next to the inactivity
        // monitor.
        executorServices.add(transactionFeed);
        executorServices.add(transactionLogic.getAcceptorFeed());
        loadingBar.setVisible(false);
        Platform.runLater(() -> phoneLbl
                .setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));

        phoneEntryLogic = new PhoneEntryLogic(serverConnection);

        // A transaction id is fetched from the server only when the session has none, so a return
        // from the discount page keeps the same txid.
        if (FileHandler.getCurrentSession().getTxid() == null) {
            JsonObject txidResponse = phoneEntryLogic.getNewTXID(
                    FileHandler.getCurrentSession().getIdentityObj().getIdentityId());
            FileHandler.getCurrentSession().setTxid(txidResponse.getString("txid"));
        }

        // The photo is taken and uploaded on a separate thread, so initialize does not wait for
        // the camera or the upload.
        new Thread(() -> webcamUtil.takeAndUploadPhoto(true)).start();
    }

    private void updateWalletDisplay(String[] walletString) {
        // Assumes walletTextFlow's first three children are Labels. They receive slots 1 to 3 of
        // the parsed address, so the prefix and the query are never shown.
        ObservableList<Node> tfSubfields = walletTextFlow.getChildren();
        ((Label) tfSubfields.get(0)).setText(walletString[1]);
        ((Label) tfSubfields.get(1)).setText(walletString[2]);
        ((Label) tfSubfields.get(2)).setText(walletString[3]);
    }

    private void processConfirmSelect() {
        // Each press moves one step through the confirmation states. The first press stages
        // confirmation. A second press with confirmation staged completes the sale or finishes an
        // empty one. The cancel branches end at the Landing page with cancelled set.
        if (preCancelStaged) { // cancel first stage
            cancelStaged = true;
            confirmationQuery.setText("Are you sure?");
            completePurchaseButton.setText("YES, CANCEL PURCHASE");
            cancelPurchaseButton.setVisible(true);
        } else if (cancelStaged) { // cancel second and final stage

            cancelled = true;
            transactionLogic.shutdownAcceptor();
            setDestination("Landing");

        } else if (confirmationStaged) { // complete second and final stage
            // The loading bar is shown even when neither branch below applies. For example, with a
            // fee of 3 and 2 inserted, nothing else happens and the page stays open.
            Platform.runLater(() -> loadingBar.setVisible(true));
            TransactionLogic.Transaction tx = transactionLogic.getCurrentTransaction();
            // A sale completes only when the inserted amount is strictly greater than the total
            // fee; with a fee of 3, an insert of 3 is not enough.
            if ((tx.getTotalFee() < tx.getTotalAmountInserted()) && !confirmationLocked) {
                confirmationLocked = true;
                completeTransaction();

            } else if (tx.getTotalAmountInserted() == 0) {
                // With nothing inserted, the transaction is still exported and offloaded, but no
                // withdrawal is requested.
                offloadEmptyTransaction();
            }

        } else { // show confirmation prompt
            // The first press only stages confirmation and shows the cancel button, which is how
            // the customer can back out.
            confirmationStaged = true;
            confirmationQuery.setText("Are you sure?");
            completePurchaseButton.setText("YES, COMPLETE PURCHASE");
            completePurchaseButton.setStyle("-fx-background-color: #07D403;");
            completePurchaseButton.setTextFill(Paint.valueOf("WHITE"));
            cancelPurchaseButton.setVisible(true);
        }
    }

    private void completeTransaction() {
        // Hiding the button first stops further presses while the completion steps run.
        completePurchaseButton.setVisible(false);
        try {
            // A failed shutdown is only logged, and the withdrawal still goes ahead.
            transactionLogic.shutdownAcceptor();
            MultiLogger.log(MultiLoggerLevel.INFO, "Acceptor Disabled");
        } catch (Exception ex) {
            MultiLogger.log(MultiLoggerLevel.INFO, "\n\nAcceptor Shutdown FAILED\n");
        }

        MultiLogger.log(MultiLoggerLevel.INFO, "\n\nTransaction Complete\n");

        // The withdrawal is requested before the final export, so the export and the offload come
        // after it.
        transactionLogic.requestWithdraw();
        TransactionLogic.Transaction currentTransaction = transactionLogic.getCurrentTransaction();
        // Passing true forces this export even when the amount has not changed since the last
        // tick.
        currentTransaction.exportTransaction(true);
        // cancelled comes from the base controller; the buy paths shown leave it at its current
        // value, so the offload receives whatever it holds.
        transactionLogic.requestDataOffload(cancelled);
        setDestination("TransactionComplete");

    }

    /**
     * Handles the $0 case with the same shutdown, export and offload steps as completeTransaction,
     * but with no withdrawal, and it moves to the same completion page.
     */
    private void offloadEmptyTransaction() {
        try {
            transactionLogic.shutdownAcceptor();
            MultiLogger.log(MultiLoggerLevel.INFO, "Acceptor Disabled");
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.INFO, 
                    "\n\nAcceptor Shutdown FAILED\n", ex);
        }

        TransactionLogic.Transaction currentTransaction = transactionLogic.getCurrentTransaction();
        MultiLogger.log(MultiLoggerLevel.INFO, "\nEmpty transaction ($0 inserted) Complete\n");
        currentTransaction.exportTransaction(true);
        transactionLogic.requestDataOffload(cancelled);
        setDestination("TransactionComplete");
    }

    private void processConfirmCancellation() {
        // The cancel button undoes whichever first stage is active and hides itself again. Press
        // it when no stage is active and nothing happens.
        if (preCancelStaged) { // go back from cancel first stage
            preCancelStaged = false;
            confirmationQuery.setText("");
            completePurchaseButton.setText("COMPLETE PURCHASE");
            cancelPurchaseButton.setVisible(false);
        } else if (confirmationStaged) { // go back from complete first stage
            // Restores the button text, background and black text that the confirmation prompt had
            // changed.
            confirmationStaged = false;
            confirmationQuery.setText("");
            completePurchaseButton.setText("COMPLETE PURCHASE");
            completePurchaseButton.setStyle("-fx-background-color: #FCC200;");
            completePurchaseButton.setTextFill(Paint.valueOf("BLACK"));
            cancelPurchaseButton.setVisible(false);
        }
    }
}
