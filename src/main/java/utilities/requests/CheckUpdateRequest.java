/*
 * Asks v9/atm/check_update about updates, sending the running app version from FileHandler and
 * whether the update should be forced.
 */
package utilities.requests;

import javafx.util.Pair;

import utilities.FileHandler;

public class CheckUpdateRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/atm/check_update";

    public CheckUpdateRequest(boolean force) {
        super(ENDPOINT);
        addField(new Pair<>("version", FileHandler.getAppVersion()));
        addField(new Pair<>("force_update",force));
    }

}
