/*
 * Drives an admin screen for two dispensers of three cassettes each, with cassettes 1–3 on the
 * left and 4–6 on the right, all kept in six-slot arrays indexed 0–5. The FXML initialize method
 * fetches the inventory through TRAdminLogic, renders it, and wires the buttons. Tapping a
 * cassette selects it, and number-pad input then arrives through setSelectedDenomination and
 * appendToSelectedQuantity into the pending arrays. Confirm writes those into a new inventory,
 * logs the event and takes a photo, while Empty clears the cassettes. Rejected-bill counts come
 * from the shared TMS instance and are added into running per-side totals.
 */
package dalvavel.component.dispenser;

import dalvavel.Controller;

import java.util.Objects;
import java.util.UUID;

import javafx.application.Platform;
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

/**
 * Controller for a component that controls two dispensers: Left and Right.
 */
public class TwinDispenserComponentController extends GridPane implements DispenserComponent{

    @FXML private Button confirmButton, emptyButton;
    @FXML private Label leftDispenserLabel, rightDispenserLabel, totalCashLabel;
    @FXML private Label cassLabel1L, cassLabel2L, cassLabel3L;
    @FXML private Button cassButton1L, cassButton2L, cassButton3L;
    @FXML private Label invLabel1L, invLabel2L, invLabel3L;
    @FXML private Label prevQuantLbl1L, prevQuantLbl2L, prevQuantLbl3L;
    @FXML private Label cassLabel1R, cassLabel2R, cassLabel3R;
    @FXML private Button cassButton1R, cassButton2R, cassButton3R;
    @FXML private Label invLabel1R, invLabel2R, invLabel3R;
    @FXML private Label prevQuantLbl1R, prevQuantLbl2R, prevQuantLbl3R;
    @FXML private Label leftTotalLabel, rightTotalLabel;
    @FXML private Label rejectTotalLabelL, rejectTotalLabelR;
    @FXML private Label rejectedLabel1L, rejectedLabel2L, rejectedLabel3L;
    @FXML private Label rejectedLabel1R, rejectedLabel2R, rejectedLabel3R;
    /**
     * Null until setParentController is called, and confirm dereferences it when nothing is
     * pending, so it must be set before the screen is used.
     */
    private Controller parent;
    private ElementLogic elementLogic;
    private TRAdminLogic trAdminLogic;
    private TRQRScanLogic trqrScanLogic;
    private ServerConnection serverConnection;
    private WebcamUtil webcamUtil;
    /**
     * The latest snapshot, either fetched or returned by setDispenserInventory; current
     * denominations and rejected values are read from it.
     */
    private TRAdminLogic.Inventory inventory;
    // Which part of the combined cassette inventory is the one currently selected (starting at 1)
    private int selectedCassette = 0, totalValueRejectedL, totalValueRejectedR = 0;
    // Store inputted values before user confirms it
    private int[] pendingDenoms = new int[6];
    /**
     * An empty string means no quantity has been typed for that cassette; digits are kept as text
     * and only parsed on confirm.
     */
    private String[] pendingAmounts = { "", "", "", "", "", "" };
    /**
     * Index-aligned with the pending arrays, so entry i names cassette i + 1.
     */
    private String[] labelsText = { "1L", "2L", "3L", "1R", "2R", "3R" };

