/*
 * Stand-in for the local ticket-management server (TMS) on 127.0.0.1:8000: a small working
 * replacement that keeps tickets, paired game serials, the dispenser inventory, periods and
 * events, its settings and the PIN in a JSON state file (default stubs/tms-state.json).
 *
 * Usage: TicketServer [state file]. Besides the kiosk's endpoints it takes
 * POST /stub/add_ticket {"Code", "Serial", "Type", "Value"} to add a ticket: a "pulltab" is worth
 * its Value, any other type what its code says (digits 1 to 6, as the kiosk reads it).
 */
package stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class TicketServer {

    static class Ticket {
        String type;
        int value;
        String serial;
        boolean redeemed;
    }

    static class State {
        boolean billsizechoice, payoutrounding, scanhere, denomlock;
        String pin = "1234";
        int period = 1;
        List<String> serials = new ArrayList<>();
        List<int[]> cassettes = new ArrayList<>(List.of(new int[]{1, 100, 0}, new int[]{5, 100, 0}, new int[]{20, 100, 0}));
        Map<String, Ticket> tickets = new LinkedHashMap<>();
        List<String> events = new ArrayList<>();
        int[] rejectedBills = new int[3];
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path file;
    private State state;

    TicketServer(Path file) throws IOException {
        this.file = file;
        state = Files.exists(file) ? GSON.fromJson(Files.readString(file), State.class) : new State();
    }

    public static void main(String[] args) throws IOException {
        TicketServer tms = new TicketServer(Path.of(args.length > 0 ? args[0] : "stubs/tms-state.json"));
        JsonHttp.serve("127.0.0.1", 8000, tms::handle);
        System.out.println("Ticket server stand-in on 127.0.0.1:8000");
    }

    synchronized JsonObject handle(String path, JsonObject body) {
        JsonObject res = answer(path, body);
        try {
            Files.writeString(file, GSON.toJson(state));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return res;
    }

    private JsonObject answer(String path, JsonObject body) {
        String serial = body.getString("Serial", "");
        if (path.matches("tr/(enable|disable)_\\w+")) {
            boolean on = path.startsWith("tr/enable");
            switch (path.substring(path.indexOf('_') + 1)) {
                case "billsizechoice" -> state.billsizechoice = on;
                case "payoutrounding" -> state.payoutrounding = on;
                case "scanhere" -> state.scanhere = on;
                case "denomlock" -> state.denomlock = on;
                default -> {
                    return null;
                }
            }
            return status("Success");
        }
        switch (path) {
            case "tr/get_stealthmode":
                return status("false");
            case "tr/get_billsizechoice":
                return status(String.valueOf(state.billsizechoice));
            case "tr/get_payoutrounding":
                return status(String.valueOf(state.payoutrounding));
            case "tr/get_scanhere":
                return status(String.valueOf(state.scanhere));
            case "tr/get_pin":
                return Json.createObjectBuilder().add("PIN", state.pin).build();
            case "tr/get_version":
                return Json.createObjectBuilder().add("Version", "stand-in").build();
            case "tr/get_serials":
                return Json.createObjectBuilder().add("Status", "Success").add("Serials", Json.createArrayBuilder(state.serials)).build();
            case "tr/bind_serial":
                if (serial.isBlank()) {
                    return status("ERROR: no serial");
                }
                if (!state.serials.contains(serial)) {
                    state.serials.add(serial);
                }
                return status("Success");
            case "tr/unbind_serial":
                return status(state.serials.remove(serial) ? "Success" : "ERROR: serial not paired");
            case "tr/overwrite_serial":
                state.serials = new ArrayList<>(List.of(serial));
                return status("Success");
            case "tr/wipe_serials":
                state.serials.clear();
                return status("Success");
            case "tr/get_dispenser_inventory":
                return inventory();
            case "tr/set_dispenser_inventory":
                List<JsonObject> rows = body.getJsonArray("Inventory").getValuesAs(JsonObject.class);
                for (int i = 0; i < rows.size(); i++) {
                    if (i >= state.cassettes.size()) {
                        state.cassettes.add(new int[3]);
                    }
                    int[] cassette = state.cassettes.get(i);
                    if (rows.get(i).getInt("Denomination") != 0) {
                        cassette[0] = rows.get(i).getInt("Denomination");
                    }
                    cassette[1] += rows.get(i).getInt("Quantity");
                }
                return status("Success");
            case "tr/reset_dispenser_inventory":
                for (int[] cassette : state.cassettes) {
                    cassette[2] = cassette[1];
                    cassette[1] = 0;
                }
                return status("Success");
            case "tr/validate_code":
                return validate(body.getString("Code", ""));
            case "tr/finish_code":
                Ticket ticket = state.tickets.get(body.getString("Code", ""));
                if (ticket == null) {
                    return status("ERROR: unknown code");
                }
                ticket.redeemed = true;
                return status("Success");
            case "tr/log_event":
                JsonObjectBuilder event = Json.createObjectBuilder(body).remove("ERROR")
                        .add("ID", state.events.size() + 1).add("Time", LocalDateTime.now().toString())
                        .add("Period", state.period);
                JsonObject logged = event.build();
                state.events.add(logged.toString());
                return Json.createObjectBuilder().add("Status", "Success").add("Event", logged).build();
            case "tr/get_all_events":
                return events(0);
            case "tr/get_period_events":
                int period = body.getInt("Period", 0) == 0 ? state.period : body.getInt("Period");
                return Json.createObjectBuilder(events(period)).add("Period", period).add("Current Period", state.period).build();
            case "new_period":
            case "tr/new_period":
                state.period++;
                return Json.createObjectBuilder().add("Status", "Success").add("Period", state.period).build();
            case "tr/set_rejected_bills":
                state.rejectedBills = body.getJsonArray("Rejected Bills").getValuesAs(javax.json.JsonNumber.class)
                        .stream().mapToInt(javax.json.JsonNumber::intValue).toArray();
                return status("Success");
            case "tr/get_rejected_bills":
                return Json.createObjectBuilder().add("Rejected Bills", Json.createArrayBuilder(
                        java.util.Arrays.stream(state.rejectedBills).boxed().toList())).build();
            case "tr/reset_database":
                String pin = state.pin;
                state = new State();
                state.pin = pin;
                return status("Success");
            case "v9/tr/upload_tr_events":
                return Json.createObjectBuilder().add("success", true).build();
            case "stub/add_ticket":
                Ticket added = new Ticket();
                added.type = body.getString("Type", "ticket");
                added.value = body.getInt("Value", 0);
                added.serial = serial;
                state.tickets.put(body.getString("Code"), added);
                return status("Success");
            default:
                return null;
        }
    }

    private JsonObject validate(String code) {
        Ticket ticket = state.tickets.get(code);
        if (state.serials.isEmpty() || (ticket != null && !state.serials.contains(ticket.serial))) {
            return Json.createObjectBuilder().add("Valid", "Invalid Code - Not Paired").build();
        } else if (ticket == null) {
            return Json.createObjectBuilder().add("Valid", "Invalid Code").build();
        } else if (ticket.redeemed) {
            return Json.createObjectBuilder().add("Valid", "Invalid Code - Already Redeemed").build();
        }
        JsonObjectBuilder valid = Json.createObjectBuilder().add("Valid", "True").add("Code Type", ticket.type);
        return ticket.type.equals("pulltab") ? valid.add("Pulltab Value", ticket.value).build() : valid.build();
    }

    private JsonObject inventory() {
        JsonArrayBuilder rows = Json.createArrayBuilder();
        for (int[] cassette : state.cassettes) {
            rows.add(Json.createObjectBuilder().add("Denomination", cassette[0]).add("Quantity", cassette[1])
                    .add("PrevQuantity", cassette[2]));
        }
        return Json.createObjectBuilder().add("Status", "Success").add("Inventory", rows).build();
    }

    /**
     * The events of the period, or of every period for 0.
     */
    private JsonObject events(int period) {
        JsonArrayBuilder list = Json.createArrayBuilder();
        for (String text : state.events) {
            JsonObject event = Json.createReader(new java.io.StringReader(text)).readObject();
            if (period == 0 || event.getInt("Period") == period) {
                list.add(event);
            }
        }
        return Json.createObjectBuilder().add("Status", "Success").add("Events", list).build();
    }

    private static JsonObject status(String status) {
        return Json.createObjectBuilder().add("Status", status).build();
    }
}
