package dordanor;

import java.util.Arrays;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.requests.EnableDenominationLockRequest;
import utilities.requests.FGTMSRequest;
import utilities.requests.GetDispenserInventoryRequest;

/**
 * This class handles the logic required for
 * most TR admin functions
 */
public class TRAdminLogic {

    /**
     * Requests made through this field go to the local server on localhost, port 8000.
     */
    private ServerConnection serverConnection = new ServerConnection("localhost", 8000);

    /**
     * Keeps track of what cassettes contain which bill denominations and the quantities of each
     * The first value in the 2D array is  denomination in the x(value) cassette, where x is the cassette number-1
     * The second value is the quantity of bills in the x(value) cassette (where x is the cassette number-1)
     * The third value is the quantity of bills that were in the x(value) cassette the last time the cassettes were reset
     * (used to keep track of cash collection amounts)
     */
    public static class Inventory {
        /**
         * One row per cassette, in cassette order: {denomination, quantity, previous quantity}.
         */
        private int[][] inv;

        /**
         * The "Inventory" array is required, and each entry must have "Quantity" and
         * "Denomination". "PrevQuantity" is optional and stays 0 when absent.
         */
        public Inventory(JsonObject json) {
            JsonArray cassettes = json.getJsonArray("Inventory");
            inv = new int[cassettes.size()][3];
            for (int i = 0; i < cassettes.size(); i++) {
                JsonObject diCassette = cassettes.getJsonObject(i);
                inv[i][1] = diCassette.getInt("Quantity");
                inv[i][0] = diCassette.getInt("Denomination");
                if (diCassette.containsKey("PrevQuantity")) {
                    inv[i][2] = diCassette.getInt("PrevQuantity");
                }
                MultiLogger.log(MultiLoggerLevel.INFO, "Cassette: " + i + " Q: " + diCassette.getInt("Quantity") + " D: " + diCassette.getInt("Denomination"));
            }
        }

        public int getNumberOfCassettes() {
            return inv.length;
        }

        /**
         * @return the sum of the entire machine's balance
         */
        public int sum() {
            // Total value is denomination times quantity per cassette. A cassette with
            // denomination 0 adds nothing.
            int sum = 0;
            for (int i = 0; i < inv.length; i++) {
                sum += inv[i][0] * inv[i][1];
            }
            return sum;
        }

        /**
         * calculate the total amount of money in a group of cassettes
         * Note: the parameters are compensated for array index instead of cassette number
         *
         * @param range_1 the start of the range (array index)
         * @param range_2 the end of the range (array index)
         * @return sum of cassettes in the range
         */
        public int sumRange(int range_1, int range_2) {
            // A reversed range gives 0. Out-of-bounds ends are clamped, so on 4 cassettes
            // sumRange(-3, 10) sums indices 0 to 3.
            if (this.inv == null || range_1 > range_2) return 0;
            range_1 = Math.max(0, range_1);
            range_2 = Math.min(this.inv.length - 1, range_2);
            int sum = 0;
            for (int i = range_1; i <= range_2; i++) {
                sum += inv[i][0] * inv[i][1];
            }
            return sum;
        }

        /**
         * @param cassette the cassette
         * @return the bill denomination of a cassette
         */
        public int getDenomOfCassette(int cassette) {
            // Cassette numbers are 1-based. Any number outside 1 to getNumberOfCassettes() returns
            // 0 instead of throwing.
            int denom = 0;
            try {
                denom = inv[cassette - 1][0];
            } catch (Exception e) {
            }
            return denom;
        }

        /**
         * @param cassette the cassette
         * @return the quantity of bills in the cassette
         */
        public int getQuantityInCassette(int cassette) {
            // 1-based like getDenomOfCassette. An out-of-range cassette reports 0 bills.
            int quant = 0;
            try {
                quant = inv[cassette - 1][1];
            } catch (Exception e) {
            }
            return quant;
        }

        /**
         * @param cassette the cassette
         * @return the quantity of bills that were in the cassette last reset
         */
        public int getPrevQuantityInCassette(int cassette) {
            // 1-based. An out-of-range cassette, or one loaded without "PrevQuantity", reports 0.
            int prev = 0;
            try {
                prev = inv[cassette - 1][2];
            } catch (Exception e) {
            }
            return prev;
        }

        /**
         * cast the inventory to a printable string
         *
         * @return printable string
         */
        @Override
        public String toString() {
            return Arrays.deepToString(inv);
        }

        /**
         * compile the inventory into a JSON array
         * object denominations and quantities
         *
         * @return JSON array
         */
        public JsonArray toJson() {
            JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
            for (int[] cassette : inv) {
                // Cassettes with denomination 0 are left out, and so is PrevQuantity, so this
                // array is shorter than inv when a slot is unset.
                if (cassette[0] != 0) {
                    JsonObjectBuilder job = Json.createObjectBuilder();
                    job.add("Denomination", cassette[0]);
                    job.add("Quantity", cassette[1]);
                    arrayBuilder.add(job.build());
                }
            }
            return arrayBuilder.build();
        }

