/*
 * Exercises operator jobs on the admin page: setting and emptying cassette counts, pairing game
 * serials, opening a new period and entering an accounting report. Each test boots the kiosk and
 * opens the admin page from the landing page with a key press. It then compares what the pages
 * show with what the admin logic and the server log report.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.event.Event;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import dordanor.TRPairingLogic;
import testsupport.Kiosk;
import utilities.ServerConnection;

class OperatorJobTest {

    /**
     * Built with null and used only to read the dispenser inventory.
     */
    private final TRAdminLogic admin = new TRAdminLogic(null);

    @BeforeEach
    void openAdmin() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("Landing");
        Kiosk.onFx(() -> {
            // A Ctrl+A press on the landing scene opens the admin page; the four booleans are
            // shift, control, alt and meta.
            Event.fireEvent(Kiosk.find("monkeyCorner").getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.A, false, true, false, false));
            return null;
        });
        Kiosk.waitForPage("TRAdmin", 10000);
    }

    @Test
    void setsACassettesCountAndEmptiesTheCassettes() throws Exception {
        int before = admin.getDispenserInventory().getQuantityInCassette(1);
        Kiosk.press("cassButton1");
        // Typing 25, then one delete, then a 0 leaves 20 on the keypad, so cassette 1 shows $1 x
        // 20.
        Kiosk.type("keypad", "25");
        Kiosk.key("keypad", "DELETE");
        Kiosk.type("keypad", "0");
        assertEquals("$1 x 20", Kiosk.text("cassLabel1"));
        Kiosk.press("confirmButton");
        // Confirming adds the 20 to what the cassette held before.
        assertEquals(before + 20, admin.getDispenserInventory().getQuantityInCassette(1));

        Kiosk.press("emptyButton");
        // Emptying sets every cassette to zero but keeps the old count as the previous quantity.
        TRAdminLogic.Inventory emptied = admin.getDispenserInventory();
        assertEquals(0, emptied.sum());
        assertEquals(before + 20, emptied.getPrevQuantityInCassette(1));
    }

    @Test
    void pairsAndUnpairsAGameSerialAndRefusesAnEmptyOne() throws Exception {
        Kiosk.press("pairingBtn");
        Kiosk.waitForPage("TRPairing", 10000);
        typeSerial("GAME-7");
        Kiosk.press("bindBtn");
        assertTrue(serials().contains("GAME-7"));
        // The bind is checked on the server as well as in the page's list.
        assertTrue(new TRPairingLogic(new ServerConnection()).reqSerials().toString().contains("GAME-7"));

        typeSerial("GAME-7");
        Kiosk.press("unbindBtn");
        assertTrue(!serials().contains("GAME-7"));

        int paired = serials().size();
        // A blank serial is refused with a message, and the list keeps its size.
        typeSerial("  ");
        Kiosk.press("bindBtn");
        assertEquals("Enter a game serial first", Kiosk.text("messageLbl"));
        assertEquals(paired, serials().size());
    }

    @Test
    void opensANewPeriodAndReadsItsEventsAndTheLog() throws Exception {
        Kiosk.press("periodBtn");
        Kiosk.waitForPage("TRPeriod", 10000);
        String old = Kiosk.text("periodLbl");
        Kiosk.press("newPeriodBtn");
        // A new period must change the label, be marked current and start with no events.
        assertTrue(!old.equals(Kiosk.text("periodLbl")) && Kiosk.text("periodLbl").endsWith("(current)"));
        assertEquals(0, list("eventList").size());

        Kiosk.press("returnBtn");
        Kiosk.waitForPage("TRAdmin", 10000);
        Kiosk.press("cassButton1");
        Kiosk.type("keypad", "3");
        // Adding 3 bills to cassette 1 records a balance event in the new period and a log line
        // that names the bills.
        Kiosk.press("confirmButton");
        Kiosk.press("periodBtn");
        Kiosk.waitForPage("TRPeriod", 10000);
        assertTrue(list("eventList").stream().anyMatch(line -> line.contains("BALANCE")));

        Kiosk.press("returnBtn");
        Kiosk.waitForPage("TRAdmin", 10000);
        Kiosk.press("logBtn");
        Kiosk.waitForPage("TRLog", 10000);
        assertTrue(list("eventList").get(0).contains("BALANCE"));
        assertTrue(list("eventList").stream().anyMatch(line -> line.contains("Added 3 x $1 Bills to Cassette 1")));
    }

    @Test
    void entersAndUploadsAnAccountingReport() throws Exception {
        Kiosk.press("accountingBtn");
        Kiosk.waitForPage("Accounting", 10000);
        Kiosk.press("moneyInBtn");
        // 120 in and 45 out give the $75 profit shown on the summary.
        Kiosk.type("keypad", "120");
        Kiosk.press("moneyOutBtn");
        Kiosk.type("keypad", "45");
        Kiosk.scan("GAME-7-REPORT");
        Kiosk.waitFor(() -> Kiosk.find("confirmBtn").isVisible(), 5000);
        Kiosk.press("confirmBtn");
        Kiosk.type("keypad", "5");
        // Typing after the confirm must not bring the button back. The uploaded report still holds
        // 120, 45 and the scanned code.
        assertFalse(Kiosk.onFx(() -> Kiosk.find("confirmBtn").isVisible()));
        Kiosk.press("doneBtn");
        Kiosk.waitForPage("AccountingSummary", 10000);
        assertEquals("$75", Kiosk.text("profitLbl"));
        Kiosk.press("submitBtn");
        Kiosk.waitForPage("TRAdmin", 10000);
        assertTrue(Kiosk.serverLog().contains("\"reports\":[{\"Money In\":120,\"Money Out\":45,\"Code\":\"GAME-7-REPORT\"}]"));
    }

    private static void typeSerial(String serial) throws Exception {
        Kiosk.onFx(() -> {
            ((TextField) Kiosk.find("serialField")).setText(serial);
            return null;
        });
    }

    private static List<String> serials() throws Exception {
        // A short pause lets the list refresh after a bind or unbind before it is read.
        Thread.sleep(200);
        return list("serialList");
    }

    @SuppressWarnings("unchecked")
    private static List<String> list(String fxid) throws Exception {
        // Copies the items on the JavaFX thread, so the list can still be read after the call
        // returns.
        return Kiosk.onFx(() -> List.copyOf(((ListView<String>) Kiosk.find(fxid)).getItems()));
    }
}
