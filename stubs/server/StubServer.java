package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * STAND-IN for the app's server, written for this app from its callers (dodo.APIinterface and
 * retail_prices.PriceUpdateService). It answers on this machine from the plain files in data/,
 * read again on every request:
 *   GET app-config          from data/app-config.properties
 *   GET tah_user            the agents of data/agents.csv
 *   GET download/price.json the retail price tiers of data/prices.csv
 * and it refuses every licence and registration call (POST query, reg, update; GET i): a licence
 * server stand-in never activates anything.
 * Run: java -cp gson.jar stubs/server/StubServer.java [port] [data folder]
 */
public class StubServer {

    private static final Gson GSON = new Gson();

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (Exception e) {
                send(exchange, 500, "{\"success\":false,\"message\":\"" + e + "\"}");
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Path data) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
        switch (path) {
            case "app-config":
                send(exchange, 200, GSON.toJson(appConfig(data, exchange.getRequestHeaders().getFirst("Host"))));
                break;
            case "tah_user":
                send(exchange, 200, GSON.toJson(agents(data)));
                break;
            case "download/price.json":
                send(exchange, 200, GSON.toJson(prices(data)));
                break;
            case "query":
            case "reg":
            case "update":
            case "i":
                Map<String, Object> refusal = new LinkedHashMap<>();
                refusal.put("success", false);
                refusal.put("message", "الجهاز غير مفعل");
                send(exchange, 200, GSON.toJson(refusal));
                break;
            default:
                send(exchange, 404, "{\"success\":false,\"message\":\"not found\"}");
        }
    }

    /** A relative update_link is given on this server (the Host the request came to). */
    private static Map<String, Object> appConfig(Path data, String host) throws IOException {
        Properties config = new Properties();
        try (java.io.Reader in = Files.newBufferedReader(data.resolve("app-config.properties"), StandardCharsets.UTF_8)) {
            config.load(in);
        }
        Map<String, Object> method = new LinkedHashMap<>();
        for (String key : new String[]{"name", "notes", "payment_info", "qr_data", "whatsapp"})
            method.put(key, config.getProperty("payment_method." + key, ""));
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("application_version", config.getProperty("application_version"));
        String link = config.getProperty("update_link", "");
        app.put("update_link", link.isEmpty() || link.contains("://") ? link : "http://" + host + "/" + link);
        app.put("application_price", config.getProperty("application_price"));
        app.put("is_payment_enabled", Boolean.parseBoolean(config.getProperty("is_payment_enabled")));
        app.put("payment_method", method);
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("data", app);
        return reply;
    }

    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                rows.add(line.split(",", -1));
        }
        return rows;
    }

    private static Map<String, Object> agents(Path data) throws IOException {
        List<Map<String, Object>> agents = new ArrayList<>();
        for (String[] row : rows(data.resolve("agents.csv"))) {
            Map<String, Object> agent = new LinkedHashMap<>();
            agent.put("name", row[0]);
            agent.put("city", row[1]);
            agent.put("company_name", row[2]);
            agent.put("address", row[3].isEmpty() ? null : row[3]);
            agent.put("mobile", row[4]);
            agents.add(agent);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", true);
        reply.put("agents", agents);
        return reply;
    }

    private static Map<String, Object> prices(Path data) throws IOException {
        List<Map<String, Object>> tiers = new ArrayList<>();
        for (String[] row : rows(data.resolve("prices.csv"))) {
            Map<String, Object> tier = new LinkedHashMap<>();
            tier.put("cat", row[0]);
            tier.put("qty", Double.parseDouble(row[1]));
            tier.put("price", Double.parseDouble(row[2]));
            tiers.add(tier);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("profiles", tiers);
        return reply;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data");
        start(port, data);
        System.out.println("stand-in server on http://localhost:" + port + "/");
    }
}
