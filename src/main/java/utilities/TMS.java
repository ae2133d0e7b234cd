/*
 * Gives one method per ticket-server call. Each method builds an FGTMSRequest, or a
 * DisableDenominationLockRequest, for its endpoint and adds any fields. It then hands the request
 * to send, which posts it through the single shared ServerConnection. The getters turn the reply
 * into plain values and pick a default when a key is missing.
 */
package utilities;

import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.util.Pair;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

import utilities.requests.DisableDenominationLockRequest;
import utilities.requests.FGTMSRequest;

/**
 * Client of the local ticket-management server (TMS) on localhost:8000. Failures give the safe
 * answer (null, false, nothing) rather than an exception.
 */
public final class TMS {

    private static final TMS INSTANCE = new TMS();
    private final ServerConnection tms = new ServerConnection("localhost", 8000);

    private TMS() {}

    public static TMS getInstance() {
        return INSTANCE;
    }

    public String getPIN() {
        JsonObject res = send(new FGTMSRequest("tr/get_pin"));
        // A reply without "PIN" gives null, and so does the empty object that send returns on
        // failure.
        return res.containsKey("PIN") ? res.getString("PIN") : null;
    }

    public String getVersion() {
        return send(new FGTMSRequest("tr/get_version")).getString("Version");
    }

    public void finishCode(String code) {
        FGTMSRequest req = new FGTMSRequest("tr/finish_code");
        req.addField(new Pair<>("Code", code));
        send(req);
    }

    public JsonArray getAllTrEvents() {
        JsonObject res = send(new FGTMSRequest("tr/get_all_events"));
        return res.containsKey("Events") ? res.getJsonArray("Events") : JsonValue.EMPTY_JSON_ARRAY;
    }

    public void setRejectedBills(int[] bills) {
        FGTMSRequest req = new FGTMSRequest("tr/set_rejected_bills");
        // The ints are boxed into a list so they go out as a JSON array: {1, 0, 2} is sent as
        // "Rejected Bills": [1, 0, 2].
        req.addField(new Pair<>("Rejected Bills", Arrays.stream(bills).boxed().collect(Collectors.toList())));
        send(req);
    }

    public int[] getRejectedBills() {
        JsonObject res = send(new FGTMSRequest("tr/get_rejected_bills"));
        if (!res.containsKey("Rejected Bills")) {
            // With no key, which includes a failed request, the result is three zero counts.
            return new int[3];
        }
        return res.getJsonArray("Rejected Bills").getValuesAs(javax.json.JsonNumber.class).stream()
                .mapToInt(javax.json.JsonNumber::intValue).toArray();
    }

    public void resetDatabase() {
        send(new FGTMSRequest("tr/reset_database"));
    }

    public boolean showScanHere() {
        // A missing "Status" defaults to "" and gives false, as does any value other than "true"
        // in any letter case.
        return send(new FGTMSRequest("tr/get_scanhere")).getString("Status", "").equalsIgnoreCase("true");
    }

    public void disableDenomLock() {
        send(new DisableDenominationLockRequest());
    }

    /**
     * Compiles the fields to JSON and posts them to the request's endpoint. Any exception is
     * logged and turned into an empty object, so the getters fall back to their defaults.
     */
    private JsonObject send(FGTMSRequest req) {
        try {
            return tms.submitRequest(req.compileRequest(), req.getEndpointString());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "TMS request " + req.getEndpointString() + " failed", e);
            return Json.createObjectBuilder().build();
        }
    }
}
