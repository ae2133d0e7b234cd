/*
 * Downloads a password-protected update archive from links the server returns, checks it against a
 * published MD5 and extracts it into the update directory, then runs shell scripts from that
 * directory under sudo to pull docker images and install. The blocking entry point does this on
 * the calling thread behind an "Updating" page, then returns the UI to a landing page. The
 * background entry point runs on a daemon thread and waits until the current session reports it is
 * safe to update. Both share the static flag, which each run clears in its finally block. Two
 * check methods ask the server whether an update exists; the manual one compares version strings
 * itself.
 */
package utilities;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.json.JsonObject;

import main.Main;

import net.lingala.zip4j.core.ZipFile;

import org.bouncycastle.util.encoders.Hex;

import utilities.requests.CheckUpdateRequest;

public class UpdateService {
    // Flag to ensure we don't start multiple parallel update threads
    private static final AtomicBoolean UPDATE_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Runs installUpdate(false) because the page is already switched here; the finally block
     * restores "Landing" or "TRLanding" whether the update succeeded, failed or threw.
     */
    public static void blockingUpdateWithUpdatingPage() {
        // A call made while a run holds the flag returns without touching the page.
        if (UPDATE_IN_PROGRESS.get()) {
            return;
        }

        UPDATE_IN_PROGRESS.set(true);
        Main.ACTIVE_MANAGER.getActiveController().setDestination("Updating");

        try {
            // Install runs only when the checksum matched and extraction succeeded.
            if (downloadUpdate()) {
                installUpdate(false);
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error during update process", e);
        } finally {
            UPDATE_IN_PROGRESS.set(false);
            if (ConfigManager.isCryptoEnabled()) {
                Main.ACTIVE_MANAGER.getActiveController().setDestination("Landing");
            } else {
                Main.ACTIVE_MANAGER.getActiveController().setDestination("TRLanding");
            }
        }
    }

    /**
     * Returns at once; the work runs on a separate thread in the order download, docker pull,
     * wait, install.
     */
    public static void startNonBlockingUpdateProcess() {
        // Prevent multiple kick-offs
        if (!UPDATE_IN_PROGRESS.compareAndSet(false, true)) {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Update process is already running. Ignoring new request.");
            return;
        }

        Thread worker = new Thread(() -> {
            try {
                MultiLogger.log(MultiLoggerLevel.INFO, "Starting background update process...");

                // 1) Download
                Boolean downloadAndChecksumValid = downloadUpdate();
                // Turning a false into an exception sends it through the same logging catch and
                // skips the docker pull and install.
                if (!downloadAndChecksumValid) {
                    throw new Exception("Update download failed or checksum invalid");
                }
                MultiLogger.log(MultiLoggerLevel.INFO, "Update download completed successfully");

                // 2) Pull docker images
                try {
                    // A failed pull is logged but does not stop the installation.
                    onlineUpdateDockerPull();
                } catch (Exception e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error pulling latest docker images", e);
                }

                // 3) Wait if session not safe to update
                while (!FileHandler.getCurrentSession().safeToUpdate()) {
                    MultiLogger.log(MultiLoggerLevel.INFO, "Not safe to update yet. Checking again in 10s...");
                    // Polls every 10000 ms with no upper limit.
                    Thread.sleep(10000);
                }

                // 4) Install update
                installUpdate(true);
                MultiLogger.log(MultiLoggerLevel.INFO, "Update installation initiated.");
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error in background update process", e);
            } finally {
                // Reset so we can try again in the future
                UPDATE_IN_PROGRESS.set(false);
            }
        });

        // A daemon thread does not keep the JVM alive if the application exits mid-update.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Trusts the server's update_available flag; any failure, including a missing key, is logged
     * and reported as no update.
     */
    public static boolean updateAvailableAutomatic() {
        try {
            MultiLogger.log(MultiLoggerLevel.INFO, "Checking for client updates...");
            CheckUpdateRequest req = new CheckUpdateRequest(false);
            ServerConnection temp = new ServerConnection();
            JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
            return res.getBoolean("update_available");
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking for update!", e);
            return false;
        }
    }

    /**
     * Asks with the forced request and decides locally: an empty version means no update,
     * otherwise isUpdateAvailable compares it with the installed app version, and a parse error
     * falls to the catch and gives false.
     */
    public static boolean updateAvailableManual() {
        try {
            MultiLogger.log(MultiLoggerLevel.INFO, "Checking for client updates... Forcefully!");
            CheckUpdateRequest req = new CheckUpdateRequest(true);
            ServerConnection temp = new ServerConnection();
            JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
            String serverUpdateVersion = res.getString("version");
            if (serverUpdateVersion.equals("")) {
                MultiLogger.log(MultiLoggerLevel.INFO, "No update available");
                return false;
            }
            Boolean updateAvail = isUpdateAvailable(serverUpdateVersion, FileHandler.getAppVersion());
            MultiLogger.log(MultiLoggerLevel.INFO, "Update Available: " + updateAvail);
            return updateAvail;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking version", e);
            return false;
        }
    }

    /**
     * Returns true only when the MD5 of the downloaded zip matches the server's hash and
     * extraction with the update password succeeds; network or file errors before extraction
     * propagate to the caller.
     */
    private static boolean downloadUpdate() throws Exception {
        MultiLogger.log(MultiLoggerLevel.INFO, "Downloading client updates...");
        // get url from server
        CheckUpdateRequest req = new CheckUpdateRequest(true);
        ServerConnection temp = new ServerConnection();
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        URL url = new URL(res.getString("link"));

        // pull zip into the update directory
        Path dir = Paths.get("update");
        // Relative path, so the directory is resolved against the process's working directory.
        if (!Files.exists(dir)) {
            Files.createDirectory(dir);
        }

        Path zipPath = dir.resolve("update.zip");
        if (!Files.exists(zipPath)) {
            Files.createFile(zipPath);
        }

        BufferedInputStream inputStream = new BufferedInputStream(url.openStream());
        // Overwrites any update.zip left by an earlier run.
        Files.copy(inputStream, zipPath, StandardCopyOption.REPLACE_EXISTING);
        MultiLogger.log(MultiLoggerLevel.INFO, "Download Complete");

        // checksum the new zip
        //pull md5
        URL hashUrl = new URL(res.getString("md5"));
        String hash;
        try (Scanner scanner = new Scanner(hashUrl.openStream())) {
            // Only the first whitespace-separated token is kept, so a hash file of the form "hash
            // filename" still yields the bare hash.
            hash = scanner.next();
        }
        //checksum
        MessageDigest md = MessageDigest.getInstance("MD5");
        DigestInputStream dis = new DigestInputStream(Files.newInputStream(zipPath), md);

        // Reading to the end pushes every byte through the digest, so md.digest() below covers the
        // whole file.
        dis.readAllBytes();

        // Case is ignored because Hex.toHexString yields lowercase while the published hash may be
        // uppercase.
        boolean checksumCorrect = hash.equalsIgnoreCase(Hex.toHexString(md.digest()));
        MultiLogger.log(MultiLoggerLevel.INFO, "Checksum agreement? " + checksumCorrect);

        if (!checksumCorrect) {
            MultiLogger.log(MultiLoggerLevel.EXCEPTION, "CHECKSUM MISMATCH!");
            return false;
        }
        String updatePassword = PasswordUtil.getUpdatePassword();

        // unzipping
        try {
            ZipFile zipFile = new ZipFile(zipPath.toString());
            zipFile.setPassword(updatePassword.toCharArray());
            // Extracts into the same directory the later steps run their scripts from.
            zipFile.extractAll(dir.toString());
            return true;
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error unzipping password protected update", e);
            return false;
        }
    }

    /**
     * Makes update/docker_pull.sh executable, runs it as root and logs its output; the exit code
     * is logged, not checked, so a non-zero exit does not throw.
     */
    private static void onlineUpdateDockerPull() throws Exception {
        String password = PasswordUtil.getPassword();

        // chmod script: executable, writable by its owner alone. sudo -S reads the password
        // from the standard input, so it is on no command line.
        String[] commands = {"sudo", "-S", "chmod", "755", "update/docker_pull.sh"};
        Process chmodProcess = Runtime.getRuntime().exec(commands);
        EnvoyUtil.writePassword(chmodProcess, password);
        // Waiting here makes sure the permission change is done before the script starts.
        chmodProcess.waitFor();

        // run docker pull script
        commands = new String[]{"sudo", "-S", "update/docker_pull.sh"};
        Process scriptProcess = Runtime.getRuntime().exec(commands);
        EnvoyUtil.writePassword(scriptProcess, password);

        // capture output/errors in a try-with-resources
        try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(scriptProcess.getInputStream()));
             BufferedReader stdErr = new BufferedReader(new InputStreamReader(scriptProcess.getErrorStream()))) {

            String line;
            // read stdout
            while ((line = stdOut.readLine()) != null) {
                MultiLogger.log(MultiLoggerLevel.INFO, "docker_pull.sh stdout: " + line);
            }
            // read stderr
            while ((line = stdErr.readLine()) != null) {
                MultiLogger.log(MultiLoggerLevel.EXCEPTION, "docker_pull.sh stderr: " + line);
            }
        }

        int exitCode = scriptProcess.waitFor();
        MultiLogger.log(MultiLoggerLevel.INFO, "docker_pull.sh exited with code " + exitCode);
    }

