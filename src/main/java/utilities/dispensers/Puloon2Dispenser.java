/*
 * Drives a two-cassette dispenser through a local service at localhost port 8081 instead of
 * talking to the hardware directly. Both dispense paths build a GopherDispenseRequest, submit it
 * through a new ServerConnection and log the JSON reply. dispense turns the reply into a
 * DispenseResult, while gopherDispense returns the reply as it is.
 */
package utilities.dispensers;

import java.io.IOException;
import java.util.List;

import javax.json.JsonObject;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.GopherDispenseRequest;

public class Puloon2Dispenser implements DispenserInterface {
    @Override
    public List<DispenseResult> optimizedDispense(int[] bills) throws IOException {
        // Logs at SEVERE and returns null, so this class serves only per-cassette dispense calls.
        MultiLogger.log(MultiLoggerLevel.SEVERE, "optimizedDispense was called for Puloon2Dispenser, this should NEVER EVER happen");
        return null;
    }

    @Override
    public DispenseResult dispense(int cassette, int quantity){
        ServerConnection temp = new ServerConnection("localhost", 8081);
        GopherDispenseRequest gopherDispenseRequest = new GopherDispenseRequest(quantity, cassette);
        JsonObject res = temp.submitRequest(gopherDispenseRequest.compileRequest(), gopherDispenseRequest.getEndpointString());
        MultiLogger.log(MultiLoggerLevel.DEBUG, "GGGopher Dispenser Result: " + res.toString());
        // The error check searches the whole reply text, not just Status. The count is then read
        // after the first colon of Status, so a Status of "ERROR:3" reports 3 bills dispensed.
        // Rejected bills are never reported.
        if (res.toString().contains("ERROR")){
            return new DispenseResult(Integer.parseInt(res.getString("Status").split(":")[1]), 0, DispenseResult.Status.ERROR);
        }
        // A Status that mentions Success counts as the full requested quantity. Any other reply
        // falls through to NO_OP with zero bills.
        if (res.getString("Status").contains("Success")){return new DispenseResult(quantity, 0, DispenseResult.Status.SUCCESS);}
        return new DispenseResult(0, 0, DispenseResult.Status.NO_OP);
    }

    @Override
    public int getMaxBillsPerDispense() {
        return 60;
    }

    @Override
    public int getNumberOfCassettes() {
        return 2;
    }

    /**
     * Sends the same request as dispense but does not interpret the reply, so the caller must
     * parse its status.
     */
    public JsonObject gopherDispense(int quantity, int cassette) {
        ServerConnection temp = new ServerConnection("localhost", 8081);
        GopherDispenseRequest gopherDispenseRequest = new GopherDispenseRequest(quantity, cassette);
        JsonObject res = temp.submitRequest(gopherDispenseRequest.compileRequest(), gopherDispenseRequest.getEndpointString());
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Gopher Dispenser Result: " + res.toString());
        return res;
    }
}
