/*
 * Checks the operator ID page: the submit button appears only once four digits are typed, a second
 * link is refused, and a failed server call shows an error with an OK button.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import main.Main;
import testsupport.Kiosk;

class OperatorIdRulesTest {

    @Test
    void takesFourDigitsAndRefusesASecondLink() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        Kiosk.goTo("OperatorIdEntry");
        // Three digits keep submit hidden, and the fourth shows it.
        Kiosk.type("keypadPane", "123");
        assertFalse(Kiosk.find("codeSubmit").isVisible());
        Kiosk.type("keypadPane", "4");
        assertTrue(Kiosk.find("codeSubmit").isVisible());
        Kiosk.press("codeSubmit");

        Kiosk.goTo("TRAdmin");
        Kiosk.goTo("OperatorIdEntry");
        Kiosk.type("keypadPane", "5678");
        Kiosk.press("codeSubmit");
        assertEquals("Kiosk Already Linked to ID", Kiosk.text("completeLbl"));

        Kiosk.goTo("TRAdmin");
        Kiosk.goTo("OperatorIdEntry");
        Kiosk.type("keypadPane", "2468");
        // The switched address makes the link request fail. The finally restores the usual address
        // so the rest of the run reaches the server.
        Main.SERVER_IP = "127.0.0.3";
        try {
            Kiosk.press("codeSubmit");
        } finally {
            Main.SERVER_IP = "127.0.0.2";
        }
        assertEquals("Error Setting ID", Kiosk.text("completeLbl"));
        assertTrue(Kiosk.find("okBtn").isVisible());
    }
}
