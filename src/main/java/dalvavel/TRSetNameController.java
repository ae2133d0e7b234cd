/*
 * Drives a setup page that sends a new machine name to the server and, on request, registers the
 * machine to obtain a machine ID. initialize wires the buttons, pings the server to choose one of
 * three layouts, and then asks the server for the current name to fill the field. The connect
 * button starts a background thread that registers by MAC address, may ask the operator on the FX
 * thread to confirm a recycled ID, then writes the ID into the OS and reboots. UI changes from
 * that thread go through Platform.runLater, and the confirmation dialog hands its answer back
 * through a latch.
 */
package dalvavel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;

import javax.json.JsonObject;
import javax.json.JsonValue;

import utilities.EnvoyUtil;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.RebootUtil;
import utilities.ServerConnection;
import utilities.TeleportUtil;
import utilities.WindowProperties;
import utilities.requests.CheckPrettyNameRequest;
import utilities.requests.RegisterMachineRequest;
import utilities.requests.SetMachineNameRequest;

public class TRSetNameController extends Controller {
    @FXML
    private Label nameEntry;
    @FXML
    private Label SetNameStatus;
    @FXML
    private Label bigStatusLbl;
    @FXML
    private Label HeaderLabel;
    @FXML
    private TextField NewNameField;
    @FXML
    private Button setNameBtn;
    @FXML
    private Button operatorPinBtn;
    @FXML
    private Button connectToPortalBtn;
    @FXML
    private ProgressIndicator spinner;
    @FXML
    private ImageView noInetImage;
    /**
     * Created on each initialize and registered in the inherited executorServices collection.
     */
    private ScheduledExecutorService flashFeed;
    /**
     * Written by the registration thread after the confirmation dialog; volatile so any other
     * thread reading it sees the latest answer.
     */
    private volatile boolean confirmedMachineIdentity = false;
    /**
     * Replaces the wait message when registration fails, so the operator can try again.
     */
    private final Runnable showRegistrationFailure = () -> {
        // Touches controls, so it has to run on the FX application thread; the registration thread
        // posts it with Platform.runLater.
        spinner.setVisible(false);
        bigStatusLbl.setText("Kiosk could not connect to the server. Please try again.");
    };

