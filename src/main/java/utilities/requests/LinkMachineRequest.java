/*
 * Links this machine to an operator. FGTROnlineRequest adds machine_id and tr_secret, and this
 * request adds "operator_id".
 */
package utilities.requests;

import javafx.util.Pair;

public class LinkMachineRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/link_machine";

    public LinkMachineRequest(String operatorId) {
        super(ENDPOINT);
        addField(new Pair<>("operator_id", operatorId));
    }
}
