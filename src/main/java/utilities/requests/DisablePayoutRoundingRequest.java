/*
 * Sends tr/disable_payoutrounding with no fields of its own; EnablePayoutRoundingRequest sends the
 * matching enable endpoint.
 */
package utilities.requests;

public class DisablePayoutRoundingRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/disable_payoutrounding";

    public DisablePayoutRoundingRequest() {
        super(ENDPOINT);
    }
}
