/*
 * Asks the current identity to fill in an EDD survey, then waits for the server to report it done.
 * It shows a QR code of a survey link carrying the identity id, plus the support phone number. A
 * first completion check runs at once; if the form is already submitted, the page goes to
 * BasicLimit without starting a timer. Otherwise a Timeline rechecks every 5 s on the FX thread,
 * going to BasicLimit on completion or to Landing once 5 minutes pass. Every exit calls
 * stopPolling first, so the shared pollingTimeline stops firing after the page leaves.
 */
package dalvavel;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import javax.json.JsonObject;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.requests.EDDCompleteRequest;

public class EDDSurveyController extends Controller {

    @FXML
    private ImageView qrContainer;
    @FXML
    private Label explanationLabel;
    @FXML
    private Label phoneLbl;

    /**
     * 1000 * 60 * 5 = 300000 ms, measured from startTime.
     */
    private final int TIMEOUT_MS = 1000 * 60 * 5;
    private Timeline pollingTimeline;
    /**
     * Set after the first check, so the time that first request takes does not count toward the
     * timeout.
     */
    private long startTime;

    public EDDSurveyController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        updateCCIV();

        // Polling is stopped before leaving, or the timeline would keep querying and could later
        // navigate away from Landing.
        returnBtn.setOnAction(event -> {
            stopPolling();
            setDestination("Landing");
        });

        String identityId = FileHandler.getCurrentSession().getIdentityObj().getIdentityId();
        // The identity id is passed as the id query parameter, which is how the survey and the
        // later check refer to the same identity.
        String surveyLink = "https://survey.example/login?edd_survey=true&id=" + identityId;

        Platform.runLater(() -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));
        explanationLabel.setText("Before you proceed, we need some additional information about you. Please scan the code below to fill out a short form, then call customer support at "
                + FileHandler.getSupportPhoneNumber());

        try {

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The full link is the QR content; on WriterException the image stays empty while the
            // labels and polling still go ahead.
            BitMatrix bitMatrix = qrCodeWriter.encode(surveyLink, BarcodeFormat.QR_CODE, 300, 300);

            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            Image fxImage = SwingFXUtils.toFXImage(bufferedImage, null);

            qrContainer.setImage(fxImage);
            qrContainer.setFitWidth(300);
            qrContainer.setFitHeight(300);
            qrContainer.setPreserveRatio(true);
            qrContainer.setSmooth(true);

        }catch (WriterException e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE,"qr fucked", e);
        }

        startPolling();
    }

    // Checks the survey state every few seconds until it is submitted or the timeout passes
    private void startPolling() {
        // On this first call pollingTimeline is still null, so stopPolling does nothing and only
        // the navigation takes effect.
        if (eddSurveyComplete()) {
            stopPolling();
            setDestination("BasicLimit");
            return;
        }

        startTime = System.currentTimeMillis();

        int POLLING_INTERVAL_MS = 5000;

        pollingTimeline = new Timeline(
                new KeyFrame(Duration.millis(POLLING_INTERVAL_MS), event -> {
                    // The timeout is tested before the request, so a tick whose elapsed time is
                    // past the limit, e.g. 305000 ms, goes to Landing without asking the server
                    // again.
                    if (System.currentTimeMillis() - startTime > TIMEOUT_MS) {
                        stopPolling();
                        returnToLanding();
                        return;
                    }

                    if (eddSurveyComplete()) {
                        stopPolling();
                        setDestination("BasicLimit");
                        return;
                    }
                })
        );

        // The timeline repeats until stopPolling stops it.
        pollingTimeline.setCycleCount(Timeline.INDEFINITE);
        pollingTimeline.play();
    }

    /**
     * Nulling the field makes later calls no-ops, so calling it from several exit paths is
     * harmless.
     */
    private void stopPolling() {
        if (pollingTimeline != null) {
            pollingTimeline.stop();
            pollingTimeline = null;
        }
    }

    private void returnToLanding() {
        setDestination("Landing");
    }

    /**
     * Sends a blocking request; from the timeline this runs on the FX thread, so the UI waits for
     * each reply.
     */
    private boolean eddSurveyComplete() {

        EDDCompleteRequest req = new EDDCompleteRequest(FileHandler.getCurrentSession().getIdentityObj().getIdentityId());

        ServerConnection temp = new ServerConnection();

        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());

        // A reply without edd_form_submitted counts as not submitted instead of throwing.
        return res.containsKey("edd_form_submitted") && res.getBoolean("edd_form_submitted");

    }
}
