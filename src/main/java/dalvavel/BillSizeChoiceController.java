/*
 * Lets the customer pick a bill size before payout: each of the three buttons logs the choice,
 * stores smallBillsPreference in the current session and moves to TRDispenser. Only the small
 * bills button stores true; big bills and no preference both store false. The big bills label
 * comes from the session's record of which large bills the kiosk holds.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class BillSizeChoiceController extends Controller {

    @FXML private Button BigBillBtn;
    @FXML private Button SmallBillBtn;
    @FXML private Button WhateverBtn;
    @FXML private Label sgkLabel;



    public BillSizeChoiceController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){
        super.initialize(url, resourceBundle);

        // Strong debranding hides sgkLabel.
        if(ConfigManager.isStrongDebrand()){
            sgkLabel.setVisible(false);
        }

        BigBillBtn.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO, "Large Bills selected");
            FileHandler.getCurrentSession().smallBillsPreference = false;
            setDestination("TRDispenser");
        });
        BigBillBtn.setFocusTraversable(false);

        //Name the large denominations the kiosk has on the big bills button.
        if(FileHandler.getCurrentSession().hundosExist && FileHandler.getCurrentSession().fiftiesExist){
            BigBillBtn.setText("Big Bills ($100, $50)");
        } else if (!FileHandler.getCurrentSession().hundosExist && FileHandler.getCurrentSession().fiftiesExist){
            BigBillBtn.setText("Big Bills ($50)");
        } else if(FileHandler.getCurrentSession().hundosExist){
            BigBillBtn.setText("Big Bills ($100)");
        } else {
            BigBillBtn.setText("Big Bills");
        }

        SmallBillBtn.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO, "Small Bills selected");
            FileHandler.getCurrentSession().smallBillsPreference = true;
            setDestination("TRDispenser");
        });
        SmallBillBtn.setFocusTraversable(false);

        // Stores the same false value as the big bills button, so the two choices look alike
        // through this flag.
        WhateverBtn.setOnAction(event -> {
            MultiLogger.log(MultiLoggerLevel.INFO, "No Bill Preference selected");
            FileHandler.getCurrentSession().smallBillsPreference = false;
            setDestination("TRDispenser");
        });
        WhateverBtn.setFocusTraversable(false);
    }
}
