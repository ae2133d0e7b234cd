/*
 * Builds a request for tr/bind_serial with the serial under a capitalized Serial key, unlike the
 * lowercase keys used elsewhere.
 */
package utilities.requests;

import javafx.util.Pair;

public class BindSerialRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/bind_serial";

    public BindSerialRequest(String serial) {
        super(ENDPOINT);
        addField(new Pair<>("Serial", serial));
    }
}
