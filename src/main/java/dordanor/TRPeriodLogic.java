package dordanor;

import javax.json.JsonObject;

import main.Main;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.FGTMSRequest;
import utilities.requests.GetPeriodEventsRequest;

/**
 * This class is intended to house
 * the logic needed to handle period close for a TR terminal.
 */
public class TRPeriodLogic {
    private ServerConnection serverConnection;

    public TRPeriodLogic(ServerConnection serverConnection) {
        // Requests go to localhost, port 8000, through the connection made here.
        this.serverConnection = new ServerConnection("localhost", 8000);
    }

    /**
     * Compile and send a request to the servlet requesting the events for the given period
     *
     * @param period the period to resolve
     * @return the period event response from the server
     */
    public JsonObject requestPeriodEvents(int period) {
        // Null is returned when the request throws.
        JsonObject serverResponse = null;
        GetPeriodEventsRequest peReq = new GetPeriodEventsRequest(period);
        try {
            serverResponse = serverConnection.submitRequest(peReq.compileRequest(), peReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to receive period events", ex);
        }
        return serverResponse;
    }

    /**
     * send a request to the server to reset the time period
     *
     * @return the server's response
     */
    public JsonObject requestNewPeriod() {
        JsonObject serverResponse = null;

        // Null is returned when the request throws, after logging.
        FGTMSRequest npReq = new FGTMSRequest("new_period");
        try {
            serverResponse = serverConnection.submitRequest(npReq.compileRequest(), npReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to request new period", ex);
        }
        return serverResponse;
    }

    /**
     * compile and send a request to the server to clear a TR machine's cassettes
     */
    public JsonObject clearCassettes() {
        JsonObject serverResponse = null;
        FGTMSRequest ccReq = new FGTMSRequest("tr/reset_dispenser_inventory");
        try {
            // The master-server reset is tried only after the local reset succeeds. Its outcome
            // does not affect the returned local response.
            serverResponse = serverConnection.submitRequest(ccReq.compileRequest(), ccReq.getEndpointString());
            try {
                ServerConnection masterServer = new ServerConnection(Main.SERVER_IP, Main.PORT);
                // The same request body goes to the master server under the "api/" path prefix.
                masterServer.submitRequest(ccReq.compileRequest(), "api/tr/reset_dispenser_inventory");
            } catch (Exception e) {
            }
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to clear cassettes", ex);
        }
        return serverResponse;
    }
}
