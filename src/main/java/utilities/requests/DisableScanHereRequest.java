/*
 * Sends tr/disable_scanhere with no fields of its own; the endpoint constant is public.
 */
package utilities.requests;

public class DisableScanHereRequest extends FGTMSRequest {

    public static final String ENDPOINT = "tr/disable_scanhere";

    public DisableScanHereRequest() {
        super(ENDPOINT);
    }
}
