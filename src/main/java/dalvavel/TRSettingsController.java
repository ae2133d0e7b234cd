/*
 * Drives the kiosk's admin settings screen: initialize wires every button, sets which controls are
 * visible from ConfigManager and quick network probes, and sends each navigation through
 * setDestination after closing any open bill acceptor. The update button runs a six-step offline
 * USB update on a worker thread, pushing progress to the footer through Platform.runLater, and
 * offers an online update when the USB drive cannot be mounted but the server answers a ping. A
 * scheduled executor animates the "Updating" dots while the update script runs. The admin lock
 * hides the test and lock controls, and Ctrl+C, Ctrl+V or Enter, treated as the button inside the
 * kiosk, shows them again.
 */
package dalvavel;

import com.meiglobal.ebds.api.Acceptor;
import com.meiglobal.ebds.api.event.AcceptorEvent;
import com.meiglobal.ebds.api.event.AcceptorEventListener;
import com.meiglobal.ebds.api.event.ConnectedEvent;
import com.meiglobal.ebds.api.event.EscrowEvent;
import com.meiglobal.ebds.api.event.StackedEvent;
import com.meiglobal.ebds.api.pub.PowerUp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

import javax.json.JsonObject;

import dordanor.TRAdminLogic;
import dordanor.TRDispenserLogic;
import dordanor.TRQRScanLogic;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.JavaConnector;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.OfflineUpdateHelper;
import utilities.ServerConnection;
import utilities.UpdateService;
import utilities.WebcamUtil;
import utilities.WindowProperties;
import utilities.requests.DisableDenominationLockRequest;

/**
 * Screen controller; every field tagged FXML must exist in the loaded layout before initialize
 * runs, or the handler wiring below fails on a null.
 */
public class TRSettingsController extends Controller {

	@FXML
	private Label dicLbl1, dicLbl2, dicLbl3, cLbl1, cLbl2, cLbl3, footerLabel;
	@FXML
	private Button PinBtn, returnBtn, setNameBtn, testBtn, updateBtn, timeBtn, advancedSettingsButton, hardwareConfigButton, dispenserSettingsButton, disableTestBtn, riverButton, cameraButton;
	@FXML
	private RadioButton denomLockRadio;
	/**
	 * Set for the length of one test dispense; a press while it is set is ignored, and it is
	 * cleared on both pass and fail.
	 */
	private boolean testInProgress = false;

	/**
	 * Assigned only by testAcceptor; every handler that leaves the page through a navigation
	 * closes it first when it is non-null.
	 */
	private Acceptor acceptor;
	private WebcamUtil webcam;

	private TRQRScanLogic scanLogic;

