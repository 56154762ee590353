package ru.prinelin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import standin.StandIn;

/** The host's part in tests: the stand-in on a folder of the test's own, and waiting for work. */
final class Host {
  private Host() {}

  /** Starts the stand-in on data and points the app's HTTPS connections at it. */
  static StandIn serve(Path data) throws Exception {
    // Each test is a new process with its own files folder; FileProvider keeps its roots in a static.
    Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((java.util.Map<?, ?>) roots.get(null)).clear();
    StandIn standIn = new StandIn(data, 0);
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(standIn.proxyPort()));
    return standIn;
  }

  /** Writes one answer of the stand-in, e.g. "fieldhub.example/catalog/index.json". */
  static void put(Path data, String file, String text) throws Exception {
    Path target = data.resolve(file);
    Files.createDirectories(target.getParent());
    Files.write(target, text.getBytes(StandardCharsets.UTF_8));
  }

  /** Waits for the background work of the activity and its parts, running the main looper between. */
  static void settle(Activity activity) throws Exception {
    for (int round = 0; round < 4; round++) {
      for (Object owner : new Object[] {activity, field(activity, "updater"), field(activity, "visits"), field(activity, "chat")}) {
        if (owner == null) continue;
        for (Field field : owner.getClass().getDeclaredFields()) {
          if (!ExecutorService.class.isAssignableFrom(field.getType())) continue;
          field.setAccessible(true);
          drain((ExecutorService) field.get(owner));
        }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static void drain(ExecutorService executor) throws Exception {
    int threads = executor instanceof ThreadPoolExecutor ? ((ThreadPoolExecutor) executor).getMaximumPoolSize() : 1;
    CyclicBarrier all = new CyclicBarrier(threads);
    List<Future<?>> waits = new ArrayList<>();
    try {
      for (int i = 0; i < threads; i++) waits.add(executor.submit(() -> { all.await(30, TimeUnit.SECONDS); return null; }));
    } catch (RejectedExecutionException closed) {
      return;
    }
    for (Future<?> wait : waits) wait.get(60, TimeUnit.SECONDS);
  }

  /** A private field of owner, or null where its class has none of that name. */
  static Object field(Object owner, String name) throws Exception {
    for (Field field : owner.getClass().getDeclaredFields()) {
      if (!field.getName().equals(name)) continue;
      field.setAccessible(true);
      return field.get(owner);
    }
    return null;
  }

  /** The texts of the visible views under root, in order. */
  static List<String> texts(View root) {
    List<String> texts = new ArrayList<>();
    collect(root, texts);
    return texts;
  }

  private static void collect(View view, List<String> texts) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
  }
}
