package dordanor;

import javafx.scene.Node;
import javafx.scene.effect.DropShadow;

/**
 * Decorates page elements in place and hands the same node back.
 */
public class ElementLogic {

    public Node addShadow(Node node) {
        // Blur radius 10, offset 4 px downward, black at 40% opacity.
        node.setEffect(new DropShadow(10, 0, 4, javafx.scene.paint.Color.rgb(0, 0, 0, 0.4)));
        return node;
    }

    public Node addOutline(Node node) {
        // Appended to the existing inline style, so earlier rules are kept.
        node.setStyle(node.getStyle() + "-fx-border-color: #2b2b2b; -fx-border-width: 2; -fx-border-radius: 6;");
        return node;
    }
}
