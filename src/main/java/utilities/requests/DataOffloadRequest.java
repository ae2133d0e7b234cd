/*
 * Reports a buy transaction to v9/atm/data_offload_buy: identity, transaction ID, bills inserted,
 * wallet, crypto and amount, the fees, the mode, and the error and cancelled flags.
 */
package utilities.requests;

import javafx.util.Pair;

public class DataOffloadRequest extends FGCryptoRequest {
    private static final String ENDPOINT = "v9/atm/data_offload_buy";

    public DataOffloadRequest(String id, String txid, String bills, String wallet, String crypto, Double cryptoPurchased, double fm, double fo, double ft, String mode, boolean err, boolean can) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", id));
        addField(new Pair<>("txid", txid));
        // bills arrives as text and is parsed here, so a null or non-numeric value such as "12a"
        // throws NumberFormatException before any later field is added.
        addField(new Pair<>("bills_inserted",Integer.parseInt(bills)));
        addField(new Pair<>("wallet_address", wallet));
        addField(new Pair<>("crypto", crypto));
        addField(new Pair<>("crypto_purchased", cryptoPurchased));
        addField(new Pair<>("fee_minimum",fm));
        // No parameter feeds fee_network, so it is always sent as 0.0.
        addField(new Pair<>("fee_network",0.0));
        addField(new Pair<>("fee_operator",fo));
        addField(new Pair<>("fee_total",ft));
        addField(new Pair<>("transaction_mode",mode));
        addField(new Pair<>("error",err));
        addField(new Pair<>("cancelled",can));
    }
}
