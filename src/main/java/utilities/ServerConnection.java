package utilities;

import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import main.Main;
import utilities.requests.FGCryptoRequest;

/**
 * Posts JSON bodies to a server and returns its JSON reply. Callers read the reply at once, so a
 * failed call returns an empty object, never null, and nothing here throws.
 *
 * submitRequest and submitRequestDiddyware post under "/api/" (so "../x" reaches "/x");
 * submitV9Request and submitRequestRaw post the endpoint as it is.
 */
public class ServerConnection {

    /**
     * Shared by every connection; it allows five seconds to connect.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();
    /**
     * The limit for a whole request, reply included.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    // A Diddyware dispense answers only once the bills are out.
    private static final Duration DISPENSE_TIMEOUT = Duration.ofSeconds(120);

    private final String host;
    private final int port;

    /**
     * The master server.
     */
    public ServerConnection() {
        this(Main.SERVER_IP, Main.PORT);
    }

    public ServerConnection(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public JsonObject submitRequest(JsonObject body, String endpoint) {
        return post(body, "api/" + endpoint, TIMEOUT);
    }

    public JsonObject submitV9Request(JsonObject body, String endpoint) {
        return post(body, endpoint, TIMEOUT);
    }

    /**
     * Posts to the same URL as submitV9Request.
     */
    public JsonObject submitRequestRaw(JsonObject body, String endpoint) {
        return post(body, endpoint, TIMEOUT);
    }

    public JsonObject submitRequestDiddyware(JsonObject body, String endpoint) {
        return post(body, "api/" + endpoint, DISPENSE_TIMEOUT);
    }

    /**
     * Sends the machine's status to the master server; true when it answers with success.
     */
    public boolean ping() {
        try {
            FGCryptoRequest req = new FGCryptoRequest("v9/other/ping");
            JsonObject res = submitV9Request(req.compileRequest(), req.getEndpointString());
            // A missing "success" field counts as false, so the empty object from a failed call
            // gives false.
            return res.getBoolean("success", false);
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.WARNING, "Ping failed", e);
            return false;
        }
    }

    public static JsonObject stringToJson(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            // Throws on text that is not a single JSON object. send catches this.
            return reader.readObject();
        }
    }

    public static JsonObject sendPost(JsonObject body, String url) {
        return postTo(body, url, TIMEOUT);
    }

    public static JsonObject sendGet(String url) {
        // Failures are handled inside send, so this also returns an empty object instead of
        // throwing.
        return send(HttpRequest.newBuilder(URI.create(url)).timeout(TIMEOUT).GET().build());
    }

    private JsonObject post(JsonObject body, String path, Duration timeout) {
        return postTo(body, "http://" + host + ":" + port + "/" + path, timeout);
    }

    private static JsonObject postTo(JsonObject body, String url, Duration timeout) {
        try {
            // normalize resolves ".." segments: "/api/../x" becomes "/x".
            return send(HttpRequest.newBuilder(URI.create(url).normalize()).timeout(timeout)
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body.toString())).build());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "Bad request to " + url, e);
            // Returns an empty object, never null, so callers can read it at once.
            return Json.createObjectBuilder().build();
        }
    }

    private static JsonObject send(HttpRequest request) {
        try {
            HttpResponse<String> res = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            // A non-2xx reply is logged but still parsed, so a JSON error body reaches the caller.
            if (res.statusCode() / 100 != 2) {
                MultiLogger.log(MultiLoggerLevel.WARNING, request.uri() + " answered " + res.statusCode() + ": " + res.body());
            }
            // An empty or non-JSON body throws here and becomes an empty object.
            return stringToJson(res.body());
        } catch (Exception e) {
            MultiLogger.logException(MultiLoggerLevel.SEVERE, "No JSON reply from " + request.uri(), e);
            return Json.createObjectBuilder().build();
        }
    }
}
