package utilities.requests;

import java.util.Vector;

import javafx.util.Pair;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;

/**
 * A request to the local ticket server (TMS) or another local service. Unlike FGCryptoRequest it
 * adds no fields of its own: it carries just the fields added to it.
 */
public class FGTMSRequest {

    // The endpoint, relative (no leading "/").
    private final String endpoint;

    /**
     * Fields in the order they were added; public, so callers and subclasses may read it directly.
     */
    public final Vector<Pair<String, ?>> content = new Vector<>(1, 1);

    public FGTMSRequest(String endpoint) {
        this.endpoint = endpoint;
    }

    public <T> void addField(Pair<String, T> field) {
        content.add(field);
    }

    public javax.json.JsonObject compileRequest() {
        // The raw array type lets fields of any value type go to collateFields.
        Pair<String, Object>[] arrayOfPairs = content.toArray(new Pair[0]);
        javax.json.JsonObject cReq = FileHandler.collateFields(arrayOfPairs);
        // Only a field named exactly "Base64" skips the debug log; every other request is logged
        // with secrets stripped.
        if (!cReq.containsKey("Base64")) {
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Compiled Request: " + FileHandler.collateFieldsLogStripSecrets(arrayOfPairs));
        }
        return cReq;
    }

    public String getEndpointString() {
        return endpoint;
    }
}
