/*
 * Registers this machine by MAC address, on top of the machine_id and tr_secret that
 * FGTROnlineRequest adds. allowRecycle is sent as the boolean "recycle".
 */
package utilities.requests;

import javafx.util.Pair;

public class RegisterMachineRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/security/register_machine";

    public RegisterMachineRequest(String macAddress, boolean allowRecycle) {
        super(ENDPOINT);
        addField(new Pair<>("mac_address", macAddress));
        addField(new Pair<>("recycle", allowRecycle));
    }
}
