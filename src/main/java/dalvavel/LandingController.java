/*
 * Runs the kiosk landing screen. It builds four crypto purchase tiles, keeps their prices fresh
 * from the server, and polls a ticket scanner once a second, both to redeem codes and to catch
 * admin QR logins. A scanned code is validated through TRQRScanLogic. A valid one is recorded on
 * the current FileHandler session and routes to the bill-size or dispenser page; a rejected one
 * flashes a message on the ticket label for three seconds and starts a fresh session. A bill
 * acceptor listener reports cashbox removals, and each path that leaves the page calls
 * endBackgroundServices before setDestination.
 */
package dalvavel;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.CashBoxRemovedEvent;
import com.meiglobal.ebds.api.pub.PowerUp;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.text.TextFlow;

import javax.annotation.Nullable;
import javax.json.JsonObject;

import dordanor.LandingLogic;
import dordanor.TRAdminLogic;
import dordanor.TRPairingLogic;
import dordanor.TRQRScanLogic;

import main.Main;

import utilities.APIClient;
import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.UpdateService;
import utilities.ValidationResult;
import utilities.WebcamUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

/**
 * State here is shared between the scheduler threads and the JavaFX thread. Price text goes
 * through Platform.runLater, while flags such as flashing and locked are plain fields read by the
 * scanning task.
 */
@SuppressWarnings("restriction")
public class LandingController extends Controller {
    //============================================================================================================//
    private Button bitcoinSelect, litecoinSelect, dogecoinSelect, moneroSelect;

    /**
     * ticketLabel shows errMsg while a flash runs and ticketText otherwise; versionLbl receives
     * "v" followed by the app version during initialize.
     */
    @FXML private Label ticketLabel, versionLbl;
    @FXML private Label idLabel;
    /**
     * Made visible only when the terminal reports serials and TMS allows the scan hint; otherwise
     * hidden with empty text.
     */
    @FXML private Label scanHereLabel;
    @FXML private GridPane RootGrid;
    @FXML private FlowPane cryptoOptionsContainer;
    @FXML private Button caliBtn;
    @FXML private Button monkeyCorner;
    @FXML private ImageView imageView;
    /**
     * Counts presses on monkeyCorner; the third press shows imageView and the count is reset to 0
     * on the JavaFX thread.
     */
    private int monkeyClicked = 0;
    
    @FXML private Label phoneLbl;
    
    @FXML private ImageView logoThumbnail;
    

    private TextFlow bitcoinPriceTF;
    private TextFlow litecoinPriceTF;
    private TextFlow dogecoinPriceTF;
    private TextFlow moneroPriceTF;
    /**
     * For each currency, the "a" label holds either the "1 XXX = " prefix or "Currently
     * Unavailable", and the "b" label holds the formatted dollar price. Both are children 0 and 1
     * of that tile's TextFlow.
     */
    private Label btcTFa, btcTFb, ltcTFa, ltcTFb, dcTFa, dcTFb, xmrTFa, xmrTFb;
    private TRAdminLogic trAdminLogic;
    private LandingLogic landingLogic;
    private WebcamUtil webcamUtil;
    private TRPairingLogic trPairingLogic;

    private ScheduledExecutorService landingPageFeed;
    /**
     * Period in seconds of updateLandingPageContents. It is also passed to LandingLogic.
     */
    private int refreshPollRate;

    /**
     * While flashing or locked is true, scanBC skips ticket validation. Both are reset to false in
     * initialize and at the end of every completed flash.
     */
    private boolean flashing = false;
    private boolean locked = false;
    private TRQRScanLogic trqrScanLogic;

    private ScheduledExecutorService flashFeed;

    private String redemptionCode;
    /**
     * The last code sent to validation. A repeat read of the same code is skipped, so scanning A,
     * then A, then B, then A validates A, B and A once each. It is reset to null only in
     * initialize.
     */
    private String lastAttemptedCode;
    /**
     * Set by scanBC just before a flash is scheduled, then read by flashInvalidHeader on the flash
     * thread.
     */
    private String errMsg = "ERROR";

