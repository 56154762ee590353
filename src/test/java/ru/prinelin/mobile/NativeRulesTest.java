/*
 * Exercises the app's native layer under Robolectric: NativeTransport's path and link checks, its
 * query, form and multipart encoding, and its redirect, status and type handling against a locally
 * served site tree; NativeUploads' limits and cleanup; NativeDraftState's redaction and
 * session-bound restore; NativeGuestReading's per-book places; NativeVisits' second counting; and
 * NativeDocuments' scoped deletion. Each test builds its own fixtures from the TemporaryFolder
 * rule and the fields helper. Several tests rely on CookieManager or object state set earlier in
 * the same test, so their statements must keep their order.
 */
package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeRulesTest {
  /**
   * Gives each test fresh directories that JUnit deletes afterwards, so site trees, uploads and
   * documents from one test do not reach another.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds an insertion-ordered map from alternating keys and values; order matters because the
   * encoding asserts compare exact bodies, so fields("a", "1", "f", x) emits a before f. Null
   * values stay as entries, which lets tests check that nulls are dropped, and an odd argument
   * count fails at pairs[i + 1].
   */
  private static Map<String, Object> fields(Object... pairs) {
    Map<String, Object> fields = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) fields.put((String) pairs[i], pairs[i + 1]);
    return fields;
  }

  @Test
  public void routesStayOnTheSiteAndReaderLinksAreChecked() {
    // path keeps a site-relative path as is and reduces an https URL on the site host, even with
    // an explicit port 443, to its path; the refused cases are another host, plain http, a
    // scheme-relative URL, user info, a non-default port, a relative path and an origin with no
    // path.
    assertEquals("/a/?b=1", NativeTransport.path("/a/?b=1"));
    assertEquals("/x", NativeTransport.path("https://fieldhub.example:443/x"));
    for (String refused : new String[] {"https://other.example/x", "http://fieldhub.example/x", "//evil.example/x",
        "https://u@fieldhub.example/", "https://fieldhub.example:8443/", "x/y", "https://fieldhub.example"})
      assertThrows(refused, SecurityException.class, () -> NativeTransport.path(refused));
    // readerLink resolves relative hrefs against the base path, so "b/" under /r/a/ becomes
    // /r/a/b/ and a fragment stays on the page; tel and mailto pass only in the shapes shown,
    // while a script scheme, a tel with letters, a mailto with a query and a URL with user info
    // are refused.
    assertEquals("https://fieldhub.example/r/a/b/", NativeTransport.readerLink("/r/a/", "b/").toString());
    assertEquals("https://fieldhub.example/r/a/#p", NativeTransport.readerLink("/r/a/", "#p").toString());
    assertEquals("tel:+7(999)000-11-22", NativeTransport.readerLink("/", "tel:+7(999)000-11-22").toString());
    assertNotNull(NativeTransport.readerLink("/", "mailto:a@b.example"));
    for (String refused : new String[] {"javascript:alert(1)", "tel:call-me", "mailto:a@b.example?cc=c@d.example", "https://u@x.example/"})
      assertThrows(refused, SecurityException.class, () -> NativeTransport.readerLink("/", refused));
  }

  @Test
  public void queriesAndFormsAreEncoded() {
    // queryPath replaces a parameter by name in place and encodes a space as plus, so q=a becomes
    // q=b+c while page=2 stays first; a null value removes the parameter, and an empty map leaves
    // the path unchanged.
    assertEquals("/list/?page=2&q=b+c", NativeTransport.queryPath("/list/?page=2&q=a", fields("q", "b c")));
    assertEquals("/list/?q=a", NativeTransport.queryPath("/list/?page=2&q=a", fields("page", null)));
    assertEquals("/list/", NativeTransport.queryPath("/list/", fields()));
    // formBody repeats the name for each list item, skips null items, and percent-encodes
    // non-ASCII text as UTF-8 bytes.
    assertEquals("t=a&t=b&n=%D1%8F", new String(NativeTransport.formBody(fields("t", Arrays.asList("a", null, "b"), "n", "я")), StandardCharsets.UTF_8));
  }

  @Test
  public void multipartNamesPartsAndRefusesWhatWouldBreakItsLength() throws Exception {
    NativeTransport.Upload upload = new NativeTransport.Upload("a\"b.txt", "text/plain", "hi".getBytes());
    // Each part opens with the boundary and CRLF, the quote in the filename becomes an underscore,
    // the null field yields no part, and the body ends with the closing boundary and CRLF.
    assertEquals("--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n"
        + "--B\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a_b.txt\"\r\nContent-Type: text/plain\r\n\r\nhi\r\n--B--\r\n",
        new String(NativeTransport.multipartBody(fields("a", "1", "f", List.of(upload), "skip", null), "B"), StandardCharsets.UTF_8));
    // hasUploads looks one list level deep, so an upload inside a list of lists is not detected.
    assertTrue(NativeTransport.hasUploads(fields("f", List.of(upload))));
    assertFalse(NativeTransport.hasUploads(fields("f", List.of(List.of(upload)))));
    // Each row pairs a boundary with fields the Multipart constructor must refuse: a boundary with
    // a space, a field name with "=", an empty upload, and a content type carrying CRLF.
    Object[][] refused = {{"a b", fields("a", "1")}, {"B", fields("a=", "1")}, {"B", fields("f", new NativeTransport.Upload("e", "text/plain", new byte[0]))},
        {"B", fields("f", new NativeTransport.Upload("m", "text/plain\r\nX: y", new byte[1]))}};
    for (Object[] bad : refused)
      assertThrows(IOException.class, () -> new NativeTransport.Multipart((Map<String, ?>) bad[1], (String) bad[0]));
    // The file holds three bytes when Multipart is built and two when it is written, and write
    // must then throw IOException instead of producing a body.
    File file = folder.newFile("u.bin");
    Files.write(file.toPath(), new byte[] {1, 2, 3});
    NativeTransport.Multipart changed = new NativeTransport.Multipart(fields("f", new NativeTransport.Upload("u", "a/b", file)), "B");
    Files.write(file.toPath(), new byte[] {1, 2});
    assertThrows(IOException.class, () -> changed.write(new java.io.ByteArrayOutputStream()));
  }

  @Test
  public void transportFollowsRedirectsOnTheSiteAndChecksStatusAndType() throws Exception {
    java.nio.file.Path site = folder.newFolder("site").toPath();
    // Fixtures: /a/ redirects to /b/ and sets a session cookie, /out/ leaves the site, /loop/
    // redirects to itself, /gone/ is a 404 with a JSON body, /old/ has schema 2, t.txt is not
    // JSON, and a POST to /keep/ gets a 307 to /b/.
    Host.put(site, "fieldhub.example/a/index.json.head", "Status: 302\nLocation: /b/\nSet-Cookie: sessionid=s9; Path=/");
    Host.put(site, "fieldhub.example/b/index.json", "{\"schema\":1,\"screen\":\"notice\"}");
    Host.put(site, "fieldhub.example/out/index.json.head", "Status: 302\nLocation: https://other.example/");
    Host.put(site, "fieldhub.example/loop/index.json.head", "Status: 307\nLocation: /loop/");
    Host.put(site, "fieldhub.example/gone/index.json", "{\"schema\":1,\"error\":\"нет\"}");
    Host.put(site, "fieldhub.example/gone/index.json.head", "Status: 404");
    Host.put(site, "fieldhub.example/old/index.json", "{\"schema\":2}");
    Host.put(site, "fieldhub.example/t.txt", "text");
    Host.put(site, "fieldhub.example/keep/index.json.post.head", "Status: 307\nLocation: /b/");
    Host.put(site, "fieldhub.example/b/index.json.post", "{\"schema\":1,\"screen\":\"posted\"}");
    try (StandIn standIn = Host.serve(site)) {
      NativeTransport api = new NativeTransport();
      // The page reports the path after the redirect, and the cookie set on the redirect response
      // must already be in CookieManager.
      NativeTransport.Page page = api.request("/a/", null);
      assertEquals("/b/", page.path);
      assertTrue(CookieManager.getInstance().getCookie("https://fieldhub.example/b/").contains("sessionid=s9"));
      // After the 307 the request is still a POST with the same body, so it reaches the POST
      // fixture of /b/ and the last logged request ends with x=1.
      assertEquals("posted", api.request("/keep/", fields("x", "1")).data.getString("screen"));
      assertTrue(standIn.log().get(standIn.log().size() - 1).endsWith("body: x=1"));
      // A 404 that carries a valid JSON body comes back as a page with its status instead of an
      // exception.
      assertEquals(404, api.request("/gone/", null).status);
      // Leaving the site is a SecurityException, kept apart from the IOException cases below: a
      // redirect loop, an unsupported schema, a non-JSON type and a missing path.
      assertThrows(SecurityException.class, () -> api.request("/out/", null));
      for (String failing : new String[] {"/loop/", "/old/", "/t.txt", "/none/"})
        assertThrows(failing, IOException.class, () -> api.request(failing, null));
      // Downloads fail on an empty body, a 403 and a redirect loop, and refuse an off-site
      // redirect; the final count requires that no failed download left a file behind.
      File documents = folder.newFolder("documents");
      Host.put(site, "fieldhub.example/empty.pdf", "");
      Host.put(site, "fieldhub.example/denied.pdf", "x");
      Host.put(site, "fieldhub.example/denied.pdf.head", "Status: 403");
      for (String failing : new String[] {"/empty.pdf", "/denied.pdf", "/loop/"})
        assertThrows(failing, IOException.class, () -> api.document(failing, documents));
      assertThrows(SecurityException.class, () -> api.document("/out/", documents));
      assertEquals(0, documents.listFiles().length);
    }
  }

  @Test
  public void uploadsStayWithinTheLimitAndAreCleanedUp() throws Exception {
    File parent = folder.newFolder("uploads");
    // A session-named folder holding one .upload file stands for files of a session that no longer
    // runs, and constructing NativeUploads must remove it.
    File leftover = new File(parent, "00000000-0000-0000-0000-000000000000");
    assertTrue(leftover.mkdir() && new File(leftover, "00000000-0000-0000-0000-000000000001.upload").createNewFile());
    NativeUploads uploads = new NativeUploads(parent);
    assertFalse("a dead session's files", leftover.exists());
    // capture rejects 11 bytes against a limit of 10, an empty stream and a zero limit, and none
    // of these may leave a file in the directory.
    assertThrows(IOException.class, () -> uploads.capture("a", "a/b", new ByteArrayInputStream(new byte[11]), 10));
    assertThrows(IOException.class, () -> uploads.capture("a", "a/b", new ByteArrayInputStream(new byte[0]), 10));
    assertThrows(IOException.class, () -> uploads.capture("a", "a/b", new ByteArrayInputStream(new byte[1]), 0));
    assertEquals(0, uploads.directory.listFiles().length);
    // A stream of exactly the limit is accepted, so the bound is inclusive.
    NativeTransport.Upload kept = uploads.capture("a", "a/b", new ByteArrayInputStream(new byte[10]), 10);
    assertEquals(10, kept.size);
    // A second instance on the same parent leaves the first one's live file alone, and discard
    // called on the first instance does not delete a file captured by the other.
    NativeUploads other = new NativeUploads(parent);
    assertTrue("a live session stays", kept.file.exists());
    uploads.discard(new NativeTransport.Upload("x", "a/b", other.capture("x", "a/b", new ByteArrayInputStream(new byte[1]), 1).file));
    assertEquals(1, other.directory.listFiles().length);
    // close removes the instance's own directory, after which capture fails.
    uploads.close();
    assertFalse(uploads.directory.exists());
    assertThrows(IOException.class, () -> uploads.capture("a", "a/b", new ByteArrayInputStream(new byte[1]), 1));
  }

  @Test
  public void draftsAreRedactedAndRestoredOnlyForTheSameFreshSession() throws Exception {
    // Two cookies are set so the next check can change one unrelated to login and still expect the
    // same binding.
    CookieManager.getInstance().setCookie("https://fieldhub.example/", "sessionid=s1; Path=/");
    CookieManager.getInstance().setCookie("https://fieldhub.example/", "theme=dark; Path=/");
    String binding = NativeDraftState.binding("/f/");
    assertFalse(binding.isEmpty());
    CookieManager.getInstance().setCookie("https://fieldhub.example/", "theme=light; Path=/");
    assertEquals("only session and csrf cookies bind", binding, NativeDraftState.binding("/f/"));
    // The form has a text, a password and a files field; the captured draft must not contain the
    // password value.
    JSONObject data = new JSONObject("{\"csrf\":\"old\",\"session\":{\"authenticated\":true,\"id\":\"5\",\"role\":\"client\"},\"form\":{\"fields\":["
        + "{\"type\":\"text\",\"value\":\"Тула\"},{\"type\":\"password\",\"value\":\"1234\"},{\"type\":\"files\",\"value\":\"a\"}]}}");
    NativeTransport.Page page = new NativeTransport.Page("/f/", data, 200);
    String draft = NativeDraftState.capture(page, 1000, binding);
    assertFalse(draft.contains("1234"));
    JSONObject fresh = new JSONObject(data.toString()).put("csrf", "new");
    // Restore is still accepted exactly 86,400,000 ms after capture, keeps the draft's text value
    // and takes csrf from the fresh page; one millisecond later, or a time before capture, gives
    // null.
    NativeTransport.Page restored = NativeDraftState.restore(draft, new NativeTransport.Page("/f/", fresh, 200), 1000 + 86_400_000, binding);
    assertEquals("Тула", restored.data.getJSONObject("form").getJSONArray("fields").getJSONObject(0).getString("value"));
    assertEquals("new", restored.data.getString("csrf"));
    assertNull("too old", NativeDraftState.restore(draft, page, 1001 + 86_400_000, binding));
    assertNull("from the future", NativeDraftState.restore(draft, page, 999, binding));
    // Each following null changes one input: binding, empty binding, path, session id, status 500.
    assertNull("other login", NativeDraftState.restore(draft, page, 1000, binding + "0"));
    assertNull("no cookies", NativeDraftState.restore(draft, page, 1000, ""));
    assertNull("other path", NativeDraftState.restore(draft, new NativeTransport.Page("/g/", data, 200), 1000, binding));
    assertNull("other user", NativeDraftState.restore(draft, new NativeTransport.Page("/f/", new JSONObject(data.toString().replace("\"5\"", "\"6\"")), 200), 1000, binding));
    assertNull("error page", NativeDraftState.restore(draft, new NativeTransport.Page("/f/", data, 500), 1000, binding));
    // A page flagged sensitive yields no draft, and a draft captured without a session block is
    // not restored onto a page lacking one.
    assertNull(NativeDraftState.capture(new NativeTransport.Page("/f/", new JSONObject().put("sensitive", true), 200), 1000, binding));
    String anonymous = NativeDraftState.capture(new NativeTransport.Page("/f/", new JSONObject().put("a", 1), 200), 1000, binding);
    assertNull("no session block", NativeDraftState.restore(anonymous, new NativeTransport.Page("/f/", new JSONObject(), 200), 1000, binding));
  }

  @Test
  public void guestReadingKeepsPlacesAndBookmarksPerBook() throws Exception {
    // book drops the language prefix and the query, leaving /knowledge/<slug>/; the listing page,
    // deeper paths and other sections are refused.
    assertEquals("/knowledge/soil-101/", NativeGuestReading.book("/ru/knowledge/soil-101/?x=1"));
    for (String refused : new String[] {"/knowledge/", "/knowledge/a/b/", "/catalog/x/"})
      assertThrows(refused, IllegalArgumentException.class, () -> NativeGuestReading.book(refused));
    NativeGuestReading reading = new NativeGuestReading(RuntimeEnvironment.getApplication());
    // true sets the bookmark at section 5, null leaves it, and the save with section 0 and false
    // changes nothing, so place 7 and bookmark 5 remain.
    reading.save("/knowledge/a/", 5, true);
    reading.save("/knowledge/a/", 7, null);
    reading.save("/knowledge/a/", 0, false);
    JSONArray links = new JSONArray();
    // The second call adds no duplicates, and the place link comes before the bookmark link.
    reading.links("/knowledge/a/", 3, links);
    reading.links("/knowledge/a/", 3, links);
    assertEquals("[{\"title\":\"Продолжить чтение\",\"url\":\"\\/knowledge\\/a\\/?section=7\"},"
        + "{\"title\":\"К моей закладке\",\"url\":\"\\/knowledge\\/a\\/?section=5\"}]", links.toString());
    reading.save("/knowledge/a/", 7, false);
    assertFalse(reading.get("/knowledge/a/").has("bookmark"));
    // After saves for 100 other books the first book's entry is gone while the newest is kept, so
    // stored books are capped and the earliest one is dropped.
    for (int i = 0; i < 100; i++) reading.save("/knowledge/b" + i + "/", 1, null);
    assertEquals(0, reading.get("/knowledge/a/").length());
    assertEquals(1, reading.get("/knowledge/b99/").getInt("section"));
  }

  @Test
  public void visitsSendWholeForegroundSecondsPerToken() throws Exception {
    // The now array lets the test set the clock, and pulses records token:seconds for each send.
    long[] now = {0};
    List<String> pulses = new ArrayList<>();
    NativeVisits visits = new NativeVisits(() -> now[0], (token, seconds) -> pulses.add(token + ":" + seconds));
    // a sends 0 and then 12 whole seconds for 12.5 s, the repeated flush adds nothing, the
    // 1501-character token and c, opened after close, never appear, and b appears twice across its
    // open, the snapshot and the restored instance's resume.
    visits.resume();
    visits.open(new JSONObject().put("token", "a"));
    now[0] = 12_500;
    visits.flush();
    visits.flush();
    visits.pause();
    now[0] = 50_000;
    visits.open(new JSONObject().put("token", "x".repeat(1501)));
    visits.open(new JSONObject().put("token", "b"));
    Bundle saved = visits.snapshot();
    visits.close();
    visits.open(new JSONObject().put("token", "c"));
    NativeVisits restored = new NativeVisits(() -> now[0], (token, seconds) -> pulses.add(token + ":" + seconds));
    restored.restore(saved);
    restored.resume();
    assertEquals(List.of("a:0", "a:12", "b:0", "b:0"), pulses);
  }

  @Test
  public void documentsAreDeletedOnlyInTheirFolderAndByName() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    // directory only resolves the path; mkdirs must create it, so the test starts from an absent
    // folder.
    File directory = NativeDocuments.directory(context);
    assertTrue(directory.mkdirs());
    File document = new File(directory, "document-00000000-0000-0000-0000-000000000000.pdf");
    File other = new File(directory, "notes.txt");
    File outside = new File(context.getFilesDir(), "document-00000000-0000-0000-0000-000000000001.pdf");
    for (File file : new File[] {document, other, outside}) assertTrue(file.createNewFile());
    // discard refuses a document-named file outside the folder and a differently named file inside
    // it; clear deletes only document-named files there, and discard on the already deleted
    // document still returns true.
    assertFalse(NativeDocuments.discard(context, outside));
    assertFalse(NativeDocuments.discard(context, other));
    assertTrue(NativeDocuments.clear(context));
    assertFalse(document.exists());
    assertTrue(other.exists() && outside.exists());
    assertTrue(NativeDocuments.discard(context, document));
  }
}
