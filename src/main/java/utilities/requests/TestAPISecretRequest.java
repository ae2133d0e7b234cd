/*
 * Tests the API secret; the request carries only the fields that FGCryptoRequest adds.
 */
package utilities.requests;

public class TestAPISecretRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/security/test_api_secret";

    public TestAPISecretRequest() {
        super(ENDPOINT);
    }
}
