/*
 * Builds the operator's main page around a dispenser inventory component, chosen from the
 * configured dispensers and loaded from its own FXML. The keypad digits and denomination buttons
 * hold no state themselves; each press is forwarded to that component, which keeps the selected
 * quantity and denomination. The remaining buttons only navigate to the operator sub-pages or back
 * to the session's main page. A background thread pings the server to fill the status label, and a
 * scene key handler reveals the denomination buttons when admin tiers start them hidden.
 */
package dalvavel;

import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;

import dalvavel.component.dispenser.DispenserComponent;
import dalvavel.component.dispenser.F53DispenserComponentController;
import dalvavel.component.dispenser.Puloon2DispenserComponentController;
import dalvavel.component.dispenser.Puloon4DispenserComponentController;
import dalvavel.component.dispenser.TwinDispenserComponentController;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * The operator's page: the dispenser inventory in the component that the configured dispensers
 * call for, fed by the page's keypad and denomination buttons, and the way to the other operator
 * pages. With admin tiers on, denomination changes stay hidden until the button inside the
 * cabinet is pressed, as on TRSettings.
 */
public class TRAdminController extends Controller {

    @FXML
    private Pane componentPane;
    @FXML
    private GridPane keypad;
    @FXML
    private Pane denomPane;
    @FXML
    private Label statusLbl;
    @FXML
    private Button settingsBtn;
    @FXML
    private Button accountingBtn;
    @FXML
    private Button pairingBtn;
    @FXML
    private Button periodBtn;
    @FXML
    private Button logBtn;
    @FXML
    private Button lifetimeBtn;
    @FXML
    private Button wifiBtn;

    /**
     * Set once in initialize; every keypad and denomination handler calls into it.
     */
    private DispenserComponent component;

    public TRAdminController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        homepage = FileHandler.getCurrentSession().getMainPage();
        component = dispenserComponent();
        try {
            // The FXML path comes from the component's simple class name, so a
            // Puloon2DispenserComponentController loads
            // /fxml/component/Puloon2DispenserComponentController.fxml. The component is both root
            // and controller, which its FXML must allow.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/" + component.getClass().getSimpleName() + ".fxml"));
            loader.setRoot(component);
            loader.setController(component);
            loader.load();
            component.setParentController(this);
            componentPane.getChildren().setAll((Node) component);
        } catch (IOException e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to load the dispenser component", e);
        }
        // Every keypad child must be a Button, because each is cast. The button's own text is what
        // gets appended to the quantity.
        for (Node key : keypad.getChildren()) {
            ((Button) key).setOnAction(event -> component.appendToSelectedQuantity(((Button) key).getText()));
        }
        // The first character of a denomination label is dropped before parsing, so a button
        // reading "$20" selects 20. A label with a non-digit after that character throws
        // NumberFormatException when the button is pressed.
        for (Node denomination : denomPane.getChildren()) {
            ((Button) denomination).setOnAction(event ->
                    component.setSelectedDenomination(Integer.parseInt(((Button) denomination).getText().substring(1))));
        }
        // With admin tiers on, the denominations start hidden, and only the key handler below
        // shows them.
        denomPane.setVisible(!ConfigManager.isAdminTiersOn());
        // Each navigation button is bound to the page ID it is paired with here.
        Map.of(settingsBtn, "TRSettings", accountingBtn, "Accounting", pairingBtn, "TRPairing", periodBtn, "TRPeriod",
                logBtn, "TRLog", lifetimeBtn, "TRLifetime", wifiBtn, "WifiSettings")
                .forEach((button, page) -> button.setOnAction(event -> setDestination(page)));
        returnBtn.setOnAction(event -> setDestination(FileHandler.getCurrentSession().getMainPage()));
        // The scene is still null while initialize runs, so the key handler is attached once the
        // label joins a scene.
        statusLbl.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene != null) {
                setupKeyboardListener(newScene);
            }
        });
        // The ping runs off the JavaFX thread, so a slow server does not freeze the page. Only the
        // label update goes back through runLater.
        new Thread(() -> {
            boolean online = serverConnection.ping();
            Platform.runLater(() -> statusLbl.setText(online ? "Online" : "Offline"));
        }).start();
    }

    /**
     * The component for the configured dispensers, chosen as DispenserFactory chooses the driver.
     */
    private static DispenserComponent dispenserComponent() {
        // Exactly two dispensers always pick the twin component, whatever their model. Otherwise a
        // first dispenser of model puloon_lcdm picks the two- or four-cassette Puloon component by
        // its cassette count. Every other case, an empty list included, falls back to F53.
        List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
        if (dispensers.size() == 2) {
            return new TwinDispenserComponentController();
        } else if (!dispensers.isEmpty() && dispensers.get(0).getModel().equals("puloon_lcdm")) {
            return dispensers.get(0).getN_casettes().equals(2) ? new Puloon2DispenserComponentController()
                    : new Puloon4DispenserComponentController();
        }
        return new F53DispenserComponentController();
    }

    /**
     * Ctrl+C, Ctrl+V or Enter makes the denomination buttons visible. Nothing on this page hides
     * them again.
     */
    private void setupKeyboardListener(Scene scene) {
        KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
        KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);
        scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (ctrlC.match(event) || ctrlV.match(event) || event.getCode() == KeyCode.ENTER) {
                denomPane.setVisible(true);
            }
        });
    }
}
