/*
 * Checks the rules the crypto customer pages keep: a wrong verification code is refused, the
 * identity the server returns decides the next page, an amount above the basic limit goes to the
 * licence scan, an invalid wallet is refused, a discount code lowers the fee, and a short or
 * failed submit leaves the customer on the same page. Before each test the kiosk is booted on the
 * landing page with BTC chosen in the session. Identities are fetched from the server for a given
 * phone and put in the session directly, so a test can start part way through the flow.
 */
package dalvavel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import main.Main;
import testsupport.Kiosk;
import utilities.FileHandler;
import utilities.Identity;
import utilities.TransactionSize;

class CryptoRulesTest {

    @BeforeEach
    void startPage() throws Exception {
        Kiosk.boot();
        Kiosk.goTo("Landing");
        FileHandler.getCurrentSession().setCrypto("BTC");
    }

    @Test
    void phoneVerificationRefusesAWrongCodeAndRoutesByTheIdentity() throws Exception {
        // This phone's identity routes straight to the wallet scan once the right code is entered.
        enterPhone("5550000003");
        enterCode("5550000003");
        Kiosk.waitForPage("WalletScan", 10000);

        Kiosk.goTo("Landing");
        FileHandler.getCurrentSession().setCrypto("BTC");
        enterPhone("5550000004");
        // A wrong five-digit code; a second later the page must still be the verification page.
        Kiosk.type("phoneVerificationKeypad", "00000");
        Kiosk.press("codeSubmit");
        Thread.sleep(1000);
        Kiosk.waitForPage("PhoneVerification", 1000);

        // Five deletes clear the wrong code from the keypad before the right one is typed.
        for (int i = 0; i < 5; i++) {
            Kiosk.key("phoneVerificationKeypad", "DELETE");
        }
        enterCode("5550000004");
        // This phone's identity routes to the survey instead of the wallet scan.
        Kiosk.waitForPage("EDDSurvey", 10000);

        Kiosk.press("returnBtn");
        Kiosk.waitForPage("Landing", 10000);
        // Setting another identity after leaving the survey must not restart the status polling.
        FileHandler.getCurrentSession().setIdentityObj(new Identity(identityOf("5550000005")));
        // Splitting the log on the request name counts how often the survey status was asked for.
        // The count must not grow over the next six seconds, which shows the polling has stopped.
        int polls = Kiosk.serverLog().split("check_edd_submission_status").length;
        Thread.sleep(6000);
        assertEquals(polls, Kiosk.serverLog().split("check_edd_submission_status").length);
    }

    @Test
    void basicLimitSendsAnAmountAboveTheLimitToTheLicenceScan() throws Exception {
        FileHandler.getCurrentSession().setIdentityObj(new Identity(identityOf("5550000005")));
        Kiosk.goTo("BasicLimit");
        Kiosk.press("over3kBtn");
        Kiosk.waitForPage("LicenseScan", 10000);
        // The choice is kept in the session as the transaction size.
        assertEquals(TransactionSize.Over3k, FileHandler.getCurrentSession().transactionSize);
    }

    @Test
    void anInvalidWalletIsRefusedAndADiscountLowersTheFee() throws Exception {
        FileHandler.getCurrentSession().setIdentityObj(new Identity(identityOf("5550000006")));
        Kiosk.goTo("WalletScan");
        // A scan that is not a wallet keeps the page and shows the refusal message.
        Kiosk.scan("not a wallet");
        Kiosk.waitFor(() -> text("messageLabel").startsWith("Invalid"), 5000);
        assertEquals("Invalid Wallet - try again", text("messageLabel"));

        Kiosk.scan("1BoatSLRHtKNngkdXEeobR76b53LETtpyT");
        Kiosk.waitForPage("BuyTransaction", 10000);
        Kiosk.press("discountCodeButton");
        Kiosk.waitForPage("DiscountCode", 10000);
        Kiosk.onFx(() -> {
            ((TextField) Kiosk.find("codeField")).setText("TEST10");
            return null;
        });
        // The applied message must come back within a second of the press.
        long pressed = System.currentTimeMillis();
        Kiosk.press("codeSubmitBtn");
        assertTrue(System.currentTimeMillis() - pressed < 1000);
        assertEquals("Code Applied - 10% Discount", text("messageLabel"));
        Kiosk.waitForPage("BuyTransaction", 10000);
        Kiosk.insertBill(20);
        // $20 less the $2 minimum fee and 4.5% (5% less the 10% discount) of $20, at $60,000.
        Kiosk.waitFor(() -> text("purchaseDisplay").equals("BTC: 0.00028500"), 10000);
        assertEquals("BTC: 0.00028500", text("purchaseDisplay"));
    }

