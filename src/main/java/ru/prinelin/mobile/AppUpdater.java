/*
 * Checks a fixed HTTPS manifest for a newer release of this package, asks the user before
 * downloading the APK into private storage, verifies it, and hands it to the Android package
 * installer. Network and file work run on one background thread, and every result comes back
 * through ui(), which runs it on the main thread only while the updater is open and the activity
 * is alive. The flags busy, resumed and dialogVisible, plus the available and ready releases, are
 * read and written on the main thread and decide which dialog may appear. The host activity is
 * expected to call onResume, onPause, onPermissionResult after the settings screen returns, and
 * close when it is finished.
 */
package ru.prinelin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

public class AppUpdater {
    public static final int INSTALL_PERMISSION_REQUEST = 21;
    static final String MANIFEST = "https://updates.example/static/downloads/android-release.json";
    /**
     * Opens a connection for a URL string; the public constructor supplies one built on
     * URL.openConnection, while the package-private constructor accepts any implementation.
     */
    interface Connections { HttpURLConnection open(String address) throws Exception; }

    private final Activity activity; private final Consumer<String> status; private final Connections connections;
    private final SharedPreferences preferences; private final long currentCode;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * closed is volatile because the download loop checks it on the worker thread; the other flags
     * are touched only from the main thread, through ui() or the lifecycle callbacks.
     */
    private boolean busy, resumed, dialogVisible; private long lastAttempt; private volatile boolean closed;
    /**
     * available is the newest release the manifest reported; ready is set only after its APK has
     * been downloaded and verified.
     */
    private ReleasePolicy available, ready; private AlertDialog offerDialog, permissionDialog;

