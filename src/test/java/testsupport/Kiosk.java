package testsupport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javax.json.Json;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.layout.Pane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;


import main.Main;
import utilities.ConfigManager;
import utilities.JavaConnector;
import utilities.ServerConnection;
import utilities.TMS;
import utilities.KioskNode;
import utilities.WindowProperties;

/**
 * Starts what the kiosk's jobs need in a test: JavaFX, the stand-in config, a scanner pty and the
 * stand-in servers.
 */
public final class Kiosk {

    /**
     * The window size given to controllers built in tests.
     */
    public static final WindowProperties WINDOW = new WindowProperties(1280, 1024);
    private static boolean fxStarted;
    private static boolean serversStarted;
    /**
     * A fixed directory shared by every boot. It holds the acceptor file and the scanner pty
     * links.
     */
    private static final Path DEVICES = Path.of("/tmp/kiosk-test");
    private static final Path ACCEPTOR = DEVICES.resolve("acceptor0");
    private static final Path SCANNER_INPUT = DEVICES.resolve("scanner-in");
    /**
     * Collects everything printed to standard output after startServers, the program's output
     * included. Tests compare slices taken before and after a step.
     */
    private static final ByteArrayOutputStream SERVER_LOG = new ByteArrayOutputStream();
    private static Stage stage;

    private Kiosk() {}

    public static KioskNode node() {
        return new KioskNode(new HashMap<>());
    }

    /**
     * The stand-in kiosk's config in place, with the scanner on the test's pty and the acceptor on
     * the test's file; the master server at 127.0.0.2 and the bridge made.
     */
    public static void useStubConfig() throws IOException {
        // The config is read from this fixed home. Copying over it undoes any change an earlier
        // test made.
        Files.createDirectories(Path.of("/home/kioskuser"));
        Files.copy(Path.of("stubs/kioskConf.json"), Path.of("/home/kioskuser/kioskConf.json"), StandardCopyOption.REPLACE_EXISTING);
        ConfigManager.setScanner(new ConfigManager.ScannerDevice("usb", DEVICES.resolve("scanner0").toString()));
        ConfigManager.setAcceptor(new ConfigManager.Acceptor("mei_sc", ACCEPTOR.toString()));
        Main.SERVER_IP = "127.0.0.2";
        // The bridge is made only once; later calls keep the existing one.
        if (JavaConnector.jc == null) {
            JavaConnector.jc = new JavaConnector();
        }
    }

    public static synchronized void startFx() {
        if (!fxStarted) {
            // Platform.startup throws if called a second time in one JVM, so the flag guards it.
            Platform.startup(() -> { });
            // Without this, closing the last window (for example in closeDialogs) would end the FX
            // thread for the tests that follow.
            Platform.setImplicitExit(false);
            fxStarted = true;
        }
    }

    /**
     * Runs the work on the FX thread and blocks until it ends; failures come back wrapped by get.
     * Calling this from the FX thread itself would wait forever.
     */
    public static <T> T onFx(Callable<T> work) throws Exception {
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get();
    }

    /** The stand-in servers (the ticket server with a fresh state file), once per test run. */
    public static synchronized void startServers() throws Exception {
        if (!serversStarted) {
            // Only a free file name is wanted. The file is deleted so the ticket server starts
            // with no state file.
            Path state = Files.createTempFile("tms", ".json");
            Files.delete(state);
            PrintStream console = System.out;
            // Every byte goes to the console as before and also into the log. The write is
            // synchronized because the servers may print from several threads.
            System.setOut(new PrintStream(new OutputStream() {
                @Override
                public synchronized void write(int b) {
                    console.write(b);
                    SERVER_LOG.write(b);
                }
            }, true));
            stubs.TicketServer.main(new String[]{state.toString()});
            stubs.MasterServer.main(new String[]{"stubs/master-data.json"});
            stubs.DispenserServices.main(new String[0]);
            stubs.EnvoyServer.main(new String[]{"Envoy"});
            stubs.WebApps.main(new String[0]);
            // The program looks for the dispenser service under this name, the one given to the
            // server started above.
            Main.ENVOY_INSTALL = "Envoy";
            serversStarted = true;
        }
    }

    /**
     * Starts the program as Main does, on the stand-ins, with the scanner on a pty and the
     * acceptor on a file of the test's; once per test run. Later calls return the same stage.
     * Each call puts the stand-in config back and empties the ticket server's database.
     */
    public static synchronized Stage boot() throws Exception {
        // The config is restored on every call, even when the program is already running.
        useStubConfig();
        if (stage == null) {
            startServers();
            Files.createDirectories(DEVICES);
            // Emptied so that bills written in an earlier run are not read.
            Files.writeString(ACCEPTOR, "");
            scannerPty(DEVICES.resolve("scanner0"), SCANNER_INPUT);
            startFx();
            // Main.start must run on the FX thread.
            stage = onFx(() -> {
                Stage s = new Stage();
                new Main().start(s);
                return s;
            });
            waitForPage("Landing", 30000);
        }
        // Every test starts with an empty ticket database.
        TMS.getInstance().resetDatabase();
        return stage;
    }

