/*
 * Runs the kiosk's advanced settings page: initialize wires the controls, and each toggle sends an
 * enable or disable change, reads the state back and restyles its radio from that result rather
 * than from the click. Payout rounding, bill size choice and scan here send their changes to a
 * server on localhost port 8000 through small request objects. Crypto mode lives in ConfigManager
 * and depends on a ping, a machine pretty name and a working API secret. Database import and
 * export run shell scripts under sudo and report in footerLabel. The import animation runs on
 * execService and posts its text back to the JavaFX thread.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

import javax.json.Json;
import javax.json.JsonObject;

import main.Main;

import utilities.APIClient;
import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WindowProperties;
import utilities.requests.DisableBillSizeChoiceRequest;
import utilities.requests.DisablePayoutRoundingRequest;
import utilities.requests.DisableScanHereRequest;
import utilities.requests.EnableBillSizeChoiceRequest;
import utilities.requests.EnablePayoutRoundingRequest;
import utilities.requests.EnableScanHereRequest;
import utilities.requests.GetBillSizeChoiceRequest;
import utilities.requests.GetPayoutRoundingRequest;

/**
 * Extends Controller and uses its returnBtn, setDestination, setHomepage and executorServices.
 */
public class AdvancedSettingsController extends Controller {

    //region Instance Variables
    @FXML private Button importDbBtn;
    @FXML private Button dumpDbBtn;
    @FXML private Button resetDbBtn;
    @FXML private Button resetInfoBtn;
    @FXML private Button roundingInfoBtn;
    @FXML private Button bscInfoBtn;
    @FXML private Button scanHereInfoBtn;
    @FXML private RadioButton payoutRoundingRadio;
    @FXML private RadioButton billSizeRadio;
    @FXML private RadioButton cryptoModeRadio;
    @FXML private RadioButton scanHereRadio;
    @FXML private Label footerLabel;
    /**
     * Animation text written by doImportDots on an executor thread and read by setImportButtonText
     * on the JavaFX thread.
     */
    private String loadingMessage = "";
    /**
     * Position in the dots cycle, always 0 to 3.
     */
    private int dots = 0;
    /**
     * Two-thread scheduler used only for the import dots; it is added to executorServices when the
     * animation starts.
     */
    ScheduledExecutorService execService = Executors.newScheduledThreadPool(2);
    /**
     * Starts with a space so it can follow loadingMessage directly, giving for example
     * "Importing.. Importing DB. Please wait...".
     */
    String importFooterMessage = " Importing DB. Please wait for shutdown, then remove USB drive and reboot machine.";
    //endregion

