/*
 * Reports whether the bill acceptor is connected and whether the cashbox is inserted, as two
 * booleans beside the machine's own fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class SetAcceptorStatusRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/atm/report_acceptor_status";

    public SetAcceptorStatusRequest(boolean acceptorConnected, boolean cashboxInserted) {
        super(ENDPOINT);
        addField(new Pair<>("acceptor_connected", acceptorConnected));
        addField(new Pair<>("cashbox_inserted", cashboxInserted));
    }
}
