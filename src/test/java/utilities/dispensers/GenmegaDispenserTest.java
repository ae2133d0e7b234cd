/*
 * Checks the dispenser's behaviour while the test holds UDP port 9999 on localhost: a single
 * dispense must report ERROR with no bills paid.
 */
package utilities.dispensers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import testsupport.Kiosk;

class GenmegaDispenserTest {

    @Test
    void dispensesNothingWhenItCannotHearTheResult() throws Exception {
        Kiosk.startServers();
        GenmegaDispenser dispenser = new GenmegaDispenser();
        // The log length taken here marks where this test's server output begins, so only later
        // output is searched for the cassette update line.
        int printed = Kiosk.serverLog().length();
        try (DatagramSocket busy = new DatagramSocket(new InetSocketAddress(InetAddress.getByName("localhost"), 9999))) {
            DispenseResult single = dispenser.dispense(1, 2);
            assertEquals(0, single.getBillsDispensed());
            assertEquals(DispenseResult.Status.ERROR, single.getStatus());
            // Even so, optimizedDispense returns as many entries as the three cassettes in the
            // request.
            assertEquals(3, dispenser.optimizedDispense(new int[]{1, 0, 0}).size());
        }
        assertFalse(Kiosk.serverLog().substring(printed).contains("Genmega cassettes now"));
    }
}
