/*
 * Helpers shared by the stand-in servers in this folder: a loopback HTTP server whose handler
 * takes the request's path (leading "api/" segments dropped, as the kiosk's client adds one) and
 * its JSON body, and answers with a JSON object.
 */
package stubs;

import java.io.IOException;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.function.BiFunction;

import javax.json.Json;
import javax.json.JsonObject;

import com.sun.net.httpserver.HttpServer;

final class JsonHttp {

    private JsonHttp() {}

    static HttpServer serve(String host, int port, BiFunction<String, JsonObject, JsonObject> handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.createContext("/", exchange -> {
            byte[] reply;
            int status = 200;
            try {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JsonObject body = text.isBlank() ? Json.createObjectBuilder().build()
                        : Json.createReader(new StringReader(text)).readObject();
                URI uri = exchange.getRequestURI();
                String path = uri.getPath().replaceAll("^/+", "").replaceAll("^(api/)+", "");
                if (uri.getQuery() != null) {
                    path += "?" + uri.getQuery();
                }
                JsonObject res = handler.apply(path, body);
                if (res == null) {
                    status = 404;
                    res = Json.createObjectBuilder().add("error", "no such endpoint: " + path).build();
                }
                System.out.println(path + " " + body + " -> " + res);
                reply = res.toString().getBytes(StandardCharsets.UTF_8);
            } catch (RuntimeException e) {
                e.printStackTrace();
                status = 500;
                reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        return server;
    }
}
