/*
 * Sets the machine's display name, sent as "pretty_name" together with machine_id and tr_secret.
 */
package utilities.requests;

import javafx.util.Pair;

public class SetMachineNameRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/set_machine_pretty_name";

    public SetMachineNameRequest(String name) {
        super(ENDPOINT);
        addField(new Pair<>("pretty_name", name));
    }
}
