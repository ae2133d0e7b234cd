/*
 * Reports six recycler slots, each with a denomination and a count, as twelve numbered fields.
 */
package utilities.requests;

import javafx.util.Pair;

public class ReportRecyclerInventoryRequest extends FGTROnlineRequest {

    private static final String ENDPOINT = "v9/tr/report_recycler_inventory";

    /**
     * Each denomination and count goes under inv_denom_N and inv_count_N, N from 1 to 6.
     */
    public ReportRecyclerInventoryRequest(Integer inv_denom_1, Integer inv_count_1, Integer inv_denom_2,
            Integer inv_count_2, Integer inv_denom_3, Integer inv_count_3, Integer inv_denom_4,
            Integer inv_count_4, Integer inv_denom_5, Integer inv_count_5, Integer inv_denom_6,
            Integer inv_count_6) {
        super(ENDPOINT);
        // Flattened in parameter order, so even indices hold denominations and odd indices hold
        // counts.
        Integer[] values = {inv_denom_1, inv_count_1, inv_denom_2, inv_count_2, inv_denom_3, inv_count_3,
                inv_denom_4, inv_count_4, inv_denom_5, inv_count_5, inv_denom_6, inv_count_6};
        for (int i = 0; i < values.length; i += 2) {
            // Index i maps to slot i / 2 + 1. For example, i = 4 gives inv_denom_3 from values[4]
            // and inv_count_3 from values[5]. Null values are added as they are.
            addField(new Pair<>("inv_denom_" + (i / 2 + 1), values[i]));
            addField(new Pair<>("inv_count_" + (i / 2 + 1), values[i + 1]));
        }
    }
}
