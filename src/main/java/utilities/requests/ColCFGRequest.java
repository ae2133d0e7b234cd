package utilities.requests;

public class ColCFGRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/input_range";

    /**
     * Adds no fields; the request carries only the base fields.
     */
    public ColCFGRequest(String field) {
        super(ENDPOINT);
    }
}
