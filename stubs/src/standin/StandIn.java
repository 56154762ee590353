/*
 * Stand-in for the app's servers, which can't be had here: the site https://fieldhub.example (its
 * JSON mobile API, documents, images, chat, reading progress, metrics) and the update host
 * https://updates.example. It is not the real backend: it serves a folder, one subfolder per host,
 * over HTTPS on 127.0.0.1, behind a small CONNECT proxy that the app reaches through the JVM
 * settings https.proxyHost/https.proxyPort and javax.net.ssl.trustStore=stubs/truststore.jks.
 *
 * GET answers the file for the path ("/" ends in index.json; "<file>?<query>" wins where it
 * exists). POST answers "<file>.post" where it exists, else 303 to the same path. A sidecar
 * "<answer>.head" holds "Name: value" lines, "Status: N" among them. JSON answers carry the
 * request's Accept type; other files a type by extension, Content-Length and X-Content-SHA256.
 *
 * Run: java stubs/src/standin/StandIn.java stubs/data [proxy port]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn implements Closeable {
  private static final String[] LOGGED = {"Cookie", "X-CSRFToken", "Content-Type", "Accept", "X-PrineLin-Development"};
  private static final Map<String, String> TYPES = Map.of("pdf", "application/pdf", "mp4", "video/mp4",
      "png", "image/png", "jpg", "image/jpeg", "txt", "text/plain",
      "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
      "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
      "apk", "application/vnd.android.package-archive");
  private final Path root;
  private final HttpsServer server;
  private final ServerSocket proxy;
  private final ExecutorService threads = Executors.newCachedThreadPool();
  private final List<String> log = Collections.synchronizedList(new ArrayList<>());
  private volatile boolean echo;

  public StandIn(Path root, int proxyPort) throws Exception {
    this.root = root;
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream input = new FileInputStream(System.getProperty("standin.keystore", "stubs/standin.jks"))) { keys.load(input, "standin".toCharArray()); }
    KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    factory.init(keys, "standin".toCharArray());
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(factory.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(context));
    server.createContext("/", this::answer);
    server.setExecutor(threads);
    server.start();
    proxy = new ServerSocket(proxyPort, 50, InetAddress.getLoopbackAddress());
    threads.execute(this::acceptTunnels);
  }

  public int proxyPort() { return proxy.getLocalPort(); }

  /** Every request so far, one entry each: method, path, the headers the app sets, and the body. */
  public List<String> log() { synchronized (log) { return new ArrayList<>(log); } }

  private void answer(HttpExchange exchange) throws IOException {
    try (exchange) {
      String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
      String path = exchange.getRequestURI().getRawPath(), query = exchange.getRequestURI().getRawQuery();
      String method = exchange.getRequestMethod();
      byte[] body = exchange.getRequestBody().readAllBytes();
      StringBuilder entry = new StringBuilder(method + " " + host + path + (query == null ? "" : "?" + query));
      for (String name : LOGGED) {
        String value = exchange.getRequestHeaders().getFirst(name);
        if (value != null) entry.append("\n  ").append(name).append(": ").append(value);
      }
      if (body.length > 0) entry.append("\n  body: ").append(new String(body, StandardCharsets.ISO_8859_1));
      log.add(entry.toString());
      if (echo) System.out.println("stand-in: " + entry);

      Path base = root.resolve(host).normalize();
      Path file = base.resolve(path.substring(1) + (path.endsWith("/") ? "index.json" : "")).normalize();
      if (!file.startsWith(base)) { exchange.sendResponseHeaders(404, -1); return; }
      if (query != null && Files.isRegularFile(Paths.get(file + "?" + query))) file = Paths.get(file + "?" + query);
      if (method.equals("POST")) {
        Path posted = Paths.get(file + ".post");
        if (!Files.exists(posted) && !Files.exists(Paths.get(posted + ".head"))) {
          exchange.getResponseHeaders().set("Location", path + (query == null ? "" : "?" + query));
          exchange.sendResponseHeaders(303, -1);
          return;
        }
        file = posted;
      }
      Path head = Paths.get(file + ".head");
      if (!Files.isRegularFile(file) && !Files.isRegularFile(head)) { exchange.sendResponseHeaders(404, -1); return; }
      byte[] data = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
      String name = file.getFileName().toString().replaceFirst("\\.post$", "").replaceFirst("\\?.*$", "");
      if (name.endsWith(".json")) {
        String accept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", accept == null ? "application/json" : accept);
      } else {
        String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        StringBuilder hash = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(data)) hash.append(String.format("%02x", value & 0xff));
        exchange.getResponseHeaders().set("X-Content-SHA256", hash.toString());
      }
      int status = 200;
      if (Files.isRegularFile(head)) for (String line : Files.readAllLines(head)) {
        int colon = line.indexOf(':');
        if (colon < 1) continue;
        String key = line.substring(0, colon).trim(), value = line.substring(colon + 1).trim();
        if (key.equalsIgnoreCase("Status")) status = Integer.parseInt(value);
        else if (key.equalsIgnoreCase("Set-Cookie")) exchange.getResponseHeaders().add(key, value);
        else exchange.getResponseHeaders().set(key, value);
      }
      exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
      if (data.length > 0) exchange.getResponseBody().write(data);
    } catch (java.security.NoSuchAlgorithmException impossible) {
      throw new IOException(impossible);
    }
  }

  private void acceptTunnels() {
    while (!proxy.isClosed()) {
      try {
        Socket client = proxy.accept();
        threads.execute(() -> tunnel(client));
      } catch (IOException closed) {
        return;
      }
    }
  }

  /** Answers one CONNECT and then copies bytes both ways between the app and the HTTPS server. */
  private void tunnel(Socket client) {
    try (client; Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
      InputStream input = client.getInputStream();
      ByteArrayOutputStream request = new ByteArrayOutputStream();
      while (!request.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
        int next = input.read();
        if (next < 0) return;
        request.write(next);
      }
      OutputStream output = client.getOutputStream();
      if (!request.toString(StandardCharsets.ISO_8859_1).startsWith("CONNECT ")) {
        output.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        return;
      }
      output.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
      output.flush();
      threads.execute(() -> copy(target, client));
      copy(client, target);
    } catch (IOException ignored) {
      // The app or the server hung up.
    }
  }

  private static void copy(Socket from, Socket to) {
    try {
      from.getInputStream().transferTo(to.getOutputStream());
      to.shutdownOutput();
    } catch (IOException ignored) {
      // The other side closed first.
    }
  }

  @Override public void close() throws IOException {
    proxy.close();
    server.stop(0);
    threads.shutdownNow();
  }

  public static void main(String[] args) throws Exception {
    StandIn standIn = new StandIn(Paths.get(args.length > 0 ? args[0] : "stubs/data"),
        args.length > 1 ? Integer.parseInt(args[1]) : 0);
    standIn.echo = true;
    System.out.println("stand-in: serving " + standIn.root.toAbsolutePath() + "; proxy on 127.0.0.1:" + standIn.proxyPort());
  }
}
