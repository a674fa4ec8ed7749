/*
 * Stores two opacity percentages in a private SharedPreferences file, one for the touch buttons
 * and one for the navigation buttons, and shows a dialog with one slider for each. load and
 * loadNavigation return values clamped to 10–100, falling back to defaults when the key is absent
 * or holds a non-int. opacity turns a percent into an alpha between 0.1 and 1.0. Moving a slider
 * by hand saves the value at once and runs the changed callback so callers can redraw.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/** Persists and clamps the touch-button opacity preferences. */
public final class OverlayAppearance {
  private static final String KEY = "buttons.opacity";
  private static final String NAVIGATION_KEY = "navigation.opacity";
  /**
   * Holds a transparency value, the complement of opacity, and is read only when KEY is absent.
   */
  private static final String LEGACY_KEY = "buttons.transparency";
  private static final String PREFERENCES = "mobile_ui";
  public static final int DEFAULT_OPACITY = 80;
  public static final int DEFAULT_NAVIGATION_OPACITY = 50;
  public static final int SPEED_OPACITY = 70;
  public static final int MIN_OPACITY = 10;
  public static final int MAX_OPACITY = 100;

  private OverlayAppearance() {}

  /** Reads opacity, falling back to the older transparency key. */
  public static int load(Context context) {
    try {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
      // The current key wins over the legacy one whenever both exist.
      if (preferences.contains(KEY)) return clamp(preferences.getInt(KEY, DEFAULT_OPACITY));
      if (preferences.contains(LEGACY_KEY)) {
        // The transparency is clamped to 0–90 and then inverted, so the result falls within the
        // same 10–100 range as clamp. For example, a stored 20 gives 80, and a stored 95 is capped
        // at 90 and gives 10.
        int transparency = Math.max(0, Math.min(90, preferences.getInt(LEGACY_KEY, 20)));
        return 100 - transparency;
      }
    } catch (ClassCastException ignored) {}
    return DEFAULT_OPACITY;
  }

  public static int loadNavigation(Context context) {
    try {
      return clamp(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
          .getInt(NAVIGATION_KEY, DEFAULT_NAVIGATION_OPACITY));
    } catch (ClassCastException ignored) {}
    return DEFAULT_NAVIGATION_OPACITY;
  }

  /**
   * Examples: 80 gives 0.8, 5 is raised to 10 and gives 0.1, and 150 is capped to give 1.0.
   */
  public static float opacity(int percent) {
    return clamp(percent) / 100f;
  }

  public static void show(Activity activity, Runnable changed) {
    // No dialog is shown for an activity that is finishing or already destroyed.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    int current = load(activity);
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    // A 20dp margin converted to pixels; the bottom uses half of it.
    int padding = Math.round(activity.getResources().getDisplayMetrics().density * 20f);
    layout.setPadding(padding, padding, padding, padding / 2);
    TextView value = new TextView(activity);
    value.setText(label(current));
    value.setTextSize(16f);
    layout.addView(value);
    SeekBar bar = new SeekBar(activity);
    // The slider range matches clamp, so the stored value can be shown as is.
    bar.setMin(MIN_OPACITY);
    bar.setMax(MAX_OPACITY);
    // Progress is set before the listener is attached, so the initial value neither writes
    // preferences nor runs changed.
    bar.setProgress(current);
    bar.setContentDescription(label(current));
    layout.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    TextView hint = new TextView(activity);
    hint.setText("调整立即生效并保存。\n速度、暂停和 ESC 固定70%。");
    hint.setPadding(0, padding / 2, 0, 0);
    layout.addView(hint);

    bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int clamped = clamp(progress);
        value.setText(label(clamped));
        seekBar.setContentDescription(label(clamped));
        // Changes made by code only refresh the labels; only user drags persist the value, via an
        // asynchronous apply, and notify the caller.
        if (!fromUser) return;
        preferences.edit().putInt(KEY, clamped).apply();
        if (changed != null) changed.run();
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    TextView navigationValue = new TextView(activity);
    navigationValue.setText("导航按钮不透明度 " + loadNavigation(activity) + "%");
    navigationValue.setTextSize(16f);
    navigationValue.setPadding(0, padding / 2, 0, 0);
    layout.addView(navigationValue);
    SeekBar navigationBar = new SeekBar(activity);
    navigationBar.setMin(MIN_OPACITY);
    navigationBar.setMax(MAX_OPACITY);
    navigationBar.setProgress(loadNavigation(activity));
    navigationBar.setContentDescription(navigationValue.getText());
    layout.addView(navigationBar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    navigationBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int clamped = clamp(progress);
        navigationValue.setText("导航按钮不透明度 " + clamped + "%");
        seekBar.setContentDescription(navigationValue.getText());
        if (!fromUser) return;
        preferences.edit().putInt(NAVIGATION_KEY, clamped).apply();
        if (changed != null) changed.run();
      }
      @Override public void onStartTrackingTouch(SeekBar seekBar) {}
      @Override public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    // The dialog cannot be cancelled, so it closes only through the positive button; with a null
    // listener, that button just dismisses, because every value is already saved.
    new AlertDialog.Builder(activity)
        .setTitle("按钮不透明度")
        .setView(layout)
        .setPositiveButton("完成", null)
        .setCancelable(false)
        .show();
  }

  /**
   * Bounds any percent to MIN_OPACITY..MAX_OPACITY, so, for example, 0 becomes 10 and 120 becomes
   * 100.
   */
  private static int clamp(int percent) { return Math.max(MIN_OPACITY, Math.min(MAX_OPACITY, percent)); }

  private static String label(int percent) { return "不透明度 " + percent + "%（越高越清晰）"; }
}
