/*
 * Boots the kiosk as a JavaFX application and wires every page name to its controller. main sends
 * standard output and error into MultiLogger, loads the config, reads the screen resolution and
 * install path from the launch arguments, and takes the server address from the environment before
 * calling launch. JavaFX then calls start, which creates the shared WindowProperties and
 * ServerConnection, schedules a server ping, and builds the page-flow map through buildPageFlow
 * and addLink. It then gives that map to a MenuManager, which shows the first page. A task on the
 * same scheduler then polls the active controller for a requested destination and loads that page.
 * The static fields are shared by main, start and the link methods, so windowProperties and
 * serverConnection must be assigned before buildPageFlow runs.
 */
package main;

import dalvavel.AccountingController;
import dalvavel.AccountingSummaryController;
import dalvavel.AdminSetupController;
import dalvavel.AdvancedSettingsController;
import dalvavel.BasicLimitController;
import dalvavel.BillSizeChoiceController;
import dalvavel.BuyTransactionController;
import dalvavel.CalibrationDebugController;
import dalvavel.CameraSettingsController;
import dalvavel.ConnectingController;
import dalvavel.Controller;
import dalvavel.CryptoModeAuthController;
import dalvavel.DRMRequiredController;
import dalvavel.DRMRequiredWithBackButtonController;
import dalvavel.DiscountCodeController;
import dalvavel.EDDSurveyController;
import dalvavel.F53CalibrationController;
import dalvavel.HardwareConfigController;
import dalvavel.InputRangeController;
import dalvavel.InsertEncryptionStickController;
import dalvavel.InstallFinishingController;
import dalvavel.LandingController;
import dalvavel.LicenseScanController;
import dalvavel.NameEntryController;
import dalvavel.OccupationEntryController;
import dalvavel.OperatorIdEntryController;
import dalvavel.OutOfOrderController;
import dalvavel.PTBatchingController;
import dalvavel.PhoneEntryController;
import dalvavel.PhoneVerificationController;
import dalvavel.RebootingController;
import dalvavel.SSNEntryController;
import dalvavel.ScamWarningController;
import dalvavel.TRAdminController;
import dalvavel.TRDispenserController;
import dalvavel.TRLandingController;
import dalvavel.TRLifetimeController;
import dalvavel.TRLogController;
import dalvavel.TRPairingController;
import dalvavel.TRPeriodController;
import dalvavel.TRQRBCScanController;
import dalvavel.TRQRScanController;
import dalvavel.TRSetNameController;
import dalvavel.TRSetTimeController;
import dalvavel.TRSettingsController;
import dalvavel.TosController;
import dalvavel.TransactionCompleteController;
import dalvavel.TransactionModeController;
import dalvavel.UpdatingController;
import dalvavel.WalletCreationInfoController;
import dalvavel.WalletScanController;
import dalvavel.WebViewTestController;
import dalvavel.WifiSettingsController;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.stage.Stage;

import javax.json.JsonValue;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MenuManager;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 *  Description: *Boots the Kiosk into the connecting page
 *
 *  Adv: This is where the javaFX Application begins and where the page controllers are linked into the page flow
 * *The "Mothership" of the Kiosk */

public class Main extends Application {

    // **************** Controls Startup Behavior **************** //
    private static final Boolean FULLSCREEN = false; // true for fullscreen mode, false for windowed mode
    /**
     * Name of the first page; start passes it both to the MenuManager constructor and to the first
     * loadPage call, so it must match a key that addLink produces.
     */
    private static String INITIAL_FXML = "Connecting";

    // **************** Polling Rates **************** //
    private static int LANDING_REFRESH_RATE = 300;    //Refresh rate passed to the landing pages
    /**
     * Passed only to the Landing, TRLanding and TRQRScan controllers.
     */
    private static int CAMERA_POLL_RATE = 50;         //Camera poll rate passed to the scanning pages
    /**
     * Period of the checkPageResponse task; at 50 ms the active controller is checked up to 20
     * times a second.
     */
    private static int MENU_POLL_RATE = 50;           //Milliseconds between checks for page change requests

