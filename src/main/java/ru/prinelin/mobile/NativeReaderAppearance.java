/*
 * Applies reader settings for text size, line spacing and colour theme to a set of views, reading
 * them from the "native_reader" preferences. bind records the container's children after the
 * header rows and captures each non-button TextView's original text size and padding. apply then
 * always scales from those originals, so repeated calls do not compound. show offers three
 * spinners in a dialog; confirming it stores the chosen positions and runs apply again. Each
 * setting is stored as an index into a fixed array, and a missing or out-of-range index falls back
 * to 0.
 */
package ru.prinelin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

final class NativeReaderAppearance {
  private final Activity activity;
  private final ArrayList<View> roots = new ArrayList<>();
  private final ArrayList<TextStyle> texts = new ArrayList<>();

  /**
   * Baseline text size in pixels and padding of one TextView, taken once at capture time and never
   * updated.
   */
  private static final class TextStyle {
    final TextView view;
    final float size;
    final int left;
    final int top;
    final int right;
    final int bottom;

    TextStyle(TextView view) {
      this.view = view;
      this.size = view.getTextSize();
      this.left = view.getPaddingLeft();
      this.top = view.getPaddingTop();
      this.right = view.getPaddingRight();
      this.bottom = view.getPaddingBottom();
    }
  }

  NativeReaderAppearance(Activity activity) {
    this.activity = activity;
  }

  /**
   * Children from index headerCount onward become roots that get the background colour, and their
   * whole subtrees are scanned for text. Each call appends to the existing lists.
   */
  void bind(LinearLayout container, int headerCount) {
    for (int i = headerCount; i < container.getChildCount(); i++) {
      View child = container.getChildAt(i);
      roots.add(child);
      capture(child);
    }
    apply();
  }

  private void capture(View view) {
    // Button extends TextView, so it is excluded here to keep its own styling. Recursion reaches
    // text views nested at any depth.
    if (view instanceof TextView && !(view instanceof Button)) texts.add(new TextStyle((TextView) view));
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) capture(group.getChildAt(i));
    }
  }

  /**
   * The stored value must satisfy 0 <= value < max. For example, 7 with max 5 yields 0, and a
   * missing key also yields 0.
   */
  private int getChoice(String key, int max) {
    int value = activity.getSharedPreferences("native_reader", Activity.MODE_PRIVATE).getInt(key, 0);
    return value >= 0 && value < max ? value : 0;
  }

  void apply() {
    // Index 0 is the unscaled value in every array, and each array's order must match the labels
    // in show.
    final float[] sizes = {1f, .8f, .9f, 1.15f, 1.3f};
    float size = sizes[getChoice("font", sizes.length)];
    final float[] spacing = {1f, .4f, .7f, 1.5f};
    float line = spacing[getChoice("spacing", spacing.length)];
    final int[] backgrounds = {Color.WHITE, Color.rgb(249, 241, 219), Color.rgb(29, 34, 31)};
    int theme = getChoice("theme", backgrounds.length);
    int background = backgrounds[theme];
    // Theme index 2 is the dark background, so it gets light text and light link colours. Both
    // other themes share the dark text.
    int foreground = theme == 2 ? Color.rgb(231, 237, 232) : Color.rgb(25, 52, 41);
    for (View root : roots) root.setBackgroundColor(background);
    for (TextStyle item : texts) {
      item.view.setBackgroundColor(background);
      item.view.setTextColor(foreground);
      item.view.setLinkTextColor(theme == 2 ? Color.rgb(135, 205, 255) : Color.rgb(25, 95, 160));
      // Pixel units match the value getTextSize returned, so a 40px baseline at choice 3 becomes
      // 46px.
      item.view.setTextSize(TypedValue.COMPLEX_UNIT_PX, item.size * size);
      // Only vertical padding is scaled. A top padding of 10 with spacing choice 1 (0.4) becomes
      // 4.
      item.view.setPadding(
          item.left,
          Math.round(item.top * line),
          item.right,
          Math.round(item.bottom * line));
      // The line height multiplier grows with spacing: 0.4 gives 1.06, and 1.5 gives 1.225.
      item.view.setLineSpacing(0, 1f + line * .15f);
    }
  }

  void show() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // Converts 20dp to pixels for the dialog padding.
    int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
    layout.setPadding(padding, padding, padding, padding);
    // Each max passed to getChoice equals the label count, which matches the array length in
    // apply.
    Spinner font = select(layout, "Размер текста", new String[] {"Обычный", "Очень мелкий", "Мелкий", "Крупный", "Очень крупный"}, getChoice("font", 5));
    Spinner theme = select(layout, "Тема", new String[] {"Светлая", "Бумага", "Тёмная"}, getChoice("theme", 3));
    Spinner spacing = select(layout, "Интервалы", new String[] {"Обычные", "Минимальные", "Меньше", "Больше"}, getChoice("spacing", 4));
    new AlertDialog.Builder(activity)
        .setTitle("Настройки чтения")
        .setView(layout)
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Применить", (dialog, which) -> {
          // The spinner positions are saved directly as the indices that apply reads.
          // SharedPreferences.Editor.apply updates the in-memory values at once, so the apply call
          // that follows sees the new choices.
          activity.getSharedPreferences("native_reader", Activity.MODE_PRIVATE).edit()
              .putInt("font", font.getSelectedItemPosition())
              .putInt("theme", theme.getSelectedItemPosition())
              .putInt("spacing", spacing.getSelectedItemPosition())
              .apply();
          apply();
        })
        .show();
  }

  /**
   * Adds a caption and then a spinner preset to the current choice, and returns the spinner so its
   * position can be read on confirm.
   */
  private Spinner select(LinearLayout layout, String title, String[] values, int selected) {
    TextView label = new TextView(activity);
    label.setText(title);
    layout.addView(label);
    Spinner spinner = new Spinner(activity);
    spinner.setContentDescription(title);
    spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, values));
    spinner.setSelection(selected);
    layout.addView(spinner);
    return spinner;
  }
}
