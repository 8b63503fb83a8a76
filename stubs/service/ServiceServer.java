// Stand-in for the player's service (https://service.example) and the demo sample host.
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * HTTPS on System.getProperty("stub.address"):443 for service.example and storage.googleapis.com (the runs' hosts
 * file points both names here). Routes by exact path; other endpoints are added to ROUTES.
 */
public final class ServiceServer {
  /** The running server, kept in the system properties: these classes may be loaded more than once per JVM. */
  static final String RUNNING = "stub.service.server";
  static final Map<String, HttpHandler> ROUTES = new LinkedHashMap<>();
  static {
    ROUTES.put("/app/api/config", ServiceServer::config);
    // The activation check: GET /app/api/activation?device=CODE answers {"activated":false}; this stand-in always refuses.
    ROUTES.put("/app/api/activation", exchange -> send(exchange, 200, "application/json", "{\"activated\":false}".getBytes(StandardCharsets.UTF_8)));
    ROUTES.put("/app/api/library", new LibraryService());
    ROUTES.put("/gtv-videos-bucket/sample/BigBuckBunny.mp4", ServiceServer::sample);
    // The published release (config.json names it with its SHA-256).
    ROUTES.put("/app/releases/player-1.0.42.apk", exchange -> send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(Paths.get("stubs/service/release.txt"))));
  }

  /** Starts the server once per JVM. */
  public static void start() {
    synchronized (System.getProperties()) {
      if (System.getProperties().get(RUNNING) != null) return;
      try {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) { keys.load(in, "changeit".toCharArray()); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(System.getProperty("stub.address"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
          HttpHandler route = ROUTES.get(exchange.getRequestURI().getPath());
          if (route == null) send(exchange, 404, "text/plain", new byte[0]); else route.handle(exchange);
        });
        server.start();
        System.getProperties().put(RUNNING, server);
      } catch (Exception e) { throw new IllegalStateException("Service stand-in could not start", e); }
    }
  }

  /** Stops the server (a test's way to make the service unreachable); start() brings it back. */
  public static void stop() {
    synchronized (System.getProperties()) {
      HttpsServer server = (HttpsServer) System.getProperties().remove(RUNNING);
      if (server != null) server.stop(0);
    }
  }

  /** The config shipped beside this file, with an ETag; a matching If-None-Match gets 304. */
  static void config(HttpExchange exchange) throws IOException {
    byte[] body = Files.readAllBytes(Paths.get("stubs/service/config.json"));
    String tag = "\"" + Integer.toHexString(Arrays.hashCode(body)) + "\"";
    exchange.getResponseHeaders().set("ETag", tag);
    if (tag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) send(exchange, 304, null, null);
    else send(exchange, 200, "application/json", body);
  }

  /** The demo sample: 64 KiB of zeros made here (no decoder reads them), with its duration for the media3 stand-in. */
  static void sample(HttpExchange exchange) throws IOException {
    byte[] body = new byte[64 * 1024];
    exchange.getResponseHeaders().set("X-Content-Duration", "596");
    send(exchange, 200, "video/mp4", body);
  }

  /** Sends a whole answer with its Content-Length; null body means none (304). */
  static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) { if (body != null) out.write(body); }
  }
}
