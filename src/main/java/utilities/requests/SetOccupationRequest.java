/*
 * Stores the occupation given for one identity, sent as "identity_id" and "occupation" beside
 * FGCryptoRequest's fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class SetOccupationRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/set_occupation";

    public SetOccupationRequest(String identityId, String occupation) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("occupation", occupation));
    }
}
