/*
 * Checks KeypadLogic's phone and SSN builders, which take one key at a time and return the text to
 * show. The same instance keeps the digits from one call to the next within a test.
 */
package dordanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KeypadLogicTest {

    private final KeypadLogic keypad = new KeypadLogic();

    @Test
    void buildsAndDeletesAPhoneNumber() {
        String shown = "";
        // Eleven digits go in, and the eleventh is shown after the 123-4567 group. DELETE removes
        // it, leaving the ten plain digits.
        for (String key : "55512345678".split("")) {
            shown = keypad.buildPhoneNumber(key);
        }
        assertEquals("(555) 123-45678", shown);
        assertEquals("(555) 123-4567", keypad.buildPhoneNumber("DELETE"));
        assertEquals("5551234567", keypad.getUnformattedPhoneNumber());
        // The 9 is dropped because the number holds at most eleven digits, as the loop above
        // shows.
        keypad.buildPhoneNumber("1");
        assertEquals("(555) 123-45671", keypad.buildPhoneNumber("9"));
    }

    @Test
    void buildsAnSsnOfNineDigitsShownMasked() {
        String ssn = "";
        // Ten digits go in but only nine are kept. Lower- and upper-case delete both remove the
        // last digit, and an unknown key such as x leaves the text as it is. After wipeCache,
        // DELETE on the empty text gives empty text.
        for (String key : "1234567890".split("")) {
            ssn = keypad.buildSSN(key);
        }
        assertEquals("123456789", ssn);
        assertEquals("12345678", keypad.buildSSN("delete"));
        assertEquals("XXXXXXXX", keypad.maskString(keypad.buildSSN("x"), 'X'));
        keypad.wipeCache();
        assertEquals("", keypad.buildSSN("DELETE"));
    }
}
