/*
 * Drives a cash dispenser through a local server connection: each call builds a request from a
 * bills-per-cassette array and the first configured dispenser's model and port, submits it, and
 * turns the JSON reply into DispenseResult objects. optimizedDispense returns one result per
 * cassette for a multi-cassette dispense, while dispense fills one cassette slot and returns only
 * that cassette's result. Both return null when no dispenser is configured, and both report ERROR
 * when the reply lacks a true "success" flag or a "dispense_result" holding "cassetteResults".
 */
package utilities.dispensers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.json.JsonObject;

import utilities.ConfigManager;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.DiddywareDispenseRequest;

public class DiddywareDispenser implements DispenserInterface{

    /**
     * Every request from this instance goes through this one connection, created with the object
     * against a fixed local host and port.
     */
    private ServerConnection sc = new ServerConnection("localhost",6969);
    /**
     * Sizes the request array in dispense and bounds the per-cassette result loops; only ever set
     * here.
     */
    private int nCassettes = 3;

    @Override
    public int getMaxBillsPerDispense() {
        // A fixed limit reported to callers; nothing in this class checks requests against it.
        return 30;
    }

    @Override
    public int getNumberOfCassettes() {
        return nCassettes;
    }

    @Override
    public List<DispenseResult> optimizedDispense(int[] bills){
        MultiLogger.log(MultiLoggerLevel.INFO, "diddyware bills: " + Arrays.toString(bills));
        //try to get dispenser from config
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        // Only the first configured dispenser is used below; with none configured the method
        // returns null instead of a list, so callers must check for null.
        if (dispensers == null || dispensers.isEmpty()) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "No dispensers configured in ConfigManager");
            return null;
        }
        // bills[i] is the count for cassette i+1, the same mapping the result loop uses when it
        // reads entry cassette-1.
        DiddywareDispenseRequest req = new DiddywareDispenseRequest(bills, dispensers.get(0).getModel(), dispensers.get(0).getPort());
        JsonObject response = sc.submitRequestDiddyware(req.compileRequest(), req.getEndpointString());

        MultiLogger.log(MultiLoggerLevel.DEBUG, "Diddyware dispense response: " + response);
        List<DispenseResult> results = new ArrayList<>();

        // A missing or false "success" flag still yields one entry per cassette, e.g. three
        // ERROR(0,0) results for three cassettes.
        if (!response.containsKey("success") || !response.getBoolean("success")) {        
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: Unknown error");
            for (int cassette = 1; cassette <= nCassettes; cassette++) {
                results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
            }
            return results;
        }

        // Success alone is not enough; the per-cassette array must exist before the loop below
        // indexes into it.
        if (!response.containsKey("dispense_result") || !response.getJsonObject("dispense_result").containsKey("cassetteResults")) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: Unknown error");
            for (int cassette = 1; cassette <= nCassettes; cassette++) {
                results.add(new DispenseResult(0, 0, DispenseResult.Status.ERROR));
            }
            return results;
        }
        
        JsonObject cassetteResults = response.getJsonObject("dispense_result");
        // Cassette n reads entry n-1 of "cassetteResults", so the reply must hold at least
        // nCassettes entries in cassette order.
        for (int cassette = 1; cassette <= nCassettes; cassette++) {
            int dispensed = cassetteResults.getJsonArray("cassetteResults").getJsonObject(cassette-1).getInt("dispensedCount");
            int rejected = cassetteResults.getJsonArray("cassetteResults").getJsonObject(cassette-1).getInt("rejectedCount");
            MultiLogger.log(MultiLoggerLevel.INFO, "Diddyware Dispensed " + dispensed + " bills from cassette " + cassette + " with " + rejected + " rejections");

            
            // An "errorMessage" marks every cassette ERROR but keeps the reported counts, so
            // partial dispenses are still counted; e.g. 5 dispensed and 1 rejected with a message
            // gives ERROR(5,1).
            if (!response.getJsonObject("dispense_result").containsKey("errorMessage")) {
                results.add(new DispenseResult(dispensed, rejected, DispenseResult.Status.SUCCESS));
            } else {
                if (response.getJsonObject("dispense_result").containsKey("errorMessage")) {
                    MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: " + response.getJsonObject("dispense_result").getString("errorMessage"));
                    results.add(new DispenseResult(dispensed, rejected, DispenseResult.Status.ERROR));
                }
                
            }
        }
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Genmega dispense results: " + results.toString());
        return results;
    }

    @Override
    public DispenseResult dispense(int cassette, int quantity){
        // Only the requested slot is non-zero; cassette is 1-based, so cassette 2 with quantity 10
        // and three cassettes gives [0,10,0], and a cassette outside 1..nCassettes throws
        // ArrayIndexOutOfBoundsException.
        int bills[] = new int[nCassettes];
        bills[cassette - 1] = quantity;
        MultiLogger.log(MultiLoggerLevel.INFO, "diddyware bills: " + Arrays.toString(bills));
        //try to get dispenser from config
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        if (dispensers == null || dispensers.isEmpty()) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "No dispensers configured in ConfigManager");
            return null;
        }
        DiddywareDispenseRequest req = new DiddywareDispenseRequest(bills, dispensers.get(0).getModel(), dispensers.get(0).getPort());
        JsonObject response = sc.submitRequestDiddyware(req.compileRequest(), req.getEndpointString());

        MultiLogger.log(MultiLoggerLevel.DEBUG, "Diddyware dispense response: " + response);
        if (response.containsKey("success") && response.getBoolean("success")) {
            // A successful reply still counts as failed without "cassetteResults" or with an
            // "errorMessage".
            if (!response.containsKey("dispense_result") || !response.getJsonObject("dispense_result").containsKey("cassetteResults") || response.getJsonObject("dispense_result").containsKey("errorMessage")) {
                // The logged reason is chosen in order: errorMessage, then top-level "error", then
                // unknown; each gives ERROR(0,0), dropping any counts, unlike optimizedDispense.
                if (response.containsKey("dispense_result") && response.getJsonObject("dispense_result").containsKey("errorMessage")) {
                    MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: " + response.getJsonObject("dispense_result").getString("errorMessage"));
                    return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
                }
                if (response.containsKey("error")) {
                    MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: " + response.getString("error"));
                    return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
                }

                MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: Unknown error");
                return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
            }
            JsonObject cassetteResults = response.getJsonObject("dispense_result");
            // Only the requested cassette's entry is read; other cassettes' entries are ignored.
            int dispensed = cassetteResults.getJsonArray("cassetteResults").getJsonObject(cassette-1).getInt("dispensedCount");
            int rejected = cassetteResults.getJsonArray("cassetteResults").getJsonObject(cassette-1).getInt("rejectedCount");
            MultiLogger.log(MultiLoggerLevel.INFO, "Diddyware Dispensed " + dispensed + " bills from cassette " + cassette + " with " + rejected + " rejections");

            return new DispenseResult(dispensed, rejected, DispenseResult.Status.SUCCESS);
        }
        // An unsuccessful reply uses the same reason order as the success branch's failure case.
        if (response.containsKey("dispense_result") && response.getJsonObject("dispense_result").containsKey("errorMessage")) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: " + response.getJsonObject("dispense_result").getString("errorMessage"));
            return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
        }
        if (response.containsKey("error")) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: " + response.getString("error"));
            return new DispenseResult(0, 0, DispenseResult.Status.ERROR);
        }
        MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Diddyware Error dispensing bills: Unknown error");
        return new DispenseResult(0, 0, DispenseResult.Status.ERROR);


    }
}
