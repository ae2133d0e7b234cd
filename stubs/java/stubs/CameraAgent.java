/*
 * Stand-in for the kiosk's camera: a Java agent that gives the webcam library one camera whose
 * frames are read from an image file, read anew for every frame so that writing another picture
 * to the file shows the camera something else. stubs/run.sh adds it when CAMERA_IMAGE names the
 * file: -javaagent:target/camera-agent.jar=<image file>.
 */
package stubs;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.instrument.Instrumentation;
import java.util.List;

import javax.imageio.ImageIO;

import com.github.sarxos.webcam.Webcam;
import com.github.sarxos.webcam.WebcamDevice;
import com.github.sarxos.webcam.WebcamDriver;

public class CameraAgent implements WebcamDriver, WebcamDevice {

    private final File image;
    private volatile boolean open;

    CameraAgent(File image) {
        this.image = image;
    }

    public static void premain(String imageFile, Instrumentation instrumentation) {
        Webcam.setDriver(new CameraAgent(new File(imageFile)));
    }

    @Override
    public List<WebcamDevice> getDevices() {
        return List.of(this);
    }

    @Override
    public boolean isThreadSafe() {
        return true;
    }

    @Override
    public String getName() {
        return "Image file " + image;
    }

    @Override
    public Dimension[] getResolutions() {
        return new Dimension[]{getResolution()};
    }

    @Override
    public Dimension getResolution() {
        BufferedImage frame = getImage();
        return frame == null ? new Dimension(640, 480) : new Dimension(frame.getWidth(), frame.getHeight());
    }

    @Override
    public void setResolution(Dimension size) {
    }

    @Override
    public BufferedImage getImage() {
        try {
            return ImageIO.read(image);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public void open() {
        open = true;
    }

    @Override
    public void close() {
        open = false;
    }

    @Override
    public void dispose() {
        open = false;
    }

    @Override
    public boolean isOpen() {
        return open;
    }
}
