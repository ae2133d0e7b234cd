/*
 * Sends a raw barcode string with an identity ID to v9/atm/raw_barcode_scan, after the base class
 * has added machine_id and any secret.
 */
package utilities.requests;

import javafx.util.Pair;

public class BarcodeDataRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/raw_barcode_scan";

    public BarcodeDataRequest(String id, String bc) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id",id));
        addField(new Pair<>("barcode_string",bc));
    }
}
