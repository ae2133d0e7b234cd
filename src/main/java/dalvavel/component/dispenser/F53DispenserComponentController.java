/*
 * Three-cassette admin panel for the dispenser: setup loads the inventory from a local server and
 * draws it, then the operator taps a cassette button and fills in a pending denomination and
 * quantity, which arrive from outside through setSelectedDenomination and
 * appendToSelectedQuantity. Confirm either leaves the screen when nothing is pending, or saves a
 * new inventory table, logs the addition and the new balance, uploads a photo on a background
 * thread, and clears pending input and rejected-bill counts. Empty clears the cassettes, logs the
 * removed total and resets the same display state. setParentController must be called before
 * confirm is pressed with nothing pending, because navigation goes through parent.
 */
package dalvavel.component.dispenser;

import dalvavel.Controller;
import dalvavel.WebViewTestController;

import java.util.Objects;
import java.util.UUID;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import dordanor.ElementLogic;
import dordanor.TRAdminLogic;
import dordanor.TRQRScanLogic;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.WebcamUtil;

public class F53DispenserComponentController extends GridPane implements DispenserComponent {

    @FXML private Button confirmButton;
    @FXML private Button emptyButton;

    @FXML private Label cassLabel1;
    @FXML private Label cassLabel2;
    @FXML private Label cassLabel3;

    @FXML private Button cassButton1;
    @FXML private Button cassButton2;
    @FXML private Button cassButton3;

    @FXML private Label invLabel1;
    @FXML private Label invLabel2;
    @FXML private Label invLabel3;

    @FXML private Label prevQuantLbl1;
    @FXML private Label prevQuantLbl2;
    @FXML private Label prevQuantLbl3;

    @FXML private Label rejectLabel1;
    @FXML private Label rejectLabel2;
    @FXML private Label rejectLabel3;

    @FXML private Label totalCashLabel;
    @FXML private Label rejectTotalLabel;

    /**
     * Dollar value of rejected bills; renderRejectedBills adds to it, so it is zeroed before each
     * call after confirm or empty to keep the sum from being counted twice.
     */
    private int totalValueRejected = 0;
    private ElementLogic elementLogic;
    private TRAdminLogic trAdminLogic;
    private TRQRScanLogic trqrScanLogic;
    private ServerConnection serverConnection;
    private Controller parent;
    private TRAdminLogic.Inventory inventory;
    private WebcamUtil webcamUtil;

    /**
     * 1-based index of the cassette being edited; 0 means none is picked, and denomination and
     * keypad input are then ignored.
     */
    private int selectedCassette = 0;
    /**
     * Unsaved denomination per cassette at index cassette - 1; 0 means keep the cassette's current
     * denomination.
     */
    private int[] pendingDenoms = new int[3];
    /**
     * Quantity typed so far per cassette, as digit text; empty means no new quantity.
     */
    private String[] pendingAmounts = {"", "", ""};