    public AdvancedSettingsController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){
        super.initialize(url, resourceBundle);

        setHomepage("TRSettings");

        returnBtn.setOnAction(event -> setDestination("TRSettings"));

        // The database is reset only when Reset is chosen; Never Mind, or closing the alert,
        // leaves it as it is.
        resetDbBtn.setOnAction(actionEvent -> {
            Alert alert = new Alert(Alert.AlertType.NONE);
            alert.setHeaderText("Reset Database?");
            alert.setContentText("Are you sure? This will PERMANENTLY RESET this kiosk's paired games, inventory, and event history.");
            alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 3; -fx-font-size: 20");

            ButtonType resetButton = new ButtonType("Reset");
            ButtonType cancelButton = new ButtonType("Never Mind");

            // setAll replaces whatever buttons the alert had, with the cancel button listed first.
            alert.getButtonTypes().setAll(cancelButton, resetButton);

            //Manage the colors.
            alert.getDialogPane().lookupButton(resetButton).setStyle("-fx-background-color: #ff4444; -fx-text-fill: white;");
            alert.getDialogPane().lookupButton(cancelButton).setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: black;");

            // showAndWait holds this handler until the user answers; an empty result from closing
            // the window does nothing.
            alert.showAndWait().ifPresent(buttonType -> {
                if (buttonType == resetButton) {
                    TMS.getInstance().resetDatabase();
                }
            });
        });

        resetInfoBtn.setOnAction(actionEvent -> showResetInfo());

        //Import DB from a USB drive.
        importDbBtn.setOnAction(event -> {

            try {
                // The sudo password comes from PasswordUtil for each click.
                String password = PasswordUtil.getPassword();
                // sudo -S reads the password from standard input, which echo fills from the
                // environment variable set below; the script's standard output goes to
                // importLog.txt in the working directory.
                String[] commands = {"/bin/bash", "-c", "echo \"$SUDO_PASSWORD\" | sudo -S /home/kioskuser/importDB.sh > importLog.txt"};
                ProcessBuilder pb = new ProcessBuilder(commands);
                //The password goes through the environment so it never becomes part of the shell command.
                pb.environment().put("SUDO_PASSWORD", String.valueOf(password));
                Process p = pb.start();


                // After 200 ms, a script that has already ended is taken to mean no USB drive was
                // found, while one still running is treated as an import under way.
                Thread.sleep(200);


                if(!p.isAlive()){ //If no USB drive.
                    footerLabel.setText(" Import Error: No USB Drive Detected!");
                } else {
                    startDoImportDots();
                    // This footer text is replaced one second later by the first dots tick, which
                    // puts "Importing" in front of it.
                    footerLabel.setText(importFooterMessage);
                }

            } catch (Exception e) {
                // On failure, the button label changes and the exception message goes to the
                // footer and to both logs.
                importDbBtn.setText("failure :(");
                MultiLogger.log(MultiLoggerLevel.SEVERE, e.getMessage());
                footerLabel.setText(e.getMessage());
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on importDbBtn.setOnAction() in TRSettingsController", e);
            }
        });

        //Export DB to a USB drive.
        dumpDbBtn.setOnAction(event -> {

            try{
                String password = PasswordUtil.getPassword();
                // Same sudo pattern as the import, with output sent to exportLog.txt.
                String[] commands = { "/bin/bash", "-c", "echo \"$SUDO_PASSWORD\" | sudo -S /home/kioskuser/exportDB.sh > exportLog.txt"};
                ProcessBuilder pb = new ProcessBuilder(commands);
                //The password goes through the environment so it never becomes part of the shell command.
                pb.environment().put("SUDO_PASSWORD", String.valueOf(password));
                Process p = pb.start();

                // The export is judged by its exit code once it ends, off the UI thread. Exit
                // code 1 means no USB drive, and any other code is shown as success.
                new Thread(() -> {
                    try {
                        // waitFor holds this helper thread, not the JavaFX thread, until the
                        // script exits; the result is posted with runLater because JavaFX controls
                        // may only be changed on the JavaFX thread.
                        int exit = p.waitFor();
                        Platform.runLater(() -> {
                            if(exit == 1){ //If no USB drive.
                                footerLabel.setText(" Export Error: No USB Drive Detected!");
                            } else {
                                dumpDbBtn.setText("DB Exported!");
                                footerLabel.setText("DB Exported. You may now remove the USB drive.");
                            }
                        });
                    } catch (InterruptedException e) {
                        // When interrupted, only a log entry is written and the footer keeps its
                        // earlier text.
                        MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Interrupted waiting for the DB export", e);
                    }
                }).start();

            } catch (Exception e){
                dumpDbBtn.setText("failure :(");
                MultiLogger.log(MultiLoggerLevel.SEVERE, e.getMessage());
                footerLabel.setText(e.getMessage());
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION,"Unknown Exception in initialize() in TRSettingsController", e);
            }
        });

        roundingInfoBtn.setOnAction(event -> showRoundingInfo());


        // A null response counts as off, and "Status" is compared without case, so "True" also
        // counts as on.
        JsonObject payoutRoundingRes = requestGetPayoutRounding();
        boolean pr = payoutRoundingRes != null && payoutRoundingRes.getString("Status").equalsIgnoreCase("true");
        payoutRoundingRadio.setSelected(pr);
        // The session flag is kept in step because the click handler and
        // resetPayoutRoundingRadioColor both read it.
        FileHandler.getCurrentSession().payoutRounding = pr;
        resetPayoutRoundingRadioColor();


        // The session flag, not the radio's toggled state, picks enable or disable; the server is
        // then asked again, and the radio, session and style are all set from that answer, so the
        // radio shows what the server reports rather than what was clicked.
        payoutRoundingRadio.setOnAction(event -> {
            if(FileHandler.getCurrentSession().payoutRounding){
                requestDisablePayoutRounding();
            } else {
                requestEnablePayoutRounding();
            }

            //Update session and UI colors.
            boolean pr2 = requestGetPayoutRounding().getString("Status").equalsIgnoreCase("true");
            payoutRoundingRadio.setSelected(pr2);
            FileHandler.getCurrentSession().payoutRounding = pr2;
            resetPayoutRoundingRadioColor();
        });

        bscInfoBtn.setOnAction(event -> showInfoDialog("Bill Size Choice", "If the Kiosk has large bills ($50 or $100), allow users to choose between small and large bills."));

        //Bill Size Choice radio button.
        JsonObject bscRes = requestGetBillSizeChoice();
        // A null response counts as off; resetBillSizeRadioColor then makes its own get request
        // for the style.
        billSizeRadio.setSelected(bscRes != null && bscRes.getString("Status").equalsIgnoreCase("true"));
        resetBillSizeRadioColor();
        billSizeRadio.setOnAction(actionEvent -> {
            // Chooses from the session flag, which changes only when the server answers an enable
            // or disable request with Status "Success"; the radio is then set from a fresh get.
            if(FileHandler.getCurrentSession().billSizeChoiceEnabled){
                requestDisableBillSizeChoice();
            } else {
                requestEnableBillSizeChoice();
            }

            billSizeRadio.setSelected(requestGetBillSizeChoice().getString("Status").equalsIgnoreCase("true"));
            resetBillSizeRadioColor();
        });

        // When hidden, no handler is attached, and the scan here radio is hidden below under the
        // same condition.
        if (ConfigManager.isHideCryptoButton()){
            cryptoModeRadio.setVisible(false);
        } else {

            //Get initial selection state from runtime config
            cryptoModeRadio.setSelected(ConfigManager.isCryptoEnabled());
            resetCryptoModeRadioColor();

            //Store current state in runtime config
            cryptoModeRadio.setOnAction(actionEvent -> {

                // Stays false if the connection or ping throws, which leads to the radio being
                // deselected below.
                boolean ping = false;

                //Ping server for acceptance.
                try {
                    // Pings Main.SERVER_IP and Main.PORT, unlike the localhost connections used
                    // elsewhere on this page.
                    ServerConnection temp = new ServerConnection(Main.SERVER_IP, Main.PORT);
                    ping = temp.ping();
                } catch (Exception ex) {
                    MultiLogger.logException(MultiLoggerLevel.SEVERE, "\nUnable to ping server for acceptance\n", ex);
                }

                if (ping) {
                    if (ConfigManager.isCryptoEnabled()) {
                        // Pressing while enabled turns crypto off with no further checks; turning
                        // it on needs the steps below.
                        ConfigManager.setCryptoEnabled(false);
                    } else {
                        // Crypto mode is only enabled when the machine has a pretty name
                        Boolean prettyName = requestCheckPrettyName();
                        // Without a pretty name nothing changes, and the radio is reset from the
                        // config below, which is still off.
                        if (prettyName) {

                            APIClient api = new APIClient();
                            // With a stored secret, it is tested first; a working one enables
                            // crypto at once, while a failing one is removed and a new one is
                            // requested.
                            if (PasswordUtil.atmSecretExists()) {
                                MultiLogger.log(MultiLoggerLevel.INFO, "API Secret already exists. Testing...");
                                if (api.testAPISecret()) { // Pre-Existing secret was valid
                                    MultiLogger.log(MultiLoggerLevel.INFO, "Extant API secret works, enabling crypto mode");
                                    ConfigManager.setCryptoEnabled(true);
                                } else { // Pre-Existing secret was NOT valid
                                    MultiLogger.log(MultiLoggerLevel.WARNING, "Extant API secret does not work, removing the secret");
                                    removeATMSecret();
                                    MultiLogger.log(MultiLoggerLevel.INFO, "Trying to get API secret after deletion");
                                    JsonObject response = api.acquireAPISecretRequest(FileHandler.getCurrentSession().getMachineId());
                                    // A secret counts as issued only when success and
                                    // secret_issued are both true and a secret key is present;
                                    // otherwise the page moves to CryptoModeAuth and crypto stays
                                    // off.
                                    if(response.containsKey("success") && response.getBoolean("success") &&
                                            response.containsKey("secret_issued") && response.getBoolean("secret_issued") &&
                                            response.containsKey("secret") && response.getString("secret") != null) {
                                        String acquiredSecret = response.getString("secret");
                                        MultiLogger.log(MultiLoggerLevel.INFO, "Successfully acquired crypto API secret on first request after deletion");
                                        // The secret is stored and set as the session API key
                                        // before crypto mode is enabled.
                                        setATMSecret(acquiredSecret);
                                        ConfigManager.setCryptoEnabled(true);
                                    } else {
                                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Unable to acquire API secret on first request after deletion");
                                        setDestination("CryptoModeAuth");
                                    }
                                }
                            } else { // No pre-existing secret on machine
                                MultiLogger.log(MultiLoggerLevel.INFO, "No API secret exists, requesting a new one");
                                JsonObject response = api.acquireAPISecretRequest(FileHandler.getCurrentSession().getMachineId());
                                // Same acceptance test as in the branch above.
                                if(response.containsKey("success") && response.getBoolean("success") &&
                                        response.containsKey("secret_issued") && response.getBoolean("secret_issued") &&
                                        response.containsKey("secret") && response.getString("secret") != null) {
                                    String acquiredSecret = response.getString("secret");
                                    MultiLogger.log(MultiLoggerLevel.INFO, "Successfully acquired crypto API secret");
                                    setATMSecret(acquiredSecret);
                                    ConfigManager.setCryptoEnabled(true);
                                } else {
                                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Unable to acquire API secret on first request");
                                    setDestination("CryptoModeAuth");
                                }
                            }
                        }
                    }
                    // Do this after extensive operations such as requests to re-enable
                    cryptoModeRadio.setSelected(ConfigManager.isCryptoEnabled());
                    resetCryptoModeRadioColor();

                } else {
                    // Do this after extensive operations such as requests to re-enable
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "\n\n5\n\n");
                    // Without a ping the radio is deselected, but the crypto value in the config
                    // is left as it was.
                    cryptoModeRadio.setSelected(false);
                    resetCryptoModeRadioColor();
                }
            });
        }

        // Scan Here Setting
        resetScanHereRadioColorandSelection();
        scanHereRadio.setOnAction(event -> {

            MultiLogger.log(MultiLoggerLevel.INFO, "Scan Here Radio Pressed");
            // A new connection to localhost port 8000 is made per click, and the responses of the
            // submitted requests are not read.
            ServerConnection temp = new ServerConnection("localhost", 8000);

            //Toggle the Scan Here Setting on the Server.
            if (TMS.getInstance().showScanHere()) {
                //Disable Scan Here Bool.
                DisableScanHereRequest req = new DisableScanHereRequest();
                temp.submitRequest(req.compileRequest(), req.getEndpointString());
            } else {
                //Enable Scan Here Bool.
                EnableScanHereRequest req = new EnableScanHereRequest();
                temp.submitRequest(req.compileRequest(), req.getEndpointString());
            }

            //Update saved color.
            Platform.runLater(this::resetScanHereRadioColorandSelection);
        });
        scanHereRadio.setFocusTraversable(false);

        // Hidden under the same condition as the crypto radio.
        if(ConfigManager.isHideCryptoButton()) {
            scanHereRadio.setVisible(false);
        }

        scanHereInfoBtn.setOnAction(event -> showInfoDialog("Show 'Scan Here'", "If this kiosk is doing both Crypto and Ticket Redemption, shows a 'Scan Tickets Here' text on the main page"));

    }

    private void showResetInfo() {
        showInfoDialog("Reset Database", "WARNING: This will reset the database to its original state. Cassette balances, pairing codes, and event history will be wiped! Use only if the database is corrupted during an update, or if you want to wipe all data on this machine.");
    }

    /**
     * Builds the dialog inside runLater, so callers on any thread may use it; show() returns at
     * once instead of waiting for Ok.
     */
    private void showInfoDialog(String header, String content){
        Platform.runLater(() -> {
            Dialog<String> dialog = new Dialog<>();
            ButtonType type = new ButtonType("Ok", ButtonBar.ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().add(type);
            dialog.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 3; -fx-font-size: 20; -fx-min-width:500px;");
            dialog.setHeaderText(header);
            dialog.setContentText(content);
            dialog.show();
        });
    }

    private void startDoImportDots(){
        // The first tick comes one second after the start, then one each second.
        execService.scheduleAtFixedRate(doImportDots, 1, 1, TimeUnit.SECONDS);
        executorServices.add(execService);
    }

    /**
     * Posted to the JavaFX thread by doImportDots; sets both the import button and the footer from
     * the current loadingMessage.
     */
    private Runnable setImportButtonText = () -> {
        importDbBtn.setText(loadingMessage);
        footerLabel.setText(loadingMessage + importFooterMessage);
    };

    /**
     * Steps dots 0, 1, 2, 3 and back to 0 once a second, so the text runs "Importing",
     * "Importing.", "Importing..", "Importing..." and repeats every four seconds.
     */
    private Runnable doImportDots = () -> {
        if(dots == 0){
            loadingMessage = "Importing";
            dots++;
        } else if(dots == 1){
            loadingMessage = "Importing.";
            dots++;
        } else if(dots == 2){
            loadingMessage = "Importing..";
            dots++;
        } else if(dots == 3){
            loadingMessage = "Importing...";
            dots = 0;
        }
        Platform.runLater(setImportButtonText);
    };

    private void showRoundingInfo(){
        showInfoDialog("Payout Rounding", "This setting makes the kiosk pay tickets to the nearest $5 increment (rounded down) if it doesn't have exact change. For instance, if the kiosk has no $1 bills and a $37 ticket is scanned, it will dispense $35.");
    }

    //Rounding Setting
    //region
    public JsonObject requestEnablePayoutRounding(){
        // Stays null if the request throws; the click handler ignores this return value.
        JsonObject serverResponse = null;

        EnablePayoutRoundingRequest eprReq = new EnablePayoutRoundingRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(eprReq.compileRequest(), eprReq.getEndpointString());

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestEnablePayoutRounding() in TRSettingsController", ex);
        }

        return serverResponse;
    }

    public JsonObject requestDisablePayoutRounding(){
        // Like the enable request, returns null when the request throws.
        JsonObject serverResponse = null;

        DisablePayoutRoundingRequest dprReq = new DisablePayoutRoundingRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(dprReq.compileRequest(), dprReq.getEndpointString());

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestDisablePayoutRounding() in TRSettingsController", ex);
        }

        return serverResponse;
    }
    public JsonObject requestGetPayoutRounding(){
        // Returns the server response, or on any exception a built object whose Status is "false",
        // which callers read as the setting being off.
        JsonObject serverResponse = null;

        GetPayoutRoundingRequest prReq = new GetPayoutRoundingRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(prReq.compileRequest(), prReq.getEndpointString());

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestGetPayoutRounding() in TRSettingsController", ex);
            //Callers read "Status" as a string.
            return Json.createObjectBuilder().add("Status", "false").build();
        }

        return serverResponse;
    }
    public void resetPayoutRoundingRadioColor(){
        // Styles from the session flag, so it must run after that flag is updated, as both callers
        // do.
        if(FileHandler.getCurrentSession().payoutRounding){
            payoutRoundingRadio.setStyle("-fx-background-color: #07d403;");
        } else {
            payoutRoundingRadio.setStyle("-fx-background-color: #FCC200;");
        }
    }
    //endregion

    //region Bill Size Choice Setting
    public JsonObject requestGetBillSizeChoice(){
        // On an exception returns an object with Status "false", read by callers as off.
        JsonObject serverResponse = null;

        GetBillSizeChoiceRequest bscReq = new GetBillSizeChoiceRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(bscReq.compileRequest(), bscReq.getEndpointString());

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestGetBillSizeChoice() in TRSettingsController", ex);
            //Callers read "Status" as a string.
            return Json.createObjectBuilder().add("Status", "false").build();
        }

        return serverResponse;
    }
    public void resetBillSizeRadioColor(){
        // Makes its own get request on each call, so the style follows the server even where the
        // radio's selection differs.
        JsonObject billSizeChoiceResult = requestGetBillSizeChoice();
        if(billSizeChoiceResult != null && billSizeChoiceResult.getString("Status").equalsIgnoreCase("true")){
            billSizeRadio.setStyle("-fx-background-color: #07d403;");
        } else {
            billSizeRadio.setStyle("-fx-background-color: #FCC200;");
        }
    }
    public JsonObject requestEnableBillSizeChoice(){
        // Returns null when the request throws, including when a null response fails at getString.
        JsonObject serverResponse = null;

        EnableBillSizeChoiceRequest bscReq = new EnableBillSizeChoiceRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(bscReq.compileRequest(), bscReq.getEndpointString());

            // Only a Status of "Success", case ignored, sets the session flag; any other answer
            // leaves it unchanged.
            if(serverResponse.getString("Status").equalsIgnoreCase("Success")){
                FileHandler.getCurrentSession().billSizeChoiceEnabled = true;
            }

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestEnableBillSizeChoice() in TRSettingsController", ex);
        }

        return serverResponse;
    }
    public JsonObject requestDisableBillSizeChoice(){
        JsonObject serverResponse = null;

        DisableBillSizeChoiceRequest bscReq = new DisableBillSizeChoiceRequest();

        try{
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(bscReq.compileRequest(), bscReq.getEndpointString());

            // Clears the flag only on "Success", the same rule as the enable request.
            if(serverResponse.getString("Status").equalsIgnoreCase("Success")){
                FileHandler.getCurrentSession().billSizeChoiceEnabled = false;
            }

        } catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestDisableBillSizeChoice() in TRSettingsController", ex);
        }

        return serverResponse;
    }
    //endregion

    //Crypto Mode
    //region

    /**
     * Sets the radio color from the crypto mode state in the runtime config.
     */
    public void resetCryptoModeRadioColor(){

        if(ConfigManager.isCryptoEnabled()){
            cryptoModeRadio.setStyle("-fx-background-color: #07d403;");
        } else {
            cryptoModeRadio.setStyle("-fx-background-color: #FCC200;");
        }
    }

    public Boolean requestCheckPrettyName() {
        // A new APIClient is made per call; the result is true only for a non-null, non-empty
        // pretty name.
        APIClient api = new APIClient();
        String prettyName = api.getMachinePrettyName();
        return prettyName != null && !prettyName.isEmpty();
    }

    /**
     * Stores the secret and sets it as the API key of the current session.
     *
     * @param atmSecret Client's API Secret.
     * @see PasswordUtil#setATMSecret(String)
     */
    private void setATMSecret(String atmSecret) {
        PasswordUtil.setATMSecret(atmSecret);
        FileHandler.getCurrentSession().setAPIKey(atmSecret);
    }

    /**
     * Removes the stored secret and clears the API key of the current session.
     *
     * @see PasswordUtil#removeATMSecret()
     */
    private void removeATMSecret(){
        PasswordUtil.removeATMSecret();
        FileHandler.getCurrentSession().setAPIKey(null);
    }

    //endregion

    //region Scan Here Radio Button
    public void resetScanHereRadioColorandSelection() {
        // Both the style and the selection come from TMS, so this restores the radio after a click
        // whether or not the toggle request took effect.
        if(TMS.getInstance().showScanHere()) {
            scanHereRadio.setStyle("-fx-background-color: #07d403;");
            scanHereRadio.setSelected(true);
        } else {
            scanHereRadio.setStyle("-fx-background-color: #FCC200;");
            scanHereRadio.setSelected(false);
        }
    }
    //endregion
}
