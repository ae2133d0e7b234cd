package utilities;

/**
 * The running kernel's version, for the ping.
 */
public final class KernelVersionReporter {

    private KernelVersionReporter() {}

    public static String getKernelVersion() {
        // A missing property becomes the text "null", never a null reference.
        return String.valueOf(System.getProperty("os.version"));
    }
}
