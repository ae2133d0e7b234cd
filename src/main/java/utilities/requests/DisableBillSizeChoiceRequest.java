/*
 * Sends tr/disable_billsizechoice with no fields of its own; EnableBillSizeChoiceRequest sends the
 * matching enable endpoint.
 */
package utilities.requests;

public class DisableBillSizeChoiceRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/disable_billsizechoice";

    public DisableBillSizeChoiceRequest() {
        super(ENDPOINT);
    }
}
