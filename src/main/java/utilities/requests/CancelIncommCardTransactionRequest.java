/*
 * Builds a cancellation request for v9/tr/cancel_incomm_card_transaction that names the
 * transaction by ID and sends its currency code, both as strings.
 */
package utilities.requests;

import javafx.util.Pair;

public class CancelIncommCardTransactionRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/cancel_incomm_card_transaction";

    public CancelIncommCardTransactionRequest(String transaction_id, String currency_code) {
        super(ENDPOINT);
        addField(new Pair<>("transaction_id",transaction_id));
        addField(new Pair<>("currency_code",currency_code));
    }

}
