/*
 * Checks the JSON bodies and endpoints that request classes build from their constructor
 * arguments.
 */
package utilities.requests;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.json.JsonObject;
import javax.json.JsonValue;

import org.junit.jupiter.api.Test;

class RequestsTest {

    @Test
    void ticketEventCarriesItsFieldsAndCassettes() {
        // The null last argument appears as a JSON null under Code Type. Each cassette pair
        // becomes an object whose first number is Denomination and whose second is Quantity.
        LogRedemptionEventRequest req = new LogRedemptionEventRequest("Z0001", "$5", "REJECTED", "Bad Code", null);
        req.addCassettes(new int[][]{{20, 2}, {5, 1}});
        JsonObject body = req.compileRequest();

        assertEquals("tr/log_event", req.getEndpointString());
        assertEquals("Z0001", body.getString("Code"));
        assertEquals(JsonValue.NULL, body.get("Code Type"));
        assertEquals(2, body.getJsonArray("Cassettes").getJsonObject(0).getInt("Quantity"));
        assertEquals(5, body.getJsonArray("Cassettes").getJsonObject(1).getInt("Denomination"));
    }

    @Test
    void machineRequestsIdentifyTheMachineAndLocalOnesDoNot() {
        // SetMachineNameRequest adds tr_secret along with the pretty name, while
        // UnbindSerialRequest's body holds only the serial.
        JsonObject online = new SetMachineNameRequest("Front Kiosk").compileRequest();
        JsonObject local = new UnbindSerialRequest("S-1").compileRequest();

        assertEquals("Front Kiosk", online.getString("pretty_name"));
        assertTrue(online.containsKey("tr_secret"));
        assertEquals("{\"Serial\":\"S-1\"}", local.toString());
    }

    @Test
    void arraysAreSentAsLists() {
        // An int array goes into the body as a JSON array in the same order.
        JsonObject body = new GenmegaDispenseRequest(new int[]{1, 0, 3}).compileRequest();
        assertEquals("[1,0,3]", body.getJsonArray("cassettes").toString());
    }
}
