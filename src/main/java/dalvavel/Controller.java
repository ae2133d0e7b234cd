/*
 * Base for the kiosk page controllers, holding the page identity, window size, connection objects
 * and the destination page name that subclasses and button handlers set. initialize resets
 * per-page state and creates executorServices, where subclasses register their schedulers so
 * endBackgroundServices can stop them all when the page changes. An optional inactivity countdown
 * decrements timeout each minute on a JavaFX Timeline. At zero it sends the page to its homepage,
 * or to TransactionComplete from BuyTransaction; resetTimer restores the starting value.
 */
package dalvavel;

import java.net.URL;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import main.Main;

import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class Controller implements Initializable {
    /**
     * Set by the cancel button and read through isCancelled.
     */
    protected boolean cancelled;
    protected String pageID;
    protected WindowProperties windowProperties;
    protected ServerConnection serverConnection;
    protected KioskNode kioskNode;
    protected int menuWidth;
    protected int menuHeight;
    protected String destination;
    /**
     * Boxed and null until initialize sets it to false, so calling isReturning before initialize
     * would throw when unboxing.
     */
    protected Boolean returning;
    /**
     * Guards the return button so only the first click on a page acts; initialize clears it.
     */
    protected Boolean returnLock;
    /**
     * Maps a crypto code from the current session to the image resource shown in CCIV; the map is
     * immutable.
     */
    protected final Map<String, String> cryptoChoices = Map.ofEntries(
            Map.entry("BTC", "/images/bitcoin.png"),
            Map.entry("LTC", "/images/litecoin.png"),
            Map.entry("DOGE", "/images/dogecoin.png"),
            Map.entry("XMR", "/images/monero.png")
    );
    protected ScheduledExecutorService inactivityMonitor;
    /**
     * Created in initialize with capacity 1, growing by 1; subclasses add their schedulers here
     * after calling super.initialize.
     */
    protected Vector<ScheduledExecutorService> executorServices;

    @FXML
    protected Button returnBtn;
    @FXML
    protected Button cancelBtn;
    @FXML
    protected ImageView CCIV;
    /**
     * Minutes left before the inactivity timer fires; volatile because resetTimer writes it and
     * the JavaFX thread decrements it.
     */
    protected volatile int timeout = 0;
    /**
     * Starting value that resetTimer copies back into timeout.
     */
    protected volatile int resetTime = 0;
    /**
     * Page the inactivity timer goes to; Landing unless setHomepage changes it.
     */
    protected String homepage;


    public Controller(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {

        MultiLogger.log(MultiLoggerLevel.INFO, pageID + " Controller Initialized");
        homepage = "Landing";
        this.pageID = pageID;
        this.windowProperties = wp;
        this.serverConnection = new ServerConnection(Main.SERVER_IP, Main.PORT);
        this.kioskNode = kn;
        this.menuWidth = windowProperties.getWindowWidth();
        this.menuHeight = windowProperties.getWindowHeight();
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        MultiLogger.log(MultiLoggerLevel.INFO, "\n\nINITIALIZING CONTROLLER - " + url.toString() + "\n");
        if (pageID != null)
            MultiLogger.log(MultiLoggerLevel.INFO, "Initializing new page: " + pageID);

        cancelled = false;
        returning = false;
        returnLock = false;
        destination = null;
        // A new list on each initialize, so schedulers from an earlier page are not carried over.
        executorServices = new Vector<ScheduledExecutorService>(1, 1);
    }

    /**
     * Runs once on the monitor thread only to build and start the Timeline; the countdown itself
     * happens in the key frame each minute.
     */
    protected Runnable inactivityTimer = () -> {
        Timeline timeline = new Timeline();
        IntegerProperty remainingTime = new SimpleIntegerProperty(timeout);
        // Example: startInactivityMonitor(3) gives 2, 1 and 0 after the first, second and third
        // minutes; at 0 the timeline stops and the destination is set. A resetTimer call in
        // between puts timeout back to 3.
        KeyFrame minuteFrame = new KeyFrame(Duration.minutes(1), event -> {
            // Counts down the field itself, so resetTimer starts the count again.
            int newValue = --timeout;
            remainingTime.set(newValue);

            // If timer is finished, stop timeline
            if (newValue <= 0) {
                //execute when timer is finished
                timeline.stop();
                // The BuyTransaction page ends on TransactionComplete instead of the homepage.
                if (this.pageID.equals("BuyTransaction"))
                    Platform.runLater(() -> setDestination("TransactionComplete"));
                else
                    Platform.runLater(() -> setDestination(homepage));
            }
        });
        timeline.getKeyFrames().add(minuteFrame);
        // The Timeline is separate from the monitor executor; it stops only through the zero check
        // in the key frame.
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    };

    protected void startInactivityMonitor(int timeout) {
        // Both fields get the same start value so resetTimer can restore it.
        this.timeout = timeout;
        this.resetTime = timeout;
        inactivityMonitor = Executors.newSingleThreadScheduledExecutor();
        // A delay of 0 builds the Timeline right away, and the executor is registered so
        // endBackgroundServices shuts it down.
        inactivityMonitor.schedule(inactivityTimer, 0, TimeUnit.SECONDS);
        executorServices.add(inactivityMonitor);
    }

    protected void updateCCIV() {
        try {
            // Looks up the session's crypto code in cryptoChoices and loads that resource as an
            // image; on any failure, such as an unknown code, the error is logged and the current
            // image stays.
            CCIV.setImage(new Image(String.valueOf(getClass().getResource(cryptoChoices.get(FileHandler.getCurrentSession().getCrypto())))));
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Unable to update CCIV", ex);
        }
    }

    protected void enableReturnBtn() {
        // Not focus-traversable, so keyboard focus moves skip this button.
        returnBtn.setFocusTraversable(false);
        returnBtn.setOnAction((event) -> {
            // returnLock is set before anything else, so a second click during the back navigation
            // does nothing.
            if (!returnLock) {
                returnLock = true;
                MultiLogger.log(MultiLoggerLevel.INFO, "My name is Sammyyyy");
                returning = true;
                MultiLogger.log(MultiLoggerLevel.INFO, "My name is Lee.");

                // The parent controller is assigned on the shared connector before goBack runs.
                JavaConnector.jc.parentController = this;
                JavaConnector.jc.goBack();
            }
        });
    }

    protected void enableCancelBtn() {
        cancelBtn.setFocusTraversable(false);
        cancelBtn.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                cancelled = true;
                // Written directly to the field rather than through setDestination.
                destination = "Landing";
            }
        });
    }

    //Called when changing from this controller to another; shuts down all background executors
    public void endBackgroundServices() {
        // shutdownNow drops pending tasks and interrupts running ones; the list is then cleared,
        // so a second call has nothing to stop.
        for (ScheduledExecutorService executorService : executorServices)
            executorService.shutdownNow();
        executorServices.clear();
    }

    //Getters & Setters
    public int getMenuWidth() {
        return menuWidth;
    }
    public void setMenuWidth(int menuWidth) {
        this.menuWidth = menuWidth;
    }
    public int getMenuHeight() {
        return menuHeight;
    }
    public void setMenuHeight(int menuHeight) {
        this.menuHeight = menuHeight;
    }
    public void setDestination(String destination) {
        this.destination = destination;
    }
    public String getDestination() {
        return this.destination;
    }
    public void setKioskNode(KioskNode kioskNode) {
        this.kioskNode = kioskNode;
    }
    public KioskNode getKioskNode() {
        return this.kioskNode;
    }

    public void setReturning(boolean returning) {
        this.returning = returning;
    }
    public boolean isReturning() {
        return returning;
    }

    public Vector<ScheduledExecutorService> getExecutorServices() {
        return executorServices;
    }

    public void setHomepage(String homepage) {
        this.homepage = homepage;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    protected void resetTimer() {
        // Restarts the countdown from the value given to startInactivityMonitor; the running
        // Timeline keeps decrementing from there.
        timeout = resetTime;
    }

}