    // **************** Default Window Sizes for (Scaling purposes) **************** //
    public static int INITIAL_WIDTH = 1920;
    /**
     * These 1920x1080 defaults stay in force unless main finds a second argument keyed "Res"; for
     * example "Res=1280x720" sets them to 1280 and 720.
     */
    public static int INITIAL_HEIGHT = 1080;

    // **************** Transaction Configuration Info **************** //
    private static WindowProperties windowProperties;               //Sets the dimensions of the window for scaling purposes
    /**
     * Assigned in start and handed to every controller built in addLink, and also pinged by the
     * scheduled task, so all pages share this one connection.
     */
    private static ServerConnection serverConnection;               //Manages pinging to the server
    /**
     * Set once in start; checkPageResponse reads it on every tick to find the active controller
     * and the loaded page.
     */
    public static MenuManager ACTIVE_MANAGER;                       //Manages fxml page interaction
    /**
     * Three-thread pool created in start; it runs two recurring tasks, the server ping and the
     * page-change check.
     */
    private static ScheduledExecutorService MASTER_EXEC;            //Creates threads for different executables
    /**
     * Stays null when the fourth launch argument has no value after its "=".
     */
    public static String ENVOY_INSTALL;                             //Envoy install path taken from the launch arguments

    // **************** Environment Config **************** //
    private static int PORT_MODE = 0;                               //Port mode passed to the buy transaction page
    /**
     * Filled in main from the environment before launch, so it is already set when start opens the
     * ServerConnection.
     */
    public static String SERVER_IP;                                 //IP Address of the server
    /**
     * Paired with SERVER_IP when start creates the ServerConnection.
     */
    public static int PORT = 8000;                                  //Port for server connection
    /**
     * Only logged at boot, as the compiled version.
     */
    private static final String CMP_VER = "4.7.1";

    /**
     * Expects at least four launch arguments in key=value form: the second gives the resolution
     * and the fourth the install path. Logging is redirected before the config is read, so later
     * console output reaches MultiLogger. Everything here finishes before launch, because start
     * depends on the resolution and SERVER_IP being set.
     */
    public static void main(String[] args) {
        // Creates the shared static JavaConnector before anything else runs.
        JavaConnector.jc = new JavaConnector();     //Creates the static JavaConnector instance
        setUpMultiLogger();                         //Redirects standard output and error into the MultiLogger
        ConfigManager.getConfigJson();              //Reads the config file and preps the config for other usage
        try {
            // The shell expands hs* in the working directory, which the warning below calls hs
            // error files. Runtime.exec does not wait for the process to finish, so the removal
            // can still be running while boot continues.
            Runtime.getRuntime().exec(new String[]{"sh", "-c", "rm -rf hs*"});
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Cannot remove hs error files", e);
        }

        MultiLogger.log(MultiLoggerLevel.CONFIG, "---------------------------- Kiosk Boot ----------------------------");
        MultiLogger.log(MultiLoggerLevel.CONFIG, "Java Version: " + System.getProperty("java.version"));
        // For a second argument of "Res=1920x1080", resS becomes ["Res", "1920x1080"] and resDim
        // becomes ["1920", "1080"]. resDim is computed before the key is checked, so the second
        // argument must contain "=" even when it is not a resolution.
        String[] maxS = args[0].split("=");
        String[] resS = args[1].split("=");
        String[] resDim = resS[1].split("x");

        // Only the exact key "Res" replaces the defaults. Integer.parseInt throws
        // NumberFormatException if either dimension is not a whole number, and boot stops there.
        if (resS[0].equals("Res")) {
            INITIAL_WIDTH = Integer.parseInt(resDim[0]);
            INITIAL_HEIGHT = Integer.parseInt(resDim[1]);
        }
        MultiLogger.log(MultiLoggerLevel.CONFIG, "Resolution: " + INITIAL_WIDTH + "x" + INITIAL_HEIGHT);

        // For "key=" the split drops the trailing empty string and returns just ["key"], so the
        // length check fails and ENVOY_INSTALL stays null.
        String[] ei = args[3].split("=");
        if (ei.length > 1) {
            if (ei[1] != null) {
                ENVOY_INSTALL = ei[1];
            }
        }

        MultiLogger.log(MultiLoggerLevel.CONFIG, "Envoy Install Path: " + ENVOY_INSTALL);

        // The server address comes from the SERVER_IP environment variable, with this default.
        SERVER_IP = System.getenv().getOrDefault("SERVER_IP", "203.0.113.10");

        MultiLogger.log(MultiLoggerLevel.CONFIG, "IP: " + SERVER_IP);

        MultiLogger.log(MultiLoggerLevel.INFO, "Compiled Version: " + CMP_VER);

        // JavaFX builds a Main instance and calls start on its application thread; launch returns
        // only when the application exits.
        launch(args);
    }

