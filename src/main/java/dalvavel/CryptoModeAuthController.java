/*
 * Shows a QR code linking this machine to a portal page for enabling crypto mode, then polls a
 * server until an API secret is issued. initialize builds the link from the session's machine ID,
 * renders it as a 300 by 300 QR image and starts polling. One check runs immediately, then a
 * JavaFX Timeline repeats it every 5 seconds. A successful poll stores the secret, turns crypto on
 * in the config and moves to Landing; after 5 minutes without one, or on the return button, the
 * page goes to TRSettings.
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

import utilities.APIClient;
import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class CryptoModeAuthController extends Controller{

    /**
     * 300000 ms is 5 minutes.
     */
    private final int TIMEOUT_MS = 300000;
    private Timeline pollingTimeline;
    /**
     * Wall-clock time when polling began, used by each tick to test the timeout.
     */
    private long startTime;

    @FXML
    private ImageView qrContainer;
    @FXML
    private Label phoneLbl;

    public CryptoModeAuthController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);

        // Replaces any handler, so the return button here goes straight to TRSettings.
        returnBtn.setOnAction((event) -> setDestination("TRSettings"));

        String machineID = FileHandler.getCurrentSession().getMachineId();
        // The machine ID goes into the link's query string unchanged.
        String authLink = "https://portal.example/#/portal/trMach?Id=" + machineID + "&enabling_crypto=1";

        Platform.runLater(()
                -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));

        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // Encoded at 300 by 300 pixels, matching the fit size set below.
            BitMatrix bitMatrix = qrCodeWriter.encode(authLink, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
            Image fxImage = SwingFXUtils.toFXImage(bufferedImage, null);
            qrContainer.setImage(fxImage);

            qrContainer.setFitWidth(300);
            qrContainer.setFitHeight(300);
            qrContainer.setPreserveRatio(true);
            qrContainer.setSmooth(true);

        } catch (WriterException e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "auth qr fucked", e);
        }

        startPolling();

    }

    private void startPolling() {
        // Checks once before scheduling, so a machine that already has a secret leaves at once
        // without starting the Timeline.
        if(apiKeyAcquired()){
            stopPolling();
            setDestination("Landing");
            return;
        }
        startTime = System.currentTimeMillis();
        // Example: ticks come at roughly 5, 10, ... seconds; at 300 s the elapsed time equals
        // TIMEOUT_MS, which is not greater, so it still polls; at about 305 s the timeout branch
        // wins, giving about sixty polls after the first check.
        int POLLING_INTERVAL_MS = 5000;
        pollingTimeline = new Timeline(
                new KeyFrame(Duration.millis(POLLING_INTERVAL_MS), event -> {
                    // timeout
                    if(System.currentTimeMillis() - startTime > TIMEOUT_MS){
                        stopPolling();
                        setDestination("TRSettings");
                        return;
                    }
                    // check if api key acquired
                    if(apiKeyAcquired()){
                        stopPolling();
                        setDestination("Landing");
                    }
                })
        );
        pollingTimeline.setCycleCount(Timeline.INDEFINITE);
        pollingTimeline.play();
    }

    private void stopPolling(){
        // Null-safe, so it can be called from a tick, from startPolling and from
        // endBackgroundServices, even after the Timeline was already stopped.
        if(pollingTimeline != null){
            pollingTimeline.stop();
            pollingTimeline = null;
        }
    }

    private boolean apiKeyAcquired(){
        try{
            APIClient api = new APIClient();
            JsonObject response = api.acquireAPISecretRequest(FileHandler.getCurrentSession().getMachineId());

            // A missing key needed by getBoolean or getString throws here or below, and the catch
            // turns that into false.
            if(response == null || !response.getBoolean("success"))
                return false;

            // A secret counts only when success is true, secret_issued is present and true, and
            // secret is present.
            if (!response.getBoolean("success")
                    || !response.containsKey("secret_issued")
                    || !response.getBoolean("secret_issued")
                    || !response.containsKey("secret")) {
                return false;
            }

            String acquiredSecret = response.getString("secret");
            MultiLogger.log(MultiLoggerLevel.INFO,
                    "Polling acquire_api_secret successfully acquired crypto API secret");
            // The secret is stored before crypto is enabled in the config.
            setATMSecret(acquiredSecret);
            ConfigManager.setCryptoEnabled(true);
            return true;
        }catch(Exception e){
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Error in acquiring API secret: ", e);
            return false;
        }
    }

    private void setATMSecret( String atmSecret) {
        // The secret is kept in two places: the password utility and the current session's API
        // key.
        PasswordUtil.setATMSecret(atmSecret);
        FileHandler.getCurrentSession().setAPIKey(atmSecret);
    }

    @Override
    public void endBackgroundServices(){
        super.endBackgroundServices();
        // The Timeline is stopped separately after the parent's executor shutdown, because it is
        // not one of the registered executors.
        stopPolling();
    }
}
