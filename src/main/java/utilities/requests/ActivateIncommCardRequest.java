/*
 * Builds an activation request for v9/tr/activate_incomm_card that sends amount, code and currency
 * code as strings, under keys matching the parameter names.
 */
package utilities.requests;

import javafx.util.Pair;

public class ActivateIncommCardRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/activate_incomm_card";

    public ActivateIncommCardRequest(String amount, String code, String currency_code) {
        super(ENDPOINT);
        addField(new Pair<>("amount",amount));
        addField(new Pair<>("code",code));
        addField(new Pair<>("currency_code",currency_code));
    }

}
