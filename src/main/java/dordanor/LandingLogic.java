package dordanor;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;
import javafx.geometry.HPos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Paint;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import main.Main;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WebcamUtil;
import utilities.requests.CashBoxRemovalNotifRequest;
import utilities.requests.PriceOracleRequest;

/**
 * Handles observing cryptocurrency price through price oracle.
 */
public class LandingLogic {
    /* Crypto Configuration Settings */
    private Map<String, String> cryptoChoices;

    /* Global Operational Fields */
    private ElementLogic elementLogic;
    private ServerConnection serverConnection;

    private ScheduledExecutorService landingLogicFeed;

    /* Kiosk Initialization Fields */
    private JsonObject initialKioskSession;

    //Tracks whether an Update is in progress
    private FileHandler serverUpdateAccess;
    private boolean updateInProgress;

    private WebcamUtil webcamUtil;

    /**
     * Constructor generates an instance of this Logic Controller and, in crypto mode, schedules the
     *     price oracle polling.
     */
    public LandingLogic(ServerConnection serverConnection, int refreshPollRate) {
        // Stays null until the first successful price oracle response.
        this.initialKioskSession = null;

        // Maps each supported crypto code to its logo resource. generateCryptoOption only works
        // for these four keys.
        this.cryptoChoices = Map.ofEntries(
                Map.entry("BTC", "/images/bitcoin.png"),
                Map.entry("LTC", "/images/litecoin.png"),
                Map.entry("DOGE", "/images/dogecoin.png"),
                Map.entry("XMR", "/images/monero.png")
        );

        // The serverConnection argument is not stored. This connection always points at
        // Main.SERVER_IP on Main.PORT.
        this.serverConnection = new ServerConnection(Main.SERVER_IP, Main.PORT);

        this.elementLogic = new ElementLogic();
        this.webcamUtil = new WebcamUtil();

        // A single thread, so price polls never overlap.
        this.landingLogicFeed = Executors.newSingleThreadScheduledExecutor();

        // Crypto mode is read once, here. refreshPollRate is in seconds, and the first poll runs
        // at once.
        if (FileHandler.getCurrentSession().cryptoMode) {
            this.landingLogicFeed.scheduleAtFixedRate(callPriceOracle,
                    0, refreshPollRate, TimeUnit.SECONDS);
        }

        this.updateInProgress = false;
    }

    /**
     * Reports to the server that the cashbox has been removed from the kiosk unit, and takes and
     *     uploads a photo in the background.
     */
    public JsonObject reportCashboxRemoval() {
        JsonObject serverResponse = null;
        // Uses its own default-constructed connection, not the stored one.
        ServerConnection temp = new ServerConnection();

        try {
            CashBoxRemovalNotifRequest request = new CashBoxRemovalNotifRequest();
            // If this throws, the failure is logged and the method returns null.
            serverResponse = temp.submitV9Request(request.compileRequest(), "v9/other/report_cashbox_removal");

        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Error reporting cashbox removal", e);
        }

        // The photo runs on its own thread so the caller is not held up, and it runs whether or
        // not the report succeeded.
        new Thread(() -> this.webcamUtil.takeAndUploadPhoto(false)).start();

        return serverResponse;
    }

    /**
     * The Runnable that is used to request cryptocurrency prices from the Server; scheduled to
     *     repeatedly run. Stores the received prices in the current session.
     */
    private Runnable callPriceOracle = () -> {
        JsonObject serverResponse = null;
        // Each poll makes a fresh default connection.
        ServerConnection temp = new ServerConnection();

        try {
            PriceOracleRequest priceOracleRequest = new PriceOracleRequest();
            serverResponse = temp.submitV9Request(
                    priceOracleRequest.compileRequest(), priceOracleRequest.getEndpointString());

        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to retrieve crypto configuration: ", ex);
        }

        // Overwritten on every poll, with null too after a failure, so getInitialKioskSession
        // reflects only the latest poll.
        initialKioskSession = serverResponse;

        //Skip this round so the scheduled polling keeps running
        if (initialKioskSession == null) {
            return;
        }

        //extract prices and store them in the current session
        try {
            JsonObject prices = initialKioskSession.getJsonObject("prices");
            // The response must hold a "prices" object with numeric BTC, LTC, DOGE and XMR
            // entries. A missing one is logged here, so the scheduled polling keeps running.
            FileHandler.getCurrentSession().setPriceCache("BTC", prices.getJsonNumber("BTC").doubleValue());
            FileHandler.getCurrentSession().setPriceCache("LTC", prices.getJsonNumber("LTC").doubleValue());
            FileHandler.getCurrentSession().setPriceCache("DOGE", prices.getJsonNumber("DOGE").doubleValue());
            FileHandler.getCurrentSession().setPriceCache("XMR", prices.getJsonNumber("XMR").doubleValue());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Crypto prices missing from the server reply: ", ex);
        }
    };

