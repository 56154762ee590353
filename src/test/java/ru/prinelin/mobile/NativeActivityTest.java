/*
 * Robolectric tests of NativeActivity, which draws screens from JSON pages of the mobile API
 * instead of a WebView. Each test writes answers into a temporary site folder served by StandIn
 * through the HTTPS proxy. It then opens the activity and lets Host.settle finish background work.
 * Checks read the shown texts and the StandIn log, where each request is one entry: a method, host
 * and path line, then header lines, then a final body line. tap and press settle after each click,
 * so every check sees the finished result of the previous step.
 */
package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
  /**
   * The site's origin without a trailing slash; cookies are set on ORIGIN + "/".
   */
  private static final String ORIGIN = "https://fieldhub.example";
  /**
   * A fresh folder per test, so answers written by one test never reach another.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private Path site;
  private StandIn standIn;
  private ActivityController<NativeActivity> controller;
  private NativeActivity activity;

  @Before
  public void serve() throws Exception {
    // Answers go under site/<host>/<path>, which is the layout page, file and png write into.
    site = folder.newFolder("site").toPath();
    // Host.serve also points the HTTPS proxy properties at this StandIn, so every HTTPS connection
    // the app opens during the test goes through it.
    standIn = Host.serve(site);
  }

  @After
  public void stop() throws Exception {
    // Runs after each test even when it fails, so the proxy never outlives its test.
    standIn.close();
  }

  /** A page of the API at path ("/x/" is /x/index.json, "/x/.post" its answer to posts); ' stands for ". */
  private void page(String path, String json) throws Exception {
    // The regex replaces the first slash followed by a '?', by '.post' at the end, or by the end
    // of the string. So "/" maps to "/index.json", "/roles/client/catalog/?page=2" to
    // "/roles/client/catalog/index.json?page=2", and "/models/.post" to "/models/index.json.post".
    // Any ' in the JSON becomes ", including inside text values.
    Host.put(site, "fieldhub.example" + path.replaceFirst("/(\\?|\\.post$|$)", "/index.json$1"), json.replace('\'', '"'));
  }

  private void screen(String path, String screen, String fields) throws Exception {
    // Every screen gets schema 1 and title T; fields is raw JSON appended after a comma, or
    // nothing when empty.
    page(path, "{'schema':1,'screen':'" + screen + "','title':'T'" + (fields.isEmpty() ? "" : "," + fields) + "}");
  }

  /**
   * Writes bytes at the exact path with no index.json mapping, for files that are not API pages,
   * such as PDFs or pages with an unusual query.
   */
  private void file(String path, String text) throws Exception {
    Host.put(site, "fieldhub.example" + path, text);
  }

  private void open(Bundle saved) throws Exception {
    controller = Robolectric.buildActivity(NativeActivity.class);
    // setup(saved) hands the Bundle to the new activity as its saved state; null means a first
    // start.
    if (saved == null) controller.setup(); else controller.setup(saved);
    activity = controller.get();
    // Lets the first page load and render, so tests can assert on the screen right away.
    Host.settle(activity);
  }

  private List<String> shown() {
    return Host.texts(activity.getWindow().getDecorView());
  }

  private void tap(String text) throws Exception {
    tap(activity.getWindow().getDecorView(), text);
  }

  /**
   * Clicks the first touchable TextView, Buttons included, whose text equals text exactly, then
   * settles. The failure message lists what is on screen.
   */
  private void tap(View root, String text) throws Exception {
    for (View view : root.getTouchables()) {
      if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
        view.performClick();
        Host.settle(activity);
        return;
      }
    }
    throw new AssertionError("No " + text + " in " + Host.texts(root));
  }

  /** The views of a type under root, in order. */
  private static <T extends View> List<T> all(View root, Class<T> type) {
    // Depth first with the parent before its children, root included; unlike Host.texts it ignores
    // visibility, so hidden views are found too.
    List<T> found = new java.util.ArrayList<>();
    if (type.isInstance(root)) found.add(type.cast(root));
    if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
    return found;
  }

  private EditText edit(String hint) {
    // Fields are found by hint, which the tests expect to be the field's label; get() throws when
    // no field has that hint.
    return all(activity.getWindow().getDecorView(), EditText.class).stream().filter(view -> hint.contentEquals(view.getHint())).findFirst().get();
  }

  private TextView textView(String text) {
    return all(activity.getWindow().getDecorView(), TextView.class).stream().filter(view -> text.contentEquals(view.getText())).findFirst().get();
  }

  private void press(int button) throws Exception {
    // Clicks a button of the newest AlertDialog, such as BUTTON_POSITIVE to confirm or
    // BUTTON_NEGATIVE to cancel, then settles.
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    Host.settle(activity);
  }

  /** What the stand-in was sent, one entry a request. */
  private List<String> sent(String start) {
    // Entries start with the method and host, so "POST fieldhub.example/send/" matches posts to
    // that path and any longer path that starts with it.
    return standIn.log().stream().filter(entry -> entry.startsWith(start)).collect(Collectors.toList());
  }

  private String last(String start) {
    List<String> entries = sent(start);
    // The message carries the whole log and the screen, to tell a request never sent from one sent
    // in another shape.
    assertFalse("nothing sent: " + start + " in " + standIn.log() + shown(), entries.isEmpty());
    return entries.get(entries.size() - 1);
  }

  /**
   * The home page links to /s0/ and each /si/ links to /s(i+1)/, so tapping Дальше walks through
   * every screen type in table order. The third column is a text that screen must show. /s10/ has
   * an empty screen type and a 404 head, and the walk still goes on from it to the product screen
   * at /s11/.
   */
  @Test
  public void n1_startLoadsTheScopeHomeAndEveryScreenTypeRenders() throws Exception {
    screen("/", "home", "'description':'Добро пожаловать','links':[{'title':'Дальше','url':'/s0/'}],"
        + "'products':[{'name':'Сеялка','price_visible':true,'price':'10','unit':'шт','url':'/p/'}]");
    String[][] screens = {{"catalog", "'total':3", "Найдено: 3"}, {"login", "", "Вход с теми же данными, что на fieldhub.example"},
        {"form", "'submit':'Отправить','form':{'fields':[]}", "Отправить"}, {"panel", "'description':'Панель'", "Панель"},
        {"listing", "'total':0", "В этом разделе пока нет записей."}, {"workspace", "'name':'Склад'", "Склад"},
        {"reader", "'blocks':[{'type':'heading','text':'Глава'}]", "Глава"}, {"notice", "'text':'Готово'", "Готово"},
        {"request", "'organization':'ООО','status':'новая'", "ООО · новая"}, {"map", "", "Экран ещё не перенесён: map"},
        {"", "", "Раздел ещё переносится. Эта сборка не предназначена для публикации."},
        {"product", "'scope':'/roles/client','product':{'id':4,'description':'Описание','price_visible':true,'price':'5','unit':'т',"
            + "'matrix':{'terms':['30 дней'],'rows':[{'low':'0','high':null,'cells':[{'price':'4'}]}]},"
            + "'sections':[{'title':'Уход','text':'Смазка'}],'documents':[{'title':'Паспорт','url':'/d.pdf'}]}", "Добавить в запрос КП"}};
    for (int i = 0; i < screens.length; i++)
      screen("/s" + i + "/", screens[i][0], "'links':[{'title':'Дальше','url':'/s" + (i + 1) + "/'}]"
          + (screens[i][1].isEmpty() ? "" : "," + screens[i][1]));
    // A .head file beside an answer sets the status of that answer; here /s10/ is answered with
    // 404.
    Host.put(site, "fieldhub.example/s10/index.json.head", "Status: 404");
    open(null);
    // The whole entry is compared, so the first load must be a GET of the root with the versioned
    // Accept header and no other logged header.
    assertEquals("GET fieldhub.example/\n  Accept: application/vnd.prinelin.mobile.v1+json", sent("GET fieldhub.example/").get(0));
    // Price 10 with unit шт and price_visible true renders as "10 ₽ / шт".
    assertTrue(shown().containsAll(List.of("Добро пожаловать", "Открыть каталог", "Разделы PrineLin", "Сеялка", "10 ₽ / шт")));
    for (String[] screen : screens) {
      tap("Дальше");
      assertTrue(screen[0] + ": " + shown(), shown().contains(screen[2]));
    }
    // The matrix row with low 0 and no high renders "От 0 ₽", its single cell "4 ₽" and the term
    // "30 дней"; sections and documents render their titles and text.
    assertTrue(shown().containsAll(List.of("От 0 ₽", "4 ₽", "30 дней", "Уход", "Смазка", "Паспорт", "5 ₽ / т")));
    // The add button's request joins the product's scope /roles/client with product id 4. It is
    // written with file() because page() would move the query behind index.json differently.
    file("/roles/client/requests/new/index.json?product=4", "{\"schema\":1,\"screen\":\"notice\",\"text\":\"Запрос КП\"}");
    tap("Добавить в запрос КП");
    assertTrue(shown().contains("Запрос КП"));
  }

  /**
   * With no pages written, the first load fails and shows the error panel with its retry button.
   * After / is written, retry renders the form. A later failed navigation opens an alert titled
   * Нет ответа сервера and keeps the shown page, typed text included.
   */
  @Test
  public void n1_failedLoadOffersRetryAsAPanelOrOverAShownPage() throws Exception {
    open(null);
    assertTrue(shown().contains("Проверьте подключение. Мобильный API пока находится в разработке."));
    screen("/", "form", "'links':[{'title':'Пропавший','url':'/gone/'}],'form':{'fields':[{'name':'a','type':'text','label':'Поле'}]}");
    tap("Повторить");
    edit("Поле").setText("набрано");
    tap("Пропавший");
    assertEquals("Нет ответа сервера", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    assertEquals("набрано", edit("Поле").getText().toString());
  }

  /**
   * The expected log traces the flow. The first Каталог loads the scoped catalog and the second
   * reloads it without adding a history entry. Both failed tries at Бороны are logged, but only
   * the successful retry enters history. Five backs then reload the search, page 2, plows, catalog
   * and root, and a sixth back finishes the activity.
   */
  @Test
  public void n2_navigationKeepsTheScopeAndABackHistoryWithoutRepeats() throws Exception {
    screen("/", "home", "'scope':'/roles/client'");
    screen("/roles/client/catalog/", "catalog", "'categories':[{'name':'Плуги','url':'/catalog/plows/'}]");
    // Links and next pages are site paths without the scope; the requests must still carry
    // /roles/client/ in front of them.
    screen("/roles/client/catalog/plows/", "catalog", "'next':'/catalog/?page=2'");
    screen("/roles/client/catalog/?page=2", "catalog", "'total':9");
    screen("/roles/client/catalog/?q=%D0%BF%D0%BB%D1%83%D0%B3", "catalog", "'total':1,'categories':[{'name':'Бороны','url':'/catalog/harrows/'}]");
    open(null);
    tap("Каталог");
    tap("Каталог");
    tap("Плуги");
    tap("Следующая страница");
    edit("Название или задача").setText("плуг");
    tap("Найти");
    assertTrue(shown().contains("Найдено: 1"));
    tap("Бороны");
    // Cancelling the failure dialog leaves the search results; the page is written only before the
    // second failure, so the positive button's retry succeeds.
    press(DialogInterface.BUTTON_NEGATIVE);
    tap("Бороны");
    screen("/roles/client/catalog/harrows/", "notice", "'text':'Бороны'");
    press(DialogInterface.BUTTON_POSITIVE);
    for (int i = 0; i < 5; i++) activity.onBackPressed();
    Host.settle(activity);
    // Splitting on a space or newline makes token 1 the host and path of each GET.
    List<String> paths = sent("GET fieldhub.example/").stream().map(entry -> entry.split("[ \n]")[1]).collect(Collectors.toList());
    assertEquals(List.of("fieldhub.example/", "fieldhub.example/roles/client/catalog/", "fieldhub.example/roles/client/catalog/",
        "fieldhub.example/roles/client/catalog/plows/", "fieldhub.example/roles/client/catalog/?page=2",
        "fieldhub.example/roles/client/catalog/?q=%D0%BF%D0%BB%D1%83%D0%B3", "fieldhub.example/roles/client/catalog/harrows/",
        "fieldhub.example/roles/client/catalog/harrows/", "fieldhub.example/roles/client/catalog/harrows/",
        "fieldhub.example/roles/client/catalog/?q=%D0%BF%D0%BB%D1%83%D0%B3", "fieldhub.example/roles/client/catalog/?page=2",
        "fieldhub.example/roles/client/catalog/plows/", "fieldhub.example/roles/client/catalog/", "fieldhub.example/"), paths);
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  /**
   * A single session cookie of the agent role sets the scope at start, so /roles/agent/ is loaded.
   * With both role cookies present, the root is loaded instead. Clearing the preferences first
   * removes what the first open kept, so the second open guesses again.
   */
  @Test
  public void n2_scopeIsGuessedAtStartFromOneRolesSessionCookie() throws Exception {
    CookieManager.getInstance().setCookie(ORIGIN + "/", "prinelin_agent_session=a1; Path=/");
    screen("/roles/agent/", "notice", "'text':'Агент'");
    open(null);
    assertTrue(shown().contains("Агент"));
    CookieManager.getInstance().setCookie(ORIGIN + "/", "prinelin_client_session=c1; Path=/");
    activity.getPreferences(Activity.MODE_PRIVATE).edit().clear().commit();
    screen("/", "notice", "'text':'Оба'");
    open(null);
    assertTrue(shown().contains("Оба"));
  }

  /**
   * Sign-in posts to the login page's own URL. The email is trimmed and encoded, and the csrf
   * token and next come from the page, plus both remember-me fields. The answer's session and
   * scope take over, and documents cached before it are deleted. Sign-out posts the csrf of the
   * latest page after confirmation, drops the history and stores an empty scope.
   */
  @Test
  public void n3_signInPostsTheLoginFormAndSignOutForgetsTheAccount() throws Exception {
    screen("/", "login", "'csrf':'tok','next':'/cabinet/','session':{'authenticated':false}");
    String cabinet = "{'schema':1,'screen':'notice','text':'Кабинет','scope':'/roles/client','csrf':'t2','session':{'authenticated':true,'id':'7','role':'client'},'links':[{'title':'Заказы','url':'/orders/'}]}";
    page("/.post", cabinet);
    page("/roles/client/orders/", cabinet);
    page("/roles/client/logout/.post", "{'schema':1,'screen':'notice','text':'Вы вышли','session':{'authenticated':false}}");
    open(null);
    // A document present before sign-in must be gone once the account in the session changes.
    File cached = new File(NativeDocuments.directory(activity), "document-00000000-0000-0000-0000-000000000000.pdf");
    assertTrue(cached.getParentFile().mkdirs() && cached.createNewFile());
    edit("Электронная почта").setText(" a@b.example ");
    edit("Пароль").setText("pw");
    tap("Войти");
    // The body order is email, password, csrf token, the two remember-me fields, then next, all
    // form-encoded.
    assertTrue(last("POST fieldhub.example/\n").endsWith("body: email=a%40b.example&password=pw&csrfmiddlewaretoken=tok&remember_me_present=1&remember_me=1&next=%2Fcabinet%2F"));
    assertTrue(shown().contains("Кабинет"));
    assertFalse("documents of the previous owner", cached.exists());
    tap("Заказы");
    tap("Выйти из аккаунта");
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(last("POST fieldhub.example/roles/client/logout/").endsWith("body: csrfmiddlewaretoken=t2"));
    assertTrue(shown().contains("Вы вышли"));
    activity.onBackPressed();
    assertTrue("history dropped", activity.isFinishing());
    assertEquals("", activity.getPreferences(Activity.MODE_PRIVATE).getString("scope", null));
  }

  /**
   * A director session gets only a pointer to the website: the page's own text is not drawn, and
   * the button opens the site root with a VIEW intent.
   */
  @Test
  public void n3_directorGetsOnlyThePointerToTheWebsite() throws Exception {
    screen("/", "notice", "'text':'Тело','session':{'authenticated':true,'id':'1','role':'director'}");
    open(null);
    assertTrue(shown().contains("Этот кабинет доступен на сайте. В приложении работают кабинеты клиента и агента."));
    assertFalse(shown().contains("Тело"));
    tap("Открыть PrineLin в браузере");
    Intent website = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, website.getAction());
    assertEquals(Uri.parse("https://fieldhub.example/"), website.getData());
  }

  /**
   * Every field type goes into one post. Fields are sent in form order with a checkbox as on, a
   * select's default b and the loaded model M2, and the multiselect's initial x plus the tapped y.
   * The hidden list is repeated, then the hidden map h=1, then the chosen button's fields, then
   * the csrf token. The Черновик button has no fields and is not used.
   */
  @Test
  public void n4_formSendsEveryFieldTypeWithTheChosenButtonsFields() throws Exception {
    screen("/", "form", "'csrf':'c1','action_url':'/send/','hidden':{'h':'1'},'form':{'fields':["
        + "{'name':'name','type':'text','label':'Имя'},{'name':'qty','type':'number','label':'Кол-во'},"
        + "{'name':'mail','type':'email','label':'Почта'},{'name':'note','type':'multiline','label':'Комментарий'},"
        + "{'name':'pin','type':'password','label':'Ключ'},{'name':'ok','type':'checkbox','label':'Согласен'},"
        + "{'name':'kind','type':'select','label':'Вид','value':'b','choices':[{'value':'a','label':'A'},{'value':'b','label':'B'}]},"
        + "{'name':'model','type':'select','label':'Модель','choices_url':'/models/','credential_field':'pin'},"
        + "{'name':'tags','type':'multiselect','label':'Теги','value':['x'],'choices':[{'value':'x','label':'X'},{'value':'y','label':'Y'}]},"
        + "{'name':'ids','type':'hidden','value':['1','2']}]},'links':[{'title':'Дальше','url':'/next/'}],'buttons':[{'title':'Черновик'},{'title':'Отправить','fields':{'submit':'send'}}]");
    page("/models/.post", "{'models':['M1','M2']}");
    screen("/send/", "notice", "'text':'Принято'");
    open(null);
    edit("Имя").setText("Иван");
    edit("Кол-во").setText("5");
    edit("Почта").setText("i@x.example");
    edit("Комментарий").setText("a b");
    edit("Ключ").setText("k");
    tap("Согласен");
    tap("Y");
    tap("Загрузить варианты");
    // Loading choices posts to choices_url with Accept application/json, the csrf token, and the
    // value of the field named by credential_field, here pin=k.
    assertTrue(last("POST fieldhub.example/models/").contains("Accept: application/json"));
    assertTrue(last("POST fieldhub.example/models/").endsWith("body: csrfmiddlewaretoken=c1&pin=k"));
    // Spinner 0 is the kind select, so the loaded model choices fill spinner 1.
    Spinner models = all(activity.getWindow().getDecorView(), Spinner.class).get(1);
    assertEquals("M1", models.getItemAtPosition(0));
    models.setSelection(1);
    // A page load that ends while the post waits behind it leaves the post the one in flight.
    ExecutorService network = (ExecutorService) Host.field(activity, "network");
    CountDownLatch held = new CountDownLatch(1);
    textView("Дальше").performClick();
    // The no-op submit returns only after the executor reaches it, so the load queued by the click
    // has been picked up; the latch task then keeps the executor busy.
    network.submit(() -> null).get();
    network.execute(() -> { try { held.await(); } catch (InterruptedException ignored) {} });
    // This post is queued behind the latch and cannot run yet.
    textView("Отправить").performClick();
    // Idling delivers the finished page load to the main thread while the post still waits.
    shadowOf(Looper.getMainLooper()).idle();
    // A second click while the post is pending must not queue another; the count below expects a
    // single POST.
    textView("Отправить").performClick();
    held.countDown();
    Host.settle(activity);
    assertEquals(1, sent("POST fieldhub.example/send/").size());
    assertTrue(last("POST fieldhub.example/send/").endsWith("body: name=%D0%98%D0%B2%D0%B0%D0%BD&qty=5&mail=i%40x.example&note=a+b"
        + "&pin=k&ok=on&kind=b&model=M2&tags=x&tags=y&ids=1&ids=2&h=1&submit=send&csrfmiddlewaretoken=c1"));
    assertTrue(shown().contains("Принято"));
  }

  /**
   * A GET form turns its fields into a query on action_url, so "a b" becomes ?q=a+b. A form with a
   * confirmation sends nothing until confirmed. A 500 answer shows a warning and stores
   * uncertain_operation, and a later open shows the recreated-screen warning without posting
   * again.
   */
  @Test
  public void n4_getFormsBecomeQueriesAndConfirmedPostsAreGuardedAgainstALostAnswer() throws Exception {
    screen("/", "form", "'method':'GET','action_url':'/find/','csrf':'c','submit':'Искать','form':{'fields':[{'name':'q','type':'text','label':'Запрос'}]}");
    screen("/find/?q=a+b", "form", "'action_url':'/del/','csrf':'c','confirmation':'Удалить?','submit':'Удалить','form':{'fields':[]}");
    // The 500 head applies to the post answer only, through the .post.head name.
    Host.put(site, "fieldhub.example/del/index.json.post.head", "Status: 500");
    open(null);
    edit("Запрос").setText("a b");
    tap("Искать");
    tap("Удалить");
    assertTrue(sent("POST").isEmpty());
    press(DialogInterface.BUTTON_POSITIVE);
    assertTrue(last("POST fieldhub.example/del/").endsWith("body: csrfmiddlewaretoken=c"));
    assertTrue(shown().contains("Ответ сервера не получен. Проверьте состояние операции в кабинете перед повторной отправкой."));
    assertTrue(activity.getPreferences(Activity.MODE_PRIVATE).getBoolean("uncertain_operation", false));
    open(null);
    assertTrue(shown().contains("Экран был пересоздан во время отправки. Проверьте состояние операции в кабинете перед повторной отправкой."));
    // One POST in total: reopening must not resend the confirmed operation.
    assertEquals(1, sent("POST").size());
  }

  private Uri pick(String name, int bytes) throws Exception {
    File picked = folder.newFile(name);
    // The file holds bytes times the character x, so its size in bytes is exactly bytes.
    Files.write(picked.toPath(), "x".repeat(bytes).getBytes());
    return Uri.fromFile(picked);
  }

  /**
   * Clicks the button, expects an ACTION_OPEN_DOCUMENT picker, answers it with uri and settles so
   * the copy finishes.
   */
  private void choose(String button, Uri uri) throws Exception {
    tap(button);
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    Host.settle(activity);
  }

  /**
   * The limits are max_count 2 and max_bytes 100. Two 10-byte picks are copied into the uploads
   * directory, and a third is refused with a toast. The message shows 100 bytes as 0 MB. Clearing
   * empties the directory. A 101-byte file fails alone, and the 7-byte pick is then posted as
   * multipart with the file name document and type application/octet-stream, not the picked name.
   */
  @Test
  public void n5_pickedFilesAreCopiedWithinTheLimitsAndSentAsMultipart() throws Exception {
    screen("/", "form", "'csrf':'c','action_url':'/up/','submit':'Загрузить','form':{'fields':[{'name':'docs','type':'files','label':'Файлы','max_count':2,'max_bytes':100}]}");
    open(null);
    choose("Добавить файл", pick("a.txt", 10));
    choose("Добавить файл", pick("b.txt", 10));
    // The copies live in a private directory of NativeUploads rather than at the picked Uri.
    File storage = ((NativeUploads) Host.field(activity, "uploads")).directory;
    assertEquals(2, storage.listFiles().length);
    choose("Добавить файл", pick("c.txt", 10));
    assertEquals("Не более 2 файлов и 0 МБ вместе", ShadowToast.getTextOfLatestToast());
    tap("Убрать выбранные файлы");
    assertTrue(shown().contains("Файл не выбран"));
    assertEquals(0, storage.listFiles().length);
    choose("Добавить файл", pick("d.txt", 101));
    assertEquals("Не удалось прочитать файл. Максимальный размер: 0 МБ.", ShadowToast.getTextOfLatestToast());
    choose("Добавить файл", pick("e.txt", 7));
    tap("Загрузить");
    String post = last("POST fieldhub.example/up/");
    assertTrue(post.contains("Content-Type: multipart/form-data; boundary=FieldHub"));
    assertTrue(post.contains("name=\"docs\"; filename=\"document\"\r\nContent-Type: application/octet-stream\r\n\r\nxxxxxxx\r\n"));
    assertTrue(post.contains("name=\"csrfmiddlewaretoken\"\r\n\r\nc\r\n"));
  }

  /**
   * /docs/price/ answers 302 to /files/price.pdf, and the PDF is saved privately and opened
   * through the provider with a read grant. The mp4 opens the NativeVideo dialog. bad.pdf carries
   * a checksum header and page.html is HTML, and both are refused with the same message. Exactly
   * two files stay in the documents directory.
   */
  @Test
  public void n6_documentsDownloadIntoPrivateStorageAndOpenThroughTheFileProvider() throws Exception {
    screen("/", "panel", "'documents':[{'title':'Прайс','url':'/docs/price/'},{'title':'Видео','url':'/files/v.mp4'},"
        + "{'title':'Подмена','url':'/files/bad.pdf'},{'title':'Страница','url':'/files/page.html'}]");
    Host.put(site, "fieldhub.example/docs/price/index.json.head", "Status: 302\nLocation: /files/price.pdf");
    file("/files/price.pdf", "%PDF-1.4 price");
    file("/files/v.mp4", "video");
    file("/files/bad.pdf", "%PDF-1.4 bad");
    Host.put(site, "fieldhub.example/files/bad.pdf.head", "X-Content-SHA256: " + "0".repeat(64));
    file("/files/page.html", "<html>");
    open(null);
    tap("Прайс");
    Intent viewer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, viewer.getAction());
    assertEquals("application/pdf", viewer.getType());
    // The stored name is document-, a 36-character id, then .pdf, not the server's file name.
    assertTrue(viewer.getData().toString().matches("content://ru\\.prinelin\\.mobile\\.updates/documents/document-[0-9a-f-]{36}\\.pdf"));
    assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    tap("Видео");
    assertTrue(ShadowDialog.getLatestDialog() instanceof NativeVideo);
    ShadowDialog.getLatestDialog().dismiss();
    for (String refused : new String[] {"Подмена", "Страница"}) {
      tap(refused);
      assertTrue(refused, shown().contains("Не удалось получить документ. Проверьте доступ и подключение."));
    }
    assertEquals(2, NativeDocuments.directory(activity).listFiles().length);
  }

  /**
   * Writes a blank PNG of the given size with ImageIO on the test JVM, under the same layout as
   * the answers.
   */
  private void png(String path, int width, int height) throws Exception {
    File image = site.resolve("fieldhub.example" + path).toFile();
    image.getParentFile().mkdirs();
    javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", image);
  }

  /**
   * The 2500 by 100 image arrives 625 wide, a quarter of its width, while the 16001 by 1 image is
   * not loaded at all and its view stays empty. Index 0 is another ImageView, so the items start
   * at index 1.
   */
  @Test
  public void n7_imagesLoadBoundedAndDownsampled() throws Exception {
    screen("/", "catalog", "'items':[{'name':'Большая','image':'/img/big.png'},{'name':'Огромная','image':'/img/huge.png'}]");
    png("/img/big.png", 2500, 100);
    png("/img/huge.png", 16001, 1);
    open(null);
    List<ImageView> images = all(activity.getWindow().getDecorView(), ImageView.class);
    android.graphics.drawable.BitmapDrawable big = (android.graphics.drawable.BitmapDrawable) images.get(1).getDrawable();
    assertEquals(625, big.getBitmap().getWidth());
    assertEquals(null, images.get(2).getDrawable());
  }
  /**
   * Clicks every span whose covered text equals label, then settles so any navigation or download
   * finishes.
   */
  private void link(TextView view, String label) throws Exception {
    Spanned text = (Spanned) view.getText();
    for (ClickableSpan span : text.getSpans(0, text.length(), ClickableSpan.class))
      if (text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().equals(label)) span.onClick(view);
    Host.settle(activity);
  }

  /**
   * The html block has five anchors but only four clickable spans: the javascript link gets none.
   * The #p2 link scrolls pageScroll until the heading after the anchor is in view, with no new
   * request. The external link opens VIEW, the same-site PDF downloads and opens through the
   * provider, and /catalog/ loads in the app.
   */
  @Test
  public void n8_readerBlocksRenderAndSameSiteLinksStayInTheApp() throws Exception {
    screen("/", "reader", "'blocks':[{'type':'html','text':'<a href=/catalog/>каталог</a> <a href=/files/a.pdf>файл</a> "
        + "<a href=#p2>ниже</a> <a href=https://other.example/>внешняя</a> <a href=javascript:x>скрипт</a>'},"
        + "{'type':'table','caption':'Таблица','rows':[[{'text':'Ячейка','header':true}]]},{'type':'html','text':'" + "строка<br>".repeat(60) + "'},"
        + "{'type':'anchor','id':'p2'},{'type':'heading','text':'Раздел'},"
        + "{'type':'image','url':'/img/a.png','text':'Подпись'},{'type':'video','url':'/files/v.mp4','text':'Ролик'},"
        + "{'type':'reader_section','section':1},{'type':'quote','text':'Прочее'}]");
    screen("/catalog/", "catalog", "'total':2");
    file("/files/a.pdf", "%PDF-1.4 a");
    open(null);
    assertTrue(shown().containsAll(List.of("Таблица", "Ячейка", "Подпись", "Ролик", "Прочее")));
    TextView html = all(activity.getWindow().getDecorView(), TextView.class).stream().filter(view -> view.getText().toString().startsWith("каталог")).findFirst().get();
    assertEquals(4, ((Spanned) html.getText()).getSpans(0, html.getText().length(), ClickableSpan.class).length);
    link(html, "ниже");
    TextView section = textView("Раздел");
    ScrollView scroll = (ScrollView) Host.field(activity, "pageScroll");
    // The heading must lie fully inside the visible window of the scroll view after the jump.
    assertTrue(scroll.getScrollY() + " " + section.getTop(), section.getTop() >= scroll.getScrollY() && section.getBottom() <= scroll.getScrollY() + scroll.getHeight());
    assertEquals(1, sent("GET fieldhub.example/\n").size());
    assertNull(shadowOf(activity).getNextStartedActivity());
    link(html, "внешняя");
    assertEquals(Uri.parse("https://other.example/"), shadowOf(activity).getNextStartedActivity().getData());
    link(html, "файл");
    assertTrue(shadowOf(activity).getNextStartedActivity().getData().toString().startsWith("content://ru.prinelin.mobile.updates/documents/"));
    link(html, "каталог");
    assertTrue(shown().contains("Найдено: 2"));
  }

  /**
   * The reader's reading_progress url gets a JSON post of the current section when the page opens.
   * The post carries the page csrf in X-CSRFToken. A bookmark adds bookmark true. Scrolling to the
   * bottom and waiting 700 ms of main-looper time posts section 2, which starts 400 lines down.
   */
  @Test
  public void n9_readingPlaceAndBookmarkAreSavedToTheAccount() throws Exception {
    screen("/", "reader", "'csrf':'r1','session':{'authenticated':true,'id':'3','role':'client'},'reading_progress':{'section':1,'url':'/reading/book/'},"
        + "'blocks':[{'type':'reader_section','section':1},{'type':'html','text':'" + "строка<br>".repeat(400) + "'},{'type':'reader_section','section':2},{'type':'html','text':'" + "строка<br>".repeat(400) + "'}]");
    page("/reading/book/.post", "{'ok':true}");
    open(null);
    assertTrue(last("POST fieldhub.example/reading/book/").contains("X-CSRFToken: r1"));
    assertTrue(last("POST fieldhub.example/reading/book/").endsWith("body: {\"section\":1}"));
    assertTrue(shown().contains("Место чтения сохранено в аккаунте"));
    tap("Поставить закладку здесь");
    assertTrue(last("POST fieldhub.example/reading/book/").endsWith("body: {\"section\":1,\"bookmark\":true}"));
    ((ScrollView) Host.field(activity, "pageScroll")).scrollTo(0, 1_000_000);
    org.robolectric.shadows.ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS);
    Host.settle(activity);
    assertTrue(last("POST fieldhub.example/reading/book/").endsWith("body: {\"section\":2}"));
  }

  /**
   * A guest session opens a reader at /knowledge/soil/ through a home link; the page writes no
   * post answer, so any post would show up in the log.
   */
  private void book() throws Exception {
    screen("/", "home", "'links':[{'title':'Книга','url':'/knowledge/soil/'}]");
    screen("/knowledge/soil/", "reader", "'session':{'authenticated':false},'blocks':[{'type':'heading','text':'Почва'},{'type':'reader_section','section':3}]");
    open(null);
    tap("Книга");
  }

  /**
   * Without an account, the place and the bookmark are kept on the device. Coming back to the book
   * shows the bookmark entry, and the log must hold no POST at all.
   */
  @Test
  public void n9_guestsKeepTheirPlaceInTheKnowledgeBaseOnTheDevice() throws Exception {
    book();
    assertTrue(shown().contains("Место чтения сохранено на устройстве"));
    tap("Поставить закладку здесь");
    assertTrue(shown().contains("Закладка сохранена на устройстве"));
    tap("Главная");
    tap("Книга");
    assertTrue(shown().contains("К моей закладке"));
    assertTrue(sent("POST").isEmpty());
  }

  /**
   * The first settings spinner at index 3 scales the heading text by 1.15, and the second at index
   * 2 sets the background to rgb 29, 34, 31. The text size is still scaled after leaving the book
   * and opening it again.
   */
  @Test
  public void n10_readerSettingsRestyleTheReaderAndAreKept() throws Exception {
    book();
    float size = textView("Почва").getTextSize();
    tap("Настройки чтения");
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    all(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(3);
    all(dialog.getWindow().getDecorView(), Spinner.class).get(1).setSelection(2);
    press(DialogInterface.BUTTON_POSITIVE);
    assertEquals(size * 1.15f, textView("Почва").getTextSize(), 0.01f);
    assertEquals(android.graphics.Color.rgb(29, 34, 31), ((android.graphics.drawable.ColorDrawable) textView("Почва").getBackground()).getColor());
    tap("Главная");
    tap("Книга");
    assertEquals(size * 1.15f, textView("Почва").getTextSize(), 0.01f);
  }

  /**
   * The chat loads its history by GET with Accept application/json and prefixes each message by
   * its side. An empty question sends nothing, and a typed one is trimmed and posted with
   * action=message and the csrf. The manager hand-off without consent only shows a prompt. After a
   * lost answer, sending stays disabled until the dialog is checked. A product link closes the
   * chat and loads its page.
   */
  @Test
  public void n11_assistantChatAnswersAndBlocksResendingAfterALostAnswer() throws Exception {
    screen("/", "notice", "'chat_available':true,'csrf':'k1'");
    page("/chat/message/", "{'greeting':'Здравствуйте','messages':[{'role':'user','text':'Привет'},{'role':'bot','text':'Чем помочь?','products':[{'name':'ПЛН-3','url':'/catalog/pln-3/'}]}]}");
    page("/chat/message/.post", "{'text':'Есть ПЛН-3','products':[{'name':'ПЛН-3','url':'/catalog/pln-3/'}]}");
    screen("/catalog/pln-3/", "notice", "'text':'Плуг ПЛН-3'");
    open(null);
    tap("ИИ-помощник");
    Dialog chat = ShadowDialog.getLatestDialog();
    View root = chat.getWindow().getDecorView();
    assertTrue(last("GET fieldhub.example/chat/message/").contains("Accept: application/json"));
    assertTrue(Host.texts(root).containsAll(List.of("Здравствуйте", "Вы: Привет", "ИИ-помощник: Чем помочь?")));
    tap(root, "Отправить вопрос");
    assertTrue(sent("POST").isEmpty());
    all(root, EditText.class).get(0).setText(" Нужен плуг ");
    tap(root, "Отправить вопрос");
    assertTrue(last("POST fieldhub.example/chat/message/").endsWith("body: action=message&message=%D0%9D%D1%83%D0%B6%D0%B5%D0%BD+%D0%BF%D0%BB%D1%83%D0%B3&csrfmiddlewaretoken=k1"));
    assertTrue(Host.texts(root).containsAll(List.of("Вы: Нужен плуг", "ИИ-помощник: Есть ПЛН-3")));
    tap(root, "Передать менеджеру");
    assertTrue(Host.texts(root).contains("Подтвердите согласие на связь с менеджером."));
    // Still one POST: the hand-off without consent sent nothing.
    assertEquals(1, sent("POST").size());

    // Removing the post answer and adding a 502 head makes the next question fail.
    Files.delete(site.resolve("fieldhub.example/chat/message/index.json.post"));
    Host.put(site, "fieldhub.example/chat/message/index.json.post.head", "Status: 502");
    all(root, EditText.class).get(0).setText("Ещё");
    tap(root, "Отправить вопрос");
    assertTrue(Host.texts(root).contains("Ответ не получен. Нажмите «Проверить диалог» перед повторной отправкой."));
    Button send = all(root, Button.class).stream().filter(view -> view.getText().toString().equals("Отправить вопрос")).findFirst().get();
    assertFalse(send.isEnabled());
    tap(root, "Проверить диалог");
    assertTrue(send.isEnabled());
    tap(root, "ПЛН-3");
    assertFalse(chat.isShowing());
    assertTrue(shown().contains("Плуг ПЛН-3"));
  }

  /**
   * A page with a metrics token sends a pulse right after opening, as JSON with that token and 0
   * seconds.
   */
  @Test
  public void n12_aPagesMetricsTokenSendsVisitPulses() throws Exception {
    screen("/", "notice", "'metrics':{'token':'v1'}");
    open(null);
    assertTrue(last("POST fieldhub.example/metrics/pulse/").endsWith("body: {\"token\":\"v1\",\"seconds\":0}"));
  }

  /**
   * After recreate, the text field keeps its value but the password field is emptied. A new
   * activity built from saved state shows the draft notice and the same values, again without the
   * password.
   */
  @Test
  public void n13_typedValuesSurviveRotationAndRecreation() throws Exception {
    CookieManager.getInstance().setCookie(ORIGIN + "/", "sessionid=s1; Path=/");
    screen("/", "form", "'session':{'authenticated':true,'id':'5','role':'client'},'form':{'fields':[{'name':'city','type':'text','label':'Город'},{'name':'pin','type':'password','label':'PIN'}]}");
    open(null);
    edit("Город").setText("Тула");
    edit("PIN").setText("1234");
    controller.recreate();
    activity = controller.get();
    assertEquals("Тула", edit("Город").getText().toString());
    assertEquals("", edit("PIN").getText().toString());
    // State is saved from the recreated activity, and open() builds a new controller from it.
    Bundle saved = new Bundle();
    controller.saveInstanceState(saved);
    open(saved);
    assertTrue(shown().contains("Черновик восстановлен. Изменения ещё не отправлены."));
    assertEquals("Тула", edit("Город").getText().toString());
    assertEquals("", edit("PIN").getText().toString());
  }

  /**
   * The share button starts a chooser wrapping an intent whose EXTRA_TEXT is the page's share
   * text.
   */
  @Test
  public void n14_shareSendsThePagesTextThroughTheChooser() throws Exception {
    screen("/", "notice", "'share':{'text':'Смотрите https://fieldhub.example/p/1/','title':'Отправить'}");
    open(null);
    tap("Поделиться ссылкой");
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("Смотрите https://fieldhub.example/p/1/", send.getStringExtra(Intent.EXTRA_TEXT));
  }
}
