package dalvavel;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import dordanor.TRAdminLogic;
import dordanor.TRDispenserLogic;
import dordanor.TRQRScanLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WindowProperties;
import utilities.dispensers.DispenseResult;

/**
 * Pays the session's tickets out: allocates the bills (small bills when the player chose them,
 * rounded down to $5 when the machine lacks exact change and payout rounding is on), dispenses
 * them off the JavaFX thread, then finishes the codes, takes the bills off the inventory, records
 * the rejected bills and logs the payout. Continue returns to the start page.
 */
public class TRDispenserController extends Controller {

    @FXML
    private Label redemptionLbl;
    @FXML
    private Label payoutLbl;
    @FXML
    private Button continueButton;
    @FXML
    private Label instructionLbl;
    @FXML
    private ProgressIndicator progressSpinner;
    @FXML
    private Button doneBtn;

    public TRDispenserController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        continueButton.setVisible(false);
        instructionLbl.setVisible(false);
        progressSpinner.setVisible(false);
        doneBtn.setVisible(false);
        doneBtn.setOnAction(event -> setDestination(FileHandler.getCurrentSession().getMainPage()));
        redemptionLbl.setText("Dispensing...");
        // Dispensing blocks, so it runs on its own thread. payOut must touch controls only through
        // Platform.runLater.
        new Thread(this::payOut, "ticket-payout").start();
    }

    private void payOut() {
        FileHandler.SessionData session = FileHandler.getCurrentSession();
        int value = session.getValidationResult().getValue();
        TRAdminLogic trAdminLogic = new TRAdminLogic(serverConnection);
        TRQRScanLogic trqrScanLogic = new TRQRScanLogic(serverConnection);
        // paid counts only the bills that left the machine, and it stays 0 if the payout throws
        // before the loop.
        int paid = 0;
        try {
            TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();
            int[] bills = allocate(inv, value, session.smallBillsPreference, session.payoutRounding).getBills();
            Platform.runLater(() -> payoutLbl.setText(TRDispenserLogic.formatPayout(inv, bills)));
            List<DispenseResult> results = new TRDispenserLogic(serverConnection)
                    .dispenseBills(bills, redemptionLbl, continueButton, instructionLbl, progressSpinner);
            // One row per cassette. Only column 1 is set, with the negative change; the other
            // columns stay 0.
            int[][] reduction = new int[inv.getNumberOfCassettes()][3];
            int[] rejected = TMS.getInstance().getRejectedBills();
            // copyOf pads with zeros so there is a slot for each result, even when TMS returned a
            // shorter array.
            rejected = Arrays.copyOf(rejected, Math.max(rejected.length, results.size()));
            // Result i belongs to cassette i + 1, because cassette numbers start at 1. Results
            // beyond the cassette count are ignored.
            for (int i = 0; i < results.size() && i < reduction.length; i++) {
                DispenseResult res = results.get(i);
                // Rejected bills also leave the cassette. For a $20 cassette with 3 dispensed and
                // 1 rejected, the change is -4 and paid grows by 60.
                reduction[i][1] = -(res.getBillsDispensed() + res.getBillsRejected());
                rejected[i] += res.getBillsRejected();
                paid += inv.getDenomOfCassette(i + 1) * res.getBillsDispensed();
            }
            // Codes are finished and inventory is changed only when every step above succeeded. An
            // exception skips both.
            session.getRedemptionCodes().forEach(TMS.getInstance()::finishCode);
            trAdminLogic.setDispenserInventory(reduction);
            TMS.getInstance().setRejectedBills(rejected);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Ticket payout failed", e);
        }
        // Only an exact payout counts as full. A value of 47 rounded down to 45 logs every code as
        // ERROR with "Dispensed $45 of $47".
        boolean full = paid == value;
        List<String> codes = session.getRedemptionCodes();
        for (int i = 0; i < codes.size(); i++) {
            // Amounts and code types are read by the same index as the codes, so the three session
            // lists must stay the same length.
            trqrScanLogic.logEvent(codes.get(i), "$" + session.getRedemptionAmounts().get(i), full ? "PAID" : "ERROR",
                    full ? "Success" : "Dispensed $" + paid + " of $" + value, session.getRedemptionCodeTypes().get(i));
        }
        // The lambda below needs an effectively final copy of paid.
        int dispensed = paid;
        Platform.runLater(() -> {
            redemptionLbl.setText(full ? "Collect your cash: $" + dispensed
                    : "Dispensed $" + dispensed + " of $" + value + ". Please see the attendant.");
            doneBtn.setVisible(true);
        });
    }

    /**
     * The bills for the value: small bills only when chosen and they make up the value, else the
     * largest bills first; when those cannot make up the value and payout rounding is on, the
     * value rounded down to $5.
     */
    static TRDispenserLogic.Allocation allocate(TRAdminLogic.Inventory inv, int value, boolean smallBills, boolean rounding) {
        // allocateSmallBillsOnly runs only when the player asked for small bills. A null result
        // falls back to the largest-first allocation.
        TRDispenserLogic.Allocation allocation = smallBills ? TRDispenserLogic.allocateSmallBillsOnly(inv, value) : null;
        if (allocation == null || !allocation.fullValueIsDispensable()) {
            allocation = TRDispenserLogic.allocateBillsToDispense(inv, value);
        }
        if (!allocation.fullValueIsDispensable() && rounding) {
            // Rounds down to a multiple of 5, for example 47 to 45. The result may still not be
            // fully dispensable.
            allocation = TRDispenserLogic.allocateBillsToDispense(inv, value - value % 5);
        }
        return allocation;
    }
}
