// Stand-in for the consent-data server (the consent vendor's CDN, which this build cannot reach):
// a small local HTTP server that serves, from the sample data in stubs/consent-data, the
// configuration of the app id that the "application" header names (404 for an unknown one), the
// global vendor list and the logo. "${server}" in the JSON files becomes this server's address.
package consentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConsentDataServer {
    public static final String CONFIG_PATH = "/consent";

    private final Path dataDir;
    private final HttpServer server;

    /** Starts serving dataDir on the loopback interface; port 0 takes a free port. */
    public ConsentDataServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String appId = exchange.getRequestHeaders().getFirst("application");
        String fileName = null;
        if (path.equals(CONFIG_PATH) && appId != null && appId.matches("[A-Za-z0-9_-]+")) {
            fileName = appId + ".json";
        } else if (path.equals("/gvl.json") || path.equals("/logo.png")) {
            fileName = path.substring(1);
        }
        Path file = fileName == null ? null : dataDir.resolve(fileName);
        if (file == null || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file);
        boolean json = fileName.endsWith(".json");
        if (json) {
            body = new String(body, StandardCharsets.UTF_8).replace("${server}", url("")).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", json ? "application/json" : "image/png");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
