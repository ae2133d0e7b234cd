package utilities;

import java.io.File;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Asks the system about installed programs.
 */
public final class ArchUtils {

    private ArchUtils() {}

    /**
     * Completes with true when the package manager knows the package, or its program is on the
     * PATH; false on any failure, within ten seconds.
     */
    public static CompletableFuture<Boolean> isPackageInstalledAsync(String packageName) {
        return CompletableFuture.supplyAsync(() -> {
            // Checked first because it needs no process.
            if (isOnPath(packageName)) {
                return true;
            }
            // pacman is tried before dpkg. A manager that is not installed throws on start, and
            // the next one is tried.
            for (String[] query : new String[][]{{"pacman", "-Q", packageName}, {"dpkg", "-s", packageName}}) {
                try {
                    // Output is discarded so the query cannot block on a full pipe.
                    Process p = new ProcessBuilder(query).redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                    if (p.waitFor(10, TimeUnit.SECONDS) && p.exitValue() == 0) {
                        return true;
                    }
                    // Stops a query that timed out; a query that exited non-zero is already
                    // finished.
                    p.destroy();
                } catch (Exception ignored) {
                    // That package manager is not on this machine.
                }
            }
            return false;
        });
    }

    static boolean isOnPath(String program) {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            if (new File(dir, program).canExecute()) {
                return true;
            }
        }
        return false;
    }
}
