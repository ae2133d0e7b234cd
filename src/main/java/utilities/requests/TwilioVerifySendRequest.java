/*
 * Asks for a verification code to be sent to a phone number; TwilioVerifyCheckRequest checks the
 * code later.
 */
package utilities.requests;

import javafx.util.Pair;

public class TwilioVerifySendRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/twilio_verify_send";

    public TwilioVerifySendRequest(String phoneNumber) {
        super(ENDPOINT);
        addField(new Pair<>("phone_number", phoneNumber));
    }
}
