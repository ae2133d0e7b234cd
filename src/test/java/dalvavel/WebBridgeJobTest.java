/*
 * Drives the booted kiosk end to end through its web-view page. One test scans an admin code and
 * checks the PIN page. The other test reaches the same page from the admin settings, then runs a
 * bill in, a payout and a return through the page's script. Both tests call Kiosk.boot, which
 * starts the program once per run and empties the ticket database on every call, so the two tests
 * can run in either order.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import testsupport.Kiosk;

class WebBridgeJobTest {

    @Test
    void theAdminCodeOpensThePinPageWhichRefusesAWrongPin() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("Landing");
        // The scanned text carries the admin user and password, and the kiosk must switch to the
        // web-view page within ten seconds.
        Kiosk.scan("user=testAdmin?pass=testPass");
        Kiosk.waitForPage("WebViewTest", 10000);

        // The script enters a wrong PIN, submits it and returns the message text in the same call,
        // so the reply is read before anything else can change the page.
        assertEquals("Wrong PIN", Kiosk.js("document.getElementById('pin').value = '0000'; enter();"
                + " document.getElementById('message').textContent"));
        Kiosk.js("document.getElementById('pin').value = '1234'; enter();");
        Kiosk.waitForPage("TRAdmin", 10000);
    }

    @Test
    void theGameTakesABillPaysOutAndGoesBack() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        Kiosk.press("settingsBtn");
        Kiosk.waitForPage("TRSettings", 10000);
        Kiosk.press("riverButton");
        Kiosk.waitForPage("WebViewTest", 10000);

        assertEquals("Insert a bill", Kiosk.js("document.getElementById('enable').click(); document.getElementById('message').textContent"));
        Kiosk.insertBill(20);
        assertEquals("Bill in escrow: $20", Kiosk.js("document.getElementById('accept').click(); document.getElementById('message').textContent"));
        assertEquals("Bill stacked", Kiosk.js("document.getElementById('stack').click(); document.getElementById('message').textContent"));

        // Cassette 3's count is read before paying so it can be compared afterwards: a payout of
        // 40 is expected to take two bills from cassette 3, which the logged {3=2} also shows.
        int cassette3 = new TRAdminLogic(null).getDispenserInventory().getQuantityInCassette(3);
        assertEquals("Paid $40", Kiosk.js("document.getElementById('amount').value = '40';"
                + " document.getElementById('pay').click(); document.getElementById('message').textContent"));
        assertTrue(Kiosk.serverLog().contains("Envoy F53 1 dispensed {3=2}"));
        assertEquals(cassette3 - 2, new TRAdminLogic(null).getDispenserInventory().getQuantityInCassette(3));

        Kiosk.js("document.getElementById('back').click()");
        Kiosk.waitForPage("Landing", 10000);
    }
}
