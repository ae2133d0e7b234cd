/*
 * Collects a first and a last name, uploads them for the current session's identity through
 * NameEntryLogic, and routes on the identity's tier. The submit button calls processName. If
 * either field is empty, only a warning is logged and the page stays. The text fields are outlined
 * by ElementLogic, and the support phone number is set on the JavaFX thread.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import dordanor.ElementLogic;
import dordanor.NameEntryLogic;

import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class NameEntryController extends Controller {
    
    @FXML
    private TextField fnField;

    @FXML
    private TextField lnField;

    @FXML
    private Button nameSubmit;
    
    @FXML
    private Label phoneLbl;
    
    private ElementLogic elementLogic;
    private NameEntryLogic nameEntryLogic;
    
    public NameEntryController(String pageID, WindowProperties wp,
            ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
        
        // Built in the constructor because initialize and processName both use these helpers.
        // NameEntryLogic receives the server connection that was passed in.
        elementLogic = new ElementLogic();
        nameEntryLogic = new NameEntryLogic(sc);
    }
    
    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        this.enableReturnBtn();
        this.updateCCIV();
        this.startInactivityMonitor(2);
        
        nameSubmit.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent event) {
                processName();
            }
        });
        
        // addOutline's return value replaces the injected fields and is cast back to TextField, so
        // processName reads whatever node it returns.
        fnField = (TextField) elementLogic.addOutline(fnField);
        lnField = (TextField) elementLogic.addOutline(lnField);
        
        Platform.runLater(() -> {
            phoneLbl.setText("Customer Support: "
                    + FileHandler.getSupportPhoneNumber());
        });
        
    }
    
    private void processName() {
        MultiLogger.log(MultiLoggerLevel.INFO, "Processing Name Submission...");
        String fn = fnField.getText();
        String ln = lnField.getText();
        
        // An empty first or last name means no upload and no navigation; whitespace-only text is
        // not empty, so it passes.
        if (!fn.equals("") && !ln.equals("")) {
            String identityId = FileHandler.getCurrentSession().getIdentityObj()
                    .getIdentityId();
            nameEntryLogic.uploadName(identityId, fn, ln);
            
            // Example: tier 0 or 1 goes to BasicLimit; tier 2 or higher goes to WalletScan. The
            // result of the upload is not checked before routing.
            if (FileHandler.getCurrentSession().getIdentityObj().getTier() < 2) {
                
                this.setDestination("BasicLimit");
            } else {
                this.setDestination("WalletScan");
            }
        } else {
            MultiLogger.log(MultiLoggerLevel.WARNING, "Invalid Name");
        }
    }
    
}
