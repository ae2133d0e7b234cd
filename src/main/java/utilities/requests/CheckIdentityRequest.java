/*
 * Sends one data point for an identity to v9/atm/check_identity_data, along with the machine_id
 * and secret added by the base class.
 */
package utilities.requests;

import javafx.util.Pair;

public class CheckIdentityRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/check_identity_data";

    public CheckIdentityRequest(String identity, String dp) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identity));
        addField(new Pair<>("data_point", dp));
    }
}
