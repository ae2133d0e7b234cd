package utilities.requests;

import javafx.util.Pair;

import utilities.PasswordUtil;

/**
 * A machine-level request to the master server. It needs no API secret: the machine is known by
 * its machine_id and its TR key.
 */
public class FGTROnlineRequest extends FGTMSRequest {

    public FGTROnlineRequest(String endpoint) {
        super(endpoint);
        // Every machine-level request carries these two fields before its own.
        addField(new Pair<>("machine_id", System.getenv("ATM_MACHINE_ID")));
        addField(new Pair<>("tr_secret", PasswordUtil.getTRKey()));
    }
}
