/*
 * Tests the app's update flow under Robolectric, from the manifest check through download and
 * verification to the installer intent. Each test places a release manifest and an APK under the
 * temporary folder that start() passes to Host.serve, builds MainActivity, and answers the dialogs
 * that follow by pressing their buttons. The Device shadow turns those text APKs into PackageInfo
 * so that signer checks can run. start() gives the installed app the signer "c0ffee" and install
 * permission. Tests assert on dialog titles, toasts, started intents, the request log and the
 * exceptions parseRelease throws.
 */
package ru.prinelin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ApplicationPackageManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdaterTest.Device.class)
public class UpdaterTest {
  /**
   * The host name leads the path because requests are answered from root/host/path, so FOLDER +
   * "android-release.json" is what a GET of updates.example/static/downloads/android-release.json
   * reads.
   */
  private static final String FOLDER = "updates.example/static/downloads/";
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private StandIn standIn;
  private MainActivity activity;

  /**
   * The device's part: Robolectric parses no APK signatures, so the test's APKs are text files
   * "package version-code version-name signer" that this package manager reads.
   */
  @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
  public static class Device extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
      try {
        // The text is split on single spaces, so "ru.prinelin.mobile 10 1.2.0 c0ffee" gives the
        // package, version code 10, version name 1.2.0 and signer c0ffee. Fewer than four fields,
        // a non-numeric code or a missing file throws and yields null, like an archive that cannot
        // be parsed.
        String[] fields = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8).split(" ");
        PackageInfo info = new PackageInfo();
        info.packageName = fields[0];
        info.setLongVersionCode(Long.parseLong(fields[1]));
        info.versionName = fields[2];
        info.signingInfo = signed(fields[3]);
        return info;
      } catch (Exception unreadable) {
        return null;
      }
    }
  }

  /**
   * Wraps one signer string as the only signature; Signature(String) reads hex text, so signers
   * such as "c0ffee" and "badbad" are written as hex.
   */
  private static SigningInfo signed(String signer) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[] {new Signature(signer)});
    return info;
  }

  /** Serves a release manifest and the APK it points at; size and hash may be given wrong. */
  private void release(String apk, long size, String sha256) throws Exception {
    // The APK is written first and the manifest second. The manifest always names versionCode 10,
    // minSdk 29 and an apkUrl pointing at the APK file written here, and it takes size and sha256
    // exactly as passed, so callers can make either of them wrong.
    Host.put(folder.getRoot().toPath(), FOLDER + "PrineLin-1.2.0.apk", apk);
    Host.put(folder.getRoot().toPath(), FOLDER + "android-release.json", "{\"packageName\":\"ru.prinelin.mobile\","
        + "\"versionCode\":10,\"versionName\":\"1.2.0\",\"apkUrl\":\"https://updates.example/static/downloads/PrineLin-1.2.0.apk\","
        + "\"sha256\":\"" + sha256 + "\",\"sizeBytes\":" + size + ",\"minSdk\":29,\"notes\":\"Новое\"}");
  }

  private void release(String apk) throws Exception {
    byte[] bytes = apk.getBytes(StandardCharsets.UTF_8);
    // Passes the correct values: the UTF-8 byte count and the SHA-256 digest rendered by
    // AppUpdater.hex, so that only the APK's content decides the outcome.
    release(apk, bytes.length, AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(bytes)));
  }

  private AlertDialog offer() throws Exception {
    Host.settle(activity);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Gives null for a dialog that has been dismissed, so a test can tell "no new offer" from the
    // last dialog it already answered.
    return dialog != null && dialog.isShowing() ? dialog : null;
  }

  private void press(AlertDialog dialog, int button) throws Exception {
    dialog.getButton(button).performClick();
    Host.settle(activity);
  }

  private long manifestFetches() {
    // Only manifest fetches match this prefix; APK downloads use another file name and are not
    // counted.
    return standIn.log().stream().filter(entry -> entry.startsWith("GET updates.example/static/downloads/android-release.json")).count();
  }

  @Before
  public void start() throws Exception {
    standIn = Host.serve(folder.getRoot().toPath());
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .getInternalMutablePackageInfo("ru.prinelin.mobile").signingInfo = signed("c0ffee");
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
  }

  @After
  public void stop() throws Exception {
    // Shuts the server, proxy and threads after every test.
    standIn.close();
  }

  @Test
  public void u1_newerReleaseIsDownloadedVerifiedAndInstalled() throws Exception {
    release("ru.prinelin.mobile 10 1.2.0 c0ffee");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The first dialog is the offer, and its title carries the manifest's versionName.
    AlertDialog offer = offer();
    assertEquals("Обновление PrineLin 1.2.0", shadowOf(offer).getTitle().toString());
    press(offer, DialogInterface.BUTTON_POSITIVE);
    // Accepting the offer must lead to a GET of the APK named by apkUrl.
    assertTrue(standIn.log().stream().anyMatch(entry -> entry.startsWith("GET updates.example/static/downloads/PrineLin-1.2.0.apk")));
    // A second dialog reports the finished download and asks again before installing.
    AlertDialog ready = offer();
    assertTrue(shadowOf(ready).getMessage().toString().startsWith("Новая версия уже скачана"));
    press(ready, DialogInterface.BUTTON_POSITIVE);
    Intent installer = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, installer.getAction());
    // The installer gets a content URI under the authority ru.prinelin.mobile.updates for the
    // fixed name PrineLin-update.apk, not the release file name. The read grant checked below lets
    // the installer open that URI.
    assertEquals(Uri.parse("content://ru.prinelin.mobile.updates/updates/PrineLin-update.apk"), installer.getData());
    assertEquals("application/vnd.android.package-archive", installer.getType());
    assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
  }

  @Test
  public void u1_installPermissionIsAskedFirst() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    release("ru.prinelin.mobile 10 1.2.0 c0ffee");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The two presses accept the offer and then the "already downloaded" dialog; only after both
    // is the missing permission noticed.
    press(offer(), DialogInterface.BUTTON_POSITIVE);
    press(offer(), DialogInterface.BUTTON_POSITIVE);
    AlertDialog permission = offer();
    assertEquals("Разрешение Android", shadowOf(permission).getTitle().toString());
    press(permission, DialogInterface.BUTTON_POSITIVE);
    Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    // Permission is granted before the result is delivered, so when the activity gets it back the
    // install resumes and ACTION_VIEW is the next activity started.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    shadowOf(activity).receiveResult(settings, android.app.Activity.RESULT_OK, null);
    Host.settle(activity);
    assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
  }

  @Test
  public void u1_anotherSignerSizeOrHashStopsTheUpdate() throws Exception {
    String good = "ru.prinelin.mobile 10 1.2.0 c0ffee";
    // Three cases: a signer other than the installed one with correct size and hash; the correct
    // APK declared one byte too large; and the correct size with a 64-character hash that matches
    // nothing.
    String[][] cases = {{"ru.prinelin.mobile 10 1.2.0 badbad", null}, {good, "size"}, {good, "hash"}};
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String[] bad : cases) {
      if (bad[1] == null) release(bad[0]);
      else if (bad[1].equals("size")) release(good, good.length() + 1, AppUpdater.hex(MessageDigest.getInstance("SHA-256").digest(good.getBytes(StandardCharsets.UTF_8))));
      else release(good, good.length(), "ab".repeat(32));
      ((AppUpdater) Host.field(activity, "updater")).check(true);
      press(offer(), DialogInterface.BUTTON_POSITIVE);
      // The case is put into the assertion message so a failure shows which case broke. Every case
      // must show the same toast, start no installer and leave no update file behind.
      assertEquals(bad[0] + " " + bad[1], "Не удалось получить обновление. Проверьте интернет и попробуйте ещё раз.", ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getNextStartedActivity());
      assertFalse(new java.io.File(activity.getFilesDir(), "updates/PrineLin-update.apk").exists());
    }
  }

  @Test
  public void laterDefersTheOfferUntilTheUserChecks() throws Exception {
    release("ru.prinelin.mobile 10 1.2.0 c0ffee");
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The negative button is "later".
    press(offer(), DialogInterface.BUTTON_NEGATIVE);
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    // A new activity must not show the deferred offer by itself, but an explicit check(true) must.
    assertNull("deferred", offer());
    ((AppUpdater) Host.field(activity, "updater")).check(true);
    assertNotNull(offer());
  }

  @Test
  public void automaticChecksRunAtMostEveryFiveMinutes() throws Exception {
    var controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    Host.settle(activity);
    // Setup makes exactly one manifest fetch, and a pause and resume right after makes none.
    assertEquals(1, manifestFetches());
    controller.pause().resume();
    Host.settle(activity);
    assertEquals(1, manifestFetches());
    AppUpdater updater = (AppUpdater) Host.field(activity, "updater");
    java.lang.reflect.Field last = AppUpdater.class.getDeclaredField("lastAttempt");
    last.setAccessible(true);
    // Moves lastAttempt back 300_001 ms, one more than five minutes (300_000 ms), so the next
    // resume counts as due and fetches again.
    last.setLong(updater, last.getLong(updater) - 300_001);
    controller.pause().resume();
    Host.settle(activity);
    assertEquals(2, manifestFetches());
    // check(true) fetches even though an attempt was just made.
    updater.check(true);
    Host.settle(activity);
    assertEquals(3, manifestFetches());
  }

  @Test
  public void manifestAndReleaseBoundsAreEnforced() throws Exception {
    // A manifest that is valid at every bound: uppercase hash, size 5, minSdk 29 and 700
    // characters of notes.
    String ok = "{\"packageName\":\"ru.prinelin.mobile\",\"versionCode\":10,\"versionName\":\"1.2.0\","
        + "\"apkUrl\":\"https://updates.example/static/downloads/PrineLin-1.2.0.apk\",\"sha256\":\"" + "AB".repeat(32)
        + "\",\"sizeBytes\":5,\"minSdk\":29,\"notes\":\"" + "n".repeat(700) + "\"}";
    ReleasePolicy release = AppUpdater.parseRelease(ok);
    // The hash comes back lowercased and the notes are cut to 600 characters.
    assertEquals("ab".repeat(32), release.sha256);
    assertEquals(600, release.notes.length());
    assertTrue(release.isNewer(9, 29));
    // The same versionCode 10 is not newer. With an installed code of 9 and a second argument of
    // 28, below minSdk 29, the result is also false.
    assertFalse(release.isNewer(10, 35));
    assertFalse(release.isNewer(9, 28));
    // A foreign packageName is a SecurityException, not an IllegalArgumentException like the
    // bounds below.
    assertThrows(SecurityException.class, () -> AppUpdater.parseRelease(ok.replace("ru.prinelin.mobile", "ru.other")));
    // Each pair swaps one part of ok for a value out of bounds. The cases are: a version name
    // other than 1.2.0, and an APK file name for another version. For the URL they are a port,
    // plain http, another host, and a query. Then come size 0, and size 67108865 (2^26 + 1, one
    // byte over 64 MiB). Last are minSdk 28, version code 0, version code 2147483648 (one above
    // Integer.MAX_VALUE), and a 62-character hash.
    String[][] bad = {{"\"versionName\":\"1.2.0\"", "\"versionName\":\"1.2\""}, {"PrineLin-1.2.0.apk", "PrineLin-1.2.1.apk"},
        {"https://updates.example/", "https://updates.example:8443/"}, {"https://updates.example/", "http://updates.example/"},
        {"https://updates.example/", "https://downloads.example/"}, {".apk\"", ".apk?x=1\""}, {"\"sizeBytes\":5", "\"sizeBytes\":0"},
        {"\"sizeBytes\":5", "\"sizeBytes\":67108865"}, {"\"minSdk\":29", "\"minSdk\":28"}, {"\"versionCode\":10", "\"versionCode\":0"},
        {"\"versionCode\":10", "\"versionCode\":2147483648"}, {"AB".repeat(32), "AB".repeat(31)}};
    // The replacement text is the assertion message, so a failure names the case.
    for (String[] change : bad)
      assertThrows(change[1], IllegalArgumentException.class, () -> AppUpdater.parseRelease(ok.replace(change[0], change[1])));
  }
}
