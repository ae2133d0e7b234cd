/*
 * startScan opens the port once and starts a daemon reader thread. The thread treats each read
 * timeout as the end of a scan and hands the scan to accept. accept either stores a code for
 * getScannedCode or updates the current session. The port field is also the stop signal: close
 * clears it, and the reader exits once port no longer matches the port it was started with.
 */
package utilities.scanners;

import java.nio.charset.StandardCharsets;

import com.fazecast.jSerialComm.SerialPort;

import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;

/**
 * A scanner that sends what it reads over a serial port. One scan is the bytes that arrive
 * together, ended by a pause. A driver's licence (AAMVA PDF417, "@" then an "ANSI" header) goes to
 * the session's licenseAccumulator; licence data without that header marks invalidCodeDetected;
 * anything else is a code, its last line kept.
 */
public class SerialScanner implements ScannerInterface {

    /**
     * A silence of this many ms ends one scan, and it is also the wait after a failed read.
     */
    private static final int PAUSE_MS = 100;

    private final String portName;
    private volatile String scannedCode;
    private volatile SerialPort port;
    private Thread reader;

    /**
     * With no port named, the first USB serial port found is used.
     */
    public SerialScanner(String portName) {
        this.portName = portName;
    }

    @Override
    public synchronized void startScan() {
        // If the scanner is already running, a second call keeps the existing port and thread.
        if (port != null) {
            return;
        }
        try {
            SerialPort p = portName != null ? SerialPort.getCommPort(portName) : findUsbPort();
            if (p == null || !p.openPort()) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Scanner port " + portName + " could not be opened");
                return;
            }
            // A semi-blocking read returns as soon as any bytes arrive, or returns 0 after
            // PAUSE_MS with none. That 0 is what ends a scan.
            p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, PAUSE_MS, 0);
            port = p;
            // The thread is given its own port, so it can tell when close has cleared the field or
            // a later startScan has replaced it.
            reader = new Thread(() -> read(p), "scanner-" + p.getSystemPortName());
            reader.setDaemon(true);
            reader.start();
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to start the scanner", e);
        }
    }

    @Override
    public String getScannedCode() {
        return scannedCode;
    }

    @Override
    public void clearCache() {
        scannedCode = null;
    }

    @Override
    public synchronized void close() {
        SerialPort p = port;
        // Clearing port before closing makes the reader's port == p check fail, so its loop stops.
        port = null;
        if (p != null) {
            p.closePort();
        }
        if (reader != null) {
            reader.interrupt();
            reader = null;
        }
    }

    private void read(SerialPort p) {
        StringBuilder scan = new StringBuilder();
        byte[] buffer = new byte[1024];
        while (port == p) {
            int n = p.readBytes(buffer, buffer.length);
            if (n > 0) {
                // ISO-8859-1 maps each byte to exactly one char, so no byte is lost or merged with
                // another.
                scan.append(new String(buffer, 0, n, StandardCharsets.ISO_8859_1));
            } else if (n < 0 && port == p) {
                MultiLogger.log(MultiLoggerLevel.WARNING, "Scanner port read failed");
                try {
                    Thread.sleep(PAUSE_MS);
                } catch (InterruptedException e) {
                    return;
                }
            } else if (scan.length() > 0) {
                // A timed-out read with buffered bytes ends the scan; for example, a 12-digit code
                // followed by 100 ms of silence is passed on whole.
                accept(scan.toString());
                scan.setLength(0);
            }
        }
    }

    void accept(String data) {
        FileHandler.SessionData session = FileHandler.getCurrentSession();
        // This is checked before the "@" prefix, so licence data with its ANSI header goes to the
        // session even though it also starts with "@".
        if (data.contains("ANSI")) {
            if (session != null) {
                session.licenseAccumulator = data;
            }
        } else if (data.startsWith("@")) {
            if (session != null) {
                session.invalidCodeDetected = true;
            }
        } else {
            // Only the last line counts: "junk\r\nABC123\r\n" gives "ABC123".
            String[] lines = data.trim().split("[\\r\\n]+");
            String code = lines[lines.length - 1].trim();
            if (!code.isEmpty()) {
                MultiLogger.log(MultiLoggerLevel.INFO, "Scanned: " + code);
                scannedCode = code;
            }
        }
    }

    private static SerialPort findUsbPort() {
        for (SerialPort p : SerialPort.getCommPorts()) {
            String name = p.getSystemPortName();
            // Matches Linux names such as ttyACM0 or ttyUSB0; the first matching port listed is
            // used.
            if (name.contains("ACM") || name.contains("USB")) {
                return p;
            }
        }
        return null;
    }
}
