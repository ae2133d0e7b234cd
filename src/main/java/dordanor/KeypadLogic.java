/*
 * Keeps three independent digit buffers, for a phone number, a verification code and an SSN. The
 * build methods edit them one key at a time through a shared rule: a single digit is appended
 * while the buffer is below its limit, DELETE removes the last digit, and anything else is
 * ignored. wipeCache empties all three.
 */
package dordanor;

/**
 * The digits typed on an on-screen keypad. Each build method takes the pressed key's text, a
 * digit or "DELETE", and returns what the page shows.
 */
public class KeypadLogic {

    private static final int PHONE_MAX = 11;
    private static final int SSN_MAX = 9;

    private final StringBuilder phoneNumber = new StringBuilder();
    private final StringBuilder verificationCode = new StringBuilder();
    private final StringBuilder ssn = new StringBuilder();

    public void wipeCache() {
        phoneNumber.setLength(0);
        verificationCode.setLength(0);
        ssn.setLength(0);
    }

    /**
     * @return the number as "(555) 123-4567", formatted as far as it is typed
     */
    public String buildPhoneNumber(String key) {
        // Up to eleven digits may be typed. For "5551234567", the seventh and later digits follow
        // the dash, giving "(555) 123-4567"; an eleventh digit would join them.
        apply(phoneNumber, key, PHONE_MAX);
        String d = phoneNumber.toString();
        if (d.isEmpty()) {
            return "";
        } else if (d.length() <= 3) {
            return "(" + d;
        } else if (d.length() <= 6) {
            return "(" + d.substring(0, 3) + ") " + d.substring(3);
        }
        return "(" + d.substring(0, 3) + ") " + d.substring(3, 6) + "-" + d.substring(6);
    }

    public String getUnformattedPhoneNumber() {
        return phoneNumber.toString();
    }

    public String buildVerificationCode(String key) {
        // There is no length limit, so the verification code grows with every digit.
        apply(verificationCode, key, Integer.MAX_VALUE);
        return verificationCode.toString();
    }

    public String getUnformattedVerificationCode() {
        return verificationCode.toString();
    }

    public String buildSSN(String key) {
        apply(ssn, key, SSN_MAX);
        return ssn.toString();
    }

    public String maskString(String s, char mask) {
        return s == null ? "" : String.valueOf(mask).repeat(s.length());
    }

    private static void apply(StringBuilder buffer, String key, int max) {
        // DELETE is matched in any case; on an empty buffer it does nothing.
        if (key.equalsIgnoreCase("DELETE")) {
            if (buffer.length() > 0) {
                buffer.setLength(buffer.length() - 1);
            }
        } else if (key.matches("\\d") && buffer.length() < max) {
            buffer.append(key);
        }
    }
}