    /**
     * Replaces System.out and System.err with one stream that buffers characters until a newline
     * and then logs the line at INFO, so error output is also logged at INFO. The shutdown hook
     * closes the logger when the JVM exits, and originalOut is kept so that a failed redirect can
     * still be reported on the console.
     */
    private static void setUpMultiLogger() {
        PrintStream originalOut = System.out;

        Runtime.getRuntime().addShutdownHook(new Thread(() -> MultiLogger.closeLogger()));
        try {
            PrintStream printStream = new PrintStream(new OutputStream() {
                private StringBuilder line = new StringBuilder();

                @Override
                public void write(int b) {
                    // A newline ends the buffered line, and empty lines are skipped. Text without
                    // a trailing newline stays in the buffer and is not logged.
                    if (b == '\n') {
                        if (line.length() > 0) {
                            MultiLogger.log(MultiLoggerLevel.INFO, line.toString());
                            line.setLength(0);
                        }
                    } else {
                        // Each byte is appended as its own char, so a character encoded in several
                        // bytes appears here as several chars.
                        line.append((char) b);
                    }
                }
            }, true);
            // Both streams share one buffer, so output and error text written at the same time can
            // mix within a single logged line.
            System.setOut(printStream);
            System.setErr(printStream);
        } catch (Exception e) {
            originalOut.println("Cannot redirect output to log file.");
            e.printStackTrace();
        }
    }