    /** Waits until the program shows the page, and fails if it does not within the time. */
    public static void waitForPage(String pageID, long millis) throws InterruptedException {
        // waitFor returns silently on timeout, so the check after it turns a timeout into a
        // failure.
        waitFor(() -> pageID.equals(Main.ACTIVE_MANAGER.getLoadedFXML()), millis);
        if (!pageID.equals(Main.ACTIVE_MANAGER.getLoadedFXML())) {
            throw new AssertionError("Expected page " + pageID + " but the program shows " + Main.ACTIVE_MANAGER.getLoadedFXML());
        }
        // Returns 300 ms after the page is first seen, not at once.
        Thread.sleep(300);
    }

    /** Sends the program to a page, as a page of its own would. */
    public static void goTo(String pageID) throws InterruptedException {
        // Only sets the destination, as the page's own buttons do. The program then makes the
        // switch, so the wait is needed.
        Main.ACTIVE_MANAGER.getActiveController().setDestination(pageID);
        waitForPage(pageID, 10000);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Node> T find(String fxid) {
        // Returns null when no node has that id. The caller's type decides the cast, so a wrong
        // type fails at the caller.
        return (T) stage.getScene().lookup("#" + fxid);
    }

    public static void press(String fxid) throws Exception {
        onFx(() -> {
            ((ButtonBase) find(fxid)).fire();
            return null;
        });
    }

    /** Presses the keys of an on-screen keypad, one for each character. */
    public static void type(String keypadId, String keys) throws Exception {
        // split("") gives one string per character. An empty argument still gives one empty key.
        for (String key : keys.split("")) {
            key(keypadId, key);
        }
    }

    /** Presses the key of an on-screen keypad that shows this text. */
    public static void key(String keypadId, String key) throws Exception {
        onFx(() -> {
            for (Node button : ((Pane) find(keypadId)).getChildren()) {
                // Every child must be a Button or the cast throws. Every button with that text is
                // pressed.
                if (((Button) button).getText().equals(key)) {
                    ((Button) button).fire();
                }
            }
            return null;
        });
    }

    /** Runs a script in the web app that the WebView page shows, once its bridge is there. */
    public static Object js(String script) throws Exception {
        WebView web = find("mywebview");
        // Waits up to 10 s for window.javaConnector. If it never appears, the script runs anyway.
        waitFor(() -> {
            try {
                return Boolean.TRUE.equals(onFx(() -> web.getEngine().executeScript("window.javaConnector !== undefined")));
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        return onFx(() -> web.getEngine().executeScript(script));
    }

    /** The header and content of each open dialog, closing them. */
    public static List<String> closeDialogs() throws Exception {
        return onFx(() -> {
            List<String> texts = new ArrayList<>();
            // Copied because closing a window changes the window list during the loop.
            for (Window window : List.copyOf(Window.getWindows())) {
                if (window.getScene() != null && window.getScene().getRoot() instanceof DialogPane dialog) {
                    texts.add(dialog.getHeaderText() + ": " + dialog.getContentText());
                    ((Stage) window).close();
                }
            }
            return texts;
        });
    }

    public static String text(String fxid) throws Exception {
        return onFx(() -> ((Labeled) find(fxid)).getText());
    }

    public static void scan(String code) throws IOException {
        // The newline ends the code for the scanner. The write replaces the file's contents rather
        // than appending.
        Files.writeString(SCANNER_INPUT, code + "\n");
    }

    public static void insertBill(int value) throws IOException {
        // Appended, one value per line.
        Files.writeString(ACCEPTOR, value + "\n", StandardOpenOption.APPEND);
    }

    /** Adds a ticket to the ticket server, as a game would. */
    public static void addTicket(String code, String serial, String type, int value) {
        ServerConnection.sendPost(Json.createObjectBuilder().add("Code", code).add("Serial", serial).add("Type", type)
                .add("Value", value).build(), "http://127.0.0.1:8000/stub/add_ticket");
    }

    /** A ticket code of the given value, as the games print them. */
    public static String ticketCode(int value, int serial) {
        // ticketCode(25, 7) gives "Z000025" followed by 30 digits ending in 7, 37 characters in
        // all.
        return String.format("Z%06d%030d", value, serial);
    }

    /** What the stand-in servers printed so far. */
    public static String serverLog() {
        return SERVER_LOG.toString();
    }

    /** A socat pty pair: the scanner reads the first path, the test writes codes to the second. */
    public static Process scannerPty(Path scanner, Path input) throws Exception {
        // raw and echo=0 let codes through unchanged and echo nothing back. socat is killed when
        // the JVM exits.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + scanner, "pty,raw,echo=0,link=" + input).start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        // Returns after 5 s even if the links do not exist yet.
        waitFor(() -> Files.exists(scanner) && Files.exists(input), 5000);
        return socat;
    }

    /**
     * Polls every 50 ms and returns silently on timeout, so callers check the condition again
     * themselves.
     */
    public static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
    }
}
