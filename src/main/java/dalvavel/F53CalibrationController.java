/*
 * Shows and edits the bill length and thickness settings for each dispenser cassette, kept as a
 * properties file that is created with defaults when it is absent. Values are read into props and
 * shown in six labels. The plus/minus buttons put pending edits in tempProps, and Save merges
 * those into props and rewrites the file. A Calibrate button asks the dispenser to measure a
 * cassette, and if the user accepts, the measured length and thickness are written at once. With
 * two dispensers, whichDispenser picks which three cassettes the labels, buttons and saves refer
 * to: keys 1–3 for A and 4–6 for B.
 */
package dalvavel;

import com.valvoria.envoy.api.enumtypes.F53Error;
import com.valvoria.envoy.api.iface.FujitsuBillDiagnosisRsp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;

import dordanor.ElementLogic;

import utilities.ConfigManager;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.WindowProperties;
import utilities.dispensers.F53Dispenser;
import utilities.dispensers.TwinF53Dispenser;

import static utilities.MultiLoggerLevel.DEBUG;
import static utilities.MultiLoggerLevel.EXCEPTION;
import static utilities.MultiLoggerLevel.INFO;
import static utilities.MultiLoggerLevel.SEVERE;

public class F53CalibrationController extends Controller
{
	/**
	 * Holds the keys bill_length_N and bill_thickness_N for N from 1 to 6. A single dispenser and
	 * dispenser A use 1–3; dispenser B uses 4–6.
	 */
	private static final String CONFIG_FILE_PATH = "/opt/freedomgateway/F53.properties";

	@FXML private Button returnBtn;
	@FXML private Button calibrateButton1, calibrateButton2, calibrateButton3;
	@FXML private Button leftButton, rightButton;
	@FXML private Label whichDispLabel, lengthLabel1, lengthLabel2, lengthLabel3, thickLabel1, thickLabel2, thickLabel3, errorLabel;
	@FXML private Button saveButton, cancelButton;
	@FXML private Button lenPlus1, lenMinus1, thickPlus1, thickMinus1;
	@FXML private Button lenPlus2, lenMinus2, thickPlus2, thickMinus2;
	@FXML private Button lenPlus3, lenMinus3, thickPlus3, thickMinus3;

	/**
	 * Created lazily on the first calibration with a single dispenser, then reused.
	 */
	private F53Dispenser dispenser;
	/**
	 * Created lazily on the first calibration with two dispensers, then reused.
	 */
	private TwinF53Dispenser twinDispenser;
	/**
	 * Either "a" or "b". It is read by the label loading, the increment wiring, saving and the
	 * twin cassette offset, so it must be set before any of these run.
	 */
	private String whichDispenser;


	/**
	 * Mirror of the properties file. Each Save writes all of it back to the file.
	 */
	private Properties props = new Properties();
	/**
	 * Manual edits that are not saved yet. They reach props and the file only when Save is
	 * pressed.
	 */
	private Properties tempProps = new Properties();
	/**
	 * Labels that were highlighted by an edit, so their style can be reset after a save or cancel.
	 */
	private Set<Label> modifiedLabels = new HashSet<>();

	private ElementLogic elementLogic = new ElementLogic();

