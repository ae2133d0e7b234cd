/*
 * Builds a scan request that carries no fields of its own.
 */
package utilities.requests;

public class DiddywareScanRequest extends FGDiddywareRequest {

    private static final String ENDPOINT = "scan";

    public DiddywareScanRequest(){
        super(ENDPOINT);
    }

}
