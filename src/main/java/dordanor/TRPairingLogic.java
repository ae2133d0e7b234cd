package dordanor;

import javax.json.JsonObject;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.BindSerialRequest;
import utilities.requests.FGTMSRequest;
import utilities.requests.OverwriteSerialRequest;
import utilities.requests.UnbindSerialRequest;

/**
 * This class is intended to house
 * the logic needed for pairing/binding
 * device serials.
 */
public class TRPairingLogic {
    private ServerConnection serverConnection;

    /**
     * Every request from this class goes to localhost, port 8000, through the connection made
     * here.
     */
    public TRPairingLogic(ServerConnection serverConnection) {
        this.serverConnection = new ServerConnection("localhost", 8000);
    }

    /**
     * bind a pairing code
     *
     * @param serial the device serial
     * @return server response
     */
    public JsonObject reqBind(String serial) {
        // Each request method here returns null if submitting throws, after logging. Callers must
        // check for null.
        JsonObject serverResponse = null;
        BindSerialRequest req = new BindSerialRequest(serial);
        try {
            serverResponse = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to bind pairing code", ex);
        }
        return serverResponse;
    }

    /**
     * unbind a pairing code
     *
     * @param serial the device serial
     * @return server response
     */
    public JsonObject reqUnbind(String serial) {
        JsonObject serverResponse = null;
        UnbindSerialRequest req = new UnbindSerialRequest(serial);
        try {
            serverResponse = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to unbind pairing code", ex);
        }
        return serverResponse;
    }

    /**
     * wipe all pairing codes
     *
     * @return server response
     */
    public JsonObject reqWipe() {
        JsonObject serverResponse = null;
        // This removes every bound serial, not just one.
        FGTMSRequest req = new FGTMSRequest("tr/wipe_serials");
        try {
            serverResponse = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to wipe pairing codes", ex);
        }
        return serverResponse;
    }

    /**
     * Get all serials currently bound on the server
     *
     * @return All serials bound on the server
     */
    public JsonObject reqSerials() {
        JsonObject res = null;
        FGTMSRequest req = new FGTMSRequest("tr/get_serials");
        try {
            res = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Can't get bound pairing codes from TMS", e);
        }
        return res;
    }

    /**
     * Asks the TMS to overwrite the bound serials with one serial
     *
     * @param serial The serial code that should be contained after this operation
     * @return The response from the TMS
     */
    public JsonObject reqOverwrite(String serial) {
        JsonObject res = null;
        // After this succeeds, the TMS should hold only the given serial.
        OverwriteSerialRequest req = new OverwriteSerialRequest(serial);
        try {
            res = serverConnection.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Can't write new serial", e);
        }
        return res;
    }
}
