/*
 * Builds a request for v9/other/add_to_cashbox with a bill count and a fiat total, both boxed
 * Integers added as given without checks.
 */
package utilities.requests;

import javafx.util.Pair;

public class AddToCashboxRequest extends FGTROnlineRequest {
    private static final String ENDPOINT = "v9/other/add_to_cashbox";

    public AddToCashboxRequest(Integer bill_count, Integer fiat_total) {
        super(ENDPOINT);
        addField(new Pair<>("bill_count",bill_count));
        addField(new Pair<>("fiat_total", fiat_total));
    }
}
