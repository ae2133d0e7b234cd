/*
 * Reads ticket codes from the camera instead of the barcode scanner, while reusing
 * TRLandingController's polling, checks and routing unchanged. Only readCode and the start and
 * stop of the camera differ.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import dordanor.CameraLogic;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Ticket scanning with the camera: the QR codes CameraLogic decodes go through the ticket start
 * page's checks and payout.
 */
public class TRQRScanController extends TRLandingController {

    private final int cameraPollRate;
    private CameraLogic cameraLogic;

    public TRQRScanController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn, int cameraPollRate) {
        super(pageID, wp, sc, sc, kn, 0, cameraPollRate);
        this.cameraPollRate = cameraPollRate;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Created before super.initialize, because that schedules the poll at once, and the poll
        // calls readCode, which needs cameraLogic.
        cameraLogic = new CameraLogic(serverConnection, "QR", cameraPollRate);
        super.initialize(url, resourceBundle);
        cameraLogic.startWebcamOps();
        // The camera's executor joins the executor list with the landing feed.
        executorServices.add(cameraLogic.getWebcamExecutor());
    }

    @Override
    protected String readCode() {
        // Returns CameraLogic's decoded code; no cache is cleared here.
        return cameraLogic.getDecodedCode();
    }

    @Override
    public void endBackgroundServices() {
        // Camera scanning stops first, then the base shutdown also closes the barcode scanner.
        cameraLogic.setCurrentlyScanning(false);
        super.endBackgroundServices();
    }
}
