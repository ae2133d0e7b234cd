/*
 * Sends tr/enable_billsizechoice with no fields of its own; DisableBillSizeChoiceRequest sends the
 * matching disable endpoint.
 */
package utilities.requests;

public class EnableBillSizeChoiceRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/enable_billsizechoice";

    public EnableBillSizeChoiceRequest() {
        super(ENDPOINT);
    }
}
