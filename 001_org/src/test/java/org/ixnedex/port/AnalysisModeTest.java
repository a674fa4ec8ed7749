package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.ixnedex.port.stubs.device.Device;
import org.ixnedex.port.stubs.device.LocalDocuments;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** 分析模式与日志 and the runtime diagnostics page, from the device start. */
@RunWith(RobolectricTestRunner.class)
public class AnalysisModeTest {
    private static final String SWITCH = "记录运行与故障";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private Device device;

    /**
     * The runtime is one per process and each test is a new process, but the sandbox keeps statics:
     * one left by an earlier test is stopped, and this test's application starts its own.
     */
    @Before public void startRuntime() throws Exception {
        stopRuntime();
        AnalysisRuntime.start(RuntimeEnvironment.getApplication());
    }

    @After public void stopRuntime() throws Exception {
        Field field = AnalysisRuntime.class.getDeclaredField("instance");
        field.setAccessible(true);
        Object runtime = field.get(null);
        if (runtime == null) return;
        ((ExecutorService) get(runtime, "worker")).shutdownNow();
        ((AnalysisLog) get(runtime, "log")).close();
        ((Application) get(runtime, "application"))
                .unregisterActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) runtime);
        field.set(null, null);
    }

    private static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private File analysis() { return new File(RuntimeEnvironment.getApplication().getFilesDir(), "analysis"); }

    private Properties control() throws Exception {
        Properties values = new Properties();
        try (InputStream input = new FileInputStream(new File(analysis(), "control.properties"))) { values.load(input); }
        return values;
    }

    /** Lets the app run until done holds (at most 60 s: the app's threads can be slow here). */
    private void await(BooleanSupplier done) {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) device.waitFor(100);
        assertTrue(done.getAsBoolean());
    }

    /** The screen once it shows every one of texts. */
    private String shows(String... texts) {
        String[] screen = {device.screen()};
        await(() -> {
            for (String text : texts) if (!screen[0].contains(text)) { screen[0] = device.screen(); return false; }
            return true;
        });
        return screen[0];
    }

    private Device analysisPage() {
        device = Device.start();
        device.act("tap 分析模式与日志");
        shows(SWITCH + "\n");
        return device;
    }

    private String flip(String... then) {
        device.act("tap " + SWITCH);
        return shows(then);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static String readQuietly(File file) {
        try { return file.isFile() ? read(file) : ""; } catch (Exception e) { return ""; }
    }

    @Test public void switchOnStartsAGenerationAndOffKeepsIt() throws Exception {
        analysisPage();
        flip("[x] " + SWITCH + "\n", "正在记录；", "当前保留约 ");
        Properties on = control();
        assertEquals("true", on.getProperty("enabled"));
        assertTrue(AnalysisControl.validGeneration(on.getProperty("generation")));

        flip("[ ] " + SWITCH + "\n", "记录已关闭；");
        Properties off = control();
        assertEquals("false", off.getProperty("enabled"));
        assertEquals(on.getProperty("generation"), off.getProperty("generation"));
        assertEquals(on.getProperty("started_ms"), off.getProperty("started_ms"));
    }

    @Test public void failedSwitchWritePutsTheSwitchBackWithItsMessage() throws Exception {
        analysisPage();
        flip("[x] " + SWITCH + "\n");
        // A folder where the consent's temporary file goes makes the next write fail.
        assertTrue(new File(analysis(), "control.properties.tmp").mkdir());
        device.act("tap " + SWITCH);
        await(() -> "无法保存分析开关，请检查可用存储后重试。".equals(ShadowToast.getTextOfLatestToast()));
        shows("[x] " + SWITCH + "\n", "正在记录；");
        assertEquals("true", control().getProperty("enabled"));
    }

    @Test public void launcherRecordsItsEventsWhileOn() throws Exception {
        analysisPage();
        flip("[x] " + SWITCH + "\n");
        String generation = control().getProperty("generation");
        device.act("back");
        device.act("tap 游戏文件管理");
        File notAGame = temp.newFile("not-a-game.zip");
        shows("[选择游戏 ZIP / EXE]\n");
        device.act("tap 选择游戏 ZIP / EXE");
        await(() -> device.pendingPicker() != null);
        device.act("pick " + notAGame);
        File log = new File(analysis(), "launcher.0.txt");
        await(() -> readQuietly(log).contains("\tfile_operation_end\tcategory=game_files\tstate=failure"));
        String text = read(log);
        assertTrue(text, text.contains("\tlauncher\t" + generation + "\tprocess_start\t"));
        assertTrue(text, text.contains("\tlifecycle\tactivity=") && text.contains("\tstate=resumed\n"));
        assertTrue(text, text.contains("\tfile_operation_start\tcategory=game_files\n"));
        assertTrue(text, text.contains("\tfile_operation_failure\texception_class="));
        assertFalse(text, text.contains(notAGame.getName()));
    }

    @Test public void exportWritesHeaderSnapshotsEnvironmentAndEveryRoleSanitized() throws Exception {
        ShadowBuild.setModel("Phone ABCD-1234-EFGH-5678 /data/local/secret");
        analysisPage();
        flip("[x] " + SWITCH + "\n");
        String generation = control().getProperty("generation");
        await(() -> new File(analysis(), "snapshot.launcher.start.txt").isFile());
        // The game process's own log, as its AnalysisRuntime writes it.
        try (AnalysisLog game = new AnalysisLog(analysis(), "game")) {
            game.configure(true, generation);
            game.record("lifecycle", "activity", "MainActivity", "state", "resumed");
            assertTrue(game.flush(2000L));
        }

        File first = temp.newFile("first.txt"), second = temp.newFile("second.txt"), out = temp.newFile("export.txt");
        try (FileChannel channel = FileChannel.open(new File(analysis(), "launcher.io.lock").toPath(),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
            // Holding the launcher log's lock leaves the page's new lifecycle rows unwritten, so
            // the first export waits for them.
            FileLock lock = null;
            while (lock == null) try { lock = channel.tryLock(); } catch (OverlappingFileLockException busy) { Thread.sleep(2); }
            device.act("back");
            device.act("tap 分析模式与日志");
            shows("[导出分析日志 (.txt)]\n");
            device.act("tap 导出分析日志 (.txt)");
            Intent request = device.pendingPicker();
            Activity page = device.activity();
            device.act("save " + first);
            shadowOf(page).receiveResult(request, Activity.RESULT_OK, new Intent().setData(
                    DocumentsContract.buildDocumentUri(LocalDocuments.AUTHORITY, second.getPath())));
            await(() -> ShadowToast.showedToast("日志正在导出。"));
            lock.release();
        }
        assertEquals(0L, second.length());
        shows("[导出分析日志 (.txt)]\n");
        int toasts = ShadowToast.shownToastCount();
        // The environment at export time reads the model again.
        ShadowBuild.setModel("Tablet password: 1\u2028owner");
        device.act("tap 导出分析日志 (.txt)");
        device.act("save " + out);
        await(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("分析日志已导出，可自行发送这个 TXT 文件。", ShadowToast.getTextOfLatestToast());

        String text = read(out);
        assertTrue(text, text.startsWith("SS Mobile analysis export\n"));
        assertTrue(text, text.contains("--- snapshot.launcher.start ---\n"));
        assertTrue(text, text.contains("\tlauncher\t" + generation + "\tsnapshot\tphase=start"));
        int current = text.indexOf("--- 导出时当前环境");
        assertTrue(text, current > 0 && text.indexOf("\tdevice_environment\t", current) > current);
        assertTrue(text, text.contains("\texport_check_scope\tcategory=since_latest_retained_analysis"));
        assertTrue(text, text.contains("\tlauncher\t" + generation + "\tprocess_start\t"));
        assertTrue(text, text.contains("\tgame\t" + generation + "\tlifecycle\tactivity=MainActivity"));
        assertTrue(text, text.contains("jvm: state=unknown"));
        assertTrue(text, text.contains("model=Phone [redacted] [path]"));
        assertTrue(text, text.contains("model=Tablet [redacted]") && !text.contains("owner"));
        assertFalse(text, text.contains("ABCD-1234") || text.contains("/data/local"));
        assertFalse(text, text.contains(RuntimeEnvironment.getApplication().getFilesDir().getPath()));
    }

    @Test public void gameJvmTraceIsWrittenAndExported() throws Exception {
        analysisPage();
        flip("[x] " + SWITCH + "\n");
        String generation = control().getProperty("generation");
        // What the game's JVM does first (Bootstrap.main) with the property the launch passes.
        System.setProperty("ixnedex.port.analysis", analysis().getPath());
        try { JvmAnalysisTrace.start(); } finally { System.clearProperty("ixnedex.port.analysis"); }
        File jvm = new File(analysis(), "jvm.0.txt");
        await(() -> readQuietly(jvm).contains("\tjvm\t" + generation + "\tjvm_analysis_started\t"));

        File out = temp.newFile("export.txt");
        device.act("tap 导出分析日志 (.txt)");
        device.act("save " + out);
        await(() -> "分析日志已导出，可自行发送这个 TXT 文件。".equals(ShadowToast.getTextOfLatestToast()));
        String text = read(out);
        assertTrue(text, text.contains("--- jvm retained segment 0 ---"));
        assertTrue(text, text.contains("\tjvm\t" + generation + "\tjvm_analysis_started\t"));
    }

    private void runtimeFiles(String performanceSession, String androidSession, boolean android) throws Exception {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        long now = System.currentTimeMillis();
        Properties jvm = new Properties();
        jvm.setProperty("session", performanceSession);
        jvm.setProperty("timestamp", Long.toString(now - 1000L));
        jvm.setProperty("samples", "120");
        jvm.setProperty("swaps_per_second", "59.50");
        jvm.setProperty("scene", "COMBAT");
        jvm.setProperty("heap_used_bytes", Long.toString(300L << 20));
        jvm.setProperty("heap_max_bytes", Long.toString(2048L << 20));
        try (java.io.OutputStream output = new java.io.FileOutputStream(new File(dir, "runtime-performance.properties"))) {
            jvm.store(output, null);
        }
        if (!android) return;
        Properties values = new Properties();
        values.setProperty("session", androidSession);
        values.setProperty("timestamp", Long.toString(now - 500L));
        values.setProperty("foreground", "true");
        try (java.io.OutputStream output = new java.io.FileOutputStream(new File(dir, "runtime-android.properties"))) {
            values.store(output, null);
        }
    }

    @Test public void diagnosticsShowMetricsOfOneFreshSessionAndSaveTheReport() throws Exception {
        runtimeFiles("s1", "s1", true);
        analysisPage();
        device.act("tap 查看运行诊断摘要");
        shows("记录匹配：一致\n", "场景：战斗\n", "游戏进程：前台\n", "Java 堆：300 MiB / 上限 2048 MiB",
                "最近窗口提交帧率：59.50；样本 120\n");

        File out = temp.newFile("summary.txt");
        device.act("tap 保存诊断摘要");
        device.act("save " + out);
        await(() -> "诊断摘要已保存。".equals(ShadowToast.getTextOfLatestToast()));
        String report = read(out);
        assertTrue(report, report.contains("离线诊断摘要 v1\n") && report.contains("场景：战斗\n"));
        assertFalse(report, report.contains("s1"));
    }

    @Test public void diagnosticsSayWhenARecordIsMissingOrSessionsDiffer() throws Exception {
        String refused = "两份记录缺失或运行会话不一致，暂不采用运行指标。";
        runtimeFiles("s1", "s1", false);
        analysisPage();
        device.act("tap 查看运行诊断摘要");
        String screen = shows("Android 记录：缺失或时间异常", refused);
        assertFalse(screen, screen.contains("场景："));

        runtimeFiles("s1", "s2", true);
        device.act("back");
        device.act("tap 查看运行诊断摘要");
        screen = shows("JVM 记录：", refused);
        assertFalse(screen, screen.contains("记录匹配"));
    }
}
