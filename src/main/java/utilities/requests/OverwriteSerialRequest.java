/*
 * TMS request that overwrites the stored serial with the one given under "Serial".
 */
package utilities.requests;

import javafx.util.Pair;

public class OverwriteSerialRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/overwrite_serial";

    public OverwriteSerialRequest(String serial) {
        super(ENDPOINT);
        addField(new Pair<>("Serial", serial));
    }
}
