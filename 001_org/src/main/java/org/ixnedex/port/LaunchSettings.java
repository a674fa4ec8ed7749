/*
 * Holds one immutable set of launch parameters and moves it between SharedPreferences, Intent
 * extras and the launcher code. The chain of constructors fills in defaults one argument at a
 * time, and only the thermal policy is normalized on construction. Every other value is checked
 * later by validate, which returns the first problem as a localized message. resolveForDisplay
 * derives an effective copy for auto resolution, and memoryBudget reads device memory from
 * ActivityManager to bound the heap.
 */
package org.ixnedex.port;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/** Validated launch parameters. */
public final class LaunchSettings {
    /**
     * applyTo writes and fromIntent reads these same keys, so renaming one breaks passing settings
     * between components.
     */
    public static final String EXTRA_HEAP_MB = "port.heapMB";
    public static final String EXTRA_WIDTH = "port.width";
    public static final String EXTRA_HEIGHT = "port.height";
    public static final String EXTRA_FPS = "port.fps";
    public static final String EXTRA_SOUND = "port.sound";
    public static final String EXTRA_BASIC_TOUCH = "port.basicTouch";
    public static final String EXTRA_AUTO_RESOLUTION = "port.autoResolution";
    public static final String EXTRA_UI_SCALE_PERCENT = "port.uiScalePercent";
    public static final String EXTRA_RENDER_SCALE_PERCENT = "port.renderScalePercent";
    public static final String EXTRA_THERMAL_POLICY = "port.thermalPolicy";
    public static final String EXTRA_MAX_COMBAT_ZOOM_PERCENT =
            "port.maxCombatZoomPercent";

    /**
     * The keys stored inside this preference file are the bare field names used by load and save,
     * not the "port." extra keys.
     */
    public static final String PREFERENCES = "launch_settings";

    /**
     * All fields are final and public; a changed setting needs a new instance, as
     * resolveForDisplay builds.
     */
    public final int heapMB, width, height, fps, uiScalePercent, renderScalePercent, maxCombatZoomPercent;
    public final boolean sound, basicTouch, autoResolution;
    public final String thermalPolicy;

    /**
     * These are exactly the three values normalizeThermalPolicy keeps unchanged.
     */
    public static final String[] THERMAL_POLICY_CHOICES = {"standard", "balanced", "performance"};

    /**
     * This is the same array object as MemoryBudgetPolicy.HEAP_CHOICES, not a copy.
     */
    public static final int[] HEAP_CHOICES = MemoryBudgetPolicy.HEAP_CHOICES;

    public static final int[] FPS_CHOICES = {30, 45, 60, 90, 120};

    /**
     * Each shorter constructor adds one default and delegates: autoResolution false,
     * uiScalePercent 150, renderScalePercent 100, thermal "standard", maxCombatZoomPercent 0.
     */
    public LaunchSettings(int heapMB, int width, int height, int fps, boolean sound, boolean basicTouch) {
        this(heapMB, width, height, fps, sound, basicTouch, false);
    }

    public LaunchSettings(int heapMB, int width, int height, int fps,
                          boolean sound, boolean basicTouch, boolean autoResolution) {
        this(heapMB, width, height, fps, sound, basicTouch, autoResolution, 150);
    }

    public LaunchSettings(int heapMB, int width, int height, int fps,
                          boolean sound, boolean basicTouch, boolean autoResolution,
                          int uiScalePercent) {
        this(heapMB, width, height, fps, sound, basicTouch, autoResolution,
                uiScalePercent, 100);
    }

    public LaunchSettings(int heapMB, int width, int height, int fps,
                          boolean sound, boolean basicTouch, boolean autoResolution,
                          int uiScalePercent, int renderScalePercent) {
        this(heapMB, width, height, fps, sound, basicTouch, autoResolution,
                uiScalePercent, renderScalePercent, "standard");
    }

    public LaunchSettings(int heapMB, int width, int height, int fps,
                          boolean sound, boolean basicTouch, boolean autoResolution,
                          int uiScalePercent, int renderScalePercent, String thermalPolicy) {
        this(heapMB, width, height, fps, sound, basicTouch, autoResolution,
                uiScalePercent, renderScalePercent, thermalPolicy, 0);
    }