    @Test
    void customerPagesTakeARetryAndMoveOnOnlyWithWhatTheServerTook() throws Exception {
        Kiosk.goTo("PhoneEntry");
        // Nine digits are not enough, so the first submit must not move on. One more digit makes
        // ten, and the second submit does move on.
        Kiosk.type("phoneEntryKeypad", "555123000");
        Kiosk.press("phoneSubmit");
        Kiosk.type("phoneEntryKeypad", "2");
        Kiosk.press("phoneSubmit");
        Kiosk.waitForPage("PhoneVerification", 10000);

        FileHandler.getCurrentSession().setIdentityObj(new Identity(identityOf("5550000007")));
        Kiosk.goTo("OccupationEntry");
        Kiosk.onFx(() -> {
            ((TextField) Kiosk.find("occupationField")).setText("Nurse");
            return null;
        });
        // The test expects the page to stay on OccupationEntry while the server address is
        // switched. The finally puts the usual address back even if the press throws, so later
        // steps still reach the server.
        Main.SERVER_IP = "127.0.0.3";
        try {
            Kiosk.press("occupationSubmit");
        } finally {
            Main.SERVER_IP = "127.0.0.2";
        }
        Kiosk.waitForPage("OccupationEntry", 1000);

        Kiosk.goTo("SSNEntry");
        // Five SSN digits are refused and the page stays. Four more digits make nine, and that
        // submit goes on to the wallet scan.
        Kiosk.type("ssnEntryKeypad", "12345");
        Kiosk.press("ssnSubmit");
        Thread.sleep(500);
        Kiosk.waitForPage("SSNEntry", 1000);
        Kiosk.type("ssnEntryKeypad", "6789");
        Kiosk.press("ssnSubmit");
        Kiosk.waitForPage("WalletScan", 10000);
    }

    private static void enterPhone(String phone) throws Exception {
        Kiosk.goTo("PhoneEntry");
        Kiosk.type("phoneEntryKeypad", phone);
        Kiosk.press("phoneSubmit");
        Kiosk.waitForPage("PhoneVerification", 10000);
    }

    /** Enters the last code the master server sent to the phone. */
    private static void enterCode(String phone) throws Exception {
        // The loop keeps the last match, so the most recent code sent to that phone is typed. With
        // no match, null is passed to the keypad.
        Matcher sent = Pattern.compile("Verification code for \\(" + phone.substring(0, 3) + "\\) "
                + phone.substring(3, 6) + "-" + phone.substring(6) + ": (\\d{5})").matcher(Kiosk.serverLog());
        String code = null;
        while (sent.find()) {
            code = sent.group(1);
        }
        Kiosk.type("phoneVerificationKeypad", code);
        Kiosk.press("codeSubmit");
    }

    /**
     * Puts the phone in the session before asking the server for its identity, and returns the
     * identity string from the reply.
     */
    private static String identityOf(String phone) {
        FileHandler.getCurrentSession().setPhoneNumber(phone);
        return new dordanor.PhoneEntryLogic(new utilities.ServerConnection()).requestIdentity(phone).getString("identity");
    }

    /**
     * Returns an empty string when the label can't be read, so wait conditions keep polling
     * instead of throwing while a page loads.
     */
    private static String text(String fxid) {
        try {
            return Kiosk.text(fxid);
        } catch (Exception e) {
            return "";
        }
    }
}
