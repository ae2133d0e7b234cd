/*
 * Decides whether a scanned redemption ticket can be paid out and reports each scan to the server.
 * validateRedemptionCode checks the code's shape locally, asks the server about it, and maps the
 * reply to a ValidationResult status and amount, recording any batch codes in the current session.
 * Outside Georgia mode it also checks that the dispenser can pay the amount. logEvent then sends
 * the outcome with the session's pending photo ID and, once the server accepts it, uploads the
 * processed event on a background thread.
 */
package dordanor;

import java.util.ArrayList;
import java.util.List;

import javafx.util.Pair;

import javax.annotation.Nullable;
import javax.json.JsonObject;
import javax.json.JsonValue;

import org.apache.commons.lang3.ArrayUtils;

import utilities.ConfigManager;
import utilities.FileHandler;
import utilities.MultiLogger;
import utilities.MultiLoggerLevel;
import utilities.ServerConnection;
import utilities.ValidationResult;
import utilities.requests.LogRedemptionEventRequest;
import utilities.requests.TRCValidationRequest;
import utilities.requests.UploadTrEventRequest;

public class TRQRScanLogic {

    private ServerConnection serverConnection;
    private TRAdminLogic trAdminLogic;

    /**
     * Read by logEvent, which attaches it as cassette data only when it is non-null;
     * sufficientInventory resets it to null on every check.
     */
    private int[][] last_valid_rule = null;

    public TRQRScanLogic(ServerConnection serverConnection) {
        this.serverConnection = new ServerConnection("localhost", 8000);
        // The admin logic is handed the same connection this class uses, so inventory queries and
        // ticket requests go to one server.
        trAdminLogic = new TRAdminLogic(this.serverConnection);
    }

    public boolean sufficientInventory(int value) {
        // The allocation is worked out fresh from the current cassette counts on every call, so a
        // result is never reused across scans.
        last_valid_rule = null;
        TRAdminLogic.Inventory inventory = trAdminLogic.getDispenserInventory();
        MultiLogger.log(MultiLoggerLevel.INFO, "Cassette Inventory: " + inventory.toJson());

        TRDispenserLogic.Allocation allocation = TRDispenserLogic.allocateBillsToDispense(inventory, value);
        return allocation.fullValueIsDispensable();
    }

    public ValidationResult validateRedemptionCode(String ticketCode) {
        boolean hasBatchSiblings = false;
        List<String> siblings = new ArrayList<>();
        // Malformed codes are rejected here, before any server call is made.
        if (!codeFormatValid(ticketCode)) {
            return new ValidationResult(ValidationResult.Status.BAD_FORMAT, 0, null);
        }

        // If the request fails this is an empty object, so every "Valid" comparison below misses
        // and the method ends with INVALID and a null code type.
        JsonObject response = validateRedemptionCodeTMS(ticketCode);

        // Checked with containsKey first because getString without a default throws when the key
        // is missing.
        String codeType = response.containsKey("Code Type") ? response.getString("Code Type") : null;

        MultiLogger.log(MultiLoggerLevel.INFO, "Code Type is " + codeType);

        if (response.getString("Valid", "").equalsIgnoreCase("Invalid Code - Already Redeemed")) {
            return new ValidationResult(ValidationResult.Status.ALREADY_REDEEMED, 0, codeType);
        }

        else if (response.getString("Valid", "").equalsIgnoreCase("Invalid Code - Not Paired")) {
            return new ValidationResult(ValidationResult.Status.NOT_PAIRED, 0, codeType);
        }

        else if (response.getString("Valid", "").equalsIgnoreCase("Invalid Code")) {
            return new ValidationResult(ValidationResult.Status.INVALID, 0, codeType);
        }

        else if (response.getString("Valid", "").equalsIgnoreCase("True")) {
            int valueToDispense = 0;
            ValidationResult.Status status;
            if (response.containsKey("Amount Remaining")) {
                try {
                    // The amount may come back as a JSON number or as a numeric string; getInt
                    // throws on a string, so the catch parses the text instead.
                    valueToDispense = response.getInt("Amount Remaining");
                } catch (Exception e) {
                    valueToDispense = Integer.parseInt(response.getString("Amount Remaining"));
                }
                status = ValidationResult.Status.PARTIAL;

                if (response.containsKey("Batch Codes")) {
                    hasBatchSiblings = true;
                    // The lambda needs an effectively final copy of the amount.
                    int finalValueToDispense = valueToDispense;
                    response.getJsonArray("Batch Codes").forEach(code -> {
                        // String.valueOf on a JSON string keeps its quotes, so leading and
                        // trailing whitespace and quote marks are stripped before the code goes
                        // into the siblings list and the session.
                        String sibling = String.valueOf(code).replaceAll("^[\\s\"']+|[\\s\"']+$", "");
                        siblings.add(sibling);
                        // Each batch code is added to the session with the scanned ticket's code
                        // type and its remaining amount, not an amount of its own.
                        FileHandler.getCurrentSession().addRedemptionCode(sibling);
                        FileHandler.getCurrentSession().addRedemptionCodeType(codeType);
                        FileHandler.getCurrentSession().addRedemptionAmount(finalValueToDispense);
                    });
                }
            }

            else if (response.containsKey("Pulltab Value")) {
                status = ValidationResult.Status.VALID;
                valueToDispense = response.getInt("Pulltab Value");
            }

            else {
                // With neither a remaining amount nor a pulltab value, the value is read from the
                // code itself.
                valueToDispense = getNominalValue(ticketCode);
                status = ValidationResult.Status.VALID;
            }

            // Georgia mode skips the dispenser check entirely, so no LOW_INVENTORY result is
            // possible there.
            if (!ConfigManager.isGeorgiaMode() && !sufficientInventory(valueToDispense))
                return new ValidationResult(ValidationResult.Status.LOW_INVENTORY, valueToDispense, codeType);
            else if (hasBatchSiblings)
                return new ValidationResult(status, valueToDispense, siblings, codeType);
            else
                return new ValidationResult(status, valueToDispense, codeType);
        }

        return new ValidationResult(ValidationResult.Status.INVALID, 0, codeType);
    }

