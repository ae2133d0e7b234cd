/*
 * Price request that carries only the fields FGCryptoRequest adds itself.
 */
package utilities.requests;

public class PriceOracleRequest extends FGCryptoRequest {

    private static final String ENDPOINT = "v9/atm/price_oracle";

    public PriceOracleRequest() {
        super(ENDPOINT);
    }
}
