/*
 * Checks how ServerConnection builds request paths and reads replies, using a local HTTP server
 * that records each request's URI and body. The server answers with a JSON success status, or with
 * a 500 and plain text for any path containing fail. A new server and connection are made before
 * each test, and the server is stopped after it.
 */
package utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

class ServerConnectionTest {

    private HttpServer server;
    private final List<String> seen = new ArrayList<>();
    private ServerConnection connection;

    @BeforeEach
    void start() throws IOException {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the connection.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            seen.add(exchange.getRequestURI() + " " + body);
            // The fail check in the path lets a single server produce both normal and error
            // replies.
            boolean fail = exchange.getRequestURI().getPath().contains("fail");
            byte[] reply = (fail ? "Internal error" : "{\"Status\":\"Success\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(fail ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        connection = new ServerConnection("127.0.0.1", server.getAddress().getPort());
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void postsUnderApiAndParsesTheReply() {
        JsonObject body = Json.createObjectBuilder().add("Serial", "S-1").build();

        // submitRequest puts its path under /api/, so ../print resolves to /print. submitV9Request
        // and submitRequestRaw send their paths from the root, and the raw call keeps the query
        // string.
        JsonObject reply = connection.submitRequest(body, "tr/bind_serial");
        connection.submitRequest(body, "../print");
        connection.submitV9Request(body, "v9/other/ping");
        connection.submitRequestRaw(body, "dispense?cassette=1&amount=2");

        assertEquals("Success", reply.getString("Status"));
        assertEquals(List.of("/api/tr/bind_serial {\"Serial\":\"S-1\"}", "/print {\"Serial\":\"S-1\"}",
                "/v9/other/ping {\"Serial\":\"S-1\"}", "/dispense?cassette=1&amount=2 {\"Serial\":\"S-1\"}"), seen);
    }

    @Test
    void anErrorReplyOrNoServerGivesAnEmptyObject() {
        JsonObject body = Json.createObjectBuilder().build();

        // A 500 reply, a stopped server and a plain GET to a stopped server each come back as an
        // empty JSON object rather than an exception.
        assertTrue(connection.submitV9Request(body, "v9/fail").isEmpty());
        server.stop(0);
        assertTrue(connection.submitRequest(body, "tr/get_serials").isEmpty());
        assertTrue(ServerConnection.sendGet("http://127.0.0.1:" + server.getAddress().getPort() + "/").isEmpty());
    }
}
