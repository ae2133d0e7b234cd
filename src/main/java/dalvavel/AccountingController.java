/*
 * Runs a kiosk page where an operator keys money-in and money-out amounts on an on-screen keypad,
 * scans a code, and saves each entry as a JSON report in a list. A repeating task polls the
 * scanner once a second, and keypad handlers append digits to the selected amount and recompute
 * profit. Confirm saves the report and stops polling; add-report resets the form and restarts
 * polling; done hands the list to the current session and opens the summary page. Field state is
 * shared between the JavaFX thread and the scanner thread, and widget updates are posted with
 * Platform.runLater.
 */
package dalvavel;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import javax.json.Json;
import javax.json.JsonObject;

import dordanor.ElementLogic;
import dordanor.KeypadLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class AccountingController extends Controller {

    @FXML
    private GridPane keypad;

    @FXML
    private Button returnBtn;

    @FXML
    private Button moneyInBtn;

    @FXML
    private Button moneyOutBtn;

    @FXML
    private Button confirmBtn;

    @FXML
    private Button doneBtn;

    @FXML
    private Button addReportBtn;

    @FXML
    private Label qrLbl;

    @FXML
    private Label profitLbl;

    @FXML
    private Label HeaderLabel;

    @FXML
    private Label reportNumberLbl;

    private KeypadLogic keypadLogic;

    private ElementLogic elementLogic;

    private ScannerInterface scanner;

    /**
     * Amount fields hold text that begins with "$"; the bare "$" means nothing has been entered
     * yet.
     */
    private String moneyIn = "$";

    private String moneyOut = "$";

    private String profit = "$";

    /**
     * Last scanned code; written by the scanner polling thread and read by the keypad handlers.
     */
    private String qr = "";

    /**
     * Which amount the keypad edits: "moneyIn", "moneyOut", or empty for neither, in which case
     * keypad presses change no amount.
     */
    private String selected = "";

    /**
     * Set when the current report is confirmed; it keeps the keypad path from showing confirm
     * again until the form is reset.
     */
    private boolean saved = false;

    /**
     * Reports confirmed during this visit, each with integer amounts and the scanned code.
     */
    private List<JsonObject> reports = new ArrayList<>();

    /**
     * Stores whatever the scanner returns, even null or empty, but refreshes the label only for a
     * non-empty code.
     */
    private Runnable scanBC = () -> {
        qr = scanner.getScannedCode();
        if (qr != null && !qr.equals("")) {
            displayQrCode();
        }
    };

    private ScheduledFuture<?> scannerLoop;
    private ScheduledExecutorService scannerFeed;


    public AccountingController(String pageID,
                                WindowProperties wp,
                                ServerConnection sc,
                                KioskNode kn ) {
        super(pageID, wp, new ServerConnection("localhost", 8000), kn);

        elementLogic = new ElementLogic();

    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {

        super.initialize(url, resourceBundle);

        this.setHomepage("TRSettings");

        // Confirm, done and add-report stay hidden until a report is complete or has been saved.
        confirmBtn.setVisible(false);
        doneBtn.setVisible(false);
        addReportBtn.setVisible(false);

        doneBtn.setFocusTraversable(false);
        returnBtn.setFocusTraversable(false);
        addReportBtn.setFocusTraversable(false);
        confirmBtn.setFocusTraversable(false);


        keypadLogic = new KeypadLogic();
        keypadLogic.wipeCache();

        // Each keypad child is cast to Button, so the grid must hold only buttons; a button's text
        // is either the digit to append or the DELETE command.
        for (javafx.scene.Node keypadChild : keypad.getChildren()) {
            keypadChild.setFocusTraversable(false);
            ((Button)keypadChild).setOnAction(event -> processKeypadEntry(event));
        }


        scanner = ScannerFactory.getScanner();
        scanner.startScan();


        // Polls immediately and then once a second until the task is cancelled. The executor is
        // shut down with the page's other services when the page is left.
        scannerFeed = Executors.newSingleThreadScheduledExecutor();
        executorServices.add(scannerFeed);
        scannerLoop = scannerFeed.scheduleAtFixedRate(scanBC, 0, 1, TimeUnit.SECONDS);

        ObservableList<javafx.scene.Node> keypadButtons = keypad.getChildren();
        for (javafx.scene.Node node : keypadButtons) {
            elementLogic.addShadow(node);
        }

        // Leaving discards the form in progress and every report not yet handed to the session.
        returnBtn.setOnAction(actionEvent -> {
            resetForm();
            reports = new ArrayList<>();
            setDestination("TRAdmin");
        });

        // Selecting a field shows its current text, highlights it, and labels the other field "Tap
        // To Set" if it is still empty.
        moneyInBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                selected = "moneyIn";
                moneyInBtn.setText(moneyIn);
                moneyOutBtn.setStyle("-fx-background-color:#ffffff");
                moneyInBtn.setStyle("-fx-background-color:#b3ebf5");
                if (moneyOut.equals("$"))
                    moneyOutBtn.setText("Tap To Set");
            }
        });

        moneyOutBtn.setOnAction(actionEvent -> {
            selected = "moneyOut";
            moneyOutBtn.setText(moneyOut);
            moneyInBtn.setStyle("-fx-background-color:#ffffff");
            moneyOutBtn.setStyle("-fx-background-color:#b3ebf5");
            if (moneyIn.equals("$"))
                moneyInBtn.setText("Tap To Set");
        });

        // cancel(false) lets a poll that is already running finish; the next resetForm schedules a
        // new loop.
        confirmBtn.setOnAction(actionEvent -> {
            saveReportLocally();
            saved = true;
            showNavButtons();
            javafx.application.Platform.runLater(() -> HeaderLabel.setText("Report Saved!"));
            scannerLoop.cancel(false);
        });

        // The session receives the list before a fresh one replaces it, so clearing the form never
        // empties the list that was handed over.
        doneBtn.setOnAction(actionEvent -> {
            FileHandler.getCurrentSession().setAccountingReports(reports);
            moneyIn = "$"; moneyOut = "$";
            profit = "$"; qr = ""; selected = "";
            reports = new ArrayList<>();
            gotoSummary();
        });

        addReportBtn.setOnAction(actionEvent -> resetForm());

    }



    private void gotoSummary() {
        setDestination("AccountingSummary");
    }

    /**
     * Amounts are stored as integers through dollarsToInt, so an amount that fails to parse is
     * saved as 0.
     */
    private void saveReportLocally() {
        JsonObject report = Json.createObjectBuilder()
            .add("Money In", dollarsToInt(moneyIn))
            .add("Money Out", dollarsToInt(moneyOut))
            .add("Code", qr)
            .build();
        reports.add(report);
    }

    /**
     * Strips one leading "$" and parses the rest, so "$250" and "250" both give 250. The bare "$",
     * an empty string or a value beyond int range throws, and that is logged and gives 0.
     */
    private int dollarsToInt(String s) {
        try {
            if (s.charAt(0) == '$')
                return Integer.parseInt(s.substring(1));
            else
                return Integer.parseInt(s);
        } catch (Exception e) {
            e.printStackTrace();
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error converting dollarsToInt", e);
            return 0;
        }
    }

    /**
     * Swaps confirm for the add-report and done buttons once a report is saved.
     */
    private void showNavButtons() {
        javafx.application.Platform.runLater(() -> {
            addReportBtn.setVisible(true);
            doneBtn.setVisible(true);
            confirmBtn.setVisible(false);
        });
    }

    /**
     * DELETE, in any case, drops the last character but never the leading "$"; any other button
     * text is appended. For example, "$12" then 5 gives "$125", and DELETE returns it to "$12".
     */
    private void processKeypadEntry(ActionEvent event) {
        String digit = ((Button) event.getSource()).getText();

        if (selected.equals("moneyIn")) {
            if (digit.equalsIgnoreCase("DELETE")) {
                // keep the leading "$"
                if (moneyIn.length() > 1)
                    moneyIn = moneyIn.substring(0, moneyIn.length() - 1);
            } else {
                moneyIn = moneyIn + digit;
            }
            // Profit changes only once both amounts hold at least one digit.
            calculateProfit();
            javafx.application.Platform.runLater(() -> {
                moneyInBtn.setText(moneyIn);
                profitLbl.setText(profit);
            });

        } else if (selected.equals("moneyOut")) {
            if (digit.equalsIgnoreCase("DELETE")) {
                if (moneyOut.length() > 1)
                    moneyOut = moneyOut.substring(0, moneyOut.length() - 1);
            } else {
                moneyOut = moneyOut + digit;
            }
            calculateProfit();
            javafx.application.Platform.runLater(() -> {
                moneyOutBtn.setText(moneyOut);
                profitLbl.setText(profit);
            });
        }

        // Confirm appears only when both amounts and the code are filled and the current report is
        // not yet saved.
        if (isFilled(moneyIn) && isFilled(moneyOut) && isFilled(qr)) {
            javafx.application.Platform.runLater(() ->{
                if (!saved)
                    confirmBtn.setVisible(true);
            });
        }

    }

    /**
     * Filled means non-null, longer than one character and not the placeholder text, so "$" and ""
     * are not filled while "$5" is.
     */
    private boolean isFilled(String s) {
        if (s == null) return false;

        return (s.length() > 1) && !s.equals("Tap to Set");
    }

    /**
     * With moneyIn "$120" and moneyOut "$45" the result is "$75"; "$30" minus "$45" gives "$-15".
     * If either amount is unfilled, or parsing fails and is logged, profit keeps its previous
     * value.
     */
    private void calculateProfit() {
        if (isFilled(moneyIn) && isFilled(moneyOut)) {
            try {
                Integer in = Integer.parseInt(moneyIn.substring(1));
                Integer out = Integer.parseInt(moneyOut.substring(1));
                Integer profitInt = in - out;
                profit = "$" + profitInt;
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Exception on calculateProfit", e);
            }
        }
    }

    /**
     * Called from the scanner thread, so label and button changes are posted to the FX thread.
     */
    private void displayQrCode() {
        javafx.application.Platform.runLater(() -> {
            qrLbl.setText(qr);
        });

        if (isFilled(moneyIn) && isFilled(moneyOut) && isFilled(qr)) {
            javafx.application.Platform.runLater(() -> confirmBtn.setVisible(true));
        }

    }

    /**
     * Clears every value and restores the labels; the counter shows the next report number, for
     * example "Report #2" after one saved report.
     */
    private void resetForm() {
        moneyIn = "$";
        moneyOut = "$";
        profit = "$";
        qr = "";
        selected = "";

        javafx.application.Platform.runLater(() -> {
            moneyInBtn.setText("Tap to Set");
            moneyOutBtn.setText("Tap to Set");
            profitLbl.setText(profit);
            qrLbl.setText(qr);
            confirmBtn.setVisible(false);
            addReportBtn.setVisible(false);
            doneBtn.setVisible(false);

            HeaderLabel.setText("Enter Skill Game Stats");
            reportNumberLbl.setText("Report #" + (reports.size() + 1));
        });

        // The cache is cleared before the new loop, so the loop's immediate first poll runs after
        // the clear. The previous loop is cancelled first, so only one polls.
        scanner.clearCache();
        scannerLoop.cancel(false);
        scannerLoop = scannerFeed.scheduleAtFixedRate(scanBC, 0, 1, TimeUnit.SECONDS);

        // Cleared last so confirm can appear again for the new report.
        saved = false;

    }

    /**
     * Besides the parent's shutdown, closes the scanner that initialize started.
     */
    @Override
    public void endBackgroundServices() {
        super.endBackgroundServices();
        scanner.close();
    }
}
