package utilities;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The DRM lock: while the flag file under the machine user's home exists, the kiosk is soft
 * bricked and every start page routes to DRMRequired until a valid DRM key is scanned.
 */
public final class SoftBrickUtil {

    static final Path FLAG = Path.of("/home/kioskuser/.soft_brick");

    private SoftBrickUtil() {}

    /**
     * Any exception while checking counts as no flag, so a failed check lets the kiosk start
     * normally.
     */
    public static boolean isSoftBrick() {
        try {
            return Files.exists(FLAG);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deleting an absent flag is no error; a failed delete is only logged and the lock stays.
     */
    public static void removeSoftBrick() {
        try {
            Files.deleteIfExists(FLAG);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to remove the soft brick flag", e);
        }
    }
}
