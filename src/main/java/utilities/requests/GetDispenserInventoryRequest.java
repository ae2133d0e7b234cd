/*
 * TMS request for the dispenser's inventory; only the endpoint is sent.
 */
package utilities.requests;

public class GetDispenserInventoryRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/get_dispenser_inventory";

    public GetDispenserInventoryRequest() {
        super(ENDPOINT);
    }
}