    // For checking if Barcode is parseable
    private boolean codeFormatValid(String code) {
        // Accepts 41-character codes starting with 'Y', or 37- or 40-character codes starting with
        // 'Z'; any other length or first letter fails.
        return (code.length() == 41 && code.charAt(0) == 'Y') ||
                ((code.length() == 37 || code.length() == 40) && code.charAt(0) == 'Z');
    }

    // For returning the value of a TR-Code
    public static int getNominalValue(String code) {
        // Reads the six characters after the first one as a whole number, so a code beginning
        // "Z000500" is worth 500. A non-digit there throws NumberFormatException.
        return Integer.parseInt(code.substring(1, 7));
    }

    /**
     * Request the validation of a Redemption Code from the TMS
     *
     * @param code the scanned paper ticket
     * @return if the code is valid and how much value is left if the code is partially redeemed
     */
    private JsonObject validateRedemptionCodeTMS(String code) {
        /*
    - Valid = "True"
    - Amount Remaining = "<Amount>"

    - Valid = "Invalid Code - Not Paired"
    - Valid = "Invalid Code - Already Redeemed"
    - Valid = "Invalid Code"*/
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        TRCValidationRequest trcvReq = new TRCValidationRequest(code);

        try {
            // Errors are logged and swallowed, so callers always get an object back, empty on
            // failure.
            serverResponse = serverConnection.submitRequest(trcvReq.compileRequest(), trcvReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to request code verification", ex);
        }
        return serverResponse;
    }

    public JsonObject logEvent(String code, String fiat, String status, String result, @Nullable String codeType) {
        // Passes null for the rejected value, so no "Value Rejected" field is added.
        return logEvent(code, fiat, status, result, null, codeType);
    }

    /**
     * Sends information about a TR scan to the TMS
     *
     * @param status  the result of the transaction from the ATM's perspective
     * @param result  the exact message the ATM presented on the screen indicating the result of the transaction
     * @param valueRejected the amount of value on a partially redeemed ticket when a partially redeemed code was scanned and the ticket was disposed
     */
    public JsonObject logEvent(String code, String fiat, String status, String result, Integer valueRejected, @Nullable String codeType) {
        JsonObject serverResponse = JsonValue.EMPTY_JSON_OBJECT;
        MultiLogger.log(MultiLoggerLevel.INFO, "(1) Logging TR Event for code: " + code + ", fiat: " + fiat + ", status: " + status + ", result: " + result + ", valueRejected: " + valueRejected + ", codeType: " + codeType);
        // A non-empty photo ID in the session selects the request form that carries the photo.
        String uuid = FileHandler.getCurrentSession().getPhotoID();
        LogRedemptionEventRequest eventReq;
        if (uuid.isEmpty()) {
            MultiLogger.log(MultiLoggerLevel.INFO, "LOGGING TR EVENT WITHOUT PHOTO");
            eventReq =
                    new LogRedemptionEventRequest(code, fiat, status, result, codeType);
        } else {
            MultiLogger.log(MultiLoggerLevel.INFO, "LOGGING TR EVENT WITH PHOTO");
            eventReq =
                    new LogRedemptionEventRequest(code, fiat, status, result, uuid, codeType);
        }
        // The ID is cleared right after it is read, so one photo is attached to one logged event
        // only.
        FileHandler.getCurrentSession().setPhotoID("");

        if (valueRejected != null) {
            // Added only when the caller supplies a value, as for a partially redeemed ticket that
            // was disposed.
            eventReq.addField(new Pair<>("Value Rejected", valueRejected));
        }

        if(last_valid_rule != null){
            eventReq.addCassettes(last_valid_rule);
        }

        try {
            serverResponse = serverConnection.submitRequest(eventReq.compileRequest(), eventReq.getEndpointString());
        } catch (Exception ex) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to request logging of event", ex);
        }

        // Only an explicit "Success" status triggers the upload; an empty response gives "" and
        // skips it.
        if (serverResponse != null && serverResponse.getString("Status", "").equals("Success")) {
            JsonObject event = serverResponse.getJsonObject("Event");
            MultiLogger.log(MultiLoggerLevel.DEBUG, "Event as processed by TMS: " + event);
            UploadTrEventRequest ueReq;
            if(!FileHandler.getCurrentSession().getPhotoID().isEmpty()) {
                MultiLogger.log(MultiLoggerLevel.INFO, "Uploading TR Event with Photo " + FileHandler.getCurrentSession().getPhotoID());
                ueReq = new UploadTrEventRequest(ArrayUtils.toArray(event));
            } else {
                MultiLogger.log(MultiLoggerLevel.INFO, "Uploading TR Event without associated photo");
                ueReq = new UploadTrEventRequest(ArrayUtils.toArray(event));
            }
            // The upload runs on its own thread so the caller does not wait for it. Its errors are
            // only logged and never affect the returned response.
            new Thread(() -> {
                try {
                    serverConnection.submitV9Request(ueReq.compileRequest(), ueReq.getEndpointString());
                } catch (Exception ex) {
                    MultiLogger.logException(MultiLoggerLevel.SEVERE, "Unable to upload TR event", ex);
                }
            }).start();
        }

        return serverResponse;
    }
}
