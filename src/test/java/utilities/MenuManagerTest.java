/*
 * Checks MenuManager's page switching with two controllers on a new stage. Moving forward records
 * the page left behind in the new page's history. Pressing the return button sets a destination,
 * and loading it as a return takes that entry off the history. An unknown page name throws and
 * keeps the current page loaded. The config and the FX toolkit are set up once for the class.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import dalvavel.Controller;
import dalvavel.InputRangeController;
import dalvavel.OutOfOrderController;
import testsupport.Kiosk;

class MenuManagerTest {

    /**
     * The config must be in place and the FX toolkit running before any controller or stage is
     * made.
     */
    @BeforeAll
    static void fx() throws Exception {
        Kiosk.useStubConfig();
        Kiosk.startFx();
    }

    @Test
    void movesToAPageAndBackThroughItsBackButton() throws Exception {
        Controller outOfOrder = new OutOfOrderController("OutOfOrder", Kiosk.WINDOW, null, Kiosk.node());
        Controller inputRange = new InputRangeController("InputRange", Kiosk.WINDOW, null, Kiosk.node());
        // Each controller gets its own KioskNode. The manager is given the map of page names to
        // controllers, with OutOfOrder as the start page.
        HashMap<String, Controller> flow = new HashMap<>();
        flow.put("OutOfOrder", outOfOrder);
        flow.put("InputRange", inputRange);
        // A Stage must be made on the FX thread, so it is built through onFx.
        Stage stage = Kiosk.onFx(Stage::new);
        MenuManager manager = new MenuManager(flow, stage, "OutOfOrder");

        manager.loadPage("OutOfOrder", false, false);
        manager.loadPage("InputRange", false, false);
        assertSame(inputRange, manager.getActiveController());
        // Going from OutOfOrder to InputRange puts OutOfOrder in InputRange's history.
        assertEquals(List.of("OutOfOrder"), inputRange.getKioskNode().getPreviousPages());

        // The return button is fired on the FX thread, and it sets InputRange's destination from
        // its history.
        Kiosk.onFx(() -> {
            ((Button) stage.getScene().lookup("#returnBtn")).fire();
            return null;
        });
        assertEquals("OutOfOrder", inputRange.getDestination());
        // Passing isReturning as the second argument loads the page as a return, so nothing is
        // added and both histories end up empty.
        manager.loadPage(inputRange.getDestination(), inputRange.isReturning(), false);

        assertEquals("OutOfOrder", manager.getLoadedFXML());
        assertEquals(List.of(), outOfOrder.getKioskNode().getPreviousPages());
        assertEquals(List.of(), inputRange.getKioskNode().getPreviousPages());
    }

    @Test
    void anUnknownPageKeepsTheCurrentOne() throws Exception {
        Controller outOfOrder = new OutOfOrderController("OutOfOrder", Kiosk.WINDOW, null, Kiosk.node());
        HashMap<String, Controller> flow = new HashMap<>();
        flow.put("OutOfOrder", outOfOrder);
        MenuManager manager = new MenuManager(flow, Kiosk.onFx(Stage::new), "OutOfOrder");
        manager.loadPage("OutOfOrder", false, false);
        outOfOrder.setDestination("Nowhere");

        // Loading an unknown page throws. The loaded page stays OutOfOrder, and its pending
        // destination is cleared to null.
        assertThrows(Exception.class, () -> manager.loadPage("Nowhere", false, false));
        assertEquals("OutOfOrder", manager.getLoadedFXML());
        assertNull(outOfOrder.getDestination());
    }

}
