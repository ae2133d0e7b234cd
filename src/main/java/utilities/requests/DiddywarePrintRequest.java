/*
 * Builds a print request that names a queue and a template and sends the template inputs as a list
 * and the paper width in millimetres; like the hardware test, its endpoint starts with ../.
 */
package utilities.requests;

import java.util.List;

import javafx.util.Pair;

public class DiddywarePrintRequest extends FGDiddywareRequest {

    private static final String ENDPOINT = "../print";

    public DiddywarePrintRequest(String printQueueName, String templateName, List<Object> templateInputs, Integer paperWidthMM) {
        super(ENDPOINT);
        addField(new Pair<>("queue_name", printQueueName));
        addField(new Pair<>("template", templateName));
        addField(new Pair<>("inputs", templateInputs));
        addField(new Pair<>("paper_width_mm", paperWidthMM));
    }
}
