/*
 * Asks for a number of bills from one cassette, sent as "Quantity" and "Cassette" to the relative
 * "dispense" endpoint.
 */
package utilities.requests;

import javafx.util.Pair;

public class GopherDispenseRequest extends FGTMSRequest {

    private static final String ENDPOINT = "dispense";

    public GopherDispenseRequest(int quantity, int cassette) {
        super(ENDPOINT);
        addField(new Pair<>("Quantity", quantity));
        addField(new Pair<>("Cassette", cassette));
    }
}
