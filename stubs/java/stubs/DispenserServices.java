/*
 * Stand-ins for the dispenser devices' local services, each a plain stand-in of the device that
 * gives what it is asked from simulated cassettes (100 bills each unless given) and prints it:
 * Diddyware on 6969, the Puloon 2-cassette "Gopher" service on 8081, the Puloon 4-cassette
 * service on 8084, and the Genmega devd on 9003, which sends its result by UDP to localhost:9999.
 *
 * Usage: DispenserServices [bills per cassette]
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonNumber;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

public class DispenserServices {

    private final int[] diddyware;
    private final int[] gopher;
    private final int[] puloon;
    private final int[] genmega;

    DispenserServices(int bills) {
        diddyware = filled(3, bills);
        gopher = filled(2, bills);
        puloon = filled(4, bills);
        genmega = filled(3, bills);
    }

    public static void main(String[] args) throws IOException {
        DispenserServices services = new DispenserServices(args.length > 0 ? Integer.parseInt(args[0]) : 100);
        JsonHttp.serve("127.0.0.1", 6969, services::diddyware);
        JsonHttp.serve("127.0.0.1", 8081, services::gopher);
        JsonHttp.serve("127.0.0.1", 8084, services::puloon);
        JsonHttp.serve("127.0.0.1", 9003, services::genmega);
        System.out.println("Dispenser service stand-ins on 6969, 8081, 8084 and 9003");
    }

    synchronized JsonObject diddyware(String path, JsonObject body) {
        if (path.equals("dispense")) {
            JsonArrayBuilder results = Json.createArrayBuilder();
            List<JsonNumber> asked = body.getJsonArray("cassettes").getValuesAs(JsonNumber.class);
            for (int i = 0; i < diddyware.length; i++) {
                int given = take(diddyware, i, i < asked.size() ? asked.get(i).intValue() : 0);
                results.add(Json.createObjectBuilder().add("dispensedCount", given).add("rejectedCount", 0));
            }
            print("Diddyware", diddyware);
            return Json.createObjectBuilder().add("success", true)
                    .add("dispense_result", Json.createObjectBuilder().add("cassetteResults", results)).build();
        }
        return path.matches("hardware_test|print|info|scan") ? Json.createObjectBuilder().add("success", true).build() : null;
    }

    synchronized JsonObject gopher(String path, JsonObject body) {
        int asked = body.getInt("Quantity");
        int given = take(gopher, body.getInt("Cassette") - 1, asked);
        print("Gopher", gopher);
        return Json.createObjectBuilder().add("Status", given == asked ? "Success" : "ERROR:" + given).build();
    }

    synchronized JsonObject puloon(String path, JsonObject body) {
        int cassette = body.getInt("cassette");
        JsonObjectBuilder res = Json.createObjectBuilder();
        for (int c = 1; c <= puloon.length; c++) {
            res.add("exit" + c, c == cassette ? take(puloon, c - 1, body.getInt("amount")) : 0).add("reject" + c, 0);
        }
        print("Puloon", puloon);
        return res.build();
    }

    /**
     * The HTTP answer is empty; a dispense's result goes out as a UDP datagram listing every
     * cassette in order: "Dispense result for cassette 1 status 0 dispensed N rejected 0, ...".
     */
    synchronized JsonObject genmega(String path, JsonObject body) {
        if (path.equals("dispenser/dispense")) {
            List<JsonNumber> asked = body.getJsonArray("cassettes").getValuesAs(JsonNumber.class);
            StringBuilder content = new StringBuilder("Dispense result for");
            for (int i = 0; i < genmega.length; i++) {
                int given = take(genmega, i, i < asked.size() ? asked.get(i).intValue() : 0);
                content.append(i == 0 ? "" : ",").append(" cassette ").append(i + 1).append(" status 0 dispensed ")
                        .append(given).append(" rejected 0");
            }
            print("Genmega", genmega);
            byte[] datagram = Json.createObjectBuilder().add("content", content.toString()).build().toString()
                    .getBytes(StandardCharsets.UTF_8);
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.send(new DatagramPacket(datagram, datagram.length, InetAddress.getLoopbackAddress(), 9999));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return Json.createObjectBuilder().build();
    }

    private static int take(int[] cassettes, int index, int asked) {
        int given = Math.min(asked, cassettes[index]);
        cassettes[index] -= given;
        return given;
    }

    private static void print(String device, int[] cassettes) {
        System.out.println(device + " cassettes now " + Arrays.toString(cassettes));
    }

    private static int[] filled(int n, int bills) {
        int[] cassettes = new int[n];
        Arrays.fill(cassettes, bills);
        return cassettes;
    }
}
