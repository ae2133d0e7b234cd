/*
 * Tests which start page ConnectingController picks for each machine state, and that DRMRequired
 * keeps the soft brick when it is given a wrong key. The flag files sit at fixed paths under the
 * kiosk user's home, so the tests write them directly and delete both after each test.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Kiosk;
import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.MenuManager;
import utilities.scanners.ScannerFactory;

class BootRoutingTest {

    private static final Path INSTALL_FLAG = Path.of("/home/kioskuser/.install_not_finished");
    /**
     * The same path as SoftBrickUtil.FLAG, so writing this file makes isSoftBrick true.
     */
    private static final Path BRICK_FLAG = Path.of("/home/kioskuser/.soft_brick");

    @BeforeEach
    void config() throws Exception {
        Kiosk.useStubConfig();
    }

    @AfterEach
    void flags() throws Exception {
        Files.deleteIfExists(INSTALL_FLAG);
        Files.deleteIfExists(BRICK_FLAG);
    }

    @Test
    void connectingGoesToTheStartPageTheMachineNeeds() throws Exception {
        // Each step adds one more condition on top of the previous ones, so the asserts show
        // precedence. The install flag beats the brick flag, the brick flag beats first boot, and
        // first boot beats crypto being disabled.
        assertEquals("Landing", routeFromConnecting());

        ConfigManager.setCryptoEnabled(false);
        assertEquals("TRLanding", routeFromConnecting());

        ConfigManager.setFirstBoot(true);
        assertEquals("HardwareConfig", routeFromConnecting());

        Files.writeString(BRICK_FLAG, "");
        assertEquals("DRMRequired", routeFromConnecting());

        Files.writeString(INSTALL_FLAG, "");
        assertEquals("InstallFinishing", routeFromConnecting());
    }

    @Test
    void drmRequiredRefusesAWrongKey() throws Exception {
        Path dir = Files.createTempDirectory("drm");
        Process socat = Kiosk.scannerPty(dir.resolve("scanner"), dir.resolve("in"));
        try {
            // The configured scanner points at the "scanner" path that socat serves, so the page's
            // SerialScanner reads what the test writes to "in".
            ConfigManager.setScanner(new ConfigManager.ScannerDevice("usb", dir.resolve("scanner").toString()));
            Files.writeString(BRICK_FLAG, "");
            FileHandler.startNewSession();
            Kiosk.startFx();
            Controller drm = new DRMRequiredController("DRMRequired", Kiosk.WINDOW, null, Kiosk.node());
            HashMap<String, Controller> flow = new HashMap<>();
            flow.put("DRMRequired", drm);
            MenuManager manager = new MenuManager(flow, Kiosk.onFx(Stage::new), "DRMRequired");
            manager.loadPage("DRMRequired", false, false);

            // A 12-digit key that the page must refuse. The sleep gives the reader thread and the
            // page time to handle it.
            Files.writeString(dir.resolve("in"), "123456789012\n");
            Thread.sleep(2500);

            // A refused key leaves the flag file in place and sets no destination.
            assertTrue(utilities.SoftBrickUtil.isSoftBrick());
            assertNull(drm.getDestination());
            drm.endBackgroundServices();
        } finally {
            socat.destroy();
        }
    }

    private static String routeFromConnecting() throws Exception {
        ConnectingController connecting = new ConnectingController("Connecting", Kiosk.WINDOW, null, Kiosk.node());
        set(connecting, "scanner", ScannerFactory.getScanner());
        ((Runnable) get(connecting, "goToLanding")).run();
        return connecting.getDestination();
    }

    private static Object get(Object target, String name) throws Exception {
        // getDeclaredField searches only the target's own class, so both helpers reach only fields
        // declared there and not inherited ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }
}
