/*
 * Runs a helper executable bundled in the jar to read passwords, keys and stick details, and to
 * send a kill command, caching what it returns in static fields. Each public getter checks its
 * cache, then calls a matching private raw method. That method makes sure the helper sits beside
 * the jar with the expected MD5 digest, extracting it from the jar's resources when it is missing
 * or altered. It then runs the helper with one fixed argument in the jar's directory and returns
 * the trimmed output when the exit code is 0. The password and key getters call the raw method up
 * to eleven times until the output starts and ends with expected characters, and otherwise return
 * a failure marker. The ATM secret methods only delegate to ConfigManager.
 */
package utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;

/**
 * Every member is static and the constructor is private, so each cached value below is shared by
 * all callers in the JVM.
 */
public class PasswordUtil {
    // names
    private static final String fileName = ".helper"; // file name
    // Arguments
    private static final String passwordArgument = "ZOJ5neNKesd";
    /**
     * Each argument constant is the single command-line argument handed to the helper, and it
     * selects which value the helper prints or which action it takes; the strings are passed
     * through unchanged and must match what the bundled helper accepts.
     */
    private static final String updatePasswordArgument = "Qcm88gTnDe4";
    private static final String trKeyArgument = "Da82a7JnaYaK7UB";
    private static final String stickUUIDArgument = "f5vh05Fa5qH0";
    private static final String drmKeyArgument = "r6hNXb0DomFx";
    /**
     * Read only by getStickFirmwareVersionRaw, whose output is cached without any shape check.
     */
    private static final String firmwareVersionArgument = "canHasVersionPlz";
    /**
     * Used only by sendKillStickCommand, which logs the exit code but returns nothing to its
     * caller.
     */
    private static final String killStickArgument = "Maa9tUNyzNpW";
    // MD5 checksum
    private static final String md5sum = "3362f1e368c624f4f3233151714a0cd8";
    /**
     * Each cache starts null and is written only after a successful read, so null means not yet
     * fetched and the matching getter goes back to the helper; no code here resets a cache to
     * null, though getPasswordWithOptions(false) can overwrite cachedPassword.
     */
    private static String cachedPassword = null; // cached password
    private static String cachedUpdatePassword = null; // cached update password
    /**
     * Unlike the password and key caches, the UUID and firmware caches accept any non-null helper
     * output, including an empty string.
     */
    private static String cachedStickUUID = null; // cached stick UUID
    private static String cachedStickFirmwareVersion = null; // cached stick firmware version
    private static String cachedTRKey = null; // cached TR key
    private static String cachedDRMKey = null; // cached DRM key

    private PasswordUtil() {
    } // make utility not instantiable


