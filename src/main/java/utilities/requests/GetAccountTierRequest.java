/*
 * Asks for the account tier of one identity, sent as "identity_id" beside FGCryptoRequest's own
 * fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class GetAccountTierRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/get_account_tier";

    public GetAccountTierRequest(String identityId) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
    }
}
