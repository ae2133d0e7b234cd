package dalvavel.component.dispenser;

import dalvavel.Controller;

/**
 * A dispenser's inventory panel on the TRAdmin page: the operator picks a denomination and types
 * a quantity on the page's keypad.
 */
public interface DispenserComponent {

    /**
     * Chooses the denomination that the following keypad digits apply to.
     */
    void setSelectedDenomination(int denomination);

    /**
     * Receives one key's text from the page's keypad.
     */
    void appendToSelectedQuantity(String digit);

    void setParentController(Controller controller);
}
