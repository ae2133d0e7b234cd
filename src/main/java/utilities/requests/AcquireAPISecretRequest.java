/*
 * Builds a request for v9/security/acquire_api_secret that sends the given machine ID under the
 * identifier key.
 */
package utilities.requests;

import javafx.util.Pair;

public class AcquireAPISecretRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/security/acquire_api_secret";

    public AcquireAPISecretRequest(String machineID) {
        super(ENDPOINT);
        addField(new Pair<>("identifier", machineID));
    }
}
