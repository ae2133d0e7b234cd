package utilities;

import java.util.HashMap;
import java.util.Vector;

/**
 * A page's place in the page flow: the pages it was entered from, newest last, which the back
 * button walks (JavaConnector.goBack).
 */
public class KioskNode {

    /**
     * Returned as is, so callers change it in place; Vector's methods are synchronized.
     */
    private final Vector<String> previousPages = new Vector<>();

    /**
     * The paths map is shared by every node and not read.
     */
    public KioskNode(HashMap<String, String> nodePaths) {
    }

    public Vector<String> getPreviousPages() {
        return previousPages;
    }
}
