/*
 * Looks up the identity for a phone number, sent as "phone_number" with FGCryptoRequest's own
 * fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class IdentityRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/identity";

    public IdentityRequest(String phoneNumber) {
        super(ENDPOINT);
        addField(new Pair<>("phone_number", phoneNumber));
    }
}