    /**
     * Same chmod-then-run sequence as the docker pull, for fgupdate.sh; changePage is true from
     * the background path, which has not shown the "Updating" page yet.
     */
    private static void installUpdate(boolean changePage) throws Exception {
        if (changePage) {
            Main.ACTIVE_MANAGER.getActiveController().setDestination("Updating");
        }

        // Password is written to the standard input of sudo -S, so it is on no command line
        String password = PasswordUtil.getPassword();

        // Executable, writable by its owner alone
        String[] commands = {"sudo", "-S", "chmod", "755", "update/fgupdate.sh"};
        Process chmodProcess = Runtime.getRuntime().exec(commands);
        EnvoyUtil.writePassword(chmodProcess, password);
        chmodProcess.waitFor();

        // Execute the update script
        commands = new String[]{"sudo", "-S", "update/fgupdate.sh"};
        Process scriptProcess = Runtime.getRuntime().exec(commands);
        EnvoyUtil.writePassword(scriptProcess, password);

        // capture logs
        try (BufferedReader stdOut = new BufferedReader(new InputStreamReader(scriptProcess.getInputStream()));
             BufferedReader stdErr = new BufferedReader(new InputStreamReader(scriptProcess.getErrorStream()))) {

            String line;
            while ((line = stdOut.readLine()) != null) {
                MultiLogger.log(MultiLoggerLevel.INFO, "fgupdate.sh stdout: " + line);
            }
            while ((line = stdErr.readLine()) != null) {
                MultiLogger.log(MultiLoggerLevel.EXCEPTION, "fgupdate.sh stderr: " + line);
            }
        }

        // Only logged; a failing script does not raise an exception.
        int exitCode = scriptProcess.waitFor();
        MultiLogger.log(MultiLoggerLevel.INFO, "fgupdate.sh exited with code " + exitCode);
    }




    // checks if update is available by comparing two string versions.
    static boolean isUpdateAvailable(String latest, String current) {
        // will be given in x.y.z format
        String[] latestParts = latest.split("\\.");
        String[] currentParts = current.split("\\.");

        // Compares part by part from the left and the first difference decides: "1.10.0" against
        // "1.9.3" gives 1 = 1, then 10 > 9, so true.
        for (int i = 0; i < latestParts.length; ++i) {
            int latestPart = Integer.parseInt(latestParts[i]);
            // Missing current parts count as 0: "2.0.1" against "2.0" gives 1 > 0, so true. Extra
            // current parts are never read, so "1.2" against "1.2.5" is false.
            int currentPart = i < currentParts.length ? Integer.parseInt(currentParts[i]) : 0;
            if (latestPart > currentPart) {
                return true;
            } else if (latestPart < currentPart) {
                return false;
            }
        }
        // Reached when every compared part is equal, as with "1.2.3" against "1.2.3".
        return false;
    }
}
