package utilities;

/**
 * Whether the x11vnc remote-desktop server is installed, for the ping.
 */
public final class X11VNCChecker {

    private X11VNCChecker() {}

    /**
     * Only checks that x11vnc is on the path, not that it runs.
     */
    public static boolean isX11vncInstalled() {
        return ArchUtils.isOnPath("x11vnc");
    }
}
