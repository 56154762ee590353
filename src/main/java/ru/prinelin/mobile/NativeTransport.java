/*
 * Sends HTTPS requests to the single origin in ORIGIN and rejects any route that path() cannot
 * reduce to a same-origin path and query. The private request method encodes fields as a
 * URL-encoded form, as a streamed multipart body when any value is an Upload, or as JSON. It
 * copies WebView cookies from the CookieManager singleton into each request and handles redirects
 * by hand, checking each Location again. It stores Set-Cookie headers back into the same cookie
 * store and returns a size-capped JSON reply as a Page. image() and document() use the same path
 * and cookie handling to fetch a downsampled bitmap or a verified file that is written as a .part
 * file and then renamed.
 */
package ru.prinelin.mobile;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/** Small hardened HTTPS client for the versioned mobile API. */
final class NativeTransport {
  static final String ORIGIN = "https://fieldhub.example";
  static final String MEDIA = "application/vnd.prinelin.mobile.v1+json";
  /**
   * Caps in bytes: a 2 MiB JSON reply, a 4 MiB image and a 64 MiB document. MAX_UPLOAD limits each
   * Upload, and MAX_UPLOADS limits the whole multipart body, headers included.
   */
  private static final int MAX_RESPONSE = 2 * 1024 * 1024;
  private static final int MAX_IMAGE = 4 * 1024 * 1024;
  private static final int MAX_DOCUMENT = 64 * 1024 * 1024;
  static final long MAX_UPLOAD = 50L * 1024 * 1024;
  private static final long MAX_UPLOADS = 64L * 1024 * 1024;
  /**
   * Each request attempt opens its own connection through this factory, including every redirect
   * hop.
   */
  private final Connections connections;
  private final boolean development;
  private final int requestTimeout;

  interface Connections { HttpURLConnection open(String url) throws IOException; }

  NativeTransport() {
    this(25000);
  }

  NativeTransport(int requestTimeout) {
    this(url -> (HttpURLConnection) URI.create(url).toURL().openConnection(), requestTimeout);
  }

  NativeTransport(Connections connections) {
    this(connections, 25000);
  }

  NativeTransport(Connections connections, int requestTimeout) {
    this(connections, requestTimeout, BuildConfig.DEBUG);
  }

  NativeTransport(Connections connections, int requestTimeout, boolean development) {
    this.connections = connections;
    // Clamps the timeout to 1000..180000 ms, so 500 becomes 1000 and 300000 becomes 180000. Only
    // request() uses it as the read timeout; image() and document() use fixed timeouts.
    this.requestTimeout = Math.min(180000, Math.max(1000, requestTimeout));
    this.development = development;
  }

  /**
   * Holds exactly one source, either in-memory bytes or a file. The size is captured at
   * construction and later drives the multipart length and the stream check.
   */
  static final class Upload {
    final String name;
    final String mime;
    final byte[] bytes;
    final File file;
    final long size;
    Upload(String name, String mime, byte[] bytes) { this(name, mime, bytes, null, bytes.length); }
    Upload(String name, String mime, File file) {
      this(name, mime, null, file, file.length());
    }
    private Upload(String name, String mime, byte[] bytes, File file, long size) {
      // Replaces CR, LF, double quote and backslash with '_' so the name cannot end the
      // filename="..." header early. For example, a"b.txt becomes a_b.txt.
      this.name = name.replaceAll("[\\r\\n\\\"\\\\]", "_");
      this.mime = mime;
      this.bytes = bytes;
      this.file = file;
      this.size = size;
    }
    InputStream open() throws IOException {
      if (file == null) return new ByteArrayInputStream(bytes);
      // The file is checked against the size recorded at construction, so a file that is removed
      // or resized between building the Multipart and sending it fails before any of its bytes are
      // written.
      if (!file.isFile() || file.length() != size) throw new IOException("Upload changed");
      return new FileInputStream(file);
    }
  }

  /**
   * Looks only at top-level values and at the items of a top-level Iterable. The result chooses
   * between a multipart and a URL-encoded body in request().
   */
  static boolean hasUploads(Map<String, ?> fields) {
    for (Object value : fields.values()) {
      if (value instanceof Upload) return true;
      if (value instanceof Iterable<?>) {
        for (Object item : (Iterable<?>) value) if (item instanceof Upload) return true;
      }
    }
    return false;
  }

