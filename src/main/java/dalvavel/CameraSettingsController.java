/*
 * Runs the camera settings page: a toggle turns cameras on or off in ConfigManager, and each
 * configured camera is listed as a card whose image is refreshed from disk. Cameras are first
 * found asynchronously through WebcamUtil, and the list is then drawn on the FX thread from
 * ConfigManager's camera map. With two cameras, a button between the cards swaps the main and
 * money roles and draws the list again. One single-thread scheduled executor, created in
 * initialize, carries the refresh task for each card and is registered with the page executors.
 */
package dalvavel;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;

import org.jetbrains.annotations.NotNull;

import utilities.ConfigManager;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WebcamUtil;
import utilities.WindowProperties;

/**
 * video feed reads the latest.jpg directly from each camera's device directory
 */
public class CameraSettingsController extends Controller {

    @FXML
    public Button returnBtn;
    
    @FXML
    private RadioButton cameraOnOffButton;


    private boolean cameraEnabled;

    /**
     * Set from WebcamUtil once the detection finishes, then replaced by ConfigManager's map at
     * each render, so the cards follow the saved configuration.
     */
    Map<String, ConfigManager.Camera> cams;

    @FXML
    public Label message;

    @FXML
    public VBox camBox;

    private ScheduledExecutorService executor;
    /**
     * Holds the refresh tasks of the cards now shown, so a re-render can stop them before adding
     * new ones.
     */
    private final List<ScheduledFuture<?>> refreshTasks = new ArrayList<>();

    public CameraSettingsController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    private void renderCameraList() {
        cams = ConfigManager.getCameras();
        // The refresh tasks of the cards drawn before are ended with those cards.
        refreshTasks.forEach(task -> task.cancel(false));
        refreshTasks.clear();

        // The TreeMap orders the cards by key; with keys "main" and "money", the main camera comes
        // first.
        TreeMap<String, ConfigManager.Camera> sortedCams = new TreeMap<>(cams);
        
        // Stays false for the first card, so the swap button goes between the two cards and not
        // above the first one.
        boolean makeButton = false;

        // iterate through the cameras sorted by key and populate
        for (ConfigManager.Camera c : sortedCams.values()) {
            MultiLogger.log(MultiLoggerLevel.INFO, "CREATING VIEW FOR CAMERA " + c.getModel());

            VBox camCard = createCamCard();

            ImageView img = new ImageView();
            // The device directory name is whatever follows the last '/' of the camera path; for
            // example, "/dev/video0" gives "video0".
            img.setImage(getLatestJpgImage(c.getPath().substring(c.getPath().lastIndexOf('/') + 1)));
            img.setFitWidth(600);
            img.setPreserveRatio(true);
            // Each render schedules one refresh task per camera on the same executor.
            refreshTasks.add(executor.scheduleAtFixedRate(() -> getAndShowLatestImage(c, img), 0, 200, TimeUnit.MILLISECONDS));

            Label camName = new Label(c.getModel() + " - " + c.getPort());
            camName.setStyle("-fx-font-size: 28px;");
            Label camRole = new Label();
            camRole.setStyle("-fx-font-size: 28px; -fx-font-weight: bold;");

            // Roles come from the saved "main" and "money" entries, matched by port. A camera that
            // matches neither gets an empty role label, and with three or more cameras no role or
            // swap button is shown.
            if (cams.size() == 1) {
                camRole.setText("Main Camera");
            } else if (cams.size() == 2) {
                Map<String, ConfigManager.Camera> camsFromJson = ConfigManager.getCameras();
                if (camsFromJson.containsKey("main") && camsFromJson.get("main").getPort().equals(c.getPort())) {
                    camRole.setText("Main Camera");
                } else if (camsFromJson.containsKey("money") && camsFromJson.get("money").getPort().equals(c.getPort())) {
                    camRole.setText("Money Camera");
                }
                // between the two cameras add a button to swap them
                if (makeButton) {
                    // Presses clear camBox first, because renderCameraList only appends cards and
                    // would otherwise add a second set.
                    Button swapButton = new Button("⇓ Switch Cameras ⇑ ");
                    swapButton.setStyle("-fx-background-color:#FCC200;");
                    swapButton.setOnAction(event -> {
                        // swap the cameras
                        // remove all cameras from the view
                        camBox.getChildren().clear();

                        MultiLogger.log(MultiLoggerLevel.DEBUG, "Swapping Cameras - button pressed");
                        // The new map holds only the two swapped entries, so any other keys in the
                        // saved map are dropped when it is written back.
                        Map<String, ConfigManager.Camera> curr = ConfigManager.getCameras();
                        Map<String, ConfigManager.Camera> next = new HashMap<>();
                        next.put("main", curr.get("money"));
                        next.put("money", curr.get("main"));

                        ConfigManager.setCameras(next);


                        // re-render swapped cameras
                        Platform.runLater(this::renderCameraList);
                    });
                    camBox.getChildren().add(swapButton);
                }
                makeButton = true;
            }

            // Each card shows the role, then the live image, then the model and port.
            camCard.getChildren().addAll(camRole, img, camName);
            camBox.getChildren().add(camCard);
        }
    }

