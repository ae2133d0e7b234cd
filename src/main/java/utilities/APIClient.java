/*
 * Wraps the server requests of a kiosk machine in plain methods. Each method creates a new
 * ServerConnection and a request object, then submits the request's compiled body to that
 * request's endpoint through submitV9Request. Each method then either returns the raw JsonObject
 * response or reduces it to a boolean or a string. The class holds no fields, so the calls share
 * no state here.
 */
package utilities;

import javax.json.JsonObject;

import org.apache.commons.lang3.ArrayUtils;

import utilities.requests.AcquireAPISecretRequest;
import utilities.requests.ActivateIncommCardRequest;
import utilities.requests.AddToCashboxRequest;
import utilities.requests.CancelIncommCardTransactionRequest;
import utilities.requests.CheckPrettyNameRequest;
import utilities.requests.ReportMachineWiFiInfoRequest;
import utilities.requests.ReportRecyclerInventoryRequest;
import utilities.requests.ResetCashboxRequest;
import utilities.requests.SetAcceptorStatusRequest;
import utilities.requests.TestAPISecretRequest;
import utilities.requests.UploadTrEventRequest;

public final class APIClient {

    public boolean setAcceptorStatus(boolean acceptor_connected, boolean cashbox_inserted) {
        ServerConnection temp = new ServerConnection();
        SetAcceptorStatusRequest req = new SetAcceptorStatusRequest(acceptor_connected, cashbox_inserted);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        // The result is true only when the response carries "success" set to true. For example,
        // {"success": true} gives true, while {"success": false} or {} gives false. If "success"
        // exists but is not a JSON boolean, getBoolean throws instead.
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * The SSID, password and signal strength are passed as strings to the request unchanged, and
     * the reply is reduced to a success flag.
     */
    public boolean reportMachineWiFiInfo(String wifi_ssid, String wifi_password, String signal_strength) {
        ServerConnection temp = new ServerConnection();
        ReportMachineWiFiInfoRequest req = new ReportMachineWiFiInfoRequest(wifi_ssid, wifi_password, signal_strength);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * Unlike the boolean methods, this method returns the whole response. The caller must read the
     * secret and any failure fields from the JSON itself.
     */
    public JsonObject acquireAPISecretRequest(String machine_id) {
        ServerConnection temp = new ServerConnection();
        AcquireAPISecretRequest req = new AcquireAPISecretRequest(machine_id);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res;
    }

    /**
     * Sends a request with no arguments and reports only whether the server replied with success
     * true.
     */
    public boolean testAPISecret() {
        ServerConnection temp = new ServerConnection();
        TestAPISecretRequest req = new TestAPISecretRequest();
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * Returns null either when the call did not succeed or when a successful reply lacks
     * "pretty_name", so callers must check for null.
     */
    public String getMachinePrettyName() {
        ServerConnection temp = new ServerConnection();
        CheckPrettyNameRequest req = new CheckPrettyNameRequest();
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        if (res.containsKey("success") && res.getBoolean("success")
                && res.containsKey("pretty_name")) {
            return res.getString("pretty_name");
        }
        return null;
    }

    /**
     * Six denomination and count pairs are passed by position. Their order here must match the
     * request constructor, because swapping a denomination with a count would still compile.
     */
    public boolean reportRecyclerInventory(Integer inv_denom_1, Integer inv_count_1, Integer inv_denom_2,
            Integer inv_count_2, Integer inv_denom_3, Integer inv_count_3, Integer inv_denom_4,
            Integer inv_count_4, Integer inv_denom_5, Integer inv_count_5, Integer inv_denom_6,
            Integer inv_count_6) {
        ServerConnection temp = new ServerConnection();
        ReportRecyclerInventoryRequest req = new ReportRecyclerInventoryRequest(inv_denom_1, inv_count_1, inv_denom_2,
                inv_count_2, inv_denom_3, inv_count_3, inv_denom_4, inv_count_4, inv_denom_5, inv_count_5,
                inv_denom_6, inv_count_6
        );
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * The bill count and fiat total are sent as given, with no check here that they are positive
     * or consistent with each other.
     */
    public boolean addToCashbox(Integer bill_count, Integer fiat_total) {
        ServerConnection temp = new ServerConnection();
        AddToCashboxRequest req = new AddToCashboxRequest(bill_count, fiat_total);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * Takes no arguments and reports only the server's success flag for the reset.
     */
    public boolean resetCashboxRequest() {
        ServerConnection temp = new ServerConnection();
        ResetCashboxRequest req = new ResetCashboxRequest();
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }

    /**
     * The card activation and cancellation methods return the raw response. The amount and
     * currency are passed as strings, so any formatting is up to the caller.
     */
    public JsonObject activateIncommCardRequest(String amount, String code, String currency_code) {
        ServerConnection temp = new ServerConnection();
        ActivateIncommCardRequest req = new ActivateIncommCardRequest(amount, code, currency_code);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res;
    }

    public JsonObject cancelIncommCardTransactionRequest(String transaction_id, String currency_code) {
        ServerConnection temp = new ServerConnection();
        CancelIncommCardTransactionRequest req = new CancelIncommCardTransactionRequest(transaction_id, currency_code);
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res;
    }

    public boolean logEvent(JsonObject event) {
        ServerConnection temp = new ServerConnection();
        // The request takes an array of events, so ArrayUtils.toArray wraps this single event into
        // a one-element array.
        UploadTrEventRequest req = new UploadTrEventRequest(ArrayUtils.toArray(event));
        JsonObject res = temp.submitV9Request(req.compileRequest(), req.getEndpointString());
        return res.containsKey("success") && res.getBoolean("success");
    }
}
