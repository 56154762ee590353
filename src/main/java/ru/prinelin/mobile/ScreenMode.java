package ru.prinelin.mobile;

import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;

/**
 * System bars over the app's white screens. From API 30 the callers lay out edge to edge and pad
 * their root by the bar, cutout and keyboard insets, so the bars are transparent; on API 29 the
 * window keeps fitting the bars, which are white. Bar icons are dark either way. Called again on
 * focus, as the system may reset the bars.
 */
final class ScreenMode {
  private ScreenMode() {}

  static void apply(Window window) {
    if (Build.VERSION.SDK_INT >= 30) {
      window.setStatusBarColor(Color.TRANSPARENT);
      window.setNavigationBarColor(Color.TRANSPARENT);
      int light = WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
          | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
      window.getInsetsController().setSystemBarsAppearance(light, light);
    } else {
      window.setStatusBarColor(Color.WHITE);
      window.setNavigationBarColor(Color.WHITE);
      window.getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }
  }
}
