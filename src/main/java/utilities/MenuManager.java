package utilities;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Stage;

import dalvavel.Controller;

/**
 * Shows the pages of the page flow in the stage. A page's view is /fxml/&lt;PageID&gt;.fxml and
 * its controller is the page flow's controller for that ID.
 */
public class MenuManager {

    private final HashMap<String, Controller> pageFlow;
    private final Stage stage;
    /**
     * Volatile because other threads read these fields while the JavaFX thread writes them.
     */
    private volatile Controller activeController;
    private volatile String loadedFXML;

    public MenuManager(HashMap<String, Controller> pageFlow, Stage primaryStage, String initialFXML) {
        this.pageFlow = pageFlow;
        this.stage = primaryStage;
        MultiLogger.log(MultiLoggerLevel.INFO, "Page manager ready, first page " + initialFXML);
    }

    /**
     * Loads the page on the JavaFX thread and returns once it shows. On a forward move the page
     * left is recorded in the new page's previous pages, for the back button.
     */
    public void loadPage(String pageID, boolean returning, Boolean fullscreen) throws Exception {
        // On the JavaFX thread the page is shown directly; waiting on a task queued to the same
        // thread would never finish.
        if (Platform.isFxApplicationThread()) {
            show(pageID, returning, fullscreen);
            return;
        }
        FutureTask<Void> task = new FutureTask<>(() -> {
            show(pageID, returning, fullscreen);
            return null;
        });
        Platform.runLater(task);
        // Blocks until the page shows. An exception from show comes back wrapped in an
        // ExecutionException.
        task.get();
    }

    private void show(String pageID, boolean returning, Boolean fullscreen) throws IOException {
        Controller previous = activeController;
        Controller next = pageFlow.get(pageID);
        URL view = getClass().getResource("/fxml/" + pageID + ".fxml");
        // Cleared first so that a page that cannot be shown is not asked for again and again.
        if (previous != null) {
            previous.setDestination(null);
        }
        if (next == null || view == null) {
            throw new IOException("No page " + pageID);
        }
        MultiLogger.log(MultiLoggerLevel.INFO, "Loading page " + pageID + (returning ? " (back)" : ""));
        if (previous != null) {
            // The page being left stops its background services before the new page loads.
            previous.endBackgroundServices();
        }
        // Back moves record nothing. The first page has no earlier page to record.
        if (!returning && loadedFXML != null) {
            next.getKioskNode().getPreviousPages().add(loadedFXML);
        }
        FXMLLoader loader = new FXMLLoader(view);
        // Set before load, so the FXML fields are injected into the page flow's instance.
        loader.setController(next);
        Parent root = loader.load();
        stage.setScene(new Scene(root, next.getMenuWidth(), next.getMenuHeight()));
        // A null fullscreen counts as false.
        stage.setFullScreen(Boolean.TRUE.equals(fullscreen));
        stage.show();
        // Updated only after the scene shows, so a failed load keeps the earlier values.
        loadedFXML = pageID;
        activeController = next;
    }

    public Controller getActiveController() {
        return activeController;
    }

    public String getLoadedFXML() {
        return loadedFXML;
    }
}
