/*
 * Takes an SSID and password from the admin page and asks nmcli to connect on a separate thread,
 * so the UI is not held up. On success it reads the active network's signal from nmcli's terse
 * listing and sends the SSID, password and signal to the master server. The outcome is posted to
 * the status label on the JavaFX thread.
 */
package dalvavel;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import utilities.APIClient;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Joins the machine to a Wi-Fi network with NetworkManager (nmcli) and reports the network and
 * its signal to the master server.
 */
public class WifiSettingsController extends Controller {

    @FXML
    private TextField ssidField;
    @FXML
    private TextField passwordField;
    @FXML
    private Button connectBtn;
    @FXML
    private Label statusLbl;

    public WifiSettingsController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        returnBtn.setOnAction(event -> setDestination("TRAdmin"));
        connectBtn.setOnAction(event -> {
            // The SSID is trimmed, but the password is taken exactly as typed.
            String ssid = ssidField.getText().trim();
            String password = passwordField.getText();
            statusLbl.setText("Connecting to " + ssid + "...");
            new Thread(() -> connect(ssid, password)).start();
        });
    }

    private void connect(String ssid, String password) {
        String message;
        try {
            if (nmcli("dev", "wifi", "connect", ssid, "password", password) == null) {
                message = "Could not connect to " + ssid;
            } else {
                String signal = "";
                // Terse output is one colon-separated line per network, for example
                // "yes:HomeNet:72". The active line for this SSID yields the text after its last
                // colon, here "72"; if no line matches, the signal stays empty.
                for (String line : nmcli("-t", "-f", "ACTIVE,SSID,SIGNAL", "dev", "wifi").split("\n")) {
                    if (line.startsWith("yes:" + ssid + ":")) {
                        signal = line.substring(line.lastIndexOf(':') + 1);
                    }
                }
                boolean reported = new APIClient().reportMachineWiFiInfo(ssid, password, signal);
                message = "Connected to " + ssid + (reported ? "" : " (not reported to the server)");
            }
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Wi-Fi connection failed", e);
            message = "Wi-Fi is not available on this machine";
        }
        // The message is copied to an effectively final local so the lambda can capture it.
        String shown = message;
        Platform.runLater(() -> statusLbl.setText(shown));
    }

    /**
     * Runs nmcli; its output, or null when it failed.
     */
    private static String nmcli(String... args) throws IOException {
        String[] command = new String[args.length + 1];
        command[0] = "nmcli";
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Output is read to the end before waiting, with the error stream merged in. A run that
        // does not finish within 60 seconds, or that exits non-zero, gives null.
        String output = new String(process.getInputStream().readAllBytes());
        try {
            return process.waitFor(60, TimeUnit.SECONDS) && process.exitValue() == 0 ? output : null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
