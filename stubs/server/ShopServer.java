// Stand-in for the shop's server at AppConfig.baseUrl, which can't be had here, on the JDK's own
// HTTP server: records device tokens posted to rt/api/customer/updateDevice and serves the files of
// a folder (pictures for push messages). Start: java stubs/server/ShopServer.java [port] [folder]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ShopServer {

    private static final Pattern WEB_KEY = Pattern.compile("\"webKey\"\\s*:\\s*\"([^\"]*)\"");

    /** webKey (Firebase token) recorded under each bearer token. */
    public final Map<String, String> webKeys = new ConcurrentHashMap<>();
    public final HttpServer http;

    public ShopServer(int port, Path folder) throws IOException {
        Path root = folder.toAbsolutePath().normalize();
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/rt/api/customer/updateDevice", this::updateDevice);
        http.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                send(exchange, 200, Files.readAllBytes(file));
            } else {
                reply(exchange, 404, "{\"error\":\"not found\"}");
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private void updateDevice(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Matcher webKey = WEB_KEY.matcher(body);
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() == 7) {
            reply(exchange, 401, "{\"error\":\"no bearer token\"}");
        } else if (!webKey.find()) {
            reply(exchange, 400, "{\"error\":\"no webKey\"}");
        } else {
            String token = auth.substring(7);
            webKeys.put(token, webKey.group(1));
            System.out.println("updateDevice: token " + token + " webKey " + webKey.group(1));
            reply(exchange, 200, "{\"status\":\"ok\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        send(exchange, status, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : ".");
        System.out.println("ShopServer on http://localhost:" + new ShopServer(port, folder).port() + "/");
    }
}
