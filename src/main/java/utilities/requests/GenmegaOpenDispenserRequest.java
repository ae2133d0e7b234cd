/*
 * Request that opens the Genmega dispenser and tells it how many cassettes there are, under
 * "n_cassettes".
 */
package utilities.requests;

import javafx.util.Pair;

public class GenmegaOpenDispenserRequest extends FGTMSRequest {

    private static final String ENDPOINT = "dispenser/open";

    public GenmegaOpenDispenserRequest(int nCassettes) {
        super(ENDPOINT);
        addField(new Pair<>("n_cassettes", nCassettes));
    }
}
