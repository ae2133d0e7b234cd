package utilities;

import main.Main;

// simple utility class that starts a thread to check for USB stick presence asynchronously.
public final class EncryptionStickThreadedChecker {

    private EncryptionStickThreadedChecker() {
        // Private constructor to prevent instantiation
    }

    /**
     * Runs the checks on a new thread so the caller is not blocked. Only when a stick is required
     * and absent does it send the active controller to InsertEncryptionStick.
     */
    public static void checkUsbPresenceAsync() {
        new Thread(() -> {
            Boolean usbStickNeeded = PasswordUtil.isStickRequired();
            Boolean usbStickPresent = PasswordUtil.isStickPresent();
            if (usbStickNeeded && !usbStickPresent) {
                MultiLogger.log(MultiLoggerLevel.SEVERE, "USB Stick is required but not present.");
                Main.ACTIVE_MANAGER.getActiveController().setDestination("InsertEncryptionStick");
            }
        }).start();
    }
}
