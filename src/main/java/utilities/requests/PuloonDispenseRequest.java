/*
 * Asks a Puloon dispenser for bills from one cassette, naming the serial port by its suffix. The
 * keys are lower case, unlike in GopherDispenseRequest.
 */
package utilities.requests;

import javafx.util.Pair;

public class PuloonDispenseRequest extends FGTMSRequest {

    private static final String ENDPOINT = "dispense";

    public PuloonDispenseRequest(int quantity, int cassette, String portSuffix) {
        super(ENDPOINT);
        addField(new Pair<>("amount", quantity));
        addField(new Pair<>("cassette", cassette));
        addField(new Pair<>("port", portSuffix));
    }
}