    @NotNull
    private static VBox createCamCard() {
        // Builds a card as a centred VBox with 20 px spacing, padding and a shadow; the caller
        // fills it.
        VBox camCard = new VBox(20);
        camCard.setMinWidth(400);
        camCard.setMinHeight(200);
        camCard.setPadding(new Insets(20));
        camCard.setAlignment(Pos.CENTER);
        camCard.setStyle(
        """
        -fx-background-color: white;\
        -fx-border-radius: 8;\
        -fx-background-radius: 8;\
        -fx-effect: dropshadow(gaussian, rgba(0,0,0,0.25), 8, 0, 0, 2);\
        -fx-margin: 10px 10px 10px 10px;\
        """);
        return camCard;
    }

    private static void getAndShowLatestImage(ConfigManager.Camera c, ImageView img) {
        // Runs on the executor thread but hands all its work to the FX thread, so the file copy
        // and the image decode happen there too.
        Platform.runLater(() -> {
            Image latestImage = getLatestJpgImage(c.getPath().substring(c.getPath().lastIndexOf('/')+1));
            // A missing file or a bad frame keeps the image already shown, so one failed read does
            // not blank the card.
            if (latestImage == null) {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "AAAAH NO JPG");
            }
            else if (latestImage.isError() || latestImage.getWidth() <= 0 || latestImage.getHeight() <= 0) {
                MultiLogger.log(MultiLoggerLevel.DEBUG, "BAD IMAGE, Skipping");
            }
            else {
                img.setImage(latestImage);
                // The negative scale mirrors the frame, but only once a refresh succeeds; the
                // first image set during render is not mirrored.
                img.setScaleX(-1); // mirror the image horizontally
                img.setFitWidth(600);
                img.setPreserveRatio(true);
            }
        });
    }

    public static Image getLatestJpgImage(String deviceName) {

        try {
            // Define the path to the latest.jpg file
            Path latestJpgPath = Paths.get("/home/kioskuser/" + deviceName + "/latest.jpg");
            // latest.jpg is copied over temp.jpg first, and the copy is what gets loaded; each
            // device has its own temp file.
            Path tempJpgPath = Paths.get("/home/kioskuser/" + deviceName + "/temp.jpg");

            // A missing file returns null, the same as a failed copy; callers treat both as no
            // frame.
            if (!Files.exists(latestJpgPath)) {
                return null;
            }

            // Copy latest.jpg to a temporary location for JavaFX Image loading
            Files.copy(latestJpgPath, tempJpgPath, StandardCopyOption.REPLACE_EXISTING);

            // Load the image in JavaFX
            return new Image("file:" + tempJpgPath.toAbsolutePath());
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "> error getting jpg: ", e);
            return null;
        }
    }

    private void render() {
        // Both the radio button and the visibility of the camera list follow cameraEnabled, so
        // switching cameras off hides the cards but their refresh tasks keep running.
        cameraOnOffButton.setSelected(cameraEnabled);
        camBox.setVisible(cameraEnabled);
        
        if (cameraEnabled) {
            cameraOnOffButton.setStyle("-fx-border-color: green; -fx-border-width:2px; -fx-border-radius:10px; -fx-padding:12px;");
            cameraOnOffButton.setText("   Cameras On");
        } else {
            cameraOnOffButton.setStyle("-fx-border-color:red; -fx-border-width:2px; -fx-border-radius:10px; -fx-padding:12px;");
            cameraOnOffButton.setText("   Cameras Off");
        }
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        returnBtn.setOnAction(event -> setDestination("TRSettings"));
        // A single thread runs every card refresh, so a slow tick delays the others.
        executor = Executors.newSingleThreadScheduledExecutor();
        executorServices.add(executor);
        
        // This initialize function is called when the page is created!..

        // Analyze ConfigManager and set the correct view up
        cameraEnabled = ConfigManager.isCameraEnabled();
        // The toggle shows the saved state before any camera detection has finished.
        render();

        camBox.setSpacing(20);

        // List the found cameras and initialize some important variables
        message.setText("Loading cameras...");
        cameraOnOffButton.setOnAction(event -> {
            // The saved setting is written first from the old value, and then the local flag is
            // flipped to match it.
            ConfigManager.setCameraEnabled(!cameraEnabled);
            cameraEnabled = !cameraEnabled;
            Platform.runLater(this::render);
        });

        // Camera detection runs off the FX thread, and its result is applied on the FX thread so
        // the UI does not block while cameras are probed.
        CompletableFuture.supplyAsync(WebcamUtil::getCameras).thenAccept(cameras -> Platform.runLater(() -> {
            this.cams = cameras;

            // The message is changed only when no cameras are found; otherwise the "Loading
            // cameras..." text stays and the list is drawn below it.
            if (cams.isEmpty()) {
                message.setText("No Cameras Found!");
            } else {
                camBox.getChildren().clear();
                renderCameraList();
            }
        }));

    }
}
