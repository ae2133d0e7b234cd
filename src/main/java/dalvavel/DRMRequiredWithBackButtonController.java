/*
 * Shows a page that stays locked until a valid DRM key is scanned. It gets a random DRM number and
 * shows it both as a 300x300 QR code and as grouped text. It then starts the scanner and polls it
 * once a second on a single-thread scheduler. When a scanned code validates, the soft-brick flag
 * is removed and, five seconds later, the page routes by install-finishing flag, soft-brick state
 * and crypto config. The return button uses the same routing at once, and both routing paths close
 * the shared scanner before setting a destination.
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import utilities.ConfigManager;
import utilities.DRMUtils;
import utilities.FileHandler;
import utilities.InstallFinishingFlag;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.SoftBrickUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class DRMRequiredWithBackButtonController extends Controller {

    @FXML
    private ImageView qrContainer;
    @FXML
    private Label phoneLbl;
    @FXML
    private Label drmSplitLbl;

    private ScannerInterface scanner;
    private ScheduledExecutorService drmRequiredPageFeed;

    public DRMRequiredWithBackButtonController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        super.initialize(location, resources);

        // The return button uses goToLanding, which closes the scanner before choosing where to
        // go.
        returnBtn.setOnAction(event -> goToLanding());

        //DRM Key stuff

        String drmNumber = DRMUtils.getDRMRandomNumber();

        MultiLogger.log(MultiLoggerLevel.INFO, "DRM page DRM number: " + drmNumber);

        // The scanner is started before the polling task is scheduled, so the first poll at delay
        // 0 reads from a running scanner.
        scanner = ScannerFactory.getScanner();
        scanner.startScan();

        // One thread runs both the once-a-second poll and the later five-second navigation, so
        // those two tasks never run at the same time; the executor is also added to the inherited
        // executorServices list.
        drmRequiredPageFeed = Executors.newScheduledThreadPool(1);
        drmRequiredPageFeed.scheduleAtFixedRate(scanCodeAndAuthenticate, 0, 1L, TimeUnit.SECONDS);
        executorServices.add(drmRequiredPageFeed);

        Platform.runLater(() -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));

        //generate QR code

        try {

            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            // The raw DRM number, not the spaced form, is the QR content; on WriterException the
            // image stays empty but the text label below is still filled.
            BitMatrix bitMatrix = qrCodeWriter.encode(drmNumber, BarcodeFormat.QR_CODE, 300, 300);

            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);

            Image fxImage = SwingFXUtils.toFXImage(bufferedImage, null);

            qrContainer.setImage(fxImage);
            qrContainer.setFitWidth(300);
            qrContainer.setFitHeight(300);
            qrContainer.setPreserveRatio(true);
            qrContainer.setSmooth(true);

        } catch (WriterException e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "drm auth qr error", e);
        }

        String drmFormatted = formatDrmNumber(drmNumber);

        drmSplitLbl.setText(drmFormatted);
    }

    /**
     * Splits a 12-character number into four groups of three, e.g. "123456789012" becomes "123 456
     * 789 012"; any other length is returned as is.
     */
    private String formatDrmNumber(String drmNumber) {

        if (drmNumber.length() != 12) {
            return drmNumber;
        }

        return drmNumber.substring(0, 3) + " " +
                drmNumber.substring(3, 6) + " " +
                drmNumber.substring(6, 9) + " " +
                drmNumber.substring(9, 12);

    }

    /**
     * Runs on the scheduler thread and picks the page by priority: install finishing first, then
     * DRMRequired while the soft brick is still set, otherwise Landing or TRLanding by the crypto
     * setting.
     */
    private Runnable goToLandingRunnable = () -> {
        scanner.close();

        if (InstallFinishingFlag.doesInstallFinishingExist()) {
            setDestination("InstallFinishing");
        } else if (SoftBrickUtil.isSoftBrick()) {
            setDestination("DRMRequired");
        } else {
            if (ConfigManager.isCryptoEnabled()) {
                setDestination("Landing");
            } else {
                setDestination("TRLanding");
            }
        }
    };

    /**
     * Called every second; a null code means nothing was scanned since the last poll, and the tick
     * does nothing.
     */
    private final Runnable scanCodeAndAuthenticate = () -> {

        String code = scanner.getScannedCode();

        if (code != null) {
            MultiLogger.log(MultiLoggerLevel.INFO, "Got QR code from scanner: " + code);
            if (DRMUtils.validateDRMKey(code)) {
                MultiLogger.log(MultiLoggerLevel.INFO, "Valid DRM key: " + code);
                // The soft brick is cleared before navigation is scheduled, so the routing does
                // not send the user back to DRMRequired.
                SoftBrickUtil.removeSoftBrick();

                //go to appropriate landing page after a 5-second delay

                drmRequiredPageFeed.schedule(goToLandingRunnable, 5L, TimeUnit.SECONDS);
            } else {
                MultiLogger.log(MultiLoggerLevel.INFO, "Invalid DRM key: " + code);
            }
        }
    };

    //return button: leaves the page, staying on the DRM lock while the soft brick flag is set

    private void goToLanding() {
        // The scanner is closed here because leaving through the button skips goToLandingRunnable,
        // the scan path's only other close.
        scanner.close();
        if (InstallFinishingFlag.doesInstallFinishingExist()) {
            setDestination("InstallFinishing");
        } else if (SoftBrickUtil.isSoftBrick()) {
            setDestination("DRMRequired");
        } else {
            if (ConfigManager.isCryptoEnabled()) {
                setDestination("Landing");
            } else {
                setDestination("TRLanding");
            }
        }
    }

}
