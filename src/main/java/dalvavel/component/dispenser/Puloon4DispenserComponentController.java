/*
 * Four-cassette admin panel for the dispenser: setup loads the inventory from a local server and
 * draws it, the operator taps one of four cassette buttons, and denomination and keypad input
 * arriving through setSelectedDenomination and appendToSelectedQuantity build pending values for
 * that cassette. Confirm leaves the screen when nothing is pending; otherwise it saves a four-row
 * inventory, logs the added cash and clears pending input. Empty clears the cassettes and logs the
 * removed total. setParentController must be called before confirm is pressed with nothing
 * pending.
 */
package dalvavel.component.dispenser;

import dalvavel.Controller;

import java.util.Objects;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;

import dordanor.ElementLogic;
import dordanor.TRAdminLogic;
import dordanor.TRQRScanLogic;

import utilities.ConfigManager;
import utilities.ServerConnection;

public class Puloon4DispenserComponentController extends GridPane implements DispenserComponent {

    @FXML private Button confirmButton;
    @FXML private Button emptyButton;

    @FXML private Label cassLabel1;
    @FXML private Label cassLabel2;
    @FXML private Label cassLabel3;
    @FXML private Label cassLabel4;

    @FXML private Button cassButton1;
    @FXML private Button cassButton2;
    @FXML private Button cassButton3;
    @FXML private Button cassButton4;

    @FXML private Label invLabel1;
    @FXML private Label invLabel2;
    @FXML private Label invLabel3;
    @FXML private Label invLabel4;

    @FXML private Label prevQuantLbl1;
    @FXML private Label prevQuantLbl2;
    @FXML private Label prevQuantLbl3;
    @FXML private Label prevQuantLbl4;

    @FXML private Label totalCashLabel;

    /**
     * Navigation target used by confirm when there is nothing to save.
     */
    private Controller parent;
    private ElementLogic elementLogic;
    private TRAdminLogic trAdminLogic;
    private TRQRScanLogic trqrScanLogic;
    private ServerConnection serverConnection;
    private TRAdminLogic.Inventory inventory;

    /**
     * 1-based index of the cassette being edited, 1 to 4; 0 means none is picked and input is
     * ignored.
     */
    private int selectedCassette = 0;
    /**
     * Unsaved denomination per cassette at index cassette - 1; 0 means keep the current
     * denomination.
     */
    private int[] pendingDenoms = new int[4];
    /**
     * Quantity typed so far per cassette as digit text; empty means nothing entered.
     */
    private String[] pendingAmounts = {"", "", "", ""};

    /**
     * Runs after the FXML fields are injected; all logic objects share one ServerConnection.
     */
    @FXML
    private void initialize() {

        elementLogic = new ElementLogic();
        serverConnection = new ServerConnection("localhost", 8000);
        trAdminLogic = new TRAdminLogic(serverConnection);
        trqrScanLogic = new TRQRScanLogic(serverConnection);

        // The cached inventory must exist before rendering, since renderCassetteLabels falls back
        // to its denominations.
        inventory = trAdminLogic.getDispenserInventory();
        renderInventoryLabels(inventory);
        hideRedLabels();

        // Add Outline Border
        cassLabel1 = (Label) elementLogic.addOutline(cassLabel1);
        cassLabel2 = (Label) elementLogic.addOutline(cassLabel2);
        cassLabel3 = (Label) elementLogic.addOutline(cassLabel3);
        cassLabel4 = (Label) elementLogic.addOutline(cassLabel4);

        // Remove Tabbing
        cassButton1.setFocusTraversable(false);
        cassButton2.setFocusTraversable(false);
        cassButton3.setFocusTraversable(false);
        cassButton4.setFocusTraversable(false);

        // Each cassette button routes later input to its cassette and blanks the label until
        // renderCassetteLabels redraws it.
        cassButton1.setOnAction(event -> {
            selectedCassette = 1;
            cassLabel1.setText("");
        });

        cassButton2.setOnAction(event -> {
            selectedCassette = 2;
            cassLabel2.setText("");
        });

        cassButton3.setOnAction(event -> {
            selectedCassette = 3;
            cassLabel3.setText("");
        });

        cassButton4.setOnAction(event -> {
            selectedCassette = 4;
            cassLabel4.setText("");
        });

        // With nothing pending, confirm acts as exit: Landing when crypto is enabled, otherwise
        // TRLanding.
        confirmButton.setOnAction(event -> {
            if (!pendingChanges()) {
                if (ConfigManager.isCryptoEnabled()) {
                    parent.setDestination("Landing");
                } else {
                    parent.setDestination("TRLanding");
                }
            } else {
                // Each row is {denomination, quantity, 0}, one per cassette in order. Example:
                // only cassette 3 has "20" typed and saved denomination 100, so its row is
                // {100,20,0}, totalAdded is 2000, and the other rows keep their denominations with
                // quantity 0.
                int[][] newInventory = {{0,0,0},{0,0,0},{0,0,0},{0,0,0}};
                int totalAdded = 0;
                StringBuilder addedMsg = new StringBuilder();
                for (int i = 0; i < 4; i++){
                    //Adds new denoms if they have been changed
                    if (pendingDenoms[i] != 0)
                        newInventory[i][0] = pendingDenoms[i];
                    else
                        newInventory[i][0] = inventory.getDenomOfCassette(i+1);
                    //Adds new quantities if they have been changed
                    if (!Objects.equals(pendingAmounts[i], "")) {
                        // Non-digit or too-large text makes parseInt throw here, so nothing is
                        // saved or logged.
                        newInventory[i][1] = Integer.parseInt(pendingAmounts[i]);
                        totalAdded += Integer.parseInt(pendingAmounts[i]) * newInventory[i][0];
                        addedMsg.append("Added " + pendingAmounts[i] + " x $" + newInventory[i][0] + " Bills to Cassette " + (i+1) + "\n");
                    }
                }
                // The returned inventory replaces the cached one, so labels and later fallbacks
                // use the saved state.
                inventory = trAdminLogic.setDispenserInventory(newInventory);
                renderInventoryLabels(inventory);
                trqrScanLogic.logEvent(String.valueOf(addedMsg), "$" + totalAdded, "Added", "Success", null);

                // Fresh arrays clear pending input; selectedCassette stays set, so further keypad
                // input still lands on the last picked cassette.
                pendingDenoms = new int[]{0,0,0,0};
                pendingAmounts = new String[]{"","","",""};

                renderCassetteLabels();
            }
        });

        // The inventory is read before clearing only to capture the total for the log.
        emptyButton.setOnAction(event -> {
            inventory = trAdminLogic.getDispenserInventory();
            int totalAmount = inventory.sum();

            trAdminLogic.clearCassettes();

            // Then refresh UI
            renderCassetteLabels();
            // The freshly read inventory is shown but not stored in inventory, so the cached field
            // keeps the state read before clearing.
            renderInventoryLabels(trAdminLogic.getDispenserInventory());
            // Logs only when there was cash to remove; pending input is left as it was.
            if (totalAmount > 0) trqrScanLogic.logEvent("Dispenser Reset", "$" + totalAmount, "Emptied", "Success", null);
        });
    }

