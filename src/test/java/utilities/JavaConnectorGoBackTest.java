/*
 * Checks JavaConnector.goBack, which sets the destination of the connector's parent page from that
 * page's history.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

import dalvavel.Controller;
import dalvavel.OutOfOrderController;

class JavaConnectorGoBackTest {

    private final KioskNode node = new KioskNode(new HashMap<>());
    private final Controller page = new OutOfOrderController("OutOfOrder", new WindowProperties(800, 600), null, node);
    private final JavaConnector connector = new JavaConnector();

    @Test
    void goesBackToTheLastPageSkippingTheWebView() {
        // The history runs oldest first. The WebViewTest entry at the end is skipped, and each
        // goBack then takes the next most recent page: TRAdmin, Landing, then TRAdmin.
        node.getPreviousPages().addAll(java.util.List.of("TRAdmin", "Landing", "TRAdmin", "WebViewTest"));
        connector.parentController = page;

        connector.goBack();
        assertEquals("TRAdmin", page.getDestination());
        connector.goBack();
        assertEquals("Landing", page.getDestination());
        connector.goBack();
        assertEquals("TRAdmin", page.getDestination());
    }

    @Test
    void withNoPreviousPageGoesToTheTicketStartPage() {
        // With an empty history the destination becomes TRLanding.
        connector.parentController = page;
        connector.goBack();
        assertEquals("TRLanding", page.getDestination());
    }
}
