/*
 * Stand-in for the app's server at portfolio-sync.example, which can't be had here: the NAV, chart
 * and search lookups of UrlLoader and SearchSchemesService, and the cloud export, import and
 * delete-export of ExportImportService. NAVs come from stubs/navs.csv; exports are kept in memory.
 *
 * Run from the project's root: java stubs/SyncServer.java [port]   (port 443 by default)
 * It serves HTTPS on 127.0.0.1 with the certificate in stubs/server.p12; the app's JVM reaches it
 * with -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/truststore.p12.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads scheme rows and their dated NAV rows from the CSV once, before the HTTPS listener starts,
 * then serves each POST by decoding its form body and picking a handler from the last segment of
 * the request path. Each handler returns an XML fragment that handle wraps in a response element:
 * a success flag and the result's elements, or a false flag with an error message. A call it does
 * not know gets a bare 404, and any RuntimeException while handling becomes an error reply.
 * Exports are held in a concurrent map under ten-digit keys, between 1000000000 and 9999999999,
 * and a new key is drawn again if it is already taken.
 */
public class SyncServer {

    private static final char[] PASSWORD = "changeit".toCharArray();

    record Scheme(String id, String type, String name, TreeMap<LocalDate, String> navs) {
    }

    private final Map<String, Scheme> schemes = new LinkedHashMap<>();
    private final Map<String, String> exports = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        SyncServer server = new SyncServer();
        server.load(Path.of("stubs", "navs.csv"));

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/cgi-bin/xml/v2/", server::handle);
        https.start();
        System.out.println("SyncServer listening on https://127.0.0.1:" + port);
    }

    private void load(Path file) throws IOException {
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(",", 4);
            if (f[0].equals("scheme")) {
                schemes.put(f[1], new Scheme(f[1], f[2], f[3], new TreeMap<>()));
            } else {
                schemes.get(f[1]).navs().put(LocalDate.parse(f[2]), f[3]);
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String path = exchange.getRequestURI().getPath();
            String call = path.substring(path.lastIndexOf('/') + 1);
            reply = switch (call) {
                case "nav.php" -> nav(params.get("schemeId"), params.get("date"));
                case "chart.php" -> chart(params.get("schemeId"));
                case "search.php" -> search(params.get("type"), params.get("term"));
                case "export.php" -> export(params.get("data"));
                case "import.php" -> importExport(params.get("secretKey"));
                case "delete-export.php" -> deleteExport(params.get("secretKey"));
                default -> null;
            };
            if (reply == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
        } catch (RuntimeException e) {
            reply = error("Bad request: " + e.getMessage());
        }
        byte[] body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + reply + "</response>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> params = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /** The NAV on the date or the last one before it; the latest without a date. */
    private String nav(String schemeId, String date) {
        Scheme scheme = schemes.get(schemeId);
        if (scheme == null) return error("Unknown scheme " + schemeId);
        Map.Entry<LocalDate, String> entry = date == null || date.isEmpty() ? scheme.navs().lastEntry()
                : scheme.navs().floorEntry(LocalDate.parse(date));
        if (entry == null) return error("No NAV on or before " + date + " for " + schemeId);
        Map.Entry<LocalDate, String> previous = scheme.navs().lowerEntry(entry.getKey());
        return success() + text("scheme-id", scheme.id()) + text("scheme-name", scheme.name())
                + text("nav", entry.getValue()) + text("date", entry.getKey().toString())
                + (previous == null ? "" : text("prev-nav", previous.getValue()));
    }

    private String chart(String schemeId) {
        Scheme scheme = schemes.get(schemeId);
        if (scheme == null) return error("Unknown scheme " + schemeId);
        StringBuilder rows = new StringBuilder();
        scheme.navs().forEach((date, nav) ->
                rows.append("<row>").append(text("date", date.toString())).append(text("nav", nav)).append("</row>"));
        return success() + "<chart>" + rows + "</chart>";
    }

    private String search(String type, String term) {
        StringBuilder found = new StringBuilder();
        String lower = term.toLowerCase();
        for (Scheme scheme : schemes.values()) {
            if (scheme.type().equals(type) && scheme.name().toLowerCase().contains(lower)) {
                found.append("<scheme>").append(text("scheme-id", scheme.id()))
                        .append(text("scheme-name", scheme.name())).append("</scheme>");
            }
        }
        return success() + found;
    }

    /** Keeps the data-export under a new random ten-digit key. */
    private String export(String data) {
        if (data == null || !data.startsWith("<data-export>")) return error("No data to export");
        String key;
        do {
            key = Long.toString(1_000_000_000L + (long) (random.nextDouble() * 9_000_000_000L));
        } while (exports.putIfAbsent(key, data) != null);
        return success() + text("secret-key", key);
    }

    private String importExport(String key) {
        String data = key == null ? null : exports.get(key);
        return data == null ? error("No export found for key " + key) : success() + data;
    }

    private String deleteExport(String key) {
        return key != null && exports.remove(key) != null ? success() : error("No export found for key " + key);
    }

    private static String success() {
        return text("is-successful", "true");
    }

    private static String error(String message) {
        return text("is-successful", "false") + text("error-message", message);
    }

    private static String text(String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }
}
