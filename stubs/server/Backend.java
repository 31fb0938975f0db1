// Stand-in for the app's own servers, which can't be had: the update check (/app/doWhat), the
// update report (/ddn_app/doWhat), the settings page's update check (/ddn_app/AppUpdate), feedback
// (/app/saveFeedBackInfo) and the release's file (/files/...). It answers from the release data in
// the properties file it is given and from each request, and keeps every report and feedback it
// gets: a GET on those paths lists them, one a line. The tests and the start run it in their JVM;
// alone: java stubs/server/Backend.java stubs/server/release.properties
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;

public class Backend {

    private final Properties release = new Properties();
    private final Map<String, List<String>> kept = new HashMap<>();

    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]));
    }

    public static HttpServer start(Path releaseFile) throws IOException {
        return new Backend().listen(releaseFile);
    }

    private HttpServer listen(Path releaseFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(releaseFile, StandardCharsets.UTF_8)) {
            release.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(release.getProperty("port"))), 0);
        server.createContext("/app/doWhat", exchange -> answer(exchange, updateCheck(form(params(exchange)))));
        server.createContext("/ddn_app/AppUpdate", exchange -> answer(exchange, appUpdate(form(params(exchange)))));
        server.createContext("/ddn_app/doWhat", exchange -> answer(exchange, keep(exchange, body(exchange), true)));
        server.createContext("/app/saveFeedBackInfo", exchange -> {
            String body = body(exchange);
            answer(exchange, keep(exchange, body, !form(body).getOrDefault("content", "").isBlank()));
        });
        server.createContext("/files/", this::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Backend stand-in listening on 127.0.0.1:" + release.getProperty("port"));
        return server;
    }

    private boolean newer(Map<String, String> request) {
        try {
            return Integer.parseInt(release.getProperty("version")) > Integer.parseInt(request.get("currentversion"));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private String updateCheck(Map<String, String> request) {
        if (!newer(request)) {
            return "{\"is_update\":0}";
        }
        return "{\"is_update\":1,\"channelversion\":" + release.getProperty("version")
                + ",\"upgradeVo\":{\"downurl\":" + quote(release.getProperty("downurl"))
                + ",\"updaterate\":" + release.getProperty("updaterate")
                + ",\"updatetimes\":" + release.getProperty("updatetimes")
                + ",\"updatedesc\":" + quote(release.getProperty("updatedesc")) + "}}";
    }

    private String appUpdate(Map<String, String> request) {
        return newer(request) ? "{\"isUpdate\":1,\"apkUrl\":" + quote(release.getProperty("downurl")) + "}" : "{\"isUpdate\":0}";
    }

    /**
     * A POST is kept and answered with the given verdict; a GET lists what was kept.
     */
    private String keep(HttpExchange exchange, String body, boolean accepted) {
        String path = exchange.getRequestURI().getPath();
        synchronized (kept) {
            List<String> list = kept.computeIfAbsent(path, p -> new ArrayList<>());
            if ("GET".equals(exchange.getRequestMethod())) {
                return String.join("\n", list);
            }
            if (accepted) {
                list.add(body);
            }
        }
        return String.valueOf(accepted);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = Path.of(release.getProperty("file"));
        if (!Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * The request's fields, from its body and its query.
     */
    private static String params(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        return body(exchange) + (query == null ? "" : "&" + query);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static void answer(HttpExchange exchange, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
