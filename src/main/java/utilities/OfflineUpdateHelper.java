/*
 * Carries out the offline update as a chain of steps, each relying on the one before and each
 * announcing itself through the status consumer first. A mount point is created, /dev/sda1 is
 * mounted on it, and update.zip is copied from there into the local update folder. The zip is then
 * extracted with the update password, and the extracted script is made executable and run.
 * Privileged commands go through sudo -S, with the machine password written to their input.
 */
package utilities;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

import net.lingala.zip4j.core.ZipFile;

/**
 * The steps of an update from a USB stick: the stick's first partition is mounted, its
 * update.zip is copied into update/, unzipped with the update password and its fgupdate.sh run,
 * as the online update does. Each step reports its progress and answers whether it worked.
 */
public final class OfflineUpdateHelper {

    private static final String MEDIA_DIR = "/media/kioskuser/update";
    private static final String DEVICE = "/dev/sda1";
    private static final Path UPDATE_DIR = Paths.get("update");

    private OfflineUpdateHelper() {}

    public static boolean createMediaDirectory(Consumer<String> status) throws Exception {
        status.accept("Preparing the USB drive...");
        try {
            // The directory is first created without privileges; only an access-denied failure
            // falls back to sudo mkdir, and other I/O failures propagate to the caller.
            Files.createDirectories(Paths.get(MEDIA_DIR));
            return true;
        } catch (java.nio.file.AccessDeniedException e) {
            return sudo("mkdir", "-p", MEDIA_DIR);
        }
    }

    public static boolean mountDrive(Consumer<String> status) throws Exception {
        status.accept("Mounting the USB drive...");
        // If the device node does not exist, the step fails without running sudo.
        return new File(DEVICE).exists() && sudo("mount", DEVICE, MEDIA_DIR);
    }

    public static boolean checkOfflineUpdateExists(Consumer<String> status) {
        status.accept("Looking for an update...");
        return Files.isRegularFile(Paths.get(MEDIA_DIR, "update.zip"));
    }

    public static boolean createSecureUpdateDirectory(Consumer<String> status) throws Exception {
        status.accept("Preparing the update...");
        Files.createDirectories(UPDATE_DIR);
        return true;
    }

    public static boolean copyOfflineUpdate(Consumer<String> status) throws Exception {
        status.accept("Copying the update...");
        // REPLACE_EXISTING lets a zip left over from an earlier attempt be overwritten instead of
        // failing the step.
        Files.copy(Paths.get(MEDIA_DIR, "update.zip"), UPDATE_DIR.resolve("update.zip"), StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    public static boolean unzipOfflineUpdate(Consumer<String> status) {
        status.accept("Decompressing the update...");
        try {
            // Any failure here, such as a wrong password or a damaged archive, is logged and
            // reported as false instead of thrown.
            ZipFile zipFile = new ZipFile(UPDATE_DIR.resolve("update.zip").toString());
            zipFile.setPassword(PasswordUtil.getUpdatePassword().toCharArray());
            zipFile.extractAll(UPDATE_DIR.toString());
            return true;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error unzipping the offline update", e);
            return false;
        }
    }

    public static boolean runUpdateScript(Consumer<String> status) throws Exception {
        status.accept("Installing the update...");
        // The script path is relative, so it resolves against the working directory, as UPDATE_DIR
        // does; the script is only run if chmod succeeds.
        return sudo("chmod", "755", "update/fgupdate.sh") && sudo("update/fgupdate.sh");
    }

    /**
     * Runs the command through sudo; false when it fails or sudo is not there.
     */
    private static boolean sudo(String... command) throws Exception {
        String[] full = new String[command.length + 2];
        full[0] = "sudo";
        full[1] = "-S";
        System.arraycopy(command, 0, full, 2, command.length);
        Process process;
        try {
            process = new ProcessBuilder(full).redirectErrorStream(true).start();
        } catch (java.io.IOException e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Cannot run sudo", e);
            return false;
        }
        EnvoyUtil.writePassword(process, PasswordUtil.getPassword());
        // Output, with errors merged in, is read to the end before waitFor. It is then logged with
        // the exit code, at SEVERE when the code is non-zero.
        String output = new String(process.getInputStream().readAllBytes());
        int exit = process.waitFor();
        MultiLogger.log(exit == 0 ? MultiLoggerLevel.INFO : MultiLoggerLevel.SEVERE, String.join(" ", command) + " exited with " + exit + ": " + output);
        return exit == 0;
    }
}