    /**
     * Runs on the JavaFX application thread once launch starts. The steps are ordered: the window
     * properties and server connection exist before buildPageFlow passes them to every controller,
     * and the MenuManager exists before the page-check task first reads ACTIVE_MANAGER.
     */
    public void start(Stage primaryStage) {
        windowProperties = new WindowProperties(INITIAL_WIDTH, INITIAL_HEIGHT);
        // Three threads for two recurring tasks, so one slow task does not hold up the other.
        MASTER_EXEC = Executors.newScheduledThreadPool(3);

        MultiLogger.log(MultiLoggerLevel.INFO, "Starting new Session!");
        try {
            FileHandler.startNewSession();

            serverConnection = new ServerConnection(SERVER_IP, PORT);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting 5 minute ping executor!");
            // The first ping runs at once (initial delay 0) and then every five minutes. If ping
            // ever throws, scheduleAtFixedRate cancels all later runs of this task.
            MASTER_EXEC.scheduleAtFixedRate(
                    () -> {
                        serverConnection.ping();
                    },
                    0, 5, TimeUnit.MINUTES);

            MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE C");
            // The start page must be a key in the page flow; "Connecting" exists only through the
            // "LostCon" case in addLink.
            // buildPageFlow must run after windowProperties and serverConnection are assigned,
            // because every controller constructor takes both of them.
            ACTIVE_MANAGER = new MenuManager(buildPageFlow(), primaryStage, INITIAL_FXML);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "GOT TO HERE D");

            // The false is the returning flag for this first load, and FULLSCREEN selects windowed
            // mode.
            ACTIVE_MANAGER.loadPage(INITIAL_FXML, false, FULLSCREEN);
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting to check page change requests...");
            // checkPageResponse is an instance field, so it is already set when start runs. It is
            // scheduled only after the first page is loaded, so its first tick already has a
            // manager to read.
            MASTER_EXEC.scheduleAtFixedRate(checkPageResponse, 0, MENU_POLL_RATE, TimeUnit.MILLISECONDS);

        } catch (Exception e) {
            // Any failure while setting up is only logged; start then returns, and tasks scheduled
            // before the failure keep running.
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Error Starting Session " + e);
        }
    }


    /**
     * Works in two phases. First it registers each page ID with its own KioskNode, and all of
     * these nodes share one empty nodePaths map. Then it turns each ID into a controller through
     * addLink. Some result keys differ from the IDs: "LostCon" becomes "Connecting" and
     * "XRebooting" becomes "Rebooting". HashMap iteration order is unspecified, so controllers are
     * built in no fixed order. If registration fails partway, the catch keeps the pages already
     * added.
     */
    private static HashMap<String, Controller> buildPageFlow() {
        HashMap<String, KioskNode> kioskNodeLinks = new HashMap<>();
        try {
            // One map instance is passed to every KioskNode and nothing is added to it here.
            HashMap<String, String> nodePaths = new HashMap<>();
            MultiLogger.log(MultiLoggerLevel.WARNING, "BEFORE MANUAL PAGE INSERTION");
            // Logs the empty JSON array constant, which prints as [].
            MultiLogger.log(MultiLoggerLevel.WARNING, "Based on : " + (JsonValue.EMPTY_JSON_ARRAY));
            kioskNodeLinks.put("WebViewTest", new KioskNode(nodePaths)); //DEV TEST
            kioskNodeLinks.put("XRebooting", new KioskNode(nodePaths)); //Rebooting
            kioskNodeLinks.put("BillSizeChoice", new KioskNode(nodePaths)); //Select Bill Size
            kioskNodeLinks.put("AdminSetup", new KioskNode(nodePaths)); //Admin View
            kioskNodeLinks.put("BuyTransaction", new KioskNode(nodePaths)); //Buy Transaction
            kioskNodeLinks.put("InputRange", new KioskNode(nodePaths)); //Purchase Amount Selection
            kioskNodeLinks.put("Landing", new KioskNode(nodePaths)); //Landing Page
            kioskNodeLinks.put("LicenseScan", new KioskNode(nodePaths)); //ID Scanning
            kioskNodeLinks.put("LostCon", new KioskNode(nodePaths)); //Lost Connection Page
            kioskNodeLinks.put("NameEntry",new KioskNode(nodePaths)); //Name Entry
            kioskNodeLinks.put("PhoneEntry",new KioskNode(nodePaths)); //Phone Entry
            kioskNodeLinks.put("PhoneVerification",new KioskNode(nodePaths)); //Phone Verification
            kioskNodeLinks.put("WalletScan",new KioskNode(nodePaths)); //Wallet ID Scanning
            kioskNodeLinks.put("TOS",new KioskNode(nodePaths)); //TOS Acceptance
            kioskNodeLinks.put("TRAdmin",new KioskNode(nodePaths)); //Trader Admin
            kioskNodeLinks.put("TRDispenser",new KioskNode(nodePaths)); //TRD Dispenser
            kioskNodeLinks.put("TRLog",new KioskNode(nodePaths)); //Trader Admin Log
            kioskNodeLinks.put("TRLanding",new KioskNode(nodePaths)); //Landing Page for TRD
            kioskNodeLinks.put("TRPairing",new KioskNode(nodePaths)); //TRD Pairing
            kioskNodeLinks.put("TRPeriod",new KioskNode(nodePaths)); //TRD Reset Period
            kioskNodeLinks.put("TRQRBCScan",new KioskNode(nodePaths)); //Bitcoin Wallet ID Scan
            kioskNodeLinks.put("TRQRScan",new KioskNode(nodePaths)); //Tap Wallet ID Scan
            kioskNodeLinks.put("TransactionComplete",new KioskNode(nodePaths)); //Successful Transaction Page
            kioskNodeLinks.put("TransactionMode",new KioskNode(nodePaths)); //Transaction Mode Selection
            kioskNodeLinks.put("WalletCreationInfo", new KioskNode(nodePaths)); //Creation of New Wallet Info Page
            kioskNodeLinks.put("TRSettings", new KioskNode(nodePaths)); //Settings for TRD
            kioskNodeLinks.put("TRSetName",new KioskNode(nodePaths)); //Setting Name for TRD
            kioskNodeLinks.put("TRLifetime",new KioskNode(nodePaths)); //Lifetime Limit for TRD
            kioskNodeLinks.put("BasicLimit",new KioskNode(nodePaths)); //Basic Limit
            kioskNodeLinks.put("Accounting",new KioskNode(nodePaths));
            kioskNodeLinks.put("ScamWarning",new KioskNode(nodePaths));
            kioskNodeLinks.put("AccountingSummary",new KioskNode(nodePaths));
            kioskNodeLinks.put("TRSetTime",new KioskNode(nodePaths)); //Reset Time for TRD
            kioskNodeLinks.put("Updating",new KioskNode(nodePaths));
            kioskNodeLinks.put("CryptoModeAuth",new KioskNode(nodePaths));
            kioskNodeLinks.put("DRMRequired",new KioskNode(nodePaths)); //DRM Required
            kioskNodeLinks.put("DRMRequiredWithBackButton",new KioskNode(nodePaths)); //Same as above but with a back button
            kioskNodeLinks.put("OperatorIdEntry",new KioskNode(nodePaths)); //Entry of Operator ID
            kioskNodeLinks.put("DiscountCode",new KioskNode(nodePaths)); //Discount Code Entry
            kioskNodeLinks.put("OccupationEntry",new KioskNode(nodePaths)); //Occupation entry
            kioskNodeLinks.put("SSNEntry",new KioskNode(nodePaths));
            kioskNodeLinks.put("WifiSettings",new KioskNode(nodePaths));
            kioskNodeLinks.put("EDDSurvey",new KioskNode(nodePaths));
            kioskNodeLinks.put("F53Calibration",new KioskNode(nodePaths));
            kioskNodeLinks.put("PTBatching",new KioskNode(nodePaths));
            kioskNodeLinks.put("InsertEncryptionStick",new KioskNode(nodePaths));
            kioskNodeLinks.put("InstallFinishing",new KioskNode(nodePaths));
            kioskNodeLinks.put("OutOfOrder",new KioskNode(nodePaths));
            kioskNodeLinks.put("HardwareConfig",new KioskNode(nodePaths));
            kioskNodeLinks.put("AdvancedSettings",new KioskNode(nodePaths));
            kioskNodeLinks.put("CameraSettings",new KioskNode(nodePaths));
            kioskNodeLinks.put("CalibrationDebug",new KioskNode(nodePaths));
            MultiLogger.log(MultiLoggerLevel.WARNING, "AFTER MANUAL PAGE INSERTION");
        } catch (Exception e){
            MultiLogger.log(MultiLoggerLevel.WARNING, "MANUAL PAGE INSERTION FAILED : " + e.getMessage() + "\n\n" + e.getLocalizedMessage());
        }

        HashMap<String, Controller> pageFlow = new HashMap<>();

        // Every ID registered above must have a case in addLink. Otherwise addLink returns null,
        // link.getKey() throws a NullPointerException, and start logs the failure as SEVERE.
        for (String page : kioskNodeLinks.keySet()) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Linking: " + page);
            Map.Entry<String, Controller> link = addLink(page, kioskNodeLinks.get(page));

            // For "LostCon", the entry stored here is keyed "Connecting", which is the key
            // INITIAL_FXML looks up.
            pageFlow.put(link.getKey(), link.getValue());
        }

        return pageFlow;
    }

    /**
     * Maps a page ID to a pair of map key and controller, and the same name is passed into the
     * controller. Most constructors take the name, the window properties, the server connection
     * and the node. Landing, TRLanding, TransactionMode, TRQRScan and BuyTransaction also take
     * polling rates or the port mode. An ID with no case returns null.
     */
    private static Map.Entry<String, Controller> addLink(String pageID, KioskNode pageNode) {
        Map.Entry<String, Controller> controllerLink = null;
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Processing Page Initialization: " + pageID);

        switch (pageID) {
            case "WebViewTest" -> controllerLink = Map.entry("WebViewTest", new WebViewTestController("WebViewTest", windowProperties, serverConnection, pageNode)); //DEV TEST
            case "TRPeriod" -> controllerLink = Map.entry("TRPeriod", new TRPeriodController("TRPeriod", windowProperties, serverConnection, pageNode)); //TR Period Selection
            case "TRLog" -> controllerLink = Map.entry("TRLog", new TRLogController("TRLog", windowProperties, serverConnection, pageNode)); //Trader Admin Log
            case "WalletCreationInfo" -> controllerLink = Map.entry("WalletCreationInfo", new WalletCreationInfoController("WalletCreationInfo", windowProperties, serverConnection, pageNode)); //Creation of New Wallet Info Page
            // The ID "LostCon" produces the key and controller name "Connecting", and that page is
            // the one INITIAL_FXML opens at boot.
            case "LostCon" -> controllerLink = Map.entry("Connecting", new ConnectingController("Connecting", windowProperties, serverConnection, pageNode)); //Lost Connection Page
            case "TRPairing" -> controllerLink = Map.entry("TRPairing", new TRPairingController("TRPairing", windowProperties, serverConnection, pageNode)); //TRD Pairing
            case "TRQRBCScan" -> controllerLink = Map.entry("TRQRBCScan", new TRQRBCScanController("TRQRBCScan", windowProperties, serverConnection, pageNode)); //Bitcoin Wallet ID Scan
            case "WalletScan" -> controllerLink = Map.entry("WalletScan", new WalletScanController("WalletScan", windowProperties, serverConnection, pageNode)); //Wallet ID Scanning
            case "TRDispenser" -> controllerLink = Map.entry("TRDispenser", new TRDispenserController("TRDispenser", windowProperties, serverConnection, pageNode)); //TRD Dispenser
            // Besides serverConnection passed twice, this constructor takes both the landing
            // refresh rate and the camera poll rate.
            case "TRLanding" -> controllerLink = Map.entry("TRLanding", new TRLandingController("TRLanding", windowProperties, serverConnection, serverConnection, pageNode, LANDING_REFRESH_RATE, CAMERA_POLL_RATE)); //Landing Page for TRD
            case "CalibrationDebug" -> controllerLink = Map.entry("CalibrationDebug", new CalibrationDebugController("CalibrationDebug", windowProperties, serverConnection, pageNode)); //Calibration Debug

            case "Landing" -> controllerLink = Map.entry("Landing", new LandingController("Landing", windowProperties, serverConnection, pageNode, LANDING_REFRESH_RATE, CAMERA_POLL_RATE)); //Landing Page
            case "TOS" -> controllerLink = Map.entry("TOS", new TosController("TOS", windowProperties, serverConnection, pageNode)); //TOS Acceptance
            // Receives the landing refresh rate (300) as its only extra argument.
            case "TransactionMode" -> controllerLink = Map.entry("TransactionMode", new TransactionModeController("TransactionMode",windowProperties,serverConnection,pageNode, LANDING_REFRESH_RATE)); //Transaction Mode Selection
            case "InputRange" -> controllerLink = Map.entry("InputRange", new InputRangeController("InputRange", windowProperties, serverConnection, pageNode)); //Purchase Amount Selection
            case "PhoneEntry" -> controllerLink = Map.entry("PhoneEntry", new PhoneEntryController("PhoneEntry", windowProperties, serverConnection, pageNode)); //Phone Entry
            case "PhoneVerification" -> controllerLink = Map.entry("PhoneVerification", new PhoneVerificationController("PhoneVerification", windowProperties, serverConnection, pageNode)); //Phone Verification
            case "NameEntry" -> controllerLink = Map.entry("NameEntry", new NameEntryController("NameEntry", windowProperties, serverConnection, pageNode)); //Name Entry
            case "LicenseScan" -> controllerLink = Map.entry("LicenseScan", new LicenseScanController("LicenseScan", windowProperties, serverConnection, pageNode)); //ID Scanning
            case "SSNEntry" -> controllerLink = Map.entry("SSNEntry",
                    new SSNEntryController("SSNEntry", windowProperties, serverConnection, pageNode)); // SSN Entry

            case "TRQRScan" -> controllerLink = Map.entry("TRQRScan", new TRQRScanController("TRQRScan", windowProperties, serverConnection, pageNode, CAMERA_POLL_RATE)); //Tap Wallet ID Scan
            // Receives PORT_MODE, which is 0 and never changed in this class.
            case "BuyTransaction" -> controllerLink = Map.entry("BuyTransaction", new BuyTransactionController("BuyTransaction", windowProperties, serverConnection, pageNode,PORT_MODE)); //Buy Transaction
            case "TRAdmin" -> controllerLink = Map.entry("TRAdmin", new TRAdminController("TRAdmin", windowProperties, serverConnection, pageNode)); //Trader Admin
            case "AdminSetup" -> controllerLink = Map.entry("AdminSetup", new AdminSetupController("AdminSetup", windowProperties, serverConnection, pageNode)); //Admin View
            case "TransactionComplete" -> controllerLink = Map.entry("TransactionComplete", new TransactionCompleteController("TransactionComplete", windowProperties, serverConnection, pageNode)); //Successful Transaction Page
            // The "XRebooting" ID yields a page stored and named "Rebooting".
            case "XRebooting" -> controllerLink = Map.entry("Rebooting", new RebootingController("Rebooting", windowProperties, serverConnection, pageNode)); //Rebooting
            case "BillSizeChoice" -> controllerLink = Map.entry("BillSizeChoice", new BillSizeChoiceController("BillSizeChoice", windowProperties, serverConnection, pageNode)); //Select Bill Size
            case "TRSettings" -> controllerLink = Map.entry("TRSettings", new TRSettingsController("TRSettings", windowProperties, serverConnection, pageNode)); //Settings for TRD
            case "Accounting" -> controllerLink = Map.entry("Accounting",
                    new AccountingController("Accounting", windowProperties, serverConnection, pageNode)); //Accounting
            case "AccountingSummary" -> controllerLink = Map.entry("AccountingSummary",
                    new AccountingSummaryController("AccountingSummary", windowProperties, serverConnection, pageNode)); //Accounting Summary
            case "ScamWarning" -> controllerLink = Map.entry("ScamWarning",
                    new ScamWarningController("ScamWarning",windowProperties,serverConnection,pageNode)); //Scam Warning
            case "Updating" -> controllerLink = Map.entry("Updating",new UpdatingController("Updating", windowProperties, serverConnection, pageNode));
            case "CryptoModeAuth" -> controllerLink = Map.entry("CryptoModeAuth", new CryptoModeAuthController("CryptoModeAuth", windowProperties, serverConnection, pageNode));
            case "DRMRequired" -> controllerLink = Map.entry("DRMRequired",
                    new DRMRequiredController("DRMRequired", windowProperties, serverConnection, pageNode)); //DRMRequired
            case "DRMRequiredWithBackButton" -> controllerLink = Map.entry("DRMRequiredWithBackButton",
                    new DRMRequiredWithBackButtonController("DRMRequiredWithBackButton", windowProperties, serverConnection, pageNode)); //DRMRequired with back button
            case "TRSetName" -> controllerLink = Map.entry("TRSetName", new TRSetNameController("TRSetName", windowProperties, serverConnection, pageNode)); //Setting Name for TRD
            case "OperatorIdEntry" -> controllerLink = Map.entry("OperatorIdEntry", new OperatorIdEntryController("OperatorIdEntry", windowProperties, serverConnection, pageNode)); // Operator ID entry
            case "TRSetTime" -> controllerLink = Map.entry("TRSetTime", new TRSetTimeController("TRSetTime", windowProperties, serverConnection, pageNode)); //Reset Time for TRD
            case "TRLifetime" -> controllerLink = Map.entry("TRLifetime", new TRLifetimeController("TRLifetime", windowProperties, serverConnection, pageNode)); //Lifetime Limit for TRD
            case "BasicLimit" -> controllerLink = Map.entry("BasicLimit", new BasicLimitController("BasicLimit", windowProperties, serverConnection, pageNode)); //Basic Limit
            case "DiscountCode" -> controllerLink = Map.entry("DiscountCode", new DiscountCodeController("DiscountCode", windowProperties, serverConnection, pageNode)); //Discount Code Entry
            case "OccupationEntry" -> controllerLink = Map.entry("OccupationEntry", new OccupationEntryController("OccupationEntry", windowProperties, serverConnection, pageNode)); //Occupation  entry
            case "WifiSettings" -> controllerLink = Map.entry("WifiSettings", new WifiSettingsController("WifiSettings", windowProperties, serverConnection, pageNode)); //Wifi Settings
            case "EDDSurvey" -> controllerLink = Map.entry("EDDSurvey", new EDDSurveyController("EDDSurvey", windowProperties, serverConnection, pageNode)); //Enhanced Due Diligence Survey
            case "F53Calibration" -> controllerLink = Map.entry("F53Calibration", new F53CalibrationController("F53Calibration", windowProperties, serverConnection, pageNode)); //F53 Calibration
            case "PTBatching" -> controllerLink = Map.entry("PTBatching", new PTBatchingController("PTBatching", windowProperties, serverConnection, pageNode)); // PT Batching
            case "InsertEncryptionStick" -> controllerLink = Map.entry("InsertEncryptionStick", new InsertEncryptionStickController("InsertEncryptionStick", windowProperties, serverConnection, pageNode)); // InsertEncryptionStick
            case "InstallFinishing" -> controllerLink = Map.entry("InstallFinishing", new InstallFinishingController("InstallFinishing", windowProperties, serverConnection, pageNode)); // InstallFinishing
            case "OutOfOrder" -> controllerLink = Map.entry("OutOfOrder", new OutOfOrderController("OutOfOrder", windowProperties, serverConnection, pageNode)); // OutOfOrder
            case "HardwareConfig" -> controllerLink = Map.entry("HardwareConfig", new HardwareConfigController("HardwareConfig", windowProperties, serverConnection, pageNode)); // HardwareConfig
            case "AdvancedSettings" -> controllerLink = Map.entry("AdvancedSettings", new AdvancedSettingsController("AdvancedSettings", windowProperties, serverConnection, pageNode)); // AdvancedSettings
            case "CameraSettings" -> controllerLink = Map.entry("CameraSettings", new CameraSettingsController("CameraSettings", windowProperties, serverConnection, pageNode)); // CameraSettings
        }

        // Stays null when no case matched; buildPageFlow relies on every registered ID matching a
        // case.
        return controllerLink;
    }

    /**
     * Runs every MENU_POLL_RATE ms on the executor. A null controller or a null destination leaves
     * the page as it is. A page is loaded only when the destination differs from the loaded FXML
     * name, so a controller that keeps its destination set is not reloaded on every tick. For
     * example, with "Landing" loaded and a destination of "TOS", loadPage("TOS", isReturning(),
     * FULLSCREEN) is called.
     */
    private Runnable checkPageResponse = () -> {
        try {
            if (ACTIVE_MANAGER.getActiveController()!=null) {
                String destination = ACTIVE_MANAGER.getActiveController().getDestination();
                if (destination != null) {
                    if (!destination.equals(ACTIVE_MANAGER.getLoadedFXML())) {
                        // The controller's isReturning value is passed on as the loadPage flag,
                        // and the third argument keeps windowed mode.
                        ACTIVE_MANAGER.loadPage(destination, ACTIVE_MANAGER.getActiveController().isReturning(), FULLSCREEN);
                    }
                }
            }
        } catch (Exception ex) {
            // Catching everything keeps this recurring task alive, because scheduleAtFixedRate
            // stops all later runs once a run throws.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION,"Bullshit jordan page nav error",ex);
        }
    };
}
