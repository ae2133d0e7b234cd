package dordanor;

import javafx.scene.control.Button;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import javax.json.JsonObject;

import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.requests.ColCFGRequest;

/**
 * Handles requesting the Input Range parameters from the Server.
 *
 * @see ServerConnection
 */
public class InputRangeLogic {
    /* Global Operational Fields */
    private ElementLogic elementLogic;
    private ServerConnection serverConnection;

    /* Kiosk Initilization Fields */
    private JsonObject inputRangeConfig;

    /**
     * Constructor generates an instance of this Logic Controller and requests the Input Range.
     */
    public InputRangeLogic(ServerConnection serverConnection) {
        this.elementLogic = new ElementLogic();
        this.serverConnection = serverConnection;

        // The config is fetched once, at construction, and is null if the request failed.
        this.inputRangeConfig = requestInputRange();
    }

    /**
     * Method is used to request the Input Range from the Server.
     *
     * @return The Server's response to the Input Range request, or null on failure
     */
    public JsonObject requestInputRange() {
        JsonObject serverResponse;

        ColCFGRequest ccReq = new ColCFGRequest("Input Range");

        try {
            serverResponse = this.serverConnection.submitRequest(
                    ccReq.compileRequest(),
                    ccReq.getEndpointString());
        } catch (Exception ex) {
            // Any failure is logged and reported as null, so callers must check for null.
            serverResponse = null;
            MultiLogger.logException(MultiLoggerLevel.EXCEPTION, "Unknown exception on requestInputRange()", ex);
        }

        return serverResponse;
    }

    /**
     * Method is used to generate a Button that can be clicked for an Input Range.
     *
     * @param lower Lower bound of the Input Range
     * @param upper Upper bound of the Input Range
     * @return The generated Input Range Button
     */
    public Button generateRangeOption(int lower, int upper) {
        // For example, lower 1 and upper 999 give "$1 - $999", the same format parseRange reads
        // back.
        String display = "$" + lower + " - $" + upper;

        Button rangeOption = new Button();
        rangeOption.setPrefHeight(125.0);
        rangeOption.setPrefWidth(400.0);
        rangeOption.setStyle("-fx-background-color: #FCC200;");

        rangeOption.setText(display);
        rangeOption.setFont(Font.font("System", FontWeight.BOLD, 30));

        /* Adding Shadow Effect */
        rangeOption = (Button) elementLogic.addShadow(rangeOption);

        return rangeOption;
    }

    /**
     * Method is used to parse the Input Range Display String into integers (lower and upper).
     *
     * @param range Range in the format "$1 - $999"
     * @return An array of the bounds (range[0] = lower; range[1] = upper) of the Input Range.
     */
    public int[] parseRange(String range) {
        // "$1 - $999" splits into "$1 " and " $999". Stripping each piece and dropping its first
        // character gives 1 and 999.
        String[] stringBounds = range.split("-");
        int[] intBounds = new int[stringBounds.length];

        for (int i = 0; i < intBounds.length; i++) {
            // After stripping, each piece must be one leading character followed only by digits,
            // or parseInt throws NumberFormatException.
            intBounds[i] = Integer.parseInt(stringBounds[i].strip().substring(1));
        }

        return intBounds;
    }

    public JsonObject getInputRangeConfig() {
        return inputRangeConfig;
    }
}
