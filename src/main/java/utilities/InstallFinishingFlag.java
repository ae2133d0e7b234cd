package utilities;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Checks for the flag file that marks an unfinished install (flag file under the machine user's home).
 */
public final class InstallFinishingFlag {

    private static final Path FLAG = Path.of("/home/kioskuser/.install_not_finished");

    private InstallFinishingFlag() {}

    /**
     * Any exception while checking the flag file is treated as "install finished".
     */
    public static boolean doesInstallFinishingExist() {
        try {
            return Files.exists(FLAG);
        } catch (Exception ignored) {
            return false;
        }
    }
}
