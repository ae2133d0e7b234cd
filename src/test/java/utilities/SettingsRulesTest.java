/*
 * Checks how ConfigManager reads the config file at the fixed home path, which each test rewrites,
 * deletes or marks. It also checks UpdateService's version comparison. After each test,
 * useStubConfig copies the usual config back so these changes do not reach other tests.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import testsupport.Kiosk;

class SettingsRulesTest {

    private static final Path CONFIG = Path.of("/home/kioskuser/kioskConf.json");

    @AfterEach
    void stubConfig() throws Exception {
        Kiosk.useStubConfig();
    }

    @Test
    void anOldConfigGetsTheMissingKeysWithTheirDefaults() throws Exception {
        // This config has no georgia_mode, test_dispenser_allowed or recycler. Reading it fills in
        // false, true and no recycler, keeps the given acceptor port, and writes the added keys
        // back to the file.
        Files.writeString(CONFIG, "{\"hardware\":{\"acceptor\":{\"model\":\"mei_sc\",\"port\":\"/dev/ttyS3\"}},"
                + "\"software\":{\"crypto_enabled\":false,\"is_first_boot\":false}}");

        assertFalse(ConfigManager.isGeorgiaMode());
        assertTrue(ConfigManager.isTestDispenserAllowed());
        assertEquals("/dev/ttyS3", ConfigManager.getAcceptor().getPort());
        assertNull(ConfigManager.getRecycler());
        String upgraded = Files.readString(CONFIG);
        assertTrue(upgraded.contains("\"georgia_mode\": false"));
        assertTrue(upgraded.contains("\"test_dispenser_allowed\": true"));
    }

    @Test
    void aMissingConfigIsMadeWithTheDefaults() throws Exception {
        // With no file present, reading gives an f53 dispenser and 80 mm paper, and the file is
        // created.
        Files.delete(CONFIG);

        assertEquals("f53", ConfigManager.getDispensers().get(0).getModel());
        assertEquals(80, ConfigManager.getPrinter().getPaperWidthMM());
        assertTrue(Files.exists(CONFIG));
    }

    @Test
    void aNewInstallMarkerIsAFirstBootAndEmptyConfigTextIsRefused() throws Exception {
        // The marker file makes isFirstBoot true, and it stays true on a second call until
        // setFirstBoot(false) turns it off.
        Files.writeString(Path.of("/home/kioskuser/.new_install"), "");
        assertTrue(ConfigManager.isFirstBoot());
        assertTrue(ConfigManager.isFirstBoot());
        ConfigManager.setFirstBoot(false);
        assertFalse(ConfigManager.isFirstBoot());

        // The text null is refused with ConfigException, and the config already in use still reads
        // as before.
        assertThrows(ConfigManager.ConfigException.class, () -> ConfigManager.setConfigJson("null"));
        assertEquals("f53", ConfigManager.getDispensers().get(0).getModel());
    }

    @Test
    void anUpdateIsOnlyANewerVersion() throws Exception {
        assertTrue(UpdateService.isUpdateAvailable("4.10.0", "4.7.1"));
        assertTrue(UpdateService.isUpdateAvailable("4.7.1.1", "4.7.1"));
        assertFalse(UpdateService.isUpdateAvailable("4.7.1", "4.7.1"));
        assertFalse(UpdateService.isUpdateAvailable("4.6.9", "4.7.1"));
        // After boot, neither the manual check nor the automatic check reports an update.
        Kiosk.boot();
        assertFalse(UpdateService.updateAvailableManual());
        assertFalse(UpdateService.updateAvailableAutomatic());
    }
}
