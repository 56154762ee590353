package ru.prinelin.mobile;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MainActivity extends Activity {
  /**
   * Start page when no state is restored, and the first value of retryUrl.
   */
  private static final String HOME = "https://fieldhub.example/";
  private WebView web;
  private ProgressBar progress;
  private LinearLayout error;
  private LinearLayout appHeader;
  /**
   * Raw Y of the touch reference point for header show and hide; it is reset after each move that
   * passes the threshold.
   */
  private float touchY;
  /**
   * Pending file-chooser callback; each one is answered once, with a result or null, before it is
   * replaced, cleared or the activity is destroyed.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * URL of the last page that started loading; Retry reloads it.
   */
  private String retryUrl = HOME;
  private PopupMenu sectionsMenu;
  private AppUpdater updater;
  /**
   * Each row is {menu label, site path}. A row's index becomes its menu item id, and id
   * SECTIONS.length is reserved for the update-check item.
   */
  static final String[][] SECTIONS = {{"Главная","/"},{"Товары","/catalog/?type=product"},{"Услуги","/catalog/?type=service"},{"Закупаем","/page/harvest/"},{"Проекты","/#projects"},{"Ремонты","/page/remont_edv/"},{"Компания","/page/about-us/"},{"Статьи","/materials/"},{"База знаний","/knowledge/"},{"Калькуляторы","/calculators/"},{"Вакансии","/vacancies/"},{"Агентам","/agents/"},{"Сравнение","/comparisons/"},{"Личный кабинет","/cabinet/"}};

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // On API 33+ back events arrive through this dispatcher; older versions reach handleBack
    // through onBackPressed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
          OnBackInvokedDispatcher.PRIORITY_DEFAULT,
          this::handleBack
      );
    }

    final LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);

    // On API 30+ the window draws edge to edge, and the root is padded by the system-bar, cutout
    // and keyboard insets so the WebView stays within the visible area. The insets are returned
    // unconsumed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        final Insets safe = insets.getInsets(
            WindowInsets.Type.systemBars() |
            WindowInsets.Type.displayCutout() |
            WindowInsets.Type.ime()
        );
        view.setPadding(safe.left, safe.top, safe.right, safe.bottom);
        return insets;
      });
    }

    final LinearLayout headerRow = new LinearLayout(this);
    appHeader = new LinearLayout(this);
    appHeader.setOrientation(LinearLayout.VERTICAL);
    appHeader.setBackgroundColor(Color.WHITE);
    // The header row and the update line both live in appHeader, so hiding it hides both; -1 and
    // -2 are MATCH_PARENT and WRAP_CONTENT.
    root.addView(appHeader, new LinearLayout.LayoutParams(-1, -2));
    headerRow.setGravity(Gravity.CENTER_VERTICAL);
    headerRow.setPadding(dp(12), 0, dp(8), 0);
    final TextView title = new TextView(this);
    title.setText("FieldHub");
    title.setTextColor(Color.rgb(35, 75, 56));
    title.setTextSize(16);
    title.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD);
    title.setMinimumHeight(dp(48));
    // Zero width with weight 1 lets the title take all the width left beside the button.
    headerRow.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
    title.setGravity(Gravity.CENTER_VERTICAL);
    final Button sections = new Button(this, null, android.R.attr.borderlessButtonStyle);
    sections.setText("☰ Разделы");
    sections.setAllCaps(false);
    sections.setTextSize(14);
    sections.setTextColor(Color.rgb(55, 108, 75));
    sections.setMinHeight(dp(48));
    headerRow.addView(sections, new LinearLayout.LayoutParams(-2, -2));
    appHeader.addView(headerRow, new LinearLayout.LayoutParams(-1, -2));
    final TextView update = new TextView(this);
    update.setPadding(dp(12), dp(4), dp(12), dp(6));
    update.setTextSize(12);
    update.setTextColor(Color.rgb(55, 108, 75));
    update.setVisibility(View.GONE);
    appHeader.addView(update, new LinearLayout.LayoutParams(-1, -2));
    // A null text from the updater hides the update line and any other text shows it. Tapping the
    // line runs the same check(true) as the menu item.
    updater = new AppUpdater(this, text -> {
      update.setText(text);
      update.setVisibility(text == null ? View.GONE : View.VISIBLE);
    });
    sections.setOnClickListener(this::showSections);
    update.setOnClickListener(view -> updater.check(true));

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(-1, dp(3)));

    web = new WebView(this);
    // Height 0 with weight 1 gives the WebView the remaining height. The error panel uses the same
    // params, so when showError swaps the two, the panel fills the same space.
    root.addView(web, new LinearLayout.LayoutParams(-1, 0, 1));

    error = new LinearLayout(this);
    error.setOrientation(LinearLayout.VERTICAL);
    error.setGravity(Gravity.CENTER);
    error.setPadding(dp(24), dp(24), dp(24), dp(24));
    final TextView message = new TextView(this);
    message.setText("Не удалось открыть FieldHub\n\nПроверьте подключение к интернету и повторите попытку.");
    message.setTextSize(18);
    message.setGravity(Gravity.CENTER);
    error.addView(message);
    final Button retry = new Button(this);
    retry.setText("Повторить");
    retry.setOnClickListener(view -> {
      showError(false);
      web.loadUrl(retryUrl);
    });
    error.addView(retry);
    error.setVisibility(View.GONE);
    root.addView(
        error,
        new LinearLayout.LayoutParams(-1, 0, 1)
    );
    // A vertical drag of more than 16dp from the reference point toggles the header. Example at
    // density 2, where the threshold is 32px: a finger moving from Y 500 to 460 gives a delta of
    // -40, and the header hides only if scrollY exceeds 64px. A downward drag always shows it.
    // Returning false leaves the touch to the WebView.
    web.setOnTouchListener((view, event) -> {
      if (event.getActionMasked() == MotionEvent.ACTION_DOWN) touchY = event.getRawY();
      else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
        final float delta = event.getRawY() - touchY;
        if (Math.abs(delta) > dp(16)) {
          if (delta > 0) appHeader.setVisibility(View.VISIBLE);
          else if (web.getScrollY() > dp(32)) appHeader.setVisibility(View.GONE);
          touchY = event.getRawY();
        }
      }
      return false;
    });
    // Scrolling back to the very top always restores the header.
    web.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      if (y == 0) appHeader.setVisibility(View.VISIBLE);
    });

    setContentView(root);
    // Applied after setContentView and again each time the window regains focus.
    ScreenMode.apply(getWindow());
    final WebSettings settings = web.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Appends the installed versionName to the user agent; for example, version 1.1.4 adds "
    // FieldHubAndroid/1.1.4". A failed lookup of the app's own package stops onCreate with
    // IllegalStateException.
    try {
      final String suffix = " FieldHubAndroid/" +
          getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      settings.setUserAgentString(settings.getUserAgentString() + suffix);
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    CookieManager.getInstance().setAcceptCookie(true);
    CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

    web.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Only main-frame requests are checked. Returning true cancels the WebView load after
        // openExternal has handled the URL, so subframes always load in place.
        return request.isForMainFrame() && navigate(request.getUrl());
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        appHeader.setVisibility(View.VISIBLE);
        // Recorded before any error arrives, so Retry repeats the page that failed rather than the
        // last good one.
        retryUrl = url;
        showError(false);
        progress.setVisibility(View.VISIBLE);
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        progress.setVisibility(View.GONE);
        CookieManager.getInstance().flush();
        // The script is run at commit, at progress 100 and again 250ms after finish, so one page
        // load can run it several times.
        view.postDelayed(() -> applyCompactControls(view), 250);
      }

      @Override
      public void onPageCommitVisible(WebView view, String url) {
        applyCompactControls(view);
      }

      @Override
      public void onReceivedError(
          WebView view,
          WebResourceRequest request,
          WebResourceError error
      ) {
        // Errors on subresources are ignored; only a failed main-frame load swaps in the error
        // panel.
        if (request.isForMainFrame()) {
          progress.setVisibility(View.GONE);
          showError(true);
        }
      }
    });

    web.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
        if (value == 100) applyCompactControls(view);
      }

      @Override
      public boolean onShowFileChooser(
          WebView view,
          ValueCallback<Uri[]> callback,
          FileChooserParams params
      ) {
        // Any older chooser still waiting is answered with null before the new callback is stored.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        try {
          // Request code 10 is matched in onActivityResult. If no app can pick files, the callback
          // is answered with null right away. Returning true tells the WebView that the chooser is
          // handled here.
          startActivityForResult(params.createIntent(), 10);
        } catch (ActivityNotFoundException ignored) {
          fileCallback.onReceiveValue(null);
          fileCallback = null;
          toast("Выбор файлов недоступен");
        }
        return true;
      }
    });

    // Downloads from other hosts open outside the app. Same-site downloads are queued with the
    // session cookie and the WebView user agent. Any exception while building or enqueuing the
    // request only shows a toast.
    web.setDownloadListener((url, userAgent, disposition, mimeType, length) -> {
      final Uri uri = Uri.parse(url);
      if (!isInternal(uri)) {
        openExternal(uri);
        return;
      }
      try {
        final DownloadManager.Request request = new DownloadManager.Request(uri);
        final String cookies = CookieManager.getInstance().getCookie(url);
        if (cookies != null) request.addRequestHeader("Cookie", cookies);
        request.addRequestHeader("User-Agent", userAgent);
        // Derives the file name from the URL, the Content-Disposition header and the MIME type;
        // the same name is used for the title and the file in Downloads.
        final String filename = URLUtil.guessFileName(url, disposition, mimeType);
        request.setTitle(filename);
        if (mimeType != null) request.setMimeType(mimeType);
        request.setNotificationVisibility(
            DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
        );
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
        ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
        toast("Файл сохраняется в папку «Загрузки»");
      } catch (Exception error) {
        toast("Не удалось скачать файл. Попробуйте открыть сайт в браузере.");
      }
    });

    // restoreState returns null when nothing could be restored, and only then is HOME loaded, so a
    // recreated activity keeps its history.
    if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
      web.loadUrl(HOME);
    }
    // The startup check passes false; the checks the user starts from the menu or the update line
    // pass true.
    updater.check(false);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) ScreenMode.apply(getWindow());
  }

  private void applyCompactControls(WebView view) {
    final String current = view.getUrl();
    // Skipped when nothing is loaded yet or when the page is off-site.
    if (current == null || !isInternal(Uri.parse(current))) return;
    // Reads the whole asset on each call in 4 KB chunks and decodes it as UTF-8. On IOException it
    // only logs, and the page stays without the script.
    try (InputStream input = getAssets().open("lite-controls.js");
         ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      final byte[] chunk = new byte[4096];
      for (int count; (count = input.read(chunk)) != -1;) output.write(chunk, 0, count);
      view.evaluateJavascript(output.toString("UTF-8"), null);
    } catch (IOException error) {
      Log.e("FieldHub", "Compact controls unavailable", error);
    }
  }

  static String sectionUrl(String currentUrl, String path) {
    String role = "";
    if (currentUrl != null) {
      final Uri current = Uri.parse(currentUrl);
      if ("https".equalsIgnoreCase(current.getScheme()) &&
          ("fieldhub.example".equalsIgnoreCase(current.getHost()) ||
           "www.fieldhub.example".equalsIgnoreCase(current.getHost()))) {
        final Matcher match = Pattern
            .compile("^(/roles/(?:client|agent|manager|director|admin))(?:/|$)")
            .matcher(current.getPath() == null ? "" : current.getPath());
        if (match.find()) role = match.group(1);
      }
    }
    return "https://fieldhub.example" + role + path;
  }

  private void showSections(View anchor) {
    // A new menu is built on each tap, and the reference is kept so onDestroy can dismiss it.
    sectionsMenu = new PopupMenu(this, anchor);
    for (int i = 0; i < SECTIONS.length; i++) {
      sectionsMenu.getMenu().add(0, i, i, SECTIONS[i][0]);
    }
    sectionsMenu.getMenu().add(1, SECTIONS.length, SECTIONS.length, "Проверить обновления");
    sectionsMenu.setOnMenuItemClickListener(item -> {
      if (item.getItemId() == SECTIONS.length) {
        updater.check(true);
        return true;
      }
      // Any other item id is an index into SECTIONS.
      web.loadUrl(sectionUrl(web.getUrl(), SECTIONS[item.getItemId()][1]));
      return true;
    });
    sectionsMenu.show();
  }

  /**
   * Only https and these two exact hosts, compared case-insensitively, count as internal; other
   * subdomains and plain http are external.
   */
  private boolean isInternal(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme()) &&
        ("fieldhub.example".equalsIgnoreCase(uri.getHost()) ||
         "www.fieldhub.example".equalsIgnoreCase(uri.getHost()));
  }

  private boolean navigate(Uri uri) {
    if (isInternal(uri)) return false;
    openExternal(uri);
    return true;
  }

  private void openExternal(Uri uri) {
    final String scheme = uri.getScheme();
    // Only these schemes are handed to other apps; anything else only shows a toast. tel opens the
    // dialer with the number instead of placing a call.
    if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme) &&
        !"tel".equalsIgnoreCase(scheme) && !"mailto".equalsIgnoreCase(scheme) &&
        !"tg".equalsIgnoreCase(scheme) && !"whatsapp".equalsIgnoreCase(scheme)) {
      toast("Эта ссылка доступна через браузер");
      return;
    }
    try {
      final String action = "tel".equalsIgnoreCase(scheme)
          ? Intent.ACTION_DIAL
          : Intent.ACTION_VIEW;
      startActivity(new Intent(action, uri));
    } catch (ActivityNotFoundException ignored) {
      toast("Нет приложения для открытия ссылки");
    }
  }

  /**
   * The error panel and the WebView are always shown one at a time.
   */
  private void showError(boolean value) {
    error.setVisibility(value ? View.VISIBLE : View.GONE);
    web.setVisibility(value ? View.GONE : View.VISIBLE);
  }

  /**
   * Converts dp to pixels, rounded; at density 2.625, 16dp becomes 42px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private void toast(String message) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
  }

  @Override
  public void onBackPressed() {
    handleBack();
  }

  /**
   * A null web means back arrived before the views were built, so the activity just finishes.
   * Otherwise the error panel is hidden and the WebView goes back in its history, or the activity
   * finishes when there is none.
   */
  private void handleBack() {
    if (web == null) {
      finish();
      return;
    }
    if (error.getVisibility() == View.VISIBLE) showError(false);
    if (web.canGoBack()) web.goBack();
    else finish();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // The WebView history is written into the same bundle that onCreate later passes to
    // restoreState.
    if (web != null) web.saveState(outState);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // parseResult turns the result code and intent into URIs, or null on cancel; the callback is
    // cleared so it is answered only once.
    if (code == 10 && fileCallback != null) {
      fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      fileCallback = null;
    }
    // The updater's install-permission request code is routed back to it.
    if (code == AppUpdater.INSTALL_PERMISSION_REQUEST && updater != null) updater.onPermissionResult();
  }

  @Override
  protected void onPause() {
    // The updater and the WebView are paused before the cookies are flushed and the super call.
    if (updater != null) updater.onPause();
    if (web != null) web.onPause();
    CookieManager.getInstance().flush();
    super.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (web != null) web.onResume();
    if (updater != null) updater.onResume();
  }

  @Override
  protected void onDestroy() {
    // Dismisses the open menu, closes the updater, answers any pending chooser with null and
    // destroys the WebView before the super call.
    if (sectionsMenu != null) sectionsMenu.dismiss();
    if (updater != null) updater.close();
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    if (web != null) web.destroy();
    super.onDestroy();
  }
}