    public LaunchSettings(int heapMB, int width, int height, int fps,
                          boolean sound, boolean basicTouch, boolean autoResolution,
                          int uiScalePercent, int renderScalePercent, String thermalPolicy,
                          int maxCombatZoomPercent) {
        this.heapMB = heapMB;
        this.width = width;
        this.height = height;
        this.fps = fps;
        this.sound = sound;
        this.basicTouch = basicTouch;
        this.autoResolution = autoResolution;
        this.uiScalePercent = uiScalePercent;
        this.renderScalePercent = renderScalePercent;
        // Null or unknown values become "standard", so thermalPolicy is never null.
        this.thermalPolicy = normalizeThermalPolicy(thermalPolicy);
        // Here 0 means no limit was chosen; validate skips the zoom check for 0.
        this.maxCombatZoomPercent = maxCombatZoomPercent;
    }

    public static LaunchSettings defaults() {
        // Uses the seven-argument constructor, so the defaults also get UI scale 150, render scale
        // 100, the "standard" policy and zoom 0. The 1280x768 size is the smallest one validate
        // accepts.
        return new LaunchSettings(6144, 1280, 768, 60, true, true, true);
    }

    public static LaunchSettings load(Context context) {
        SharedPreferences p = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        LaunchSettings d = defaults();
        // Each key missing from preferences falls back to the matching default value.
        return new LaunchSettings(p.getInt("heapMB", d.heapMB), p.getInt("width", d.width),
                p.getInt("height", d.height), p.getInt("fps", d.fps),
                p.getBoolean("sound", d.sound), p.getBoolean("basicTouch", d.basicTouch),
                p.getBoolean("autoResolution", d.autoResolution),
                p.getInt("uiScalePercent", d.uiScalePercent),
                p.getInt("renderScalePercent", d.renderScalePercent),
                p.getString("thermalPolicy", d.thermalPolicy),
                p.getInt("maxCombatZoomPercent", d.maxCombatZoomPercent));
    }

    public static LaunchSettings fromIntent(Intent intent) {
        LaunchSettings d = defaults();
        // A null intent yields plain defaults instead of failing.
        if (intent == null) return d;
        return new LaunchSettings(intent.getIntExtra(EXTRA_HEAP_MB, d.heapMB),
                intent.getIntExtra(EXTRA_WIDTH, d.width),
                intent.getIntExtra(EXTRA_HEIGHT, d.height),
                intent.getIntExtra(EXTRA_FPS, d.fps),
                intent.getBooleanExtra(EXTRA_SOUND, d.sound),
                intent.getBooleanExtra(EXTRA_BASIC_TOUCH, d.basicTouch),
                intent.getBooleanExtra(EXTRA_AUTO_RESOLUTION, d.autoResolution),
                intent.getIntExtra(EXTRA_UI_SCALE_PERCENT, d.uiScalePercent),
                intent.getIntExtra(EXTRA_RENDER_SCALE_PERCENT, d.renderScalePercent),
                intent.getStringExtra(EXTRA_THERMAL_POLICY),
                intent.getIntExtra(EXTRA_MAX_COMBAT_ZOOM_PERCENT,
                        d.maxCombatZoomPercent));
    }

    public void applyTo(Intent intent) {
        intent.putExtra(EXTRA_HEAP_MB, heapMB).putExtra(EXTRA_WIDTH, width)
                .putExtra(EXTRA_HEIGHT, height).putExtra(EXTRA_FPS, fps)
                .putExtra(EXTRA_SOUND, sound).putExtra(EXTRA_BASIC_TOUCH, basicTouch)
                .putExtra(EXTRA_AUTO_RESOLUTION, autoResolution)
                .putExtra(EXTRA_UI_SCALE_PERCENT, uiScalePercent)
                .putExtra(EXTRA_RENDER_SCALE_PERCENT, renderScalePercent)
                .putExtra(EXTRA_THERMAL_POLICY, thermalPolicy)
                .putExtra(EXTRA_MAX_COMBAT_ZOOM_PERCENT, maxCombatZoomPercent);
    }

    public boolean save(Context context) {
        // commit() writes synchronously and returns whether the write succeeded, and save returns
        // that result.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putInt("heapMB", heapMB).putInt("width", width).putInt("height", height)
                .putInt("fps", fps).putBoolean("sound", sound)
                .putBoolean("basicTouch", basicTouch)
                .putBoolean("autoResolution", autoResolution)
                .putInt("uiScalePercent", uiScalePercent)
                .putInt("renderScalePercent", renderScalePercent)
                .putString("thermalPolicy", thermalPolicy)
                .putInt("maxCombatZoomPercent", maxCombatZoomPercent)
                .commit();
    }

