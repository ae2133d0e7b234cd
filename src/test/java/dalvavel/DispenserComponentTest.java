/*
 * Loads the F53 dispenser component from its FXML on the JavaFX thread. It checks that keypad
 * input reaches a cassette only after that cassette's button is pressed, and that the cassette
 * label then shows the chosen denomination and quantity.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

import dalvavel.component.dispenser.F53DispenserComponentController;
import testsupport.Kiosk;

class DispenserComponentTest {

    @Test
    void takesKeysOnlyForAChosenCassetteAndShowsTheChosenBill() throws Exception {
        Kiosk.boot();
        Kiosk.onFx(() -> {
            F53DispenserComponentController component = new F53DispenserComponentController();
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/component/F53DispenserComponentController.fxml"));
            loader.setRoot(component);
            loader.setController(component);
            loader.load();
            // Gives the component a scene, as it has when shown on a page.
            new Scene(component);
            Label cassette2 = (Label) component.lookup("#cassLabel2");

            // No cassette is chosen yet, so the digit and the denomination must leave cassette 2's
            // label empty.
            component.appendToSelectedQuantity("7");
            component.setSelectedDenomination(50);
            assertEquals("", cassette2.getText());

            ((javafx.scene.control.Button) component.lookup("#cassButton2")).fire();
            component.appendToSelectedQuantity("DELETE");
            component.setSelectedDenomination(50);
            component.appendToSelectedQuantity("1");
            component.appendToSelectedQuantity("2");
            // The two digits make 12, and the lower-case delete removes the 2, leaving $50 x 1.
            component.appendToSelectedQuantity("delete");
            assertEquals("$50 x 1", cassette2.getText());
            return null;
        });
    }
}
