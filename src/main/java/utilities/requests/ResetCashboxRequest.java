/*
 * Cashbox reset request that carries only the machine_id and tr_secret fields.
 */
package utilities.requests;

public class ResetCashboxRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/other/reset_cashbox";

    public ResetCashboxRequest() {
        super(ENDPOINT);
    }
}
