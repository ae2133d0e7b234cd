/*
 * Logs one redemption to the TMS with its code, fiat amount, status and result. A photo ID is
 * optional, and the bills paid from each cassette can be added after construction.
 */
package utilities.requests;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.annotation.Nullable;
import javax.json.Json;
import javax.json.JsonObject;

public class LogRedemptionEventRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/log_event";

    public LogRedemptionEventRequest(String code, String fiat, String status, String result, @Nullable String codeType) {
        super(ENDPOINT);
        addField(new Pair<>("Code", code));
        addField(new Pair<>("Fiat", fiat));
        addField(new Pair<>("Status", status));
        addField(new Pair<>("Result", result));
        // May be null; the pair is added either way.
        addField(new Pair<>("Code Type", codeType));
    }

    public LogRedemptionEventRequest(String code, String fiat, String status, String result, String photoUuid, @Nullable String codeType) {
        this(code, fiat, status, result, codeType);
        addField(new Pair<>("Photo ID", photoUuid));
    }

    /**
     * Adds the bills paid from each cassette, one {Cassette, Denomination, Quantity} object for
     * each row of {denomination, quantity}.
     */
    public void addCassettes(int[][] rule) {
        List<JsonObject> cassettes = new ArrayList<>();
        for (int i = 0; i < rule.length; i++) {
            // Cassettes are numbered by row, starting at 1. For example, {{20, 3}, {50, 1}} gives
            // cassette 1 with Denomination 20 and Quantity 3, then cassette 2 with Denomination 50
            // and Quantity 1. Each row needs at least two entries.
            cassettes.add(Json.createObjectBuilder().add("Cassette", i + 1)
                    .add("Denomination", rule[i][0]).add("Quantity", rule[i][1]).build());
        }
        // Each call appends another "Cassettes" field rather than replacing the earlier one.
        addField(new Pair<>("Cassettes", cassettes));
    }
}
