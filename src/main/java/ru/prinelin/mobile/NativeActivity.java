/*
 * Renders the app's screens natively from JSON pages sent by the server, inside one Android
 * activity. load() sends a GET or a form post on a single background thread through
 * NativeTransport. It hands the resulting page to showPage() on the UI thread, which clears
 * per-page state and builds views according to the page's "screen" value. A generation counter,
 * bumped on every load and every page shown, lets each asynchronous callback drop results that
 * belong to a page no longer on screen. Back navigation uses a stack of earlier paths. Form input
 * survives recreation by writing widget values back into the page JSON, and a persisted flag marks
 * posts whose outcome is unknown.
 */
package ru.prinelin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns every piece of navigation and rendering state. All fields are touched only on the UI
 * thread, except closed and generation, which worker threads also read.
 */
public final class NativeActivity extends Activity {
	/**
	 * A single thread, so page loads, document downloads, progress saves, choice fetches and file
	 * captures run one at a time in the order they were submitted.
	 */
	private final ExecutorService network = Executors.newSingleThreadExecutor();
	/**
	 * A separate pool of two threads, so picture fetches neither queue behind page loads nor block
	 * them.
	 */
	private final ExecutorService images = Executors.newFixedThreadPool(2);
	private final NativeTransport api = new NativeTransport();
	/**
	 * Stack of earlier paths: push() adds at the head and back() pops the head.
	 */
	private final ArrayDeque<String> history = new ArrayDeque<>();
	/**
	 * Bound to the main looper, so the delayed reading-progress save runs on the UI thread.
	 */
	private final Handler readerHandler = new Handler(Looper.getMainLooper());
	/**
	 * Insertion order equals the order of the section markers in the document, which
	 * readingScrolled() relies on to stop at the first marker below its reference line.
	 */
	private final Map<View, Integer> readingMarkers = new LinkedHashMap<>();
	private String readingCsrf = "";
	/**
	 * Maps a fragment id to a zero-size view whose top position is the scroll target for in-page
	 * links.
	 */
	private final Map<String, View> anchors = new LinkedHashMap<>();
	/**
	 * Each runnable copies one widget's current value into its field's JSON "value", so a snapshot
	 * of shownPage carries the user's edits.
	 */
	private final List<Runnable> draftReaders = new ArrayList<>();
	private NativeChat chat;
	private NativeTransport.Page shownPage;
	private JSONObject activeReading;
	private Runnable readingSave;
	private AppUpdater updater;
	private NativeUploads uploads;
	private boolean attachmentsSelected;
	private boolean pendingDraftWarning;
	private boolean pendingAttachments;
	private String pendingSavedDraft;
	private Consumer<NativeTransport.Upload> fileReceiver;
	/**
	 * Generation and per-file byte limit, recorded when the file picker is launched and read back
	 * in onActivityResult().
	 */
	private long filePage;
	private int fileLimit;
	private NativeVisits visits;
	private NativeVideo video;
	private LinearLayout content;
	private ScrollView pageScroll;
	private LinearLayout bottomNav;
	private TextView state;
	private LinearLayout topBar;

	private String current = "/";
	private String scope = "";
	/**
	 * Volatile because worker threads check it after onDestroy() has set it.
	 */
	private volatile boolean closed;
	/**
	 * True while a request carrying form fields is in flight; load() ignores every call until it
	 * is reset.
	 */
	private boolean posting;
	/**
	 * Set after a post whose response never arrived; it makes the screen point the user to the
	 * cabinet instead of offering a retry.
	 */
	private boolean uncertainPost;
	/**
	 * Incremented by load() and by showPage(). Callbacks capture the value and act only when it is
	 * unchanged.
	 */
	private volatile long generation;
	private final int green = Color.rgb(39, 85, 59);
	private final int ink = Color.rgb(25, 52, 41);
	private final int muted = Color.rgb(91, 113, 100);

