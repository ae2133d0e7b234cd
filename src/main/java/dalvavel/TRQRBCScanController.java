package dalvavel;

import utilities.KioskNode;
import utilities.ServerConnection;
import utilities.WindowProperties;

/**
 * Ticket scanning with the barcode scanner: the ticket start page's work on a page of its own.
 */
public class TRQRBCScanController extends TRLandingController {

    public TRQRBCScanController(String pageID, WindowProperties wp, ServerConnection sc, KioskNode kn) {
        // The same connection serves as both servers, and the poll rates are 0. Codes come through
        // the inherited readCode from the barcode scanner.
        super(pageID, wp, sc, sc, kn, 0, 0);
    }
}
