/*
 * Runs JavaConnector's bill acceptor and dispenser calls against the booted kiosk. The tests cover
 * handing a bill back from escrow, the accept timeout, refusing an amount the cassettes cannot
 * make up, and logging a short payout with what was actually paid.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import main.Main;
import testsupport.Kiosk;

class JavaConnectorRulesTest {

    @Test
    void aBillCanBeHandedBackAndAcceptBillGivesUpAfterAMinute() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        JavaConnector bridge = new JavaConnector();
        // acceptBill reads the bill written to the acceptor file after enabling as 5 and holds it
        // in escrow. spitOutBill returns it, so there is nothing left for stackBill.
        assertTrue(bridge.enableAcceptor());
        Kiosk.insertBill(5);

        assertEquals(5, bridge.acceptBill());
        assertTrue(bridge.billInEscrow());
        assertTrue(bridge.spitOutBill());
        assertFalse(bridge.billInEscrow());
        assertFalse(bridge.stackBill());

        // With no bill waiting, acceptBill must return -1, and only after at least sixty seconds,
        // so this test takes over a minute.
        long start = System.currentTimeMillis();
        assertEquals(-1, bridge.acceptBill());
        assertTrue(System.currentTimeMillis() - start >= 60000);
        bridge.closeAcceptor();
    }

    @Test
    void paysNothingForAnAmountTheCassettesCannotMakeUp() throws Exception {
        Kiosk.boot();
        JavaConnector bridge = new JavaConnector();
        assertTrue(bridge.connectToDispenser());
        // The inventory total is read before and after the request. A million cannot be paid, so
        // dispense returns 0 and the total must not change.
        int before = new TRAdminLogic(null).getDispenserInventory().sum();

        assertEquals(0, bridge.dispense(1000000));
        assertEquals(before, new TRAdminLogic(null).getDispenserInventory().sum());
    }

    @Test
    void aShortPayoutIsLoggedAsWhatWasPaid() throws Exception {
        Kiosk.boot();
        // Starts a second dispenser server under another install name with the arguments given
        // here, and points the kiosk at it. Asking it for 60 pays 40. The finally block restores
        // the default install name so later tests use the usual server even if an assertion fails.
        stubs.EnvoyServer.main(new String[]{"EnvoyBridgeShort", "1", "100,100,3", "2"});
        Main.ENVOY_INSTALL = "EnvoyBridgeShort";
        JavaConnector bridge = new JavaConnector();
        try {
            assertTrue(bridge.connectToDispenser());
            assertEquals(40, bridge.dispense(60));
        } finally {
            Main.ENVOY_INSTALL = "Envoy";
        }
        // The most recent event has status ERROR and records the $40 actually paid, not the $60
        // that was asked for.
        List<JsonObject> events = TMS.getInstance().getAllTrEvents().getValuesAs(JsonObject.class);
        JsonObject event = events.get(events.size() - 1);
        assertEquals("ERROR", event.getString("Status"));
        assertEquals("$40", event.getString("Fiat"));
    }
}
