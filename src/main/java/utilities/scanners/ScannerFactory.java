package utilities.scanners;

import utilities.ConfigManager;

/**
 * Gives each scanning page its own scanner on the configured scanner's port.
 */
public final class ScannerFactory {

    private ScannerFactory() {}

    /**
     * Each call makes a new scanner; with no scanner configured the port name is null, so
     * SerialScanner picks the first USB port.
     */
    public static ScannerInterface getScanner() {
        ConfigManager.ScannerDevice device = ConfigManager.getScanner();
        return new SerialScanner(device == null ? null : device.getPort());
    }
}
