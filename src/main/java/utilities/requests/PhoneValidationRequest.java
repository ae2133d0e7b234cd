/*
 * Asks for a phone number to be validated, sent as "phone_number" with FGCryptoRequest's own
 * fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class PhoneValidationRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/phone_validation";

    public PhoneValidationRequest(String phoneNumber) {
        super(ENDPOINT);
        addField(new Pair<>("phone_number", phoneNumber));
    }
}
