/*
 * Redeems tickets end to end on a kiosk set up for ticket redemption: crypto is off, the dispenser
 * install is set and GAME-1 is paired before each test, which then starts at the ticket landing
 * page. A scanned or photographed code leads to the dispenser page, which pays out and shows the
 * amount. The tests check the bills the dispenser was asked for, the inventory left and the event
 * recorded. Pulltabs are gathered on a batching page and paid as one amount.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.json.JsonObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import dordanor.TRPairingLogic;
import main.Main;
import testsupport.Kiosk;
import utilities.ConfigManager;
import utilities.ServerConnection;
import utilities.TMS;

class TicketRedemptionJobTest {

    /**
     * Used only to read the dispenser inventory before and after a payout.
     */
    private final TRAdminLogic admin = new TRAdminLogic(null);

    @BeforeEach
    void ticketKiosk() throws Exception {
        Kiosk.boot();
        ConfigManager.setCryptoEnabled(false);
        Main.ENVOY_INSTALL = "Envoy";
        // Pairing GAME-1 lets tickets for that game be paid.
        new TRPairingLogic(new ServerConnection()).reqBind("GAME-1");
        Kiosk.goTo("TRLanding");
    }

    @Test
    void aTicketIsPaidThroughTheF53OnceAndThenRefused() throws Exception {
        String code = Kiosk.ticketCode(25, 1);
        Kiosk.addTicket(code, "GAME-1", "ticket", 25);
        TRAdminLogic.Inventory before = admin.getDispenserInventory();

        Kiosk.scan(code);
        Kiosk.waitForPage("TRDispenser", 10000);
        Kiosk.waitFor(() -> text("redemptionLbl").startsWith("Collect"), 15000);
        assertEquals("Collect your cash: $25", text("redemptionLbl"));
        // The $25 is paid as two dispense calls, one bill from cassette 3 and one from cassette 2,
        // and each of those cassettes' counts drops by one.
        assertTrue(Kiosk.serverLog().contains("Envoy F53 1 dispensed {3=1}"));
        assertTrue(Kiosk.serverLog().contains("Envoy F53 1 dispensed {2=1}"));
        TRAdminLogic.Inventory after = admin.getDispenserInventory();
        assertEquals(before.getQuantityInCassette(3) - 1, after.getQuantityInCassette(3));
        assertEquals(before.getQuantityInCassette(2) - 1, after.getQuantityInCassette(2));
        List<JsonObject> events = TMS.getInstance().getAllTrEvents().getValuesAs(JsonObject.class);
        // The last event recorded is the one for this ticket, and it is marked paid.
        JsonObject paid = events.get(events.size() - 1);
        assertEquals(code, paid.getString("Code"));
        assertEquals("PAID", paid.getString("Status"));

        Kiosk.press("doneBtn");
        Kiosk.waitForPage("TRLanding", 10000);
        // Scanning the same code again is refused as already redeemed.
        Kiosk.scan(code);
        Kiosk.waitFor(() -> text("ticketLabel").equals("Already Redeemed"), 5000);
        assertEquals("Already Redeemed", text("ticketLabel"));
    }

    @Test
    void theSamePayoutGoesThroughAnHttpDispenserTheConfigNames() throws Exception {
        // With the config naming an HTTP dispenser type, the $21 payout is sent as counts per
        // cassette: one from the first, none from the second and one from the third.
        ConfigManager.setDispensers(List.of(new ConfigManager.Dispenser("genmega_diddyware", "/dev/ttyS3", 3)));
        String code = Kiosk.ticketCode(21, 2);
        Kiosk.addTicket(code, "GAME-1", "ticket", 21);

        Kiosk.scan(code);
        Kiosk.waitForPage("TRDispenser", 10000);
        Kiosk.waitFor(() -> text("redemptionLbl").startsWith("Collect"), 15000);
        assertEquals("Collect your cash: $21", text("redemptionLbl"));
        assertTrue(Kiosk.serverLog().contains("dispense {\"cassettes\":[1,0,1],\"dispenser_type\":\"genmega_diddyware\""));
    }

    @Test
    void pulltabsAreBatchedAndPaidTogether() throws Exception {
        String first = Kiosk.ticketCode(0, 4);
        String second = Kiosk.ticketCode(0, 5);
        Kiosk.addTicket(first, "GAME-1", "pulltab", 5);
        Kiosk.addTicket(second, "GAME-1", "pulltab", 20);

        Kiosk.scan(first);
        Kiosk.waitForPage("PTBatching", 10000);
        Kiosk.scan(second);
        // The two pulltabs add up to 5 + 20 = $25, which is paid with one cashout.
        Kiosk.waitFor(() -> text("amountLabel").equals("2 Pulltabs scanned for $25"), 5000);
        assertEquals("2 Pulltabs scanned for $25", text("amountLabel"));
        Kiosk.press("cashoutButton");
        Kiosk.waitForPage("TRDispenser", 10000);
        Kiosk.waitFor(() -> text("redemptionLbl").startsWith("Collect"), 15000);
        assertEquals("Collect your cash: $25", text("redemptionLbl"));
    }

    @Test
    void aTicketShownToTheCameraIsPaid() throws Exception {
        String code = Kiosk.ticketCode(5, 3);
        Kiosk.addTicket(code, "GAME-1", "ticket", 5);
        java.nio.file.Path picture = java.nio.file.Files.createTempFile("camera", ".png");
        // Writes the code as a 400 by 400 QR image to a temporary PNG and hands its path to the
        // camera stub, so the QR scan page can read it.
        com.google.zxing.client.j2se.MatrixToImageWriter.writeToPath(new com.google.zxing.qrcode.QRCodeWriter()
                .encode(code, com.google.zxing.BarcodeFormat.QR_CODE, 400, 400), "PNG", picture);
        stubs.CameraAgent.premain(picture.toString(), null);

        Kiosk.goTo("TRQRScan");
        Kiosk.waitForPage("TRDispenser", 15000);
        Kiosk.waitFor(() -> text("redemptionLbl").startsWith("Collect"), 15000);
        assertEquals("Collect your cash: $5", text("redemptionLbl"));
    }

    private static String text(String fxid) {
        try {
            return Kiosk.text(fxid);
        } catch (Exception e) {
            return "";
        }
    }
}
