package testsupport;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;

import main.Main;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.WindowProperties;

/**
 * Starts what the kiosk's jobs need in a test: JavaFX, the stand-in config, a scanner pty and the
 * stand-in servers.
 */
public final class Kiosk {

    public static final WindowProperties WINDOW = new WindowProperties(1280, 1024);
    private static boolean fxStarted;
    private static boolean serversStarted;

    private Kiosk() {}

    public static KioskNode node() {
        return new KioskNode(new HashMap<>());
    }

    /** The stand-in kiosk's config in place, the master server at 127.0.0.2 and the bridge made. */
    public static void useStubConfig() throws IOException {
        Files.createDirectories(Path.of("/home/kioskuser"));
        Files.copy(Path.of("stubs/kioskConf.json"), Path.of("/home/kioskuser/kioskConf.json"), StandardCopyOption.REPLACE_EXISTING);
        Main.SERVER_IP = "127.0.0.2";
        if (JavaConnector.jc == null) {
            JavaConnector.jc = new JavaConnector();
        }
    }

    public static synchronized void startFx() {
        if (!fxStarted) {
            Platform.startup(() -> { });
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    /** The ticket server (with a fresh state file) and the master server, once per test run. */
    public static synchronized void startServers() throws Exception {
        if (!serversStarted) {
            Path state = Files.createTempFile("tms", ".json");
            Files.delete(state);
            stubs.TicketServer.main(new String[]{state.toString()});
            stubs.MasterServer.main(new String[]{"stubs/master-data.json"});
            serversStarted = true;
        }
    }

    /** A socat pty pair: the scanner reads the first path, the test writes codes to the second. */
    public static Process scannerPty(Path scanner, Path input) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + scanner, "pty,raw,echo=0,link=" + input).start();
        waitFor(() -> Files.exists(scanner) && Files.exists(input), 5000);
        return socat;
    }

    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