    /**
     * Builds out the dispenser component.
     */
    @FXML
    private void initialize() {
        elementLogic = new ElementLogic();
        serverConnection = new ServerConnection("localhost", 8000);
        trAdminLogic = new TRAdminLogic(serverConnection);
        trqrScanLogic = new TRQRScanLogic(serverConnection);
        webcamUtil = new WebcamUtil();

        // Must run before renderInventoryLabels and renderRejectedBills, both of which read this
        // snapshot.
        inventory = trAdminLogic.getDispenserInventory();
        renderInventoryLabels(inventory);

        // addOutline returns a node that replaces the field, so it is cast back to Label.
        cassLabel1L = (Label) elementLogic.addOutline(cassLabel1L);
        cassLabel2L = (Label) elementLogic.addOutline(cassLabel2L);
        cassLabel3L = (Label) elementLogic.addOutline(cassLabel3L);
        cassLabel1R = (Label) elementLogic.addOutline(cassLabel1R);
        cassLabel2R = (Label) elementLogic.addOutline(cassLabel2R);
        cassLabel3R = (Label) elementLogic.addOutline(cassLabel3R);

        confirmButton = (Button) elementLogic.addShadow(confirmButton);
        emptyButton = (Button) elementLogic.addShadow(emptyButton);

        // Keeping the buttons out of focus traversal and in front lets them sit over their labels
        // and take the taps.
        cassButton1L.setFocusTraversable(false);
        cassButton2L.setFocusTraversable(false);
        cassButton3L.setFocusTraversable(false);
        cassButton1R.setFocusTraversable(false);
        cassButton2R.setFocusTraversable(false);
        cassButton3R.setFocusTraversable(false);
        cassButton1L.toFront();
        cassButton2L.toFront();
        cassButton3L.toFront();
        cassButton1R.toFront();
        cassButton2R.toFront();
        cassButton3R.toFront();

        // Hides every red label, then re-shows only the rejected labels whose counts are positive.
        hideRedLabels();
        renderRejectedBills();


        // Keep the empty area of this pane from capturing mouse input meant for the layout behind it.
        setPickOnBounds(false);


        // Selection values 1–6 follow labelsText order, 1L through 3R. renderCassetteLabels
        // rewrites all six labels, then the chosen one is blanked.
        cassButton1L.setOnAction(event -> {
            selectedCassette = 1;
            renderCassetteLabels();
            cassLabel1L.setText("");
        });

        cassButton2L.setOnAction(event -> {
            selectedCassette = 2;
            renderCassetteLabels();
            cassLabel2L.setText("");
        });

        cassButton3L.setOnAction(event -> {
            selectedCassette = 3;
            renderCassetteLabels();
            cassLabel3L.setText("");
        });

        cassButton1R.setOnAction(event -> {
            selectedCassette = 4;
            renderCassetteLabels();
            cassLabel1R.setText("");
        });

        cassButton2R.setOnAction(event -> {
            selectedCassette = 5;
            renderCassetteLabels();
            cassLabel2R.setText("");
        });

        cassButton3R.setOnAction(event -> {
            selectedCassette = 6;
            renderCassetteLabels();
            cassLabel3R.setText("");
        });

        // With nothing pending, Confirm only navigates: to Landing when crypto is enabled,
        // otherwise to TRLanding.
        confirmButton.setOnAction(event -> {
            if (!(pendingChanges())) {
                if (ConfigManager.isCryptoEnabled()) {
                    parent.setDestination("Landing");
                } else {
                    parent.setDestination("TRLanding");
                }
            } else {
                // New inventory to allow for transferring directly into the dispensers
                int[][] newInventory = {{0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}, {0, 0, 0}};
                // Sum of quantity times denomination over cassettes with a typed quantity, used
                // only in the log text.
                int totalAdded = 0;
                StringBuilder addedMsg = new StringBuilder();

                // Each row takes the pending denomination or else the current one, and a quantity
                // only if one was typed, otherwise 0. For example, "20" typed for cassette 2
                // currently at $10 gives the row {10, 20, 0}, adds 200 to totalAdded and appends
                // "Added 20 x $10 Bills to Cassette 2".
                for (int i = 0; i < 6; i++) {
                    if (pendingDenoms[i] != 0) {
                        newInventory[i][0] = pendingDenoms[i];
                    } else {
                        newInventory[i][0] = inventory.getDenomOfCassette(i + 1);
                    }

                    if (!(Objects.equals(pendingAmounts[i], ""))) {
                        // Integer.parseInt throws NumberFormatException for text outside the int
                        // range, such as eleven typed digits.
                        newInventory[i][1] = Integer.parseInt(pendingAmounts[i]);
                        totalAdded += Integer.parseInt(pendingAmounts[i]) * newInventory[i][0];
                        addedMsg.append("Added ").append(pendingAmounts[i]).append(" x $").append(newInventory[i][0]).append(" Bills to Cassette ").append(i + 1).append("\n");
                    }

                }

                // The returned inventory replaces the snapshot, so the labels and later fallbacks
                // use the result after the write.
                inventory = trAdminLogic.setDispenserInventory(newInventory);
                renderInventoryLabels(inventory);

                trqrScanLogic.logEvent(String.valueOf(addedMsg), "$" + totalAdded, "Added", "Success", null);


                // Set photo ID for the photo of this event
                String photoId = UUID.randomUUID().toString();
                // The id is stored on the session before the thread starts, so the session and the
                // upload share one id. Capture and upload run off the FX thread.
                FileHandler.getCurrentSession().setPhotoID(photoId);
                new Thread(() -> webcamUtil.takeAndUploadPhoto(false, photoId )).start();

                // Update machine's total after logging transaction.
                trqrScanLogic.logEvent("BALANCE", "$" + inventory.sum(), "", "", null);

                // Clearing both arrays makes pendingChanges false, so the next Confirm navigates
                // away.
                pendingDenoms = new int[]{0, 0, 0, 0, 0, 0};
                pendingAmounts = new String[]{"", "", "", "", "", ""};

                // Runs before renderRejectedBills so its totals start from zero, with the shared
                // counts also cleared.
                resetRejectedBills();
                hideRedLabels();
                renderCassetteLabels();
                renderRejectedBills();
            }
        });

        emptyButton.setOnAction(event -> {
            // The sum is read before clearing so the log reports the amount removed. Nothing is
            // logged when it is 0.
            inventory = trAdminLogic.getDispenserInventory();
            int totalAmount = inventory.sum();

            trAdminLogic.clearCassettes();

            inventory = trAdminLogic.getDispenserInventory();
            renderInventoryLabels(inventory);

            // Zeroes the running rejected totals too, before renderRejectedBills adds to them.
            resetRejectedBills();

            hideRedLabels();
            renderCassetteLabels();
            renderRejectedBills();

            if (totalAmount > 0) {
                trqrScanLogic.logEvent("Dispenser Reset", "$" + totalAmount, "Emptied", "Success", null);
            }
        });

        // Dispenser 0 labels the left side and dispenser 1 the right. List.get throws if fewer
        // than two dispensers are configured.
        Platform.runLater(() -> {
            leftDispenserLabel.setText("Left Dispenser (" + ConfigManager.ttyToCOM(ConfigManager.getDispensers().get(0).getPort())  + ")");
        });

        Platform.runLater(() -> {
            rightDispenserLabel.setText("Right Dispenser (" + ConfigManager.ttyToCOM(ConfigManager.getDispensers().get(1).getPort()) + ")");
        });



    }

