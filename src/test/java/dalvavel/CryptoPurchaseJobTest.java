/*
 * Drives one whole crypto purchase through the kiosk pages, from picking a coin on the landing
 * page to the completed transaction, and checks the withdrawal the server logs. Each step waits
 * for the next page by name before touching its controls, so the pages must come in the order
 * Landing, TOS, PhoneEntry, PhoneVerification, NameEntry, BasicLimit, WalletScan, BuyTransaction
 * and TransactionComplete. The verification code is read from the server log rather than typed
 * from a fixed value.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;

import testsupport.Kiosk;

class CryptoPurchaseJobTest {

    @Test
    void aNewCustomerBuysBitcoinWithTwoBills() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("Landing");

        Kiosk.onFx(() -> {
            // The second child of the options container is taken as the bitcoin option, and its
            // first child is the button that picks it.
            Pane btc = (Pane) ((Pane) Kiosk.find("cryptoOptionsContainer")).getChildren().get(1);
            ((Button) btc.getChildren().get(0)).fire();
            return null;
        });
        Kiosk.waitForPage("TOS", 10000);
        Kiosk.press("acceptBtn");

        Kiosk.waitForPage("PhoneEntry", 10000);
        Kiosk.type("phoneEntryKeypad", "5551230001");
        Kiosk.press("phoneSubmit");

        Kiosk.waitForPage("PhoneVerification", 10000);
        // The phone is matched in its formatted form, and the five-digit code is captured as group
        // 1.
        Matcher sent = Pattern.compile("Verification code for \\(555\\) 123-0001: (\\d{5})").matcher(Kiosk.serverLog());
        assertTrue(sent.find());
        Kiosk.type("phoneVerificationKeypad", sent.group(1));
        Kiosk.press("codeSubmit");

        Kiosk.waitForPage("NameEntry", 10000);
        Kiosk.onFx(() -> {
            ((TextField) Kiosk.find("fnField")).setText("Ada");
            ((TextField) Kiosk.find("lnField")).setText("Lovelace");
            return null;
        });
        Kiosk.press("nameSubmit");

        Kiosk.waitForPage("BasicLimit", 10000);
        Kiosk.press("under3kBtn");

        Kiosk.waitForPage("WalletScan", 10000);
        Kiosk.scan("bitcoin:1BoatSLRHtKNngkdXEeobR76b53LETtpyT?amount=0");

        Kiosk.waitForPage("BuyTransaction", 10000);
        Kiosk.insertBill(20);
        Kiosk.insertBill(10);
        // Waits until both bills show as $30.00 before completing, so the purchase is not pressed
        // on a partial amount.
        Kiosk.waitFor(() -> {
            try {
                return Kiosk.text("amountInsertedDisplay").equals("$30.00");
            } catch (Exception e) {
                return false;
            }
        }, 10000);
        Kiosk.press("completePurchaseButton");
        Kiosk.press("completePurchaseButton");

        Kiosk.waitForPage("TransactionComplete", 10000);
        // $30 less the $2 minimum fee and 5% of $30, at $60,000 a bitcoin.
        assertTrue(Kiosk.serverLog().contains("Withdraw \"0.00044167\" \"BTC\" for $30 to \"1BoatSLRHtKNngkdXEeobR76b53LETtpyT\": sent"),
                Kiosk.serverLog());
    }
}
