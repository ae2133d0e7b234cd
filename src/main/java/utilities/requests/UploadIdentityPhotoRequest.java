/*
 * Uploads a customer photo as a Base64 string, linked to an identity and a transaction ID through
 * "identity_id" and "txid".
 */
package utilities.requests;

import javafx.util.Pair;

public class UploadIdentityPhotoRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/upload_identity_photo";

    public UploadIdentityPhotoRequest(String identityId, String txid, String base64) {
        super(ENDPOINT);
        addField(new Pair<>("identity_id", identityId));
        addField(new Pair<>("txid", txid));
        addField(new Pair<>("base64", base64));
    }
}
