/*
 * TMS request for the payout rounding setting, sent with no fields.
 */
package utilities.requests;

public class GetPayoutRoundingRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/get_payoutrounding";

    public GetPayoutRoundingRequest() {
        super(ENDPOINT);
    }
}
