package utilities.requests;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.util.Pair;

import javax.json.JsonObject;

public class UploadTrEventRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/upload_tr_events";

    /**
     * Sends the TMS's event objects as one list under "events".
     */
    public UploadTrEventRequest(JsonObject... events) {
        super(ENDPOINT);
        // Copied into an ArrayList; with no events an empty list is still sent.
        addField(new Pair<>("events", new ArrayList<>(Arrays.asList(events))));
    }
}
