/*
 * Uploads a Base64 machine photo under its "photo_id", together with the machine_id and tr_secret
 * fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class UploadMachinePhotoRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/upload_machine_photo";

    public UploadMachinePhotoRequest(String base64, String photoUuid) {
        super(ENDPOINT);
        addField(new Pair<>("base64", base64));
        addField(new Pair<>("photo_id", photoUuid));
    }
}
