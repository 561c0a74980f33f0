/*
 * A plain stand-in for the offers API, which can't be had here (an ad service, not rebuilt).
 * It uses the JDK's com.sun.net.httpserver alone and listens on 127.0.0.1 only:
 * - POST /1/contextupdate records and prints the body and answers the offers it holds, in the form
 *   that MrqJsonReader reads;
 * - GET /offers serves a small HTML page of those offers (the htmlUrl);
 * - GET /view/<creativeId> records a view hit (each offer's viewUrl).
 * Run alone with: java stubs/OffersApiStub.java PORT (0 for any free port). Tests and the example
 * start it in-process with OffersApiStub.start(port) and point the SDK at baseUrl() with setApiHost.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OffersApiStub {

    /** creativeId, header, text of each offer held. */
    private static final String[][] OFFERS = {
            {"c1", "Lounge access", "Relax before your flight"},
            {"c2", "Late checkout", "Stay until 2pm at your hotel"},
    };

    private final HttpServer server;
    private final List<String> contextUpdates = new ArrayList<>();
    private final List<String> viewHits = new ArrayList<>();

    private OffersApiStub(HttpServer server) {
        this.server = server;
    }

    public static OffersApiStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        OffersApiStub stub = new OffersApiStub(server);
        server.createContext("/1/contextupdate", stub::contextUpdate);
        server.createContext("/offers", stub::offersPage);
        server.createContext("/view/", stub::view);
        server.start();
        return stub;
    }

    public static void main(String[] args) throws IOException {
        OffersApiStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("offers API stand-in listening on " + stub.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String offersUrl() {
        return baseUrl() + "/offers";
    }

    public int offerCount() {
        return OFFERS.length;
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies of the context updates received so far, in order. */
    public synchronized List<String> contextUpdates() {
        return new ArrayList<>(contextUpdates);
    }

    /** The paths of the view URLs fetched so far, in order. */
    public synchronized List<String> viewHits() {
        return new ArrayList<>(viewHits);
    }

    private synchronized void record(List<String> list, String entry) {
        list.add(entry);
    }

    private void contextUpdate(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stand-in received context update: " + body);
        StringBuilder json = new StringBuilder();
        json.append("{\"matching\":").append(OFFERS.length)
                .append(",\"appId\":\"stand-in-app\",\"deviceId\":null,\"htmlUrl\":\"").append(offersUrl())
                .append("\",\"offers\":[");
        for (int i = 0; i < OFFERS.length; i++) {
            String[] offer = OFFERS[i];
            json.append(i == 0 ? "" : ",")
                    .append("{\"creativeId\":\"").append(offer[0])
                    .append("\",\"header\":\"").append(offer[1])
                    .append("\",\"text\":\"").append(offer[2])
                    .append("\",\"url\":\"").append(offersUrl()).append('#').append(offer[0])
                    .append("\",\"viewUrl\":\"").append(baseUrl()).append("/view/").append(offer[0])
                    .append("\"}");
        }
        json.append("]}");
        record(contextUpdates, body);
        respond(exchange, "application/json", json.toString());
    }

    private void offersPage(HttpExchange exchange) throws IOException {
        StringBuilder html = new StringBuilder("<html><body><h1>Your offers</h1>");
        for (String[] offer : OFFERS) {
            html.append("<h2>").append(offer[1]).append("</h2><p>").append(offer[2]).append("</p>");
        }
        respond(exchange, "text/html", html.append("</body></html>").toString());
    }

    private void view(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        System.out.println("stand-in received view hit: " + path);
        record(viewHits, path);
        respond(exchange, "text/plain", "");
    }

    private static void respond(HttpExchange exchange, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