  /**
   * Buffers the whole body in memory. request() streams the same Multipart straight to the
   * connection instead.
   */
  static byte[] multipartBody(Map<String, ?> fields, String boundary) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    new Multipart(fields, boundary).write(output);
    return output.toByteArray();
  }

  /**
   * parts holds header and text chunks as byte[] and files as Upload objects, in wire order.
   * length is the exact byte count worked out before anything is sent, and write() must produce
   * exactly that many bytes because the connection uses fixed-length streaming.
   */
  static final class Multipart {
    final List<Object> parts = new ArrayList<>();
    long length;
    Multipart(Map<String, ?> fields, String boundary) throws IOException {
      if (!boundary.matches("[A-Za-z0-9-]{1,80}"))
        throw new IOException("Invalid boundary");
      for (Map.Entry<String, ?> field : fields.entrySet()) {
        // The field name goes unescaped into name="...", so it is limited to letters, digits, '_',
        // '.' and '-'.
        if (!field.getKey().matches("[A-Za-z0-9_.\\-]+"))
          throw new IOException("Invalid field name");
        Object value = field.getValue();
        // An Iterable value produces one part per item under the same name. Null items are
        // skipped, and an empty Iterable produces no part.
        for (Object item : value instanceof Iterable<?> ? (Iterable<?>) value
            : Collections.singletonList(value)) {
          if (item == null) continue;
          String headers = "--" + boundary + "\r\nContent-Disposition: form-data; name=\""
              + field.getKey() + "\"";
          boolean file = item instanceof Upload;
          if (file) {
            Upload upload = (Upload) item;
            // Each file must be between 1 byte and MAX_UPLOAD, and its MIME type must look like
            // type/subtype, because it goes unescaped into the Content-Type line.
            if (upload.size > MAX_UPLOAD || upload.size < 1
                || !upload.mime.matches("[a-zA-Z0-9.+-]+/[a-zA-Z0-9.+-]+"))
              throw new IOException("Invalid upload");
            headers += "; filename=\"" + upload.name + "\"\r\nContent-Type: " + upload.mime;
          }
          add((headers + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
          // Files add only their recorded size here; their content is read later, in write().
          if (file) { parts.add(item); length += ((Upload) item).size; }
          else add(String.valueOf(item).getBytes(StandardCharsets.UTF_8));
          add("\r\n".getBytes(StandardCharsets.UTF_8));
          // Checked after every part against the running total, which includes headers. Two 30 MiB
          // files each pass MAX_UPLOAD, but together they exceed MAX_UPLOADS and throw.
          if (length > MAX_UPLOADS) throw new IOException("Upload total too large");
        }
      }
      add(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
    }
    void add(byte[] data) { parts.add(data); length += data.length; }
    /**
     * Checks for thread interruption between parts and after every buffer, so a cancelled upload
     * stops partway and throws IOException.
     */
    void write(OutputStream output) throws IOException {
      byte[] buffer = new byte[32768];
      for (Object part : parts) {
        if (Thread.currentThread().isInterrupted()) throw new IOException("Upload interrupted");
        if (part instanceof byte[]) { output.write((byte[]) part); continue; }
        Upload upload = (Upload) part;
        long remaining = upload.size;
        try (InputStream input = upload.open()) {
          for (int read; (read = input.read(buffer)) != -1;) {
            // remaining falls below zero if the file grew after it was measured. If the file
            // shrank, remaining is still positive at the end and the check below throws, so the
            // bytes written always match length.
            remaining -= read;
            if (remaining < 0 || Thread.currentThread().isInterrupted()) {
              throw new IOException("Upload changed or interrupted");
            }
            output.write(buffer, 0, read);
          }
        }
        if (remaining != 0) throw new IOException("Incomplete upload");
      }
    }
  }

  /**
   * path is the final path after any redirects. status can be 400 or above, because request() also
   * parses error bodies into a Page.
   */
  static final class Page {
    final String path;
    final JSONObject data;
    final int status;
    Page(String path, JSONObject data, int status) {
      this.path = path;
      this.data = data;
      this.status = status;
    }
  }

  /**
   * Reduces an absolute or relative link to its raw path plus query and drops the scheme, host and
   * fragment; "/a?b=1#x" gives "/a?b=1". Links with user info, a path that does not start with
   * '/', or a path starting with "//" throw. URI.create throws IllegalArgumentException on
   * malformed input.
   */
  static String path(String link) {
    URI uri = URI.create(link);
    if (uri.getUserInfo() != null
        || uri.getRawPath() == null
        || !uri.getRawPath().startsWith("/")
        || uri.getRawPath().startsWith("//"))
      throw new SecurityException("Invalid route");
    // An absolute link must use https, the exact host string (compared case-sensitively), and
    // either no port or 443. http links and other hosts throw.
    if (uri.isAbsolute()
        && (!"https".equals(uri.getScheme())
            || !"fieldhub.example".equals(uri.getHost())
            || uri.getPort() != -1 && uri.getPort() != 443))
      throw new SecurityException("External route");
    // Rejects protocol-relative links such as "//host/x", which are not absolute but still carry
    // an authority.
    if (!uri.isAbsolute() && uri.getRawAuthority() != null)
      throw new SecurityException("External route");
    // Keeps the raw, still percent-encoded forms so the result can be appended to ORIGIN without
    // encoding it twice.
    return uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
  }

  /**
   * Resolves a link from page content against the page's own URL; with page "/docs/a/" and link
   * "b" the result is ORIGIN + "/docs/a/b". Unlike path(), any http or https host is accepted
   * here, as long as it has a host and no user info. tel links need 3 to 40 phone characters, and
   * mailto links need a plain user@domain.
   */
  static URI readerLink(String page, String link) {
    URI resolved = URI.create(ORIGIN + path(page)).resolve(link);
    String scheme = resolved.getScheme();
    if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
        && resolved.getHost() != null
        && resolved.getUserInfo() == null) return resolved;
    if ("tel".equalsIgnoreCase(scheme)
        && resolved.getSchemeSpecificPart().matches("[+0-9() .-]{3,40}")) return resolved;
    if ("mailto".equalsIgnoreCase(scheme)
        && resolved.getSchemeSpecificPart()
            .matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+")) return resolved;
    throw new SecurityException("Unsupported content link");
  }

  /**
   * Form-encodes with URLEncoder, so a space becomes '+', not %20.
   */
  static String encode(String value) {
    try {
      return java.net.URLEncoder.encode(value, "UTF-8");
    } catch (java.io.UnsupportedEncodingException impossible) {
      throw new AssertionError(impossible);
    }
  }

  /**
   * Makes a single request without following redirects, so a redirect is a non-200 status and
   * throws "Image unavailable". A missing content type becomes the string "null" and fails the
   * image/ check.
   */
  Bitmap image(String path) throws Exception {
    String safe = ORIGIN + path(path);
    HttpURLConnection connection = connections.open(safe);
    try {
      connection.setInstanceFollowRedirects(false);
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(15000);
      String stored = CookieManager.getInstance().getCookie(safe);
      if (stored != null) connection.setRequestProperty("Cookie", stored);
      if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType())
          .startsWith("image/")) throw new IOException("Image unavailable");
      try (InputStream input = connection.getInputStream();
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1;) {
          // Checked before writing, so exactly MAX_IMAGE bytes are accepted and one more byte
          // throws.
          if (output.size() + read > MAX_IMAGE) throw new IOException("Image too large");
          output.write(buffer, 0, read);
        }
        byte[] bytes = output.toByteArray();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // This pass decodes only the header into outWidth and outHeight. Data that cannot be
        // decoded leaves them non-positive, which the next check rejects.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0
            || bounds.outWidth > 16000 || bounds.outHeight > 16000)
          throw new IOException("Invalid image dimensions");
        bounds.inJustDecodeBounds = false;
        bounds.inSampleSize = 1;
        // Doubles the sample size until the longer side, using integer division, is at most 1200.
        // For a 4000x3000 image: 4000/1 and 4000/2 exceed 1200, and 4000/4 = 1000 stops the loop,
        // giving roughly 1000x750.
        while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 1200)
          bounds.inSampleSize *= 2;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
      }
    } finally { connection.disconnect(); }
  }

  static final class Document {
    final File file;
    final String mime;
    Document(File file, String mime) {
      this.file = file;
      this.mime = mime;
    }
  }

  /**
   * Follows up to five redirects by hand, and path() checks each target again, so a redirect to
   * another host throws SecurityException. The sixth redirect ends the loop with "Too many
   * redirects".
   */
  Document document(String page, File directory) throws Exception {
    if (!directory.isDirectory() && !directory.mkdirs())
      throw new IOException("Cannot create document directory");
    String path = path(page);
    for (int redirect = 0; redirect < 6; redirect++) {
      String safe = ORIGIN + path;
      HttpURLConnection connection = connections.open(safe);
      // partial is created fresh on each attempt. The finally block deletes it after any failure.
      // After a successful move the .part file no longer exists, so nothing is deleted.
      File partial = null;
      try {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        String stored = CookieManager.getInstance().getCookie(safe);
        if (stored != null) connection.setRequestProperty("Cookie", stored);
        int status = connection.getResponseCode();
        if (status == 301 || status == 302 || status == 303
            || status == 307 || status == 308) {
          String next = connection.getHeaderField("Location");
          if (next == null) throw new IOException("Missing redirect");
          path = path(URI.create(safe).resolve(next).toString());
          continue;
        }
        if (status != 200) throw new IOException("Document access denied");
        // -1 means no Content-Length header. In that case only the non-empty and MAX_DOCUMENT
        // checks apply to the received bytes.
        long expected = -1;
        String length = connection.getHeaderField("Content-Length");
        if (length != null) {
          try {
            expected = Long.parseLong(length);
          } catch (NumberFormatException error) {
            throw new IOException("Invalid document length", error);
          }
          if (expected < 0 || expected > MAX_DOCUMENT) {
            throw new IOException("Invalid document length");
          }
        }
        // Drops parameters after ';', so "application/pdf; charset=x" matches. A missing content
        // type becomes "null" and is refused by the list below.
        String mime = String.valueOf(connection.getContentType()).split(";", 2)[0];
        if (!mime.equals("application/pdf") && !mime.equals("video/mp4")
            && !mime.startsWith("image/")
            && !mime.equals("text/plain")
            && !mime.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
            && !mime.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
          throw new IOException("Unsupported document type");
        }
        partial = new File(directory, "document-" + UUID.randomUUID() + ".part");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long received = 0;
        byte[] buffer = new byte[32768];
        try (InputStream input = connection.getInputStream();
             FileOutputStream output = new FileOutputStream(partial)) {
          for (int read; (read = input.read(buffer)) != -1;) {
            received += read;
            // Checked before writing, so the .part file never holds more than MAX_DOCUMENT bytes.
            if (received > MAX_DOCUMENT || Thread.currentThread().isInterrupted()) {
              throw new IOException("Document transfer stopped");
            }
            output.write(buffer, 0, read);
            digest.update(buffer, 0, read);
          }
          // Syncs the data to storage before the stream closes and the file is renamed.
          output.getFD().sync();
        }
        // && binds tighter than ||. An empty body always fails, and a length mismatch fails only
        // when Content-Length was sent.
        if (received == 0 || expected >= 0 && received != expected) {
          throw new IOException("Incomplete document");
        }
        // Verified only when the server sends this header. The header is compared without regard
        // to case against AppUpdater.hex of the SHA-256 of exactly the bytes written.
        String serverHash = connection.getHeaderField("X-Content-SHA256");
        if (serverHash != null && !serverHash.equalsIgnoreCase(AppUpdater.hex(digest.digest()))) {
          throw new SecurityException("Document checksum mismatch");
        }
        // For images the extension is the subtype with non-alphanumerics removed: image/jpeg gives
        // "jpeg" and image/svg+xml gives "svgxml". text/plain gives "txt".
        String extension = mime.equals("application/pdf") ? "pdf" : mime.equals("video/mp4") ? "mp4" : mime.contains("wordprocessingml") ? "docx" : mime.contains("spreadsheetml") ? "xlsx" : mime.startsWith("image/") ? mime.substring(6).replaceAll("[^a-zA-Z0-9]", "") : "txt";
        // The name is "document-" plus a UUID, which contains no dots, so ".part" appears only as
        // the suffix being replaced.
        File file = new File(directory, partial.getName().replace(".part", "." + extension));
        // Files.move without options throws if the target already exists; the random UUID name
        // keeps that unlikely.
        java.nio.file.Files.move(partial.toPath(), file.toPath());
        return new Document(file, mime);
      } finally {
        connection.disconnect();
        if (partial != null && partial.exists()) partial.delete();
      }
    }
    throw new IOException("Too many redirects");
  }

  /**
   * Merges fields into the query already in page. Existing pairs whose decoded name is a key of
   * fields are dropped and the new values are appended: "/list?page=2&q=a" with {q: "b c"} gives
   * "/list?page=2&q=b+c". The kept pairs stay in their raw form.
   */
  static String queryPath(String page, Map<String, ?> fields) {
    String target = path(page);
    int queryStart = target.indexOf('?');
    String base = queryStart < 0 ? target : target.substring(0, queryStart);
    StringBuilder query = new StringBuilder();
    if (queryStart >= 0) {
      // Empty segments, as in "a=1&&b=2", are skipped, so they add no stray '&'.
      for (String pair : target.substring(queryStart + 1).split("&")) {
        if (pair.isEmpty()) continue;
        String rawName = pair.split("=", 2)[0];
        String name;
        try {
          name = java.net.URLDecoder.decode(rawName, "UTF-8");
        } catch (java.io.UnsupportedEncodingException impossible) {
          throw new AssertionError(impossible);
        }
        if (!fields.containsKey(name)) {
          if (query.length() > 0) query.append('&');
          query.append(pair);
        }
      }
    }
    String encoded = new String(formBody(fields), StandardCharsets.UTF_8);
    if (!encoded.isEmpty()) {
      if (query.length() > 0) query.append('&');
      query.append(encoded);
    }
    return base + (query.length() == 0 ? "" : "?" + query);
  }

  /**
   * Null values and null items are left out, and an Iterable repeats the key. For example, {tag:
   * [a, b], x: null} gives "tag=a&tag=b".
   */
  static byte[] formBody(Map<String, ?> fields) {
    StringBuilder body = new StringBuilder();
    for (Map.Entry<String, ?> entry : fields.entrySet()) {
      Object value = entry.getValue();
      for (Object individual : value instanceof Iterable<?> ? (Iterable<?>) value
          : Collections.singletonList(value)) {
        if (individual == null) continue;
        if (body.length() > 0) body.append('&');
        body.append(encode(entry.getKey()))
            .append('=')
            .append(encode(String.valueOf(individual)));
      }
    }
    return body.toString().getBytes(StandardCharsets.UTF_8);
  }

  /**
   * A null fields map means GET and a non-null map means POST. jsonOnly chooses the Accept type,
   * the expected content type and whether the schema check runs.
   */
  Page request(String page, Map<String, ?> fields) throws Exception {
    return request(page, fields, false, null);
  }

  JSONObject data(String page) throws Exception {
    return request(page, null, true, null).data;
  }

  JSONObject formData(String page, Map<String, ?> fields) throws Exception {
    return request(page, fields, true, null).data;
  }

  /**
   * The token is passed as a field only so that the method becomes POST and the X-CSRFToken header
   * is set. The JSON payload then replaces the form body, so the token is not sent in the body.
   */
  JSONObject json(String page, JSONObject payload, String csrf) throws Exception {
    return request(page, Collections.singletonMap("csrfmiddlewaretoken", csrf), true, payload).data;
  }

  /**
   * Accepts tokens of at most 1500 characters and durations from 0 to 86400 seconds. It sends an
   * empty CSRF token and ignores the returned data.
   */
  void pulse(String token, int seconds) throws Exception {
    if (token == null || token.length() > 1500
        || seconds < 0 || seconds > 24 * 60 * 60)
      throw new IllegalArgumentException("Invalid visit pulse");
    json("/metrics/pulse/", new JSONObject().put("token", token)
        .put("seconds", seconds), "");
  }

  private Page request(String page, Map<String, ?> fields, boolean jsonOnly, JSONObject body) throws Exception {
    String path = path(page);
    String method = fields == null ? "GET" : "POST";
    byte[] formContent = null;
    String formType = "application/x-www-form-urlencoded; charset=UTF-8";
    Multipart multipart = null;
    if (fields != null) {
      if (hasUploads(fields)) {
        // "FieldHub" plus 32 hex digits is 40 characters, which fits the boundary pattern that
        // Multipart requires.
        String boundary = "FieldHub" + UUID.randomUUID().toString().replace("-", "");
        multipart = new Multipart(fields, boundary);
        formType = "multipart/form-data; boundary=" + boundary;
      } else {
        formContent = formBody(fields);
      }
    }
    // A JSON body replaces any form encoding built above, while multipart is still null because
    // json() passes no uploads.
    if (body != null) {
      formContent = body.toString().getBytes(StandardCharsets.UTF_8);
      formType = "application/json; charset=UTF-8";
    }
    // Each attempt opens a new connection and sends the body again. A 307 or 308 keeps POST, so a
    // multipart body is streamed again and its files must still match their recorded sizes.
    for (int redirect = 0; redirect < 6; redirect++) {
      String safe = ORIGIN + path;
      HttpURLConnection connection = connections.open(safe);
      try {
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(requestTimeout);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestMethod(method);
        connection.setRequestProperty(
            "Accept", jsonOnly ? "application/json" : MEDIA);
        connection.setRequestProperty(
            "User-Agent", "FieldHubAndroid/1.1.4 (Android; Mobile)");
        if (development) {
          connection.setRequestProperty("X-PrineLin-Development", "1");
        }
        if (body != null && formContent != null) {
          // Sent only with a JSON body, and the value comes from the csrfmiddlewaretoken field
          // that json() supplies.
          connection.setRequestProperty("X-CSRFToken", String.valueOf(fields.get("csrfmiddlewaretoken")));
        }
        connection.setRequestProperty("Cache-Control", "no-cache");
        String stored = CookieManager.getInstance().getCookie(safe);
        if (stored != null) connection.setRequestProperty("Cookie", stored);
        if (formContent != null || multipart != null) {
          connection.setDoOutput(true);
          connection.setRequestProperty("Content-Type", formType);
          connection.setRequestProperty("Origin", ORIGIN);
          connection.setRequestProperty("Referer", safe);
          // Fixed-length mode needs the exact byte count; for multipart this is Multipart.length,
          // which write() checks by failing on any mismatch.
          connection.setFixedLengthStreamingMode(multipart != null ? multipart.length : formContent.length);
          try (OutputStream output = connection.getOutputStream()) {
            if (multipart != null) multipart.write(output);
            else output.write(formContent);
          }
        }
        int status = connection.getResponseCode();
        // Cookies are stored under the current URL before the redirect check, so cookies set on a
        // redirect response are sent on the next hop. flush() then persists them.
        for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
          if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
            for (String cookie : header.getValue()) {
              CookieManager.getInstance().setCookie(safe, cookie);
            }
          }
        }
        CookieManager.getInstance().flush();
        if (status == 301 || status == 302 || status == 303 || status == 307 || status == 308) {
          String next = connection.getHeaderField("Location");
          if (next == null) {
            throw new IOException("Missing redirect");
          }
          path = path(URI.create(safe).resolve(next).toString());
          // A 303 always switches to GET, and a 301 or 302 does so only after a POST; the body is
          // dropped in both cases.
          if (status == 303 || (status == 301 || status == 302) && method.equals("POST")) {
            method = "GET";
            formContent = null;
            multipart = null;
          }
          continue;
        }
        // The pulse endpoint may answer 204 with no body, so a successful JSON POST there returns
        // {"ok": true} instead of failing the content-type check.
        if (status == 204 && jsonOnly && path.equals("/metrics/pulse/")
            && body != null && "POST".equals(method) && formContent != null) {
          return new Page(path, new JSONObject().put("ok", true), status);
        }
        // The content type is checked before the body is read, and this applies to error statuses
        // too.
        if (!String.valueOf(connection.getContentType()).startsWith(jsonOnly ? "application/json" : MEDIA))
          throw new IOException("Native API unavailable");
        // For status 400 and above the error stream is parsed and returned in the Page with its
        // status instead of being thrown.
        InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (input == null) throw new IOException("Empty response");
        try (InputStream source = input) {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          byte[] buffer = new byte[8192];
          for (int read; (read = source.read(buffer)) != -1;) {
            if (output.size() + read > MAX_RESPONSE) throw new IOException("Response too large");
            output.write(buffer, 0, read);
          }
          JSONObject json = new JSONObject(output.toString("UTF-8"));
          // Applies only to versioned-media replies. A missing schema reads as 0 through optInt
          // and is rejected.
          if (!jsonOnly && json.optInt("schema") != 1) {
            throw new IOException("Unsupported API version");
          }
          return new Page(path, json, status);
        }
      } finally {
        connection.disconnect();
      }
    }
    throw new IOException("Too many redirects");
  }
}
