/*
 * Lets an operator pick a date and time with plus and minus buttons and applies it to the system
 * clock. The time of day lives in time as hour*100+minute and the date in a LocalDate, both read
 * from the current clock in initialize; each button edits one of them and posts updateText, which
 * redraws all five fields in 12-hour form. setSystemTime turns NTP off, sets the clock with
 * timedatectl through sudo, reports the outcome in the header and, on success, moves to TRAdmin
 * after two seconds.
 */
package dalvavel;

import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

import utilities.EnvoyUtil;
import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.PasswordUtil;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class TRSetTimeController extends Controller {
    @FXML
    private Button returnBtn;
    @FXML
    private Button setBtn;
    @FXML
    private Button hrPlusBtn;
    @FXML
    private Button minPlusBtn;
    @FXML
    private Button hrMinusBtn;
    @FXML
    private Button minMinusBtn;
    @FXML
    private Button dtPlusBtn;
    @FXML
    private Button dtMinusBtn;
    @FXML
    private Button moPlusBtn;
    @FXML
    private Button moMinusBtn;
    @FXML
    private Button yrPlusBtn;
    @FXML
    private Button yrMinusBtn;

    @FXML
    private TextField hrText;
    @FXML
    private TextField minText;
    @FXML
    private TextField dtText;
    @FXML
    private TextField moText;
    @FXML
    private TextField yrText;

    @FXML
    private Label amLabel;
    @FXML
    private Label headerLabel;

    // time of day encoded as hour * 100 + minute
    private int time;
    private LocalDate date;

    public TRSetTimeController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);

        // Overwritten by initialize with the current clock.
        time = 0;
    }

    /**
     * Runs on the scheduler thread created in setSystemTime, two seconds after a successful set;
     * it goes to TRAdmin, while returnBtn goes to TRSettings.
     */
    Runnable goBackToAdmin = () -> setDestination("TRAdmin");

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle){
        super.initialize(url, resourceBundle);
        setHomepage("TRSettings");

        LocalTime now = LocalTime.now();
        // For example 14:05 becomes 1405.
        time = now.getHour()*100 + now.getMinute();
        date = LocalDate.now();

        Platform.runLater(this::updateText);

        returnBtn.setOnAction(actionEvent -> setDestination("TRSettings"));

        setBtn.setOnAction(actionEvent -> setSystemTime());

        // The hour wraps without touching the minutes: 2345 becomes 45, shown as 12:45 AM.
        hrPlusBtn.setOnAction(actionEvent -> {
            if ((time/100) == 23){
                time -= 2300;
            } else {
                time += 100;
            }
            Platform.runLater(this::updateText);
        });

        // At hour 0, e.g. value 15, it wraps to 2315.
        hrMinusBtn.setOnAction(actionEvent -> {
            if ((time/100) == 0){
                time += 2300;
            } else {
                time -= 100;
            }
            Platform.runLater(this::updateText);
        });

        // Minutes wrap within the same hour and never carry: 1059 becomes 1000, not 1100.
        minPlusBtn.setOnAction(actionEvent -> {
            if ((time % 100) >= 59){
                time -= 59;
            } else {
                time++;
            }
            Platform.runLater(this::updateText);
        });

        // 1000 becomes 1059, with the hour unchanged.
        minMinusBtn.setOnAction(actionEvent -> {
            if ((time % 100) == 0){
                time += 59;
            } else {
                time--;
            }
            Platform.runLater(this::updateText);
        });

        moPlusBtn.setOnAction(actionEvent -> {
            // plusMonths clamps the day to the new month's length, e.g. 31 January becomes 28 or
            // 29 February.
            date = date.plusMonths(1);
            Platform.runLater(this::updateText);
        });

        moMinusBtn.setOnAction(actionEvent -> {
            date = date.minusMonths(1);
            Platform.runLater(this::updateText);
        });

        dtPlusBtn.setOnAction(actionEvent -> {
            // Days roll over into months and years, e.g. 31 December becomes 1 January of the next
            // year.
            date = date.plusDays(1);
            Platform.runLater(this::updateText);
        });

        dtMinusBtn.setOnAction(actionEvent -> {
            date = date.minusDays(1);
            Platform.runLater(this::updateText);
        });

        yrPlusBtn.setOnAction(actionEvent -> {
            date = date.plusYears(1);
            Platform.runLater(this::updateText);
        });

        yrMinusBtn.setOnAction(actionEvent -> {
            date = date.minusYears(1);
            Platform.runLater(this::updateText);
        });
    }

    /**
     * Minutes are padded to two digits; hour 0 shows as 12 AM, 12 as 12 PM and 13 as 1 PM. The
     * month shows the first three letters of the Month enum name, e.g. MAR, and the year the
     * digits after its first two, e.g. 2024 as '24.
     */
    private void updateText() {
        int minutes = time % 100;
        if (minutes < 10) {
            minText.setText("0" + minutes);
        } else {
            minText.setText(""+minutes);
        }
        String suffix = "AM";
        int hour = (time/100);
        if (hour == 0){
            hour = 12;
        } else if (hour >= 12){
            suffix = "PM";
            if (hour > 12){
                hour -= 12;
            }
        }
        hrText.setText("" + hour);
        amLabel.setText(suffix);

        moText.setText(date.getMonth().name().substring(0, 3)); // should be like JAN
        dtText.setText(String.valueOf(date.getDayOfMonth()));
        yrText.setText("'" + String.valueOf(date.getYear()).substring(2));
    }

    /**
     * Runs on the FX thread from setBtn and waits for each sudo process. A nonzero exit throws
     * IOException, which the catch turns into the Not Set header; if set-ntp succeeded and
     * set-time then failed, NTP stays off.
     */
    private void setSystemTime(){
        try{
            String password = PasswordUtil.getPassword();
            // NTP is turned off first because timedatectl refuses set-time while automatic
            // synchronization is on.
            // sudo -S reads the password from standard input, so it is on no command line.
            String[] commands = new String[] {"sudo", "-S", "timedatectl", "set-ntp", "false"};
            Process p = Runtime.getRuntime().exec(commands);
            // The password is written before waitFor, because sudo -S blocks until it reads it.
            EnvoyUtil.writePassword(p, password);
            if (p.waitFor() != 0) {
                throw new IOException("timedatectl set-ntp exited with " + p.exitValue());
            }

            // 24-hour and zero-padded as one argument, e.g. 2024-03-05 09:07:00. Seconds are
            // always 00.
            String timeString = date.getYear() + "-"
                    + String.format("%02d", date.getMonthValue()) + "-"
                    + String.format("%02d", date.getDayOfMonth()) + " "
                    + String.format("%02d", time/100) + ":"
                    + String.format("%02d", time%100) + ":00";

            commands = new String[] {"sudo", "-S", "timedatectl", "set-time", timeString};
            // Only the argument array is logged; the password travels on standard input, not in
            // it.
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Commands to execute: " + Arrays.toString(commands));
            p = Runtime.getRuntime().exec(commands);
            EnvoyUtil.writePassword(p, password);
            if (p.waitFor() != 0) {
                throw new IOException("timedatectl set-time exited with " + p.exitValue());
            }

            // Set only once both commands have succeeded.
            Platform.runLater(() -> headerLabel.setText("Date & Time Set!"));
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            executor.schedule(goBackToAdmin, 2, TimeUnit.SECONDS);
            // The scheduled return still runs; the thread then ends.
            executor.shutdown();

        } catch (Exception e){
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION,"Unknown exception in setSystemTime() in TRSetTimeController", e);
            Platform.runLater(() -> headerLabel.setText("Date & Time Not Set"));
        }
    }
}
