/*
 * Sends tr/disable_denomlock with no fields of its own; EnableDenominationLockRequest sends the
 * matching enable endpoint.
 */
package utilities.requests;

public class DisableDenominationLockRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/disable_denomlock";

    public DisableDenominationLockRequest() {
        super(ENDPOINT);
    }
}
