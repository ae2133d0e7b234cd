/*
 * Fetches the legal documents from the server once, when the object is built, and keeps them for
 * later reads through getTosConfig.
 */
package dordanor;

import javax.json.JsonObject;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.FGCryptoRequest;

public class TosLogic {

    private ServerConnection serverConnection;

    private JsonObject tosConfig;

    public TosLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
        // Fetched once here; later calls to requestTOS return fresh data but do not replace this
        // cached copy.
        tosConfig = requestTOS();
    }

    public JsonObject requestTOS() {
        // Stays null if the request throws, so getTosConfig can return null.
        JsonObject serverResponse = null;

        FGCryptoRequest tosReq = new FGCryptoRequest("atm/legal_docs");
        try {
            serverResponse = serverConnection.submitV9Request(tosReq.compileRequest(), tosReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestTOS()", ex);
        }

        return serverResponse;
    }

    public JsonObject getTosConfig(){
        return tosConfig;
    }
}
