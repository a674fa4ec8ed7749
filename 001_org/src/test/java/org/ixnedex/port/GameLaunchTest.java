/*
 * Launches the game from the launcher and checks both sides of the launch. On the app side it
 * checks the files prepared, the child java command, the runtime records and the failure screens.
 * From the child JVM it checks the licence status and the calls coming back into the app. The
 * @Before method starts the device, imports the game and opens the launcher. launch() then taps
 * through and waits until both the child process and the licence status file for its session
 * exist. await polls a condition for up to 60 seconds and dumps the screen and the child log when
 * it fails.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.telvira.pojavlaunch.CallbackBridge;
import net.telvira.pojavlaunch.ExitActivity;
import net.telvira.pojavlaunch.JavaGUILauncherActivity;

import org.ixnedex.port.stubs.device.Device;
import org.ixnedex.port.stubs.pojav.PojavCalls;
import org.ixnedex.port.stubs.pojav.ShadowJavaRunner;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

/**
 * Starting the game from the app, from the device start with the stand-in game imported. The
 * game's JVM is a child java of this machine (stubs/pojav); its licence store refuses every key.
 */
@RunWith(RobolectricTestRunner.class)
public class GameLaunchTest {
    /**
     * Exact text of the licence dialog; tests wait for it to appear before tapping or hiding it.
     */
    private static final String PROMPT = "首次运行前，请输入购买游戏时获得的序列号。可直接粘贴，连字符和空格可省略。";
    private Device device;
    private Context app;
    private File files, external, core;

    @Before public void importGame() throws Exception {
        device = Device.start();
        app = device.activity().getApplicationContext();
        files = app.getFilesDir();
        external = app.getExternalFilesDir(null);
        // The installed game's core folder under external storage, where the jars, settings and
        // working directory are checked.
        core = new File(external, "game/ixnedex-core");
        // The game is imported before the launcher starts, so it is offered as ready to launch.
        StandInGame.importGame(app);
        device.act("start LauncherActivity");
    }

    /** Closing every screen ends the game, its process and the JVM in it, so the next test starts in a fresh one. */
    @After public void endGameProcess() throws Exception {
        // Ending the app ends the child too, and the shadow and call log are reset so they do not
        // carry over.
        device.endApp();
        ShadowJavaRunner.reset();
        PojavCalls.clear();
    }

    @Test public void startGamePreparesFilesAndRunsLicenseBootstrapInTheJvm() throws Exception {
        launch("tap 启动游戏");
        assertTrue(new File(files, "runtime17-v1/.complete").isFile());
        assertTrue(new File(files, "runtime17-v1/release").isFile());
        assertTrue(new File(files, "jars/bootstrap.jar").isFile());
        // The controls jar is copied into the game's core folder byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(files, "jars/mobile-combat.jar").toPath()),
                Files.readAllBytes(new File(core, "ixnedex-mobile-controls.jar").toPath()));
        String settings = new String(Files.readAllBytes(new File(core, "data/config/settings.json").toPath()), StandardCharsets.UTF_8);
        assertTrue(settings, settings.contains("\"ixnedexMobileCombat\":\"org.ixnedex.port.MobileCombatPlugin\""));
        assertTrue(settings, settings.contains("\"legacyLauncher\":true") && settings.contains("\"vsync\":false")
                && settings.contains("\"useSoftwareMouseCursor\":true"));

