package dordanor;

import com.valvoria.envoy.api.iface.APICommandException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.dispensers.DispenseResult;
import utilities.dispensers.DispenserFactory;
import utilities.dispensers.DispenserInterface;

/**
 * This class is intended to house the logic needed
 * for dispensing bills during ticket redemption.
 */
public class TRDispenserLogic {

    /**
     * One dispenser is chosen by the factory when this object is created and is used for every
     * dispense.
     */
    private DispenserInterface dispenser = DispenserFactory.getDispenser();

    /**
     * Hold an allocation of a given ticket value
     * Contains an array of the bills to be dispensed
     * where the index is the cassette # -1 and
     * the value in the cassette is how many bills
     * are to be dispensed from that cassette
     */
    public static class Allocation {
        int[] billsToDispense;
        /**
         * The part of the ticket value that the allocated bills do not cover.
         */
        int remainder;

        private Allocation(int[] bills, int remainder) {
            this.billsToDispense = bills;
            this.remainder = remainder;
        }

        /**
         * @return the quantities of specific bills (denominations) to dispense
         */
        public int[] getBills() {
            return billsToDispense;
        }

        /**
         * @return true if the value of the bills to be dispensed is the same value as the ticket value
         */
        public boolean fullValueIsDispensable() {
            return remainder == 0;
        }
    }

    public TRDispenserLogic(ServerConnection serverConnection) throws Exception {
    }

    /**
     * Test the dispenser by dispensing one bill from each cassette
     *
     * @return true if every dispense gave out exactly one bill
     */
    public boolean testDispenser() throws IOException, APICommandException {
        // This pays out real bills, one per cassette.
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Entered Logic.testDispenser() method");
        boolean passed = true;
        // Non-Genmega dispensers are tested cassette by cassette. The Genmega variants get one
        // optimized dispense of one bill from each of three slots.
        if (!FileHandler.isDiddywareGenmega() && !FileHandler.isSomeNonDiddywareGenmega()) {
            for (int i = 1; i <= dispenser.getNumberOfCassettes(); i++) {
                DispenseResult res = dispenser.dispense(i, 1);
                passed = passed && res.getBillsDispensed() == 1;
            }
        } else {
            int[] bills = {1, 1, 1};
            List<DispenseResult> results = dispenser.optimizedDispense(bills);
            for (DispenseResult res : results) {
                passed = passed && res.getBillsDispensed() == 1;
            }
        }
        return passed;
    }

    /**
     * Shows the paused-dispense prompt and blocks until the continue button is pressed
     *
     * @param redemptionLbl   redemptionLbl
     * @param continueButton  continueButton
     * @param instructionLbl  instructionLbl
     * @param progressSpinner progressSpinner
     */
    private static void pauseDispenseUntilCashTaken(Label redemptionLbl, Button continueButton, Label instructionLbl,
                                                    ProgressIndicator progressSpinner) {
        MultiLogger.log(MultiLoggerLevel.WARNING, "Starting Popup");
        Platform.runLater(() -> redemptionLbl.setText("Dispense Paused!!"));
        continueButton.setVisible(true);
        instructionLbl.setVisible(true);
        progressSpinner.setVisible(true);
        continueButton.setOnAction(event -> continueButton.setText("Continuing"));
        while (!continueButton.getText().equals("Continuing")) {
            try {
                Thread.sleep(300);
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Popup Sleep interrupted", e);
            }
        }
        progressSpinner.setVisible(false);
        instructionLbl.setVisible(false);
        continueButton.setVisible(false);
        Platform.runLater(() -> {
            continueButton.setText("Continue");
            redemptionLbl.setText("Collect your cash");
        });
        MultiLogger.log(MultiLoggerLevel.WARNING, "Finished Popup");
    }

