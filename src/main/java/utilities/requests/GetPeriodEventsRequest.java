/*
 * TMS request for the events of one period, with the period number sent as an integer under
 * "Period".
 */
package utilities.requests;

import javafx.util.Pair;

public class GetPeriodEventsRequest extends FGTMSRequest {

    private static final String ENDPOINT = "tr/get_period_events";

    public GetPeriodEventsRequest(int period) {
        super(ENDPOINT);
        addField(new Pair<>("Period", period));
    }
}