        List<String> command = ShadowJavaRunner.command();
        // The main class is the last argument. probe and launcher modes add one flag after it.
        assertEquals("org.ixnedex.port.LicenseBootstrap", command.get(command.size() - 1));
        assertEquals(new File(files, "license").getPath(), property("ixnedex.port.licenseDir"));
        assertEquals(new File(files, "runtime-control.properties").getPath(), property("ixnedex.port.runtimeControl"));
        assertEquals(new File(external, "bootstrap.log").getPath(), property("ixnedex.port.log"));
        String[] classPath = property("java.class.path").split(":");
        // The bootstrap jar must be first on the class path.
        assertEquals(new File(files, "jars/bootstrap.jar").getPath(), classPath[0]);
        assertTrue(property("java.class.path").contains(new File(core, "ixnedex-mobile-controls.jar").getPath()));
        assertEquals(core.getPath(), ShadowJavaRunner.workingDirectory().getPath());
        // The child's LicenseBootstrap answers on the licence channel of this launch.
        assertEquals("required", licenceStatus().getProperty("state"));
        assertTrue(ShadowJavaRunner.child().isAlive());
    }

    @Test public void licencePromptRefusesTheSerialAndCancelReturnsToTheLauncher() throws Exception {
        launch("tap 启动游戏");
        await("the licence prompt", () -> device.texts().contains(PROMPT));
        // Submitting an empty field shows a warning line in the dialog.
        assertTrue(device.act("tap 验证并继续").contains("> ! 请输入购买序列号\n"));

        device.act("type 1 ABCDE-FGHIJ-KLMNO-PQRST");
        device.act("tap 验证并继续");
        await("the refusal", () -> device.texts().contains("序列号未通过原游戏验证，请检查购买邮件中的序列号后重试。"));
        // A refused serial turns the session's status to "invalid".
        assertEquals("invalid", licenceStatus().getProperty("state"));

        device.act("tap 返回");
        assertEquals(LauncherActivity.class, device.activity().getClass());
        // After 返回, the child process must exit within 30 seconds.
        assertTrue(ShadowJavaRunner.child().waitFor(30, TimeUnit.SECONDS));
        // Nothing behind the check ran: no receipt, and the game's frame hooks never reported.
        assertFalse(new File(files, "license/original-license-v1.receipt").exists());
        assertFalse(new File(external, "runtime-performance.properties").exists());

        // Finishing, the game screen ended its process: the next start runs a new JVM.
        Process first = ShadowJavaRunner.child();
        openGameScreen("tap 启动游戏");
        await("a new JVM", () -> ShadowJavaRunner.child() != first);
        await("the licence prompt", () -> device.texts().contains(PROMPT));
    }

    @Test public void runtimeRecordsCarryTheSessionAndBackgroundLowersTheCap() throws Exception {
        launch("tap 启动游戏");
        String session = property("ixnedex.port.session");
        File control = new File(files, "runtime-control.properties"), android = new File(external, "runtime-android.properties");
        // Both runtime records are written with the session from the child's command line.
        await("the runtime records", () -> session.equals(load(control).getProperty("session"))
                && session.equals(load(android).getProperty("session")));
        assertEquals("configured", load(control).getProperty("reason"));
        assertEquals("true", load(android).getProperty("foreground"));

        device.act("start LauncherActivity");
        // Bringing the launcher to the front puts the game in the background. The control file
        // then drops to 15 fps under the same session.
        await("the background lease", () -> "background".equals(load(control).getProperty("reason")));
        assertEquals("15", load(control).getProperty("fps"));
        assertEquals(session, load(control).getProperty("session"));
        await("the background record", () -> "false".equals(load(android).getProperty("foreground")));
    }

    @Test public void launchFailureShowsTheFailureScreenAndReturnsToTheLauncher() throws Exception {
        openGameScreen("tap 启动游戏");
        await("the game's JVM", () -> ShadowJavaRunner.child() != null);
        // The prompt is put aside first, as once the game runs: left showing, it would take the tap on 返回启动器.
        await("the licence prompt", () -> device.texts().contains(PROMPT));
        // Every dialog is hidden so that the failure screen's button can take the tap.
        for (Dialog dialog : device.dialogs()) dialog.hide();
        // Killing the child makes the entry point return false, which the failure screen reports
        // as an IOException.
        ShadowJavaRunner.child().destroyForcibly();
        await("the failure screen", () -> device.screen().contains("[返回启动器]"));
        assertTrue(device.texts().get(0), device.texts().get(0).startsWith("启动未完成\njava.io.IOException: Java 入口已返回（false）"));
        assertFalse(device.screen().contains("[选择游戏 ZIP / EXE]"));
        device.act("tap 返回启动器");
        assertEquals(LauncherActivity.class, device.activity().getClass());
    }

    @Test public void failureBeforeTheJvmOffersTheGameImport() throws Exception {
        File settings = new File(core, "data/config/settings.json");
        String text = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
        // Removes a "fps": <number>, entry from settings.json, so preparation fails before any JVM
        // is started.
        Files.write(settings.toPath(), text.replaceAll("\"fps\"\\s*:\\s*\\d+,", "").getBytes(StandardCharsets.UTF_8));
        device.act("tap 启动游戏");
        await("the failure screen", () -> device.screen().contains("[选择游戏 ZIP / EXE]\n[返回启动器]"));
        assertTrue(device.texts().get(0), device.texts().get(0).contains("游戏设置中缺少参数：fps"));
        // No child was started.
        assertNull(ShadowJavaRunner.child());
        device.act("tap 选择游戏 ZIP / EXE");
        Activity transfer = device.activity();
        assertEquals(GameTransferActivity.class, transfer.getClass());
        assertEquals("game", transfer.getIntent().getStringExtra("mode"));
        // The import button opens GameTransferActivity in game mode and makes it open the file
        // picker at once.
        assertTrue(transfer.getIntent().getBooleanExtra("autoPick", false));
    }

    @Test public void nativeLibraryCallsReachTheApp() throws Exception {
        launch("tap 启动游戏");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        fromTheJvm(() -> {
            JavaGUILauncherActivity.putClipboardData("复制的文本", "text/plain");
            CallbackBridge.openLink("file:///sdcard/readme.txt");
            // Only the https link starts an activity; the file link starts none, as the null check
            // below shows.
            CallbackBridge.openLink("https://example.org/guide");
        });
        assertEquals("复制的文本", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Intent opened = shadowOf(device.activity().getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/guide", opened.getDataString());
        assertNull(shadowOf(device.activity().getApplication()).getNextStartedActivity());

        clipboard.setPrimaryClip(ClipData.newPlainText("note", "安卓剪贴板"));
        fromTheJvm(JavaGUILauncherActivity::querySystemClipboard);
        // The Android clipboard's text is handed back to the JVM as a plain-text clipboard event.
        assertEquals(List.of("AWTInputBridge.nativeClipboardReceived 安卓剪贴板 plain"), PojavCalls.of("AWTInputBridge.nativeClipboardReceived"));

        fromTheJvm(() -> ExitActivity.showExitMessage(ShadowJavaRunner.exitContext(), 3, false));
        String exit = new String(Files.readAllBytes(new File(external, "exit-status.txt").toPath()), StandardCharsets.UTF_8);
        assertTrue(exit, exit.endsWith(" Native JVM exit: code=3, signal=false\n"));
        // The exit message is written to exit-status.txt with its code and signal, and the app
        // process is killed.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test public void probeModeLaunchesWithProbe() throws Exception {
        launch("start MainActivity mode=probe");
        List<String> command = ShadowJavaRunner.command();
        assertEquals(List.of("org.ixnedex.port.LicenseBootstrap", "--probe"), command.subList(command.size() - 2, command.size()));
    }

    @Test public void launcherModeLaunchesWithLauncherAndItsOverlayReachesAwt() throws Exception {
        launch("start MainActivity mode=launcher");
        List<String> command = ShadowJavaRunner.command();
        assertEquals(List.of("org.ixnedex.port.LicenseBootstrap", "--launcher"), command.subList(command.size() - 2, command.size()));

        // The licence prompt is put aside (hidden, not answered), as once the game's launcher shows.
        await("the licence prompt", () -> device.texts().contains(PROMPT));
        for (Dialog dialog : device.dialogs()) dialog.hide();
        ImageView overlay = find(device.activity().getWindow().getDecorView(), ImageView.class);
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        // Taps the overlay's centre. The press and release arrive at AWT with 1024 as their first
        // argument.
        device.act("tap " + (at[0] + overlay.getWidth() / 2) + "," + (at[1] + overlay.getHeight() / 2));
        assertEquals(List.of("AWTInputBridge.sendMousePress 1024 true", "AWTInputBridge.sendMousePress 1024 false"),
                PojavCalls.of("AWTInputBridge.sendMousePress"));
        device.act("tap 输入文本");
        device.act("type 1 Hi");
        device.act("tap 输入");
        // One sendChar per typed character, 72 for H and 105 for i.
        assertEquals(List.of("AWTInputBridge.sendChar 72", "AWTInputBridge.sendChar 105"), PojavCalls.of("AWTInputBridge.sendChar"));
    }

    /** Opens the game screen, brings its surface up as the phone would, and waits for the JVM. */
    private void launch(String action) {
        openGameScreen(action);
        await("the game's JVM", () -> ShadowJavaRunner.child() != null);
        await("the licence channel", () -> licenceStatus() != null);
    }

    private void openGameScreen(String action) {
        device.act(action);
        await("the game surface", () -> device.activity() instanceof MainActivity
                && find(device.activity().getWindow().getDecorView(), SurfaceView.class) != null);
    }


    /** The native library calls the app from the JVM's threads, not the main thread. */
    private void fromTheJvm(Runnable call) throws InterruptedException {
        Thread thread = new Thread(call, "JVM thread");
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String property(String name) {
        // Cuts "-D", the name and "=" from the argument, e.g. "-Dixnedex.port.session=abc" gives
        // "abc". Fails if the command has no such property.
        for (String arg : ShadowJavaRunner.command()) if (arg.startsWith("-D" + name + "=")) return arg.substring(name.length() + 3);
        throw new AssertionError("No -D" + name + " in " + ShadowJavaRunner.command());
    }

    private Properties licenceStatus() {
        // An empty or missing file gives null, which launch() treats as not yet written.
        Properties status = load(new File(files, "license/" + property("ixnedex.port.session") + ".status"));
        return status.isEmpty() ? null : status;
    }

    private void await(String what, BooleanSupplier ready) {
        // A wall-clock deadline of 60 seconds. The condition is checked every 100 ms of device
        // time.
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!ready.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("No " + what + ":\n" + device.screen() + childLog());
            device.waitFor(100);
        }
    }

    /**
     * A missing or unreadable log gives a placeholder line, so the failure message can always be
     * built.
     */
    private String childLog() {
        try {
            return new String(Files.readAllBytes(new File(files, "jvm-child.log").toPath()), StandardCharsets.UTF_8);
        } catch (Exception none) {
            return "(no child log)";
        }
    }

    private static Properties load(File file) {
        Properties values = new Properties();
        // A missing or unreadable file gives empty Properties.
        if (file.isFile()) try (InputStream input = new FileInputStream(file)) { values.load(input); } catch (Exception ignored) { }
        return values;
    }

    /**
     * Depth-first, returning the first view of the type in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
