/*
 * Request telling the Genmega dispenser how many bills to take from each cassette.
 */
package utilities.requests;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class GenmegaDispenseRequest extends FGTMSRequest {

    private static final String ENDPOINT = "dispenser/dispense";

    /**
     * The bills to take from each cassette, cassette 1 first.
     */
    public GenmegaDispenseRequest(int[] bills) {
        super(ENDPOINT);
        // Boxed into a list so the counts serialise as a JSON array: {2, 0, 1} is sent as
        // "cassettes": [2, 0, 1].
        List<Integer> dispenseList = Arrays.stream(bills).boxed().collect(Collectors.toList());
        addField(new Pair<>("cassettes", dispenseList));
    }
}
