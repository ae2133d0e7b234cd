/*
 * Requests the machine's pretty name from v9/other/get_machine_pretty_name and carries no fields
 * of its own.
 */
package utilities.requests;

public class CheckPrettyNameRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/get_machine_pretty_name";

    public CheckPrettyNameRequest() {
        super(ENDPOINT);
    }

}
