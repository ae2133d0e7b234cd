package utilities;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Writes the kiosk's log to a file a day under the log folder ("logs", or the folder named by the
 * KIOSK_LOG_DIR environment variable). Main sends System.out and System.err here, so this class
 * never writes to either of them.
 */
public final class MultiLogger {

    /**
     * Read once, when the class loads.
     */
    private static final String LOG_DIR = System.getenv().getOrDefault("KIOSK_LOG_DIR", "logs");
    private static Writer writer;
    private static LocalDate writerDate;
    private static boolean closed;

    private MultiLogger() {}

    public static void log(MultiLoggerLevel level, String message) {
        // A null message is written as "null".
        write(level, String.valueOf(message));
    }

    public static void logException(MultiLoggerLevel level, String message, Exception e) {
        StringWriter trace = new StringWriter();
        // A null exception logs the message with an empty trace.
        if (e != null) {
            e.printStackTrace(new PrintWriter(trace));
        }
        write(level, message + System.lineSeparator() + trace);
    }

    public static synchronized void closeLogger() {
        // Set before closing, so later writes are dropped instead of opening a new file.
        closed = true;
        closeWriter();
    }

    /**
     * Synchronized, so lines from different threads do not interleave and the daily file switch
     * happens once.
     */
    private static synchronized void write(MultiLoggerLevel level, String message) {
        if (closed) {
            return;
        }
        try {
            LocalDate today = LocalDate.now();
            // The first write on a new day closes the old file and opens that day's file.
            if (writer == null || !today.equals(writerDate)) {
                closeWriter();
                File dir = new File(LOG_DIR);
                dir.mkdirs();
                // Opened in append mode, so a restart on the same day keeps the earlier lines.
                writer = new FileWriter(new File(dir, "kiosk-" + today + ".log"), true);
                writerDate = today;
            }
            writer.write(LocalDateTime.now() + " [" + level + "] [" + Thread.currentThread().getName() + "] "
                    + message + System.lineSeparator());
            // Flushed after every line, so lines already written are not lost if the process dies.
            writer.flush();
        } catch (IOException ignored) {
            // Nowhere else to report it: System.out and System.err lead back here.
        }
    }

    private static void closeWriter() {
        try {
            if (writer != null) {
                writer.close();
            }
        } catch (IOException ignored) {
            // The file is being given up anyway.
        }
        writer = null;
    }
}
