/*
 * Builds a screen in code for turning local analysis recording on or off and exporting the stored
 * log as a text file. Each status read, switch change and export runs on its own background thread
 * and posts its result back through the main-looper Handler. The flags picking, changing, reading
 * and updating stop these operations from overlapping. The static WRITING flag is shared by every
 * instance of the activity in the process. While the activity is resumed, the status is re-read
 * every 5 seconds.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AnalysisActivity extends Activity {
    /**
     * Request code that onActivityResult uses to pick out the document picker's reply.
     */
    private static final int EXPORT = 3201;
    /**
     * Static, so a recreated activity still sees an export that an earlier instance started;
     * compareAndSet in onActivityResult lets only one export write at a time.
     */
    private static final AtomicBoolean WRITING = new AtomicBoolean();

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Re-posts itself every 5000 ms only while visible; onPause clears visible and removes any
     * pending run, which stops the loop.
     */
    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            if (visible) {
                read();
                ui.postDelayed(this, 5000L);
            }
        }
    };
    private Switch toggle;
    private TextView status;
    private Button export;
    /**
     * updating is true only while read() sets the switch itself, so the listener does not treat
     * that as a user change.
     */
    private boolean visible;
    private boolean updating;
    /**
     * reading and changing each allow one background read or change at a time.
     */
    private boolean reading;
    private boolean changing;
    /**
     * True from the picker launch until its result arrives; it is saved across recreation so
     * export stays disabled meanwhile.
     */
    private boolean picking;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView root = new ScrollView(this);
        root.setFitsSystemWindows(true);
        // On API 30 and above the window draws behind the system bars, so the root is padded by
        // the bar and cutout insets instead of relying on fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        // 24 dp in pixels; for example, a density of 2.75 gives 66.
        int padding = Math.round(24 * getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);

        TextView title = new TextView(this);
        title.setText("分析模式");
        title.setTextSize(24);
        page.addView(title);
        toggle = new Switch(this);
        toggle.setText("记录运行与故障");
        toggle.setTextSize(18);
        // Stays disabled until the first read() result shows the stored state.
        toggle.setEnabled(false);
        page.addView(toggle);
        TextView description = new TextView(this);
        description.setTextSize(16);
        description.setText(
                "默认关闭。开启后持续记录启动器与游戏的运行状态、内存、帧停顿和异常堆栈，直到手动关闭。\n"
                        + "只保存在本机，分析记录总量最多 50 MB，满后覆盖最旧记录；不自动上传，不记录序列号、触摸输入或存档内容。\n"
                        + "复现问题后导出 TXT，可自行发到论坛或聊天软件。游戏卡住时，可返回启动器导出；崩溃后重新打开也可导出。\n"
                        + "记录会定期落盘，异常时优先刷写，重新启动后补查退出原因。停顿是排查线索，不代表已确认崩溃；强制结束、断电或存储不足时，仍可能丢失最后一小段记录。");
        page.addView(description);
        status = new TextView(this);
        status.setTextSize(16);
        status.setTextIsSelectable(true);
        page.addView(status);
        export = new Button(this);
        export.setText("导出分析日志 (.txt)");
        export.setAllCaps(false);
        export.setOnClickListener(ignored -> choose());
        page.addView(export);
        Button diagnostics = new Button(this);
        diagnostics.setText("查看运行诊断摘要");
        diagnostics.setOnClickListener(ignored ->
                startActivity(new Intent(this, RuntimeDiagnosticsActivity.class)));
        page.addView(diagnostics);
        Button close = new Button(this);
        close.setText("返回");
        close.setOnClickListener(ignored -> finish());
        page.addView(close);
        root.addView(page);
        setContentView(root);
        // Restores picking so that a recreated activity keeps export disabled until the picker
        // reply arrives.
        picking = state != null && state.getBoolean("analysis_picking", false);

        // setChecked from read() also fires this listener, so the updating guard keeps it from
        // starting change().
        toggle.setOnCheckedChangeListener((ignored, enabled) -> {
            if (!updating) change(enabled);
        });
        buttons();
        // onResume posts another read; if this one is still running, that call returns early.
        read();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
        ui.post(refresh);
    }

    @Override
    protected void onPause() {
        visible = false;
        ui.removeCallbacks(refresh);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("analysis_picking", picking);
        super.onSaveInstanceState(state);
    }

    private boolean alive() {
        // Background callbacks check this before touching views of an activity that is finishing
        // or destroyed.
        return !isDestroyed() && !isFinishing();
    }

    private void buttons() {
        if (export != null) {
            // Export is enabled only when no picker is open, no switch change is pending, and no
            // instance is exporting.
            export.setEnabled(!picking && !changing && !WRITING.get());
        }
    }

    private void change(boolean wanted) {
        // A second request is dropped while one is pending; the switch stays disabled until read()
        // refreshes it.
        if (changing) return;
        changing = true;
        toggle.setEnabled(false);
        buttons();
        new Thread(() -> {
            boolean saved;
            try {
                // Runs off the main thread because it may write to storage; any exception counts
                // as a failed save.
                AnalysisRuntime.setEnabled(getApplicationContext(), wanted);
                saved = true;
            } catch (Exception failed) {
                saved = false;
            }
            final boolean result = saved;
            ui.post(() -> {
                // Cleared before the alive check so the flag is reset even if the activity is
                // gone.
                changing = false;
                if (!alive()) return;
                buttons();
                if (!result) message("无法保存分析开关，请检查可用存储后重试。");
                // Re-reads the stored state so the switch shows what was saved, which reverts it
                // after a failure.
                read();
            });
        }, "Change local analysis").start();
    }

    private void read() {
        // Skipped while a change is pending; the change's completion calls read() itself.
        if (reading || changing) return;
        reading = true;
        toggle.setEnabled(false);
        new Thread(() -> {
            AnalysisControl.State state = AnalysisControl.read(
                    AnalysisRuntime.directory(getApplicationContext()));
            long bytes;
            try {
                bytes = AnalysisRuntime.storedBytes(getApplicationContext());
            } catch (RuntimeException unreadable) {
                // -1 marks an unreadable size and selects the retry text.
                bytes = -1;
            }
            // Uses decimal megabytes; for example, 12,345,678 bytes shows as 12.35.
            String size = bytes < 0
                    ? "暂时无法读取日志大小，可稍后重试。"
                    : "当前保留约 "
                    + String.format(Locale.ROOT, "%.2f", bytes / 1_000_000d) + " / 50 MB。";
            String summary = (state.enabled
                    ? "正在记录；开关在数秒内同步到正在运行的游戏。"
                    : "记录已关闭；已保存的日志仍可导出。") + "\n" + size;
            ui.post(() -> {
                reading = false;
                if (!alive()) return;
                updating = true;
                toggle.setChecked(state.enabled);
                updating = false;
                // Kept disabled if a change started after this read began.
                toggle.setEnabled(!changing);
                status.setText(summary);
                buttons();
            });
        }, "Read analysis status").start();
    }

    private void choose() {
        // Ignores clicks while a picker, change or export is already in progress.
        if (picking || changing || WRITING.get()) return;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("text/plain");
        // The suggested file name carries a timestamp in yyyyMMdd-HHmmss form, formatted with
        // Locale.ROOT.
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_TITLE,
                "SS-Mobile-analysis-"
                        + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
                        .format(new Date()) + ".txt");
        try {
            // Set before the launch so export is disabled; it is reset if no activity can handle
            // the intent.
            picking = true;
            buttons();
            startActivityForResult(intent, EXPORT);
        } catch (RuntimeException unavailable) {
            picking = false;
            buttons();
            message("系统文件选择器暂不可用，请重试。");
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != EXPORT) return;
        // Cleared for every reply to this request, including a cancel, before the result code is
        // checked.
        picking = false;
        buttons();
        if (result != RESULT_OK) return;
        final Uri uri;
        try {
            // Any failure to get one target URI from the reply is reported, and no export starts.
            uri = SelectedDocument.singleUri(data);
        } catch (Exception unusable) {
            message("未取得可写入的位置，请重新选择。");
            return;
        }
        // Claims the shared flag; an export that is already running in any instance turns this one
        // away.
        if (!WRITING.compareAndSet(false, true)) {
            message("日志正在导出。");
            return;
        }
        buttons();
        new Thread(() -> {
            boolean ok;
            // Mode "wt" truncates the file, so a shorter export leaves no old bytes behind.
            try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                // A null stream is turned into a failure, so ok ends up false.
                if (output == null) throw new IOException();
                AnalysisRuntime.export(getApplicationContext(), output);
                ok = true;
            } catch (Exception failed) {
                ok = false;
            } finally {
                // Released in finally, before the UI post, so buttons() in that post sees export
                // as free even when the write failed.
                WRITING.set(false);
            }
            boolean exported = ok;
            ui.post(() -> {
                // A finished or destroyed activity gets no toast and no button update.
                if (!alive()) return;
                buttons();
                message(exported
                        ? "分析日志已导出，可自行发送这个 TXT 文件。"
                        : "导出失败，请重新选择位置；目标文件可能不完整。");
            });
        }, "Export local analysis").start();
    }

    private void message(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