	public F53CalibrationController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn)
	{
		super(pageID, wp, sc, kn);
	}

	@Override public void initialize(URL url, ResourceBundle rb)
	{
		super.initialize(url, rb);
		// Set first because setupIncrementButtons, loadAndDisplayBillValues and
		// showOrHideDispenserNav below all read it.
		whichDispenser = "a";
		// The file must exist before loadAndDisplayBillValues reads it. If creating it fails, the
		// error is only logged and the page still opens.
		if (!new File(CONFIG_FILE_PATH).exists())
		{
			try
			{
				createDefaultBillPropertiesFile();
			}
			catch (Exception e)
			{
				MultiLogger.logException(SEVERE, "Unknown exception initializing F53CalibrationControler", e);
			}
		}
		try
		{
			String pw = PasswordUtil.getPassword();
			// The permission change is started but not waited on, so it runs alongside the rest of
			// setup.
			ProcessBuilder pb = new ProcessBuilder("/bin/bash", "-c","echo '" + pw + "' | sudo -S chmod 666 " + CONFIG_FILE_PATH);
			pb.redirectErrorStream();
			pb.start();
		}
		catch (Exception e)
		{
			MultiLogger.logException(EXCEPTION, "Error changing config file permissions", e);
		}
		setupIncrementButtons();
		setupSaveCancel();
		saveButton = (Button) elementLogic.addShadow(saveButton);
		cancelButton = (Button) elementLogic.addShadow(cancelButton);
		calibrateButton1 = (Button) elementLogic.addShadow(calibrateButton1);
		calibrateButton2 = (Button) elementLogic.addShadow(calibrateButton2);
		calibrateButton3 = (Button) elementLogic.addShadow(calibrateButton3);
		returnBtn.setOnAction(event -> setDestination("TRSettings"));
		calibrateButton1.setOnAction(event -> calibrateCassetteAndPromptValueChange(1));
		calibrateButton2.setOnAction(event -> calibrateCassetteAndPromptValueChange(2));
		calibrateButton3.setOnAction(event -> calibrateCassetteAndPromptValueChange(3));
		// Loading comes after the increment handlers are wired, but the labels only get their text
		// in later runLater tasks.
		loadAndDisplayBillValues();
		showOrHideDispenserNav();
		setUpNavButtons();
		leftButton.setFocusTraversable(false);
		rightButton.setFocusTraversable(false);
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setHeaderText("Dispenser Calibration Info");
		alert.setContentText("This page lets you adjust bill length and thickness settings on the dispenser to reduce the number of rejected bills."
				+ " The 'Calibrate' button will dispense 20 bills into the reject tray and determine their average dimensions."
				+ " Ensure that cassettes are full before calibrating!");
		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20; -fx-min-width:700;");
		// Deferred with runLater so the page finishes setting up before the modal info dialog
		// blocks.
		Platform.runLater(()-> alert.showAndWait());

	}

	/**
	 * Reads the file into props and fills the six labels from the key set chosen by
	 * whichDispenser. Properties.load merges keys into props and does not clear old ones, so keys
	 * missing from the file keep their earlier values.
	 */
	private void loadAndDisplayBillValues()
	{
		MultiLogger.log(INFO,"Loading bill parameters from " + CONFIG_FILE_PATH);
		try
		{
			try (FileInputStream in = new FileInputStream(CONFIG_FILE_PATH)) {
				props.load(in);
			}
			// For B, a missing key shows 157 or 11, the same defaults written by
			// createDefaultBillPropertiesFile. The A keys are read without a fallback.
			if (whichDispenser.equals("b"))
			{
				Platform.runLater(() -> lengthLabel1.setText((String) props.getOrDefault("bill_length_4", "157")));
				Platform.runLater(() -> lengthLabel2.setText((String) props.getOrDefault("bill_length_5", "157")));
				Platform.runLater(() -> lengthLabel3.setText((String) props.getOrDefault("bill_length_6", "157")));
				Platform.runLater(() -> thickLabel1.setText((String) props.getOrDefault("bill_thickness_4","11")));
				Platform.runLater(() -> thickLabel2.setText((String) props.getOrDefault("bill_thickness_5","11")));
				Platform.runLater(() -> thickLabel3.setText((String) props.getOrDefault("bill_thickness_6","11")));
			}
			else
			{
				Platform.runLater(() -> lengthLabel1.setText(props.getProperty("bill_length_1")));
				Platform.runLater(() -> lengthLabel2.setText(props.getProperty("bill_length_2")));
				Platform.runLater(() -> lengthLabel3.setText(props.getProperty("bill_length_3")));
				Platform.runLater(() -> thickLabel1.setText(props.getProperty("bill_thickness_1")));
				Platform.runLater(() -> thickLabel2.setText(props.getProperty("bill_thickness_2")));
				Platform.runLater(() -> thickLabel3.setText(props.getProperty("bill_thickness_3")));
			}
		}
		catch(Exception e)
		{
			MultiLogger.logException(EXCEPTION, "Error loading dispenser bill parameters", e);
		}
	}

	/**
	 * Starts the calibration process and handles errors that might be produced by calibration. Prompts user if parameters should be updated.
	 * @param cassette  The cassette we wish to calibrate.
	 */
	private void calibrateCassetteAndPromptValueChange(int cassette)
	{
		// Only counts of one or two dispensers are handled. With any other count, pressing
		// Calibrate does nothing.
		if (ConfigManager.getDispensers().size() == 1)
		{
			if (dispenser == null)
			{
				try
				{
					dispenser = new F53Dispenser();
				}
				catch (Exception e)
				{
					// A failure to open the dispenser is rethrown unchecked, so it leaves this
					// handler instead of being logged as the calibration errors below are.
					throw new RuntimeException(e);
				}
			}
			try
			{
				FujitsuBillDiagnosisRsp res = dispenser.calibrateCassette(cassette);
				MultiLogger.log(INFO, "Calibration Parameters: Length=" + Byte.toUnsignedInt(res.getLength()) + " Thickness=" + res.getThickness());
				F53Error err = F53Error.fromInt(res.getCommonRsp().getErrorCode());
				// These three codes are treated as an empty cassette 1, 2 or 3 and get a popup.
				// Any other code except E0000 is shown in errorLabel. Only E0000 leads to the save
				// prompt.
				if (err == F53Error.E1100)
				{
					showEmptyCassettePopup(1);
				}
				else if (err == F53Error.E2100)
				{
					showEmptyCassettePopup(2);
				}
				else if (err == F53Error.E3100)
				{
					showEmptyCassettePopup(3);
				}
				else if (err != F53Error.E0000)
				{
					Platform.runLater(() -> errorLabel.setText(err.toString()));
				}
				else
				{
					// Success. User may now want to save the values we just got.
					int newLength = Byte.toUnsignedInt(res.getLength());
					int newThickness = Byte.toUnsignedInt(res.getThickness());
					showSaveValuesDialog(cassette, newLength, newThickness);
				}
			}
			catch (Exception e)
			{
				MultiLogger.logException(EXCEPTION, "Error during dispenser calibration", e);
			}
		}
		else if (ConfigManager.getDispensers().size() == 2)
		{
			if (twinDispenser == null)
			{
				twinDispenser = new TwinF53Dispenser();
			}
			try
			{
				// Dispenser B's cassettes are numbered 4-6 on the twin unit
				int cassetteForTwin = cassette;
				if (whichDispenser.equals("b"))
				{
					// For example, cassette 2 on dispenser B is calibrated as cassette 5.
					cassetteForTwin += 3;
				}
				FujitsuBillDiagnosisRsp res = twinDispenser.calibrateCassette(cassetteForTwin);
				MultiLogger.log(INFO, "Calibration Parameters: Length=" + Byte.toUnsignedInt(res.getLength()) + " Thickness=" + res.getThickness());
				F53Error err = F53Error.fromInt(res.getCommonRsp().getErrorCode());
				if (err == F53Error.E1100)
				{
					showEmptyCassettePopup(1);
				}
				else if (err == F53Error.E2100)
				{
					showEmptyCassettePopup(2);
				}
				else if (err == F53Error.E3100)
				{
					showEmptyCassettePopup(3);
				}
				else if (err != F53Error.E0000)
				{
					Platform.runLater(() -> errorLabel.setText(err.toString()));
				}
				else
				{
					// Success. User may now want to save the values we just got.
					int newLength = Byte.toUnsignedInt(res.getLength());
					int newThickness = Byte.toUnsignedInt(res.getThickness());
					// The unshifted cassette number is passed on here. saveBillProperties adds the
					// offset for B itself, so B's cassette 2 is stored under bill_length_5 and
					// bill_thickness_5, while the dialog shows "Cassette 2".
					showSaveValuesDialog(cassette, newLength, newThickness);
				}
			}
			catch (Exception e)
			{
				MultiLogger.logException(EXCEPTION, "Error during dispenser calibration", e);
			}
		}
	}

	/**
	 * Creates a dialog asking users if they wish to use the new calibration values.
	 * @param cassette cassette that was calibrated
	 * @param newLength length returned from calibration
	 * @param newThickness thickness returned from calibration
	 */
	private void showSaveValuesDialog(int cassette, int newLength, int newThickness)
	{
		Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
		alert.setHeaderText("Use New Values?");
		alert.setContentText("Calibration has found an average bill length of " + newLength + " and thickness of " + newThickness + " for Cassette " + cassette + ". Do you want to use these values?");
		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20; -fx-min-width:500;");
		// The dialog runs later on the FX thread, so this method returns before the user answers.
		// Only OK saves and reloads; Cancel or closing the dialog leaves the file unchanged.
		Platform.runLater(() -> alert.showAndWait().ifPresent(buttonType ->
		{
			MultiLogger.log(DEBUG,"BUTTON PRESSED!!! "+buttonType);
			if (buttonType == ButtonType.OK)
			{
				saveBillProperties(cassette, newLength, newThickness);
				loadAndDisplayBillValues();
			}
		}));


	}

	/**
	 * Handles savings new calibration parameters to the Properties file
	 * @param cassette cassette that was calibrated
	 * @param len bill length
	 * @param thick bill thickness
	 */
	private void saveBillProperties(int cassette, int len, int thick)
	{

		// Shifts a 1–3 cassette into the 4–6 key range for dispenser B, matching the keys used by
		// setupIncrementButtons.
		if (whichDispenser.equals("b"))
		{
			cassette += 3;
		}
		MultiLogger.log(INFO, "Saving Bill Properties for cassette "+ cassette);
		// Only props is updated, not tempProps. Pending manual edits stay pending, but props,
		// including any values loaded earlier, is written out in full.
		props.setProperty("bill_length_"+cassette,String.valueOf(len));
		props.setProperty("bill_thickness_"+cassette,String.valueOf(thick));
		// FileWriter truncates the file and rewrites every key. If writing fails, props still
		// holds the new values but the file does not.
		try (FileWriter writer = new FileWriter(CONFIG_FILE_PATH))
		{

			props.store(writer, "New settings from calibration");
		}
		catch (Exception e)
		{
			MultiLogger.logException(EXCEPTION, "Error Saving Bill Properties", e);
		}
	}

	/**
	 * Creates the properties file with default values for all six cassettes
	 * @throws IOException
	 * @throws InterruptedException
	 */
	private void createDefaultBillPropertiesFile() throws IOException, InterruptedException
	{
		String pw = PasswordUtil.getPassword();
		// The commands are joined with &&, so a failed step skips the rest and the exit code
		// reaches the check below.
		ProcessBuilder pb = new ProcessBuilder(
				"/bin/bash",
				"-c",
				"echo '" + pw + "'" +
				" | sudo -S mkdir -p /opt/freedomgateway" +
				" && echo '" + pw + "'" +
				" | sudo -S touch "+CONFIG_FILE_PATH +
				" && echo '" + pw + "'" +
				" | sudo -S chmod 666 "+CONFIG_FILE_PATH);

		pb.redirectErrorStream(true);

		Process process = pb.start();
		// Waiting here makes sure the file exists and is writable before the defaults are written
		// to it.
		int exitCode = process.waitFor();

		if (exitCode != 0)
		{
			throw new IOException("Failed to create file, exit code: " + exitCode);
		}

		// A local Properties that hides the field. The defaults go straight to the file and reach
		// the field only when loadAndDisplayBillValues reads the file.
		Properties props = new Properties();
		props.setProperty("bill_length_1", "157");
		props.setProperty("bill_thickness_1", "11");
		props.setProperty("bill_length_2", "157");
		props.setProperty("bill_thickness_2", "11");
		props.setProperty("bill_length_3", "157");
		props.setProperty("bill_thickness_3", "11");
		props.setProperty("bill_length_4", "157");
		props.setProperty("bill_thickness_4", "11");
		props.setProperty("bill_length_5", "157");
		props.setProperty("bill_thickness_5", "11");
		props.setProperty("bill_length_6", "157");
		props.setProperty("bill_thickness_6", "11");

		try (FileOutputStream out = new FileOutputStream(CONFIG_FILE_PATH)) {
			props.store(out, "Default length and thickness");
		}
	}

	/**
	 * Binds the six plus/minus pairs to the keys for the chosen dispenser. setOnAction replaces
	 * the previous handler, so calling this again after switching dispensers moves the buttons to
	 * the other key set.
	 */
	private void setupIncrementButtons()
	{
		// With one dispenser, whichDispenser is always "a", so the 1–3 keys are used. The second
		// branch is reached only for two dispensers with "b".
		if (ConfigManager.getDispensers().size() == 1 || (ConfigManager.getDispensers().size() == 2 && whichDispenser.equals("a")))
		{
			setupIncrementPair(lenPlus1, lenMinus1, lengthLabel1, "bill_length_1", 1);
			setupIncrementPair(lenPlus2, lenMinus2, lengthLabel2, "bill_length_2", 1);
			setupIncrementPair(lenPlus3, lenMinus3, lengthLabel3, "bill_length_3", 1);
			setupIncrementPair(thickPlus1, thickMinus1, thickLabel1, "bill_thickness_1", 1);
			setupIncrementPair(thickPlus2, thickMinus2, thickLabel2, "bill_thickness_2", 1);
			setupIncrementPair(thickPlus3, thickMinus3, thickLabel3, "bill_thickness_3", 1);
		}
		else if (ConfigManager.getDispensers().size() == 2)
		{
			setupIncrementPair(lenPlus1, lenMinus1, lengthLabel1, "bill_length_4", 1);
			setupIncrementPair(lenPlus2, lenMinus2, lengthLabel2, "bill_length_5", 1);
			setupIncrementPair(lenPlus3, lenMinus3, lengthLabel3, "bill_length_6", 1);
			setupIncrementPair(thickPlus1, thickMinus1, thickLabel1, "bill_thickness_4", 1);
			setupIncrementPair(thickPlus2, thickMinus2, thickLabel2, "bill_thickness_5", 1);
			setupIncrementPair(thickPlus3, thickMinus3, thickLabel3, "bill_thickness_6", 1);
		}

	}

	private void setupIncrementPair(Button plus, Button minus, Label label, String propKey, int step)
	{
		plus.setOnAction(e -> updateValue(label, propKey, step));
		minus.setOnAction(e -> updateValue(label, propKey, -step));
	}

	/**
	 * Works from the label's text rather than props, so repeated presses build on each other. For
	 * example, a label showing 157 pressed plus twice becomes 159, and tempProps gets
	 * bill_length_1=159. If the text is not an integer, the error is logged and nothing changes.
	 */
	private void updateValue(Label label, String propKey, int step)
	{
		try
		{
			int currentVal = Integer.parseInt(label.getText());
			int newVal = currentVal + step;

			tempProps.setProperty(propKey, String.valueOf(newVal));
			Platform.runLater(() ->
			{
				// The label text, the highlight and the modifiedLabels entry are applied later on
				// the FX thread. tempProps and the button visibility change right away.
				label.setText(String.valueOf(newVal));
				label.setStyle("-fx-background-color: #A6D3FF;");
				modifiedLabels.add(label);
			});

			// Save and Cancel appear only after the first edit.
			saveButton.setVisible(true);
			cancelButton.setVisible(true);
		}
		catch (NumberFormatException e)
		{
			MultiLogger.logException(EXCEPTION, "Error parsing value", e);
		}
	}

	private void setupSaveCancel()
	{
		saveButton.setOnAction(e ->
		{
			// Pending edits override the loaded values. tempProps is not cleared when switching
			// dispensers, so one Save writes edits made on both A and B.
			props.putAll(tempProps);
			try (FileWriter writer = new FileWriter(CONFIG_FILE_PATH))
			{
				props.store(writer, "Updated settings from manual adjustment");
				// On a successful write, the edits are cleared, the labels are reloaded and the
				// page leaves. If the write fails, tempProps keeps the edits and the page stays.
				clearModifications();
				loadAndDisplayBillValues();
				setDestination("TRSettings");
			}
			catch (Exception ex)
			{
				MultiLogger.logException(EXCEPTION, "Error Saving Bill Properties", ex);
			}
		});

		cancelButton.setOnAction(e ->
		{
			// Drops the pending edits and reloads the labels from the file before leaving. props
			// keeps any values already saved by calibration.
			clearModifications();
			loadAndDisplayBillValues();
			setDestination("TRSettings");
		});
	}

	private void clearModifications()
	{
		tempProps.clear();
		for (Label label : modifiedLabels)
		{
			label.setStyle("");
		}
		modifiedLabels.clear();
	}

	/**
	 * n is the cassette number from the error code, 1 to 3. It is not shifted for dispenser B.
	 */
	private void showEmptyCassettePopup(int n)
	{
		Alert alert = new Alert(Alert.AlertType.INFORMATION);
		alert.setHeaderText("Cassette Empty");
		alert.setContentText("To calibrate Cassette " + n + ", load 20 bills and press 'Calibrate' again");
		alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 2; -fx-font-size: 20; -fx-min-width:500;");
		Platform.runLater(() ->alert.showAndWait());
	}


	/**
	 * With one dispenser, both arrows are hidden. With two, only the arrow toward the other
	 * dispenser shows, and the label names A's port from the first list entry or B's port from the
	 * second.
	 */
	private void showOrHideDispenserNav()
	{
		List<ConfigManager.Dispenser> dispensers = ConfigManager.getDispensers();
		if (dispensers.size() == 1)
		{
			leftButton.setVisible(false);
			rightButton.setVisible(false);
			whichDispLabel.setText("F53 Disp. - " + ConfigManager.ttyToCOM(dispensers.get(0).getPort()));
		}
		else if (ConfigManager.getDispensers().size() == 2)
		{
			if (whichDispenser.equals("a"))
			{
				rightButton.setVisible(true);
				leftButton.setVisible(false);
				whichDispLabel.setText("Disp. " + whichDispenser.toUpperCase() + " - " + ConfigManager.ttyToCOM(dispensers.get(0).getPort()));
			}
			else
			{
				rightButton.setVisible(false);
				leftButton.setVisible(true);
				whichDispLabel.setText("Disp. " + whichDispenser.toUpperCase() + " - " + ConfigManager.ttyToCOM(dispensers.get(1).getPort()));
			}
		}
	}

	/**
	 * Each arrow sets whichDispenser first, because the three calls after it all read the new
	 * value.
	 */
	private void setUpNavButtons()
	{
		rightButton.setOnAction(event ->
		{
			whichDispenser = "b";
			showOrHideDispenserNav();
			setupIncrementButtons();
			loadAndDisplayBillValues();
		});

		leftButton.setOnAction(event ->
		{
			whichDispenser = "a";
			showOrHideDispenserNav();
			setupIncrementButtons();
			loadAndDisplayBillValues();
		});

	}

}
