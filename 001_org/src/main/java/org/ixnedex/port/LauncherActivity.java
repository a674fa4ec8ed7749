/*
 * Builds the launcher's two screens in code, without layout resources: a home page that shows the
 * saved run settings, game and Java versions and the actions, and an editor that writes a new
 * LaunchSettings. Both screens come from page(), which replaces the whole content view, so every
 * switch rebuilds all widgets and drops their listeners. The editing flag records which screen is
 * shown, steers back navigation and onResume, and is saved across recreation. Launching goes
 * through launch(), which sends the user to the import flow when no game is installed and to the
 * editor when the stored settings fail validation. Version text is read on a worker thread and
 * posted back to the UI thread.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.system.Os;
import android.system.OsConstants;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class LauncherActivity extends Activity {
    /**
     * Fixed resolution presets as {width, height}. Their indices match the first four resolution
     * spinner labels; position RESOLUTIONS.length means custom and RESOLUTIONS.length + 1 means
     * automatic full screen.
     */
    private static final int[][] RESOLUTIONS = {
        {1280, 768}, {1366, 768}, {1600, 900}, {1920, 1080}
    };
    /**
     * Home settings summary. It stays null until the home page is first built, and onResume uses
     * that to skip refreshing before then.
     */
    private TextView summary;
    private TextView settingsError;
    private TextView versionSummary;
    /**
     * True while the settings editor is shown. It decides what back does, whether onResume may
     * touch the home views, and what is saved in the instance state.
     */
    private boolean editing;
    /**
     * Install state captured when the home page was last built. onResume compares it with the
     * current state because the two states show different buttons.
     */
    private boolean homeHasGame;
    /**
     * Keeps updateVersions from starting a second reader thread while one is running. It is only
     * read and written on the UI thread.
     */
    private boolean readingVersions;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // With decor fitting off, the window draws behind the system bars, and page() pads its
        // content from the insets itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }
        // On Android 13 and later, back gestures reach goBack through this dispatcher at the
        // default priority; on older versions they arrive through onBackPressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(0,
                this::goBack);
        }
        // Reopens the editor after recreation with no error message. Unsaved edits are lost
        // because the editor reloads the stored settings.
        if (state != null && state.getBoolean("editing")) showSettings(null);
        else showHome();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the home page is refreshed, since rebuilding the editor would discard its input. If
        // the install state changed while the activity was away (for example after an import), the
        // button set is stale and the page is rebuilt; otherwise only the texts are refreshed.
        if (!editing && summary != null) {
            if (homeHasGame != gameInstalled()) showHome();
            else {
                updateSummary();
                updateVersions();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Only the screen choice survives recreation, not the values typed into the editor.
        state.putBoolean("editing", editing);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /**
     * Back from the editor returns home without saving; back from home closes the launcher.
     */
    private void goBack() {
        if (editing) showHome();
        else finish();
    }

    /**
     * Replaces the activity content with a fresh scrolling page and returns its padded vertical
     * column, with the title already added. Callers append their widgets to that column.
     */
    private LinearLayout page(String title) {
        ScrollView scrollView = new ScrollView(this);
        scrollView.setClipToPadding(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Padding the scroll view by the system bar and cutout insets keeps content out from
            // under the bars, since onCreate turned decor fitting off on these versions.
            scrollView.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top,
                    bars.right, bars.bottom);
                return insets;
            });
        } else scrollView.setFitsSystemWindows(true);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        layout.setPadding(pad, pad, pad, pad);
        scrollView.addView(layout);
        setContentView(scrollView);
        // Asks for insets again once the new view is attached, so pages built after the first one
        // also get padded.
        scrollView.post(scrollView::requestApplyInsets);
        label(layout, title).setTextSize(24);
        return layout;
    }

    private void showHome() {
        editing = false;
        String appLabel = getApplicationInfo().loadLabel(getPackageManager())
            .toString();
        LinearLayout layout = page(appLabel);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        // The header is forced left to right, so the main column stays on the left and the author
        // panel on the right under right-to-left locales too.
        header.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        layout.addView(header, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout main = new LinearLayout(this);
        main.setOrientation(LinearLayout.VERTICAL);
        // A zero width with weight 1 gives the main column all the width the author panel leaves.
        header.addView(main, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        addAuthor(header);

        // Captured once per build; the same value picks the buttons below and feeds onResume's
        // comparison.
        homeHasGame = gameInstalled();
        label(main, launcherVersionLabel());
        // Placeholder text that stays until the background read posts its result.
        versionSummary = label(main, "游戏版本：正在读取…\nJava：正在读取…");
        updateVersions();
        summary = label(main, "");
        updateSummary();
        // Installed: a launch button and a first-run note. Otherwise: a guided import, opened with
        // auto-pick on.
        if (homeHasGame) {
            button(main, "启动游戏", () -> launch("game"));
            label(main, "首次启动会要求输入购买的序列号，通过原游戏验证后进入游戏。");
        } else {
            label(main, "首次使用：导入游戏 ZIP / EXE → 输入购买序列号 → 开始游戏\n"
                + "应用不包含游戏文件，请选择你拥有的游戏包或离线安装包。");
            button(main, "导入游戏 ZIP / EXE",
                () -> openFiles("game", true));
        }
        LinearLayout manageRow = new LinearLayout(this);
        manageRow.setOrientation(LinearLayout.HORIZONTAL);
        main.addView(manageRow);
        LinearLayout leftColumn = new LinearLayout(this),
            rightColumn = new LinearLayout(this);
        leftColumn.setOrientation(LinearLayout.VERTICAL);
        rightColumn.setOrientation(LinearLayout.VERTICAL);
        manageRow.addView(leftColumn, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        manageRow.addView(rightColumn, new LinearLayout.LayoutParams(0,
            ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        button(leftColumn, "运行参数", () -> showSettings(null));
        button(leftColumn, "编辑游戏控件", () -> launch("controls"));
        // The install check runs at click time, so the button still works if the install state
        // changed after the page was built.
        button(rightColumn, "Mod 管理器", () -> {
            if (!gameInstalled()) openFiles("game", true);
            else startActivity(new Intent(this, ModManagerActivity.class));
        });
        // Opens the same transfer screen without auto-pick; only the label depends on the install
        // state captured at build time.
        button(leftColumn, homeHasGame ? "离线更新游戏" : "游戏文件管理",
            () -> openFiles("game", false));
        button(rightColumn, "存档转移", () -> openFiles("saves", false));
        button(leftColumn, "分析模式与日志",
            () -> startActivity(new Intent(this, AnalysisActivity.class)));
        button(rightColumn, "退出启动器", this::finish);
        // A page size of 16384 bytes means 16 KB memory pages; only then is the note about the
        // experimental Java 17 runtime shown.
        if (Os.sysconf(OsConstants._SC_PAGESIZE) == 16384) {
            label(main, "此手机使用 16 KB 内存页，将使用实验性 Java 17 运行时。"
                + "已完成静态兼容检查，字体、图形和长期运行仍待实机验证。");
        }
        label(main, "可离线使用。运行参数在下次启动游戏时生效。"
            + "离线更新会替换游戏与 Mod，仅保留存档。");
    }

    /**
     * Falls back to the bare name when versionName is null or empty, or when the package lookup
     * fails.
     */
    private String launcherVersionLabel() {
        try {
            String version = getPackageManager()
                .getPackageInfo(getPackageName(), 0).versionName;
            return version == null || version.isEmpty() ? "SS Mobile"
                : "SS Mobile · v" + version;
        } catch (PackageManager.NameNotFoundException unavailable) {
            return "SS Mobile";
        }
    }

    /**
     * Adds a side panel with an avatar that opens an info dialog on click, then keeps the panel
     * sized to the header's width.
     */
    private void addAuthor(LinearLayout header) {
        LinearLayout side = new LinearLayout(this);
        side.setOrientation(LinearLayout.VERTICAL);
        side.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams sideParams = new LinearLayout.LayoutParams(
            dp(176), ViewGroup.LayoutParams.WRAP_CONTENT);
        sideParams.gravity = Gravity.TOP;
        sideParams.leftMargin = dp(24);
        sideParams.topMargin = dp(8);
        header.addView(side, sideParams);
        ImageView avatar = new ImageView(this);
        avatar.setImageResource(getResources().getIdentifier(
            "author_avatar", "drawable", getPackageName()));
        avatar.setScaleType(ImageView.ScaleType.FIT_CENTER);
        avatar.setContentDescription("作者头像，查看软件说明");
        avatar.setFocusable(true);
        avatar.setOnClickListener(view -> new AlertDialog.Builder(this)
            .setMessage("本软件免费使用，问题请反馈至远行星号中文论坛，"
                + "论坛账户名示例作者。")
            .setPositiveButton("知道了", null)
            .show());
        LinearLayout.LayoutParams avatarParams = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, dp(176));
        side.addView(avatar, avatarParams);
        TextView name = label(side, "by Sample_示例作者");
        name.setGravity(Gravity.CENTER);
        name.setTextSize(15);
        // Sizes the avatar at a quarter of the header width, clamped to 64–176 dp, and the gap at
        // a thirty-sixth, clamped to 8–24 dp. At density 2.0 with a 1080 px header: 1080/4 = 270
        // lies within 128–352, so 270; 1080/36 = 30 lies within 16–48, so 30.
        header.addOnLayoutChangeListener((view, left, top, right, bottom,
                                          oldLeft, oldTop, oldRight,
                                          oldBottom) -> {
            int availableWidth = right - left;
            if (availableWidth <= 0) return;
            int avatarSize = Math.max(dp(64),
                Math.min(dp(176), availableWidth / 4));
            int edge = Math.max(dp(8), Math.min(dp(24), availableWidth / 36));
            // setLayoutParams triggers a new layout, which calls this listener again. Changing the
            // params only when a value differs stops that from looping.
            if (sideParams.width != avatarSize
                    || sideParams.leftMargin != edge) {
                sideParams.width = avatarSize;
                sideParams.leftMargin = edge;
                side.setLayoutParams(sideParams);
                avatarParams.height = avatarSize;
                avatar.setLayoutParams(avatarParams);
            }
        });
    }

    /**
     * Counts as installed only when external files storage is available and
     * GameArchive.isInstalled accepts its game folder. Null storage reads as not installed.
     */
    private boolean gameInstalled() {
        File base = getExternalFilesDir(null);
        return base != null
            && GameArchive.isInstalled(new File(base, "game"));
    }

    /**
     * Every import, update and save-transfer action goes through GameTransferActivity. mode
     * chooses game or saves, and guided is passed as the autoPick extra.
     */
    private void openFiles(String mode, boolean guided) {
        startActivity(new Intent(this, GameTransferActivity.class)
            .putExtra("mode", mode)
            .putExtra("autoPick", guided));
    }

    /**
     * Rebuilds the summary from freshly loaded settings. Automatic mode shows the render scale
     * instead of a size, so 75% reads "手机全屏 · 渲染 75%"; otherwise it shows width × height. Heap,
     * sound, touch, UI scale and thermal policy follow.
     */
    private void updateSummary() {
        LaunchSettings s = LaunchSettings.load(this);
        String resolution = s.autoResolution
            ? "手机全屏 · 渲染 " + s.renderScalePercent + "%"
            : s.width + " × " + s.height;
        summary.setText(resolution + " · " + s.fps + " 帧\n"
            + "Java 堆 " + s.heapMB + " MB · 声音"
            + (s.sound ? "开启" : "关闭") + " · 基础触控"
            + (s.basicTouch ? "开启" : "关闭")
            + "\n字体与界面 " + scaleSummary(s)
            + " · 温控 " + LaunchSettings.thermalPolicyLabel(s.thermalPolicy));
    }

    /**
     * Returns early while a read is in flight, or before the home page has created versionSummary.
     */
    private void updateVersions() {
        if (readingVersions || versionSummary == null) return;
        readingVersions = true;
        File externalRoot = getExternalFilesDir(null);
        RuntimeEnvironment runtime;
        // The runtime is chosen by the system page size. An unsupported size throws, which is
        // shown in place of the versions, and the flag is cleared so a later resume can retry.
        try {
            runtime = RuntimeEnvironment.forPageSize(
                Os.sysconf(OsConstants._SC_PAGESIZE));
        } catch (RuntimeException unavailable) {
            readingVersions = false;
            versionSummary.setText("Java：系统内存页大小暂不支持");
            return;
        }
        // Both roots are resolved on the UI thread before the worker starts; the worker only reads
        // them.
        File runtimeRoot = new File(getFilesDir(), runtime.directory);
        new Thread(() -> {
            LauncherVersions versions = LauncherVersions.read(
                externalRoot == null
                    ? null : new File(externalRoot, "game/ixnedex-core"),
                runtimeRoot,
                () -> getAssets().open(runtime.asset));
            runOnUiThread(() -> {
                // The flag is cleared before the liveness check, so a later call can start a new
                // read even when this result is dropped.
                readingVersions = false;
                // The activity may have finished while the worker ran; writing to its views then
                // is skipped.
                if (isFinishing() || isDestroyed()
                        || versionSummary == null) return;
                versionSummary.setText("游戏版本：" + versions.game
                    + "\nJava：" + versions.java);
            });
        }, "launcher-versions").start();
    }

    /**
     * "controls" starts the game activity in control-editing mode: mode becomes "game" and
     * edit_controls is true. Any other mode is passed through with edit_controls false.
     */
    private void launch(String mode) {
        if (!gameInstalled()) {
            openFiles("game", true);
            return;
        }
        LaunchSettings settings = LaunchSettings.load(this);
        // validate returns null when the settings are usable; otherwise its message is shown at
        // the top of the editor instead of launching.
        String issue = settings.validate(this);
        if (issue != null) {
            showSettings(issue);
            return;
        }
        // The target is named by a class-name string rather than a class literal.
        Intent intent = new Intent().setClassName(this,
            "org.ixnedex.port.MainActivity");
        intent.putExtra("mode", "controls".equals(mode) ? "game" : mode);
        intent.putExtra("edit_controls", "controls".equals(mode));
        settings.applyTo(intent);
        // REORDER_TO_FRONT brings an existing game activity in this task to the front instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        try {
            startActivity(intent);
        } catch (RuntimeException error) {
            Toast.makeText(this, "无法打开游戏：" + error.getMessage(),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the editor from the stored settings. A non-null message is shown in red at the top;
     * null hides that label until settingError fills it.
     */
    private void showSettings(String message) {
        editing = true;
        LaunchSettings settings = LaunchSettings.load(this);
        LinearLayout layout = page("运行参数设置");
        settingsError = label(layout, message == null ? "" : message);
        settingsError.setTextColor(Color.rgb(180, 30, 30));
        settingsError.setVisibility(message == null ? View.GONE
            : View.VISIBLE);
        label(layout, "画面预设（保留内存设置，保存后生效）");
        // The preset row is placed here so it sits near the top, but its buttons are added later,
        // once the spinners they change exist.
        LinearLayout presets = new LinearLayout(this);
        presets.setOrientation(LinearLayout.HORIZONTAL);
        layout.addView(presets);
        label(layout, "Java 堆上限");
        String[] heaps = new String[LaunchSettings.HEAP_CHOICES.length];
        for (int i = 0; i < heaps.length; i++)
            heaps[i] = LaunchSettings.HEAP_CHOICES[i] + " MB";
        // indexOf selects the first choice when the stored heap is not among HEAP_CHOICES.
        Spinner heap = spinner(layout, heaps,
            indexOf(LaunchSettings.HEAP_CHOICES, settings.heapMB));
        TextView memoryHint = label(layout, "");
        label(layout, "默认 Java 堆上限 6144 MB，可按 Mod 需求调整，"
            + "使用时逐步分配。纹理、音频、原生库和系统还会使用堆外内存。");
        // Reads device memory on every run, so the hint reflects availability at the moment the
        // heap changes. A totalMB of zero or less counts as unreadable. A warning line is appended
        // when hasPressureHint flags the selected heap.
        Runnable updateMemoryHint = () -> {
            MemoryBudgetPolicy memory = LaunchSettings.memoryBudget(this);
            int selectedHeap = LaunchSettings.HEAP_CHOICES[heap
                .getSelectedItemPosition()];
            if (memory.totalMB <= 0) {
                memoryHint.setText("暂时无法读取设备内存。");
                return;
            }
            String text = "系统可见 " + memory.totalMB
                + " MB · 当前可用约 " + memory.availableMB + " MB\n"
                + "Java 堆之外的余量用于 Mod 纹理、音频及系统；"
                + "可在运行诊断中查看实际占用。";
            memoryHint.setText(memory.hasPressureHint(selectedHeap)
                ? text + "\n当前内存余量偏紧，可先关闭其他后台应用。"
                : text);
        };
        heap.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                                                  View view, int position,
                                                  long id) {
                updateMemoryHint.run();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateMemoryHint.run();
        label(layout, "画面分辨率");
        String[] resolutionLabels = new String[] {
            "1280 × 768", "1366 × 768", "1600 × 900", "1920 × 1080",
            "自定义", "自适应手机全屏"
        };
        // Spinner positions are 0–3 for the presets, 4 for custom and 5 for automatic. A stored
        // size matching no preset falls to custom, and the automatic flag overrides both.
        int autoChoice = RESOLUTIONS.length + 1;
        int choice = RESOLUTIONS.length;
        for (int i = 0; i < RESOLUTIONS.length; i++)
            if (settings.width == RESOLUTIONS[i][0]
                    && settings.height == RESOLUTIONS[i][1]) choice = i;
        if (settings.autoResolution) choice = autoChoice;
        Spinner resolution = spinner(layout, resolutionLabels, choice);
        label(layout, "全屏保持手机比例。降低全屏渲染比例可减少像素绘制量，"
            + "画面仍铺满屏幕。");
        LinearLayout autoScaleBox = new LinearLayout(this);
        autoScaleBox.setOrientation(LinearLayout.VERTICAL);
        layout.addView(autoScaleBox);
        label(autoScaleBox, "全屏渲染比例");
        String[] renderScaleLabels = new String[
            ResolutionPolicy.RENDER_SCALE_CHOICES.length];
        for (int i = 0; i < renderScaleLabels.length; i++) {
            renderScaleLabels[i] =
                ResolutionPolicy.RENDER_SCALE_CHOICES[i] + "%";
        }
        Spinner renderScale = spinner(autoScaleBox, renderScaleLabels,
            indexOf(ResolutionPolicy.RENDER_SCALE_CHOICES,
                settings.renderScalePercent));
        TextView autoHint = label(autoScaleBox, "");
        LinearLayout manualSizeBox = new LinearLayout(this);
        manualSizeBox.setOrientation(LinearLayout.VERTICAL);
        layout.addView(manualSizeBox);
        label(manualSizeBox, "宽度（1280–3840）");
        EditText width = number(manualSizeBox, settings.width);
        label(manualSizeBox, "高度（768–2160）");
        EditText height = number(manualSizeBox, settings.height);
        // The custom width and height fields are visible only when the custom position is
        // selected.
        manualSizeBox.setVisibility(choice == RESOLUTIONS.length
            ? View.VISIBLE : View.GONE);
        label(layout, "游戏字体与界面大小");
        String[] uiScales = new String[UiScalePolicy.CHOICES.length];
        for (int i = 0; i < uiScales.length; i++)
            uiScales[i] = UiScalePolicy.CHOICES[i] + "%"
                + (UiScalePolicy.CHOICES[i] == 150 ? "（默认）" : "");
        Spinner uiScale = spinner(layout, uiScales, indexOf(
            UiScalePolicy.CHOICES, settings.uiScalePercent));
        TextView uiScaleHint = label(layout, "");
        label(layout, "同时放大游戏文字和按钮，保持全屏比例。"
            + "较低分辨率会限制放大幅度，以完整显示菜单；"
            + "更改在重启游戏后生效。");

        // Shows the custom or automatic box to match the selection, then previews the resolution
        // to compute the effective UI scale. In automatic mode the area share is 100 × preview
        // pixels / screen pixels, with the screen product in long: 1800 × 810 on a 2400 × 1080
        // screen gives 1458000 / 2592000 = 56.25, shown as 56%.
        Runnable updateAutoHint = () -> {
            int selected = resolution.getSelectedItemPosition();
            manualSizeBox.setVisibility(selected == RESOLUTIONS.length
                ? View.VISIBLE : View.GONE);
            autoScaleBox.setVisibility(selected == autoChoice
                ? View.VISIBLE : View.GONE);
            try {
                int[] preview;
                if (selected == autoChoice) {
                    preview = fullScreenSize(ResolutionPolicy
                        .RENDER_SCALE_CHOICES[renderScale
                            .getSelectedItemPosition()]);
                    int[] screen = physicalScreenSize();
                    int area = (int) Math.round(
                        100.0 * preview[0] * preview[1]
                            / ((long) screen[0] * screen[1]));
                    autoHint.setText("实际渲染 " + preview[0] + " × "
                        + preview[1] + " · 像素量约为原屏 " + area
                        + "%\n为完整显示菜单，低比例会按最小界面尺寸自动提高；"
                        + "帧率收益取决于场景。");
                } else if (selected == RESOLUTIONS.length) {
                    // Blank or non-numeric text makes parseInt throw NumberFormatException, a
                    // subclass of IllegalArgumentException, so it lands in the catch below
                    // together with the policy errors.
                    preview = new int[] {
                        Integer.parseInt(width.getText().toString().trim()),
                        Integer.parseInt(height.getText().toString().trim())
                    };
                } else {
                    preview = RESOLUTIONS[selected];
                }
                int requested = UiScalePolicy.CHOICES[
                    uiScale.getSelectedItemPosition()];
                int effective = UiScalePolicy.effectivePercent(
                    requested, preview[0], preview[1]);
                // Notes when the requested scale was reduced. A maximum of 100 means this
                // resolution allows no enlargement at all.
                uiScaleHint.setText("当前分辨率实际使用 "
                    + effective + "%"
                    + (effective < requested ? "（已限制放大幅度，避免菜单裁切）" : "")
                    + (UiScalePolicy.maximumPercent(preview[0], preview[1]) == 100
                        ? "。此分辨率只能使用原始大小。" : "。"));
            } catch (IllegalArgumentException unavailable) {
                uiScaleHint.setText("请输入有效分辨率后查看可用的界面大小。");
            }
        };
        // The resolution, render scale and UI scale spinners and both size fields all re-run the
        // same hint, so it follows every input that affects it.
        resolution.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                                                  View view, int position,
                                                  long id) {
                updateAutoHint.run();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        renderScale.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    updateAutoHint.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        uiScale.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view,
                                           int position, long id) {
                    updateAutoHint.run();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        // Only onTextChanged is used, so the hint updates on each keystroke in the custom fields.
        TextWatcher autoHintWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence value, int start,
                                      int before, int count) {
                updateAutoHint.run();
            }

            @Override public void afterTextChanged(Editable value) {
            }
        };
        width.addTextChangedListener(autoHintWatcher);
        height.addTextChangedListener(autoHintWatcher);
        updateAutoHint.run();
        label(layout, "帧率上限");
        String[] fps = new String[LaunchSettings.FPS_CHOICES.length];
        for (int i = 0; i < fps.length; i++)
            fps[i] = LaunchSettings.FPS_CHOICES[i] + " 帧";
        Spinner frames = spinner(layout, fps,
            indexOf(LaunchSettings.FPS_CHOICES, settings.fps));
        label(layout, "战斗最大视野（倍率）");
        // Created through the integer helper, then switched to accept decimals; the placeholder 2
        // is replaced by the initial label just below.
        EditText combatView = number(layout, 2);
        combatView.setInputType(InputType.TYPE_CLASS_NUMBER
            | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Kept as the baseline that the save step passes to CombatViewSettings.selection together
        // with the edited text.
        String initialCombatZoom = initialCombatView(settings);
        combatView.setText(initialCombatZoom);
        label(layout, "0.5 至 10 倍，原版默认 2 倍。调高后可缩得更远，"
            + "看到更大范围；不改变手机分辨率。保存后重启游戏生效，"
            + "较大视野可能增加绘制负担。");
        label(layout, "温控策略");
        String savedThermal = settings.thermalPolicy;
        // Maps the stored policy string to a position: "balanced" is 1, "performance" is 2,
        // anything else is standard 0. Saving indexes THERMAL_POLICY_CHOICES by position, so that
        // array must follow the same order.
        Spinner thermal = spinner(layout, new String[] {
            "标准（默认）", "均衡", "性能"
        }, "balanced".equals(savedThermal) ? 1
            : ("performance".equals(savedThermal) ? 2 : 0));
        TextView thermalHint = label(layout, "");
        Runnable updateThermalHint = () -> {
            // The texts are indexed by spinner position, in the same order as the labels above.
            String text = new String[] {
                "标准：仅在系统报告紧急或关机级过热时，将启动器帧率降至 15。",
                "均衡：根据系统温控信号提前降低帧率，优先减少发热。",
                "性能：关闭启动器自身的温控限帧。Android 和厂商的温控保护仍然生效。"
            }[thermal.getSelectedItemPosition()];
            thermalHint.setText(text + " 所有模式在后台均限制至最多 15 帧；"
                + "温控信号不代表固定温度。");
        };
        thermal.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent,
                                                  View view, int position,
                                                  long id) {
                updateThermalHint.run();
            }

            @Override public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        updateThermalHint.run();
        CheckBox sound = check(layout, "开启声音", settings.sound);
        CheckBox touch = check(layout, "开启基础触控", settings.basicTouch);
        // Parallel arrays describe the three presets. Each preset selects automatic resolution, a
        // render scale of 65, 75 or 100% and 45, 60 or 60 fps, and leaves heap, UI scale, sound,
        // touch and thermal as they are. For example, 均衡 sets automatic, 75% and 60 fps.
        String[] presetNames = new String[] { "省资源", "均衡", "清晰" };
        int[] presetRenderScale = new int[] { 65, 75, 100 };
        int[] presetFps = new int[] { 45, 60, 60 };
        for (int i = 0; i < presetNames.length; i++) {
            final int preset = i;
            Button button = new Button(this);
            button.setText(presetNames[i]);
            button.setAllCaps(false);
            presets.addView(button, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            button.setOnClickListener(view -> {
                resolution.setSelection(autoChoice);
                renderScale.setSelection(indexOf(ResolutionPolicy
                    .RENDER_SCALE_CHOICES, presetRenderScale[preset]));
                frames.setSelection(indexOf(LaunchSettings.FPS_CHOICES,
                    presetFps[preset]));
                // The hints are refreshed directly, so they update at once even when a selection
                // did not change.
                updateAutoHint.run();
                updateMemoryHint.run();
            });
        }
        button(layout, "保存参数", () -> {
            int selected = resolution.getSelectedItemPosition();
            boolean automatic = selected == autoChoice;
            int saveWidth, saveHeight;
            // Automatic mode saves the stored width and height unchanged, so a custom size is kept
            // for the next switch back to manual.
            if (automatic) {
                saveWidth = settings.width;
                saveHeight = settings.height;
            } else if (selected == RESOLUTIONS.length) {
                // Only the custom position parses the fields; a non-integer aborts the save with
                // an error and leaves the editor open.
                try {
                    saveWidth = Integer.parseInt(width.getText()
                        .toString().trim());
                    saveHeight = Integer.parseInt(height.getText()
                        .toString().trim());
                } catch (NumberFormatException error) {
                    settingError("请为自定义宽度和高度输入整数。");
                    return;
                }
            } else {
                saveWidth = RESOLUTIONS[selected][0];
                saveHeight = RESOLUTIONS[selected][1];
            }
            int zoomPercent;
            try {
                // Resolves the zoom percent from the stored value, the initial label and the
                // edited text. An IOException carries the message shown to the user.
                zoomPercent = CombatViewSettings.selection(
                    settings.maxCombatZoomPercent,
                    initialCombatZoom,
                    combatView.getText().toString());
            } catch (IOException error) {
                settingError(error.getMessage());
                return;
            }
            // Constructor argument order: heap, width, height, fps, sound, touch, automatic, UI
            // scale, render scale, thermal policy, combat zoom.
            LaunchSettings saved = new LaunchSettings(
                LaunchSettings.HEAP_CHOICES[heap.getSelectedItemPosition()],
                saveWidth, saveHeight,
                LaunchSettings.FPS_CHOICES[frames.getSelectedItemPosition()],
                sound.isChecked(), touch.isChecked(), automatic,
                UiScalePolicy.CHOICES[uiScale.getSelectedItemPosition()],
                ResolutionPolicy.RENDER_SCALE_CHOICES[renderScale
                    .getSelectedItemPosition()],
                LaunchSettings.THERMAL_POLICY_CHOICES[thermal
                    .getSelectedItemPosition()], zoomPercent);
            // The new settings are validated before writing. Any failure keeps the editor and its
            // inputs open, with the message shown.
            String savedError = saved.validate(this);
            if (savedError != null) {
                settingError(savedError);
                return;
            }
            if (!saved.save(this)) {
                settingError("参数未能保存，请重试。");
                return;
            }
            // Rebuilding home makes the summary show the values just saved.
            showHome();
            Toast.makeText(this, "参数已保存", Toast.LENGTH_SHORT).show();
        });
        // Cancel returns home without writing anything.
        button(layout, "取消", this::showHome);
    }

    /**
     * A non-zero stored percent wins. Otherwise the label is read from the game's settings.json
     * when it is a regular file under 1 MiB. A read failure, missing storage or a missing file
     * gives the default percent.
     */
    private String initialCombatView(LaunchSettings settings) {
        if (settings.maxCombatZoomPercent != 0) {
            return CombatViewSettings.label(settings.maxCombatZoomPercent);
        }
        File root = getExternalFilesDir(null);
        if (root != null) {
            File file = new File(root,
                "game/ixnedex-core/data/config/settings.json");
            // The size cap bounds how much is read into memory in one go.
            if (file.isFile() && file.length() < 1024 * 1024) {
                try {
                    return CombatViewSettings.readLabel(new String(
                        Files.readAllBytes(file.toPath()),
                        StandardCharsets.UTF_8));
                } catch (IOException ignored) {
                }
            }
        }
        return CombatViewSettings.label(CombatViewSettings.DEFAULT_PERCENT);
    }

    /**
     * Shows the error in the red label at the top, announces it for accessibility, and also toasts
     * it, since the label may be scrolled out of view.
     */
    private void settingError(String message) {
        settingsError.setText(message);
        settingsError.setVisibility(View.VISIBLE);
        settingsError.announceForAccessibility(message);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Returns the full window size in pixels, system bars included: maximum window metrics on
     * Android 11 and later, real display metrics before that.
     */
    private int[] physicalScreenSize() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = getWindowManager().getMaximumWindowMetrics()
                .getBounds();
            return new int[] { bounds.width(), bounds.height() };
        }
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        return new int[] { metrics.widthPixels, metrics.heightPixels };
    }

    /**
     * The automatic render size depends on the physical screen and the chosen scale percent,
     * resolved by ResolutionPolicy.
     */
    private int[] fullScreenSize(int renderScalePercent) {
        int[] screen = physicalScreenSize();
        return ResolutionPolicy.resolve(screen[0], screen[1],
            renderScalePercent);
    }

    /**
     * Shows the requested UI scale, with the effective value when it is smaller; requested 150
     * with effective 125 gives "150%（实际 125%）". When the resolution cannot be resolved, it notes
     * that the scale adapts at launch.
     */
    private String scaleSummary(LaunchSettings settings) {
        try {
            int[] resolution = settings.autoResolution
                ? fullScreenSize(settings.renderScalePercent)
                : new int[] { settings.width, settings.height };
            int effective = UiScalePolicy.effectivePercent(
                settings.uiScalePercent, resolution[0], resolution[1]);
            return settings.uiScalePercent + "%"
                + (effective < settings.uiScalePercent
                    ? "（实际 " + effective + "%）" : "");
        } catch (IllegalArgumentException unavailable) {
            return settings.uiScalePercent + "%（启动时按分辨率适配）";
        }
    }

    /**
     * Adds a 16 sp text view with 8 dp vertical padding and returns it, so callers can restyle or
     * update it later.
     */
    private TextView label(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        view.setPadding(0, dp(8), 0, dp(8));
        layout.addView(view);
        return view;
    }

    /**
     * Adds a full-width button with its label as written, not all caps, running action on each
     * click.
     */
    private void button(LinearLayout layout, String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setOnClickListener(view -> action.run());
        layout.addView(button, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Adds a full-width spinner over items with selected preselected; callers pass an index within
     * items, usually from indexOf.
     */
    private Spinner spinner(LinearLayout layout, String[] items,
                             int selected) {
        Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
            android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(
            android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setSelection(selected);
        layout.addView(spinner, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return spinner;
    }

    /**
     * Adds an integer-only single-line field filled with value.
     */
    private EditText number(LinearLayout layout, int value) {
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setSingleLine(true);
        edit.setText(Integer.toString(value));
        layout.addView(edit, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return edit;
    }

    private CheckBox check(LinearLayout layout, String text,
                            boolean checked) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setChecked(checked);
        layout.addView(box);
        return box;
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, 24 dp becomes 66 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns the first matching index or 0. An unknown stored value therefore shows the first
     * choice, and saving would store that choice.
     */
    private static int indexOf(int[] values, int value) {
        for (int i = 0; i < values.length; i++)
            if (values[i] == value) return i;
        return 0;
    }
}
