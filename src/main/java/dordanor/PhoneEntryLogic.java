package dordanor;

import java.security.SecureRandom;

import javax.json.JsonObject;
import javax.json.JsonValue;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.IdentityRequest;
import utilities.requests.PhoneValidationRequest;
import utilities.requests.TXIDRequest;
import utilities.requests.TwilioVerifySendRequest;

/**
 * Handles requesting Phone Validation from the Server.
 *
 * @see ServerConnection
 */
public class PhoneEntryLogic {
    /* Global Operational Fields */
    private ServerConnection serverConnection;

    /**
     * Constructor generates an instance of this Logic Controller.
     */
    public PhoneEntryLogic(ServerConnection serverConnection) {
        this.serverConnection = serverConnection;
    }

    /**
     * Method is used to communicate with the Server for Phone Validation; is built and sent
     *     via the Request Package.
     *
     * @param phoneNumber Requested Phone Number to be validated
     * @return The Server's response to the Phone Validation request
     */
    public JsonObject requestPV(String phoneNumber) {
        // Starts as the empty JSON object, which is returned if the request throws. Callers get an
        // empty object rather than null.
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        PhoneValidationRequest pvReq = new PhoneValidationRequest(phoneNumber);

        try {
            serverResponse = this.serverConnection.submitV9Request(
                    pvReq.compileRequest(),
                    pvReq.getEndpointString()
            );
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestPV()", ex);
        }

        return serverResponse;
    }

    /**
     * Method is used to communicate with the Server to request the customer's Identity; is built
     *     and sent via the Request Package.
     *
     * @param pn Phone number
     * @return The Server's response to the Identity request
     */
    public JsonObject requestIdentity(String pn) {
        // As in requestPV, failure yields the empty object.
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        IdentityRequest iReq = new IdentityRequest(pn);

        try {
            serverResponse = this.serverConnection.submitV9Request(
                    iReq.compileRequest(),
                    iReq.getEndpointString()
            );
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestIdentity()", ex);
        }

        return serverResponse;
    }

    /**
     * Method is used to send a TXID request to the Server; is built and sent via the Request Package.
     *
     * @return The Server's response to the TXID request
     */
    public JsonObject getNewTXID(String id) {
        // As in requestPV, failure yields the empty object.
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        TXIDRequest txidReq = new TXIDRequest(id);

        try {
            serverResponse = this.serverConnection.submitV9Request(
                    txidReq.compileRequest(),
                    txidReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on getNewTxid()", ex);
        }

        return serverResponse;
    }

    /**
     * Method is used to ask the server to send a verification code to the phone number.
     *
     * @return The Server's response to the send code request.
     */
    public JsonObject sendTwilioVerificationCode(String phoneNumber) {
        JsonObject serverRes = JsonValue.EMPTY_JSON_OBJECT;
        TwilioVerifySendRequest treq = new TwilioVerifySendRequest(phoneNumber);
        try {
            // Unlike the other requests here, this one uses a fresh default connection instead of
            // the stored one.
            ServerConnection temp = new ServerConnection();
            serverRes = temp.submitV9Request(treq.compileRequest(), treq.getEndpointString());
        } catch (Exception ex) {
            // Logs the exception's own message as the text, and that message may be null.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, ex.getMessage(), ex);
        }
        return serverRes;
    }

    /**
     * Generates a five digit code, which is used for validating customer phone numbers.
     *
     * @return Randomly generated five digit code
     */
    public int generateVerificationCode() {
        // SecureRandom, so codes cannot be predicted from earlier ones.
        SecureRandom rand = new SecureRandom();
        // nextInt(90000) gives 0 to 89999. Adding 10000 gives 10000 to 99999, always five digits.
        return rand.nextInt((99999 - 10000) + 1) + 10000;
    }
}