        /**
         * Sorts the inventory by bill denomination such that the larger denomination cassettes are first
         *
         * @return sorted inventory array
         */
        public int[][] sortByLargestDenomination() {
            // Builds a new array, so inv keeps its cassette order. The third column holds the
            // original array index, not the previous quantity.
            int[][] indexedArray = new int[inv.length][3];
            for (int i = 0; i < inv.length; i++) {
                indexedArray[i] = new int[]{inv[i][0], inv[i][1], i};
            }
            // Arrays.sort on objects is stable, so cassettes with equal denominations keep their
            // cassette order.
            Arrays.sort(indexedArray, (a, b) -> Integer.compare(b[0], a[0])); // sort descending by denomination
            return indexedArray;
        }
    }

    /**
     * Instantiates a class to use the TR Admin logic methods
     */
    public TRAdminLogic(ServerConnection serverConnection) {
    }

    /**
     * Compile a JSON formatted dispenser inventory object
     *
     * @param inv the dispenser inventory
     * @return the inventory object
     */
    public JsonArray buildDispenserInventory(int[][] inv) {
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // A null inventory gives an empty array. Every row must have at least three values, and
        // denomination 0 rows are kept.
        if (inv != null) {
            for (int[] cassette : inv) {
                JsonObjectBuilder job = Json.createObjectBuilder();
                job.add("Denomination", cassette[0]);
                job.add("Quantity", cassette[1]);
                job.add("PrevQuantity", cassette[2]);
                arrayBuilder.add(job.build());
            }
        }
        return arrayBuilder.build();
    }

    /**
     * Compile a request to set the dispenser inventory for this machine
     */
    private JsonObject buildSetDispenserInventoryRequest(int[][] di) {
        JsonObjectBuilder container = Json.createObjectBuilder();
        // The machine ID comes from the current session here, while the master-server push reads
        // it from the environment.
        container.add("Machine ID", FileHandler.getCurrentSession().getMachineId());
        container.add("Inventory", buildDispenserInventory(di));
        return container.build();
    }

    /**
     * Compile and send a request to the servlet requesting the current machine inventory
     *
     * @return machine inventory
     */
    public Inventory getDispenserInventory() {
        GetDispenserInventoryRequest getInvReq = new GetDispenserInventoryRequest();
        // Any failure in the request or in parsing the response reaches the caller, because
        // nothing here catches it.
        JsonObject jsonObject = serverConnection.submitRequest(getInvReq.compileRequest(), getInvReq.getEndpointString());
        return new Inventory(jsonObject);
    }

    /**
     * allow an admin to set the dispenser inventory
     *
     * @param inventory the inventory as a 2D array
     * @return the current inventory of the dispenser
     */
    public Inventory setDispenserInventory(int[][] inventory) {
        // The inventory is set first and then read back, so the value returned and pushed is what
        // the local server stored, not the raw input.
        serverConnection.submitRequest(buildSetDispenserInventoryRequest(inventory), "tr/set_dispenser_inventory");
        Inventory currentInv = getDispenserInventory();
        // The master-server push runs on its own thread, so the caller does not wait for it. Its
        // failures are only logged.
        new Thread(() -> setDispenserInventoryRequest(currentInv.toJson())).start();
        return currentInv;
    }

    /**
     * compile and send a request to the server to clear a TR machine's cassettes
     */
    public JsonObject clearCassettes() {
        // Stays null if the local reset fails. The inventory is still read back and pushed
        // afterwards.
        JsonObject serverResponse = null;
        FGTMSRequest ccReq = new FGTMSRequest("tr/reset_dispenser_inventory");
        try {
            ServerConnection localServer = new ServerConnection("localhost", 8000);
            serverResponse = localServer.submitRequest(ccReq.compileRequest(), ccReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to clear cassettes", ex);
        }

        // Read after the reset so the master server gets the cleared counts. An exception from
        // this read reaches the caller.
        Inventory currentInv = getDispenserInventory();
        new Thread(() -> {
            try {
                setDispenserInventoryRequest(currentInv.toJson());
            } catch (Exception ex) {
                MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to V8 clear cassettes", ex);
            }
        }).start();
        return serverResponse;
    }

    /**
     * A request to set the dispenser inventory on the master server.
     *
     * @param inv the dispenser inventory
     */
    public void setDispenserInventoryRequest(JsonArray inv) {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Setting dispenser inventory!");
        try {
            ServerConnection masterServer = new ServerConnection();
            // A missing ATM_MACHINE_ID makes the builder throw on the null value. The catch below
            // logs it, so this method never throws.
            JsonObject serverResponse = masterServer.submitV9Request(Json.createObjectBuilder()
                    .add("machine_id", System.getenv("ATM_MACHINE_ID"))
                    .add("type", "absolute")
                    .add("inventory", inv)
                    .add("tr_secret", PasswordUtil.getTRKey())
                    .build(), "v9/tr/set_dispenser_inventory");
            MultiLogger.log(MultiLoggerLevel.DEBUG, "\nServer response: " + serverResponse);
        } catch (Exception ex) {
            MultiLogger.log(MultiLoggerLevel.SEVERE, "Unable to send set_dispenser_inventory request - " + ex);
        }
    }

    /**
     * Send a request to the server to enable the denomination lock
     *
     * @return the server's response
     */
    public JsonObject requestEnableDenomLock() {
        // Null is returned when the request throws.
        JsonObject serverResponse = null;

        EnableDenominationLockRequest edlReq = new EnableDenominationLockRequest();
        try {
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(edlReq.compileRequest(), edlReq.getEndpointString());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestEnableDenomLock()", e);
        }
        return serverResponse;
    }

}
