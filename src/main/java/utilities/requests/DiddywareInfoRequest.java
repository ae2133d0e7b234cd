/*
 * Builds an info request that carries no fields of its own.
 */
package utilities.requests;

public class DiddywareInfoRequest extends FGDiddywareRequest {

    private static final String ENDPOINT = "info";

    public DiddywareInfoRequest() {
        super(ENDPOINT);
    }

}
