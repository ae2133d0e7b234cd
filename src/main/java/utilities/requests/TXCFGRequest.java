/*
 * Fetches the transaction configuration for the given mode, sent as "transaction_mode".
 */
package utilities.requests;

import javafx.util.Pair;

public class TXCFGRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/transaction_config";

    public TXCFGRequest(String mode) {
        super(ENDPOINT);
        addField(new Pair<>("transaction_mode", mode));
    }
}
