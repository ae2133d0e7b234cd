/*
 * Notifies v9/other/report_cashbox_removal and sends only the machine_id and secret fields the
 * base class adds.
 */
package utilities.requests;

public class CashBoxRemovalNotifRequest extends FGCryptoRequest {
    private static final String ENDPOINT = "v9/other/report_cashbox_removal";

    public CashBoxRemovalNotifRequest() {
        super(ENDPOINT);
    }
}
