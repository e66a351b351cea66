// Stand-in for the magazine server, which can't be had here: a small HTTP server on this machine's
// loopback. It answers GET /purchases?user_id=&magazine_id=&type= from the purchase data file that
// it is started with, and records and prints each POST /purchase_failure_reason that it is sent.
// Start it alone with: java stubs/server/com/newstand/stub/MagazineServer.java [port] [data file]
package com.newstand.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MagazineServer {

    private final HttpServer server;
    private final List<String[]> purchases = new ArrayList<>();
    private final List<Map<String, String>> reasons = Collections.synchronizedList(new ArrayList<>());

    /** Starts on the given port of the loopback address (0 picks a free one). */
    public MagazineServer(int port, Path purchaseData) throws IOException {
        for (String line : Files.readAllLines(purchaseData, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                purchases.add(line.split("\t"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/purchases", this::purchases);
        server.createContext("/purchase_failure_reason", this::reason);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        MagazineServer server = new MagazineServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/purchases.tsv"));
        System.out.println("Magazine server stand-in at " + server.url());
    }

    /** The base URL that the app's newstand.server_url setting takes. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Each reason received, as its form fields. */
    public List<Map<String, String>> reasons() {
        return reasons;
    }

    public void stop() {
        server.stop(0);
    }

    private void purchases(HttpExchange exchange) throws IOException {
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        StringBuilder json = new StringBuilder("[");
        for (String[] purchase : purchases) {
            if (purchase[0].equals(query.get("user_id")) && purchase[1].equals(query.get("magazine_id"))
                    && purchase[2].equals(query.get("type"))) {
                json.append(json.length() > 1 ? "," : "").append("{\"sku\":").append(quote(purchase[3]))
                        .append(",\"order_id\":").append(quote(purchase[4])).append("}");
            }
        }
        answer(exchange, 200, json.append("]").toString());
    }

    private void reason(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "POST only");
            return;
        }
        Map<String, String> fields = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reasons.add(fields);
        System.out.println("Cancel reason received: " + fields);
        answer(exchange, 200, "{\"status\":\"ok\"}");
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