    /**
     * Runs after the FXML fields are injected; the inventory is read before any rendering because
     * the label, cassette and reject renderers all read it.
     */
    @FXML
    private void initialize() {
        elementLogic = new ElementLogic();
        serverConnection = new ServerConnection("localhost", 8000);
        trAdminLogic = new TRAdminLogic(serverConnection);
        inventory = trAdminLogic.getDispenserInventory();
        trqrScanLogic = new TRQRScanLogic(serverConnection);
        webcamUtil = new WebcamUtil();

        hideRedLabels();
        renderInventoryLabels(inventory);
        renderRejectedBills();

        // The returned nodes replace the fields, so later setText calls target whatever these
        // helpers return.
        cassLabel1 = (Label) elementLogic.addOutline(cassLabel1);
        cassLabel2 = (Label) elementLogic.addOutline(cassLabel2);
        cassLabel3 = (Label) elementLogic.addOutline(cassLabel3);
        emptyButton = (Button) elementLogic.addShadow(emptyButton);
        confirmButton = (Button) elementLogic.addShadow(confirmButton);

        cassButton1.setFocusTraversable(false);
        cassButton2.setFocusTraversable(false);
        cassButton3.setFocusTraversable(false);

        // Picking a cassette blanks its label; renderCassetteLabels redraws it on the next
        // denomination or keypad input.
        cassButton1.setOnAction(event -> { selectedCassette = 1; cassLabel1.setText(""); });
        cassButton2.setOnAction(event -> { selectedCassette = 2; cassLabel2.setText(""); });
        cassButton3.setOnAction(event -> { selectedCassette = 3; cassLabel3.setText(""); });

        // With nothing pending, confirm acts as exit: online-game-only wins over crypto, which
        // wins over TRLanding.
        confirmButton.setOnAction(event -> {
            if (!pendingChanges()) {
                if (ConfigManager.isOnlineGameOnly()) {
                    WebViewTestController.setRiverApp();
                    parent.setDestination("WebViewTest");
                } else if (ConfigManager.isCryptoEnabled()) {
                    parent.setDestination("Landing");
                } else {
                    parent.setDestination("TRLanding");
                }
            } else {
                // Each row is {denomination, quantity, 0}. Example: pending 20 and "50" for
                // cassette 1 gives {20,50,0}, adds 1000 to totalAdded and the line "Added 50 x $20
                // Bills to Cassette 1"; a cassette with no typed quantity sends quantity 0.
                int[][] newInventory = {{0,0,0},{0,0,0},{0,0,0}};
                int totalAdded = 0;
                StringBuilder addedMsg = new StringBuilder();
                for (int i = 0; i < 3; i++) {
                    if (pendingDenoms[i] != 0) newInventory[i][0] = pendingDenoms[i];
                    else newInventory[i][0] = inventory.getDenomOfCassette(i + 1);
                    if (!Objects.equals(pendingAmounts[i], "")) {
                        // A non-digit or too-large string makes parseInt throw here, before
                        // anything is saved.
                        newInventory[i][1] = Integer.parseInt(pendingAmounts[i]);
                        totalAdded += Integer.parseInt(pendingAmounts[i]) * newInventory[i][0];
                        addedMsg.append("Added ").append(pendingAmounts[i]).append(" x $")
                                .append(newInventory[i][0]).append(" Bills to Cassette ")
                                .append(i + 1).append("\n");
                    }
                }
                // The returned inventory replaces the cached one, so the labels and the balance
                // log below show the saved state.
                inventory = trAdminLogic.setDispenserInventory(newInventory);
                renderInventoryLabels(inventory);
                trqrScanLogic.logEvent(String.valueOf(addedMsg), "$" + totalAdded, "Added", "Success", null);

                // The photo ID is stored on the session before the thread starts; the upload runs
                // off the UI thread so confirm does not wait for the webcam.
                String photoId = UUID.randomUUID().toString();
                FileHandler.getCurrentSession().setPhotoID(photoId);
                new Thread(() -> webcamUtil.takeAndUploadPhoto(false, photoId)).start();
                trqrScanLogic.logEvent("BALANCE", "$" + inventory.sum(), "", "", null);

                // Fresh arrays clear pending input; selectedCassette stays set, so later keypad
                // input still goes to the last picked cassette.
                pendingDenoms = new int[]{0,0,0};
                pendingAmounts = new String[]{"","",""};

                // Rejected counts in the shared TMS instance are cleared and the total zeroed
                // before renderRejectedBills adds them up again.
                TMS.getInstance().setRejectedBills(new int[3]);
                totalValueRejected = 0;
                hideRedLabels();
                renderCassetteLabels();
                renderRejectedBills();
            }
        });

        // The inventory is read once to capture the total before clearing, then again to show the
        // cleared state.
        emptyButton.setOnAction(event -> {
            inventory = trAdminLogic.getDispenserInventory();
            int totalAmount = inventory.sum();
            trAdminLogic.clearCassettes();
            inventory = trAdminLogic.getDispenserInventory();
            renderInventoryLabels(inventory);

            TMS.getInstance().setRejectedBills(new int[3]);
            totalValueRejected = 0;
            hideRedLabels();
            renderCassetteLabels();
            renderRejectedBills();

            // Logs only when there was cash to remove; pending input is left as it was.
            if (totalAmount > 0)
                trqrScanLogic.logEvent("Dispenser Reset", "$" + totalAmount, "Emptied", "Success", null);
        });
    }