    // Get Password Retrievers
    public static String getDRMSecret() {
        // Gets the DRM key from the helper file. Keys are cached.

        // return cached key if it exists
        if (cachedDRMKey != null) {
            return cachedDRMKey;
        }
        // get key from helper file
        String drmKey = "";
        // The loop below calls the helper at most eleven times: counter is tested after it is
        // incremented, so the attempts with counter 0 through 10 all run before counter reaches 11
        // and the limit is hit.
        boolean isRight = false;
        int counter = 0;
        while (!isRight) {
            char first = 'w';
            char last = 'Q';
            // Each attempt starts a new helper process through getDRMKeyRaw; a null result, from a
            // helper that could not be prepared or a failed run, simply counts as a rejected
            // attempt.
            drmKey = getDRMKeyRaw();

            MultiLogger.log(MultiLoggerLevel.INFO, "DRM Key retrieval attempt made (" + counter + ")");
            // Check if key is valid
            if (drmKey != null && drmKey.length() > 0 && drmKey.charAt(0) == first && drmKey.charAt(drmKey.length() - 1) == last) {
                // A key is accepted only when it is non-empty, starts with 'w' and ends with 'Q';
                // the length test comes first so charAt is never called on an empty string. For
                // example "wxQ" is accepted and cached, while "wxq" or null leads to another
                // attempt.
                MultiLogger.log(MultiLoggerLevel.INFO, "DRM Key retrieved successfully.");
                isRight = true;
                cachedDRMKey = drmKey; // Cache the key
            }
            counter += 1;
            if (counter > 10) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "DRM Key retrieval failed.");
                // The failure marker is returned but never cached, so the next call starts a fresh
                // round of up to eleven attempts.
                drmKey = "DRMKeyGrabFailed";
                break;
            }
        }
        return drmKey;
    }

    public static String getTRKey() {
        // Gets the TR key from the helper file. Keys are cached.

        // return cached key if it exists
        if (cachedTRKey != null) {
            return cachedTRKey;
        }
        // get key from helper file
        String trKey = "";
        boolean isRight = false;
        int counter = 0;
        while (!isRight) {
            char first = 'J';
            char last = 'o';
            // Same retry scheme as getDRMSecret, using getTRKeyRaw and the first and last
            // characters 'J' and 'o'; an output such as "Jxo" is accepted and cached, anything
            // else is retried.
            trKey = getTRKeyRaw();

            MultiLogger.log(MultiLoggerLevel.INFO, "TR Key retrieval attempt made (" + counter + ")");
            // Check if key is valid
            if (trKey != null && trKey.length() > 0 && trKey.charAt(0) == first && trKey.charAt(trKey.length() - 1) == last) {
                MultiLogger.log(MultiLoggerLevel.INFO, "TR Key retrieved successfully.");
                isRight = true;
                cachedTRKey = trKey; // Cache the key
            }
            counter += 1;
            if (counter > 10) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "TR Key retrieval failed.");
                // This marker is not cached either, so a later call runs the helper again.
                trKey = "TrKeyGrabFailed";
                break;
            }
        }
        return trKey;
    }

    /**
     * Makes a single helper call with no retry or shape check: a null result yields "noUUID" and
     * leaves the cache empty so the next call tries again, while any other result, even an empty
     * string, is cached and returned.
     */
    public static String getStickUUID() {
        // Gets stick UUID from the helper file. UUIDs are cached.

        String returnString = "noUUID";

        // return cached UUID if it exists
        if (cachedStickUUID != null) {

            MultiLogger.log(MultiLoggerLevel.INFO, "Using cached stick UUID.");
            return cachedStickUUID;
        }

        // get UUID from helper file
        String stickUUID = getStickUUIDRaw();

        if (stickUUID != null) {
            returnString = stickUUID;
            cachedStickUUID = stickUUID; // Cache the UUID
        }

        return returnString;
    }

    /**
     * Works like getStickUUID: one helper call, "noVersion" on null with the cache left empty, and
     * any non-null output cached as is.
     */
    public static String getStickFirmwareVersion() {
        // Gets stick firmware version from the helper file. Firmware versions are cached.

        String returnString = "noVersion";

        // return cached Firmware version if it exists
        if (cachedStickFirmwareVersion != null) {

            MultiLogger.log(MultiLoggerLevel.INFO, "Using cached stick firmware version.");
            return cachedStickFirmwareVersion;
        }

        // get firmware version from helper file
        String stickFirmwareVersion = getStickFirmwareVersionRaw();

        if (stickFirmwareVersion != null) {
            returnString = stickFirmwareVersion;
            cachedStickFirmwareVersion = stickFirmwareVersion; // Cache the version
        }

        return returnString;
    }

    public static String getUpdatePassword() {
        // Gets password from the helper file. Passwords are cached.

        // return cached password if it exists
        if (cachedUpdatePassword != null) {
            MultiLogger.log(MultiLoggerLevel.INFO, "Using cached update password.");
            return cachedUpdatePassword;
        }
        // get password from helper file
        String updatePassword = "";
        boolean isRight = false;
        int counter = 0;
        // Same eleven-attempt scheme as the key getters, accepting output that starts with 'U' and
        // ends with 'E'; unlike them it logs nothing per attempt, only the final failure.
        while (!isRight) {
            char first = 'U';
            char last = 'E';
            updatePassword = getUpdatePasswordRaw();

            // Check if password is valid
            if (updatePassword != null && updatePassword.length() > 0 && updatePassword.charAt(0) == first && updatePassword.charAt(updatePassword.length() - 1) == last) {
                isRight = true;
                cachedUpdatePassword = updatePassword; // Cache the password
            }
            counter += 1;
            if (counter > 10) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "Update Password retrieval failed.");
                // The marker is not cached, so the next call retries from scratch.
                updatePassword = "UpdatePasswordGrabFailed";
                break;
            }
        }

        return updatePassword;
    }

    /**
     * Runs the helper with the kill argument through the same readiness check and permission retry
     * as the raw getters, but discards the output and only logs the outcome; any exception is
     * logged and swallowed, so callers cannot tell whether the command took effect.
     */
    public static void sendKillStickCommand() {
        // Sends the kill stick command to the helper file.

        try {
            // When the helper cannot be extracted or verified, nothing is run and the only record
            // is what ensureHelperFileIsReady already logged.
            if (!ensureHelperFileIsReady()) return;

            // Command to execute the .helper file
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            // The jar's code-source location, turned into a File, names the jar itself, and its
            // parent is the directory the helper is extracted to; a malformed location throws into
            // the catch at the end of the method.
            File helperFile = new File(jarDir, ".helper");
            // The relative command "./.helper" resolves against the working directory set on the
            // next line, so both must point at the jar directory.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", killStickArgument);
            processBuilder.directory(new File(jarDir));
            // Merging stderr into stdout leaves one stream to drain, so the child cannot stall on
            // an unread error pipe.
            processBuilder.redirectErrorStream(true);

            // Start the process
            Process process = processBuilder.start();

            // Read the output
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // All output is read before waitFor; waiting first could block a helper that has
                // filled its output pipe.
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                // Wait for the process to complete
                int exitCode = process.waitFor();
                // Only exit code 0 is logged as success; any other code leads to the permission
                // retry below.
                if (exitCode == 0) {
                    MultiLogger.log(MultiLoggerLevel.INFO, "Kill stick command sent successfully.");
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // Attempt to set execute permissions and retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                        }
                    }
                }
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Exception occurred while sending kill stick command", e);
        }
    }


    // Get Raw Passwords
    private static String getDRMKeyRaw() {
        // Gets the DRM key from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the key
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            // The helper path and run setup match sendKillStickCommand; only the argument differs.
            File helperFile = new File(jarDir, ".helper");
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", drmKeyArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            // The process is started at most twice: once here and, after a non-zero exit, once
            // more after the file is made executable.
            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator and the result is trimmed, so output
                    // "ab\ncd\n" becomes "abcd"; with stderr merged, anything the helper prints
                    // there while still exiting 0 becomes part of the key and is then judged by
                    // getDRMSecret's first and last character check.
                    output.append(line);
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    return output.toString().trim();
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                return output.toString().trim();
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed process start or an interrupted waitFor, ends in
            // null, which getDRMSecret counts as one rejected attempt.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting password", e);
            return null;
        }
    }

    private static String getTRKeyRaw() {
        // Gets the TR key from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the key
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File helperFile = new File(jarDir, ".helper");
            // Same flow as getDRMKeyRaw with the TR argument; null from any failure path is one
            // rejected attempt in getTRKey.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", trKeyArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    return output.toString().trim();
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                return output.toString().trim();
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting password", e);
            return null;
        }
    }

    public static boolean isStickRequired() {
        // Check if the stick is required based on the environment variable
        String securityEnhanced = System.getenv("SECURITY_ENHANCED");
        // Only the exact, case-sensitive values "true" and "1" of SECURITY_ENHANCED count; an
        // unset variable, "TRUE" or "yes" all give false.
        if (securityEnhanced != null && (securityEnhanced.equals("true") || securityEnhanced.equals("1"))) {
            return true;
        }
        return false;
    }

    public static boolean isStickPresent() {
        // Check if the stick is present by attempting to get the password a few times
        MultiLogger.log(MultiLoggerLevel.INFO, "Checking if encryption stick is present.");
        // Each of the ten rounds calls getPasswordWithOptions(false), which itself runs the helper
        // up to eleven times, so an absent stick can mean up to 110 helper runs before false is
        // returned; a success also refreshes cachedPassword.
        for (Integer loopRuns = 0; loopRuns < 10; loopRuns++) {
            String pw = getPasswordWithOptions(false);
            // A result counts only if it is non-null, is not the failure marker, and its second
            // character is not 'i'.
            if (pw != null && !pw.equals("PasswordGrabFailed") && pw.charAt(1) != 'i') {
                loopRuns = 0;
                MultiLogger.log(MultiLoggerLevel.INFO, "Encryption stick is present.");
                return true;
            }
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Stick is not present, trying again (" + loopRuns + ")");
        }
        return false;
    }

    /**
     * With useCached false the cache is skipped, the helper is always run and a valid result
     * overwrites cachedPassword; with true it behaves like getPassword.
     */
    public static String getPasswordWithOptions(Boolean useCached) {
        // Gets password from the helper file. Passwords are cached.

        // return cached password if it exists
        if (cachedPassword != null && useCached) {
            MultiLogger.log(MultiLoggerLevel.INFO, "Using cached password.");
            return cachedPassword;
        }
        // get password from helper file
        String password = "";
        boolean isRight = false;
        int counter = 0;
        while (!isRight) {
            char first1 = 'T';
            char first2 = 'P';
            char last1 = '2';
            char last2 = 'g';
            // A password is valid when it starts with 'T' or 'P' and ends with '2' or 'g', in any
            // pairing; for example "Tx2" and "Pxg" pass, while "Px" or null leads to another
            // attempt.
            password = getPasswordRaw();

            // Check if password is valid
            if (password != null && password.length() > 0 && (password.charAt(0) == first1 || password.charAt(0) == first2) && (password.charAt(password.length() - 1) == last1 || password.charAt(password.length() - 1) == last2)) {
                isRight = true;
                cachedPassword = password; // Cache the password
            }
            counter += 1;
            if (counter > 10) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "Password retrieval failed.");
                // The marker is returned uncached, so isStickPresent and later callers see a fresh
                // retrieval next time.
                password = "PasswordGrabFailed";
                break;
            }
        }
        return password;
    }

    /**
     * Same loop and validity rule as getPasswordWithOptions, with the cache always consulted
     * first; both write the same cachedPassword, so whichever succeeds first serves later cached
     * calls.
     */
    public static String getPassword() {
        // Gets password from the helper file. Passwords are cached.

        // return cached password if it exists
        if (cachedPassword != null) {
            MultiLogger.log(MultiLoggerLevel.INFO, "Using cached password.");
            return cachedPassword;
        }
        // get password from helper file
        String password = "";
        boolean isRight = false;
        int counter = 0;
        while (!isRight) {
            char first1 = 'T';
            char first2 = 'P';
            char last1 = '2';
            char last2 = 'g';
            password = getPasswordRaw();

            // Check if password is valid
            if (password != null && password.length() > 0 && (password.charAt(0) == first1 || password.charAt(0) == first2) && (password.charAt(password.length() - 1) == last1 || password.charAt(password.length() - 1) == last2)) {
                isRight = true;
                cachedPassword = password; // Cache the password
            }
            counter += 1;
            if (counter > 10) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "Password retrieval failed.");
                password = "PasswordGrabFailed";
                break;
            }
        }
        return password;
    }
    private static String getStickFirmwareVersionRaw() {
        // Gets stick firmware version from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the firmware version
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File helperFile = new File(jarDir, ".helper");
            // Same flow as the other raw getters; the trimmed output is returned as is, and
            // getStickFirmwareVersion caches it without checking its shape.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", firmwareVersionArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    String fwVersion = output.toString().trim();
                    return fwVersion;
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // Attempt to set execute permissions and retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                return output.toString().trim();
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // The null returned here makes getStickFirmwareVersion answer "noVersion" and leave
            // its cache empty.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting stick firmware version", e);
            return null;
        }
    }

    private static String getStickUUIDRaw() {
        // Gets stick UUID from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the UUID
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File helperFile = new File(jarDir, ".helper");
            // Same flow as the other raw getters; getStickUUID caches whatever non-null string
            // comes back.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", stickUUIDArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    String uuid = output.toString().trim();
                    return uuid;
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // Attempt to set execute permissions and retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                return output.toString().trim();
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // The null returned here makes getStickUUID answer "noUUID" and try again on its next
            // call.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting stick UUID", e);
            return null;
        }
    }

    private static String getUpdatePasswordRaw() {
        // Gets password from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the password
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File helperFile = new File(jarDir, ".helper");
            // Same flow as the other raw getters with the update argument; each null is one
            // rejected attempt in getUpdatePassword.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", updatePasswordArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    return output.toString().trim();
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);
                    // Attempt to set execute permissions and retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();
                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }
                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                String pw = output.toString().trim();

                                return pw;
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting password", e);
            return null;
        }
    }

    private static String getPasswordRaw() {
        // Gets password from the helper file.
        try {
            // make sure the helper file is ready.
            if (!ensureHelperFileIsReady()) return null;

            // execute the .helper file to output the password
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            File helperFile = new File(jarDir, ".helper");
            // This is the only source for getPassword and getPasswordWithOptions and, through
            // them, isStickPresent.
            ProcessBuilder processBuilder = new ProcessBuilder("./.helper", passwordArgument);
            processBuilder.directory(new File(jarDir));
            processBuilder.redirectErrorStream(true);

            Process process = processBuilder.start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                StringBuilder output = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line);
                }

                // Output from a run with a non-zero exit is discarded; only a later retry that
                // exits 0 can produce a password.
                int exitCode = process.waitFor();
                if (exitCode == 0) {
                    String pw = output.toString().trim();
                    return pw;
                } else {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Execution of .helper file failed with exit code: " + exitCode);

                    // Attempt to set execute permissions and retry
                    if (helperFile.setExecutable(true, false)) {
                        MultiLogger.log(MultiLoggerLevel.INFO, "Set execute permissions on .helper file, retrying...");
                        process = processBuilder.start();

                        try (BufferedReader retryReader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                            output = new StringBuilder();
                            while ((line = retryReader.readLine()) != null) {
                                output.append(line);
                            }

                            exitCode = process.waitFor();
                            if (exitCode == 0) {
                                String pw = output.toString().trim();
                                return pw;
                            } else {
                                MultiLogger.log(MultiLoggerLevel.SEVERE, "Retry execution failed with exit code: " + exitCode);
                                return null;
                            }
                        }
                    } else {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to set execute permissions on .helper file.");
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // A null here counts as one rejected attempt in the password getters.
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while getting password", e);
            return null;
        }
    }


    // Internal Helper File Checks
    private static boolean ensureHelperFileIsReady() {
        // Runs before every helper start, so each call rereads and hashes the whole file. Up to
        // three rounds are tried, and a round succeeds when the file exists, extracted first if
        // missing, and its MD5 matches, with one re-extraction on a mismatch.
        int retries = 0;

        while (retries < 3) {
            try {
                // check if helper file exists. if not, create it.
                if (!doesFileExistInJarDir()) {
                    // A missing file, or an error while checking for it, leads to extraction from
                    // the jar.
                    MultiLogger.log(MultiLoggerLevel.INFO, ".helper file does not exist, creating it...");
                    if (!extractHelperFile()) {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to extract the .helper file.");
                        retries++;
                        continue;
                    }
                }

                // check if the helper file is valid, if not, re-extract it
                if (!verifyHelperFileChecksum()) {
                    // A mismatch overwrites the file from the jar resource and hashes again; if
                    // the bundled resource itself does not match md5sum, every round fails this
                    // way, false is returned after three rounds, and each raw getter returns null.
                    MultiLogger.log(MultiLoggerLevel.SEVERE, ".helper file checksum mismatch.");
                    if (!extractHelperFile()) {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to re-extract the .helper file.");
                        retries++;
                        continue;
                    }
                    if (!verifyHelperFileChecksum()) {
                        MultiLogger.log(MultiLoggerLevel.SEVERE, ".helper file checksum mismatch after re-extraction.");
                        retries++;
                        continue;
                    }
                }

                // Reached when the file already existed and matched, or was just extracted or
                // re-extracted and then matched.
                return true;
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Exception occurred while ensuring helper file is ready", e);
                // An exception uses up one of the three rounds, just like a failed extraction or a
                // second mismatch.
                retries++;
            }
        }

        // retries equals 3 whenever this line runs, since every path that leaves the loop without
        // returning true increments it.
        MultiLogger.log(MultiLoggerLevel.SEVERE, ".helper file checksum mismatch after " + retries + " retries. Aborting.");
        return false;
    }

    /**
     * Copies the classpath resource /binary/.helper next to the jar, replacing any existing file,
     * then marks it executable for all users; it returns false if the resource is missing, the
     * copy throws, or the permission cannot be set.
     */
    private static boolean extractHelperFile() {
        // Extracts .helper file from the jar resources.

        // load helper file from resources
        String resourcePath = "/binary/.helper";

        try {
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            Path outputPath = Paths.get(jarDir, ".helper");
            try (InputStream inputStream = PasswordUtil.class.getResourceAsStream(resourcePath)) {
                // getResourceAsStream returns null rather than throwing when the resource is
                // absent, hence this explicit check.
                if (inputStream == null) {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Resource " + resourcePath + " not found in jar.");
                    return false;
                }

                // REPLACE_EXISTING lets the same call create a missing file and also overwrite a
                // mismatched one during re-extraction.
                Files.copy(inputStream, outputPath, StandardCopyOption.REPLACE_EXISTING);
                MultiLogger.log(MultiLoggerLevel.INFO, ".helper file extracted successfully.");

                // Make the file executable by all users
                File helperFile = outputPath.toFile();
                // A false return, for example on a file system that does not support the change,
                // fails the extraction even though the file was written.
                if (!helperFile.setExecutable(true, false)) {
                    MultiLogger.log(MultiLoggerLevel.SEVERE, "Failed to make .helper file executable by all users.");
                    return false;
                }
                return true;
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while extracting helper file", e);
            return false;
        }
    }

    /**
     * The whole file is read into memory and hashed with MD5; each digest byte becomes two
     * lowercase hex digits through %02x, giving a 32-character string compared with md5sum by
     * exact, case-sensitive equals, so md5sum must stay lowercase. A byte of 0x0a formats as "0a",
     * not "a".
     */
    private static boolean verifyHelperFileChecksum() {
        // Verifies that the checksum of the .helper file is correct.
        try {
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            Path filePath = Paths.get(jarDir, fileName);
            // A missing or unreadable file throws here and is reported as a mismatch by returning
            // false.
            byte[] fileBytes = Files.readAllBytes(filePath);
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(fileBytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            String calculatedMd5 = sb.toString();
            if (calculatedMd5.equals(md5sum)) {
                return true;
            } else {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "Checksum mismatch. Expected: " + md5sum + ", Found: " + calculatedMd5);
                return false;
            }
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while verifying .helper file checksum", e);
            return false;
        }
    }

    /**
     * Any exception while resolving the jar directory is treated as the file being absent, which
     * sends ensureHelperFileIsReady into extraction.
     */
    private static boolean doesFileExistInJarDir() {
        // Checks if the .helper file exists in the jar directory.
        try {
            String jarDir = new File(PasswordUtil.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent();
            Path filePath = Paths.get(jarDir, fileName);
            return Files.exists(filePath);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception occurred while checking if .helper file exists", e);
            return false;
        }
    }

    // ATM Password
    public static boolean atmSecretExists() {
        // Checks whether the ATM secret is set in the config.

        String atmSec = ConfigManager.getAtmSecret();
        // Only null counts as unset; an empty string from ConfigManager is reported as set.
        if (atmSec == null) {
            MultiLogger.log(MultiLoggerLevel.INFO, "atm secret is unset (null).");
            return false;
        } else {
            MultiLogger.log(MultiLoggerLevel.INFO, "atm secret is set.");
            return true;
        }
    }

    public static String getATMSecret() {
        return ConfigManager.getAtmSecret();
    }

    public static void setATMSecret(String atmSecret) {
        ConfigManager.setAtmSecret(atmSecret);
        MultiLogger.log(MultiLoggerLevel.INFO, "atm secret added");
    }

    public static void removeATMSecret() {
        // Passing null stores the value that atmSecretExists treats as unset.
        ConfigManager.setAtmSecret(null);
        MultiLogger.log(MultiLoggerLevel.INFO, "atm secret removed");
    }

}