    /**
     * Dispenses the given bills, either cassette by cassette or through
     * a single optimized dispense, and returns the result of each dispense.
     */
    public List<DispenseResult> dispenseBills(int[] billsToDispense, Label redemptionLabel, Button continueButton, Label instructionLabel, ProgressIndicator spinner) {
        // The result is one entry per cassette, in cassette order, on the cassette-by-cassette
        // path.
        List<DispenseResult> results = new ArrayList<>(billsToDispense.length);
        MultiLogger.log(MultiLoggerLevel.INFO, "Entered ShitBills");

        int numBills = 0;
        for (int bill : billsToDispense) {
            numBills += bill;
        }
        // Totals of 50 or more bills go cassette by cassette, where cassetteDispense splits them
        // at the per-dispense maximum and pauses between parts. Otherwise Genmega variants use a
        // single optimized dispense.
        if ((!FileHandler.isDiddywareGenmega() && !FileHandler.isSomeNonDiddywareGenmega()) || numBills >= 50) {
            for (int i = 0; i < billsToDispense.length; i++) {
                if (billsToDispense[i] == 0) {
                    // Empty cassettes get a NO_OP entry so that result indexes stay aligned with
                    // cassettes.
                    results.add(new DispenseResult(0, 0, DispenseResult.Status.NO_OP));
                } else {
                    try {
                        results.add(cassetteDispense(i + 1, billsToDispense[i], redemptionLabel, continueButton,
                                instructionLabel, spinner));
                    } catch (Exception e) {
                        MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Exception Dispensing: ", e);
                        // A failure in one cassette is recorded and the remaining cassettes are
                        // still dispensed.
                        results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
                    }
                }
            }
        } else {
            try {
                results = dispenser.optimizedDispense(billsToDispense);
            } catch (IOException e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException Dispensing: ", e);
                // Three ERROR entries are added, matching the three-slot layout that testDispenser
                // uses for these dispensers.
                results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
                results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
                results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
            }
        }
        return results;
    }

