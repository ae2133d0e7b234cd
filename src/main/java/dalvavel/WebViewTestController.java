/*
 * Loads a local web app into the page's WebView and exposes a Java object to its scripts. The
 * static app field picks the base address and JavaConnector.jc.nextUrl supplies the path. Because
 * initialize reads app, the four setters only take effect if they are called before the page
 * opens. The connector is also given this controller as its parent.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.fxml.FXML;
import javafx.scene.web.WebView;

import netscape.javascript.JSObject;

import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Shows one of the local web apps (the PIN app, or the game app for the online game, its admin
 * and the card payout) at JavaConnector.jc.nextUrl, and hands the page JavaConnector.jc as
 * window.javaConnector.
 */
public class WebViewTestController extends Controller {

    private static final String PIN_APP = "http://localhost:80";
    private static final String GAME_APP = "http://localhost:3001";

    /**
     * The field is volatile so that a value set from another thread is seen when initialize reads
     * it; three setters select the game app and only setPinApp selects the PIN app.
     */
    private static volatile String app = GAME_APP;

    @FXML
    public WebView mywebview;

    public WebViewTestController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    public static void setRiverApp() {
        app = GAME_APP;
    }

    public static void setOnlineGameAdmin() {
        app = GAME_APP;
    }

    public static void setCardPayout() {
        app = GAME_APP;
    }

    public static void setPinApp() {
        app = PIN_APP;
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        JavaConnector.jc.parentController = this;
        // The member is set again after each successful load because WebView replaces the window
        // object on every load, so navigation inside the view keeps javaConnector available.
        mywebview.getEngine().getLoadWorker().stateProperty().addListener((obs, old, state) -> {
            if (state == Worker.State.SUCCEEDED) {
                JSObject window = (JSObject) mywebview.getEngine().executeScript("window");
                window.setMember("javaConnector", JavaConnector.jc);
            }
        });
        String path = JavaConnector.jc.nextUrl == null ? "/" : JavaConnector.jc.nextUrl;
        MultiLogger.log(MultiLoggerLevel.INFO, "Opening web app " + app + path);
        mywebview.getEngine().load(app + path);
    }
}
