/*
 * Checks the payout rules for tickets: how an amount is split into bills from a given inventory,
 * which tickets are refused with what message and logged result, and how a dispense that falls
 * short is recorded. The allocation test builds inventories from JSON and calls the allocation
 * directly. The other tests boot a ticket kiosk with GAME-1 paired and scan codes, then check
 * refusals and payouts against the last event TMS holds.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.StringReader;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import dordanor.TRDispenserLogic;
import dordanor.TRPairingLogic;
import main.Main;
import testsupport.Kiosk;
import utilities.ConfigManager;
import utilities.ServerConnection;
import utilities.TMS;

class TicketRulesTest {

    /**
     * Wraps the given JSON array as the Inventory field of an object, the form the inventory is
     * built from.
     */
    private static TRAdminLogic.Inventory inventory(String rows) {
        return new TRAdminLogic.Inventory(Json.createReader(new StringReader("{\"Inventory\":" + rows + "}")).readObject());
    }

    @Test
    void allocatesLargestBillsFirstOrSmallBillsWhenChosenAndRoundsDownWhenAllowed() {
        TRAdminLogic.Inventory mixed = inventory("[{\"Denomination\":1,\"Quantity\":10},{\"Denomination\":5,\"Quantity\":10},"
                + "{\"Denomination\":20,\"Quantity\":10},{\"Denomination\":50,\"Quantity\":1}]");
        // Largest first, 57 takes the one 50, leaving 7, then no 20, one 5 and two 1s; the counts
        // follow the row order 1, 5, 20, 50. With small bills chosen, the split is 2 x 1 + 3 x 5 +
        // 2 x 20 = 57.
        assertArrayEquals(new int[]{2, 1, 0, 1}, TRDispenserController.allocate(mixed, 57, false, false).getBills());
        assertArrayEquals(new int[]{2, 3, 2, 0}, TRDispenserController.allocate(mixed, 57, true, false).getBills());

        TRAdminLogic.Inventory bigOnly = inventory("[{\"Denomination\":50,\"Quantity\":4}]");
        // With only 50s in stock, 100 takes two of them even when small bills are chosen.
        assertArrayEquals(new int[]{2}, TRDispenserController.allocate(bigOnly, 100, true, false).getBills());

        TRAdminLogic.Inventory noOnes = inventory("[{\"Denomination\":5,\"Quantity\":10},{\"Denomination\":20,\"Quantity\":10}]");
        TRDispenserLogic.Allocation exact = TRDispenserController.allocate(noOnes, 37, false, false);
        // 37 can't be made from 5s and 20s, so the full value is not dispensable. With rounding
        // down allowed, it pays 3 x 5 + 1 x 20 = 35.
        assertFalse(exact.fullValueIsDispensable());
        TRDispenserLogic.Allocation rounded = TRDispenserController.allocate(noOnes, 37, false, true);
        assertArrayEquals(new int[]{3, 1}, rounded.getBills());
    }

    @Test
    void refusesBadUnknownUnpairedAndUnpayableTickets() throws Exception {
        ticketKiosk();
        String unpaired = Kiosk.ticketCode(10, 11);
        Kiosk.addTicket(unpaired, "GAME-9", "ticket", 10);
        String tooBig = Kiosk.ticketCode(999999, 12);
        Kiosk.addTicket(tooBig, "GAME-1", "ticket", 999999);

        // A malformed code, a code never added, a code for unpaired GAME-9 and a value the bills
        // can't cover are each refused.
        assertRefused("SHORT-CODE", "Invalid Code", "Bad Format");
        assertRefused(Kiosk.ticketCode(10, 13), "Invalid Code", "Bad Code");
        assertRefused(unpaired, "Game Not Paired", "Game Not Paired");
        assertRefused(tooBig, "Inventory Low", "Bills Low");
    }

    @Test
    void aShortDispenseWithRejectedBillsIsRecordedAsItHappened() throws Exception {
        // Starts a second dispenser stub under its own install name. The kiosk is pointed at it
        // for this one scan and pointed back afterwards.
        stubs.EnvoyServer.main(new String[]{"EnvoyShort", "1", "100,100,3", "2"});
        ticketKiosk();
        Main.ENVOY_INSTALL = "EnvoyShort";
        String code = Kiosk.ticketCode(60, 14);
        Kiosk.addTicket(code, "GAME-1", "ticket", 60);
        TRAdminLogic.Inventory before = new TRAdminLogic(null).getDispenserInventory();
        int rejectedBefore = TMS.getInstance().getRejectedBills()[2];

        Kiosk.scan(code);
        Kiosk.waitForPage("TRDispenser", 10000);
        // Waits for the done button, which shows once the dispense has ended.
        Kiosk.waitFor(() -> text("doneBtn") != null && Kiosk.find("doneBtn").isVisible(), 15000);
        Main.ENVOY_INSTALL = "Envoy";

        // Only $40 of the $60 is paid. Three bills leave cassette 3, the rejected count at index 2
        // rises by one, and the event is marked ERROR.
        assertEquals("Dispensed $40 of $60. Please see the attendant.", text("redemptionLbl"));
        assertEquals(before.getQuantityInCassette(3) - 3, new TRAdminLogic(null).getDispenserInventory().getQuantityInCassette(3));
        assertEquals(rejectedBefore + 1, TMS.getInstance().getRejectedBills()[2]);
        assertEquals("ERROR", lastEvent().getString("Status"));
    }

    private static void ticketKiosk() throws Exception {
        Kiosk.boot();
        ConfigManager.setCryptoEnabled(false);
        new TRPairingLogic(new ServerConnection()).reqBind("GAME-1");
        Kiosk.goTo("TRLanding");
    }

    private static void assertRefused(String code, String shown, String logged) throws Exception {
        Kiosk.scan(code);
        Kiosk.waitFor(() -> shown.equals(text("ticketLabel")), 5000);
        assertEquals(shown, text("ticketLabel"));
        assertEquals(code, lastEvent().getString("Code"));
        assertEquals(logged, lastEvent().getString("Result"));
        // Waits for the label to change, so the next refusal is not read from this one.
        Kiosk.waitFor(() -> !shown.equals(text("ticketLabel")), 5000);
    }

    /**
     * Takes the newest of all recorded events.
     */
    private static JsonObject lastEvent() {
        List<JsonObject> events = TMS.getInstance().getAllTrEvents().getValuesAs(JsonObject.class);
        return events.get(events.size() - 1);
    }

    /**
     * Returns an empty string on a failed read, so wait conditions keep polling.
     */
    private static String text(String fxid) {
        try {
            return Kiosk.text(fxid);
        } catch (Exception e) {
            return "";
        }
    }
}