	/**
	 * Builds the fixed chrome (brand bar, status line, update link, scroll area, bottom
	 * navigation), then picks the first content. That is an unknown-outcome warning, a page kept
	 * across a configuration change, or a load of the saved route.
	 */
	@Override public void onCreate(Bundle state) {
		super.onCreate(state);
		visits = new NativeVisits(api);
		if (state != null) visits.restore(state.getBundle("visit_state"));
		// Upload captures live under the app's private files directory. Without that directory no
		// form with files could work, so failure ends startup.
		try { uploads = new NativeUploads(new File(getFilesDir(), "native-uploads")); }
		catch (IOException error) { throw new IllegalStateException("Cannot create private upload storage", error); }
		LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.WHITE);
		// On API 30 and above the root draws edge to edge. The listener pads it by the system
		// bars, the cutout and the keyboard, and hides both bars while the keyboard is shown so
		// the form keeps the space.
		if (Build.VERSION.SDK_INT >= 30) {
			getWindow().setDecorFitsSystemWindows(false);
			root.setOnApplyWindowInsetsListener((view, insets) -> {
				Insets system = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
				view.setPadding(system.left, system.top, system.right, system.bottom);
				boolean keyboard = insets.isVisible(WindowInsets.Type.ime());
				if (topBar != null) topBar.setVisibility(keyboard ? View.GONE : View.VISIBLE);
				if (bottomNav != null) bottomNav.setVisibility(keyboard ? View.GONE : View.VISIBLE);
				return insets;
			});
		}
		topBar = new LinearLayout(this);
		topBar.setOrientation(LinearLayout.VERTICAL);
		root.addView(topBar, new LinearLayout.LayoutParams(-1, -2));
		LinearLayout brand = new LinearLayout(this); brand.setGravity(Gravity.CENTER_VERTICAL);
		brand.setPadding(dp(18), dp(12), dp(18), dp(12));
		ImageView brandIcon = new ImageView(this); brandIcon.setImageResource(R.drawable.icon_brand);
		brand.addView(brandIcon, new LinearLayout.LayoutParams(dp(42), dp(42)));
		TextView title = label("PrineLin", 23, green); title.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD); title.setPadding(dp(12), 0, 0, 0); brand.addView(title);
		topBar.addView(brand);
		this.state = label("", 12, muted); this.state.setPadding(dp(18), 0, dp(18), dp(8)); topBar.addView(this.state);
		TextView updateState = label("", 12, green); updateState.setPadding(dp(18), 0, dp(18), dp(8));
		updateState.setVisibility(View.GONE); topBar.addView(updateState);
		// The updater reports progress through this callback; a null message hides the label
		// again.
		updater = new AppUpdater(this, message -> {
			updateState.setText(message);
			updateState.setVisibility(message == null ? View.GONE : View.VISIBLE);
		});
		TextView checkUpdates = label("Проверить обновления", 12, green);
		checkUpdates.setPadding(dp(18), dp(8), dp(18), dp(8));
		checkUpdates.setMinHeight(dp(48));
		checkUpdates.setGravity(Gravity.CENTER_VERTICAL);
		checkUpdates.setOnClickListener(view -> updater.check(true));
		topBar.addView(checkUpdates);
		updateState.setOnClickListener(view -> updater.check(true));
		// Every scroll feeds readingScrolled(), which is a no-op unless a reader page with
		// progress is shown.
		ScrollView scroll = new ScrollView(this); content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(dp(18), dp(8), dp(18), dp(20)); scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> readingScrolled());
		// Height 0 with weight 1 makes the scroll area fill the space between the top bar and the
		// bottom navigation.
		pageScroll = scroll; scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

		bottomNav = new LinearLayout(this); bottomNav.setPadding(dp(8), dp(4), dp(8), dp(4));
		String[] labels = {"Главная", "Каталог", "Кабинет"}, paths = {"/", "/catalog/", "/cabinet/"};
		// Each tab loads its route inside the current scope and pushes the current page onto
		// history.
		for (int i = 0; i < labels.length; i++) { final String route = paths[i]; LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(dp(3), 0, dp(3), 0); bottomNav.addView(button(labels[i], () -> load(scoped(route), null, true)), layout); }
		root.addView(bottomNav); setContentView(root);
		ScreenMode.apply(getWindow());
		// API 33 and above route back gestures through the dispatcher; older versions arrive
		// through onBackPressed(). Both end in back().
		if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
		// With no stored scope, it is recovered from session cookies for the client and agent
		// roles. It is adopted only when exactly one matches; with both cookies present, matches
		// is 2 and scope stays empty.
		scope = getPreferences(MODE_PRIVATE).getString("scope", "");
		if (scope.isEmpty()) {
			String found = "";
			int matches = 0;
			for (String role : new String[]{"client", "agent"}) {
				String cookies = CookieManager.getInstance().getCookie(NativeTransport.ORIGIN + "/roles/" + role + "/");
				if (cookies != null && cookies.contains("prinelin_" + role + "_session=")) { found = "/roles/" + role; matches++; }
			}
			if (matches == 1) scope = found;
		}
		// This object exists only after a configuration change within the same process. The
		// saved-bundle draft fields are read only when it is absent, which means after the process
		// itself was recreated.
		RotationDraft rotation = (RotationDraft) getLastNonConfigurationInstance();
		if (rotation == null && state != null) {
			pendingSavedDraft = state.getString("form_draft");
			pendingDraftWarning = state.getBoolean("form_draft_present");
			pendingAttachments = state.getBoolean("form_attachments");
		}
		// Any of three signals means a post may have reached the server without an answer. Nothing
		// is loaded automatically, so no request is repeated; the user is sent to the cabinet
		// instead.
		if ((rotation != null && rotation.posting) || (state != null && state.getBoolean("uncertain_post"))
				|| getPreferences(MODE_PRIVATE).getBoolean("uncertain_operation", false)) {
			uncertainPost = true;
			paragraph("Экран был пересоздан во время отправки. Проверьте состояние операции в кабинете перед повторной отправкой.");
			content.addView(button("Открыть кабинет", () -> load(scoped("/cabinet/"), null, false)));
		} else if (rotation != null && rotation.page != null) {
			showPage(rotation.page);
			if (rotation.history != null) Collections.addAll(history, rotation.history);
			if (rotation.attachments) paragraph("После поворота экрана выберите прикреплённые файлы заново. Текст формы сохранён.");
		} else load(state == null ? scope + "/" : state.getString("route", scope + "/"), null, false);
	}

	/**
	 * Paths under /roles/ or /static/ pass through unchanged; all others are prefixed with the
	 * scope. For example, with scope "/roles/client", "/catalog/" becomes
	 * "/roles/client/catalog/"; with an empty scope it stays "/catalog/".
	 */
	private String scoped(String path) {
		return path.startsWith("/roles/") || path.startsWith("/static/") ? path : scope + path;
	}

	/**
	 * Resets everything tied to the previous page, applies session and scope changes from the new
	 * page, then builds views for its screen type.
	 */
	void showPage(NativeTransport.Page page) {
		String draftWarning = null;
		// A draft saved in the bundle is applied only to the first page shown after recreation.
		// restore() returns null when the draft can't be bound to this page, and a warning says
		// so.
		if (pendingDraftWarning) {
			NativeTransport.Page restored = NativeDraftState.restore(pendingSavedDraft, page, System.currentTimeMillis(), NativeDraftState.binding(page.path));
			if (restored == null) draftWarning = "Открыта актуальная версия формы. Предыдущий черновик восстановить не удалось.";
			else { page = restored; draftWarning = pendingAttachments ? "Черновик восстановлен. Прикреплённые файлы выберите заново." : "Черновик восстановлен. Изменения ещё не отправлены."; }
		}
		// Cleared unconditionally, so later pages never see the saved draft again.
		pendingSavedDraft = null;
		pendingDraftWarning = false;
		pendingAttachments = false;
		// Bumping here also invalidates callbacks started for the previous page, such as pictures,
		// downloads and delayed saves.
		generation++;
		if (visits != null) visits.open(page.data.optJSONObject("metrics"));
		if (readingSave != null) readerHandler.removeCallbacks(readingSave);
		readingSave = null;
		readingMarkers.clear();
		activeReading = null;
		// Dialogs, captured uploads and a pending picker result from the old page are released, so
		// none of them outlives it.
		if (chat != null) { chat.dismiss(); chat = null; }
		uploads.clear();
		fileReceiver = null;
		if (video != null) { video.dismiss(); video = null; }
		uncertainPost = false;
		// A page arriving means the last operation finished. The persisted unknown-outcome flag is
		// removed with a synchronous commit.
		if (getPreferences(MODE_PRIVATE).contains("uncertain_operation")) {
			getPreferences(MODE_PRIVATE).edit().remove("uncertain_operation").commit();
		}
		shownPage = page; draftReaders.clear(); attachmentsSelected = false; current = page.path;
		JSONObject data = page.data; String nextScope = data.optString("scope", scope);
		JSONObject session = data.optJSONObject("session"); boolean documentCleanupFailed = false;
		if (session != null) {
			// The owner key is "id:role" for a signed-in user and "anonymous" otherwise. When it
			// changes, cached documents are cleared; the new owner is stored only if clearing
			// worked, so a failed clear is tried again on the next page.
			String owner = session.optBoolean("authenticated") ? session.optString("id", "") + ":" + session.optString("role", "") : "anonymous";
			if (!owner.equals(getPreferences(MODE_PRIVATE).getString("document_owner", ""))) {
				if (NativeDocuments.clear(this)) getPreferences(MODE_PRIVATE).edit().putString("document_owner", owner).apply();
				else documentCleanupFailed = true;
			}
		}
		// An anonymous session empties history and scope, so back cannot return to cabinet pages
		// of a finished session.
		if (session != null && !session.optBoolean("authenticated")) { history.clear(); nextScope = ""; }
		// The page's scope is accepted only when empty or one of the listed role paths. For
		// example, "/roles/agent" is taken, while "/roles/guest" leaves the previous scope in
		// place.
		if (nextScope.isEmpty() || nextScope.matches("/roles/(client|agent|manager|director|admin)")) scope = nextScope;
		getPreferences(MODE_PRIVATE).edit().putString("scope", scope).apply();
		content.removeAllViews(); anchors.clear();
		if (draftWarning != null) paragraph(draftWarning);
		if (data.optBoolean("chat_available")) content.addView(button("ИИ-помощник", () -> {
			// The chat gets its own transport instance. Navigation requested from the chat loads
			// the target inside the scope and pushes history.
			chat = new NativeChat(this, new NativeTransport(180000), scoped("/chat/message/"), data.optString("csrf"), targetPath -> load(scoped(targetPath), null, true));
			chat.show();
		}));
		state.setText(documentCleanupFailed ? "Не удалось очистить временные документы предыдущего сеанса" : "Тестовая версия 1.1.4");
		heading(data.optString("title", "PrineLin"));
		if (session != null && session.optBoolean("authenticated"))
			content.addView(button("Выйти из аккаунта", () -> new AlertDialog.Builder(this)
				.setTitle("Выйти из PrineLin?")
				.setMessage("Для доступа к кабинету потребуется снова войти.")
				.setPositiveButton("Выйти", (ignored, buttonIndex) -> {
					Map<String, Object> logoutFields = new LinkedHashMap<>();
					logoutFields.put("csrfmiddlewaretoken", data.optString("csrf"));
					// Logout goes through load() with fields, so it is treated as a post, with the
					// posting guard and the unknown-outcome flag.
					load(scoped("/logout/"), logoutFields, false);
				})
				.setNegativeButton("Отмена", null)
				.show()));
		// Staff roles get only a note and a browser link; return skips the rest of the page.
		if (session != null && session.optBoolean("authenticated") && Arrays.asList("director", "manager", "admin").contains(session.optString("role"))) {
			paragraph("Этот кабинет доступен на сайте. В приложении работают кабинеты клиента и агента.");
			content.addView(button("Открыть PrineLin в браузере", () -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(NativeTransport.ORIGIN + "/")))));
			return;
		}
		JSONArray links = data.optJSONArray("links");
		// Links become a button list on every screen except home, which lays them out as a grid
		// further down.
		if (links != null && !data.optString("screen").equals("home")) for (int i = 0; i < links.length(); i++) { JSONObject link = links.optJSONObject(i); if (link == null) continue; String url = link.optString("url"); content.addView(button(link.optString("title"), () -> load(scoped(url), null, true))); }
		JSONArray messages = data.optJSONArray("messages"); if (messages != null) for (int i = 0; i < messages.length(); i++) paragraph(messages.optString(i));
		JSONObject share = data.optJSONObject("share");
		if (share != null) content.addView(button("Поделиться ссылкой", () -> startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share.optString("text")), share.optString("title", "Поделиться")))));
		String screen = data.optString("screen");
		// FLAG_SECURE blocks screenshots and hides the window in recents. It must be cleared
		// explicitly, because the same window carries over to the next page.
		if (data.optBoolean("sensitive")) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		// An error status with no screen type gets a placeholder instead of an empty page.
		if (page.status >= 400 && screen.isEmpty()) { paragraph("Раздел ещё переносится. Эта сборка не предназначена для публикации."); return; }
		switch (screen) {
			// The grid starts a new row at every even index, giving two buttons per row: indices
			// 0–1 fill row one and 2–3 row two, while a fifth link at index 4 sits alone and
			// stretches over its row.
			case "home": paragraph(data.optString("description")); content.addView(primaryButton("Открыть каталог", () -> load(scoped("/catalog/"), null, true))); if (links != null) { heading("Разделы PrineLin"); LinearLayout row = null; for (int i=0;i<links.length();i++){JSONObject section=links.optJSONObject(i); if(section==null)continue; if (i % 2 == 0) { row = new LinearLayout(this); content.addView(row); } LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1); layout.setMargins(dp(3), dp(3), dp(3), dp(3)); row.addView(button(section.optString("title"), () -> load(scoped(section.optString("url")), null, true)), layout); } } heading("Товары"); cards(data.optJSONArray("products")); heading("Услуги"); cards(data.optJSONArray("services")); break;
			case "catalog": catalog(data); break; case "product": product(data.optJSONObject("product")); actions(data); break; case "login": login(data); break;
			case "form": form(data); break; case "panel": paragraph(data.optString("description")); sections(data.optJSONArray("sections")); documents(data.optJSONArray("documents")); actions(data); break;
			case "listing": if (!data.optString("description").isEmpty()) paragraph(data.optString("description")); form(data); sections(data.optJSONArray("sections")); workspace(data); break;
			case "workspace": workspace(data); break; case "reader": reader(data); actions(data); break; case "notice": paragraph(data.optString("text")); break;
			case "request": requestDetail(data); break;
			default: paragraph("Экран ещё не перенесён: " + screen);
		}
	}

	/**
	 * Shows one request: its lines, quote versions, documents, delivery details, message thread
	 * and finally its action forms.
	 */
	private void requestDetail(JSONObject data) {
		paragraph(data.optString("organization") + " · " + data.optString("status"));
		JSONArray lines = data.optJSONArray("lines"); if (lines != null) for (int i = 0; i < lines.length(); i++) { JSONObject line = lines.optJSONObject(i); if (line != null) paragraph(line.optString("name") + " — " + line.optString("quantity") + " " + line.optString("unit")); }
		JSONArray quotes = data.optJSONArray("quotes"); if (quotes != null) for (int i = 0; i < quotes.length(); i++) { JSONObject quote = quotes.optJSONObject(i); if (quote != null) paragraph("КП, версия " + quote.optInt("version") + ": " + quote.optString("total") + " ₽ · " + quote.optString("status")); }
		documents(data.optJSONArray("documents"));
		heading("Доставка"); paragraph(data.optString("address", "Уточняется")); paragraph(data.optString("comment"));
		JSONArray conversation = data.optJSONArray("conversation"); if (conversation != null && conversation.length() > 0) { heading("Переписка"); for (int i = 0; i < conversation.length(); i++) { JSONObject message = conversation.optJSONObject(i); if (message != null) paragraph(message.optString("sender") + ": " + message.optString("text")); } }
		actions(data);
	}

	/**
	 * Copies the page's csrf token into each action object before rendering it, because form()
	 * reads csrf from the object it is given. This mutates the page JSON in place.
	 */
	private void actions(JSONObject data) {
		JSONArray actions = data.optJSONArray("actions"); if (actions == null) return;
		for (int i = 0; i < actions.length(); i++) { JSONObject action = actions.optJSONObject(i); if (action == null) continue; try { action.put("csrf", data.optString("csrf")); } catch (JSONException error) { throw new IllegalStateException(error); } heading(action.optString("title")); form(action); }
	}

	private void sections(JSONArray values) {
		if (values == null) return;
		for (int i = 0; i < values.length(); i++) { JSONObject section = values.optJSONObject(i); if (section == null) continue; heading(section.optString("title")); paragraph(section.optString("text")); }
	}

	/**
	 * Renders a reading page: documents, the reading-progress controls, then the content blocks in
	 * order, recording section markers and anchors as it goes.
	 */
	private void reader(JSONObject data) {
		documents(data.optJSONArray("documents"));
		JSONObject progress = data.optJSONObject("reading_progress");
		// Guests reading the knowledge base keep their reading place on the device.
		JSONObject session = data.optJSONObject("session");
		// Used only when the server sent no progress, the path is a knowledge page and the session
		// is present but anonymous.
		if (progress == null && current.contains("/knowledge/") && session != null && !session.optBoolean("authenticated")) {
			int section = 0;
			JSONArray blocks = data.optJSONArray("blocks");
			// The first reader_section block's number is taken as the section this page opens.
			if (blocks != null) for (int i = 0; i < blocks.length(); i++) { JSONObject block = blocks.optJSONObject(i); if (block != null && block.optString("type").equals("reader_section")) { section = block.optInt("section"); break; } }
			try {
				// "local_book" marks the progress as stored on the device, which saveReading()
				// checks. The links that NativeGuestReading fills in are shown as buttons.
				if (section > 0) { String book = NativeGuestReading.book(current); progress = new JSONObject().put("section", section).put("local_book", book); JSONArray links = new JSONArray(); new NativeGuestReading(this).links(book, section, links); for (int i = 0; i < links.length(); i++) { JSONObject link = links.getJSONObject(i); String url = link.getString("url"); content.addView(button(link.getString("title"), () -> load(scoped(url), null, true))); } }
			} catch (JSONException | IllegalArgumentException ignored) {}
		}
		NativeReaderAppearance appearance = current.contains("/knowledge/") ? new NativeReaderAppearance(this) : null;
		if (appearance != null) content.addView(button("Настройки чтения", appearance::show));
		// The final saveReading() with a null bookmark records the opened section at once. The two
		// buttons set or remove a bookmark for the same section object, which scrolling keeps
		// updating.
		if (progress != null) { JSONObject reading = progress; activeReading = progress; readingCsrf = data.optString("csrf"); content.addView(button("Поставить закладку здесь", () -> saveReading(reading, data.optString("csrf"), true))); content.addView(button("Убрать закладку", () -> saveReading(reading, data.optString("csrf"), false))); saveReading(progress, data.optString("csrf"), null); }
		// Children added after this index are the reading blocks; bind() applies the reading
		// appearance from here on and skips the buttons above.
		int appearanceStart = content.getChildCount();
		JSONArray blocks = data.optJSONArray("blocks");
		if (blocks != null) {
			for (int i = 0; i < blocks.length(); i++) {
				JSONObject block = blocks.optJSONObject(i); if (block == null) continue;
				String text = block.optString("text"), type = block.optString("type");
				switch (type) {
					case "heading": heading(text); break;
					case "image": image(content, block.optString("url"), 240); if (!text.isEmpty()) paragraph(text); break;
					case "html":
						TextView htmlBlock = label("", 17, ink);
						// Every URLSpan is removed. A ClickableSpan replaces it only if
						// readerLink() accepts the target without throwing, so rejected links stay
						// as plain text.
						SpannableString formatted = new SpannableString(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
						// Captured because current changes after navigation, while the click
						// handler must resolve against the page the text came from.
						final String readerBase = current;
						for (URLSpan link : formatted.getSpans(0, formatted.length(), URLSpan.class)) {
							int linkStart = formatted.getSpanStart(link), linkEnd = formatted.getSpanEnd(link);
							String rawTarget = link.getURL(); formatted.removeSpan(link);
							try { NativeTransport.readerLink(readerBase, rawTarget);
								formatted.setSpan(new ClickableSpan() {
									@Override public void onClick(View view) { openContentLink(readerBase, rawTarget); }
								}, linkStart, linkEnd, android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							} catch (RuntimeException ignored) {}
						}
						htmlBlock.setText(formatted);
						// Selectable text and LinkMovementMethod together let the text be copied
						// and still make the spans clickable.
						htmlBlock.setTextIsSelectable(true);
						htmlBlock.setMovementMethod(LinkMovementMethod.getInstance());
						htmlBlock.setPadding(0, dp(8), 0, dp(12));
						content.addView(htmlBlock);
						break;
					case "table": readerTable(block); break;
					// A 1×1 view in the flow; its top position is the scroll target for a matching
					// fragment link.
					case "anchor": View anchor = new View(this); content.addView(anchor, new LinearLayout.LayoutParams(1, 1)); anchors.put(block.optString("id"), anchor); break;
					// Document and video blocks reuse documents() by wrapping themselves in a
					// one-item array; empty text falls back to a generic title.
					case "document": case "video": JSONArray one = new JSONArray(); JSONObject item = new JSONObject();
						try { item.put("url", block.optString("url")); item.put("title", text.isEmpty() ? "Документ" : text); } catch (JSONException error) { throw new IllegalStateException(error); }
						one.put(item);
						documents(one);
						break;
					// Only sections numbered above 0 become tracked markers; the view is added
					// either way.
					case "reader_section": View marker = new View(this); content.addView(marker, new LinearLayout.LayoutParams(1, 1)); if (block.optInt("section") > 0) readingMarkers.put(marker, block.optInt("section")); break;
					default: paragraph(text);
				}
			}
			if (appearance != null) {
				appearance.bind(content, appearanceStart);
			}
		}
	}

	/**
	 * Each row of cells becomes a TableRow of fixed 180dp cells inside a horizontal scroller. Rows
	 * that aren't arrays and cells that aren't objects are skipped.
	 */
	private void readerTable(JSONObject block) {
		if (!block.optString("caption").isEmpty()) heading(block.optString("caption"));
		HorizontalScrollView horizontal = new HorizontalScrollView(this); TableLayout table = new TableLayout(this);
		JSONArray rows = block.optJSONArray("rows");
		if (rows != null) for (int rowIndex = 0; rowIndex < rows.length(); rowIndex++) { JSONArray row = rows.optJSONArray(rowIndex); if (row == null) continue; TableRow tableRow = new TableRow(this); for (int cellIndex = 0; cellIndex < row.length(); cellIndex++) { JSONObject cell = row.optJSONObject(cellIndex); if (cell != null) tableRow.addView(tableCell(cell.optString("text"), cell.optBoolean("header"))); } table.addView(tableRow); }
		horizontal.addView(table); content.addView(horizontal);
		paragraph("Таблицу можно прокрутить вправо.");
	}

	/**
	 * HTTPS links to the app's own host on the default port stay in the app. Everything else goes
	 * to another app, with tel links opening the dialer.
	 */
	private void openContentLink(String readerBase, String rawLink) {
		try {
			URI link = NativeTransport.readerLink(readerBase, rawLink);
			if ("https".equalsIgnoreCase(link.getScheme()) && "fieldhub.example".equalsIgnoreCase(link.getHost()) && (link.getPort() == -1 || link.getPort() == 443)) {
				// Rebuilds a local target from the raw path and query and drops the fragment; an
				// empty path becomes "/".
				String target = (link.getRawPath().isEmpty() ? "/" : link.getRawPath()) + (link.getRawQuery() == null ? "" : "?" + link.getRawQuery());
				// A fragment pointing at the current page scrolls to its anchor without a request.
				// Paths are compared after the same normalisation load() uses.
				if (link.getFragment() != null && NativeTransport.path(scoped(target)).equals(NativeTransport.path(current)) && anchors.containsKey(link.getFragment())) {
					pageScroll.scrollTo(0, anchors.get(link.getFragment()).getTop()); return;
				}
				String path = link.getPath().toLowerCase(Locale.ROOT);
				// Lowercasing makes ".../Guide.PDF" match the extension test. Matching paths are
				// downloaded as documents instead of loaded as pages.
				if (path.matches(".*\\.(pdf|docx|xlsx|png|jpg|jpeg|webp)$") || path.contains("/content/files/")
						|| path.contains("/catalog/files/") || path.endsWith("/pdf/") || path.endsWith("/resume/")) { openDocument(target); return; }
				load(scoped(target), null, true); return;
			}
			startActivity(new Intent("tel".equalsIgnoreCase(link.getScheme()) ? Intent.ACTION_DIAL : Intent.ACTION_VIEW, Uri.parse(link.toString())));
		} catch (RuntimeException ignored) { Toast.makeText(this, "Не удалось открыть ссылку", Toast.LENGTH_LONG).show(); }
	}

	private void readingScrolled() {
		if (activeReading == null || readingMarkers.isEmpty() || closed) return;
		int section = readingMarkers.values().iterator().next(); int line = pageScroll.getScrollY() + Math.round(pageScroll.getHeight() * .05f);
		for (Map.Entry<View, Integer> marker : readingMarkers.entrySet()) { if (marker.getKey().getTop() > line) break; section = marker.getValue(); }
		// An unchanged section schedules nothing, so plain scrolling inside one section sends no
		// requests.
		if (section == activeReading.optInt("section")) return;
		try { activeReading.put("section", section); } catch (JSONException error) { throw new IllegalStateException(error); }
		// Debounces for 700 ms: each change cancels the pending save, so only the section where
		// scrolling stops is sent. The captured generation drops the save once another page is
		// shown.
		if (readingSave != null) readerHandler.removeCallbacks(readingSave);
		long page = generation; JSONObject reading = activeReading; String token = readingCsrf;
		readingSave = () -> { readingSave = null; if (!closed && generation == page) saveReading(reading, token, null); };
		readerHandler.postDelayed(readingSave, 700);
	}

	/**
	 * bookmark null saves the reading place, true sets a bookmark and false removes it.
	 * Device-side progress is written locally and synchronously; otherwise the section is posted
	 * to the progress url.
	 */
	private void saveReading(JSONObject reading, String token, Boolean bookmark) {
		String book = reading.optString("local_book");
		if (!book.isEmpty()) {
			new NativeGuestReading(this).save(book, reading.optInt("section"), bookmark);
			state.setText(bookmark == null ? "Место чтения сохранено на устройстве" : bookmark ? "Закладка сохранена на устройстве" : "Закладка удалена"); return;
		}
		long page = generation; int section = reading.optInt("section"); String path = scoped(reading.optString("url"));
		network.execute(() -> { try {
			JSONObject payload = new JSONObject(); payload.put("section", section); if (bookmark != null) payload.put("bookmark", bookmark);
			// A response without "ok": true counts as a failure and reaches the same error message
			// as a network error.
			if (!api.json(path, payload, token).optBoolean("ok")) throw new IOException("Progress not saved");
			// The status line is updated only while the same page is still shown.
			runOnUiThread(() -> { if (!closed && generation == page) state.setText(bookmark == null ? "Место чтения сохранено в аккаунте" : bookmark ? "Закладка сохранена" : "Закладка удалена"); });
		} catch (Exception error) { runOnUiThread(() -> { if (!closed && generation == page) state.setText(bookmark == null ? "Не удалось сохранить место чтения" : "Не удалось сохранить закладку"); }); } });
	}

	/**
	 * One button per document; each button downloads and opens its url through openDocument().
	 */
	private void documents(JSONArray values) {
		if (values == null) return;
		for (int i=0;i<values.length();i++){JSONObject item=values.optJSONObject(i); if(item==null)continue; String url=item.optString("url"); content.addView(button(item.optString("title","Открыть документ"), () -> openDocument(url)));}
	}

	/**
	 * Downloads on the network thread into the documents directory. A result that arrives after
	 * the page changed is discarded instead of opened. MP4 plays in the in-app video view; other
	 * types open in an external viewer through a FileProvider URI with a read grant.
	 */
	private void openDocument(String target) {
		String path = scoped(target); long page = generation;
		state.setText("Загрузка документа…");
		network.execute(() -> {
			try {
				NativeTransport.Document document = api.document(path, NativeDocuments.directory(this));
				File opened = document.file;
				runOnUiThread(() -> {
					if (closed || generation != page) { NativeDocuments.discard(this, opened); return; }
					state.setText("Документ загружен");
					if (document.mime.equals("video/mp4")) {
						if (video != null) video.dismiss();
						video = new NativeVideo(this, opened); video.show(); return;
					}
					Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".updates", opened);
					Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, document.mime).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					try { startActivity(view); } catch (ActivityNotFoundException missing) { Toast.makeText(this, "Установите приложение для просмотра этого документа", Toast.LENGTH_LONG).show(); }
				});
			} catch (Exception error) { runOnUiThread(() -> { if (!closed && generation == page) state.setText("Не удалось получить документ. Проверьте доступ и подключение."); }); }
		});
	}

	private void image(LinearLayout owner, String url, int height) {
		// The view is added at once with a fixed height, so the layout does not shift when the
		// bitmap arrives.
		if (url.isEmpty()) return; ImageView view = new ImageView(this); view.setAdjustViewBounds(true); view.setScaleType(ImageView.ScaleType.FIT_CENTER); owner.addView(view, new LinearLayout.LayoutParams(-1, dp(height)));
		long page = generation; String path = scoped(url);
		// Generation is checked before the fetch, which skips work for a page already left, and
		// again before display.
		images.execute(() -> { if (closed || page != generation) return; try { Bitmap bitmap = api.image(path); runOnUiThread(() -> { if (!closed && page == generation) view.setImageBitmap(bitmap); }); } catch (Exception ignored) {} });
	}

	/**
	 * Builds one widget per field and a supplier that reads its value at submit time. The
	 * LinkedHashMap keeps the fields' order in the submission.
	 */
	private void form(JSONObject data) { JSONObject form = data.optJSONObject("form"); if (form == null) return;
		if (!data.optString("description").isEmpty()) paragraph(data.optString("description"));
		JSONArray errors = form.optJSONArray("errors"); if (errors != null) for (int i=0;i<errors.length();i++) paragraph(errors.optString(i));
			// A second-factor enrollment key is shown as plain text with a warning to keep it
			// secret.
			if (!data.optString("enrollment").isEmpty()) { paragraph("Добавьте этот ключ в приложение-аутентификатор (TOTP). Храните его в секрете."); paragraph(data.optString("enrollment")); }
		image(content, data.optString("captcha"), 100);
			Map<String, Supplier<Object>> suppliers = new LinkedHashMap<>(); JSONArray fields = form.optJSONArray("fields"); boolean editable = true;
			// isNull() catches both a JSON null and an absent value, giving "" instead of the text
			// "null" from optString().
			if (fields != null) for (int i=0;i<fields.length();i++) { JSONObject field=fields.optJSONObject(i); if (field==null)continue; String name=field.optString("name"), type=field.optString("type"), value=field.isNull("value")?"":field.optString("value");
				// These types have no native editor. editable false hides the submit buttons for
				// the whole form, not only for this field.
				if (type.equals("productlines") || type.equals("richtext")) { editable = false; paragraph("Редактирование доступно на сайте."); continue; }
				JSONArray fieldErrors=field.optJSONArray("errors"); if(fieldErrors!=null)for(int e=0;e<fieldErrors.length();e++)paragraph(fieldErrors.optString(e));
				// A hidden field submits its fixed value unchanged: a single string or, when
				// "value" is an array, a list.
				if (type.equals("hidden")) {
					JSONArray values = field.optJSONArray("value");
					if (values == null) {
						String fixed = value;
						suppliers.put(name, () -> fixed);
					} else {
						List<String> fixedValues = new ArrayList<>();
						for (int item = 0; item < values.length(); item++) fixedValues.add(values.optString(item));
						suppliers.put(name, () -> fixedValues);
					}
					continue;
				}
				if (type.equals("file") || type.equals("files")) {
					boolean multiple=type.equals("files"); List<NativeTransport.Upload> selected=new ArrayList<>(); paragraph(field.optString("label"));
					TextView summary=label("Файл не выбран",14,muted); content.addView(summary);
					// The receiver is installed only when the picker opens. For multiple files,
					// the total is the new file plus every kept file; for a single file it is the
					// new file alone, since the old one gets replaced.
					Runnable chooser=() -> { fileReceiver=upload -> { long total=upload.size; for(NativeTransport.Upload kept:selected)total+=multiple?kept.size:0;
						// maxFiles is clamped to 1..10. maxTotal comes from max_total_bytes, else
						// max_bytes, else 20971520, clamped to 1..62914560. Example with no limits
						// set: two kept files of 15 MB plus a new one of 25 MB total 55 MB, which
						// is over 20 MB, so the new file is rejected.
						int maxFiles=Math.min(10,Math.max(1,field.optInt("max_count",10)));
						int maxTotal=Math.min(62914560,Math.max(1,field.optInt("max_total_bytes",field.optInt("max_bytes",20971520))));
						// A rejected capture is deleted from upload storage. The toast shows
						// limits in whole megabytes by integer division.
						if((multiple&&selected.size()>=maxFiles)||total>maxTotal){uploads.discard(upload);Toast.makeText(this,"Не более "+maxFiles+" файлов и "+(maxTotal/1048576)+" МБ вместе",Toast.LENGTH_LONG).show();return;}
						// A single-file field discards the earlier capture before keeping the new
						// one.
						if(!multiple){for(NativeTransport.Upload old:selected)uploads.discard(old);selected.clear();}
						selected.add(upload); attachmentsSelected=true; StringBuilder names=new StringBuilder(); for(NativeTransport.Upload kept:selected)names.append(kept.name).append(" · ").append(kept.size/1024).append(" КБ\n"); summary.setText(names.toString()); };
						filePage=generation;
						// Per-file cap handed to the capture step: max_bytes (default 20971520),
						// clamped to 1..52428800.
						fileLimit=Math.min(52428800,Math.max(1,field.optInt("max_bytes",20971520)));
						Intent open=new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"); JSONArray accepted=field.optJSONArray("accept");
						// EXTRA_MIME_TYPES narrows the picker to the accepted types. Without a
						// picker app, the receiver is cleared so no later result is taken for this
						// field.
						if(accepted!=null){String[] types=new String[accepted.length()];for(int a=0;a<types.length;a++)types[a]=accepted.optString(a);open.putExtra(Intent.EXTRA_MIME_TYPES,types);} try{startActivityForResult(open,401);}catch(ActivityNotFoundException missing){fileReceiver=null;Toast.makeText(this,"Нет приложения для выбора файлов",Toast.LENGTH_LONG).show();} };
					content.addView(button(multiple?"Добавить файл":"Выбрать файл",chooser));
					content.addView(button("Убрать выбранные файлы",()->{for(NativeTransport.Upload kept:selected)uploads.discard(kept);selected.clear();summary.setText("Файл не выбран");}));
					// Multiple files submit a copy of the list. A single file submits the capture,
					// or null, which leaves the field out.
					suppliers.put(name, () -> multiple ? new ArrayList<>(selected) : (selected.isEmpty() ? null : selected.get(0)));
				}
				else if (type.equals("multiselect")) { paragraph(field.optString("label")); JSONArray choices = field.optJSONArray("choices"); JSONArray current = field.optJSONArray("value"); Set<String> selected = new HashSet<>(); if (current != null) for (int item = 0; item < current.length(); item++) selected.add(current.optString(item));
				Map<String, CheckBox> boxes = new LinkedHashMap<>(); if (choices != null) for (int item = 0; item < choices.length(); item++) { JSONObject option = choices.optJSONObject(item); if (option == null) continue; String choice = option.optString("value"); CheckBox box = new CheckBox(this); box.setText(option.optString("label")); box.setChecked(selected.contains(choice)); box.setEnabled(!field.optBoolean("disabled")); content.addView(box); boxes.put(choice, box); }
				// Submits the checked values in the order the choices were listed.
				suppliers.put(name, () -> { List<String> values = new ArrayList<>(); for (Map.Entry<String,CheckBox> entry : boxes.entrySet()) if (entry.getValue().isChecked()) values.add(entry.getKey()); return values; }); }
				else if (type.equals("checkbox")) { CheckBox box = new CheckBox(this); box.setText(field.optString("label")); box.setChecked(field.optBoolean("value")); box.setEnabled(!field.optBoolean("disabled")); content.addView(box); suppliers.put(name, () -> box.isChecked() ? "on" : null); }
				else if (type.equals("select")) { paragraph(field.optString("label")); Spinner select = new Spinner(this); JSONArray choices = field.optJSONArray("choices"); ArrayList<String> labels = new ArrayList<>(); ArrayList<String> values = new ArrayList<>(); int selectedIndex = 0; if (choices != null) for (int c=0;c<choices.length(); c++) { JSONObject choice=choices.optJSONObject(c); if(choice==null)continue; values.add(choice.optString("value")); labels.add(choice.optString("label")); if(value.equals(choice.optString("value"))) selectedIndex=values.size()-1; }
					ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, labels); select.setAdapter(adapter); select.setSelection(selectedIndex); select.setEnabled(!field.optBoolean("disabled")); content.addView(select); suppliers.put(name, () -> values.isEmpty() ? "" : values.get(select.getSelectedItemPosition()));
					if (!field.optString("choices_url").isEmpty()) content.addView(button(field.optString("choices_label", "Загрузить варианты"), () -> {
						// The credential field's current value is read when the button is pressed,
						// not when the form was built, and sent with the csrf token.
						Supplier<Object> credential=suppliers.get(field.optString("credential_field")); Map<String,Object> fetchFields=new LinkedHashMap<>(); fetchFields.put("csrfmiddlewaretoken",data.optString("csrf")); if(credential!=null)fetchFields.put(field.optString("credential_field"),credential.get());
						// "models" must hold 1..1000 non-empty strings of at most 100 characters;
						// anything else fails as a whole. The loaded list replaces both labels and
						// values, keeping the previous choice if still present and otherwise
						// selecting the first.
						long requested=generation; String url=scoped(field.optString("choices_url")); state.setText("Загрузка вариантов…"); network.execute(() -> { try { JSONArray models=api.formData(url,fetchFields).optJSONArray("models"); if(models==null||models.length()==0||models.length()>1000)throw new IOException("Invalid choices"); ArrayList<String> loaded=new ArrayList<>(); for(int modelIndex=0;modelIndex<models.length();modelIndex++){String loadedModel=models.optString(modelIndex);if(loadedModel.isEmpty()||loadedModel.length()>100)throw new IOException("Invalid choice");loaded.add(loadedModel);} runOnUiThread(() -> { if(closed||generation!=requested)return; String preserve=values.isEmpty()?"":values.get(select.getSelectedItemPosition()); values.clear(); values.addAll(loaded); labels.clear(); labels.addAll(loaded); adapter.notifyDataSetChanged(); select.setSelection(Math.max(0,values.indexOf(preserve))); state.setText("Варианты загружены"); }); }
							catch(Exception error){ runOnUiThread(() -> { if(!closed&&generation==requested)state.setText("Не удалось загрузить модели. Проверьте ключ и подключение."); }); } });
					}));
				}
				else { paragraph(field.optString("label") + (field.optBoolean("required") ? " *" : "")); EditText input = input(field.optString("label"), type.equals("password")); if(type.equals("number")) input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL|InputType.TYPE_NUMBER_FLAG_SIGNED); if(type.equals("email")) input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); if(type.equals("multiline")){input.setSingleLine(false);input.setMinLines(3);} input.setText(value); input.setEnabled(!field.optBoolean("disabled")); content.addView(input); suppliers.put(name, () -> input.getText().toString());}
				if (!field.optString("help").isEmpty()) paragraph(field.optString("help"));
				// Passwords, files and disabled fields get no draft reader. A checkbox is stored
				// as a boolean, collections as JSONArray and null as JSON null. Writing into the
				// field's "value" lets a rebuilt form show the user's input again.
				if (!type.equals("password") && !type.equals("file") && !type.equals("files") && !field.optBoolean("disabled")) {
					Supplier<Object> reader=suppliers.get(name); if(reader!=null)draftReaders.add(()->{Object object=reader.get();try{if(type.equals("checkbox"))object=object!=null;else if(object instanceof Collection<?>)object=new JSONArray((Collection<?>)object);else if(object==null)object=JSONObject.NULL;field.put("value",object);}catch(JSONException error){throw new IllegalStateException(error);}});
				}
			}
			JSONArray buttons = data.optJSONArray("buttons");
			// With no button list, one default button is made from an empty config, so the page's
			// submit title is used.
			if (buttons == null) { buttons = new JSONArray(); buttons.put(new JSONObject()); }
			// Values are gathered in this order: field suppliers, the page's hidden values, the
			// button's own fields, then csrf. A later put replaces an earlier one with the same
			// key. The action falls back to the current path.
			if (editable) for (int item = 0; item < buttons.length(); item++) { JSONObject config = buttons.optJSONObject(item); if (config == null) continue; content.addView(primaryButton(config.optString("title", data.optString("submit", "Сохранить")), () -> { if (closed || posting) return; Map<String, Object> values = new LinkedHashMap<>(); for (Map.Entry<String,Supplier<Object>> entry : suppliers.entrySet()) { Object value=entry.getValue().get(); if(value!=null)values.put(entry.getKey(),value);} JSONObject hidden=data.optJSONObject("hidden"); if(hidden!=null){Iterator<String>keys=hidden.keys();while(keys.hasNext()){String key=keys.next();values.put(key,hidden.optString(key));}} JSONObject buttonFields=config.optJSONObject("fields"); if(buttonFields!=null){Iterator<String>keys=buttonFields.keys();while(keys.hasNext()){String key=keys.next();values.put(key,buttonFields.optString(key));}} values.put("csrfmiddlewaretoken", data.optString("csrf")); String action=data.optString("action_url").isEmpty()?current:scoped(data.optString("action_url"));
				// A GET form drops the csrf token, encodes the values into the query and navigates
				// with history.
				if(data.optString("method").equals("GET")){values.remove("csrfmiddlewaretoken");load(NativeTransport.queryPath(action,values),null,true);return;}
				// A confirmation text shows a dialog first; only confirming sends the post.
				if(data.optString("confirmation").isEmpty())load(action,values,false);else new AlertDialog.Builder(this).setTitle(data.optString("title")).setMessage(data.optString("confirmation")).setPositiveButton("Подтвердить",(dialog,which)->load(action,values,false)).setNegativeButton("Отмена",null).show(); })); }
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The install-permission request is routed to the updater's permission handling and never reaches the
		// file code.
		if (requestCode == AppUpdater.INSTALL_PERMISSION_REQUEST && updater != null) { updater.onPermissionResult(); return; }
		// The receiver is taken and cleared before the result checks, so a cancelled or empty pick
		// leaves no receiver behind.
		if (requestCode != 401) return; Consumer<NativeTransport.Upload> receiver=fileReceiver; fileReceiver=null;
		if (resultCode != RESULT_OK || data == null || data.getData() == null || receiver == null) return;
		// The MIME type falls back to application/octet-stream and the name to "document" when the
		// provider supplies neither. Capture runs on the network thread with the per-file limit
		// noted at launch.
		Uri source=data.getData(); long page=filePage; int maxBytes=fileLimit; network.execute(() -> { try { String mime, name="document"; mime=getContentResolver().getType(source); if(mime==null)mime="application/octet-stream"; try(Cursor cursor=getContentResolver().query(source,new String[]{android.provider.OpenableColumns.DISPLAY_NAME},null,null,null)){if(cursor!=null&&cursor.moveToFirst())name=cursor.getString(0);}
			NativeTransport.Upload upload; try(InputStream stream=getContentResolver().openInputStream(source)) { if(stream==null) throw new IOException("No input"); upload=uploads.capture(name,mime,stream,maxBytes); }
			// A capture finished after the page changed is deleted instead of attached.
			runOnUiThread(() -> { if (closed || generation != page) uploads.discard(upload); else receiver.accept(upload); }); }
			catch (Exception error) { runOnUiThread(() -> { if (!closed && generation == page) Toast.makeText(this,"Не удалось прочитать файл. Максимальный размер: "+(maxBytes/1048576)+" МБ.",Toast.LENGTH_LONG).show(); }); } });
	}

	/**
	 * Shows a workspace: section buttons, then items, where document items download and other
	 * items navigate, each followed by its subtitle. Paging buttons come last.
	 */
	private void workspace(JSONObject data) {
		paragraph(data.optString("name")); JSONArray sections = data.optJSONArray("sections"); if (sections != null) for (int i = 0; i < sections.length(); i++) { JSONObject item = sections.optJSONObject(i); if (item == null) continue; String url = item.optString("url"); content.addView(button(item.optString("title"), () -> load(scoped(url), null, true))); }
		JSONArray items = data.optJSONArray("items");
		if (items != null) for (int i = 0; i < items.length(); i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; String url = item.optString("url"); if (item.optBoolean("document")) { JSONArray one = new JSONArray(); one.put(item); documents(one); } else content.addView(button(item.optString("title"), () -> load(scoped(url), null, true))); paragraph(item.optString("subtitle")); }
		// A missing total reads as 0 and also shows the empty note.
		if (data.optInt("total") == 0) paragraph("В этом разделе пока нет записей.");
		String next = data.optString("next"); if (!next.isEmpty()) content.addView(button("Следующая страница", () -> load(scoped(next), null, true)));
		String previous = data.optString("previous"); if (!previous.isEmpty()) content.addView(button("Предыдущая страница", () -> load(scoped(previous), null, true)));
	}

	/**
	 * The server's form is used when present; otherwise a plain search box is shown unless hidden.
	 * Its query is encoded into /catalog/?q=.
	 */
	private void catalog(JSONObject data) {
		if (data.optJSONObject("form") != null) form(data);
		else if (!data.optBoolean("hide_search")) { EditText search = input("Название или задача", false); search.setText(data.optString("search")); content.addView(search); content.addView(button("Найти", () -> load(scoped("/catalog/?q=" + NativeTransport.encode(search.getText().toString())), null, true))); }
		JSONArray categories = data.optJSONArray("categories"); if (categories != null) for(int i=0;i<categories.length();i++){JSONObject category=categories.optJSONObject(i); if(category==null)continue; String categoryUrl=category.optString("url"); content.addView(button(category.optString("name",category.optString("label")), () -> load(scoped(categoryUrl), null, true)));}
		// "previous" is listed before "next", so the buttons appear in that order.
		paragraph("Найдено: " + data.optInt("total")); cards(data.optJSONArray("items")); String[] relations={"previous","next"}; for(String relation:relations){String url=data.optString(relation); if(!url.isEmpty()) content.addView(button(relation.equals("next")?"Следующая страница":"Предыдущая страница", () -> load(scoped(url), null, true)));}
	}

	/**
	 * One bordered card per item, with name, picture, price line and a details button.
	 */
	private void cards(JSONArray items) {
		if (items == null) return;
		for (int i=0;i<items.length();i++) { JSONObject item = items.optJSONObject(i); if (item == null) continue; LinearLayout card = new LinearLayout(this); card.setOrientation(LinearLayout.VERTICAL); card.setPadding(dp(16), dp(16), dp(16), dp(16)); GradientDrawable bg=new GradientDrawable(); bg.setColor(Color.WHITE); bg.setCornerRadius(dp(16)); bg.setStroke(dp(1), Color.rgb(220, 233, 223)); card.setBackground(bg);
			TextView name=label(item.optString("name"),18,ink); name.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD); card.addView(name); image(card, item.optString("image"), 150);
				// A visible price shows amount and unit; otherwise the item's price label is shown
				// in its place.
				card.addView(label(item.optBoolean("price_visible") ? item.optString("price") + " ₽ / " + item.optString("unit") : item.optString("price_label"), 14, green));
				if(item.has("agent_premium")) card.addView(label("Вознаграждение за единицу: "+item.optString("agent_premium")+" ₽", 14, muted));
				String url=item.optString("url"); card.addView(button("Подробнее", () -> load(scoped(url), null, true))); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2); layout.bottomMargin=dp(12); content.addView(card,layout); }
	}

	/**
	 * Shows one product: picture, documents, description, price, an optional price table by order
	 * total and its sections.
	 */
	private void product(JSONObject item) {
		if (item == null) return; image(content, item.optString("image"), 240); documents(item.optJSONArray("documents")); paragraph(item.optString("description"));
		paragraph(item.optBoolean("price_visible") ? item.optString("price") + " ₽ / " + item.optString("unit") : item.optString("price_label"));
		JSONObject matrix=item.optJSONObject("matrix");
		// The header row is "order total" plus one column per term. Each row's range reads "from
		// low" when high is null and "from low to high" otherwise. A cell with "error" shows that
		// text instead of a price.
		if(matrix!=null){heading("Ваша цена по условиям заказа"); paragraph("Диапазоны зависят от базовой суммы всего заказа. Таблицу можно прокрутить вправо."); HorizontalScrollView horizontal=new HorizontalScrollView(this); TableLayout table=new TableLayout(this); TableRow header=new TableRow(this); header.addView(tableCell("Сумма заказа",true)); JSONArray terms=matrix.optJSONArray("terms"); if(terms!=null)for(int term=0;term<terms.length();term++)header.addView(tableCell(terms.optString(term),true)); table.addView(header); JSONArray rows=matrix.optJSONArray("rows"); if(rows!=null)for(int rowIndex=0;rowIndex<rows.length();rowIndex++){JSONObject rowData=rows.optJSONObject(rowIndex); if(rowData==null)continue; TableRow row=new TableRow(this); row.addView(tableCell("От "+rowData.optString("low")+(rowData.isNull("high")?" ₽":" до "+rowData.optString("high")+" ₽"),false)); JSONArray cells=rowData.optJSONArray("cells"); if(cells!=null)for(int cell=0;cell<cells.length();cell++){JSONObject cellData=cells.optJSONObject(cell); if(cellData!=null)row.addView(tableCell(cellData.has("error")?cellData.optString("error"):cellData.optString("price")+" ₽",false));} table.addView(row);} horizontal.addView(table); content.addView(horizontal);}
		JSONArray sections=item.optJSONArray("sections"); if(sections!=null)for(int index=0;index<sections.length();index++){JSONObject section=sections.optJSONObject(index); if(section==null)continue; heading(section.optString("title")); paragraph(section.optString("text"));}
		// A hidden price offers sign-in and ends the page there.
		if (!item.optBoolean("price_visible")) { content.addView(button("Войти в кабинет", () -> load("/login/", null, true))); return; }
		// Only the client scope can start a quote request for this product.
		if (scope.equals("/roles/client")) content.addView(button("Добавить в запрос КП", () -> load(scoped("/requests/new/?product=" + item.optLong("id")), null, true)));
	}

	/**
	 * Sign-in form posted back to the current path.
	 */
	private void login(JSONObject data) {
		paragraph("Вход с теми же данными, что на fieldhub.example"); if (!data.optString("error").isEmpty()) paragraph(data.optString("error"));
		EditText email = input("Электронная почта", false); email.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); email.setText(data.optString("email")); content.addView(email);
		EditText password = input("Пароль", true); content.addView(password); CheckBox remember = new CheckBox(this); remember.setText("Запомнить вход"); remember.setChecked(data.optBoolean("remember_me", true)); content.addView(remember);
		// The email is trimmed and the password field is emptied before the request goes out. The
		// remember choice is sent as "1" or "0" along with remember_me_present.
		content.addView(button("Войти", () -> { Map<String,Object> fields=new LinkedHashMap<>(); fields.put("email", email.getText().toString().trim()); fields.put("password", password.getText().toString()); fields.put("csrfmiddlewaretoken", data.optString("csrf")); fields.put("remember_me_present", "1"); fields.put("remember_me", remember.isChecked() ? "1" : "0"); fields.put("next", data.optString("next")); password.setText(""); load(current, fields, false); }));
		content.addView(button("Регистрация", () -> load("/register/", null, true))); content.addView(button("Забыли пароль?", () -> load("/reset/", null, true)));
	}

	/**
	 * Normalises the target first; a target that cannot be normalised only shows a message.
	 * History is pushed only when the path differs from the current one. With fields, the request
	 * counts as a post and the unknown-outcome flag is committed synchronously before sending. If
	 * that write fails, nothing is sent.
	 */
	private void load(String target, Map<String, ?> fields, boolean pushCurrent) {
		if (posting) return;
		String path; try { path = NativeTransport.path(target); } catch (Exception error) { state.setText("Недопустимая ссылка"); return; }
		boolean pushed = pushCurrent && !current.equals(path); if (pushed) history.push(current); long page = ++generation; state.setText("Загрузка…"); posting = fields != null;
		if (posting && !getPreferences(MODE_PRIVATE).edit().putBoolean("uncertain_operation", true).commit()) {
			posting = false;
			showLoadFailure(path, true, pushed);
			return;
		}
		// Only the response for the latest generation is applied. posting is reset by that same
		// response, so the result of an older load never unlocks a newer one.
		network.execute(() -> { try { NativeTransport.Page loaded = api.request(path, fields); runOnUiThread(() -> { if (page == generation) { posting = false; if (!closed) showPage(loaded); } }); }
			catch (Exception error) { boolean postAttempt = fields != null; runOnUiThread(() -> { if (page == generation) { posting = false; if (!closed) showLoadFailure(path, postAttempt, pushed); } }); }
			finally { if (closed) uploads.close(); }
		});
	}

	/**
	 * After a failed post, or when no page is on screen, the content is replaced by a warning with
	 * a cabinet or retry button. Otherwise the form and its input stay, and a dialog offers a
	 * reload; the back step that the failed load pushed is dropped, and the reload pushes it again.
	 */
	void showLoadFailure(String path, boolean postAttempt, boolean pushed) {
		state.setText("Не удалось загрузить раздел");
		// The last step here restores the back stack to its state before the failed load, since
		// the dialog's reload pushes it again.
		if (postAttempt || shownPage == null || uncertainPost) {
			uploads.clear(); fileReceiver = null;
			if (postAttempt) uncertainPost = true;
			shownPage = null; draftReaders.clear(); content.removeAllViews();
			paragraph(uncertainPost ? "Ответ сервера не получен. Проверьте состояние операции в кабинете перед повторной отправкой." : "Проверьте подключение. Мобильный API пока находится в разработке.");
			content.addView(button(uncertainPost ? "Открыть кабинет" : "Повторить", () -> load(uncertainPost ? scoped("/cabinet/") : path, null, false)));
			return;
		}
		if (pushed) history.pop();
		new AlertDialog.Builder(this).setTitle("Нет ответа сервера").setMessage("Проверьте подключение. Введённые данные остались на экране.")
			.setPositiveButton("Повторить загрузку", (dialog, which) -> load(path, null, pushed)).setNegativeButton("Остаться", null).show();
	}

	/**
	 * setSaveEnabled(false) stops the framework restoring text, since drafts are restored through
	 * the page JSON instead. The IME flags ask the keyboard not to learn from what is typed.
	 */
	private EditText input(String hint, boolean password) { EditText value = new EditText(this); value.setImeOptions(EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING | EditorInfo.IME_FLAG_NO_EXTRACT_UI); value.setHint(hint); value.setTextSize(16); value.setSingleLine(true); value.setSaveEnabled(false); value.setTextColor(ink); value.setHintTextColor(muted); value.setPadding(dp(12), dp(12), dp(12), dp(12)); value.setBackground(surface(Color.WHITE, Color.rgb(188, 207, 194))); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2); layout.setMargins(0,dp(4),0,dp(8)); value.setLayoutParams(layout); if (password) value.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); return value; }
	private TextView label(String text, int size, int color) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setTextColor(color); return view; }
	private TextView tableCell(String text, boolean header) { TextView view = label(text, 14, ink); view.setWidth(dp(180)); view.setPadding(dp(10), dp(12), dp(10), dp(12)); if (header) view.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD); return view; }
	private void heading(String text) { TextView view = label(text,24,ink); view.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD); view.setPadding(0,dp(10),0,dp(12)); content.addView(view); }
	private void paragraph(String text) { TextView view = label(text,16,muted); view.setPadding(0,dp(6),0,dp(14)); view.setLineSpacing(dp(3), 1); content.addView(view); }
	private GradientDrawable surface(int color, int stroke) { GradientDrawable background = new GradientDrawable(); background.setColor(color); background.setCornerRadius(dp(10)); background.setStroke(dp(1), stroke); return background; }
	/**
	 * Secondary button: full width, at least 48dp tall, with a flat tinted background.
	 */
	private Button button(String text, Runnable action) { Button view = new Button(this); view.setText(text); view.setAllCaps(false); view.setTextColor(green); view.setTextSize(15); view.setMinHeight(dp(48)); view.setPadding(dp(12),dp(10),dp(12),dp(10)); view.setBackground(surface(Color.rgb(232, 241, 235), Color.rgb(210, 226, 215))); view.setStateListAnimator(null); view.setElevation(0); LinearLayout.LayoutParams layout=new LinearLayout.LayoutParams(-1,-2); layout.setMargins(0,dp(5),0,dp(5)); view.setLayoutParams(layout); view.setOnClickListener(ignored -> action.run()); return view; }
	private Button primaryButton(String text, Runnable action) { Button view = button(text, action); view.setTextColor(Color.WHITE); view.setTypeface(getResources().getFont(R.font.manrope), Typeface.BOLD); view.setBackground(surface(green, green)); return view; }
	/**
	 * Converts dp to pixels with rounding: at density 2.75, dp(18) is 49.5 and rounds to 50.
	 */
	private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
	/**
	 * An empty history closes the activity; otherwise the popped path loads without being pushed
	 * again.
	 */
	private void back() { if (history.isEmpty()) finish(); else load(history.pop(), null, false); }
	@Override public void onBackPressed() { back(); }
	/**
	 * A draft is saved only when no post is pending or uncertain, a page is shown, it isn't
	 * sensitive and there is input or attachments. The readers run first so the captured JSON
	 * holds current values; capture may return null and save nothing.
	 */
	@Override protected void onSaveInstanceState(Bundle state) {
		if (visits != null) state.putBundle("visit_state", visits.snapshot());
		state.putString("route", current); state.putBoolean("uncertain_post", posting || uncertainPost);
		if (!posting && !uncertainPost && shownPage != null && !shownPage.data.optBoolean("sensitive") && (!draftReaders.isEmpty() || attachmentsSelected || fileReceiver != null)) {
			for (Runnable reader : draftReaders) reader.run();
			state.putBoolean("form_draft_present", true);
			state.putBoolean("form_attachments", attachmentsSelected || fileReceiver != null);
			String draft = NativeDraftState.capture(shownPage, System.currentTimeMillis(), NativeDraftState.binding(shownPage.path));
			if (draft != null) state.putString("form_draft", draft);
		}
		super.onSaveInstanceState(state);
	}
	/**
	 * Keeps a deep copy of the page, made by serialising and parsing so later edits can't reach
	 * it, plus the history in head-first order. Adding the copy back in array order rebuilds the
	 * same stack. A pending or uncertain post keeps only the flag.
	 */
	@Override public Object onRetainNonConfigurationInstance() {
		RotationDraft draft = new RotationDraft();
		draft.posting = posting || uncertainPost;
		draft.attachments = attachmentsSelected || fileReceiver != null;
		if (!draft.posting && shownPage != null && !shownPage.data.optBoolean("sensitive")) {
			for (Runnable reader : draftReaders) reader.run();
			try { draft.page = new NativeTransport.Page(shownPage.path, new JSONObject(shownPage.data.toString()), shownPage.status); }
			catch (JSONException error) { throw new IllegalStateException(error); }
			draft.history = history.toArray(new String[0]);
		}
		return draft;
	}
	/**
	 * Carries state across a configuration change within the same process.
	 */
	private static final class RotationDraft { NativeTransport.Page page; String[] history; boolean posting; boolean attachments; }
	/**
	 * The screen mode is reapplied each time the window regains focus.
	 */
	@Override public void onWindowFocusChanged(boolean focused) { super.onWindowFocusChanged(focused); if (focused) ScreenMode.apply(getWindow()); }
	@Override protected void onResume() { super.onResume(); if (visits != null) visits.resume(); if (updater != null) updater.onResume(); }
	/**
	 * Flushing cookies on pause writes session cookies to storage, so a process killed in the
	 * background keeps its sign-in.
	 */
	@Override protected void onPause() { if (visits != null) visits.pause(); if (updater != null) updater.onPause(); if (video != null) video.pause(); CookieManager.getInstance().flush(); super.onPause(); }
	/**
	 * closed is set first so callbacks still running see it. Both executors are then interrupted
	 * and upload storage closed.
	 */
	@Override protected void onDestroy() { closed = true; if (visits != null) visits.close(); if (readingSave != null) readerHandler.removeCallbacks(readingSave); if (updater != null) updater.close(); if (chat != null) chat.dismiss(); if (video != null) video.dismiss(); network.shutdownNow(); images.shutdownNow(); uploads.close(); super.onDestroy(); }
}