    /**
     * Dollar prices from the last server response; -1 marks a currency missing from the "prices"
     * object.
     */
    private double btcPrice, ltcPrice, dcPrice, xmrPrice;
    /**
     * Text restored on ticketLabel after each flash; it starts empty.
     */
    private String ticketText = "";

    private Acceptor acceptor = null;
    /**
     * Epoch seconds of the most recent cashbox removal event, reported or not.
     */
    private int previousCashboxRemovalTime = 0;
    /**
     * Logs every acceptor event. A cashbox removal is reported only if more than 60 seconds have
     * passed since the previous removal event. Removals at t=1000, 1030 and 1100 report at 1000
     * (1000-0), skip 1030 (30), and report at 1100 (70), because the timestamp moves on every
     * removal.
     */
    private AcceptorEventListener eventListener = (acceptorEvent) -> {
        int currTime = (int) (System.currentTimeMillis() / 1000L);
        MultiLogger.log(MultiLoggerLevel.INFO,"Acceptor Event: " + acceptorEvent.getDescription());
        if (acceptorEvent instanceof CashBoxRemovedEvent) {
            if ((currTime - previousCashboxRemovalTime) > 60)
                landingLogic.reportCashboxRemoval();
            previousCashboxRemovalTime = currTime;
        }
    };
    /**
     * Runs the one-time acceptor setup and the delayed status report; registered in
     * executorServices.
     */
    private ScheduledExecutorService cashboxFeed;
    
    /**
     * Cleared when the matching tile is pressed and set back to true whenever a refreshed price is
     * displayed for that currency.
     */
    private boolean btcNotYetPressed = true;
    private boolean ltcNotYetPressed = true;
    private boolean dcNotYetPressed = true;
    private boolean xmrNotYetPressed = true;
     
    /**
     * Obtained from ScannerFactory in initialize, started after the scheduling is done, and closed
     * by endBackgroundServices.
     */
    private ScannerInterface scanner;


