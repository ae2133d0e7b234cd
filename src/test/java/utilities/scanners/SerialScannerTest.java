/*
 * Checks the scanner that ScannerFactory returns when it reads from a new socat pty pair set up
 * for each test. The test writes to one end and the scanner reads the other. Codes stay readable
 * until cleared, and closing twice and then restarting still reads. Licence data goes to the
 * current session instead of becoming the scanned code.
 */
package utilities.scanners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Kiosk;
import utilities.FileHandler;

class SerialScannerTest {

    private Process socat;
    private Path input;
    private ScannerInterface scanner;

    @BeforeEach
    void pty() throws Exception {
        // The config must exist before setScanner changes it. The scanner path is set before
        // getScanner so the factory picks up this test's pty.
        Kiosk.useStubConfig();
        Path dir = Files.createTempDirectory("scanner");
        input = dir.resolve("in");
        socat = Kiosk.scannerPty(dir.resolve("scanner"), input);
        utilities.ConfigManager.setScanner(new utilities.ConfigManager.ScannerDevice("usb", dir.resolve("scanner").toString()));
        scanner = ScannerFactory.getScanner();
        scanner.startScan();
    }

    @AfterEach
    void stop() {
        scanner.close();
        socat.destroy();
    }

    @Test
    void readsACodeUntilItIsCleared() throws Exception {
        // The trailing CR LF is dropped from the code. Reading it twice gives the code both times,
        // because reading does not clear it.
        Files.writeString(input, "Z0000250000\r\n");
        Kiosk.waitFor(() -> scanner.getScannedCode() != null, 3000);
        assertEquals("Z0000250000", scanner.getScannedCode());
        assertEquals("Z0000250000", scanner.getScannedCode());

        scanner.clearCache();
        assertNull(scanner.getScannedCode());

        // A second close does not throw, and startScan after close reads again.
        scanner.close();
        scanner.close();
        scanner.startScan();
        Files.writeString(input, "SECOND\n");
        Kiosk.waitFor(() -> scanner.getScannedCode() != null, 3000);
        assertEquals("SECOND", scanner.getScannedCode());
    }

    @Test
    void aLicenceGoesToTheSessionAndBrokenLicenceDataIsFlagged() throws Exception {
        // A new session is started so the licence fields checked below belong to this test.
        FileHandler.startNewSession();
        String licence = "@\n\u001e\rANSI 636000080002DL00410278ZV03190008DLDAQT64235789\nDCSSAMPLE\nDACMICHAEL\nZPZPDA\n";
        // Text that starts with @, newline, record separator and CR is taken as licence data. The
        // whole text is stored in the session, and no scanned code is set.
        Files.writeString(input, licence);
        Kiosk.waitFor(() -> FileHandler.getCurrentSession().licenseAccumulator != null, 3000);
        assertEquals(licence, FileHandler.getCurrentSession().licenseAccumulator);
        assertNull(scanner.getScannedCode());

        // The same opening followed by text that does not read as licence data sets
        // invalidCodeDetected on the session.
        Files.writeString(input, "@\n\u001e\rGARBLED\n");
        Kiosk.waitFor(() -> FileHandler.getCurrentSession().invalidCodeDetected, 3000);
        assertTrue(FileHandler.getCurrentSession().invalidCodeDetected);
    }
}
