/*
 * Runs one activity of the app under Robolectric and prints what ends up on its screen. The
 * activity is the one named by the activity property, or else the manifest's launcher. It runs
 * against a StandIn proxy that serves stubs/data. After setup and Host.settle, it prints the
 * window's visible texts, the latest dialog if it is still showing, and the last URL of any
 * WebView found. It ends with the StandIn request log.
 */
package ru.prinelin.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandIn;

/**
 * The start: Robolectric does the host's part. It launches the manifest's launcher activity, or the
 * one named by -Dactivity, against the stand-in serving stubs/data, and prints what is on screen.
 * Run: mvn -q test -Dtest=Launch [-Dactivity=NativeActivity]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  @Test
  public void start() throws Exception {
    // An empty default means no override, and the launch intent's own component is kept.
    String named = System.getProperty("activity", "");
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    // Only a simple class name is expected; the package prefix is added here, so
    // -Dactivity=NativeActivity resolves to ru.prinelin.mobile.NativeActivity.
    if (!named.isEmpty()) intent.setClassName(RuntimeEnvironment.getApplication(), "ru.prinelin.mobile." + named);
    // The try-with-resources closes the StandIn proxy even when setup, settling or printing
    // throws.
    try (StandIn standIn = Host.serve(Paths.get("stubs/data"))) {
      @SuppressWarnings("unchecked")
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      // setup() takes the activity through create, start and resume before it is read back.
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      // Background executors finish and the main looper runs first, so texts filled in from loaded
      // data appear in the output.
      Host.settle(activity);
      System.out.println("== " + type.getSimpleName());
      print(activity.getWindow().getDecorView());
      Dialog dialog = ShadowDialog.getLatestDialog();
      // getLatestDialog can return a dialog that was already dismissed, so only one still showing
      // is printed.
      if (dialog != null && dialog.isShowing()) {
        System.out.println("== dialog");
        print(dialog.getWindow().getDecorView());
      }
      System.out.println("== stand-in log");
      for (String entry : standIn.log()) System.out.println(entry);
    }
  }

  private static void print(android.view.View root) {
    for (String text : Host.texts(root)) System.out.println(text);
    // Host.texts collects text views only, so WebViews are searched separately to report the page
    // they were given.
    if (root instanceof android.view.ViewGroup) findWeb((android.view.ViewGroup) root);
  }

  private static void findWeb(android.view.ViewGroup group) {
    for (int i = 0; i < group.getChildCount(); i++) {
      android.view.View child = group.getChildAt(i);
      // A WebView's own children are not searched further; other view groups are walked depth
      // first.
      if (child instanceof WebView) System.out.println("WebView: " + shadowOf((WebView) child).getLastLoadedUrl());
      else if (child instanceof android.view.ViewGroup) findWeb((android.view.ViewGroup) child);
    }
  }
}
