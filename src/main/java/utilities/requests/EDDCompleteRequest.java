/*
 * Asks v9/atm/check_edd_submission_status about submission status for the given identity ID, sent
 * as identity_id.
 */
package utilities.requests;

import javafx.util.Pair;

public class EDDCompleteRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/check_edd_submission_status";

    public EDDCompleteRequest(String idid) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", idid));
    }
}