    //============================================================================================================//
    public LandingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn, int refreshPollRate, int cameraPollRate) {
        // The connection given to the superclass is built from Main.SERVER_IP and Main.PORT; this
        // constructor keeps only refreshPollRate for later use.
        super(pageID, wp, new ServerConnection(Main.SERVER_IP, Main.PORT), kn);
        this.refreshPollRate = refreshPollRate;
    }
    /**
     * Handles credentials parsed from a scanned admin QR code. On a match it detaches and closes
     * the acceptor, photographs the user on a separate thread, logs the scan, stops background
     * work and opens the PIN-entry page in WebViewTest. Otherwise it only logs a warning and the
     * landing page keeps running.
     */
    private void authenticateAdmin(JsonObject adminCredentials) {
        String user = adminCredentials.getString("user");
        String pass = adminCredentials.getString("pass");

        if (user.equals("testAdmin") && pass.equals("testPass")) {

            if (acceptor != null) {
                acceptor.removeAcceptorEventListener(eventListener);
                acceptor.close();
            }
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Processing Admin Auth...");
            new Thread(() -> webcamUtil.takeAndUploadPhoto(false)).start();
            trqrScanLogic.logEvent("Admin QR Code Scanned", "", "SCANNED", "Success", null);
            endBackgroundServices();
            // The web view mode and next URL are set before navigating, so both are in place when
            // the WebViewTest page is shown.
            WebViewTestController.setPinApp();
            JavaConnector.jc.nextUrl = "/tr/enter-pin";
            setDestination("WebViewTest");
            return;
        }
        MultiLogger.log(MultiLoggerLevel.WARNING, "Invalid Admin Credentials");
    }
    /**
     * Logs every port from Acceptor.listPorts and returns the one at index mode. An out-of-range
     * mode, for example 2 when two ports exist, throws inside the try and yields null.
     */
    public String retrievePorts(int mode){
        String[] ports = Acceptor.listPorts();
        try{

            MultiLogger.log(MultiLoggerLevel.INFO, "\n========== PORTS ==========\nPorts on Mode "+ mode +": ");

            for(String port: ports){
                MultiLogger.log(MultiLoggerLevel.INFO, port + " ");
            }
            return ports[mode];
        }
        catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on retrievePorts()", ex);
            return null;
        }

    }

    //============================================================================================================//
    // THREADS
    //============================================================================================================//
    private Runnable scanBC = () -> {
        // Cleared first, so a failed read leaves null rather than the previous tick's code.
        redemptionCode = null;

        try {
            redemptionCode = this.scanner.getScannedCode();
        } catch(Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Unknown exception in scanBC()", e);
        }

        if (redemptionCode != null) {
            MultiLogger.log(MultiLoggerLevel.DEBUG,"Detected a QR code... : " + redemptionCode);
            if (redemptionCode.contains("?") && redemptionCode.contains("user") && redemptionCode.contains("pass")) {
                JsonObject entry = FileHandler.parseCustomFormat(redemptionCode);
                // Nulling the code before authenticating makes the ticket branch below ignore this
                // admin code.
                redemptionCode = null;
                authenticateAdmin(entry);
                scanner.clearCache();
            }
        }
        // The scanner cache is cleared only inside this block, so while a flash is running, codes
        // read by the scanner are not cleared here.
        if (!flashing && !locked) {
            if (redemptionCode != null) {
                try {
                    // Check to see if the barcode is a ticket
                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Checking if ticket...");
                    // Turns null into an empty string so the equality test works on the first scan
                    // after initialize.
                    if (lastAttemptedCode == null) lastAttemptedCode = "";
                    if (redemptionCode != null && !lastAttemptedCode.equals(redemptionCode)) {
                        MultiLogger.log(MultiLoggerLevel.DEBUG,"Scanning new code...");
                        lastAttemptedCode = redemptionCode;
                        if(redemptionCode != null && !redemptionCode.equals("") ) {

                            // The photo runs on its own thread so validation does not wait for the
                            // webcam.
                            new Thread(() -> webcamUtil.takeAndUploadPhoto(false)).start();
                            ValidationResult validationResult = trqrScanLogic.validateRedemptionCode(redemptionCode);
                            // The result is stored on the current session before branching, so it
                            // is set for rejections as well as redemptions.
                            FileHandler.getCurrentSession().setValidationResult(validationResult);
                            switch (validationResult.getStatus()) {
                                // VALID and PARTIAL both redeem; getValue is the dollar amount
                                // handed to processValidTicket.
                                case VALID:
                                    processValidTicket(validationResult.getValue(), validationResult.getCodeType());
                                    break;
                                case PARTIAL:
                                    processValidTicket(validationResult.getValue(), validationResult.getCodeType());
                                    break;
                                // Every rejection case follows the same steps. It logs the event
                                // with its reason, and if no flash is running it sets errMsg and
                                // queues a flash. It then discards the code and starts a new
                                // session.
                                case LOW_INVENTORY:
                                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Code Scanned: Low Inventory");
                                    trqrScanLogic.logEvent(redemptionCode, "$" + validationResult.getValue(), "REJECTED", "Bills Low", validationResult.getCodeType());
                                    if (!flashing) {
                                        errMsg = "Inventory Low";
                                        // flashFeed has one thread, so queued flashes and the
                                        // update check run one after another.
                                        flashFeed.schedule(this.flashInvalidHeader, 0, TimeUnit.SECONDS);
                                    }
                                    redemptionCode = null;
                                    processBadSubmit();
                                    break;
                                case BAD_FORMAT:
                                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Code Scanned: Invalid Format");
                                    trqrScanLogic.logEvent(redemptionCode, "Unknown", "REJECTED", "Bad Format", validationResult.getCodeType());
                                    if (!flashing) {
                                        errMsg = "Invalid Code";
                                        flashFeed.schedule(this.flashInvalidHeader, 0, TimeUnit.SECONDS);
                                    }
                                    redemptionCode = null;
                                    processBadSubmit();
                                    break;
                                case ALREADY_REDEEMED:
                                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Code Scanned: Already Redeemed");
                                    trqrScanLogic.logEvent(redemptionCode, "$" + validationResult.getValue(), "REJECTED", "Already Paid", validationResult.getCodeType());
                                    if (!flashing) {
                                        errMsg = "Already Redeemed";
                                        flashFeed.schedule(this.flashInvalidHeader, 0, TimeUnit.SECONDS);
                                    }
                                    redemptionCode = null;
                                    processBadSubmit();
                                    break;
                                case INVALID:
                                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Code Scanned: Invalid Code");
                                    trqrScanLogic.logEvent(redemptionCode, "Unknown", "REJECTED", "Bad Code", validationResult.getCodeType());
                                    if (!flashing) {
                                        errMsg = "Invalid Code";
                                        flashFeed.schedule(this.flashInvalidHeader, 0, TimeUnit.SECONDS);
                                    }
                                    redemptionCode = null;
                                    processBadSubmit();
                                    break;
                                case NOT_PAIRED:
                                    MultiLogger.log(MultiLoggerLevel.DEBUG,"Code Scanned: Game Not Paired");
                                    trqrScanLogic.logEvent(redemptionCode, "Unknown", "REJECTED", "Game Not Paired", validationResult.getCodeType());
                                    if (!flashing) {
                                        errMsg = "Game Not Paired";
                                        flashFeed.schedule(this.flashInvalidHeader, 0, TimeUnit.SECONDS);
                                    }
                                    redemptionCode = null;
                                    processBadSubmit();
                                    break;
                            }
                        }else{
                            // An empty string is dropped without validation, but it still became
                            // lastAttemptedCode above.
                            redemptionCode = null;
                        }
                    } else {
                        // Reached for a repeat of lastAttemptedCode; the cache is still cleared
                        // below.
                        MultiLogger.log(MultiLoggerLevel.DEBUG,"Code not suitable for scanning: <" + redemptionCode + ">");
                    }
                } catch (Exception ex) {
                    // Any validation or routing failure is logged here, and the cache is cleared
                    // afterwards in either case.
                    MultiLogger.logException(MultiLoggerLevel.SEVERE, "Critical scan error", ex);
                }
                this.scanner.clearCache();
            }
        }
    };

    /**
     * Marks the scanned code finished in TMS and adds code, amount and type to the session. It
     * then closes the acceptor and picks the next page. The bill-size page is chosen only when
     * that choice is enabled, the value is at least 50 and bigBillsExist is true. For example, $40
     * always goes to TRDispenser, and so does $60 when only $20 cassettes hold bills.
     */
    private void processValidTicket(int usdValue, @Nullable String codeType) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Processing redemption submission...");
        // Reads the redemptionCode field, which still holds the scanned code because only the
        // rejection branches null it.
        TMS.getInstance().finishCode(redemptionCode);
        FileHandler.getCurrentSession().addRedemptionCode(redemptionCode);
        FileHandler.getCurrentSession().addRedemptionAmount(usdValue);
        FileHandler.getCurrentSession().addRedemptionCodeType(codeType);
        if (acceptor != null) {
            acceptor.removeAcceptorEventListener(eventListener);
            acceptor.close();
        }
        MultiLogger.log(MultiLoggerLevel.DEBUG,"%%%%% BILL SIZE CHOICE? " + FileHandler.getCurrentSession().billSizeChoiceEnabled);
        MultiLogger.log(MultiLoggerLevel.DEBUG,"%%%%% USD VALUE: " + usdValue);
        if (FileHandler.getCurrentSession().billSizeChoiceEnabled && usdValue >= 50 && bigBillsExist()) {
            endBackgroundServices();
            setDestination("BillSizeChoice");
        }
        else {
            endBackgroundServices();
            setDestination("TRDispenser");
        }
    }

    /**
     * Clears the scanner cache and the current code, then starts a new FileHandler session for the
     * next attempt.
     */
    private void processBadSubmit() {
        this.scanner.clearCache();
        this.redemptionCode = null;
        FileHandler.startNewSession();
    }

    /**
     * Sleeps on the flashFeed thread for 3000 ms, so it must not run on the JavaFX thread. Both
     * label changes are posted with Platform.runLater.
     */
    private Runnable flashInvalidHeader = () -> {
        flashing = true;
        Platform.runLater(() -> ticketLabel.setText(errMsg));
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Ticket message update interrupted", e);
            return;
        }
        Platform.runLater(() -> ticketLabel.setText(ticketText));
        flashing = false;
        locked = false;
    };

    /**
     * Retries every 400 ms until getInitialKioskSession returns a non-null response, then reads
     * the four prices and posts updateCryptoPrices to the JavaFX thread. Under
     * scheduleAtFixedRate, a run that lasts longer than refreshPollRate delays the next one rather
     * than overlapping it.
     */
    private Runnable updateLandingPageContents = () -> {
        JsonObject initialResponse = null;
        do {
            try {
                Thread.sleep(400);
            } catch (InterruptedException e) {
                MultiLogger.log(MultiLoggerLevel.WARNING,"Worker Process interrupted in sleep. Killing Process");
                // An interrupt during the wait ends this run without touching the prices or the
                // display.
                return;
            }
            initialResponse = landingLogic.getInitialKioskSession();
        } while (initialResponse == null);

        if (initialResponse != null) {
            JsonObject prices = initialResponse.getJsonObject("prices");

            // BTC PRICE
            if (prices.containsKey("BTC")) {
                btcPrice = prices.getJsonNumber("BTC").doubleValue();
            } else {
                MultiLogger.log(MultiLoggerLevel.SEVERE,"BTC Not Found");
                // -1 makes updateCryptoPrices show "Currently Unavailable" for BTC and LTC.
                btcPrice = -1;
            }

            // LTC PRICE
            if (prices.containsKey("LTC")) {
                ltcPrice = prices.getJsonNumber("LTC").doubleValue();
            } else {
                MultiLogger.log(MultiLoggerLevel.SEVERE,"LTC Not Found");
                ltcPrice = -1;
            }

            // DC PRICE
            if (prices.containsKey("DOGE")) {
                dcPrice = prices.getJsonNumber("DOGE").doubleValue();
            } else {
                MultiLogger.log(MultiLoggerLevel.SEVERE,"DOGE Not Found");
                dcPrice = -1;
            }

            // XMR PRICE
            if (prices.containsKey("XMR")) {
                xmrPrice = prices.getJsonNumber("XMR").doubleValue();
            } else {
                MultiLogger.log(MultiLoggerLevel.SEVERE,"XMR Not Found");
                xmrPrice = -1;
            }
        }
        // UPDATE GUI
        Platform.runLater(this.updateCryptoPrices);
    };

    /**
     * BTC and LTC are cast to int before the test, so a price of 0.75 becomes 0 and shows
     * "Currently Unavailable". DOGE and XMR are tested as doubles, and a price at or below zero
     * leaves their labels unchanged. BTC 65000.5 prints as "$65,000.50", and DOGE uses five
     * decimals, so 0.12345 prints as "$0.12345".
     */
    private Runnable updateCryptoPrices = () -> {
        if ((int) btcPrice > 0) {
            try {
                btcTFa.setText("1 BTC = ");
                btcTFb.setText(String.format("$%,.2f", btcPrice));
                btcNotYetPressed = true;
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (1)",  ex);
            }
        } else {
            try {
                btcTFa.setText("Currently Unavailable");
                btcTFb.setText("");
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (2)",  ex);
            }
        }
        // LTC
        if ((int) ltcPrice > 0) {
            try {
                ltcTFa.setText("1 LTC = ");
                ltcTFb.setText(String.format("$%,.2f", ltcPrice));
                ltcNotYetPressed = true;
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (3)", ex);
            }
        } else {
            try {
                ltcTFa.setText("Currently Unavailable");
                ltcTFb.setText("");
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (4)", ex);
            }
        }
        // DC
        if (dcPrice > 0) {
            try {
                dcTFa.setText("1 DOGE = ");
                dcTFb.setText(String.format("$%,.5f", dcPrice));
                dcNotYetPressed = true;
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (5)", ex);
            }
        }
        // XMR
        if (xmrPrice > 0) {
            try {
                xmrTFa.setText("1 XMR = ");
                xmrTFb.setText(String.format("$%,.2f", xmrPrice));
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Failed to updateCryptoPrices (6)", ex);
            }
        }
    };

    /**
     * Creates the acceptor once, closes it before each open so a rerun starts from a closed state,
     * and opens it on the serial port from FileHandler. It then sets a disconnect timeout of 8000
     * and attaches eventListener. A failure is only logged, which can leave a non-null acceptor
     * that was never opened.
     */
    private Runnable initCashboxListener = () -> {
        try {
            if (acceptor == null) {
                acceptor = new Acceptor();
            }
            acceptor.close();
             acceptor.open(FileHandler.getAcceptorSerialPort(), PowerUp.values()[1]);
            acceptor.setDisconnectTimeout(8000);
            acceptor.addAcceptorEventListener(eventListener);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error init acceptor listener", e);
        }
    };

    /**
     * Scheduled once, one second after initialize, on flashFeed. It starts the non-blocking update
     * only when UpdateService reports an automatic update.
     */
    private final Runnable checkForUpdate = () -> {
        MultiLogger.log(MultiLoggerLevel.INFO,"In Landing page, checking for update...");

        try {
            if (UpdateService.updateAvailableAutomatic()) {
                UpdateService.startNonBlockingUpdateProcess();
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking for update", e);
        }
    };

    /**
     * Runs once, a minute after initialize. It does nothing if no acceptor exists, and otherwise
     * sends the connected and cashbox-attached flags through a new APIClient.
     */
    private Runnable reportAcceptorStatus = () -> {
        if (acceptor == null)
            return; 

        APIClient api = new APIClient();
        MultiLogger.log(MultiLoggerLevel.INFO,"Checking acceptor status..");
        boolean connected = acceptor.getConnected();
        boolean cashbox = acceptor.getCashBoxAttached();
        MultiLogger.log(MultiLoggerLevel.INFO,"Acceptor Connected: " + connected + " Cashbox Inserted: " + cashbox + " State: " + acceptor.getDeviceState());
        api.setAcceptorStatus(connected, cashbox);
    };
    //============================================================================================================//
    // END OF THREADS
    //============================================================================================================//

    //============================================================================================================//
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // The order matters. The session and scanner come first, then the flags are reset and the
        // logic objects are built, since LandingLogic must exist before the tiles are generated.
        // Scheduling, the scanner start and the pairing-dependent labels follow.
        super.initialize(url, resourceBundle);
        FileHandler.startNewSession();
        this.scanner = ScannerFactory.getScanner();

        this.flashing = false;
        this.locked = false;
        redemptionCode = null;
        this.lastAttemptedCode = null;

        //============================================================================================================//
        // INITIALIZE LOGIC OBJECTS
        trAdminLogic = new TRAdminLogic(serverConnection);
        trqrScanLogic = new TRQRScanLogic(serverConnection);
        webcamUtil = new WebcamUtil();
        landingLogic = new LandingLogic(serverConnection, refreshPollRate);

        //============================================================================================================//
        // GENERATE CRYPTO COMPONENTS WITH LOGIC OBJECTS
        GridPane btcGP = landingLogic.generateCryptoOption("BTC");
        GridPane ltcGP = landingLogic.generateCryptoOption("LTC");
        GridPane dcGP = landingLogic.generateCryptoOption("DOGE");
        GridPane xmrGP = landingLogic.generateCryptoOption("XMR");

        //============================================================================================================//
        // ADD PRINCIPAL COMPONENTS TO CONTAINER
        cryptoOptionsContainer.getChildren().addAll(ltcGP, btcGP, dcGP, xmrGP);


        //============================================================================================================//
        // INITIALIZE
        bitcoinPriceTF = (TextFlow) btcGP.getChildren().get(1);
        bitcoinSelect = (Button) btcGP.getChildren().get(0);
        litecoinPriceTF = (TextFlow) ltcGP.getChildren().get(1);
        litecoinSelect = (Button) ltcGP.getChildren().get(0);
        dogecoinPriceTF = (TextFlow) dcGP.getChildren().get(1);
        dogecoinSelect = (Button) dcGP.getChildren().get(0);
        moneroPriceTF = (TextFlow) xmrGP.getChildren().get(1);
        moneroSelect = (Button) xmrGP.getChildren().get(0);

        ObservableList<Node> btcChildren = bitcoinPriceTF.getChildren();
        btcTFa = (Label) btcChildren.get(0);
        btcTFb = (Label) btcChildren.get(1);
        btcTFa.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");
        btcTFb.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");

        ObservableList<Node> ltcChildren = litecoinPriceTF.getChildren();
        ltcTFa = (Label) ltcChildren.get(0);
        ltcTFb = (Label) ltcChildren.get(1);
        ltcTFa.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");
        ltcTFb.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");

        ObservableList<Node> dcChildren = dogecoinPriceTF.getChildren();
        dcTFa = (Label) dcChildren.get(0);
        dcTFb = (Label) dcChildren.get(1);
        dcTFa.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");
        dcTFb.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");

        ObservableList<Node> xmrChildren = moneroPriceTF.getChildren();
        xmrTFa = (Label) xmrChildren.get(0);
        xmrTFb = (Label) xmrChildren.get(1);
        xmrTFa.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");
        xmrTFb.setStyle("-fx-font-family: \"Arial\"; -fx-font-weight: 10;");


        //============================================================================================================//
        // BUTTON FUNCTIONS
        bitcoinSelect.setFocusTraversable(false);
        bitcoinSelect.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO,"Bitcoin Selected");
            btcNotYetPressed = false;
            processCryptoSelect("BTC");
        });

        litecoinSelect.setFocusTraversable(false);
        litecoinSelect.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO,"Litecoin Selected");
            ltcNotYetPressed = false;
            processCryptoSelect("LTC");
        });

        dogecoinSelect.setFocusTraversable(false);
        dogecoinSelect.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO,"Dogecoin Selected");
            dcNotYetPressed = false;
            processCryptoSelect("DOGE");
        });

        moneroSelect.setFocusTraversable(false);
        moneroSelect.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO,"Monero Selected");
            xmrNotYetPressed = false;
            processCryptoSelect("XMR");
        });

        //============================================================================================================//
        // INTERVAL FUNCTIONS
        //============================================================================================================//
        landingPageFeed = Executors.newScheduledThreadPool(2); //UPDATE THE PRICES EVERY X SECOND(S) (x = refreshPollRate)
        this.landingPageFeed.scheduleAtFixedRate(updateLandingPageContents, 1, this.refreshPollRate, TimeUnit.SECONDS);
        this.landingPageFeed.scheduleAtFixedRate(this.scanBC, 0, 1, TimeUnit.SECONDS); //SCAN EVERY SECOND


        flashFeed = Executors.newSingleThreadScheduledExecutor();
        // Every executor created here is added to the inherited executorServices list.
        executorServices.add(flashFeed);
        executorServices.add(landingLogic.getLandingLogicFeed());
        executorServices.add(this.landingPageFeed);

        cashboxFeed = Executors.newScheduledThreadPool(2);
        // The acceptor is set up at once, and its status is reported a single time after a minute
        // rather than periodically.
        cashboxFeed.schedule(initCashboxListener, 0, TimeUnit.SECONDS);
        cashboxFeed.schedule(reportAcceptorStatus, 1, TimeUnit.MINUTES);

        executorServices.add(cashboxFeed);

        this.scanner.startScan();

        Platform.runLater(() -> versionLbl.setText("v" + FileHandler.getAppVersion()));

        FileHandler.refreshSupportPhoneNumber();
        
        trPairingLogic = new TRPairingLogic(serverConnection);
        JsonObject serialsRes = trPairingLogic.reqSerials();
        
        // IF TERMINAL IS PAIRED
        if (serialsRes != null && serialsRes.get("Serials").toString().length() > 2) {
            logoThumbnail.setVisible(false);
            phoneLbl.setVisible(false);
            if (TMS.getInstance().showScanHere()) {
                scanHereLabel.setVisible(true);
                Platform.runLater(() -> scanHereLabel.setText("↓ Scan Tickets Here"));
            } else {
                scanHereLabel.setVisible(false);
            }
        } else {
            Platform.runLater(() -> {
                // An unpaired terminal shows the support number fetched by
                // refreshSupportPhoneNumber.
                phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber());
                scanHereLabel.setText("");
            });
            scanHereLabel.setVisible(false);
        }

        String mid = FileHandler.getCurrentSession().getMachineId();
        // Shows the last five characters of the machine id, so "ABCDEFG12345" displays as "12345".
        Platform.runLater(() -> idLabel.setText(mid.substring(mid.length() - 5)));


        // MONKEY LOGO EASTER EGG
        imageView.setVisible(false);
        imageView.setFocusTraversable(false);
        monkeyCorner.setFocusTraversable(false);
        monkeyCorner.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.DEBUG,"Monkey Click!");
            monkeyClicked++;  
            if(monkeyClicked == 3){
                Platform.runLater(() -> {
                    imageView.setVisible(true);
                    monkeyClicked = 0;
                });
                // Hides the image two seconds later from a landingPageFeed thread.
                landingPageFeed.schedule(() -> imageView.setVisible(false), 2, TimeUnit.SECONDS);
            }    
        });

        // SCHEDULE AN AUTOMATIC UPDATE CHECK IN 1 SECOND
        flashFeed.schedule(checkForUpdate, 1, TimeUnit.SECONDS);

        // Register the keyboard listener
        monkeyCorner.sceneProperty().addListener((observable, oldScene, newScene) -> {
            // The scene may not exist yet during initialize, so the key handler is added once the
            // button is attached to a scene.
            if (newScene != null) {
                setupKeyboardListener(newScene);
            }
        });

        // ESTABLISH WEBCAM STATUS ON STARTUP
        new Thread(() -> webcamUtil.reportWebcamStatus()).start();

    }



    /**
     * Ctrl+A detaches the acceptor listener without closing the acceptor, stops background work
     * and opens TRAdmin. Ctrl+U asks TMS to disable the denomination lock. Both events are
     * consumed.
     */
    private void setupKeyboardListener(Scene scene) {
        KeyCombination ctrlA = new KeyCodeCombination(KeyCode.A, KeyCombination.CONTROL_DOWN);
        KeyCombination ctrlU = new KeyCodeCombination(KeyCode.U, KeyCombination.CONTROL_DOWN);

        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (ctrlA.match(event)) {
                if (acceptor != null) {
                    acceptor.removeAcceptorEventListener(eventListener);
                }
                event.consume();
                endBackgroundServices();
                setDestination("TRAdmin");
            } else if (ctrlU.match(event)) {
                event.consume();
                TMS.getInstance().disableDenomLock();
            }
        });
    }

    @Override
    public void endBackgroundServices() {
        // Also closes the scanner, so every exit from the page releases it after the superclass
        // cleanup.
        super.endBackgroundServices();
        this.scanner.close();
    }



    //============================================================================================================//
    // FUNCTIONS

    private void processCryptoSelect(String crypto) {
        // Stores the chosen currency and the "Buying" mode on the session, closes the acceptor and
        // scanner, and leaves for TOS. The scanner is closed again by endBackgroundServices.
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Processing Crypto Selected: " + crypto);
        FileHandler.getCurrentSession().setCrypto(crypto);

        if (acceptor != null) {
            acceptor.removeAcceptorEventListener(eventListener);
            acceptor.close();
        }
        this.scanner.close();
        FileHandler.getCurrentSession().setTransactionMode("Buying");

        endBackgroundServices();
        setDestination("TOS");
    }


    /**
     * Walks cassettes from 1 to the cassette count inclusive and returns true at the first one
     * holding bills of 50 or 100. For cassettes (20: 40 bills, 100: 0, 50: 3), it returns true at
     * cassette 3. Any exception returns false, which routes the redemption to TRDispenser.
     */
    private boolean bigBillsExist() {
        try {
            TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();

            for (int i = 1; i <= inv.getNumberOfCassettes(); i++) {
                if (inv.getQuantityInCassette(i) > 0
                && (inv.getDenomOfCassette(i) == 50 || inv.getDenomOfCassette(i) == 100)) {
                    MultiLogger.log(MultiLoggerLevel.DEBUG,"BIG BILLS EXIST!");
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.DEBUG, "EXCEPTION IN BIG BILLS CHECK", e);
            return false;
        }
    }
}
