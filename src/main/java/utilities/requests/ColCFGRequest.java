package utilities.requests;

import javafx.util.Pair;

public class ColCFGRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/input_range";

    /**
     * Asks for the input range of the named field.
     */
    public ColCFGRequest(String field) {
        super(ENDPOINT);
        addField(new Pair<>("field", field));
    }
}
