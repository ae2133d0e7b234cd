/*
 * Sends a phone number and the code the customer entered for it, so the code can be checked. It is
 * the counterpart of TwilioVerifySendRequest.
 */
package utilities.requests;

import javafx.util.Pair;

public class TwilioVerifyCheckRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/twilio_verify_check";

    public TwilioVerifyCheckRequest(String phoneNumber, String code) {
        super(ENDPOINT);
        addField(new Pair<>("phone_number", phoneNumber));
        addField(new Pair<>("code", code));
    }
}
