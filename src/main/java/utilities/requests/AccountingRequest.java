/*
 * Builds an accounting request for v9/tr/accounting that sends the given JSON objects as a list
 * under the reports key.
 */
package utilities.requests;

import java.util.List;

import javafx.util.Pair;

import javax.json.JsonObject;

public class AccountingRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/accounting";

    public AccountingRequest(List<JsonObject> reports) {
        super(ENDPOINT);
        addField(new Pair<>("reports", reports));
    }
}
