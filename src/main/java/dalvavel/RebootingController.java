/*
 * Ten seconds after the page initializes, runs ./doReboot.sh and then repeats it every second,
 * logging each attempt and any failure to start it. The executor is added to executorServices with
 * the page's other background tasks.
 */
package dalvavel;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import utilities.KioskNode;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.WindowProperties;

public class RebootingController extends Controller {

    private ScheduledExecutorService rebooter;
    private Runnable doReboot = () -> {
        MultiLogger.log(MultiLoggerLevel.WARNING, "Try to Reboot OS");
        try {
            // The relative path is resolved against the process's working directory. exec returns
            // once the process starts, so the next log line does not mean the reboot finished.
            Runtime.getRuntime().exec(new String[]{"./doReboot.sh"});
            MultiLogger.log(MultiLoggerLevel.WARNING, "Rebooted OS");
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Failed to Execute Reboot OS Command", e);
        }
    };

    public RebootingController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        super(pageID, wp, sc, kn);
    }

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        super.initialize(url, resourceBundle);
        rebooter = Executors.newScheduledThreadPool(1);
        // Starts after a 10-second delay, then retries every second until the executor is shut
        // down.
        rebooter.scheduleAtFixedRate(doReboot, 10, 1, TimeUnit.SECONDS);
        executorServices.add(rebooter);
    }

}
