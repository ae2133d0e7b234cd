/*
 * Asks for the support phone number, sending only the machine_id and tr_secret fields.
 */
package utilities.requests;

public class SupportPhoneNumberRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/get_support_phone_number";

    public SupportPhoneNumberRequest() {
        super(ENDPOINT);
    }
}
