/*
 * Stand-ins for the two local web apps the kiosk shows in its WebView page: the PIN app on
 * localhost:80 (stubs/web/pin.html) and the online game app on localhost:3001
 * (stubs/web/game.html), each serving its one page at every path.
 *
 * Usage: WebApps [folder of the pages=stubs/web]
 */
package stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public class WebApps {

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs/web");
        serve(80, folder.resolve("pin.html"));
        serve(3001, folder.resolve("game.html"));
        System.out.println("Web app stand-ins on localhost:80 and localhost:3001");
    }

    private static void serve(int port, Path page) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] html = Files.readAllBytes(page);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            exchange.getResponseBody().write(html);
            exchange.close();
        });
        server.start();
    }
}
