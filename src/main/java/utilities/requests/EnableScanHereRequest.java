/*
 * Sends tr/enable_scanhere with no fields of its own; the endpoint constant is public.
 */
package utilities.requests;

public class EnableScanHereRequest extends FGTMSRequest {

    public static final String ENDPOINT = "tr/enable_scanhere";

    public EnableScanHereRequest() {
        super(ENDPOINT);
    }
}
