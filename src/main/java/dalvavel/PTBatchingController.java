/*
 * Lets a player scan several pulltab codes into one batch and then cash out the total. On start it
 * restores the running credit and code list from the current session, draws the ticket list, and
 * polls the scanner once a second on a background executor. Each new code is validated through
 * TRQRScanLogic. A VALID or PARTIAL result adds to the credit, finishes codes in TMS and appends
 * to the session's code, type and amount lists, then replaces the session's validation result with
 * the combined total. Cashing out closes the scanner, stops background services, resets local
 * state and picks the next page from ConfigManager.isGeorgiaMode().
 */
package dalvavel;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import dordanor.ElementLogic;
import dordanor.TRQRScanLogic;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.ValidationResult;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class PTBatchingController extends Controller {
    @FXML private Label amountLabel;
    @FXML private Button cashoutButton;
    @FXML private GridPane mainPane;
    private VBox ticketListContainer;
    /**
     * Running batch total in the units of ValidationResult values, shown with a "$" prefix; it is
     * seeded from the session so a reopened page continues the same total.
     */
    private int credit;
    /**
     * Codes already counted in this batch, used to skip repeat scans; the list object is replaced
     * wholesale when it is deduplicated.
     */
    private List<String> ticketCodes = new ArrayList<>();
    private ScannerInterface scanner;
    private ElementLogic elementLogic;
    private TRQRScanLogic scanLogic;
    /**
     * Added to the inherited executorServices list so it is stopped with the page's other
     * background executors.
     */
    private ScheduledExecutorService scanExecutor;

    public PTBatchingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // Init vars
        credit = FileHandler.getCurrentSession().getValidationResult().getValue();
        // A copy of the session list, so replacing or deduplicating ticketCodes never changes the
        // session's own code list.
        ticketCodes = new ArrayList<>(FileHandler.getCurrentSession().getRedemptionCodes());
        updateAmountLabel();

        cashoutButton.setFocusTraversable(false);

        // Init logic objects
        elementLogic = new ElementLogic();
        // The scan logic gets its own new ServerConnection, not the one passed to the constructor.
        scanLogic = new TRQRScanLogic(new ServerConnection());
        cashoutButton = (Button) elementLogic.addShadow(cashoutButton);

        // Setup thread to poll scanner continuously
        scanExecutor = new ScheduledThreadPoolExecutor(2);
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
        // Fixed-rate polling starts immediately and repeats every 1000 ms; if one poll takes
        // longer, for example during a slow validation, later runs start late but never overlap.
        scanExecutor.scheduleAtFixedRate(pollScanner, 0, 1000, TimeUnit.MILLISECONDS);
        executorServices.add(scanExecutor);
        cashoutButton.setOnAction(this::cashOut);
        // mainPane is a JavaFX node, so the first render is queued onto the FX thread.
        Platform.runLater(this::renderTicketsList);
    }

    /**
     * Builds the text on the calling thread and applies it with runLater, because the scanner
     * thread also calls this method. For example, one code and credit 5 gives "1 Pulltab scanned
     * for $5", and zero codes gives "0 Pulltabs scanned for $0".
     */
    private void updateAmountLabel() {
        String s;
        if (ticketCodes.size() == 1) {
            s = "1 Pulltab scanned for $" + credit;
        } else {
            s = ticketCodes.size() + " Pulltabs scanned for $" + credit;
        }
        Platform.runLater(() -> amountLabel.setText(s));
    }


    /**
     * Runs on the scanner executor thread, so every UI change inside it goes through
     * Platform.runLater, while the network validation and session updates run directly on this
     * thread.
     */
    private Runnable pollScanner = () -> {
        String code = scanner.getScannedCode();

        MultiLogger.log(MultiLoggerLevel.DEBUG, "Scanned Code: " + code);
        // A null or empty read means nothing was scanned since the last poll, so the scanner is
        // left running untouched.
        if (code != null && !code.isEmpty()) {
            // A repeat code skips validation entirely but still reaches the scanner reset below.
            if(!ticketCodes.contains(code)) {
                MultiLogger.log(MultiLoggerLevel.INFO, "Adding Pulltab code to Batch - " + code);
                Platform.runLater(() -> cashoutButton.setVisible(false));
                ValidationResult res = scanLogic.validateRedemptionCode(code);
                if (res.getStatus() == ValidationResult.Status.VALID) {
                    // For example, credit 10 plus a ticket worth 5 gives 15, which is then shown
                    // on the label and stored in the combined result.
                    credit += res.getValue();
                    ticketCodes.add(code);

                    MultiLogger.log(MultiLoggerLevel.INFO, "CODES LIST AFTER ADD: " + ticketCodes);

                    // Finish in TMS
                    TMS.getInstance().finishCode(code);

                    // Update session data
                    FileHandler.getCurrentSession().addRedemptionCode(code);
                    // The code, type and amount lists are appended together, so index i in each
                    // refers to the same scan; renderTicketsList depends on the codes and amounts
                    // staying aligned.
                    FileHandler.getCurrentSession().addRedemptionCodeType(res.getCodeType());
                    FileHandler.getCurrentSession().addRedemptionAmount(res.getValue());

                    updateAmountLabel();

                    // The combined result carries the whole batch total, with the latest code's
                    // type, and replaces the session's single validation result.
                    ValidationResult combinedResult = new ValidationResult(ValidationResult.Status.VALID, credit, res.getCodeType());
                    FileHandler.getCurrentSession().setValidationResult(combinedResult);
                } else if (res.getStatus() == ValidationResult.Status.PARTIAL) {
                    if(!ticketCodes.contains(code)) {
                        // Only the scanned code's value is credited. The batched codes below go
                        // only into ticketCodes and TMS, so they add no credit, no session entries
                        // and no rows in the rendered list.
                        credit += res.getValue();
                        ticketCodes.add(code);

                        // Add all previous but unbatched codes to list
                        for (String c : res.getBatchedCodes()) {
                            // Strips surrounding whitespace and quote characters, so a returned
                            // value such as "\"ABC\" " becomes ABC, both in the list and when it is
                            // finished.
                            String cleaned = c.replaceAll("^[\\s\"']+|[\\s\"']+$", "");
                            ticketCodes.add(cleaned);
                            TMS.getInstance().finishCode(cleaned);
                        }

                        // Remove any codes that have been duplicated
                        ticketCodes = new ArrayList<>(new HashSet<>(ticketCodes));

                        // The list passed through a HashSet, so the order logged here is not scan
                        // order.
                        MultiLogger.log(MultiLoggerLevel.INFO, "CODES LIST AFTER ADD: " + ticketCodes);

                        FileHandler.getCurrentSession().addRedemptionCode(code);
                        FileHandler.getCurrentSession().addRedemptionCodeType(res.getCodeType());
                        FileHandler.getCurrentSession().addRedemptionAmount(res.getValue());
                        updateAmountLabel();
                        ValidationResult combinedResult = new ValidationResult(ValidationResult.Status.VALID, credit, res.getCodeType());
                        FileHandler.getCurrentSession().setValidationResult(combinedResult);
                    }
                }

                // The list is rebuilt from the session lists, not from ticketCodes.
                Platform.runLater(this::renderTicketsList);
                Platform.runLater(() -> cashoutButton.setVisible(true));
            }
            // This runs for every non-empty read, new or repeated, restarting the scanner between
            // polls.
            scanner.clearCache();
            scanner.close();
            scanner.startScan();
        }
    };

    /**
     * Only local state is reset here. The session's codes, amounts and combined result stay as
     * they are when the page changes.
     */
    private void cashOut(ActionEvent e) {
        MultiLogger.log(MultiLoggerLevel.INFO, "Proceeding to Dispense with Codes " +
                FileHandler.getCurrentSession().getRedemptionCodes().toString() +
                " and Values " + FileHandler.getCurrentSession().getRedemptionAmounts().toString());
        scanner.close();
        endBackgroundServices();
        ticketCodes = new ArrayList<>();
        credit = 0;
        //if georgia mode, needs to go to card-dispenser
        if(ConfigManager.isGeorgiaMode()){
            MultiLogger.log(MultiLoggerLevel.INFO, "Going to card-dispenser page");
            // In Georgia mode the web view is pointed at "/card-dispenser" and switched to card
            // payout before going to WebViewTest; otherwise the page goes to TRDispenser.
            JavaConnector.jc.nextUrl = "/card-dispenser";
            WebViewTestController.setCardPayout();
            endBackgroundServices();
            setDestination("WebViewTest");
        } else {
            setDestination("TRDispenser");
        }
    }

    /**
     * Each call builds a fresh VBox and ScrollPane from the session's codes and amounts and adds
     * it to mainPane at column 0, row 2.
     */
    private void renderTicketsList(){
        List<String> codes = FileHandler.getCurrentSession().getRedemptionCodes();
        // Values are read by the same index as codes, so both lists must have at least
        // codes.size() entries.
        List<Integer> values = FileHandler.getCurrentSession().getRedemptionAmounts();
        // Tickets go here
        ticketListContainer = new VBox(10.0);
        ticketListContainer.setMinWidth(600);
        ticketListContainer.setPadding(new Insets(15));
        ticketListContainer.setStyle("-fx-background-color: #f5f5f5;");

        // Dynamically Populate Ticket List
        for (int i = 0 ; i < codes.size(); i++) {
            // build hbox
            HBox ticketBox = new HBox(15.0);
            ticketBox.setMinWidth(400);
            // This spacing of 135 replaces the 15 passed to the HBox constructor.
            ticketBox.setSpacing(135);
            ticketBox.setPadding(new Insets(12, 20, 12, 20));
            ticketBox.setAlignment(Pos.CENTER);
            ticketBox.setStyle("-fx-background-color: white;" +
                    "-fx-border-radius: 6;" +
                    "-fx-background-radius: 6;" +
                    "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 8, 0, 0, 2);");

            // build label
            Label ticketLabel = new Label(codes.get(i).substring(10,20) + "                                        Value: $" + values.get(i));
            // The label above shows only characters 10 to 19 of each code (substring(10,20)), so a
            // code shorter than 20 characters throws StringIndexOutOfBoundsException.
            ticketLabel.setStyle("-fx-font-size: 30px; -fx-font-weight: normal;");


            // add label to hbox + hbox to vbox
            ticketBox.getChildren().add(ticketLabel);
            ticketListContainer.getChildren().add(ticketBox);
        }

        // add ticket list to scrollpane
        ScrollPane sp = new ScrollPane(ticketListContainer);
        sp.setMinWidth(500);
        // The vertical scrollbar is always shown and the horizontal one never is; the content is
        // stretched to the pane's width.
        sp.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
        sp.setFitToWidth(true);
        sp.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        sp.setStyle("-fx-background: #f5f5f5;" +
                "-fx-background-color: #f5f5f5;" +
                "-fx-padding: 0;" +
                "-fx-background-insets: 0;");

        // add sp to the mainPane
        mainPane.add(sp, 0, 2);
    }

}
