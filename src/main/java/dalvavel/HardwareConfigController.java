package dalvavel;

import com.fazecast.jSerialComm.SerialPort;
import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.pub.AcceptorException;
import com.meiglobal.ebds.api.pub.PowerUp;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Duration;

import dordanor.ElementLogic;
import dordanor.TRAdminLogic;

import utilities.ConfigManager;
import utilities.DiddyServiceManager;
import utilities.EnvoyUtil;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.dispensers.F53Dispenser;
import utilities.dispensers.TwinF53Dispenser;

/**
 * This controller lets the user pick and test the dispenser, acceptor, recycler,
 * scanner and printer paper size used by the TR.
 *
 * The dispenser and acceptor can be tested on the selected port; the save button
 * stores the selected settings through ConfigManager and leaves the page.
 */
public class HardwareConfigController extends Controller {

  private static final String PAPER_58 = "2 1/4 in (58mm)";
  private static final String PAPER_80 = "3 1/8 in (80mm)";

  @FXML private Button saveButton;
  @FXML private Button dispenserTestButton;
  @FXML private Button dispenserTestButton2;
  @FXML private Button acceptorTestButton;
  @FXML private Button scannerTestButton;
  @FXML private RadioButton twinF53Radio;

  @FXML private ComboBox dispenserTypeMenu;
  @FXML private ComboBox dispenserPortMenu;
  @FXML private ComboBox dispenserPortMenu2;
  @FXML private ComboBox acceptorTypeMenu;
  @FXML private ComboBox acceptorPortMenu;
  @FXML private ComboBox recyclerTypeMenu;
  @FXML private ComboBox scannerTypeMenu;
  @FXML private ComboBox scannerPortMenu;
  @FXML private ComboBox paperSizeMenu;

  @FXML private ImageView dispenserImageView;
  @FXML private ImageView dispenserImageView2;
  @FXML private ImageView acceptorImageView;
  @FXML private ImageView scannerImageView;

  private Stage dialogStage;
  private Acceptor acceptor;
  private TRAdminLogic trAdminLogic;