    /** Converts a full-screen resolution choice into the effective launch resolution. */
    public LaunchSettings resolveForDisplay(int displayWidth, int displayHeight) {
        // Returns this same instance when auto resolution is off. Otherwise ResolutionPolicy
        // supplies width at index 0 and height at index 1, and every other field is copied over.
        if (!autoResolution) return this;
        int[] resolved = ResolutionPolicy.resolve(
                displayWidth, displayHeight, renderScalePercent);
        return new LaunchSettings(heapMB, resolved[0], resolved[1], fps, sound,
                basicTouch, true, uiScalePercent, renderScalePercent, thermalPolicy,
                maxCombatZoomPercent);
    }

    public static String normalizeThermalPolicy(String value) {
        // The match is exact and case-sensitive, so "Balanced" becomes "standard".
        if ("balanced".equals(value) || "performance".equals(value)) return value;
        return "standard";
    }

    public static String thermalPolicyLabel(String value) {
        // The label follows the normalized value, so null or unknown input gets the "standard"
        // label.
        switch (normalizeThermalPolicy(value)) {
            case "balanced": return "均衡";
            case "performance": return "性能";
            default: return "标准";
        }
    }

    /** Effective game UI multiplier for the current resolution. */
    public int effectiveUiScalePercent() {
        // The result depends on width and height, so on an auto-resolution instance it differs
        // before and after resolveForDisplay.
        return UiScalePolicy.effectivePercent(uiScalePercent, width, height);
    }

    public String screenScaleOverrideValue() {
        return UiScalePolicy.overrideValue(uiScalePercent, width, height);
    }

    public static int maxHeapMB(Context context) {
        return memoryBudget(context).hardLimitMB;
    }

    public static MemoryBudgetPolicy memoryBudget(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager or a failing getMemoryInfo falls back to zero memory figures
        // instead of throwing.
        if (manager == null) return MemoryBudgetPolicy.from(0L, 0L, 0L, false);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        try {
            manager.getMemoryInfo(info);
        } catch (RuntimeException ignored) {
            return MemoryBudgetPolicy.from(0L, 0L, 0L, false);
        }
        return MemoryBudgetPolicy.from(info.totalMem, info.availMem, info.threshold, info.lowMemory);
    }

    /** Returns a localized validation problem, or null when the settings are launchable. */
    public String validate(Context context) {
        // Checks run in a fixed order: heap choice, device limit, render scale, resolution, frame
        // rate, UI scale, combat zoom. Only the first failure is reported.
        if (!contains(HEAP_CHOICES, heapMB))
            return "请选择列表中的 Java 内存大小。";
        // Queries ActivityManager on every call, so the limit reflects current device memory.
        int maxHeapMB = maxHeapMB(context);
        if (maxHeapMB <= 0)
            return "无法读取设备内存，请稍后重新打开设置。";
        if (heapMB > maxHeapMB)
            return "Java 堆超过启动器上限（系统可见内存的 70%，约 "
                    + maxHeapMB + " MB），请选择较小的值。";
        if (!ResolutionPolicy.isRenderScaleChoice(renderScalePercent))
            return "请选择列表中的全屏渲染比例。";
        // Both branches share the 1280x768 minimum but allow different maximums. For example,
        // 4000x1800 passes with auto resolution but fails the manual width limit of 3840.
        if (autoResolution) {
            if (width < 1280 || width > 8192 || height < 768 || height > 4320)
                return "手机全屏分辨率超出支持范围，请重新打开游戏。";
        } else {
            if (width < 1280 || width > 3840) return "画面宽度须为 1280 至 3840。";
            if (height < 768 || height > 2160) return "画面高度须为 768 至 2160。";
        }
        if (!contains(FPS_CHOICES, fps)) return "请选择 30、45、60、90 或 120 帧。";
        if (!UiScalePolicy.isChoice(uiScalePercent))
            return "请选择列表中的字体与界面大小。";
        // A zoom of 0 is always accepted; any other value must pass CombatViewSettings.isValid.
        if (maxCombatZoomPercent != 0 && !CombatViewSettings.isValid(maxCombatZoomPercent))
            return "战斗最大视野须为 0.5 至 10 倍。";
        return null;
    }

    private static boolean contains(int[] values, int needle) {
        // Linear scan; the choice arrays are short and unsorted.
        for (int value : values) if (value == needle) return true;
        return false;
    }
}
