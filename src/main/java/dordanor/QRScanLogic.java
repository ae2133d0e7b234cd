package dordanor;

import javax.json.JsonObject;
import javax.json.JsonValue;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.WalletValidationRequest;

/**
 * Logic to get the validation of a customer-scanned cryptocurrency wallet address.
 *
 * @see ServerConnection
 */
public class QRScanLogic {
    /* Global Operational Fields */
    private ServerConnection serverConnection;

    /**
     * Constructor generates an instance of this Logic Controller.
     */
    public QRScanLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Method is used to communicate with the Server to validate the customer's scanned wallet address;
     *     is built and sent via the Request Package. Returns an empty object if the request fails.
     *
     * @param wallet Customer's cryptocurrency wallet
     * @return The Server's response to the wallet validation request
     */
    public JsonObject requestWalletValidation(String wallet) {
        // Returned unchanged if the request throws, so failure shows as an empty object rather
        // than null.
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        // Crypto and identity are read from the current session when this is called. The session
        // must already hold an identity, since its id is read here, outside the try.
        WalletValidationRequest wvReq = new WalletValidationRequest(
                wallet,
                FileHandler.getCurrentSession().getCrypto(),
                FileHandler.getCurrentSession().getIdentityObj().getIdentityId());

        try {
            serverResponse = this.serverConnection.submitV9Request(
                    wvReq.compileRequest(),
                    wvReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on requestWalletValidation()", ex);
        }

        return serverResponse;
    }
}
