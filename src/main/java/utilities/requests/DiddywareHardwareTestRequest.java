/*
 * Builds a hardware test request for a hardware type and port; its endpoint starts with ../,
 * unlike the dispense, info and scan endpoints.
 */
package utilities.requests;

import javafx.util.Pair;

public class DiddywareHardwareTestRequest extends FGDiddywareRequest {

    private static final String ENDPOINT = "../hardware_test";

    public DiddywareHardwareTestRequest(String hardwareType, String port) {
        super(ENDPOINT);
        addField(new Pair<>("hardware_type", hardwareType));
        addField(new Pair<>("port", port));
    }

}