    /**
     * Clears the shared TMS counts with six zeros and both running totals, which
     * renderRejectedBills only ever adds to.
     */
    private void resetRejectedBills() {
        TMS.getInstance().setRejectedBills(new int[6]);
        totalValueRejectedL = 0;
        totalValueRejectedR = 0;
    }

    /**
     * Renders text inside the inventory labels.
     *
     * @param inventory The TRAdminLogic.Inventory from which to grab cassette quantities and denominations.
     */
    private void renderInventoryLabels(TRAdminLogic.Inventory inventory) {
        // Cassette numbers here are 1-based. The side totals pass indices 0–2 and 3–5 to sumRange,
        // and every total is formatted with thousands separators.
        invLabel1L.setText("$" + inventory.getDenomOfCassette(1) + " x " + inventory.getQuantityInCassette(1));
        invLabel2L.setText("$" + inventory.getDenomOfCassette(2) + " x " + inventory.getQuantityInCassette(2));
        invLabel3L.setText("$" + inventory.getDenomOfCassette(3) + " x " + inventory.getQuantityInCassette(3));
        invLabel1R.setText("$" + inventory.getDenomOfCassette(4) + " x " + inventory.getQuantityInCassette(4));
        invLabel2R.setText("$" + inventory.getDenomOfCassette(5) + " x " + inventory.getQuantityInCassette(5));
        invLabel3R.setText("$" + inventory.getDenomOfCassette(6) + " x " + inventory.getQuantityInCassette(6));

        leftTotalLabel.setText(String.format("$%,d", inventory.sumRange(0, 2)));
        rightTotalLabel.setText(String.format("$%,d", inventory.sumRange(3, 5)));
        totalCashLabel.setText(String.format("$%,d", inventory.sum()));
    }

    /**
     * Updates the text inside the cassettes to show pending changes.
     */
    private void renderCassetteLabels() {
        // Index-aligned with pendingDenoms, pendingAmounts and labelsText.
        Label[] labels = { cassLabel1L, cassLabel2L, cassLabel3L, cassLabel1R, cassLabel2R, cassLabel3R };

        for (int i = 0; i < 6; i++) {
            // An untouched cassette shows the prompt. Otherwise the denomination falls back to the
            // inventory: "5" typed for 1R at $20 shows "$20 x 5", and a new $50 with no quantity
            // shows "$50 x ".
            if (pendingDenoms[i] == 0 && Objects.equals(pendingAmounts[i], "")) {
                labels[i].setText("Tap to Set Cassette " + labelsText[i]);
            } else {
                int denom = pendingDenoms[i] != 0 ? pendingDenoms[i] : inventory.getDenomOfCassette(i + 1);
                labels[i].setText("$" + denom + " x " + pendingAmounts[i]);
            }
        }
    }

