/*
 * Sends tr/enable_denomlock with no fields of its own; DisableDenominationLockRequest sends the
 * matching disable endpoint.
 */
package utilities.requests;

public class EnableDenominationLockRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/enable_denomlock";

    public EnableDenominationLockRequest() {
        super(ENDPOINT);
    }
}
