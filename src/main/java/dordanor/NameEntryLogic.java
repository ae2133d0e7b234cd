package dordanor;

import javax.json.JsonObject;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.SetNameRequest;

/**
 * Handles requesting name entry from Server.
 *
 * @see ServerConnection
 */
public class NameEntryLogic {
    /* Global Operational Fields */
    private ServerConnection serverConnection;

    /**
     * Constructor generates an instance of this Logic Controller.
     */
    public NameEntryLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Code is used to upload the customer's name for the given Identity.
     *
     * @param identityId ID of the customer's Identity
     * @param firstname First name of the customer
     * @param lastname Last name of the customer
     * @return The Server's response to this upload Name request
     */
    public JsonObject uploadName(String identityId, String firstname, String lastname) {
        // Stays null if the request throws, so callers get null on failure, not an empty object.
        JsonObject serverResponse = null;
        SetNameRequest setNameRequest = new SetNameRequest(identityId, firstname, lastname);

        try {
            serverResponse = serverConnection.submitV9Request(
                    setNameRequest.compileRequest(),
                    setNameRequest.getEndpointString());
        } catch (Exception ex) {
            // The log message carries the identity id and the customer's full name.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on uploadName for " + identityId + " " + firstname + " " + lastname, ex);
        }

        return serverResponse;
    }
}