    AppUpdater(Activity activity, Consumer<String> status, Connections connections) {
        this.activity = activity; this.status = status; this.connections = connections;
        // This store holds deferred_code and defer_until for the snooze rule, and ready_sha256 to
        // recognise a previously verified download.
        preferences = activity.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
        try {
            // The installed version code is read once here; failing to read it makes the
            // constructor throw IllegalStateException.
            currentCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public AppUpdater(Activity activity, Consumer<String> status) {
        this(activity, status, address -> (HttpURLConnection) new URL(address).openConnection());
    }

    private void ui(Runnable action) {
        // An action queued after close or after the activity starts finishing is dropped, so late
        // worker results never touch a dead window.
        activity.runOnUiThread(() -> { if (!closed && !activity.isFinishing() && !activity.isDestroyed()) action.run(); });
    }

    public void check(boolean userInitiated) {
        if (closed) return;
        // Only the production package is updated through this channel.
        if (!"ru.prinelin.mobile".equals(activity.getPackageName())) {
            if (userInitiated) status.accept("Тестовая сборка. Обновления устанавливаются отдельно.");
            return;
        }
        // busy stays true from the start of a check or download until its result reaches the main
        // thread, so only one such job runs at a time.
        if (busy) { if (userInitiated) toast("Обновление уже проверяется или скачивается"); return; }
        long now = System.currentTimeMillis();
        // Automatic checks are throttled to one per 300000 ms; for example, a resume 4 minutes
        // after the last attempt does nothing, while a user-initiated check always proceeds.
        if (!userInitiated && now - lastAttempt < 300_000) return;
        lastAttempt = now; busy = true;
        if (userInitiated) status.accept("Проверяем обновления…");
        worker.execute(() -> {
            try {
                ReleasePolicy release = readRelease();
                if (!release.isNewer(currentCode, Build.VERSION.SDK_INT)) {
                    ui(() -> { busy = false; status.accept(null); if (userInitiated) toast("Установлена актуальная версия PrineLin"); });
                    return;
                }
                ui(() -> {
                    busy = false; available = release;
                    // A check the user asked for clears the snooze time, so the offer can appear
                    // even if "later" was chosen earlier.
                    if (userInitiated) preferences.edit().remove("defer_until").apply();
                    status.accept("Доступно обновление " + release.version);
                    // A verified file is reused only when its hash matches the current manifest; a
                    // different hash discards it and offers a fresh download.
                    if (ready == null || !ready.sha256.equals(release.sha256)) {
                        ready = null; offerDownload();
                    } else {
                        offerReady();
                    }
                });
            } catch (Exception e) {
                ui(() -> {
                    busy = false; status.accept(null);
                    if (userInitiated) toast("Не удалось проверить обновления. Проверьте интернет и попробуйте ещё раз.");
                });
            }
        });
    }

    private void offerDownload() {
        // Nothing is shown while a job is running, the activity is paused, another dialog is open,
        // or this same version code is still snoozed.
        if (available == null || ready != null || busy || !resumed || dialogVisible
                || (preferences.getLong("deferred_code", 0) == available.code
                && preferences.getLong("defer_until", 0) > System.currentTimeMillis())) return;
        ReleasePolicy release = available; dialogVisible = true;
        offerDialog = new AlertDialog.Builder(activity).setTitle("Обновление PrineLin " + release.version)
                .setMessage(String.format(Locale.forLanguageTag("ru"), "Скачать обновление с updates.example? Размер: %.1f МБ. Может расходоваться мобильный трафик.\n\nСкачивание начнётся только после вашего согласия. Установку отдельно подтверждает Android.\n\n%s", release.bytes / 1_048_576.0, release.notes))
                .setPositiveButton("Скачать", (dialog, which) -> downloadAccepted(release))
                .setNegativeButton("Позже", (dialog, which) -> preferences.edit()
                        .putLong("deferred_code", release.code)
                        .putLong("defer_until", System.currentTimeMillis() + 86_400_000)
                        .apply())
                .setOnDismissListener(dialog -> { dialogVisible = false; if (ready != null) offerReady(); })
                .show();
    }

    private void downloadAccepted(ReleasePolicy release) {
        if (closed || busy || !resumed) return; busy = true;
        worker.execute(() -> {
            try {
                File output = apkFile(); boolean cachedAccepted = false;
                // A file left by an earlier run is kept only if its stored hash matches this
                // release and it still passes verifyApk; any failure falls through to a new
                // download.
                if (output.isFile() && release.sha256.equals(preferences.getString("ready_sha256", ""))) {
                    try { verifyApk(output, release); cachedAccepted = true; } catch (Exception ignored) {}
                }
                if (!cachedAccepted) {
                    ui(() -> status.accept("Скачиваем обновление PrineLin " + release.version + "…"));
                    download(release);
                }
                // This check also covers the reused file; the stored hash is written only after it
                // passes.
                verifyApk(output, release);
                preferences.edit().putString("ready_sha256", release.sha256).apply();
                ui(() -> {
                    busy = false; ready = release; status.accept("Обновление " + release.version + " готово к установке");
                    offerReady();
                });
            } catch (Exception e) {
                ui(() -> { busy = false; status.accept("Не удалось скачать обновление. Нажмите для повторной проверки."); toast("Не удалось получить обновление. Проверьте интернет и попробуйте ещё раз."); });
            }
        });
    }

    /**
     * Parsing fails on any missing required field or a package name other than this app's; notes
     * alone may be absent and default to empty.
     */
    static ReleasePolicy parseRelease(String json) throws Exception {
        JSONObject object = new JSONObject(json);
        if (!"ru.prinelin.mobile".equals(object.getString("packageName")))
            throw new SecurityException("Unexpected package");
        return new ReleasePolicy(object.getLong("versionCode"), object.getString("versionName"),
                object.getString("apkUrl"), object.getString("sha256"), object.getLong("sizeBytes"),
                object.getInt("minSdk"), object.optString("notes", ""));
    }

    ReleasePolicy readRelease() throws Exception {
        // The timestamp query parameter makes every request URL unique, in addition to the
        // no-cache header set in open().
        HttpURLConnection connection = open(MANIFEST + "?t=" + System.currentTimeMillis());
        try (InputStream stream = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096]; int read;
            while ((read = stream.read(buffer)) != -1) {
                // The manifest is capped at 32768 bytes before parsing; for example, 30720 bytes
                // buffered plus a 4096-byte read gives 34816 and throws.
                if (bytes.size() + read > 32 * 1024) throw new SecurityException("Manifest too large");
                bytes.write(buffer, 0, read);
            }
            return parseRelease(bytes.toString("UTF-8"));
        } finally { connection.disconnect(); }
    }

    private HttpURLConnection open(String address) throws Exception {
        URL url = new URL(address);
        // Only https to the expected host on the default port or 443 is accepted, and this is
        // checked before any connection is opened.
        if (!"https".equals(url.getProtocol()) || !"updates.example".equals(url.getHost())
                || url.getPort() != -1 && url.getPort() != 443)
            throw new SecurityException("Unexpected host");
        HttpURLConnection connection = connections.open(address);
        // Redirects are disabled, so a response always comes from the host checked above; any
        // status other than 200 disconnects and throws.
        connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(12_000);
        connection.setReadTimeout(20_000); connection.setUseCaches(false);
        connection.setRequestProperty("Cache-Control", "no-cache");
        connection.setRequestProperty("User-Agent", "PrineLinAndroid-Updater/1.1");
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) { connection.disconnect(); throw new IOException("Update unavailable"); }
        return connection;
    }

