/*
 * Runs one of two screens chosen by the "mode" extra: importing a game ZIP or EXE (first install
 * or offline update), or importing and exporting save ZIPs. Buttons open the system document
 * picker. Each chosen document passes through acceptPickerResult, is queued in
 * pendingPickerResult, and is released by drainPendingPickerResult into handlePickerResult, which
 * starts a Job. runJob runs one job at a time on a single worker thread, with the busy flag set
 * and the controls disabled. It then posts back to the main thread, where any queued document is
 * handled or dropped. The pending update flag, export selections and queued document are kept
 * across recreation through the saved instance state.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class GameTransferActivity extends Activity {
    /**
     * Picker request codes. onActivityResult ignores any other code, and onCreate restores a
     * queued document only when its saved code is one of these three.
     */
    private static final int PICK_GAME = 201;
    private static final int PICK_SAVES = 202;
    private static final int EXPORT_SAVES = 203;
    /**
     * Work run on the worker thread; the returned text becomes the status line, while a thrown
     * exception's message is shown instead and marks the job as failed.
     */
    private interface Job { String run() throws Exception; }

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so queued jobs run in submission order, one at a time; runJob's busy check
     * also stops a second job being queued.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Every button made by button() is listed here so runJob can disable all of them while a job
     * runs.
     */
    private final List<View> controls = new ArrayList<>();
    private final List<String> exportNames = new ArrayList<>();
    /**
     * Snapshot of exportNames taken when the export picker opens, so ticking boxes afterwards does
     * not change what is written to the chosen file.
     */
    private final List<String> pendingExportNames = new ArrayList<>();
    private GameArchive archive; private File game; private TextView status; private ProgressBar progress;
    /**
     * busy lasts from runJob's start until its main-thread callback; pendingUpdate records whether
     * a game was installed when the user confirmed; destroyed stops posted callbacks from touching
     * views.
     */
    private LinearLayout saveRows; private boolean saveMode, busy, pendingUpdate, destroyed;
    /**
     * At most one chosen document waiting for the current job to finish.
     */
    private SelectedDocument.Result pendingPickerResult;
    /**
     * The document most recently passed to handlePickerResult, used to drop a repeated delivery of
     * the same result; launchPicker clears it.
     */
    private SelectedDocument.Result lastPickerResult;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // getExternalFilesDir can return null when shared storage is unavailable, so the screen
        // closes rather than running without a root.
        File root = getExternalFilesDir(null);
        if (root == null) { Toast.makeText(this, "应用存储暂不可用", Toast.LENGTH_LONG).show(); finish(); return; }
        archive = new GameArchive(root, new File(getFilesDir(), "game-storage.lock")); game = new File(root, "game");
        saveMode = "saves".equals(getIntent().getStringExtra("mode"));
        if (saved != null) { pendingUpdate = saved.getBoolean("update"); ArrayList<String> export = saved.getStringArrayList("export"); if (export != null) exportNames.addAll(export); ArrayList<String> pendingExport = saved.getStringArrayList("pendingExport"); if (pendingExport != null) pendingExportNames.addAll(pendingExport);
            int pickerRequest = saved.getInt("pendingPickerRequest"); String pickerUri = saved.getString("pendingPickerUri");
            // getInt returns 0 when the key is absent, so the code range check also rejects a
            // missing request; if singleUri throws, the restored document is dropped silently.
            if (pickerUri != null && (pickerRequest == PICK_GAME || pickerRequest == PICK_SAVES || pickerRequest == EXPORT_SAVES))
                try { pendingPickerResult = new SelectedDocument.Result(pickerRequest, SelectedDocument.singleUri(new Intent().setData(Uri.parse(pickerUri)))); } catch (IOException ignored) {}
        }
        // On API 30 and above the content draws edge to edge, and the insets listener below pads
        // the scroll view by the system bars and display cutout instead.
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        // On API 33 and above back gestures go through goBack, the same path as onBackPressed.
        if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(true);
        if (Build.VERSION.SDK_INT >= 30) scroll.setOnApplyWindowInsetsListener((view, windowInsets) -> { Insets in = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); view.setPadding(in.left, in.top, in.right, in.bottom); return windowInsets; });
        else scroll.setFitsSystemWindows(true);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), dp(16), dp(20), dp(20)); scroll.addView(layout);
        label(layout, saveMode?"存档转移":"游戏导入与离线更新", 24);
        if (saveMode) {
            label(layout, "将所选存档打包为 ZIP 保存到文件管理器，也可从 ZIP 导入。遇到同名存档会另存副本，原存档不覆盖。", 15);
            button(layout, "导入存档 ZIP", () -> pick(PICK_SAVES)); button(layout, "导出所选存档", this::chooseExport); button(layout, "刷新存档列表", this::refreshSaves);
        } else {
            label(layout, "选择完整游戏 ZIP 或 Inno Setup EXE 安装包。离线提取文件，不运行 Windows 安装程序，源文件保留。其他 EXE 格式请先在电脑安装，再将完整游戏目录打包为 ZIP。", 15);
            label(layout, "离线更新会替换旧游戏、所有 Mod 和游戏设置，只保留手机当前的存档。导入包附带的存档和授权信息不会导入。", 15);
            label(layout, "需要足够空间暂存安装包和新文件。校验完成后才替换，失败或中断可恢复原文件。管理前请保存并退出游戏。", 15);
            button(layout, "选择游戏 ZIP / EXE", this::chooseGame);
        }
        button(layout, "返回启动器", this::goBack);
        status = label(layout, "", 15); progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        layout.addView(progress, new LinearLayout.LayoutParams(dp(32), dp(32))); saveRows = new LinearLayout(this); saveRows.setOrientation(LinearLayout.VERTICAL); layout.addView(saveRows);
        // Posting requestApplyInsets makes the insets listener run once the view is attached.
        setContentView(scroll); scroll.post(scroll::requestApplyInsets);
        // Save mode lists saves at once; a first launch with autoPick opens the chooser after
        // layout, but a recreated activity never does; otherwise a recovery job runs and reports
        // whether a game is installed.
        if (saveMode) refreshSaves();
        else if (saved == null && getIntent().getBooleanExtra("autoPick", false)) scroll.post(this::chooseGame);
        else runJob("正在检查上次文件任务…", () -> { archive.recover(); return GameArchive.isInstalled(game) ? "当前已有游戏，可选择 ZIP / EXE 进行离线更新。" : "请选择游戏 ZIP / EXE 完成首次导入。"; });
    }

    /**
     * Recovery always runs before picking; confirmGameSelection runs only if that job succeeds and
     * no queued document took over.
     */
    private void chooseGame() { if (busy) return; runJob("正在检查上次文件任务…", () -> { archive.recover(); return "请选择游戏 ZIP / EXE。"; }, this::confirmGameSelection); }
    private void confirmGameSelection() {
        // Captured now and later handed to the import job, so the replace-or-install choice
        // matches what the user confirmed.
        pendingUpdate = GameArchive.isInstalled(game);
        if (pendingUpdate) new AlertDialog.Builder(this).setTitle("替换游戏文件？").setMessage("仅保留手机当前的存档。旧游戏、所有 Mod 和游戏设置将被替换；源文件保留。确认后选择新版游戏 ZIP / EXE。").setPositiveButton("选择新版 ZIP / EXE", (dialog, which) -> pick(PICK_GAME)).setNegativeButton("取消", null).show();
        else pick(PICK_GAME);
    }
    private void pick(int request) { Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE); i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); launchPicker(i, request); }
    /**
     * Clearing lastPickerResult lets a fresh pick of the same document be accepted rather than
     * rejected as a duplicate.
     */
    private void launchPicker(Intent intent, int request) { try { lastPickerResult = null; startActivityForResult(intent, request); } catch (ActivityNotFoundException ignored) { status.setText("未找到系统文件选择器，请启用手机的文件管理应用。"); } }
    /**
     * The row rebuild is posted from inside the job, so it reaches the main queue before runJob's
     * completion post. Every save starts checked and listed, and the listener avoids duplicate
     * names.
     */
    private void refreshSaves() { runJob("正在读取存档列表…", () -> { List<GameArchive.Save> saves = archive.listSaves(); ui.post(() -> { if (destroyed) return; saveRows.removeAllViews(); exportNames.clear(); for (GameArchive.Save save : saves) { CheckBox check = new CheckBox(this); check.setText(save.folder); check.setChecked(true); exportNames.add(save.folder); check.setOnCheckedChangeListener((checkBox, checked) -> { if (checked) { if (!exportNames.contains(save.folder)) exportNames.add(save.folder); } else { exportNames.remove(save.folder); } }); saveRows.addView(check); } }); return saves.isEmpty() ? "尚未找到可备份的存档。" : "找到 " + saves.size() + " 个存档，默认全部选中。"; }); }
    private void chooseExport() { if (exportNames.isEmpty()) { status.setText("请至少选择一个存档。"); return; } pendingExportNames.clear(); pendingExportNames.addAll(exportNames);
        // Locale.ROOT keeps the yyyyMMdd-HHmmss stamp in ASCII digits whatever the device
        // language.
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/zip").addCategory(Intent.CATEGORY_OPENABLE); intent.putExtra(Intent.EXTRA_TITLE, "Ixnedex-saves-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".zip"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION); launchPicker(intent, EXPORT_SAVES); }
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // && binds tighter than ||, so this returns when the result is not OK, when the activity
        // is destroyed, or when the request is not one of the three codes.
        if (result != RESULT_OK || destroyed || request != PICK_GAME && request != PICK_SAVES && request != EXPORT_SAVES) return;
        Uri uri; try { uri = SelectedDocument.singleUri(data); }
        catch (IOException e) { status.setText(e.getMessage()); return; }
        acceptPickerResult(new SelectedDocument.Result(request, uri));
    }
    private void acceptPickerResult(SelectedDocument.Result result) {
        // Duplicates of the queued or last handled document are ignored without a message.
        if (destroyed || isFinishing() || result.same(pendingPickerResult) || result.same(lastPickerResult)) return;
        // While a job started from a picked document runs, a new pick is refused; during a plain
        // check job (lastPickerResult null) it is queued instead.
        if (busy && lastPickerResult != null) { status.setText("正在处理已选择的文件，本次未追加另一个文件；请完成后再选择。"); return; }
        if (pendingPickerResult != null) { status.setText("已有一个文件等待处理，本次未替换它；请完成后再选择。"); return; }
        pendingPickerResult = result;
        if (busy) status.setText("文件已选中，正在等待当前检查完成…"); else drainPendingPickerResult();
    }
    /**
     * Returns true only when it actually started handling a queued document.
     */
    private boolean drainPendingPickerResult() {
        if (busy || destroyed || isFinishing() || pendingPickerResult == null) return false;
        SelectedDocument.Result result = pendingPickerResult; pendingPickerResult = null; lastPickerResult = result; handlePickerResult(result.request, result.uri); return true;
    }
    /**
     * On failure a queued document is discarded and the job's message is extended; on success it
     * is drained. A true result tells runJob that the status line or a new job has taken over, so
     * its success callback is skipped.
     */
    private boolean finishPendingPickerResult(boolean success, String message) {
        if (destroyed || isFinishing()) return false;
        if (!success && pendingPickerResult != null) {
            pendingPickerResult = null;
            status.setText(message + "\n当前检查未完成，所选文件尚未处理。请处理上述问题后重新选择。");
            return true;
        }
        return success && drainPendingPickerResult();
    }
    private void handlePickerResult(int request, Uri uri) {
        // The update flag is copied on the main thread before the job starts. After a successful
        // import, RESULT_OK is set for the caller, and the dialog closes the screen for a game or
        // reloads the list for saves.
        if (request == PICK_GAME || request == PICK_SAVES) { boolean update = pendingUpdate; runJob("正在复制、校验并准备导入。请保持应用打开…", () -> { SafModSource source = SafModSource.fromDocument(getApplicationContext(), uri); GameArchive.Result result = request == PICK_GAME ? archive.importGame(source, update, new File(getApplicationInfo().nativeLibraryDir, "libss_inno_reader.so")) : archive.importSaves(source);
            ui.post(() -> { if (!destroyed) { setResult(RESULT_OK); new AlertDialog.Builder(this).setTitle("导入完成").setMessage(result.message).setPositiveButton(request == PICK_GAME ? "返回启动器" : "完成", (dialog, which) -> { if (request == PICK_GAME) finish(); else refreshSaves(); }).show(); } }); return result.message; }); return; }
        if (request != EXPORT_SAVES) return;
        // A one-element array gives the anonymous stream a mutable counter that the lambda can
        // still capture.
        List<String> names = new ArrayList<>(pendingExportNames); runJob("正在校验并导出存档…", () -> { MessageDigest archiveDigest = GameFiles.sha(); long[] measuredBytes = new long[1]; long readBackBytes = 0; boolean cleanedPartial = false;
            // Mode "wt" truncates the target before writing. Any failure here, including a failed
            // read-back check, makes the catch try deleteDocument and report whether the partial
            // ZIP was removed, keeping the cause.
            try { OutputStream raw = getContentResolver().openOutputStream(uri, "wt"); if (raw == null) throw new IOException("无法写入所选文件。");
                // The filter counts every byte passed to the file, overriding the array write so
                // bytes are not sent one at a time; DigestOutputStream hashes the same bytes, and
                // closing it closes the raw stream.
                try (OutputStream digested = new DigestOutputStream(new FilterOutputStream(raw) { @Override public void write(int value) throws IOException { out.write(value); measuredBytes[0]++; } @Override public void write(byte[] value, int offset, int count) throws IOException { out.write(value, offset, count); measuredBytes[0] += count; } }, archiveDigest)) { archive.exportSaves(names, digested); digested.flush(); }
                // Read the written file back and compare its length and digest with what was written.
                MessageDigest verifyDigest = GameFiles.sha(); try (InputStream in = getContentResolver().openInputStream(uri)) { if (in == null) throw new IOException("文件提供方不支持导出回读校验。"); byte[] buffer = new byte[128 * 1024]; for (int read; (read = in.read(buffer)) != -1; ) { readBackBytes += read; if (readBackBytes > measuredBytes[0]) throw new IOException("导出文件长度发生变化。"); verifyDigest.update(buffer, 0, read); } }
                // Both the byte count and the SHA digest of the read-back data must equal what was
                // written.
                if (readBackBytes != measuredBytes[0] || !Arrays.equals(archiveDigest.digest(), verifyDigest.digest())) throw new IOException("导出 ZIP 回读校验失败。");
            } catch (Exception e) { try { cleanedPartial = DocumentsContract.deleteDocument(getContentResolver(), uri); } catch (Exception ignored) {} throw new IOException("导出未完成，手机原存档不受影响。" + (cleanedPartial ? "未完成的 ZIP 已清理。" : "请删除文件管理器中的未完成 ZIP。"), e); }
            return "已导出 " + names.size() + " 个存档到所选 ZIP，手机原存档保持不变。"; });
    }

    private void runJob(String message, Job job) { runJob(message, job, null); }
    private void runJob(String message, Job job, Runnable success) {
        // A call made while busy or after destruction is dropped without notice; the screen stays
        // on and orientation is locked until completion.
        if (busy || destroyed) return; AnalysisRuntime.event("file_operation_start", "category", "game_files"); busy = true; status.setText(message); progress.setVisibility(View.VISIBLE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); for (View view : controls) view.setEnabled(false); saveRows.setEnabled(false);
        // A failure with no message gets a generic text; start and end events bracket every job
        // for analytics.
        worker.execute(() -> { String result; boolean ok; try { result = job.run(); ok = true; } catch (Exception e) { AnalysisRuntime.failure("file_operation_failure", e); result = e.getMessage() == null ? "文件任务失败。原文件已保留，请重试。" : e.getMessage(); ok = false; } AnalysisRuntime.event("file_operation_end", "category", "game_files", "state", ok ? "success" : "failure"); String finalResult = result; boolean finalOk = ok;
            // Orientation is released to sensor landscape rather than back to its earlier value.
            // The success callback runs only if the job succeeded, no queued document was drained
            // and the activity is not finishing.
            ui.post(() -> { if (destroyed) return; busy = false; status.setText(finalResult); progress.setVisibility(View.GONE); for (View view : controls) view.setEnabled(true); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); saveRows.setEnabled(true); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE); boolean finished = finishPendingPickerResult(finalOk, finalResult); if (finalOk && !finished && success != null && !isFinishing()) success.run(); });
        });
    }
    private TextView label(LinearLayout parent, String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setPadding(0, dp(6), 0, dp(10)); parent.addView(view); return view; }
    private void button(LinearLayout parent, String text, Runnable click) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setOnClickListener(view -> click.run()); parent.addView(button); controls.add(button); }
    /**
     * For example, at density 2.75 dp(20) is round(55.0), which is 55 pixels.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Leaving is refused while a job runs, so a half-finished file task is not abandoned from
     * here.
     */
    private void goBack() { if (busy) Toast.makeText(this, "正在处理文件，请完成后返回。", Toast.LENGTH_SHORT).show(); else finish(); }
    @Override public void onBackPressed() { goBack(); }
    /**
     * The queued document is stored as its request code and URI string, which onCreate parses
     * back.
     */
    @Override protected void onSaveInstanceState(Bundle state) { state.putBoolean("update", pendingUpdate); state.putStringArrayList("export", new ArrayList<>(exportNames)); state.putStringArrayList("pendingExport", new ArrayList<>(pendingExportNames)); if (pendingPickerResult != null) { state.putInt("pendingPickerRequest", pendingPickerResult.request); state.putString("pendingPickerUri", pendingPickerResult.uri.toString()); } super.onSaveInstanceState(state); }
    /**
     * shutdown lets a running job finish, but destroyed stops its posted result from touching
     * views.
     */
    @Override protected void onDestroy() { destroyed = true; worker.shutdown(); super.onDestroy(); }
}
