/*
 * Request that closes the Genmega dispenser; it sends no fields, only the endpoint.
 */
package utilities.requests;

public class GenmegaCloseDispenserRequest extends FGTMSRequest {

    private static final String ENDPOINT = "dispenser/close";

    public GenmegaCloseDispenserRequest() {
        super(ENDPOINT);
    }
}
