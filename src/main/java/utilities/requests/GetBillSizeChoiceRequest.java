/*
 * TMS request for the bill size choice setting; it sends no fields.
 */
package utilities.requests;

public class GetBillSizeChoiceRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/get_billsizechoice";

    public GetBillSizeChoiceRequest() {
        super(ENDPOINT);
    }
}
