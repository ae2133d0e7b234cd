package utilities;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Logs, every hour, how long a round trip to the master server takes.
 */
public final class InternetSpeedUtil {

    private static ScheduledExecutorService reporter;

    private InternetSpeedUtil() {}

    /**
     * Starts the hourly report once; later calls leave it running.
     */
    public static synchronized void startScheduledInternetSpeedReporting() {
        // A second call returns here, leaving the first schedule running.
        if (reporter != null) {
            return;
        }
        reporter = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "internet-speed");
            // A daemon thread, so the reporter does not keep the JVM alive.
            t.setDaemon(true);
            return t;
        });
        reporter.scheduleAtFixedRate(() -> {
            long start = System.nanoTime();
            boolean reached = new ServerConnection().ping();
            // The time includes building the ping and any timeouts. For example, 2,500,000 ns is
            // logged as "2 ms".
            MultiLogger.log(MultiLoggerLevel.INFO, "Internet round trip: " + (reached ? (System.nanoTime() - start) / 1_000_000 + " ms" : "server unreachable"));
        }, 1, 60, TimeUnit.MINUTES);
    }
}