    /**
     * Dispenses from one cassette; above the per-dispense maximum it dispenses the maximum,
     * waits for the user to collect the cash and recurses for the rest.
     */
    private DispenseResult cassetteDispense(int cassette, int quantity, Label redemptionLabel, Button continueButton, Label instructionLabel, ProgressIndicator spinner) throws IOException, APICommandException {
        // Example with a maximum of 40 and a request of 100: 40, pause, 40, pause, 20, combined
        // into one result.
        int maxDispensable = dispenser.getMaxBillsPerDispense();
        if (quantity > maxDispensable) {
            DispenseResult res = dispenser.dispense(cassette, maxDispensable);
            // An ERROR on a part stops further parts for this cassette and returns only that
            // part's result.
            if (res.getStatus() == DispenseResult.Status.ERROR) {
                return res;
            }

            // The amount actually dispensed is subtracted, not the amount requested, so any
            // shortfall goes into the next part.
            quantity -= res.getBillsDispensed();

            MultiLogger.log(MultiLoggerLevel.WARNING, "Starting Popup");

            CountDownLatch continueLatch = new CountDownLatch(1);

            // The UI changes go through Platform.runLater because this method runs off the JavaFX
            // thread.
            Platform.runLater(() -> {
                redemptionLabel.setText("Dispense Paused!!");
                continueButton.setVisible(true);
                instructionLabel.setVisible(true);
                spinner.setVisible(true);

                continueButton.setOnAction(event -> {
                    continueLatch.countDown();
                    spinner.setVisible(false);
                    instructionLabel.setVisible(false);
                    continueButton.setVisible(false);
                });
            });

            try {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Waiting for user to collect cash");
                // This must not run on the JavaFX thread: the button handler that releases the
                // latch runs there, so the wait would stall until the 60-second timeout. On
                // timeout, dispensing continues anyway.
                boolean confirmed = continueLatch.await(60, TimeUnit.SECONDS);

                if (confirmed) {
                    MultiLogger.log(MultiLoggerLevel.WARNING, "User confirmed popup, continuing");
                } else {
                    MultiLogger.log(MultiLoggerLevel.WARNING, "User confirmation timed out, continuing");
                }

                Platform.runLater(() -> {
                    spinner.setVisible(false);
                    instructionLabel.setVisible(false);
                    continueButton.setVisible(false);
                    redemptionLabel.setText("Collect Your Cash");
                });

                return res.combine(cassetteDispense(cassette, quantity, redemptionLabel, continueButton, instructionLabel, spinner));
            } catch (InterruptedException e) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Dispense wait interrupted: " + e.getMessage());
                Thread.currentThread().interrupt();
                return res;
            }
        } else {
            return dispenser.dispense(cassette, quantity);
        }
    }

    /**
     * Greedily allocates a ticket value over the cassettes, largest denomination first,
     * limited by the quantity of bills in each cassette.
     *
     * @param inv         refers to the current inventory of the TiTAN
     * @param ticketValue the value of the amount to be assessed
     * @return an Allocation object with the bill distribution for disbursement
     */
    public static Allocation allocateBillsToDispense(TRAdminLogic.Inventory inv, int ticketValue) {
        int originalValue = ticketValue;
        int billsToDispense[] = new int[inv.getNumberOfCassettes()];
        // Each sorted row is {denomination, quantity, original index}. The index puts each count
        // back into cassette order.
        int[][] sortedInventory = inv.sortByLargestDenomination(); // This sorts in descending order

        for (int i = 0; i < inv.getNumberOfCassettes(); i++) {
            // Denomination 0 marks an unset cassette. Skipping it also avoids dividing by zero.
            if (sortedInventory[i][0] != 0) {
                // This takes as many bills as fit in the remaining value, capped by the cassette's
                // stock. Example with 100x2, 20x10, 5x50 and a ticket of 285: 2x100, 4x20, 1x5,
                // remainder 0.
                billsToDispense[sortedInventory[i][2]] = Math.min(ticketValue / sortedInventory[i][0], sortedInventory[i][1]);
                ticketValue -= sortedInventory[i][0] * billsToDispense[sortedInventory[i][2]];
            }
        }

        MultiLogger.log(MultiLoggerLevel.INFO, "Dispense Allocation for $" + originalValue + " ticket: \n" + formatPayout(inv, billsToDispense) + "\n Remainder: " + ticketValue);
        return new Allocation(billsToDispense, ticketValue);
    }

    /**
     * Same as allocateBillsToDispense, but only uses denominations below 50.
     */
    public static Allocation allocateSmallBillsOnly(TRAdminLogic.Inventory inv, int ticketValue) {
        int originalValue = ticketValue;
        int billsToDispense[] = new int[inv.getNumberOfCassettes()];
        int[][] sortedInventory = inv.sortByLargestDenomination(); // This sorts in descending order

        for (int i = 0; i < inv.getNumberOfCassettes(); i++) {
            // Denominations of 50 and above are skipped, so their cassettes stay at 0 and the
            // remainder can be larger.
            if (sortedInventory[i][0] < 50 && sortedInventory[i][0] != 0) {
                billsToDispense[sortedInventory[i][2]] = Math.min(ticketValue / sortedInventory[i][0], sortedInventory[i][1]);
                ticketValue -= sortedInventory[i][0] * billsToDispense[sortedInventory[i][2]];
            }
        }

        MultiLogger.log(MultiLoggerLevel.INFO, "Small Bills Dispense Allocation for $" + originalValue + " ticket: \n" + formatPayout(inv, billsToDispense) + "\n Remainder: " + ticketValue);
        return new Allocation(billsToDispense, ticketValue);
    }

    /**
     * This will take the billsToDispense array from the allocation function and turn them into a String for display
     *
     * @param inv         refers to the current inventory of the TiTAN
     * @param billsToDispense refers to the allocation of the bills produced by the allocation function
     * @return a String to be read by a human
     */
    public static String formatPayout(TRAdminLogic.Inventory inv, int[] billsToDispense) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < inv.getNumberOfCassettes(); i++) {
            // billsToDispense is indexed by cassette order, and getDenomOfCassette is 1-based,
            // hence i + 1.
            sb.append("$").append(inv.getDenomOfCassette(i + 1)).append(" x ").append(billsToDispense[i]).append("\n");
        }
        return sb.toString();
    }
}