    @Override
    public void setSelectedDenomination(int denomination) {
        if (selectedCassette != 0) {
            pendingDenoms[selectedCassette - 1] = denomination;
            renderCassetteLabels();
        }
    }

    /**
     * "DELETE" in any case removes the last character and does nothing on empty text; anything
     * else is appended. Example: "1", "2", "DELETE", "5" gives "15".
     */
    @Override
    public void appendToSelectedQuantity(String digit) {
        if (selectedCassette != 0) {
            if (digit.equalsIgnoreCase("DELETE"))
                pendingAmounts[selectedCassette - 1] = pendingAmounts[selectedCassette - 1].isEmpty() ? "" :
                        pendingAmounts[selectedCassette - 1].substring(0, pendingAmounts[selectedCassette - 1].length() - 1);
            else
                pendingAmounts[selectedCassette - 1] = pendingAmounts[selectedCassette - 1] + digit;
            renderCassetteLabels();
        }
    }

    private void renderInventoryLabels(TRAdminLogic.Inventory inv) {
        invLabel1.setText("$" + inv.getDenomOfCassette(1) + " x " + inv.getQuantityInCassette(1));
        invLabel2.setText("$" + inv.getDenomOfCassette(2) + " x " + inv.getQuantityInCassette(2));
        invLabel3.setText("$" + inv.getDenomOfCassette(3) + " x " + inv.getQuantityInCassette(3));
        // Grouped total, e.g. 12345 shows as "$12,345".
        totalCashLabel.setText(String.format("$%,d", inv.sum()));
    }

    /**
     * An untouched cassette shows the prompt; otherwise the pending denomination, or the saved one
     * when it is 0, plus the typed text, which may be empty, as in "$20 x ".
     */
    private void renderCassetteLabels() {
        Label[] labels = {cassLabel1, cassLabel2, cassLabel3};
        for (int i = 0; i < 3; i++) {
            if (pendingDenoms[i] == 0 && Objects.equals(pendingAmounts[i], ""))
                labels[i].setText("Tap to Set Cassette " + (i + 1));
            else {
                int denom = pendingDenoms[i] != 0 ? pendingDenoms[i] : inventory.getDenomOfCassette(i + 1);
                labels[i].setText("$" + denom + " x " + pendingAmounts[i]);
            }
        }
    }

    private void hideRedLabels() {
        prevQuantLbl1.setVisible(false); prevQuantLbl2.setVisible(false); prevQuantLbl3.setVisible(false);
        rejectLabel1.setVisible(false); rejectLabel2.setVisible(false); rejectLabel3.setVisible(false);
    }

    /**
     * Reads at most three counts from TMS and values each nonzero count at that cassette's current
     * denomination; counts {2,0,1} with denominations 20, 50, 100 add 140. Labels for zero counts
     * are not touched, so hideRedLabels must run first to hide stale ones.
     */
    private void renderRejectedBills() {
        int[] bills = TMS.getInstance().getRejectedBills();
        Label[] labels = {rejectLabel1, rejectLabel2, rejectLabel3};
        for (int i = 0; i < Math.min(bills.length, 3); i++) {
            if (bills[i] > 0) {
                labels[i].setText(bills[i] + " Rejected");
                labels[i].setVisible(true);
                totalValueRejected += bills[i] * inventory.getDenomOfCassette(i + 1);
            }
        }
        if (totalValueRejected > 0)
            rejectTotalLabel.setText(String.format("$%,d", totalValueRejected));
        else
            rejectTotalLabel.setText("$0");
    }

    /**
     * True as soon as any cassette has a pending denomination or typed quantity.
     */
    private boolean pendingChanges() {
        for (int i = 0; i < 3; i++) {
            if (pendingDenoms[i] != 0 || !Objects.equals(pendingAmounts[i], "")) return true;
        }
        return false;
    }

    @Override public void setParentController(Controller controller) { this.parent = controller; }
}
