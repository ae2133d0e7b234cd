/*
 * TMS request that unbinds the serial given under "Serial"; OverwriteSerialRequest replaces it
 * instead.
 */
package utilities.requests;

import javafx.util.Pair;

public class UnbindSerialRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/unbind_serial";

    public UnbindSerialRequest(String serial) {
        super(ENDPOINT);
        addField(new Pair<>("Serial", serial));
    }
}
