package utilities;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Brings the machine onto the support VPN (Tailscale) under its machine ID.
 */
public final class TailscaleUtil {

    private static final TailscaleUtil INSTANCE = new TailscaleUtil();

    private TailscaleUtil() {}

    public static TailscaleUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Completes with true once Tailscale is up, false when it could not be brought up (never
     * exceptionally).
     */
    public CompletableFuture<Boolean> autoTailscaleAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (!ArchUtils.isOnPath("tailscale")) {
                    MultiLogger.log(MultiLoggerLevel.WARNING, "Tailscale is not installed");
                    return false;
                }
                // An exit code of 0 from status means Tailscale is already up, so no sudo call is
                // made.
                if (new ProcessBuilder("tailscale", "status").start().waitFor() == 0) {
                    return true;
                }
                // -S makes sudo read the password from standard input, written on the next line;
                // the hostname is ATM_MACHINE_ID.
                Process up = new ProcessBuilder("sudo", "-S", "tailscale", "up",
                        "--hostname=" + System.getenv("ATM_MACHINE_ID"), "--timeout=60s").start();
                EnvoyUtil.writePassword(up, PasswordUtil.getPassword());
                // The wait allows 90 seconds, 30 more than tailscale's own timeout; a process
                // still running then counts as failure.
                return up.waitFor(90, TimeUnit.SECONDS) && up.exitValue() == 0;
            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.WARNING, "Tailscale setup error", e);
                return false;
            }
        });
    }
}