  public HardwareConfigController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
    super(pageID, wp, sc, kn);
  }

  @Override
  public void initialize(URL url, ResourceBundle rb) {
    super.initialize(url,rb);

    ElementLogic elementLogic = new ElementLogic();
    // Admin logic here talks to a server on localhost port 8000.
    trAdminLogic = new TRAdminLogic(new ServerConnection("localhost",8000));

    // addShadow returns the node to use, so each field is reassigned before handlers are attached
    // to it.
    dispenserTestButton = (Button) elementLogic.addShadow(dispenserTestButton);
    acceptorTestButton = (Button) elementLogic.addShadow(acceptorTestButton);
    scannerTestButton = (Button) elementLogic.addShadow(scannerTestButton);
    dispenserTestButton2 = (Button) elementLogic.addShadow(dispenserTestButton2);
    saveButton = (Button) elementLogic.addShadow(saveButton);

    // Create loading dialog stage
    dialogStage = new Stage();
    
    // ─── Initialize available COM ports ──────────────────────────────
    Set<String> coms = new HashSet<>();
    // Duplicates are dropped twice, once on the port objects and again by the set after ttyToCOM.
    // Two paths that map to the same COM name therefore appear once. HashSet order is unspecified,
    // so the menu order can vary between runs.
    for(SerialPort p: Arrays.stream(SerialPort.getCommPorts()).distinct().toList()) {
      String com = ConfigManager.ttyToCOM(p.getSystemPortPath());
      coms.add(com);
    }
    MultiLogger.log(MultiLoggerLevel.DEBUG,"**** COM PORTS: "+coms);
    // The same set fills all four port menus, but each menu keeps its own item list. A later
    // remove from one menu leaves the others intact.
    dispenserPortMenu.getItems().addAll(coms);
    dispenserPortMenu2.getItems().addAll(coms);
    acceptorPortMenu.getItems().addAll(coms);
    scannerPortMenu.getItems().addAll(coms);

        // ─── Style all ComboBoxes ────────────────────────────────────────
    List<ComboBox<?>> combos = List.of(
        dispenserTypeMenu,
        dispenserPortMenu,
        dispenserPortMenu2,
        acceptorTypeMenu,
        acceptorPortMenu,
        scannerTypeMenu,
        scannerPortMenu,
        paperSizeMenu,
        recyclerTypeMenu);
    combos.forEach(c -> c.setStyle("-fx-font-size: 24px;"));

    // By default hide the extra bits
    twinF53Radio.setVisible(false);
    dispenserPortMenu2.setVisible(false);
    dispenserTestButton2.setVisible(false);
    scannerPortMenu.setVisible(false);
    scannerTestButton.setVisible(false);

    // ─── Dispenser Setup ─────────────────────────────────────────────
    dispenserTypeMenu.getItems().addAll(
        "Fujitsu F53",
        "Puloon LCDM 2-cassette",
        "Puloon LCDM 4-cassette",
        "Genmega",
        "Creator CRT-591 Card"
    );
    List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
    // Only the first configured dispenser decides the type shown. A second entry is read only for
    // f53, and only when exactly two are configured.
    if (dispensers != null && !dispensers.isEmpty()) {
      // pre-select based on the first configured dispenser
      ConfigManager.Dispenser d0 = dispensers.get(0);
      String port = ConfigManager.ttyToCOM(d0.getPort());

      switch (d0.getModel()) {
        case "f53":
          dispenserTypeMenu.setValue("Fujitsu F53");
          dispenserPortMenu.setValue(port);
          twinF53Radio.setVisible(true);
          // Twin mode is inferred from the count. With one, three or more F53 entries the radio
          // stays unselected.
          if (dispensers.size() == 2) {
            twinF53Radio.setSelected(true);
            dispenserPortMenu2.setVisible(true);
            dispenserTestButton2.setVisible(true);
            dispenserPortMenu2.setValue(
                ConfigManager.ttyToCOM(dispensers.get(1).getPort()));
          }
          break;

        case "puloon_lcdm":
          // Any cassette count other than 2 is shown as the 4-cassette model.
          if (d0.getN_casettes() == 2) {
            dispenserTypeMenu.setValue("Puloon LCDM 2-cassette");
          } else {
            dispenserTypeMenu.setValue("Puloon LCDM 4-cassette");
          }
          dispenserPortMenu.setValue(port);
          break;

        case "genmega_devd":
        case "genmega_diddyware":
          dispenserTypeMenu.setValue("Genmega");
          dispenserPortMenu.setValue(port);
          break;

        case "creator_crt_591_card":
          dispenserTypeMenu.setValue("Creator CRT-591 Card");
          // no port/test for Creator
          dispenserPortMenu.setDisable(true);
          dispenserTestButton.setDisable(true);
          break;

        // An unknown model leaves the type menu empty. Saving with no type selected then clears
        // all dispensers.
        default:
          // leave everything untouched
          break;
      }
    }

    // When you change dispenserType, show/hide appropriate widgets
    dispenserTypeMenu.setOnAction(ev -> {
      String sel = (String) dispenserTypeMenu.getValue();
      boolean creator = "Creator CRT-591 Card".equals(sel);
      dispenserPortMenu.setDisable(creator);
      dispenserTestButton.setDisable(creator);

      boolean f53 = "Fujitsu F53".equals(sel);
      twinF53Radio.setVisible(f53);
      // The radio keeps its state while another type is chosen, so returning to F53 restores the
      // twin widgets.
      boolean twin = f53 && twinF53Radio.isSelected();
      dispenserPortMenu2.setVisible(twin);
      dispenserTestButton2.setVisible(twin);
    });

    // ─── Acceptor Setup ──────────────────────────────────────────────
    acceptorTypeMenu.getItems().addAll("None", "MEI SC Advance");
    ConfigManager.Acceptor cfgAcc = ConfigManager.getAcceptor();
    if (cfgAcc != null) {
      // A model other than mei_sc leaves the type menu empty, but the port is still filled in.
      if ("mei_sc".equals(cfgAcc.getModel())) {
        acceptorTypeMenu.setValue("MEI SC Advance");
      }
      String accPort = ConfigManager.ttyToCOM(cfgAcc.getPort());
      // A stored port is preselected only if it is among the detected ports. Otherwise the menu
      // stays empty, and saving then clears the acceptor because no port is selected.
      if (accPort != null && acceptorPortMenu.getItems().contains(accPort)) {
        acceptorPortMenu.setValue(accPort);
      }
    } else {
      acceptorTypeMenu.setValue("None");
      // also clear port selection, hide the port menu and disable the test button
      acceptorPortMenu.getSelectionModel().clearSelection();
      acceptorPortMenu.setVisible(false);

      acceptorTestButton.setDisable(true);
      acceptorTypeMenu.setOnAction(e -> acceptorTestButton.setDisable(false));
      }
      
      // ***** Recycler dropdown *****
      recyclerTypeMenu.getItems().addAll("None", "NV200 Spectral");
      // A recycler model other than spectral leaves the menu empty, and saving then clears the
      // recycler.
      if (ConfigManager.getRecycler() == null){
          recyclerTypeMenu.setValue("None");  
      }
      else if (ConfigManager.getRecycler().getModel().equals("spectral")){
                recyclerTypeMenu.setValue("NV200 Spectral");
      }
      
    // ─── Scanner Setup ───────────────────────────────────────────────
    scannerTypeMenu.getItems().addAll("Generic USB", "Genmega");
    // Any scanner model other than "usb" is shown as Genmega with its port menu. The scanner test
    // button becomes visible only through the type menu's change handler.
    if ("usb".equals(ConfigManager.getScanner().getModel())) {
      scannerTypeMenu.getSelectionModel().select("Generic USB");
    } else {
      scannerTypeMenu.getSelectionModel().select("Genmega");
      scannerPortMenu.setVisible(true);
    }
    String scanPort = ConfigManager.ttyToCOM(ConfigManager.getScanner().getPort());
    if (scannerPortMenu.getItems().contains(scanPort)) {
      scannerPortMenu.setValue(scanPort);
    }
    
    // ─── Printer (paper size) Setup ──────────────────────────────────
    paperSizeMenu.getItems().addAll(PAPER_58, PAPER_80);
    int w = ConfigManager.getPrinter().getPaperWidthMM();
    // Any width other than 58 shows as 80mm; for example a stored 76 is saved back as 80.
    paperSizeMenu.setValue(w == 58 ? PAPER_58 : PAPER_80);

    scannerTypeMenu.setOnAction(ev -> {
      boolean genmega = "Genmega".equals(scannerTypeMenu.getValue());
      scannerPortMenu.setVisible(genmega);
      scannerTestButton.setVisible(genmega);
    });

    // ─── Button handlers ─────────────────────────────────────────────
    dispenserTestButton.setOnAction(ev -> {
      // only Fujitsu F53 can be tested here
      if ("Fujitsu F53".equals(dispenserTypeMenu.getValue())) {
        tryPortEnvoy(ConfigManager.comToTTY(
            (String) dispenserPortMenu.getValue()));
      }
    });
    dispenserTestButton2.setOnAction(ev -> tryDoubleDispenserPortEnvoy());
    
    acceptorTestButton.setOnAction(ev ->
        tryAcceptorPort(ConfigManager.comToTTY(
            (String) acceptorPortMenu.getValue()))
    );

    // ─── Twin Dispenser Radio Button Listeners ───────────────────────
    twinF53Radio.setOnAction(ev -> {
      boolean twin = twinF53Radio.isSelected();
      dispenserPortMenu2.setVisible(twin);
      dispenserTestButton2.setVisible(twin);
    });    
    
    // setOnAction holds a single handler, so this replaces the one set in the no-acceptor branch
    // above, and it also covers that start case.
    acceptorTypeMenu.setOnAction(event -> {
        if ("MEI SC Advance".equals(acceptorTypeMenu.getValue())) {
            acceptorPortMenu.setVisible(true);
            acceptorTestButton.setVisible(true);
            acceptorTestButton.setDisable(false);
        } else {
            acceptorPortMenu.setVisible(false);
            acceptorTestButton.setVisible(false);
        }
    });    
    
    // ─── Save button handler ─────────────────────────────────────────
    saveButton.setOnAction(ev -> {
      // The button is not re-enabled in this handler. The page is left through setDestination at
      // the end.
      saveButton.setDisable(true);
      // Any menu value other than the 58mm label, including none, saves a width of 80.
      ConfigManager.setPrinter(new ConfigManager.Printer(
              PAPER_58.equals(paperSizeMenu.getValue()) ? 58 : 80));
      
      // dispenser saving
      String selType = (String) dispenserTypeMenu.getValue();
      if (selType == null) {
        ConfigManager.setDispensers(null);
      } else {
        switch (selType) {
          case "Fujitsu F53" -> {
            if (twinF53Radio.isSelected()) {
              // two F53s, both with 3 cassettes
              String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
              String p2 = ConfigManager.comToTTY((String) dispenserPortMenu2.getValue());
              ConfigManager.setDispensers(List.of(
                new ConfigManager.Dispenser("f53", p1, 3),
                new ConfigManager.Dispenser("f53", p2, 3)
              ));
            } else {
              // single F53
              String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
              ConfigManager.setDispensers(List.of(
                new ConfigManager.Dispenser("f53", p1, 3)
              ));
            }
          }

          case "Genmega" -> {
              String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
              // The Genmega model is chosen by whether the Diddy-Ware folder exists. If it does,
              // the service is restarted when it is already enabled and running, and otherwise
              // enabled and started.
              if (DiddyServiceManager.isDiddywareFolderPresent()) {
                // Diddy‑Ware dispenser
                ConfigManager.setDispensers(List.of(
                new ConfigManager.Dispenser("genmega_diddyware", p1, 3)
                ));
                // Ensure service is enabled & started for Diddy‑Ware
                if (DiddyServiceManager.isDiddywareEnabled() && DiddyServiceManager.isDiddywareRunning() ) {
                  DiddyServiceManager.restartDiddyware();
                } else {
                  DiddyServiceManager.enableAndStartDiddyware();
                }
              } else {
                // Legacy DevD dispenser
                ConfigManager.setDispensers(List.of(
                new ConfigManager.Dispenser("genmega_devd", p1, 3)
                ));
              }
            }

          case "Puloon LCDM 2-cassette" -> {
            String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
            ConfigManager.setDispensers(List.of(
              new ConfigManager.Dispenser("puloon_lcdm", p1, 2)
            ));
          }

          case "Puloon LCDM 4-cassette" -> {
            String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
            ConfigManager.setDispensers(List.of(
              new ConfigManager.Dispenser("puloon_lcdm", p1, 4)
            ));
          }

          // The port menu is ignored here. The port is always "usb" with one cassette.
          case "Creator CRT-591 Card" -> {
            // onboard card dispenser uses USB: one cassette
            ConfigManager.setDispensers(List.of(
              new ConfigManager.Dispenser("creator_crt_591_card", "usb", 1)
            ));
          }
        }
      }

      // acceptor saving
      String accType = (String) acceptorTypeMenu.getValue();
      String accPortSel = (String) acceptorPortMenu.getValue();
      // An acceptor is stored only when both a type and a port are chosen. "None" or a missing
      // port clears it.
      if (accType == null || accPortSel == null || accType.equals("None") ) {
        // clear any previous acceptor
        ConfigManager.setAcceptor(null);
      } else {
        String ttyPort = ConfigManager.comToTTY(accPortSel);
        switch (accType) {
          case "MEI SC Advance" ->
              ConfigManager.setAcceptor(new ConfigManager.Acceptor("mei_sc", ttyPort));
          default -> ConfigManager.setAcceptor(null);
        }
      }
      
      // recycler saving
      String recType = (String) recyclerTypeMenu.getValue();
      if (recType == null || recType.equals("None")){
          // clear any previous recycler
          ConfigManager.setRecycler(null);
      }
      else{
          // Any other non-"None" value leaves the stored recycler unchanged.
          if (recType.equals("NV200 Spectral")){
              ConfigManager.setRecycler(new ConfigManager.Recycler("spectral", "usb"));
          }
      }

      // scanner saving
      String scannerType = (scannerTypeMenu.getValue().toString().equals("Genmega")) ? "genmega_jna" : "usb";
      ConfigManager.setScanner(new ConfigManager.ScannerDevice(
              scannerType,
              ConfigManager.comToTTY((String) scannerPortMenu.getValue())
      ));

      // shutdown dispense thread
      endBackgroundServices();
      
      // The flag is cleared before leaving, so only the first save after first boot goes to
      // TRLanding.
      if (ConfigManager.isFirstBoot()){
        ConfigManager.setFirstBoot(false);
        setDestination("TRLanding");
      }
      else{
        setDestination("TRSettings");
      }
    });
  }

    /**
     * Attempts to connect to an F53 dispenser on the specified port.
     *
     * @param port the port to try
     */
    private void tryPortEnvoy(String port) {

        // 1. Tell the user we’re starting
        MultiLogger.log(MultiLoggerLevel.INFO, "Attempting F53 connection on port " + port);

        // Show a blocking loading dialog
        Platform.runLater(()
                -> showBlockingDialog("Connecting to F53 dispenser on port " + port));

        // Small delay to allow dialog to show
        try {
            Thread.sleep(200);
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
        
        // Run the F53 connection attempt in a background thread
        new Thread(() -> {
            try {

                // 2. Update envoy settings, restart, wait, then try to open port
                EnvoyUtil.setF53Ports(port);
                EnvoyUtil.restartEnvoy();
                // This is a fixed 3 s wait for Envoy to come back up before the port is opened.
                // Any exception from the settings, the restart, the wait or the constructor leads
                // to the failure dialog.
                Thread.sleep(3000);

                // Constructing the dispenser is the connection test, and the instance is not kept.
                new F53Dispenser();

                // 3. Tell the user that it succeeded, close the loading screen, and show a success screen
                // 3a. Succeed all the way: update config and show "success"
                ConfigManager.setDispensers(List.of(
                  new ConfigManager.Dispenser("f53", port, 3)
                ));
                
                Platform.runLater(() -> {
                  closeBlockingDialog();
                  showSuccessDialog("Fujitsu F53", port);
                  dispenserImageView.setImage(new Image("/images/green_check.png"));

                  // 3b. Remove the port from other dropdowns, which list COM names
                  String com = ConfigManager.ttyToCOM(port);
                  dispenserPortMenu2.getItems().remove(com);
                  acceptorPortMenu.getItems().remove(com);
                  scannerPortMenu.getItems().remove(com);
                  twinF53Radio.setVisible(true);
                });

            } catch (Exception e) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error testing F53 connection", e);

                // Close loading dialog before showing error
                Platform.runLater(() -> {
                    closeBlockingDialog();
                    showFailureDialog(port);
                });
            }
        }).start();       
    }

  /**
   * Tests both F53 ports together through Envoy. On success it stores them as two 3-cassette F53s,
   * and only the second port is reported and removed from the other menus.
   */
  private void tryDoubleDispenserPortEnvoy() {
    // Grab the two ports the user selected
    String p1 = ConfigManager.comToTTY((String) dispenserPortMenu.getValue());
    String p2 = ConfigManager.comToTTY((String) dispenserPortMenu2.getValue());

    MultiLogger.log(MultiLoggerLevel.INFO,
        "Attempting twin F53 connection on ports " + p1 + " and " + p2);

    // Show a blocking "connecting" dialog
    Platform.runLater(() ->
        showBlockingDialog("Connecting to F53 dispenser on port " + p2)
    );

    // Brief pause so the dialog shows
    try { Thread.sleep(200); }
    catch (InterruptedException ie) { Thread.currentThread().interrupt(); }

    // Spin off background attempt
    new Thread(() -> {
      try {

        // Point Envoy at both ports and restart it
        EnvoyUtil.setF53Ports(p1, p2);
        EnvoyUtil.restartEnvoy();

        // Give it a moment to come up
        Thread.sleep(3_000);

        // Open both dispensers to verify the connection
        new TwinF53Dispenser();

        // On success, update config: two F53s each with 3 cassettes
        ConfigManager.setDispensers(List.of(
          new ConfigManager.Dispenser("f53", p1, 3),
          new ConfigManager.Dispenser("f53", p2, 3)
        ));

        // Show success dialog on JavaFX thread
        Platform.runLater(() -> {
          closeBlockingDialog();
          // The success and failure dialogs name only the second port, even though both were
          // tested.
          showSuccessDialog("Fujitsu F53", p2);
          dispenserImageView2.setImage(new Image("/images/green_check.png"));

          // remove the second port from the other dropdowns, which list COM names, so it can't
          // be used twice
          String com = ConfigManager.ttyToCOM(p2);
          dispenserPortMenu.getItems().remove(com);
          acceptorPortMenu.getItems().remove(com);
          scannerPortMenu.getItems().remove(com);
        });

      } catch (Exception e) {
        MultiLogger.logException(MultiLoggerLevel.EXCEPTION,
            "Error testing F53 connection", e);

        // show failure dialog on port p2
        Platform.runLater(() -> {
          closeBlockingDialog();
          showFailureDialog(p2);
        });
      }
    }).start();
    }

    /**
     * Attempts to connect to an acceptor on the specified port.
     * @param port the port to try connecting to
     */
    private void tryAcceptorPort(String port){
        // 1. Tell the user we’re starting
        MultiLogger.log(MultiLoggerLevel.INFO, "Testing acceptor connection on " + port);
        
        // Show blocking dialog
        Platform.runLater(() -> 
            showBlockingDialog("Connecting to Bill Acceptor on port " + port)
        );

        acceptor = new Acceptor();  

        // If no ConnectedEvent arrives within 5 s of a successful open, the acceptor is closed and
        // the failure dialog is shown.
        PauseTransition timeout = new PauseTransition(Duration.seconds(5));  
        timeout.setOnFinished(e -> {  
          
            MultiLogger.log(MultiLoggerLevel.INFO,"Timeout waiting for ConnectedEvent");
            acceptor.close();
                      
            Platform.runLater(() -> {
              closeBlockingDialog();

              // small pause to let dialog actually vanish
              PauseTransition pause = new PauseTransition(Duration.millis(300));
              pause.setOnFinished(event -> showFailureDialog(port));
              pause.play();
            });

        });

        acceptor.addAcceptorEventListener((acceptorEvent -> {
            MultiLogger.log(MultiLoggerLevel.INFO, "ACCEPTOR EVENT: " + acceptorEvent.getDescription());
            if (acceptorEvent instanceof ConnectedEvent) {     

               // 2. Update the config, close the acceptor for now since we already have the info we need
               timeout.stop();
               // A connected acceptor is stored right away, before the save button is pressed.
               ConfigManager.setAcceptor(new ConfigManager.Acceptor("mei_sc",port));    
               acceptor.close();
              // Close loading dialog and show success
              closeBlockingDialog();
              Platform.runLater(() -> acceptorImageView.setImage(new Image("/images/green_check.png")));
              Platform.runLater(() -> showSuccessDialog("MEI SC Advance", port));
              
              // 3. Remove the port from other dropdowns, which list COM names, on the FX thread
              Platform.runLater(() -> {
                String com = ConfigManager.ttyToCOM(port);
                dispenserPortMenu.getItems().remove(com);
                dispenserPortMenu2.getItems().remove(com);
                scannerPortMenu.getItems().remove(com);
              });
            }            
        }));
        try {
            // The PowerUp mode is picked by position (the second constant), so reordering that
            // enum changes what is passed here. The timeout starts only when open returns without
            // throwing.
            acceptor.open(port, PowerUp.values()[1]);  
            MultiLogger.log(MultiLoggerLevel.INFO, "Got to here");      
            timeout.play(); 
        } catch (AcceptorException e) {
            MultiLogger.log(MultiLoggerLevel.INFO,"OH sHIT, error");
            
            // Close loading dialog before showing error
            Platform.runLater(() -> {
                // Posted from here, the close comes after the show queued by showBlockingDialog,
                // and the nested runLater queues the failure dialog behind the close.
                closeBlockingDialog();
                Platform.runLater(() -> showFailureDialog(port));
            });
        }
    }
    
  /**
   * Shows a blocking loading dialog that prevents user interaction
   * @param message The message to display in the dialog
   */
  private void showBlockingDialog(String message) {
    MultiLogger.log(MultiLoggerLevel.DEBUG, "Showing Loading Dialog in thread " + Thread.currentThread().getName());

    // Create the dialog stage fresh each time
    dialogStage = new Stage();
    dialogStage.initModality(Modality.WINDOW_MODAL);
    dialogStage.initStyle(StageStyle.UNDECORATED);

    ProgressIndicator progressIndicator = new ProgressIndicator();
    progressIndicator.setMinSize(100, 100);
    Label messageLabel = new Label(message);
    messageLabel.setStyle("-fx-font-size: 24px; -fx-font-weight: bold;");

    VBox root = new VBox(20);
    root.setAlignment(Pos.CENTER);
    root.setStyle("-fx-background-color: white; -fx-padding: 20px; -fx-border-color: #CCCCCC; -fx-border-width: 2px;");
    root.getChildren().addAll(messageLabel, progressIndicator);

    root.setMinWidth(400);
    root.setMinHeight(300);

    Scene scene = new Scene(root);
    dialogStage.setScene(scene);
    dialogStage.centerOnScreen();

    // The stage is built here but shown in a later pulse through runLater.
    Platform.runLater(() -> {
      dialogStage.show();
      root.requestFocus();
    });
  }
    
  /**
   * Closes the blocking loading dialog on the JavaFX thread
   */
  private void closeBlockingDialog() {
    MultiLogger.log(MultiLoggerLevel.DEBUG,"Closing loading dialog");
    Platform.runLater(() -> {
      dialogStage.close();
    });
  }
    
  /**
   * Shows a success dialog when device is found
   * @param device Name/type of the device found
   * @param port Port where device was found
   */
  private void showSuccessDialog(String device, String port) {
    // Create a styled alert
    Alert alert = new Alert(Alert.AlertType.INFORMATION);
    alert.setTitle("Success");
    alert.setHeaderText(null);
    // The port is shown in COM form, while the failure dialog shows it as passed in.
    alert.setContentText("Successfully found device '" + device + "' on port " + ConfigManager.ttyToCOM(port));

    // Style the alert
    DialogPane dialogPane = alert.getDialogPane();
    dialogPane.setStyle("-fx-background-color: white; -fx-font-size: 16px; -fx-border-color: black; -fx-border-width: 2px;");
    
    // Style the content text
    Label contentLabel = (Label) dialogPane.lookup(".content");
    // lookup returns null if the pane has no content label, so styling is skipped in that case.
    if (contentLabel != null) {
        contentLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
        contentLabel.setWrapText(true);
    }

    // Style the button
    Node okButton = dialogPane.lookupButton(ButtonType.OK);
    okButton.setStyle("-fx-font-size: 16px; -fx-padding: 8px 24px;");

    // Enable resizing and show the alert
    alert.setResizable(true);
    // showAndWait blocks until dismissed and must run on the FX thread. Callers post this through
    // runLater.
    alert.showAndWait();
  }

    /**
     * Displays a failure dialog indicating that a device was not found on the given port.
     *
     * @param port The port where the device was not found.
     */
    private void showFailureDialog(String port) {
        MultiLogger.log(MultiLoggerLevel.DEBUG, "Showing failure dialog on thread " + Thread.currentThread().getName());

        // Create a styled alert
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Device Not Found");
        alert.setHeaderText(null);
        alert.setContentText("Device not found on port " + port);

        // Style the alert
        DialogPane dialogPane = alert.getDialogPane();
        dialogPane.setStyle("-fx-background-color: white; -fx-font-size: 16px; -fx-border-color: black; -fx-border-width: 2px;");

        // Style the content text
        Label contentLabel = (Label) dialogPane.lookup(".content");
        if (contentLabel != null) {
            contentLabel.setStyle("-fx-font-size: 20px; -fx-font-weight: bold;");
            contentLabel.setWrapText(true);
        }

        // Style the button
        Node okButton = dialogPane.lookupButton(ButtonType.OK);
        okButton.setStyle("-fx-font-size: 16px; -fx-padding: 8px 24px;");

        // Enable resizing and show the alert
        alert.setResizable(true);
        // Unlike the success dialog, this returns at once without waiting for OK.
        alert.show();
    }

  private void setInventoryToSixCassettes() {
      // Keep the first three cassettes and add three empty $20 cassettes.
      TRAdminLogic.Inventory inv = trAdminLogic.getDispenserInventory();
      // Each row is {denomination, quantity, previous quantity}. Cassette numbers passed to
      // Inventory start at 1, and the result always has six rows.
      trAdminLogic.setDispenserInventory(new int[][]{
          {inv.getDenomOfCassette(1), inv.getQuantityInCassette(1), inv.getPrevQuantityInCassette(1)},
          {inv.getDenomOfCassette(2), inv.getQuantityInCassette(2), inv.getPrevQuantityInCassette(2)},
          {inv.getDenomOfCassette(3), inv.getQuantityInCassette(3), inv.getPrevQuantityInCassette(3)},
          {20, 0, 0},
          {20, 0, 0},
          {20, 0, 0}
      });
  }
  
}
