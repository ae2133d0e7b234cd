/*
 * Asks the TMS whether a code is valid, with the code sent under "Code".
 */
package utilities.requests;

import javafx.util.Pair;

public class TRCValidationRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/validate_code";

    public TRCValidationRequest(String code) {
        super(ENDPOINT);
        addField(new Pair<>("Code", code));
    }
}
