/*
 * Asks for purchased crypto to go to a wallet. It sends the identity, the address, the crypto
 * amount as a string, the fiat entered as an integer, the currency and the txid.
 */
package utilities.requests;

import javafx.util.Pair;

public class WithdrawRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/withdraw";

    public WithdrawRequest(String identityId, String walletAddress, String cryptoPurchased, int fiatEntered, String crypto, String txid) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("wallet_address", walletAddress));
        addField(new Pair<>("crypto_purchased", cryptoPurchased));
        addField(new Pair<>("fiat_entered", fiatEntered));
        addField(new Pair<>("crypto", crypto));
        addField(new Pair<>("txid", txid));
    }
}
