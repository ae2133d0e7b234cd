package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import testsupport.Kiosk;

class OperatorIdRulesTest {

    @Test
    void takesFourDigitsAndRefusesASecondLink() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        Kiosk.goTo("OperatorIdEntry");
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
    }
}