    File apkFile() { return new File(activity.getFilesDir(), "updates/PrineLin-update.apk"); }

    void download(ReleasePolicy release) throws Exception {
        File output = apkFile(); File updateDir = output.getParentFile();
        if (!updateDir.isDirectory() && !updateDir.mkdirs()) throw new IOException("Cannot create update directory");
        // Each download writes to a uniquely named part file, so the final APK is replaced only by
        // a complete, verified file.
        File temporary = new File(updateDir, "download-" + UUID.randomUUID() + ".part");
        HttpURLConnection connection = open(release.url);
        try (InputStream input = connection.getInputStream(); FileOutputStream part = new FileOutputStream(temporary)) {
            byte[] buffer = new byte[32 * 1024]; long written = 0; int read, lastPercent = -1;
            long deadline = System.nanoTime() + 180_000_000_000L;
            while ((read = input.read(buffer)) != -1) {
                // The loop stops on thread interruption, which shutdownNow in close() causes, or
                // after 180 seconds in total.
                if (Thread.currentThread().isInterrupted() || System.nanoTime() > deadline) throw new InterruptedIOException();
                written += read;
                // Bytes beyond the size in the manifest abort the download instead of filling
                // storage.
                if (written > release.bytes) throw new SecurityException("APK too large");
                part.write(buffer, 0, read);
                int percent = (int) (written * 100 / release.bytes);
                // Progress is posted only when the tens digit changes; lastPercent starts at -1,
                // and -1 / 10 is 0 in Java, so 5% posts nothing and the first update comes at 10%.
                if (percent / 10 != lastPercent / 10) { lastPercent = percent; ui(() -> status.accept("Скачиваем обновление: " + percent + "%")); }
            }
            // The file is synced to disk before it is checked and moved, so the move cannot
            // publish data still held in buffers.
            part.getFD().sync();
            if (written != release.bytes) throw new SecurityException("Incomplete APK");
            verifyApk(temporary, release);
            if (closed || Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
            Files.move(temporary.toPath(), output.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
            // After a successful move the part file no longer exists; on any failure it is deleted
            // here.
            if (temporary.exists()) temporary.delete();
        }
    }

    void verifyApk(File file, ReleasePolicy release) throws Exception {
        // The cheap size check runs first; then the SHA-256 of the whole file must equal the
        // manifest hash, compared as lowercase hex.
        if (file.length() != release.bytes) throw new SecurityException("Size mismatch");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024]; int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(release.sha256)) throw new SecurityException("Checksum mismatch");
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
        // The archive must parse, carry this package name and exactly the manifest's version code
        // and name, and isNewer must still accept it against the installed version and the device
        // SDK level.
        if (archive == null || !activity.getPackageName().equals(archive.packageName)
                || archive.getLongVersionCode() != release.code || !release.version.equals(archive.versionName)
                || !release.isNewer(installed.getLongVersionCode(), Build.VERSION.SDK_INT))
            throw new SecurityException("Invalid APK identity or downgrade");
        // The set of signing certificate hashes must be identical to the installed app's set, not
        // merely overlap.
        if (!signers(archive).equals(signers(installed))) throw new SecurityException("Signing certificate changed");
    }

