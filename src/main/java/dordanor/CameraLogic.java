package dordanor;

import boofcv.io.webcamcapture.UtilWebcamCapture;

import com.github.sarxos.webcam.Webcam;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.pdf417.PDF417Reader;

import java.awt.image.BufferedImage;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;

/**
 * Handles operating the Webcam. Receives an image scanned from the Webcam and decodes it if able.
 */
public class CameraLogic {
    /* Webcam Operation Fields */
    private ScheduledExecutorService webcamExecutor;
    private Webcam webcamAccess;

    private BufferedImage webcamOutput;
    private String decodedCode;
    private String captureMode; //QR, PDF417, or anything else (decoded like QR)

    private MultiFormatReader mfr;
    private PDF417Reader pdf417r;

    /* Closing Logic Field */
    volatile boolean currentlyScanning = false;

    /**
     * The Runnable that is used to scan the Webcam; keeps grabbing images until scanning is turned off.
     */
    private Runnable startScanning = () -> {
        // Set before the webcam opens so the loop below keeps grabbing frames until
        // setCurrentlyScanning(false) is called from another thread.
        this.currentlyScanning = true;

        /* Initalizing Webcam Access */
        try {
            // Asks the default webcam for 1920x1080 frames.
            this.webcamAccess = UtilWebcamCapture.openDefault(1920, 1080);
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to open webcam", ex);
        }

        /* Start Webcam Operation Thread */
        try {
            this.webcamAccess.open();

            // The do-while grabs at least one frame even if scanning was already turned off. Each
            // pass overwrites webcamOutput, so the decoder only ever sees the latest frame.
            do {
                this.webcamOutput = this.webcamAccess.getImage();
            } while (this.currentlyScanning);
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to scan from webcam", ex);
        }
    };

    /**
     * The Runnable that is used to decode the BufferedImage; is scheduled to be repeatedly run.
     */
    private Runnable startDecoding = () -> {
        // Decoding may run before the first frame arrives. Until then webcamOutput is null and the
        // round is skipped.
        if (this.webcamOutput != null) {
            // This is overwritten every round, so it goes back to null once a frame holds no
            // readable code.
            this.decodedCode = decodeContent(this.webcamOutput);
        }
    };

    /**
     * Constructor creates the executor and the barcode readers.
     */
    public CameraLogic(ServerConnection serverConnection, String captureMode,
                       int cameraPollRate) {
        this.captureMode = captureMode;

        // Two threads: the capture loop holds one for as long as scanning lasts, and the periodic
        // decode uses the other.
        this.webcamExecutor = Executors.newScheduledThreadPool(2);

        this.mfr = new MultiFormatReader();
        this.pdf417r = new PDF417Reader();
    }

    /**
     * Method is used to start the Webcam scanning and the periodic decoding.
     */
    public void startWebcamOps() {
        this.webcamExecutor.schedule(startScanning, 0, TimeUnit.MILLISECONDS);
        try {
            // Decodes every 500 ms, starting at once.
            this.webcamExecutor.scheduleAtFixedRate(startDecoding, 0,
                    500, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to schedule webcam scanning", ex);
        }
    }

    /**
     * Method is used to decode the BufferedImage pulled from the Webcam; if it contains a readable code,
     *     its contents will be returned as a String, otherwise it will return null.
     *
     * @param bufferedImage BufferedImage from the Webcam
     * @return Content contained in the code, if there was one
     */
    public String decodeContent(BufferedImage bufferedImage) {
        LuminanceSource source = new BufferedImageLuminanceSource(bufferedImage);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
        Result result = null;

        try {
            // Only "PDF417" selects the PDF417 reader. "QR" and every other mode use the
            // multi-format reader. A null captureMode throws inside the try and is logged like a
            // failed decode.
            if (this.captureMode.equals("QR")) {
                result = mfr.decode(bitmap);
            } else if (this.captureMode.equals("PDF417")) {
                result = pdf417r.decode(bitmap);
            } else {
                result = mfr.decode(bitmap);
            }
        } catch (Exception ex) {
            // The readers throw when no code is found, so a frame without a code is logged at
            // WARNING and yields null.
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Unable to decode image", ex);
        }

        if (result != null) {
            return result.getText();
        }

        return null;
    }

    public ScheduledExecutorService getWebcamExecutor() {
        return webcamExecutor;
    }

    public String getDecodedCode() {
        return decodedCode;
    }

    public Webcam getWebcamAccess() {
        return webcamAccess;
    }

    public BufferedImage getWebcamOutput() {
        return webcamOutput;
    }

    /**
     * Setting this to false ends the capture loop after its current getImage call. The decode
     * schedule keeps running.
     */
    public void setCurrentlyScanning(boolean currentlyScanning) {
        this.currentlyScanning = currentlyScanning;
    }
}
