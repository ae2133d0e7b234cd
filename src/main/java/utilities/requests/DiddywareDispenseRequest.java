/*
 * Builds a dispense request. The int array becomes a boxed List<Integer> under cassettes, so {2,
 * 0, 1} is sent as [2, 0, 1], and the dispenser type and port are added with it.
 */
package utilities.requests;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import javafx.util.Pair;

public class DiddywareDispenseRequest extends FGDiddywareRequest {

    private static final String ENDPOINT = "dispense";

    public DiddywareDispenseRequest(int[] itemsToDispense, String dispenserType, String port) {
        super(ENDPOINT);
        List<Integer> dispenseList = Arrays.stream(itemsToDispense).boxed().collect(Collectors.toList());
        addField(new Pair<>("cassettes", dispenseList));
        addField(new Pair<>("dispenser_type", dispenserType));
        addField(new Pair<>("port", port));
    }
}
