/*
 * An Activity built in code that lists, imports, enables, scans, converts, restores and deletes
 * Mods, running each operation as a Job on one worker thread. runJob is the single entry for work:
 * it disables every control, holds the game storage lock around the job, and posts the result back
 * to the main thread, where the success callback is usually refresh, which recovers unfinished
 * tasks and rebuilds the rows. The busy flag, read and written on the main thread, keeps a second
 * job from starting, and destroyed turns late posts into no-ops after onDestroy. The repository is
 * created lazily from the worker, hence the volatile field.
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
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** Mod 管理器：导入、启用、兼容转换与删除游戏 mods 目录中的 Mod。 */
public final class ModManagerActivity extends Activity {
    /**
     * Request codes let onActivityResult tell the three pickers apart and ignore any other result.
     */
    private static final int PICK_ZIP = 301;
    private static final int PICK_FOLDER = 302;
    private static final int PICK_BATCH = 303;
    /**
     * The returned text is the status shown on success; a thrown exception's message becomes the
     * failure text.
     */
    private interface Job { String run() throws Exception; }
    /**
     * The backup flag is computed on the worker, so showRows does no file access.
     */
    private static final class Row {
        final ModRepository.Entry entry; final boolean converted;
        Row(ModRepository.Entry entry, boolean converted) { this.entry = entry; this.converted = converted; }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Holds every button; runJob disables and re-enables them all together.
     */
    private final List<View> controls = new ArrayList<>();
    /**
     * The subset created by showRows; it is removed from controls on each rebuild, so buttons from
     * old rows are not re-enabled.
     */
    private final List<View> rowControls = new ArrayList<>();
    private File game, lockFile;
    private ModConversion conversion;
    /**
     * First created on the worker thread, so volatile makes the instance visible to later jobs.
     */
    private volatile ModRepository repository;
    private TextView status;
    private ProgressBar progress;
    private LinearLayout rows;
    /**
     * Both are read and written on the main thread only.
     */
    private boolean busy, destroyed;

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        File root = getExternalFilesDir(null);
        // Without external app storage there is no game folder to manage, so the screen closes at
        // once.
        if (root == null) { Toast.makeText(this, "应用存储暂不可用", Toast.LENGTH_LONG).show(); finish(); return; }
        // The lock file sits in internal storage, outside the game tree that jobs change.
        game = new File(root, "game"); lockFile = new File(getFilesDir(), "game-storage.lock"); conversion = new ModConversion(game);
        if (Build.VERSION.SDK_INT >= 30) getWindow().setDecorFitsSystemWindows(false);
        ScrollView scroll = new ScrollView(this); scroll.setClipToPadding(true);
        // On API 30 and later the window draws edge to edge, and the scroll view pads itself by
        // the system bars and the display cutout; older versions use fitsSystemWindows.
        if (Build.VERSION.SDK_INT >= 30) scroll.setOnApplyWindowInsetsListener((view, windowInsets) -> { Insets in = windowInsets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()); view.setPadding(in.left, in.top, in.right, in.bottom); return windowInsets; });
        else scroll.setFitsSystemWindows(true);
        LinearLayout layout = new LinearLayout(this); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(dp(20), dp(16), dp(20), dp(20)); scroll.addView(layout);
        label(layout, "Mod 管理器", 24);
        label(layout, "导入单个 Mod 的 ZIP 或文件夹，或把多个 Mod 打包成一个 ZIP 批量导入。复制并校验完成后才删除源文件；新导入的 Mod 默认不启用。", 15);
        label(layout, "全部启用会按前置顺序检查并自动转换可修正的问题，未通过检查的 Mod 保持禁用并说明原因。转换前的原文件有备份，可随时恢复。管理前请保存并退出游戏。", 15);
        button(layout, "导入 Mod ZIP", () -> pick(PICK_ZIP)); button(layout, "导入 Mod 文件夹", () -> pick(PICK_FOLDER)); button(layout, "批量导入 ZIP", () -> pick(PICK_BATCH));
        button(layout, "全部启用", this::enableAll); button(layout, "全部禁用", this::disableAll);
        button(layout, "刷新列表", () -> refresh("")); button(layout, "返回启动器", this::goBack);
        status = label(layout, "", 15); progress = new ProgressBar(this); progress.setVisibility(View.GONE);
        layout.addView(progress, new LinearLayout.LayoutParams(dp(32), dp(32)));
        rows = new LinearLayout(this); rows.setOrientation(LinearLayout.VERTICAL); layout.addView(rows);
        // Posting requestApplyInsets lets the padding apply once the view is attached.
        setContentView(scroll); scroll.post(scroll::requestApplyInsets);
        // The first refresh runs recovery before any button can be used, because runJob disables
        // them all.
        refresh("");
    }

    private ModRepository repository() throws IOException {
        // The staging folder given here is the same one budget() measures.
        if (repository == null) repository = new ModRepository(new File(game, "mods"), new File(game, ".mobile-mod-staging"));
        return repository;
    }

    /** Recovers unfinished imports and conversions, then lists the Mods below the previous result. */
    private void refresh(String previous) {
        runJob("正在检查上次任务并读取 Mod 列表…", () -> {
            // Recovery runs before listing, so the list shows finished or rolled-back state.
            ModRepository repo = repository(); repo.recover(); conversion.recover();
            List<ModRepository.Entry> entries = repo.list(); List<Row> found = new ArrayList<>(); Set<String> ids = new LinkedHashSet<>(); int enabled = 0;
            for (ModRepository.Entry e : entries) { found.add(new Row(e, conversion.hasBackup(e.folder))); if (e.metadata != null) ids.add(e.metadata.id); if (e.enabled) enabled++; }
            // Finds enabled IDs with no installed folder; the LinkedHashSet drops duplicates while
            // keeping their order.
            List<String> stale = new ArrayList<>(); for (String id : new LinkedHashSet<>(repo.enabledIds())) if (!ids.contains(id)) stale.add(id);
            // The rows are posted here, ahead of the status text that runJob posts after the job
            // returns.
            ui.post(() -> showRows(found));
            // The previous job's result is kept on top, e.g. "已导入：…" then a blank line, then "已安装
            // 3 个 Mod，已启用 1 个。".
            return (previous.isEmpty() ? "" : previous + "\n\n") + (entries.isEmpty() ? "尚未安装 Mod。" : "已安装 " + entries.size() + " 个 Mod，已启用 " + enabled + " 个。")
                + (stale.isEmpty() ? "" : "\n启用清单中的 ID 没有对应的 Mod 文件夹：" + String.join("、", stale) + "。可使用全部启用或全部禁用整理清单。");
        }, null, false);
    }

    private void showRows(List<Row> found) {
        // Rows posted after onDestroy are dropped.
        if (destroyed) return;
        rows.removeAllViews(); controls.removeAll(rowControls); rowControls.clear();
        for (Row row : found) {
            ModRepository.Entry e = row.entry; String name = e.metadata == null ? e.folderName : e.metadata.name;
            StringBuilder text = new StringBuilder(name);
            if (e.metadata != null) text.append("\nID：").append(e.metadata.id).append(" · 版本：").append(e.metadata.version.isEmpty() ? "未标注" : e.metadata.version);
            text.append("\n文件夹：").append(e.folderName).append("\n状态：").append(e.enabled ? "已启用" : "未启用").append(row.converted ? " · 已转换（有原文件备份）" : "");
            if (e.error != null) text.append("\n错误：").append(e.error);
            label(rows, text.toString(), 15);
            LinearLayout line = new LinearLayout(this); line.setOrientation(LinearLayout.HORIZONTAL); rows.addView(line);
            // Enable and details need metadata, so broken entries offer only delete.
            if (e.metadata != null) rowControls.add(button(line, (e.enabled ? "禁用：" : "启用：") + name, () -> setEnabled(e.folderName, !e.enabled)));
            if (e.metadata != null) rowControls.add(button(line, "兼容详情：" + name, () -> details(e.folderName)));
            rowControls.add(button(line, "删除：" + name, () -> confirmDelete(e.folderName, name)));
            // Equal weights split the row width evenly among the buttons.
            for (int i = 0; i < line.getChildCount(); i++) line.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
    }

    private void pick(int request) {
        if (busy) return;
        // A folder import uses the tree picker; ZIP and batch imports use the document picker for
        // any type.
        Intent intent = request == PICK_FOLDER ? new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            : new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        // Write access lets a verified import delete its source.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        // Without a system picker, the status text explains it instead of crashing.
        try { startActivityForResult(intent, request); } catch (ActivityNotFoundException ignored) { status.setText("未找到系统文件选择器，请启用手机的文件管理应用。"); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (result != RESULT_OK || destroyed || request != PICK_ZIP && request != PICK_FOLDER && request != PICK_BATCH) return;
        // A result that arrives while a job runs is dropped, not queued.
        if (busy) { status.setText("正在处理其他任务，本次选择未处理；请完成后重新选择。"); return; }
        // singleUri's error message goes straight to the status line.
        Uri uri; try { uri = SelectedDocument.singleUri(data); } catch (IOException e) { status.setText(e.getMessage()); return; }
        if (request == PICK_BATCH) runJob("正在解压、校验并批量导入。请保持应用打开…", () -> {
            ModTransfer.Source source = SafModSource.fromDocument(getApplicationContext(), uri);
            // Progress text is shown only while the job is still running, so it cannot overwrite
            // the final result.
            return ModBatchTransfer.importZip(source, repository(), budget(), message -> ui.post(() -> { if (!destroyed && busy) status.setText(message); })).describe();
        }, this::refresh, true);
        else runJob("正在复制、校验并导入 Mod。请保持应用打开…", () -> importOne(SafModSource.fromDocument(getApplicationContext(), uri), request == PICK_ZIP), this::refresh, true);
    }

    /** Imports one Mod into a fresh stage; the source is deleted only after the installed copy verifies. */
    private String importOne(ModTransfer.Source source, boolean zip) throws IOException {
        // The stage is created first, and the finally block discards it whether the install
        // succeeded or failed.
        ModRepository repo = repository(); File stage = repo.createStage(); String result;
        try {
            ModTransfer.Prepared prepared = zip ? ModTransfer.prepareZip(source, stage, budget()) : ModTransfer.prepareFolder(source, stage, budget());
            ModRepository.Entry installed = repo.install(prepared.modRoot, prepared.suggestedFolderName);
            // The source is deleted only after verifying against the installed folder, so the
            // message reports that outcome.
            ModTransfer.DeleteResult deletion = prepared.deleteSelectedSource(installed.folder);
            result = "已导入：" + installed.metadata.name + "（" + installed.metadata.id + "）\n文件夹：" + installed.folderName + "\n共 " + prepared.files + " 个文件。"
                + (installed.enabled ? "启用清单已包含此 ID，当前为启用状态。" : "新导入的 Mod 未启用，可检查后启用。") + "\n" + deletion.message;
        } finally {
            // A discard failure is swallowed so it cannot replace the result or the exception
            // already in flight.
            try { repo.discardStage(stage); } catch (IOException ignored) { }
        }
        return result;
    }

    private long budget() throws IOException {
        // repository() is called so the staging folder is set up before its free space is read.
        File staging = new File(game, ".mobile-mod-staging"); repository();
        // Usable space minus the reserve, floored at 0, so a disk below the reserve gives a budget
        // of 0.
        return Math.max(0L, staging.getUsableSpace() - ModTransfer.SPACE_RESERVE_BYTES);
    }

    private void enableAll() {
        // The bulk run reports progress the same way as the batch import.
        runJob("正在按前置顺序检查、转换并启用全部 Mod…", () -> new ModBulkActivation(game).enableAll(repository(), message -> ui.post(() -> { if (!destroyed && busy) status.setText(message); })).describe(), this::refresh, true);
    }

    private void disableAll() { runJob("正在禁用全部 Mod…", () -> new ModBulkActivation(game).disableAll(repository()).describe(), this::refresh, true); }

    /**
     * Disabling skips every check. Graphics library candidates get the graphics preparation
     * instead of a scan; any other Mod is enabled only with no blockers, and pending patches do
     * not stop it.
     */
    private void setEnabled(String folder, boolean enable) {
        runJob(enable ? "正在检查并启用…" : "正在禁用…", () -> {
            ModRepository repo = repository(); ModRepository.Entry e = find(repo, folder);
            if (!enable) { repo.setEnabled(folder, false); return "已禁用：" + e.metadata.name; }
            String notice = "";
            if (GraphicsLibCompatibility.isCandidate(e.metadata)) {
                if (GraphicsLibCompatibility.prepareSingle(repo, game, e)) notice = "\n已应用移动端图形兼容处理，原文件已备份。";
                notice += "\n" + ModGraphicsProfile.description();
            } else {
                ModCompatibility.Report report = scan(repo, e);
                List<String> blockers = new ArrayList<>();
                for (ModCompatibility.Issue issue : report.issues) if ("BLOCKER".equals(issue.severity)) blockers.add(issue.reason + (issue.path.isEmpty() ? "" : "（" + issue.path + "）"));
                // The blocker list becomes the failure dialog through runJob.
                if (!blockers.isEmpty()) throw new IOException("兼容检查未通过，未启用：\n" + String.join("\n", blockers));
                List<ModCompatibility.Patch> patches = GraphicsLibCompatibility.combinedPatches(e.folder, report.patches);
                // The patches are only counted here; applying them is left to the details dialog.
                if (!patches.isEmpty()) notice = "\n有 " + patches.size() + " 项兼容修正尚未应用，可在兼容详情中应用转换。";
            }
            repo.setEnabled(folder, true);
            return "已启用：" + e.metadata.name + notice;
        }, this::refresh, true);
    }

    /** Shows the scan's issues and planned patches, with apply and restore. */
    private void details(String folder) {
        // Checked early so the state array is not created when no job can run.
        if (busy) return;
        // Written on the worker before the result is posted, and read only in the main-thread
        // callback.
        final boolean[] state = new boolean[2]; // [0] patches planned, [1] backup present
        runJob("正在进行静态兼容检查…", () -> {
            ModRepository repo = repository(); ModRepository.Entry e = find(repo, folder);
            ModCompatibility.Report report = scan(repo, e);
            List<ModCompatibility.Patch> patches = GraphicsLibCompatibility.combinedPatches(e.folder, report.patches);
            StringBuilder text = new StringBuilder("兼容详情 · ").append(e.metadata.name);
            boolean backup = conversion.hasBackup(e.folder);
            text.append(backup ? "\n已转换：原文件备份保留，可恢复原版。" : "\n尚未转换。");
            if (report.issues.isEmpty()) text.append("\n未发现兼容问题。");
            for (ModCompatibility.Issue issue : report.issues) text.append("\n").append("BLOCKER".equals(issue.severity) ? "【阻止】" : "【提示】").append(issue.reason).append(issue.path.isEmpty() ? "" : "（" + issue.path + "）");
            if (report.incomplete) text.append("\n部分静态检查未完成；未将此情况当作确定不兼容。");
            if (report.conversionIncomplete) text.append("\n转换计划达到容量上限，仍有修正未生成。");
            text.append(patches.isEmpty() ? "\n没有需要转换的文件。" : "\n计划转换 " + patches.size() + " 个文件：");
            for (ModCompatibility.Patch patch : patches) text.append("\n· ").append(patch.path).append("：").append(patch.reason);
            // Apply is offered only for a complete, non-empty plan, the same plan apply accepts.
            state[0] = !patches.isEmpty() && !report.conversionIncomplete; state[1] = backup;
            return text.toString();
        }, text -> {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("兼容详情").setMessage(text).setNeutralButton("关闭", null);
            // Apply and restore each start a new job once this details job has finished.
            if (state[0]) dialog.setPositiveButton("应用转换", (d, w) -> apply(folder));
            if (state[1]) dialog.setNegativeButton("恢复原版", (d, w) -> restore(folder));
            dialog.show();
        }, false);
    }

    /**
     * Rescans instead of reusing the plan shown in the dialog, so the patches match the files as
     * they are now.
     */
    private void apply(String folder) {
        runJob("正在备份原文件并应用转换…", () -> {
            ModRepository repo = repository(); ModRepository.Entry e = find(repo, folder);
            ModCompatibility.Report report = scan(repo, e);
            if (report.conversionIncomplete) throw new IOException("转换计划达到容量上限，仍有修正未生成；未转换。");
            List<ModCompatibility.Patch> patches = GraphicsLibCompatibility.combinedPatches(e.folder, report.patches);
            // Graphics library candidates go through applyAdditional; every other Mod goes through
            // apply.
            return GraphicsLibCompatibility.isCandidate(e.metadata) ? conversion.applyAdditional(e.folder, patches) : conversion.apply(e.folder, patches);
        }, this::refresh, true);
    }

    private void restore(String folder) { runJob("正在恢复原文件…", () -> conversion.restore(find(repository(), folder).folder), this::refresh, true); }

    private void confirmDelete(String folder, String name) {
        // Not even the confirm dialog opens while a job runs.
        if (busy) return;
        new AlertDialog.Builder(this).setTitle("删除 Mod？").setMessage("将删除 " + name + "（文件夹：" + folder + "）及其转换备份，并移出启用清单。此操作无法撤销。")
            .setPositiveButton("删除", (d, w) -> runJob("正在删除…", () -> {
                // The folder is deleted first, then its conversion records.
                repository().delete(folder); conversion.forgetDeletedMod(folder);
                return "已删除：" + name + "，其转换记录已清除。";
            }, this::refresh, true)).setNegativeButton("取消", null).show();
    }

    /**
     * Matches the exact folder name; an entry without metadata fails with its own error, or a
     * generic one.
     */
    private static ModRepository.Entry find(ModRepository repo, String folder) throws IOException {
        for (ModRepository.Entry e : repo.list()) if (e.folderName.equals(folder)) {
            if (e.metadata == null) throw new IOException(e.error == null ? "Mod 信息无效" : e.error);
            return e;
        }
        throw new IOException("找不到所选 Mod，请刷新列表。");
    }

    /** Scans as if the Mod were enabled alongside the currently enabled ones. */
    private static ModCompatibility.Report scan(ModRepository repo, ModRepository.Entry e) throws IOException {
        Map<String, String> installed = new LinkedHashMap<>(); Set<String> enabled = new LinkedHashSet<>(repo.enabledIds());
        for (ModRepository.Entry other : repo.list()) if (other.metadata != null) installed.put(other.metadata.id, other.metadata.version);
        enabled.add(e.metadata.id);
        return ModCompatibility.scan(e.folder, installed, enabled);
    }

    /** One job at a time on the worker, inside the game storage lock, with every control disabled. */
    private void runJob(String message, Job job, Consumer<String> success, boolean dialog) {
        // A second request is ignored without notice.
        if (busy || destroyed) return;
        // Keeps the screen on, and a locked orientation stops a rotation from recreating the
        // Activity while the job runs.
        busy = true; status.setText(message); progress.setVisibility(View.VISIBLE); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
        for (View view : controls) view.setEnabled(false);
        worker.execute(() -> {
            String result; boolean ok;
            // The lock is held only while the job runs; a failure to take the lock also becomes
            // failure text.
            try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) { result = job.run(); ok = true; }
            catch (Exception e) { result = e.getMessage() == null ? "Mod 任务失败，原文件已保留，请重试。" : e.getMessage(); ok = false; }
            // Effectively final copies for the lambda posted below.
            String text = result; boolean done = ok;
            ui.post(() -> {
                // After onDestroy nothing is touched, so the window and controls stay as they
                // were.
                if (destroyed) return;
                busy = false; status.setText(text); progress.setVisibility(View.GONE); for (View view : controls) view.setEnabled(true);
                // Releases the orientation lock back to landscape with the sensor.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                // A dialog appears for jobs that ask for one and for every failure.
                if (dialog || !done) new AlertDialog.Builder(this).setTitle(done ? "完成" : "未完成").setMessage(text).setPositiveButton("确定", null).show();
                // The callback runs only on success; refresh gets the result text as its previous
                // message.
                if (done && success != null && !isFinishing()) success.accept(text);
            });
        });
    }

    private TextView label(LinearLayout parent, String text, int size) { TextView view = new TextView(this); view.setText(text); view.setTextSize(size); view.setPadding(0, dp(6), 0, dp(10)); parent.addView(view); return view; }
    /**
     * Each button is registered in controls so runJob can disable it.
     */
    private Button button(LinearLayout parent, String text, Runnable click) { Button button = new Button(this); button.setText(text); button.setAllCaps(false); button.setOnClickListener(view -> click.run()); parent.addView(button); controls.add(button); return button; }
    /**
     * Converts dp to pixels, e.g. 16 dp at density 2.75 gives 44 px.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Leaving is refused while a job runs.
     */
    private void goBack() { if (busy) Toast.makeText(this, "正在处理 Mod，请完成后返回。", Toast.LENGTH_SHORT).show(); else finish(); }
    @Override public void onBackPressed() { goBack(); }
    /**
     * shutdown lets a running job finish; its result post is then dropped because destroyed is
     * set.
     */
    @Override protected void onDestroy() { destroyed = true; worker.shutdown(); super.onDestroy(); }
}
