package utilities;

/**
 * How much a customer may buy in the current session, as BasicLimit sets it from the identity's
 * daily limit.
 */
public enum TransactionSize {
    /**
     * Declared from smallest to largest, so ordinal order follows the limit.
     */
    Under3k, Over3k, Over10k
}
