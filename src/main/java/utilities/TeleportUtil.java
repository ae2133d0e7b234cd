package utilities;

import java.io.IOException;

/**
 * The Teleport remote-access agent: whether it is installed, and clearing its identity so that
 * the machine joins again under a new machine ID.
 */
public final class TeleportUtil {

    private static final String DATA_DIR = "/var/lib/teleport";

    private TeleportUtil() {}

    public static boolean isTeleportInstalled() {
        return ArchUtils.isOnPath("teleport");
    }

    /**
     * Stops the agent before deleting its data directory. Exit codes are only logged, so a failed
     * step does not stop the next one.
     */
    public static void purgeTeleportStateBeforeReboot() throws IOException, InterruptedException {
        String password = PasswordUtil.getPassword();
        for (String[] command : new String[][]{{"sudo", "-S", "systemctl", "stop", "teleport"},
                {"sudo", "-S", "rm", "-rf", DATA_DIR}}) {
            Process process = new ProcessBuilder(command).start();
            EnvoyUtil.writePassword(process, password);
            MultiLogger.log(MultiLoggerLevel.INFO, String.join(" ", command) + " exited with " + process.waitFor());
        }
    }
}
