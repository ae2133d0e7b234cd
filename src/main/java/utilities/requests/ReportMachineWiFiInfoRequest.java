/*
 * Reports the Wi-Fi network name, password and signal strength, each as a string, beside the
 * machine_id and tr_secret fields that FGTROnlineRequest adds.
 */
package utilities.requests;

import javafx.util.Pair;

public class ReportMachineWiFiInfoRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/report_machine_wifi_info";

    public ReportMachineWiFiInfoRequest(String wifiSsid, String wifiPassword, String signalStrength) {
        super(ENDPOINT);
        addField(new Pair<>("wifi_ssid", wifiSsid));
        addField(new Pair<>("wifi_password", wifiPassword));
        addField(new Pair<>("signal_strength", signalStrength));
    }
}
