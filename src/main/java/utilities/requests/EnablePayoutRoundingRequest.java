/*
 * Sends tr/enable_payoutrounding with no fields of its own; DisablePayoutRoundingRequest sends the
 * matching disable endpoint.
 */
package utilities.requests;

public class EnablePayoutRoundingRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/enable_payoutrounding";

    public EnablePayoutRoundingRequest() {
        super(ENDPOINT);
    }
}
