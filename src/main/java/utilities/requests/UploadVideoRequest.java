/*
 * Uploads one camera's video file with the camera name and the file name, beside the machine's own
 * fields.
 */
package utilities.requests;

import java.util.Base64;

import javafx.util.Pair;

public class UploadVideoRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/upload_video";

    /**
     * The video bytes travel Base64-encoded under "base64".
     */
    public UploadVideoRequest(String cameraName, byte[] video, String fileName) {
        super(ENDPOINT);
        addField(new Pair<>("camera_name", cameraName));
        // The whole byte array is encoded in memory. Every 3 bytes become 4 characters, so a 3 MB
        // video becomes about 4 MB of text.
        addField(new Pair<>("base64", Base64.getEncoder().encodeToString(video)));
        addField(new Pair<>("file_name", fileName));
    }
}