    private static Set<String> signers(PackageInfo info) throws Exception {
        if (info.signingInfo == null) throw new SecurityException("Unsigned APK");
        Set<String> result = new HashSet<>();
        for (Signature signature : info.signingInfo.getApkContentsSigners())
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        if (result.isEmpty()) throw new SecurityException("No signing certificate");
        return result;
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        // Masking with 0xff turns a negative byte into 0 to 255, so -1 becomes ff; %02x keeps two
        // digits, so 10 becomes 0a.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return result.toString();
    }

    private void offerReady() {
        // Uses the same gates and snooze rule as offerDownload, applied to the downloaded release.
        if (ready == null || busy || !resumed || dialogVisible
                || (preferences.getLong("deferred_code", 0) == ready.code
                && preferences.getLong("defer_until", 0) > System.currentTimeMillis())) return;
        ReleasePolicy release = ready; dialogVisible = true;
        offerDialog = new AlertDialog.Builder(activity).setTitle("Обновление PrineLin " + release.version)
                .setMessage("Новая версия уже скачана. Установить обновление?\n\n" + release.notes)
                .setPositiveButton("Установить", (dialog, which) -> install(release))
                .setNegativeButton("Позже", (dialog, which) -> preferences.edit()
                        .putLong("deferred_code", release.code)
                        .putLong("defer_until", System.currentTimeMillis() + 86_400_000)
                        .apply())
                .setOnDismissListener(dialog -> dialogVisible = false).show();
    }

    private void install(ReleasePolicy release) {
        // Without permission to install packages, a dialog sends the user to this app's
        // unknown-sources setting, and onPermissionResult resumes the install when they come back.
        if (!activity.getPackageManager().canRequestPackageInstalls()) {
            permissionDialog = new AlertDialog.Builder(activity).setTitle("Разрешение Android")
                    .setMessage("Чтобы установить новую версию, разрешите приложению PrineLin установку обновлений в следующем окне Android. После возвращения продолжим установку.")
                    .setPositiveButton("Открыть настройки", (dialog, which) -> {
                        try {
                            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    Uri.parse("package:" + activity.getPackageName())), INSTALL_PERMISSION_REQUEST);
                        } catch (ActivityNotFoundException e) {
                            toast("Откройте разрешения установки в настройках Android");
                        }
                    }).setNegativeButton("Отмена", null).show();
            return;
        }
        if (busy) return; busy = true; status.accept("Проверяем файл перед установкой…");
        worker.execute(() -> {
            try {
                // The file is verified again immediately before launch, so the installer only
                // receives a file that passes verifyApk at that moment.
                verifyApk(apkFile(), release);
                ui(() -> {
                    busy = false; status.accept("Обновление готово к установке");
                    // If the activity was paused during verification, nothing is launched;
                    // onResume shows the install offer again because ready is still set.
                    if (!resumed) return;
                    // The authority is the package name plus .updates, which must match a
                    // FileProvider declared by the app; the read grant lets the installer open the
                    // private file.
                    Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apkFile());
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(uri, "application/vnd.android.package-archive")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        // Do not offer this version again for an hour while the system installer handles it.
                        preferences.edit()
                                .putLong("deferred_code", release.code)
                                .putLong("defer_until", System.currentTimeMillis() + 3_600_000L)
                                .apply();
                        activity.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) { toast("Не удалось открыть установщик Android"); }
                });
            } catch (Exception e) {
                // A failed check clears ready, so the next check offers a fresh download instead
                // of reinstalling this file.
                ui(() -> { busy = false; ready = null; status.accept(null); toast("Файл обновления не прошёл проверку. Повторите проверку обновлений."); });
            }
        });
    }

    public void onPermissionResult() { if (ready != null && activity.getPackageManager().canRequestPackageInstalls()) install(ready); }
    /**
     * Order matters: resumed is set first so either offer may show, and the throttled automatic
     * check runs afterwards.
     */
    public void onResume() { resumed = true; if (ready != null) offerReady(); else offerDownload(); check(false); }
    public void onPause() { resumed = false; }
    public void close() {
        // shutdownNow interrupts a running download; together with closed, it also makes pending
        // ui() actions do nothing.
        closed = true; worker.shutdownNow();
        if (offerDialog != null) offerDialog.dismiss();
        if (permissionDialog != null) permissionDialog.dismiss();
    }
    private void toast(String text) { Toast.makeText(activity, text, Toast.LENGTH_LONG).show(); }
}
