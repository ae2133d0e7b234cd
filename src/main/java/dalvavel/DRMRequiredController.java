/*
 * Holds the kiosk on a page asking for a DRM key until a valid one is scanned. initialize gets a
 * DRM number and shows it both as a QR image and as grouped text. It then starts the scanner and a
 * one-thread scheduler that reads a code every second. A valid code removes the soft-brick state
 * and schedules a step 5 seconds later that closes the scanner and picks the next page; invalid
 * codes are only logged.
 */
package dalvavel;

import static utilities.MultiLoggerLevel.*;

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
import utilities.ServerConnection;
import utilities.SoftBrickUtil;
import utilities.WindowProperties;
import utilities.scanners.ScannerFactory;
import utilities.scanners.ScannerInterface;

public class DRMRequiredController extends Controller {

    /**
     * Opened in initialize and closed only by goToLandingRunnable.
     */
    private ScannerInterface scanner;
    private ScheduledExecutorService drmRequiredPageFeed;

    @FXML
    private ImageView qrContainer;

    @FXML
    private Label phoneLbl;

    @FXML
    private Label drmSplitLbl;

    public DRMRequiredController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        // generate DRM number
        String drmNumber = DRMUtils.getDRMRandomNumber();
        // The same number is encoded in the QR image and shown grouped in drmSplitLbl.
        MultiLogger.log(INFO, "DRM page DRM number: " + drmNumber);
        // start scanner
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
        // one thread, so the delayed exit never closes the scanner while a scan tick reads it
        drmRequiredPageFeed = Executors.newScheduledThreadPool(1);
        // Starts at once and repeats every second until the executor is shut down, including after
        // a valid key.
        drmRequiredPageFeed.scheduleAtFixedRate(this.scanCodeAndAuthenticate, 0, 1, TimeUnit.SECONDS);
        executorServices.add(drmRequiredPageFeed);
        // phone
        Platform.runLater(()
                -> phoneLbl.setText("Customer Support: " + FileHandler.getSupportPhoneNumber()));

        // create qr code
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(drmNumber, BarcodeFormat.QR_CODE, 300, 300);
            BufferedImage bufferedImage = MatrixToImageWriter.toBufferedImage(bitMatrix);
            Image fxImage = SwingFXUtils.toFXImage(bufferedImage, null);
            qrContainer.setImage(fxImage);

            qrContainer.setFitWidth(300);
            qrContainer.setFitHeight(300);
            qrContainer.setPreserveRatio(true);
            qrContainer.setSmooth(true);

        } catch (WriterException e) {
            MultiLogger.logException(SEVERE, "drm auth qr error", e);
        }

        String drmFormatted = formatDrmNumber(drmNumber);
        drmSplitLbl.setText(drmFormatted);

    }

    private Runnable goToLandingRunnable = () -> {
        scanner.close();
        // Unfinished install wins, then soft-brick state, then crypto enabled, else TRLanding;
        // first boot is not checked here.
        if(InstallFinishingFlag.doesInstallFinishingExist())
            // open install finishing page if install not finished
            setDestination("InstallFinishing");
        else if(SoftBrickUtil.isSoftBrick())
            setDestination("DRMRequired");
        else if(ConfigManager.isCryptoEnabled())
            setDestination("Landing");
        else
            setDestination("TRLanding");
    };

    private final Runnable scanCodeAndAuthenticate = () -> {
        String code = scanner.getScannedCode();
        // null means no code this tick, and nothing is logged.
        if(code != null) {
            MultiLogger.log(INFO, "DRM code: " + code);
            if(DRMUtils.validateDRMKey(code)){
                MultiLogger.log(INFO, "Valid DRM key");
                // Removed first, ahead of the delayed step's soft-brick check.
                SoftBrickUtil.removeSoftBrick();
                // Runs on the same single thread, so it never overlaps a scan tick; the scan task
                // keeps running during the 5-second wait.
                drmRequiredPageFeed.schedule(goToLandingRunnable, 5, TimeUnit.SECONDS);
            }else{
                MultiLogger.log(INFO, "Invalid DRM key");
            }
        }
    };

    private String formatDrmNumber(String drmNumber) {
        // Only a 12-character number is grouped; any other length is returned as is, and a null
        // number would throw here.
        if (drmNumber.length() != 12) {
            return drmNumber; 
        }
        // Example: "123456789012" becomes "123 456 789 012".
        return drmNumber.substring(0, 3) + " " +
               drmNumber.substring(3, 6) + " " +
               drmNumber.substring(6, 9) + " " +
               drmNumber.substring(9, 12);
    }

}