    public TRSetNameController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){
        super.initialize(url, resourceBundle);
        enableReturnBtn();
        flashFeed = Executors.newSingleThreadScheduledExecutor();
        executorServices.add(flashFeed);
        spinner.setVisible(false);
        // The request runs synchronously inside the handler, so the page waits on the network
        // call. On success the field is cleared and dropped from focus traversal; a response with
        // success false shows the failure text.
        setNameBtn.setOnAction(event -> {
            JsonObject setNameRes = requestSetName(NewNameField.getText());
            try {
                // When requestSetName caught an exception it returns an empty object with no
                // "success" key, so getBoolean throws here; the catch below only logs it and the
                // status label keeps its old text.
                if (setNameRes.getBoolean("success")){
                    SetNameStatus.setText("Success");
                    NewNameField.setText("");
                    NewNameField.setPromptText("");
                    NewNameField.setFocusTraversable(false);

                }else{
                    SetNameStatus.setText("Failed - is there internet?");
                }
            } catch (Exception e1) {
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on setNameBtn.setOnAction " +
                        "in TRSetNameController", e1);
            }
        });
        setNameBtn.setFocusTraversable(false);
        operatorPinBtn.setFocusTraversable(false);

        operatorPinBtn.setOnAction(event -> {
            setDestination("OperatorIdEntry");
        });

        NewNameField.setStyle("-fx-prompt-text-fill: #000000; -fx-text-fill: #000000;" + " -fx-border-color: #000000; " +
                "-fx-border-width: 4;");

        // The wait text and spinner are shown first, then registration runs on a new thread so the
        // FX thread stays free to show the confirmation dialog; askRecycleConfirmation would wait
        // forever if called on the FX thread.
        connectToPortalBtn.setOnAction(event -> {
            bigStatusLbl.setText("Kiosk is connecting to server. Please wait until reboot (up to 2 minutes), then" +
                    " return to this page to complete setup");
            bigStatusLbl.setVisible(true);
            spinner.setVisible(true);
            new Thread(this::getNewMachineIdAndTailscale).start();
        });

        // Starts false, so a ping that throws is handled as no internet and leads to the No
        // Internet layout.
        boolean hasInternet = false;
        try{
            hasInternet = serverConnection.ping();
        }catch (Exception e){
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Error pinging master server", e);
        }

        // Three layouts: no internet hides every action; a machine whose ATM_MACHINE_ID equals one
        // of three fixed IDs, case ignored, sees only the connect button; any other machine gets
        // the operator PIN button and the rename field.
        if (!hasInternet){
            setNameBtn.setVisible(false);
            NewNameField.setVisible(false);
            operatorPinBtn.setVisible(false);
            connectToPortalBtn.setVisible(false);
            HeaderLabel.setText("No Internet");
            bigStatusLbl.setText("Kiosk cannot connect to the server. To connect it to the TR Portal, ensure that " +
                    "the status bar displays 'Online' in the TR Admin page.");
            bigStatusLbl.setVisible(true);
        } else if (System.getenv("ATM_MACHINE_ID").equalsIgnoreCase("88888-001-8-00000") ||
                System.getenv("ATM_MACHINE_ID").equalsIgnoreCase("88888-000-8-00000") ||
                System.getenv("ATM_MACHINE_ID").equalsIgnoreCase("88888-000-8-00376")){
            setNameBtn.setVisible(false);
            NewNameField.setVisible(false);
            operatorPinBtn.setVisible(false);
            noInetImage.setVisible(false);
            HeaderLabel.setText("Kiosk Setup");
            bigStatusLbl.setText("Kiosk is ready for connection to TR Portal. Once this process completes and " +
                    "the kiosk reboots, please return to Kiosk Setup to enter your Operator ID");
            bigStatusLbl.setVisible(true);
            connectToPortalBtn.setVisible(true);
        }
        else{
            // In this layout setNameBtn and NewNameField keep their FXML visibility; the name
            // check below can still hide the button.
            noInetImage.setVisible(false);
            bigStatusLbl.setVisible(false);
            connectToPortalBtn.setVisible(false);
            operatorPinBtn.setVisible(true);
        }
        // A null or missing "pretty_name" hides the rename button. A null response throws here
        // and is only logged, so the field keeps its current state.
        JsonObject checkNameRes = requestCheckName();
        try{
            if (checkNameRes.getString("pretty_name", null) != null){
                NewNameField.setPromptText("");
                NewNameField.setText(checkNameRes.getString("pretty_name"));
            }else{
                NewNameField.setPromptText("Connect to internet to set location name");
                setNameBtn.setVisible(false);
            }
        }catch (Exception e){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception in initialize() in " +
                    "TRSetNameController", e);
        }
    }
    /**
     * Uses a fresh ServerConnection rather than the inherited serverConnection. If building or
     * sending the request throws, it returns JsonValue.EMPTY_JSON_OBJECT, which callers see as an
     * object without a "success" key.
     */
    public JsonObject requestSetName(String name){
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;

        SetMachineNameRequest smmReq = new SetMachineNameRequest(name);

        try{
            ServerConnection temp = new ServerConnection();
            serverResponse = temp.submitV9Request(smmReq.compileRequest(), smmReq.getEndpointString());
        }catch (Exception ex){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on requestSetName() in " +
                    "TRSetNameController", ex);
        }

        return serverResponse;
    }
    /**
     * Unlike requestSetName, this returns null when the request throws; initialize leaves that
     * case to its catch block.
     */
    public JsonObject requestCheckName(){
        JsonObject serverResponse = null;
        CheckPrettyNameRequest cpnReq = new CheckPrettyNameRequest();
        try{
            ServerConnection temp = new ServerConnection();
            serverResponse = temp.submitV9Request(cpnReq.compileRequest(), cpnReq.getEndpointString());
        }catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION,
                    "Unknown exception on requestCheckName in TRSetNameController", ex);
        }
        return serverResponse;
    }
    @Override
    public void endBackgroundServices(){
        super.endBackgroundServices();
    }
    /**
     * True if any char is an ISO control character, e.g. the newline in "A1\n"; such an ID is
     * refused before it can reach sed or hostnamectl.
     */
    private static boolean containsControlCharacters(String value) {
        return value.chars().anyMatch(Character::isISOControl);
    }
    /**
     * Blocks the calling thread until the operator answers a Yes/No dialog that is shown on the FX
     * thread. Must not be called on the FX application thread: runLater would queue the dialog
     * behind the waiting caller and the latch would never reach zero. Returns true only when Yes
     * is chosen.
     */
    private boolean askRecycleConfirmation(String machineId, String prettyName) {
        // A one-element array because the lambda can only capture effectively final locals, yet it
        // has to hand the answer back.
        boolean[] result = {false};
        CountDownLatch latch = new CountDownLatch(1);

        Platform.runLater(() -> {
            Alert alert = new Alert(Alert.AlertType.NONE);
            alert.setHeaderText("Confirm Machine Identity");

            // With ID "A1" and prettyName "Lobby" this reads: Is this kiosk "A1" (Lobby)?; a null
            // prettyName drops the part in parentheses.
            String content = "Is this kiosk \"" + machineId + "\"" +
                    ((prettyName != null) ? " (" + prettyName + ")" : "") +
                    "?";

            alert.setContentText(content);
            alert.getDialogPane().setStyle("-fx-border-style: solid; -fx-border-width: 3; -fx-font-size: 20");

            ButtonType yesBtn = new ButtonType("Yes");
            ButtonType noBtn = new ButtonType("No");

            alert.getButtonTypes().setAll(noBtn, yesBtn);

            alert.getDialogPane().lookupButton(yesBtn)
                    .setStyle("-fx-background-color: #07d403; -fx-text-fill: black;");
            alert.getDialogPane().lookupButton(noBtn)
                    .setStyle("-fx-background-color: #e0e0e0; -fx-text-fill: black;");

            // If showAndWait yields no button, result keeps its initial false.
            alert.showAndWait().ifPresent(bt -> result[0] = (bt == yesBtn));
            // Counted down only after showAndWait returns, so the caller resumes once the dialog
            // is closed.
            latch.countDown();
        });

        try {
            latch.await(); // block background thread until user responds
        } catch (InterruptedException ignored) {}

        // If the wait is interrupted, the method returns result as it stands, which is false
        // unless Yes was already recorded.
        return result[0];
    }
    /**
     * Registers this machine by MAC address and, if the ID is recycled, asks the operator to
     * confirm it. It then writes the ID to /etc/environment and the hostname, clears Teleport
     * state and reboots. If a registration does not succeed, the failure is shown instead.
     */
    private void getNewMachineIdAndTailscale(){
        // The second constructor argument is true here and false in the retry below, which the
        // retry's log calls recycle=False.
        RegisterMachineRequest rmReq = new RegisterMachineRequest(FileHandler.getMacAddress(), true);

        ServerConnection temp = new ServerConnection();
        JsonObject registerMachineRes = temp.submitV9Request(rmReq.compileRequest(), rmReq.getEndpointString());

        // The default false makes a missing "success" key count as failure, which leads to the
        // failure message on the FX thread.
        if (registerMachineRes.getBoolean("success", false)){
            //Register Machine Success
            String newMachineId = registerMachineRes.getString("new_machine_id");
            Boolean isRecycledMID = registerMachineRes.getBoolean("is_recycled");
            String tailscaleKey = registerMachineRes.getString("tailscale_key");
            if (isRecycledMID){

                //Ask Recycle Confirmation
                String prettyName = null;
                // Falls back to the machine ID when pretty_name is absent or JSON null, so the
                // dialog here always shows the parentheses, e.g. Is this kiosk "A1" (A1)?
                if(registerMachineRes.containsKey("pretty_name") && !registerMachineRes.isNull("pretty_name")){
                    prettyName = registerMachineRes.getString("pretty_name");
                }else{
                    prettyName = newMachineId;
                }

                confirmedMachineIdentity = askRecycleConfirmation(newMachineId, prettyName);

                //If User said no to recycle, try to get a new machine ID
                if(!confirmedMachineIdentity){
                    MultiLogger.log(MultiLoggerLevel.INFO, "User said no to recycle confirmation");
                    // Registers once more with false; the operator is not asked again, and the new
                    // ID is used even if this response also marks it recycled.
                    RegisterMachineRequest rmReq2 = new RegisterMachineRequest(FileHandler.getMacAddress(), false);
                    ServerConnection temp2 = new ServerConnection();
                    JsonObject registerMachineRes2 = temp2.submitV9Request(rmReq2.compileRequest(),
                            rmReq2.getEndpointString());

                    //Register Machine Success
                    if (registerMachineRes2.getBoolean("success")){
                        // All three values are replaced from the retry response, so the steps
                        // below use the new ID.
                        newMachineId = registerMachineRes2.getString("new_machine_id");
                        isRecycledMID = registerMachineRes2.getBoolean("is_recycled");
                        tailscaleKey = registerMachineRes2.getString("tailscale_key");

                    //Register Machine Failed
                    }else{
                        // The rejected ID is not used; setup stops here.
                        MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Failed to re-register machine with " +
                                "recycle=False");
                        Platform.runLater(showRegistrationFailure);
                        return;
                    }
                }
                else{
                    MultiLogger.log(MultiLoggerLevel.INFO, "User said yes to recycle confirmation");
                }
            }


            // Checked after any retry, so it covers whichever ID will be written; on a match the
            // method returns before any command runs, leaving the wait text and spinner on screen.
            if (containsControlCharacters(newMachineId)){
                MultiLogger.log(MultiLoggerLevel.EXCEPTION, "Received machine ID with unexpected characters " +
                        "in getNewMachineIdAndTailscale() in TRSetNameController");
                return;
            }

            //Set Machine ID in /etc/environment
            try{
                MultiLogger.log(MultiLoggerLevel.DEBUG, "Starting ID assignment");
                // Fetched once and written to both sudo processes below.
                String password = PasswordUtil.getPassword();
                // The ID goes to bash -c as positional argument $1, with "bash" filling $0, so its
                // text is never parsed as script. sudo -S reads the password from the standard
                // input, so it is on no command line. The sed c command replaces the whole
                // ATM_MACHINE_ID= line. The sed output is redirected to setIdRes.txt in the
                // working directory.
                String[] commands= new String[]{
                        "/bin/bash",
                        "-c",
                        "sudo -S sed -i '/^ATM_MACHINE_ID=/c\\ATM_MACHINE_ID='\"$1\"" +
                                " /etc/environment >> setIdRes.txt 2>&1",
                        "bash",
                        newMachineId };
                // exec with an array starts /bin/bash directly, so Java does not split the script
                // on spaces. The password is written before any output is read, because sudo -S
                // waits for it on standard input while the loops below read until the process
                // closes each stream. If /etc/environment has no line starting with
                // ATM_MACHINE_ID=, the sed c command matches nothing and the file stays as it was.
                Process p = Runtime.getRuntime().exec(commands);
                EnvoyUtil.writePassword(p, password);

                // Standard output is drained fully, then standard error; the script redirects the
                // sudo command's output to setIdRes.txt, so both streams usually carry little.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        p.getInputStream()))) {
                    String line;
                    while ((line =  reader.readLine()) != null){
                        MultiLogger.log(MultiLoggerLevel.DEBUG, line);
                    }
                } catch (IOException e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException starting ID assignment" +
                            " in getNewMachineIdAndTailscale() in TRSetNameController", e);
                }
                try (BufferedReader stdError = new BufferedReader(new
                        InputStreamReader(p.getErrorStream()))) {

                    // Reading standard error
                    String line;
                    while ((line = stdError.readLine()) != null) {
                        MultiLogger.log(MultiLoggerLevel.DEBUG, line);
                    }

                } catch (IOException e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException reading error stream " +
                            "in getNewMachineIdAndTailscale() in TRSetNameController", e);
                }

                // Waits for the process to end; its exit value is only logged and the hostname
                // step follows either way.
                int exitVal = p.waitFor();
                MultiLogger.log(MultiLoggerLevel.DEBUG, "Set ID Process exit value: " + exitVal);

                //Set Machine name in OS
                commands= new String[]{
                        "/bin/bash",
                        "-c",
                        "sudo -S hostnamectl set-hostname -- \"$1\"",
                        "bash",
                        newMachineId};
                // The ID is passed as $1 after --, so an ID starting with - is taken as the
                // hostname rather than as an option.
                p = Runtime.getRuntime().exec(commands);
                EnvoyUtil.writePassword(p, password);

                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        p.getInputStream()))) {
                    String line;
                    while ((line =  reader.readLine()) != null){
                        MultiLogger.log(MultiLoggerLevel.DEBUG, line);
                    }
                } catch (IOException e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION,
                            "IOException setting hostname in getNewMachineIdAndTailscale() in TRSetNameController",
                            e);
                }
                try (BufferedReader stdError = new BufferedReader(new
                        InputStreamReader(p.getErrorStream()))) {

                    // Reading standard error
                    String line;
                    while ((line = stdError.readLine()) != null) {
                        MultiLogger.log(MultiLoggerLevel.DEBUG, line);
                    }

                } catch (IOException e) {
                    MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "IOException reading error stream " +
                            "in getNewMachineIdAndTailscale() in TRSetNameController", e);
                }

                exitVal = p.waitFor();
                MultiLogger.log(MultiLoggerLevel.DEBUG, "Set hostname Process exit value: " + exitVal);

                // Invalidate any preexisting Teleport identity before rebooting.
                TeleportUtil.purgeTeleportStateBeforeReboot();

                // A fixed five-second pause after TeleportUtil.purgeTeleportStateBeforeReboot and
                // before the reboot call.
                Thread.sleep(5000);

                //Restart Machine
                RebootUtil.rebootMachine();

            }catch (Exception e){
                // Any exception in these steps, including an interrupted waitFor or sleep, is
                // logged here and the reboot is skipped; the wait text and spinner stay on screen.
                MultiLogger.logException(MultiLoggerLevel.EXCEPTION,
                        "Unknown exception in getNewMachineIDAndTailscale() in TRSetNameController", e);
            }
        } else {
            // Posted to the FX thread because this method runs on the background thread started by
            // connectToPortalBtn.
            Platform.runLater(showRegistrationFailure);
        }
    }
}
