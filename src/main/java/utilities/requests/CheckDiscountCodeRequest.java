/*
 * Asks v9/atm/check_discount_code to check a discount code for an identity and a transaction ID;
 * the endpoint constant is public, so other code can read it.
 */
package utilities.requests;

import javafx.util.Pair;

public class CheckDiscountCodeRequest extends FGCryptoRequest {

    public static final String ENDPOINT = "v9/atm/check_discount_code";

    public CheckDiscountCodeRequest(String identityId, String discountCode, String txid) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("discount_code",  discountCode));
        addField(new Pair<>("txid", txid));
    }
}
