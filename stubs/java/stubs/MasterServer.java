/*
 * Stand-in for the master server, which commands many kiosks: it is not rebuilt, only answered
 * from the request, on $SERVER_IP:8000 (127.0.0.2 by default). Prices, fees, discount codes, the
 * support number, the terms and the identities' limits come from stubs/master-data.json: a new
 * phone number gets "new_identity", the numbers under "known_identities" theirs, and an
 * identity's survey counts as submitted when its known data holds "EDD". It prints each
 * verification code it "sends" and checks it, gives a transaction id per request, and prints each
 * withdraw. It always answers that no update is available and never registers a machine.
 *
 * Usage: MasterServer [data file]
 */
package stubs;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class MasterServer {

    private final JsonObject data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> phones = new HashMap<>();
    private final Map<String, Set<String>> identityData = new HashMap<>();
    private final Map<String, String> prettyNames = new HashMap<>();
    private final Set<String> linkedMachines = new HashSet<>();

    MasterServer(JsonObject data) {
        this.data = data;
    }

    public static void main(String[] args) throws IOException {
        Path file = Path.of(args.length > 0 ? args[0] : "stubs/master-data.json");
        MasterServer master = new MasterServer(Json.createReader(new StringReader(Files.readString(file))).readObject());
        String host = System.getenv().getOrDefault("SERVER_IP", "127.0.0.2");
        JsonHttp.serve(host, 8000, master::handle);
        System.out.println("Master server stand-in on " + host + ":8000");
    }

    synchronized JsonObject handle(String path, JsonObject body) {
        String identity = body.getString("identity_id", "");
        String phone = body.getString("phone_number", "");
        String machine = body.getString("machine_id", "");
        JsonObjectBuilder ok = Json.createObjectBuilder().add("success", true);
        switch (path.replaceAll("\\?.*", "")) {
            case "v9/atm/phone_validation":
                return ok.add("valid", digits(phone).length() >= 10).build();
            case "v9/atm/twilio_verify_send":
                String code = String.format("%05d", random.nextInt(100000));
                codes.put(digits(phone), code);
                System.out.println("Verification code for " + phone + ": " + code);
                return ok.build();
            case "v9/atm/twilio_verify_check":
                return ok.add("code_valid", body.getString("code", "").equals(codes.get(digits(phone)))).build();
            case "v9/atm/identity":
                String id = "ID" + sha256(digits(phone)).substring(0, 12);
                if (phones.put(id, phone) == null && known(id) != null) {
                    known(id).getJsonArray("data").getValuesAs(javax.json.JsonString.class)
                            .forEach(point -> store(id, point.getString(), true));
                }
                return ok.add("identity", id).build();
            case "v9/atm/get_account_tier":
                JsonObject limits = known(identity) != null ? known(identity) : data.getJsonObject("new_identity");
                return ok.add("tier", limits.getInt("tier")).add("daily_limit_buy", limits.getInt("daily_limit_buy"))
                        .add("edd_required", limits.getBoolean("edd_required"))
                        .add("phone_number", phones.getOrDefault(identity, "")).build();
            case "v9/atm/check_identity_data":
                return ok.add("exists", identityData.getOrDefault(identity, Set.of()).contains(body.getString("data_point", ""))).build();
            case "v9/atm/set_name":
                return store(identity, "Name", !body.getString("first_name", "").isBlank());
            case "v9/atm/set_ssn":
                return store(identity, "SSN", !body.getString("ssn", "").isBlank());
            case "v9/atm/set_occupation":
                return store(identity, "Occupation", !body.getString("occupation", "").isBlank());
            case "v9/atm/raw_barcode_scan":
                return store(identity, "DL", body.getString("barcode_string", "").contains("ANSI"));
            case "v9/atm/check_edd_submission_status":
                return ok.add("edd_form_submitted", identityData.getOrDefault(identity, Set.of()).contains("EDD")).build();
            case "v9/atm/new_txid":
                return ok.add("txid", UUID.randomUUID().toString()).build();
            case "v9/atm/price_oracle":
                return ok.add("prices", data.getJsonObject("prices")).build();
            case "v9/atm/transaction_config":
                JsonObjectBuilder config = Json.createObjectBuilder();
                data.getJsonObject("prices").keySet().forEach(coin -> config.add(coin, data.getJsonObject("fees")));
                return ok.add("transaction_configuration", config).build();
            case "v9/atm/wallet_validation":
                return ok.add("valid", body.getString("wallet_address", "").matches("[A-Za-z0-9]{26,95}")).build();
            case "v9/atm/check_discount_code":
                JsonObject discounts = data.getJsonObject("discount_codes");
                String discount = body.getString("discount_code", "").toUpperCase();
                return discounts.containsKey(discount)
                        ? ok.add("valid", true).add("discount_percent", discounts.getJsonNumber(discount)).build()
                        : ok.add("valid", false).build();
            case "v9/atm/withdraw":
                boolean sent = !body.getString("wallet_address", "").isBlank() && body.containsKey("crypto_purchased");
                System.out.println("Withdraw " + body.get("crypto_purchased") + " " + body.get("crypto") + " for $"
                        + body.get("fiat_entered") + " to " + body.get("wallet_address") + ": " + (sent ? "sent" : "refused"));
                return Json.createObjectBuilder().add("success", sent).build();
            case "v9/security/acquire_api_secret":
                return ok.add("secret_issued", true).add("secret", secretFor(body.getString("identifier", ""))).build();
            case "v9/security/test_api_secret":
                return Json.createObjectBuilder().add("success", secretFor(machine).equals(body.getString("secret", ""))).build();
            case "v9/security/register_machine":
                return Json.createObjectBuilder().add("success", false).add("error", "Registration is not available").build();
            case "v9/other/get_machine_pretty_name":
                return ok.add("pretty_name", prettyNames.getOrDefault(machine,
                        "Kiosk " + machine.substring(Math.max(0, machine.length() - 5)))).build();
            case "v9/other/set_machine_pretty_name":
                prettyNames.put(machine, body.getString("pretty_name", ""));
                return ok.build();
            case "v9/other/link_machine":
                if (body.getString("operator_id", "").equals("0000")) {
                    return Json.createObjectBuilder().add("success", false).add("error", "Pin does not exist").build();
                } else if (!linkedMachines.add(machine)) {
                    return Json.createObjectBuilder().add("success", false).add("error", "Machine already registered").build();
                }
                return ok.build();
            case "v9/other/get_support_phone_number":
                return ok.add("phone", data.getString("support_phone")).build();
            case "atm/legal_docs":
                return ok.add("terms", data.getString("terms")).build();
            case "v9/atm/check_update":
                return ok.add("update_available", false).add("version", "").build();
            case "v9/tr/activate_incomm_card":
                return ok.add("transaction_id", UUID.randomUUID().toString()).add("amount", body.getString("amount", "")).build();
            case "tr/reset_dispenser_inventory":
                return Json.createObjectBuilder().add("Status", "Success").build();
            default:
                return path.startsWith("v9/") || path.startsWith("atm/") ? ok.build() : null;
        }
    }

    private JsonObject store(String identity, String dataPoint, boolean valid) {
        if (valid) {
            identityData.computeIfAbsent(identity, k -> new HashSet<>()).add(dataPoint);
        }
        return Json.createObjectBuilder().add("success", valid).build();
    }

    /**
     * The limits master-data.json gives this identity's phone number, if any.
     */
    private JsonObject known(String identity) {
        return data.getJsonObject("known_identities").getJsonObject(digits(phones.getOrDefault(identity, "")));
    }

    private static String digits(String phone) {
        return phone.replaceAll("\\D", "");
    }

    private static String secretFor(String machine) {
        return sha256("stand-in secret:" + machine).substring(0, 32);
    }

    private static String sha256(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