    /**
     * Ignored until a cassette is picked; overwrites any earlier pending denomination for it.
     */
    @Override
    public void setSelectedDenomination(int denomination) {
        if (selectedCassette != 0) {
            pendingDenoms[selectedCassette - 1] = denomination;
            renderCassetteLabels();
        }
    }

    /**
     * "DELETE" in any case removes the last character and does nothing on empty text; any other
     * string is appended. Example: "4", "DELETE", "DELETE", "7" gives "7".
     */
    @Override
    public void appendToSelectedQuantity(String digit) {
        if (selectedCassette != 0) {
            if (digit.equalsIgnoreCase("DELETE")) {
                pendingAmounts[selectedCassette - 1] = pendingAmounts[selectedCassette - 1].isEmpty() ? "" : pendingAmounts[selectedCassette - 1].substring(0, pendingAmounts[selectedCassette - 1].length() - 1);
            } else {
                pendingAmounts[selectedCassette - 1] = pendingAmounts[selectedCassette - 1] + digit;
            }
            renderCassetteLabels();
        }
    }

    /**
     * Shows each of the four cassettes as "$denomination x quantity" and the grouped total, e.g.
     * "$12,345".
     */
    private void renderInventoryLabels(TRAdminLogic.Inventory inv) {
        invLabel1.setText("$" + inv.getDenomOfCassette(1) + " x " + inv.getQuantityInCassette(1));
        invLabel2.setText("$" + inv.getDenomOfCassette(2) + " x " + inv.getQuantityInCassette(2));
        invLabel3.setText("$" + inv.getDenomOfCassette(3) + " x " + inv.getQuantityInCassette(3));
        invLabel4.setText("$" + inv.getDenomOfCassette(4) + " x " + inv.getQuantityInCassette(4));
        totalCashLabel.setText(String.format("$%,d", inv.sum()));
    }

    /**
     * An untouched cassette shows the prompt; otherwise the pending denomination, or the cached
     * one when 0, plus the typed text, giving for example "$20 x " before any digit.
     */
    private void renderCassetteLabels() {
        Label[] labels = {cassLabel1, cassLabel2, cassLabel3, cassLabel4};
        for (int i = 0; i < 4; i++) {
            if (pendingDenoms[i] == 0 && Objects.equals(pendingAmounts[i], "")) {
                labels[i].setText("Tap to Set Cassette " + (i + 1));
            } else {
                int denom = pendingDenoms[i] != 0 ? pendingDenoms[i] : inventory.getDenomOfCassette(i + 1);
                labels[i].setText("$" + denom + " x " + pendingAmounts[i]);
            }
        }
    }

    /**
     * Previous-quantity labels start hidden and nothing here shows them again.
     */
    private void hideRedLabels() {
        prevQuantLbl1.setVisible(false);
        prevQuantLbl2.setVisible(false);
        prevQuantLbl3.setVisible(false);
        prevQuantLbl4.setVisible(false);
    }

    @Override
    public void setParentController(Controller controller) {
        this.parent = controller;
    }

    /**
     * True as soon as any of the four cassettes has a pending denomination or typed quantity.
     */
    private boolean pendingChanges() {
        for (int i = 0; i < 4; i++) {
            if (pendingDenoms[i] != 0 || !Objects.equals(pendingAmounts[i], "")) {
                return true;
            }
        }
        return false;
    }
}
