/*
 * Checks a wallet address for a given cryptocurrency on behalf of one identity, sending all three
 * values as strings.
 */
package utilities.requests;

import javafx.util.Pair;

public class WalletValidationRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/wallet_validation";

    public WalletValidationRequest(String walletAddress, String crypto, String identityId) {
        super(ENDPOINT);
        addField(new Pair<>("wallet_address", walletAddress));
        addField(new Pair<>("crypto", crypto));
        addField(new Pair<>("identity_id", identityId));
    }
}
