/*
 * Logs the reboot and runs sudo -S reboot, writing the machine password to its input, then waits
 * for the command to end.
 */
package utilities;

import java.io.IOException;

/**
 * Reboots the machine through sudo.
 */
public final class RebootUtil {

    private RebootUtil() {}

    public static void rebootMachine() throws IOException, InterruptedException {
        MultiLogger.log(MultiLoggerLevel.INFO, "Rebooting the machine");
        Process process = new ProcessBuilder("sudo", "-S", "reboot").start();
        EnvoyUtil.writePassword(process, PasswordUtil.getPassword());
        process.waitFor();
    }
}