	/**
	 * The superclass always gets a new connection to localhost port 8000 rather than the sc
	 * argument.
	 */
	public TRSettingsController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
		super(pageID, wp, new ServerConnection("localhost", 8000), kn);
	}

	/**
	 * Animation step from 0 to 3, advanced by doUpdateDots; together with loadingMessage it is
	 * written on the executor thread and read on the FX thread.
	 */
	private int dots = 0;
	private String loadingMessage = "";

	/**
	 * Replaced by a fresh pool in startDoUpdateDots and shut down once the update script returns.
	 */
	ScheduledExecutorService execService = Executors.newScheduledThreadPool(2);

	/**
	 * Appended after the dots text, so the footer reads, for example, "Updating.. Please wait...".
	 */
	String updateFooterMessage = " Please wait for the machine to reboot (up to 5 minutes)";

	private TRAdminLogic trAdminLogic;

	/**
	 * Ctrl+C, Ctrl+V and Enter are the key presses taken as the button inside the kiosk, both here
	 * and in the lock dialog.
	 */
	KeyCombination ctrlC = new KeyCodeCombination(KeyCode.C, KeyCombination.CONTROL_DOWN);
	KeyCombination ctrlV = new KeyCodeCombination(KeyCode.V, KeyCombination.CONTROL_DOWN);

	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
        // The superclass is set up first so that setHomepage and the later setDestination calls
        // have its state to work with.
        super.initialize(url, resourceBundle);
		setHomepage("TRAdmin");

		trAdminLogic = new TRAdminLogic(new ServerConnection("localhost", 8000));

		webcam = new WebcamUtil();
		scanLogic = new TRQRScanLogic(new ServerConnection("localhost",8000));

		// Before the web view opens, the acceptor is closed and background services are stopped,
		// then the PIN app and its start path are set on the shared connector.
		PinBtn.setOnAction(event -> {

			if (!Objects.isNull(acceptor)) {
				acceptor.close();
			}

			endBackgroundServices();
			WebViewTestController.setPinApp();
			JavaConnector.jc.nextUrl = "/tr/choose-pin";
			setDestination("WebViewTest");

		});
		// Runs once the PIN handler is wired; when admin tiers are on it hides the test and lock
		// controls and writes the lock notice to the footer.
		nerfIfNecessary();

		setNameBtn.setOnAction(event -> {
			if (!Objects.isNull(acceptor)) {
				acceptor.close();
			}
			setDestination("TRSetName");
		});

		setNameBtn.setFocusTraversable(false);

		returnBtn.setOnAction(actionEvent -> {
			if (!Objects.isNull(acceptor)) {
				acceptor.close();
			}
			setDestination("TRAdmin");
		});

		returnBtn.setFocusTraversable(false);

		// Runs wholly on the FX thread, so the screen stays frozen until testDispenser returns.
		// Any exception leaves pass false, so the button reads "Test Failed".
		testBtn.setOnAction(event -> {
			if (!testInProgress) {
				testInProgress = true;
				MultiLogger.log(MultiLoggerLevel.INFO, "Test button pressed");
				
				boolean pass = false;
				try {
					TRDispenserLogic dispenserLogic = new TRDispenserLogic(new ServerConnection("localhost", 8000));
					// The same random id goes into the current session and to the webcam upload,
					// which runs on its own thread alongside the dispense.
					String photoId = UUID.randomUUID().toString();
                	FileHandler.getCurrentSession().setPhotoID(photoId);
                	new Thread(() -> webcam.takeAndUploadPhoto(false, photoId)).start();

					pass = dispenserLogic.testDispenser();
					
					// Log the event
					String result = pass ? "Success" : "Test Failed";
					// The event is logged with result "Success" or "Test Failed"; it is skipped
					// when testDispenser throws.
					scanLogic.logEvent("Test Dispense","","Complete",result,null);
					
				} catch (Exception e) {
					MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error in dispense: ", e);
				}

				// Show success or failure
				if (pass) {
					testBtn.setText("Test Successful");
				} else {
					testBtn.setText("Test Failed");
				}
				testInProgress = false;
			}
		});
		// Both test buttons go when the config forbids test dispense, so the removal option is
		// never offered without the test itself.
		if(!(ConfigManager.isTestDispenserAllowed())){
			testBtn.setVisible(false);
			disableTestBtn.setVisible(false);
		}

		testBtn.setFocusTraversable(false);
		disableTestBtn.setFocusTraversable(false);

		timeBtn.setFocusTraversable(false);
		timeBtn.setOnAction(actionEvent -> {
			if (!Objects.isNull(acceptor)) {
				acceptor.close();
			}
			setDestination("TRSetTime");
		});

		// Checked once at start-up and blocks for up to 500 ms plus name lookup; the manual time
		// button is shown only when the host is unreachable.
		if (hasInternet()) {
			timeBtn.setVisible(false);
		}

		// The chain runs off the FX thread, and each label change is posted back with
		// Platform.runLater. Each failing step writes its own footer message and returns, so later
		// steps never run on a half-prepared update.
		updateBtn.setOnAction(event -> {
			new Thread(() -> {
				try {
					
					// Step 1: Create the directory
					if (!OfflineUpdateHelper.createMediaDirectory(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> footerLabel.setText("Failed to create media directory."));
						return;
					}
					
					// Step 2: Mount the USB drive
					if (!OfflineUpdateHelper.mountDrive(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> {
							footerLabel.setText("Failed to mount USB drive.");
							
							// Fall back to an online update if the server is reachable
							boolean ping = serverConnection.ping();
							if (ping){
								if (UpdateService.updateAvailableManual()) {
									showOnlineUpdateDialog();
								} else {
									showInfoDialog("Kiosk Fully Updated", "This kiosk already has the latest software.");
								}
							}
							else {
								showNoUsbDialog();
							}
						});

						return;
					}

					// Step 3: Check that the offline update exists on the USB drive
					if (!OfflineUpdateHelper.checkOfflineUpdateExists(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> footerLabel.setText("No update found on USB drive."));
						return;
					}

					// Step 4: Create the secure update directory
					if (!OfflineUpdateHelper.createSecureUpdateDirectory(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> footerLabel.setText("Failed to create directory (2)."));
						return;
					}

					// Step 5: Copy the offline update
					if (!OfflineUpdateHelper.copyOfflineUpdate(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> footerLabel.setText("Failed to copy update files."));
						return;
					}

					// Step 6: Unzip the offline update
					if (!OfflineUpdateHelper.unzipOfflineUpdate(message -> Platform.runLater(() -> footerLabel.setText(message)))) {
						Platform.runLater(() -> footerLabel.setText("Failed to decompress update files, may be corrupted."));
						return;
					}

					// Step 7: Run the update script
					Platform.runLater(() -> {
						// The dots start first; from then on the one-second task overwrites the
						// footer with the dots text plus updateFooterMessage.
						startDoUpdateDots();
						footerLabel.setText(updateFooterMessage);
					});
					// Blocks this worker thread until the script finishes, streaming its messages
					// to the footer.
					boolean success = OfflineUpdateHelper.runUpdateScript(message -> Platform.runLater(() -> footerLabel.setText(message)));
					
					Platform.runLater(() -> {
						if (success) {
							footerLabel.setText("Update successful.");
						} else {
							footerLabel.setText("Update failed.");
							showInstallationErrorDialog();
						}
						// Stops the dots animation after the outcome text is set, whether the
						// script passed or failed.
						execService.shutdown();
					});

				} catch (Exception e) {
					// Any unexpected exception in the steps lands here; the button text changes
					// and the exception is logged on the FX thread.
					Platform.runLater(() -> {
						updateBtn.setText("failure :(");
						footerLabel.setText("Error Updating. If USB drive unrecognized, reboot and try again.");
						MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on updateBtn.setOnAction() in TRSettingsController", e);
					});

				}
			}).start();
		});

		advancedSettingsButton.setOnAction(event -> {
			setDestination("AdvancedSettings");
		});

		// A type-NONE alert carries only the two custom buttons; removal happens only when Remove
		// is the chosen button, and Cancel or closing the window leaves everything as it was.
		disableTestBtn.setOnAction(event -> {

			// Create the alert
			Alert alert = new Alert(Alert.AlertType.NONE);
			alert.setHeaderText("Remove Test Dispense?");
			alert.setContentText("Are you sure? This will PERMANENTLY REMOVE the Test Dispense button and functionality.");

			// Styling with solid border
            alert.getDialogPane().setStyle("-fx-border-style: solid; " +
                                        "-fx-border-width: 3; " +
                                        "-fx-font-size: 20");

			ButtonType removeButton = new ButtonType("Remove");
			ButtonType cancelButton = new ButtonType("Cancel");
			
			alert.getButtonTypes().setAll(cancelButton, removeButton);

			// Style buttons to show priority (removal=red button)
			alert.getDialogPane().lookupButton(removeButton).setStyle("-fx-background-color: #ff4444; -fx-text-fill: white;");
			alert.getDialogPane().lookupButton(cancelButton).setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: black;");

			// Handle response
			alert.showAndWait().ifPresent(buttonType -> {
				if (buttonType == removeButton) {
					removeTestDispense();
				}
			});
		});
                
		// Background services end before leaving for hardware configuration.
		hardwareConfigButton.setOnAction(event -> {

			endBackgroundServices();
			setDestination("HardwareConfig");
		});


		dispenserSettingsButton.setOnAction(event -> {

			endBackgroundServices();
			setDestination("F53Calibration");
		});

		// Hide calibration settings when a non-f53 dispenser is configured
		List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
		// Calibration stays visible when the dispenser list is null or empty or its first entry is
		// null; it is hidden only for a first dispenser whose model is not "f53", for example a
		// list with one entry of model "x".
		if (dispensers != null && !dispensers.isEmpty() && ConfigManager.getDispensers().get(0) != null && !ConfigManager.getDispensers().get(0).getModel().equals("f53")) {
			dispenserSettingsButton.setVisible(false);
			dispenserSettingsButton.setFocusTraversable(false);                    
		}

		//riverMode button
		if (!isRiverAppRunning()) {
			riverButton.setVisible(false);
			riverButton.setFocusTraversable(false);
		}

		// Same exit order as the PIN button: close the acceptor, set the path "/", stop services,
		// select the game admin app, then navigate.
		riverButton.setOnAction(event -> {

			if (acceptor != null) {
				acceptor.close();
			}

			// Open the river application at its default page
			JavaConnector.jc.nextUrl = "/";

			endBackgroundServices();
			WebViewTestController.setOnlineGameAdmin();
			setDestination("WebViewTest");

		});

		// Runs when returnBtn joins a scene: the root gets focus on a later pulse, focus traversal
		// is turned off through the whole tree, and the key handler is attached to that scene.
		returnBtn.sceneProperty().addListener((observable, oldScene, newScene) -> {
			if (newScene != null) {
				
				Platform.runLater(() -> newScene.getRoot().requestFocus());

				// Make sure nothing else is focusable
                disableFocusEverywhere(newScene.getRoot());

				setupKeyboardListener(newScene);
			}
		});

		
		// The radio and its style are set from the stored lock state, one style for locked and
		// another for unlocked, matching the styles the dialogs apply.
		if(ConfigManager.isAdminTiersOn()){
			denomLockRadio.setSelected(true);
			denomLockRadio.setStyle("-fx-background-color: #07d403;");
		}
		else{
			denomLockRadio.setSelected(false);
			denomLockRadio.setStyle("-fx-background-color: #FCC200");
		}

		// A click has already flipped the radio's selection before this runs, so each dialog sets
		// the selection it wants itself.
		denomLockRadio.setOnAction(event -> {
			if(ConfigManager.isAdminTiersOn()){
				showUnlockDialog();
			}
			else{
				showDenomLockDialogs();
			}
		});

		cameraButton.setOnAction(event -> {
			setDestination("CameraSettings");
		});

		cameraButton.setFocusTraversable(false);

	}

	/**
	 * The visibility change is posted to the FX thread while the flag is stored at once; the key
	 * handler later reads that flag, so removed buttons stay hidden.
	 */
	private void removeTestDispense(){
		Platform.runLater(()->{
			testBtn.setVisible(false);
			testBtn.setFocusTraversable(false);
			disableTestBtn.setVisible(false);
			disableTestBtn.setFocusTraversable(false);
		});

		ConfigManager.setTestDispenserAllowed(false);

	}

	/**
	 * Called from inside a posted task; showAndWait is posted again, so the dialog opens on a
	 * later FX pulse. Choosing Update stops background services and then runs the blocking online
	 * update.
	 */
	private void showOnlineUpdateDialog() {
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Update Available");
		alert.setHeaderText("Update Available");
		alert.setContentText("A software update is available. Download and update now?");
		
		ButtonType updateButton = new ButtonType("Update");
		ButtonType cancelButton = new ButtonType("Cancel");
		
		alert.getButtonTypes().setAll(cancelButton, updateButton);
		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20;");
		
		// Style buttons
		alert.getDialogPane().lookupButton(updateButton).setStyle("-fx-background-color: #07d403;-fx-text-fill: black;");
		alert.getDialogPane().lookupButton(cancelButton).setStyle("-fx-background-color: #bfbfbf;-fx-text-fill: black;");

		Platform.runLater(() -> {
			alert.showAndWait().ifPresent(buttonType -> {
				if (buttonType == updateButton) {
					endBackgroundServices();
					UpdateService.blockingUpdateWithUpdatingPage(); // do online update
				}
			});
		});
	}

	private void showInstallationErrorDialog(){
		showInfoDialog("Offline Update Failed", "There was an issue with the update. Please contact support or reboot manually.");
	}

	/**
	 * Built on the caller's thread and shown through Platform.runLater; the only button is OK.
	 */
	private void showNoUsbDialog() {

		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setTitle("No Update Stick Detected");
		alert.setHeaderText("No Update Stick Detected");

		String message = "To update this kiosk, connect to the Internet or insert a USB update stick. \n"+
						"If an update stick is currently inserted, it is not recognized by the system. " +
						"Please leave the stick plugged in, reboot the kiosk, and try again.";

		alert.setContentText(message);

		ButtonType okButton = new ButtonType("OK");		
		alert.getButtonTypes().setAll(okButton);
		
		// Style the dialog
		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20;");
		alert.getDialogPane().setMinWidth(600);
		alert.getDialogPane().lookupButton(okButton).setStyle("-fx-background-color: #07d403;-fx-text-fill: black;");
		
		Platform.runLater(() -> {
			alert.showAndWait();
		});
	}

	/**
	 * Opens the bill acceptor and answers its events: on connect it enables acceptance, on escrow
	 * it reads the bill, shows its whole-dollar value and stacks it, and on stacked it closes the
	 * acceptor. A value of 20.0 shows "$20 Bill Detected. Test Complete.".
	 */
	private Runnable testAcceptor = () -> {
		try {
			acceptor = new Acceptor();

			// Log available serial ports
			MultiLogger.log(MultiLoggerLevel.DEBUG, "ACCEPTOR PORTS" + Arrays.toString(Acceptor.listPorts()));


			acceptor.addAcceptorEventListener(new AcceptorEventListener() {
				@Override
				public void acceptorEventOccurred(AcceptorEvent acceptorEvent) {
					// Bill detection and escrow logic
					try {
						if (acceptorEvent instanceof ConnectedEvent) {
							Platform.runLater(() -> footerLabel.setText("Acceptor Connected. Insert a bill."));
							acceptor.setEnableAcceptance(true);
						} else if (acceptorEvent instanceof EscrowEvent) {
							int billValue = (int) acceptor.getBill().getValue();
							Platform.runLater(() -> footerLabel.setText("$" + billValue + " Bill Detected. Test Complete."));

							acceptor.escrowStack();
						} else if (acceptorEvent instanceof StackedEvent) {
							acceptor.close();
						}
					} catch (Exception e) {
						MultiLogger.log(MultiLoggerLevel.EXCEPTION, String.valueOf(e));
					}
				}
			});

			// Connect to the acceptor
			acceptor.open(FileHandler.getAcceptorSerialPort(), PowerUp.values()[1]);

			// Set the disconnect timeout
			acceptor.setDisconnectTimeout(8000);
		
		} catch (Exception exception) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error connecting to Acceptor", exception);
		}
	};

	/**
	 * Sets the footer to a single space when run.
	 */
	TimerTask clearBottomText = new TimerTask() {
		@Override
		public void run() {
			footerLabel.setText(" ");
		}
	};

	/**
	 * Resolves the host name and then tries to reach it within 500 ms; a lookup failure or any
	 * other exception is logged and counts as no internet.
	 */
	private boolean hasInternet() {
		try {
			InetAddress address = InetAddress.getByName("status-server.example");

			if (address.isReachable(500)) {
				return true;
			}

			return false;
		} catch (Exception e) {
			MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Error checking internet connection", e);

			return false;
		}
	}

	/**
	 * Touches FX controls, so it is only ever posted through Platform.runLater from doUpdateDots.
	 */
	private Runnable setUpdateButtonText = () -> {
		updateBtn.setText(loadingMessage);
		footerLabel.setText(loadingMessage+updateFooterMessage);
	};

	/**
	 * Posts dialog creation to the FX thread so worker threads can call it, and uses show, so it
	 * returns without waiting for Ok.
	 */
	private void showInfoDialog(String header, String content) {
		Platform.runLater(() -> {
			Dialog<String> dialog = new Dialog<>();

			ButtonType type = new ButtonType("Ok", ButtonBar.ButtonData.OK_DONE);

			dialog.getDialogPane().getButtonTypes().add(type);

			String style = "-fx-border-style: solid; -fx-border-width: 3; -fx-font-size: 20";

			dialog.getDialogPane().setStyle(style);


			dialog.setHeaderText(header);
			dialog.setContentText(content);
			dialog.show();
		});
	}

	/**
	 * First tick after one second, then once per second; the pool is added to executorServices
	 * alongside the superclass's other executors.
	 */
	private void startDoUpdateDots() {
		// A new executor each time, since the last update shut the previous one down.
		execService = Executors.newScheduledThreadPool(2);
		execService.scheduleAtFixedRate(doUpdateDots, 1, 1, TimeUnit.SECONDS);
		executorServices.add(execService);
	}

	/**
	 * One text per tick over four ticks: 0 gives "Updating", 1 adds one dot, 2 adds two, 3 adds
	 * three and sets dots back to 0.
	 */
	private Runnable doUpdateDots = () -> {	
		if (dots == 0) {
			loadingMessage = "Updating";
			dots += 1;
		} else if (dots == 1) {
			loadingMessage = "Updating.";
			dots += 1;
		} else if (dots == 2) {
			loadingMessage = "Updating..";
			dots += 1;
		} else if (dots == 3) {
			loadingMessage = "Updating...";
			dots = 0;
		}

		Platform.runLater(setUpdateButtonText);
	};

	/**
	 * Sends the disable-lock request on a new localhost connection; on any exception it logs and
	 * returns null, so callers must handle null.
	 */
	public JsonObject requestDisableDenomLock(){
        JsonObject serverResponse = null;
        
        DisableDenominationLockRequest ddlReq = new DisableDenominationLockRequest();

        try {
            ServerConnection temp = new ServerConnection("localhost", 8000);
            serverResponse = temp.submitRequest(ddlReq.compileRequest(), ddlReq.getEndpointString());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown Exception on requestDisableDenomLock() in TRSettingsController", e);
        }

        return serverResponse;
    }

	/**
	 * A TCP connect to localhost port 3001 with a 200 ms timeout; success means a listener
	 * answered, any IOException means false, and the socket is closed on both paths.
	 */
	public static boolean isRiverAppRunning() {
		try (Socket socket = new Socket()) {
			// Try to connect to the expected River app port quickly
			socket.connect(new InetSocketAddress("localhost", 3001), 200);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Checks ConfigManager and locks down some buttons if necessary
	 */
	private void nerfIfNecessary(){
		// Hides only; the key handler in setupKeyboardListener is what shows these controls again.
		if(ConfigManager.isAdminTiersOn()){
			testBtn.setVisible(false);
			disableTestBtn.setVisible(false);
			denomLockRadio.setVisible(false);
			footerLabel.setText("  Some functions are disabled! Press the button inside the kiosk to enable.");
		}
	}

	/**
	 * A scene-level handler, so the key press is seen wherever focus sits. Each press of a
	 * matching key re-reads the test flag and shows the lock radio.
	 */
	private void setupKeyboardListener(Scene scene) {
    // Add listener that works regardless of focus
		scene.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
			MultiLogger.log(MultiLoggerLevel.DEBUG, "KEY PRESSED: " + event.getCode());

			if (ctrlC.match(event) || (ctrlV.match(event)) || (event.getCode() == KeyCode.ENTER)) {
				// A permanently removed test dispense stays hidden.
				boolean testAllowed = ConfigManager.isTestDispenserAllowed();
				testBtn.setVisible(testAllowed);
				disableTestBtn.setVisible(testAllowed);
				footerLabel.setText(""); // clears the lock message at the bottom of the screen
				denomLockRadio.setVisible(true);
			}
		});
	}

    /**
     * Helper method to disable focus on all nodes - this can be useful to disable
     * accidental inputs from bleeding over.
     */
    private void disableFocusEverywhere(Node node) {
        // Recurses through unmodifiable child lists, so every descendant present now loses
        // traversal; nodes added later are not affected.
        node.setFocusTraversable(false);
        if (node instanceof Parent) {
            ((Parent) node).getChildrenUnmodifiable().forEach(this::disableFocusEverywhere);
        }
    }

	/**
	 * Blocks until the user answers. Lock stores the lock, restyles the radio, hides controls via
	 * nerfIfNecessary and confirms; Cancel, or closing the window, which yields the CANCEL_CLOSE
	 * button, clears the selection the click just set.
	 */
	public void showDenomLockDialogs() {
		// First dialog (confirmation)
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Lock Admin Mode?");
		alert.setHeaderText("Lock Down Admin Mode?");
		alert.setContentText("This will disable certain Admin features by default (including denomination changes and test dispense). "
							+"Kiosk users will need to press the button inside the cabinet to enable these features.");

		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-min-width:400px; -fx-font-size: 20;");

		ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType lockBtn = new ButtonType("Lock", ButtonBar.ButtonData.OK_DONE);
		alert.getButtonTypes().setAll(cancelBtn, lockBtn);

		// Check for response
		alert.showAndWait().ifPresent(response -> {
			if (response == lockBtn) {
				ConfigManager.setAdminTiersEnabled(true);
				denomLockRadio.setSelected(true);
				denomLockRadio.setStyle("-fx-background-color: #07d403;");
				nerfIfNecessary();
				showSuccessDialog();
			}
			else if (response == cancelBtn){
				denomLockRadio.setSelected(false);
			}
		});
	}

	/**
	 * The filter on the dialog pane sees key presses before its children do; a matching key stores
	 * the lock, closes this dialog, shows success and consumes the event.
	 */
	private void showConfirmationDialog() {
		Dialog<Void> confirmDialog = new Dialog<>();
		confirmDialog.setTitle("Confirm Lock");
		confirmDialog.setHeaderText("Press button inside kiosk to lock");
        confirmDialog.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20;");

		// Lock when the button inside the kiosk sends its key press
		confirmDialog.getDialogPane().addEventFilter(KeyEvent.KEY_PRESSED, evt -> {
			MultiLogger.log(MultiLoggerLevel.DEBUG, "DIALOG key press " + evt.getCode());

			if (ctrlC.match(evt) || ctrlV.match(evt) || (evt.getCode() == KeyCode.ENTER)) {
				ConfigManager.setAdminTiersEnabled(true);
				denomLockRadio.setSelected(true);
				denomLockRadio.setStyle("-fx-background-color: #07d403;");
				confirmDialog.close();
				showSuccessDialog();
				evt.consume();
			}
		});

		// on shown, ensure we have focus
		confirmDialog.setOnShown(event -> {
			// Focus is requested on a later pulse after showing, and the focus state is logged one
			// pulse after that, once focus has settled.
			Platform.runLater(() -> {
				confirmDialog.getDialogPane().requestFocus();
				
				// Log the focus state
				Platform.runLater(() -> {
					MultiLogger.log(MultiLoggerLevel.DEBUG, "THREAD FOR POPUP: " + Thread.currentThread().getName());
					MultiLogger.log(MultiLoggerLevel.DEBUG, "DIALOG FOCUS? " + confirmDialog.getDialogPane().isFocused());
					MultiLogger.log(MultiLoggerLevel.DEBUG, "FOCUS OWNER  " + confirmDialog.getDialogPane().getScene().getFocusOwner());
				});
			});
		});

		confirmDialog.showAndWait();
	}
	
	/**
	 * Blocks until OK is pressed.
	 */
	private void showSuccessDialog() {
		Alert success = new Alert(Alert.AlertType.INFORMATION);
		success.setTitle("Success");
		success.setHeaderText(null);
		success.setContentText("Admin locked successfully.");
        success.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20;");
		success.getButtonTypes().setAll(ButtonType.OK);
		success.showAndWait();
	}

	/**
	 * Only Unlock clears the stored lock and restores the unlocked radio style; any other answer
	 * changes nothing.
	 */
	private void showUnlockDialog(){
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setTitle("Unlock Admin Permissions?");
		alert.setHeaderText("Unlock Admin Permissions?");
		alert.setContentText("This will display denominations and all admin settings by default, without requiring an internal button press.");

		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20;");

		ButtonType cancelBtn = new ButtonType("Cancel", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType unlockBtn = new ButtonType("Unlock", ButtonBar.ButtonData.OK_DONE);
		// Clearing the defaults and then adding leaves only Cancel and Unlock, in that order.
		alert.getButtonTypes().clear();
		alert.getButtonTypes().addAll(cancelBtn, unlockBtn);
		// Check for response
		alert.showAndWait().ifPresent(response -> {
			if (response == unlockBtn) {
				ConfigManager.setAdminTiersEnabled(false);
				denomLockRadio.setSelected(false);
				denomLockRadio.setStyle("-fx-background-color: #FCC200");
			}
		});
	}
}
