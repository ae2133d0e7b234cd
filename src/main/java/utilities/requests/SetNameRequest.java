/*
 * Stores a customer's first and last name for one identity, sent as "identity_id", "first_name"
 * and "last_name".
 */
package utilities.requests;

import javafx.util.Pair;

public class SetNameRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/set_name";

    public SetNameRequest(String identityId, String firstName, String lastName) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("first_name", firstName));
        addField(new Pair<>("last_name", lastName));
    }
}
