package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import dordanor.TRAdminLogic;
import testsupport.Kiosk;

class JavaConnectorRulesTest {

    @Test
    void aBillCanBeHandedBackAndAcceptBillGivesUpAfterAMinute() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("TRAdmin");
        JavaConnector bridge = new JavaConnector();
        assertTrue(bridge.enableAcceptor());
        Kiosk.insertBill(5);

        assertEquals(5, bridge.acceptBill());
        assertTrue(bridge.billInEscrow());
        assertTrue(bridge.spitOutBill());
        assertFalse(bridge.billInEscrow());
        assertFalse(bridge.stackBill());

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
        int before = new TRAdminLogic(null).getDispenserInventory().sum();

        assertEquals(0, bridge.dispense(1000000));
        assertEquals(before, new TRAdminLogic(null).getDispenserInventory().sum());
    }
}
