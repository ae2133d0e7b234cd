/*
 * Reports camera status to v9/atm/report_camera_status. One constructor sends only whether a
 * camera is connected, and the other also sends number_of_cameras.
 */
package utilities.requests;

import javafx.util.Pair;

public class CameraStatusRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/atm/report_camera_status";

    public CameraStatusRequest( boolean cameraPresent ) {
        super(ENDPOINT);
        addField(new Pair<>("camera_connected",cameraPresent));
    }

    public CameraStatusRequest( boolean cameraPresent, int numCameras ) {
        super(ENDPOINT);
        addField(new Pair<>("camera_connected",cameraPresent));
        addField(new Pair<>("number_of_cameras",numCameras));
    }
}
