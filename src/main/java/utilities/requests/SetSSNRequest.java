/*
 * Sends an identity's SSN under "ssn", together with "identity_id" and FGCryptoRequest's own
 * fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class SetSSNRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/set_ssn";

    public SetSSNRequest(String identityId, String ssn) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("ssn", ssn));
    }
}