    /**
     * Initializes a cassette if the cassette was previously uninitialized or overwrites its denomination. Does not adjust quantity.
     *
     * @param denomination The denomination value specified by the user through the number pad.
     */
    @Override
    public void setSelectedDenomination(int denomination) {
        // Input is ignored until a cassette button sets selectedCassette from 0 to 1–6. Only the
        // denomination changes.
        if (selectedCassette != 0) {
            pendingDenoms[selectedCassette - 1] = denomination;
            renderCassetteLabels();
        }
    }

    /**
     * Adds or removes quantity to the current cassette.
     *
     * @param digit String digit(s) to add to the cassette's quantity as well as "DELETE" to remove from the quantity.
     */
    @Override
    public void appendToSelectedQuantity(String digit) {
        if (selectedCassette != 0) {
            // "DELETE" in any case drops the last character, and an empty amount stays empty. Any
            // other string is appended unchanged, more than one character included.
            if (digit.equalsIgnoreCase("DELETE")) {
                String str = pendingAmounts[selectedCassette -1];
                pendingAmounts[selectedCassette -1] = str.isEmpty() ? "" : str.substring(0, str.length() - 1);
            } else {
                pendingAmounts[selectedCassette - 1] += digit;
            }

            renderCassetteLabels();
        }
    }

    /**
     * Only the rejected labels are shown again, by renderRejectedBills. Nothing shown here makes
     * the previous-quantity labels visible.
     */
    private void hideRedLabels() {
        prevQuantLbl1L.setVisible(false);
        prevQuantLbl2L.setVisible(false);
        prevQuantLbl3L.setVisible(false);

        prevQuantLbl1R.setVisible(false);
        prevQuantLbl2R.setVisible(false);
        prevQuantLbl3R.setVisible(false);

        rejectedLabel1L.setVisible(false);
        rejectedLabel2L.setVisible(false);
        rejectedLabel3L.setVisible(false);
        rejectedLabel1R.setVisible(false);
        rejectedLabel2R.setVisible(false);
        rejectedLabel3R.setVisible(false);
    }

    /**
     * Adds a ref to the Controller class for consumption
     *
     * @param c Controller ref to be stored.
     */
    @Override
    public void setParentController(Controller c) {
        this.parent = c;
    }

    /**
     * @return if there are any pending updates to the inventory.
     */
    private boolean pendingChanges() {
        // Returns true at the first cassette with a non-zero pending denomination or a non-empty
        // amount.
        for (int i = 0; i < 6; i++) {
            if (pendingDenoms[i] != 0) {
                return true;
            }

            if (!(Objects.equals(pendingAmounts[i], ""))) {
                return true;
            }
        }
        return false;
    }

    private void renderRejectedBills() {

        // The counts live in the TMS singleton. Math.min caps the loop at six slots, and a shorter
        // array leaves the remaining labels hidden.
        int[] bills = TMS.getInstance().getRejectedBills();

        Label[] labels = { rejectedLabel1L, rejectedLabel2L, rejectedLabel3L, rejectedLabel1R, rejectedLabel2R, rejectedLabel3R };

        for (int i = 0; i < Math.min(bills.length, 6); i++) {
            if (bills[i] > 0) {
                labels[i].setText(bills[i] + " Rejected");
                labels[i].setVisible(true);

                // Totals accumulate and are not reset here, so every caller after initialize
                // resets them first. For example, 3 rejected in cassette 2 at $20 shows "3
                // Rejected" and adds 60 to the left total.
                if (i < 3) {
                    totalValueRejectedL += bills[i] * inventory.getDenomOfCassette(i + 1);
                } else {
                    totalValueRejectedR += bills[i] * inventory.getDenomOfCassette(i + 1);
                }
            }
        }

        // A positive total is shown with thousands separators, and any other value shows "$0".
        if (totalValueRejectedL > 0) {
            rejectTotalLabelL.setText(String.format("$%,d", totalValueRejectedL));
        } else {
            rejectTotalLabelL.setText("$0");
        }

        if (totalValueRejectedR > 0) {
            rejectTotalLabelR.setText(String.format("$%,d", totalValueRejectedR));
        } else {
            rejectTotalLabelR.setText("$0");
        }
    }
}
