package utilities.requests;

/**
 * A request to the Diddyware hardware service. Its info, scan and dispense endpoints sit in the
 * service's "api/" folder, where ServerConnection.submitRequest posts; "../x" endpoints sit above it.
 */
public class FGDiddywareRequest extends FGTMSRequest {

    /**
     * Adds nothing to FGTMSRequest; the type alone marks the target service.
     */
    public FGDiddywareRequest(String endpoint) {
        super(endpoint);
    }
}