    /**
     * Method is used to build the cryptocurrency price request.
     *
     * @param cryptos Cryptocurrencies that are requested from the Price Oracle
     * @return The request to be sent to the Server, or null if no cryptos are given
     */
    public static JsonObject buildOracleRequest(String[] cryptos) {
        // A null array returns null. An empty array still yields a request, with an empty cryptos
        // list.
        if (cryptos != null) {
            JsonArrayBuilder jab = Json.createArrayBuilder();

            for (String crypto : cryptos) {
                jab.add(crypto);
            }

            JsonObjectBuilder job = Json.createObjectBuilder();
            // The machine id is read from the current session each time this is called.
            job.add("machine_id", FileHandler.getCurrentSession().getMachineId());
            job.add("cryptos", jab.build());

            return job.build();
        }

        return null;
    }

    /**
     * Method is used to generate a cryptocurrency Button (and the price of the cryptocurrency) that will
     *     be displayed in the Primary Kiosk window.
     *
     * @param crypto Local cryptocurrency code (abbreviation)
     * @return A GridPane holding the crypto Button in row 0 and the crypto price TextFlow in row 1
     */
    public GridPane generateCryptoOption(String crypto) {

        GridPane cryptoOption = new GridPane();
        cryptoOption.setPrefHeight(350.0);
        cryptoOption.setPrefWidth(300.0);
        // Ids are built from the crypto code, so "BTC" gives "BTCGP", "BTCTF" and "BTCBtn".
        cryptoOption.setId(crypto + "GP");

        TextFlow cryptoPriceTF = new TextFlow();
        cryptoPriceTF.setPrefHeight(200.0);
        cryptoPriceTF.setPrefWidth(200.0);
        cryptoPriceTF.setTextAlignment(TextAlignment.CENTER);
        cryptoPriceTF.setId(crypto + "TF");

        Label subfieldA = new Label();
        subfieldA.setText("1 " + crypto + " = ");
        subfieldA.setFont(Font.font("Laksaman", FontWeight.BOLD, 27));

        Label subfieldB = new Label();
        // Starts as fixed placeholder text. This method never sets a price.
        subfieldB.setText("XXX");
        subfieldB.setTextFill(Paint.valueOf("#07d403"));
        subfieldB.setFont(Font.font("Laksaman", FontWeight.BOLD, 27));

        cryptoPriceTF.getChildren().addAll(subfieldA, subfieldB);

        // crypto must be a key of cryptoChoices. Otherwise get returns null and getResource(null)
        // throws NullPointerException.
        URL imageURL = getClass().getResource(this.cryptoChoices.get(crypto));
        Image cryptoI = new Image(String.valueOf(imageURL));

        ImageView cryptoIV = new ImageView();
        cryptoIV.setFitHeight(250.0);
        cryptoIV.setFitWidth(250.0);
        cryptoIV.setImage(cryptoI);

        Button cryptoBtn = new Button();
        cryptoBtn.setPrefHeight(350.0);
        cryptoBtn.setPrefWidth(350.0);
        cryptoBtn.setStyle("-fx-background-color: transparent;");
        cryptoBtn.setGraphic(cryptoIV);
        cryptoBtn.setId(crypto + "Btn");

        // addShadow's result is cast back to Button, so it must return the same kind of node.
        cryptoBtn = (Button) elementLogic.addShadow(cryptoBtn);

        cryptoOption.addRow(0, cryptoBtn);
        cryptoOption.addRow(1, cryptoPriceTF);

        ObservableList<ColumnConstraints> coCC = cryptoOption.getColumnConstraints();
        ColumnConstraints cc0 = new ColumnConstraints();
        cc0.setHalignment(HPos.CENTER);
        coCC.add(0, cc0);

        ObservableList<RowConstraints> coRC = cryptoOption.getRowConstraints();
        RowConstraints rc0 = new RowConstraints();
        // A negative percentage leaves row 0 free of a percentage constraint, while row 1 takes
        // 15% of the height.
        rc0.setPercentHeight(-1.0);
        RowConstraints rc1 = new RowConstraints();
        rc1.setPercentHeight(15.0);
        coRC.addAll(rc0, rc1);

        return cryptoOption;
    }

    public ScheduledExecutorService getLandingLogicFeed() {
        return landingLogicFeed;
    }

    public void setLandingLogicFeed(ScheduledExecutorService landingLogicFeed) {
        this.landingLogicFeed = landingLogicFeed;
    }

    public JsonObject getInitialKioskSession() {
        return initialKioskSession;
    }

    public FileHandler getServerUpdateAccess() {
        return serverUpdateAccess;
    }

    public void setServerUpdateAccess(FileHandler serverUpdateAccess) {
        this.serverUpdateAccess = serverUpdateAccess;
    }

    public boolean isUpdateInProgress() {
        return updateInProgress;
    }

    public void setUpdateInProgress(boolean updateInProgress) {
        this.updateInProgress = updateInProgress;
    }
}
