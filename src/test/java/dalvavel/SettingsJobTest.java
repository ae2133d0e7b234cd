/*
 * Runs the settings jobs reached from the admin page: renaming the machine, linking an operator,
 * toggling payout rounding and bill size choice, saving a hardware change, calibrating an F53
 * cassette, setting the clock, hiding the test dispense and checking for updates. Each test boots
 * the kiosk and opens the settings page first. Results are checked against the server log, the
 * config, the session's server requests or the dialogs the page opened.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.event.Event;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import testsupport.Kiosk;
import utilities.APIClient;
import utilities.ConfigManager;
import utilities.FileHandler;

class SettingsJobTest {

    @BeforeEach
    void openSettings() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        Kiosk.press("settingsBtn");
        Kiosk.waitForPage("TRSettings", 10000);
    }

    @Test
    void renamesTheMachineAndLinksItToAnOperator() throws Exception {
        Kiosk.press("setNameBtn");
        Kiosk.waitForPage("TRSetName", 10000);
        Kiosk.onFx(() -> {
            ((TextField) Kiosk.find("NewNameField")).setText("Front Door Kiosk");
            return null;
        });
        Kiosk.press("setNameBtn");
        assertEquals("Success", Kiosk.text("SetNameStatus"));
        // The new name is read back through the API client, so it must have reached the server.
        assertEquals("Front Door Kiosk", new APIClient().getMachinePrettyName());

        Kiosk.press("operatorPinBtn");
        Kiosk.waitForPage("OperatorIdEntry", 10000);
        // 0000 is refused as an invalid operator ID.
        Kiosk.type("keypadPane", "0000");
        Kiosk.press("codeSubmit");
        assertEquals("Invalid Operator ID", Kiosk.text("completeLbl"));

        Kiosk.goTo("TRAdmin");
        Kiosk.goTo("OperatorIdEntry");
        Kiosk.type("keypadPane", "4321");
        Kiosk.press("codeSubmit");
        // A valid ID sends a link request naming this machine.
        assertTrue(Kiosk.serverLog().contains("v9/other/link_machine {\"machine_id\":\"KIOSK-0001\""));
    }

    @Test
    void turnsPayoutRoundingAndBillSizeChoiceOnAndOff() throws Exception {
        Kiosk.press("advancedSettingsButton");
        Kiosk.waitForPage("AdvancedSettings", 10000);
        // Reads the current rounding setting, so each press can be checked as a flip from it; two
        // presses bring it back.
        boolean rounding = FileHandler.getCurrentSession().requestGetPayoutRounding().getString("Status").equals("true");
        Kiosk.press("payoutRoundingRadio");
        assertEquals(String.valueOf(!rounding), FileHandler.getCurrentSession().requestGetPayoutRounding().getString("Status"));
        Kiosk.press("payoutRoundingRadio");
        assertEquals(String.valueOf(rounding), FileHandler.getCurrentSession().requestGetPayoutRounding().getString("Status"));

        // Bill size choice is expected to start off, so the first press turns it on and the second
        // turns it off.
        Kiosk.press("billSizeRadio");
        assertEquals("true", FileHandler.getCurrentSession().requestGetBillSizeChoice().getString("Status"));
        Kiosk.press("billSizeRadio");
        assertEquals("false", FileHandler.getCurrentSession().requestGetBillSizeChoice().getString("Status"));
    }

    @Test
    void savesAHardwareChangeToTheConfig() throws Exception {
        Kiosk.press("hardwareConfigButton");
        Kiosk.waitForPage("HardwareConfig", 10000);
        Kiosk.onFx(() -> {
            ((ComboBox<String>) Kiosk.find("paperSizeMenu")).setValue("2 1/4 in (58mm)");
            return null;
        });
        Kiosk.press("saveButton");
        Kiosk.waitForPage("TRSettings", 10000);
        assertEquals(58, ConfigManager.getPrinter().getPaperWidthMM());
    }

    @Test
    void measuresTheBillsOfAnF53Cassette() throws Exception {
        Kiosk.press("dispenserSettingsButton");
        Kiosk.waitForPage("F53Calibration", 10000);
        Thread.sleep(500);
        // Clears any dialog left from opening the page, so only the calibration result is returned
        // below.
        Kiosk.closeDialogs();
        Kiosk.press("calibrateButton1");
        // The pause lets the calibration dialog open before the dialogs are collected.
        Thread.sleep(500);
        assertEquals(java.util.List.of("Use New Values?: Calibration has found an average bill length of 154 and thickness of 13"
                + " for Cassette 1. Do you want to use these values?"), Kiosk.closeDialogs());
    }

    @Test
    void aClockThatWasNotSetIsNotReportedAsSet() throws Exception {
        Kiosk.press("timeBtn");
        Kiosk.waitForPage("TRSetTime", 10000);
        // Pressing set without choosing a time reports that nothing was set.
        Kiosk.press("setBtn");
        assertEquals("Date & Time Not Set", Kiosk.text("headerLabel"));
    }

    @Test
    void theInnerButtonDoesNotBringBackARemovedTestDispense() throws Exception {
        // Turning the test dispense off and then reopening the page rebuilds the page without the
        // test button.
        ConfigManager.setTestDispenserAllowed(false);
        Kiosk.press("returnBtn");
        Kiosk.waitForPage("TRAdmin", 10000);
        Kiosk.press("settingsBtn");
        Kiosk.waitForPage("TRSettings", 10000);
        Kiosk.onFx(() -> {
            // An Enter press on the scene must not make the hidden test button visible again.
            Event.fireEvent(Kiosk.find("testBtn").getScene(), new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return null;
        });
        assertFalse(Kiosk.onFx(() -> Kiosk.find("testBtn").isVisible()));
    }

    @Test
    void checksForAnUpdateThatTheServerSaysThereIsNot() throws Exception {
        Kiosk.press("updateBtn");
        // Waits until the update reply is in the server log. It then checks that the request named
        // this machine and that the dialog said the kiosk is up to date.
        Kiosk.waitFor(() -> Kiosk.serverLog().contains("\"force_update\":true"), 10000);
        assertTrue(Kiosk.serverLog().contains("v9/atm/check_update {\"machine_id\":\"KIOSK-0001\""));
        Thread.sleep(500);
        assertTrue(Kiosk.closeDialogs().stream().anyMatch(text -> text.startsWith("Kiosk Fully Updated")));
    }
}
