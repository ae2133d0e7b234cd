/*
 * Requests a new transaction ID for one identity, passed as "identity_id".
 */
package utilities.requests;

import javafx.util.Pair;

public class TXIDRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/new_txid";

    public TXIDRequest(String identityId) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
    }
}
