/*
 * Robolectric tests of MainActivity, the WebView shell around the site at HOME. They cover its
 * start settings and restored history, the sections menu, which links stay in the WebView, the
 * error panel, the compact-controls script, the file chooser, downloads and the hiding header.
 * Each test gets a fresh activity from start() and drives the WebView's client and chrome client
 * directly through the WebView shadow, instead of loading real pages. The EngineFileChooser shadow
 * supplies parseResult, so picker results reach the activity as a Uri array or null.
 */
package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.PopupMenu;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.EngineFileChooser.class)
public class MainActivityTest {
  /**
   * The trailing slash matters: assertions compare whole URLs built by appending paths to this
   * value.
   */
  private static final String HOME = "https://fieldhub.example/";
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView web;

  @Before
  public void start() throws Exception {
    // setup() runs the activity through create, start and resume, so the WebView exists and HOME
    // has been loaded before any test body runs.
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    // web is a private field read by reflection; Host.field returns null if no field has that
    // name, and the tests would then fail on the first call through it.
    web = (WebView) Host.field(activity, "web");
  }

  /** The WebView engine's part of the file chooser: the picked file, or null on cancel. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class EngineFileChooser {
    /**
     * RESULT_OK with data carrying a Uri gives a one-element array; a cancel or missing data gives
     * null, which is what w6 expects the page callback to receive.
     */
    @Implementation
    protected static Uri[] parseResult(int result, Intent data) {
      return result == Activity.RESULT_OK && data != null && data.getData() != null ? new Uri[] {data.getData()} : null;
    }
  }

  /**
   * A minimal request: mainFrame separates a document load from a subresource, and every request
   * claims a user gesture and the GET method.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /**
   * Asks the WebView client about a main-frame URL; false means the WebView loads it itself, true
   * means the activity handled it some other way.
   */
  private boolean route(String url) {
    return web.getWebViewClient().shouldOverrideUrlLoading(web, request(url, true));
  }

  /**
   * Searches the touchables of the whole window, so it finds buttons in the header as well as in
   * the error panel; it throws when no button has exactly that text.
   */
  private Button button(String text) {
    for (View view : activity.getWindow().getDecorView().getTouchables())
      if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
    throw new AssertionError("No button " + text);
  }

  /**
   * Checks the state right after setup, then pushes two history entries and recreates the
   * activity. The new WebView must report the last pushed entry, so saving and restoring state has
   * to carry the WebView's back history.
   */
  @Test
  public void w1_startLoadsHomeWithItsSettingsAndHistoryComesBack() throws Exception {
    assertEquals(HOME, shadowOf(web).getLastLoadedUrl());
    assertTrue(Host.texts(activity.getWindow().getDecorView()).containsAll(java.util.List.of("FieldHub", "☰ Разделы")));
    WebSettings settings = web.getSettings();
    // Only the suffix is compared, so the app's tag must be appended to the end of the default
    // agent string.
    assertTrue(settings.getUserAgentString().endsWith(" FieldHubAndroid/1.1.4"));
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
    assertFalse(settings.getAllowFileAccess());
    assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    assertTrue(CookieManager.getInstance().acceptCookie());
    // The value 40 must pass unchanged from the chrome client's callback to the ProgressBar.
    web.getWebChromeClient().onProgressChanged(web, 40);
    assertEquals(40, ((android.widget.ProgressBar) Host.field(activity, "progress")).getProgress());

    shadowOf(web).pushEntryToHistory(HOME);
    shadowOf(web).pushEntryToHistory(HOME + "materials/");
    // recreate() destroys the activity and builds a new one from saved state, so the WebView is
    // read again from the new instance.
    controller.recreate();
    WebView restored = (WebView) Host.field(controller.get(), "web");
    assertEquals(HOME + "materials/", restored.getUrl());
  }

  /**
   * The menu holds every entry of MainActivity.SECTIONS plus one update-check item with id
   * SECTIONS.length. Clicking item id 7 while a /roles/agent/ page is loaded must keep that
   * prefix, giving /roles/agent/materials/.
   */
  @Test
  public void w2_sectionsKeepTheRolePrefixOfThePageOnScreen() throws Exception {
    web.loadUrl(HOME + "roles/agent/cabinet/");
    button("☰ Разделы").performClick();
    PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
    assertEquals(MainActivity.SECTIONS.length + 1, menu.getMenu().size());
    assertEquals("Проверить обновления", menu.getMenu().findItem(MainActivity.SECTIONS.length).getTitle());
    shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(7));
    assertEquals(HOME + "roles/agent/materials/", shadowOf(web).getLastLoadedUrl());
  }

  /**
   * The role prefix is taken only from an https URL on the site's host, with or without www and
   * trailing slash, and only for a recognised role name: roles/agents gives no prefix. An http
   * URL, another host or null falls back to the bare section path, and the path's query string is
   * kept.
   */
  @Test
  public void sectionUrlTakesTheRoleOnlyFromTheSiteOverHttps() {
    assertEquals(HOME + "roles/client/knowledge/", MainActivity.sectionUrl("https://www.fieldhub.example/roles/client", "/knowledge/"));
    assertEquals(HOME + "catalog/?type=product", MainActivity.sectionUrl("https://fieldhub.example/roles/guest/x/", "/catalog/?type=product"));
    assertEquals(HOME + "cabinet/", MainActivity.sectionUrl("http://fieldhub.example/roles/agent/", "/cabinet/"));
    assertEquals(HOME + "cabinet/", MainActivity.sectionUrl("https://other.example/roles/agent/", "/cabinet/"));
    assertEquals(HOME + "cabinet/", MainActivity.sectionUrl("https://fieldhub.example/roles/agents/", "/cabinet/"));
    assertEquals(HOME, MainActivity.sectionUrl(null, "/"));
  }

  /**
   * Other hosts stay in the WebView when loaded in a subframe. An http link to the site goes out
   * as a VIEW intent, tel: becomes DIAL, and mailto and app schemes go out as VIEW with the same
   * data. intent: links start nothing and show a toast instead.
   */
  @Test
  public void w3_siteLinksStayAndOthersGoToOtherApps() {
    assertFalse(route(HOME + "catalog/"));
    assertFalse(route("https://www.fieldhub.example/"));
    assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(web, request("https://maps.example/", false)));
    // None of the three links kept in the WebView may have started an activity.
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertTrue(route("http://fieldhub.example/"));
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    assertTrue(route("tel:+79990001122"));
    assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    for (String link : new String[] {"mailto:a@b.example", "tg://resolve?domain=x", "whatsapp://send"}) {
      assertTrue(route(link));
      assertEquals(Uri.parse(link), shadowOf(activity).getNextStartedActivity().getData());
    }
    assertTrue(route("intent://x#Intent;end"));
    assertNull(shadowOf(activity).getNextStartedActivity());
    assertEquals("Эта ссылка доступна через браузер", ShadowToast.getTextOfLatestToast());
    // With checkActivities(true), starting an activity that nothing resolves throws, and this
    // drives the no-app toast for an external main-frame link.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(route("https://maps.example/"));
    assertEquals("Нет приложения для открытия ссылки", ShadowToast.getTextOfLatestToast());
  }

  /**
   * A subresource error leaves the panel hidden. Only a main-frame error shows it and hides the
   * WebView, and retry reloads the URL from the last onPageStarted call.
   */
  @Test
  public void w4_failedDocumentShowsThePanelAndRetryReloadsTheLastStartedUrl() throws Exception {
    View panel = (View) Host.field(activity, "error");
    web.getWebViewClient().onPageStarted(web, HOME + "vacancies/", null);
    web.getWebViewClient().onReceivedError(web, request(HOME + "x.png", false), null);
    assertEquals(View.GONE, panel.getVisibility());
    web.getWebViewClient().onReceivedError(web, request(HOME + "vacancies/", true), null);
    assertEquals(View.VISIBLE, panel.getVisibility());
    assertEquals(View.GONE, web.getVisibility());
    button("Повторить").performClick();
    assertEquals(HOME + "vacancies/", shadowOf(web).getLastLoadedUrl());
    assertEquals(View.VISIBLE, web.getVisibility());

    // Back pressed while the panel is up must hide the panel and also go back once in the WebView
    // history.
    web.getWebViewClient().onReceivedError(web, request(HOME + "vacancies/", true), null);
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(View.GONE, panel.getVisibility());
    assertEquals(1, shadowOf(web).getGoBackInvocations());
  }

  /**
   * The script runs only on site pages. An other-host page that reaches 100 % and commits leaves
   * nothing evaluated. On the site, onPageFinished leads to the script within 300 ms of
   * main-looper time.
   */
  @Test
  public void w5_compactControlsRunOnlyInTheSitesPages() {
    web.loadUrl("https://other.example/");
    web.getWebChromeClient().onProgressChanged(web, 100);
    web.getWebViewClient().onPageCommitVisible(web, "https://other.example/");
    assertNull(shadowOf(web).getLastEvaluatedJavascript());
    web.loadUrl(HOME);
    web.getWebViewClient().onPageFinished(web, HOME);
    // Moves the paused main looper's clock forward, so posts delayed by up to 300 ms run.
    ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
    assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("fieldhub-lite-controls"));
  }

  /**
   * The page's callback must be called exactly once per chooser. A pick passes the picked Uri, a
   * cancel passes null, and a missing picker app still calls back, making the third call, and
   * shows a toast, so the page is never left waiting.
   */
  @Test
  public void w6_fileInputOpensThePickerAndThePickGoesBackToThePage() {
    Uri[][] answers = new Uri[2][];
    int[] calls = {0};
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      @Override public int getMode() { return MODE_OPEN; }
      @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
      @Override public boolean isCaptureEnabled() { return false; }
      @Override public CharSequence getTitle() { return null; }
      @Override public String getFilenameHint() { return null; }
      @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
    };
    // answers keeps each callback value in call order, and calls counts the calls; arrays let the
    // lambda change them.
    ValueCallback<Uri[]> callback = value -> answers[calls[0]++] = value;
    assertTrue(web.getWebChromeClient().onShowFileChooser(web, callback, params));
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://files/1")));
    assertEquals(Uri.parse("content://files/1"), answers[0][0]);

    web.getWebChromeClient().onShowFileChooser(web, callback, params);
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    assertEquals(2, calls[0]);
    assertNull(answers[1]);

    // From here startActivity throws for intents nothing resolves, so the chooser has no picker to
    // open.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    web.getWebChromeClient().onShowFileChooser(web, value -> calls[0]++, params);
    assertEquals(3, calls[0]);
    assertEquals("Выбор файлов недоступен", ShadowToast.getTextOfLatestToast());
  }

  /**
   * A site URL is queued in DownloadManager with the WebView's cookie for HOME, the page's user
   * agent and a destination under Download named from Content-Disposition. A URL on another host
   * is not queued but handed to a VIEW intent.
   */
  @Test
  public void w7_siteDownloadsGoToDownloadManagerWithTheSession() {
    CookieManager.getInstance().setCookie(HOME, "sessionid=s1");
    shadowOf(web).getDownloadListener().onDownloadStart(HOME + "files/price.pdf", "UA/1", "attachment; filename=price.pdf", "application/pdf", 10);
    DownloadManager manager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
    assertEquals(1, shadowOf(manager).getRequestCount());
    DownloadManager.Request queued = shadowOf(manager).getRequest(0);
    assertTrue(shadowOf(queued).getRequestHeaders().toString().contains("Cookie sessionid=s1"));
    assertTrue(shadowOf(queued).getRequestHeaders().toString().contains("User-Agent UA/1"));
    assertTrue(shadowOf(queued).getDestination().getPath().endsWith("/Download/price.pdf"));
    assertEquals("Файл сохраняется в папку «Загрузки»", ShadowToast.getTextOfLatestToast());

    shadowOf(web).getDownloadListener().onDownloadStart("https://cdn.example/a.zip", "UA/1", null, null, 1);
    // The count stays 1: the cdn URL added no DownloadManager request.
    assertEquals(1, shadowOf(manager).getRequestCount());
    assertEquals(Uri.parse("https://cdn.example/a.zip"), shadowOf(activity).getNextStartedActivity().getData());
  }

  /**
   * drag is 40 dp in pixels, and moving the finger up by it scrolls the page down. The first move
   * happens at scroll 0 and leaves the header shown. After scrolling two drags, about 80 dp past
   * the 32 dp threshold, further upward moves hide it and a downward move shows it. A return to
   * scroll 0 shows it without any touch.
   */
  @Test
  public void w8_headerHidesOnADragDownThePageAndShowsOnADragUpOrAtTheTop() throws Exception {
    View header = (View) Host.field(activity, "appHeader");
    View.OnTouchListener touch = shadowOf(web).getOnTouchListener();
    // Using density keeps the drag in dp, so the test holds on any emulated screen density.
    float drag = 40 * activity.getResources().getDisplayMetrics().density;
    long now = SystemClock.uptimeMillis();
    touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 500, 0));
    touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 500 - drag, 0));
    assertEquals("not scrolled past 32dp yet", View.VISIBLE, header.getVisibility());
    web.scrollTo(0, (int) (drag * 2));
    touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 500 - 2 * drag, 0));
    assertEquals(View.GONE, header.getVisibility());
    touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 500 - drag, 0));
    assertEquals(View.VISIBLE, header.getVisibility());
    touch.onTouch(web, MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 0, 500 - 2 * drag, 0));
    assertEquals(View.GONE, header.getVisibility());
    web.scrollTo(0, 0);
    assertEquals(View.VISIBLE, header.getVisibility());
  }

  /**
   * Back goes back in the WebView only while it can go back; otherwise it finishes the activity.
   */
  @Test
  public void w9_backGoesBackInTheWebHistoryElseCloses() {
    shadowOf(web).setCanGoBack(true);
    activity.onBackPressed();
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(web).setCanGoBack(false);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }
}
