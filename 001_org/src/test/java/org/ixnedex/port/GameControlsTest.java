/*
 * Drives the in-game screen through a Device built on Robolectric and plays the game side by
 * writing mobile-state.properties itself. Each test calls startGame, which imports the game,
 * performs start actions and waits for the surface, then hides the licence dialog. state()
 * publishes key/value pairs, and a daemon thread keeps republishing the latest pairs every 500 ms.
 * The tests then tap, drag or type through the device and check what the app produced: GLFW calls
 * recorded by PojavCalls, the queue in mobile-ui-commands.properties, mobile-camera.properties, or
 * which labelled views are shown. endGameProcess stops the publisher and the app, so the next test
 * starts clean.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import org.ixnedex.port.stubs.device.Device;
import org.ixnedex.port.stubs.pojav.PojavCalls;
import org.ixnedex.port.stubs.pojav.ShadowJavaRunner;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The in-game screen from the device start: the stand-in game imported, 启动游戏, the surface up and
 * the child JVM waiting at the licence prompt. The stand-in's licence store refuses every key, so
 * the game never runs; what the game side would report is written into mobile-state.properties as
 * GameStateMonitor writes it, and the prompt is put aside (hidden, not answered) as it would be
 * once the game had started.
 */
@RunWith(RobolectricTestRunner.class)
public class GameControlsTest {
    /**
     * Set by startGame; tests that never call it, such as registeringAViewAgainKeepsItOnScreen,
     * leave it null, which the teardown checks.
     */
    private Device device;
    /**
     * The app's files directory, where the state, command and camera property files are read and
     * written.
     */
    private File files;
    /**
     * Volatile because the publisher thread reads it while the test thread replaces it in state().
     */
    private volatile String[] published;
    /**
     * Taken once from the app's mobile-ui-commands.properties and copied into every published
     * state.
     */
    private String session;
    /**
     * Created by the first state() call of a test and stopped in endGameProcess.
     */
    private Thread publisher;

    /** Closing every screen ends the game and its process, so the next test starts in a fresh one. */
    @After public void endGameProcess() throws Exception {
        // The thread is interrupted and joined before the app ends, so it cannot write one more
        // state file while the next test is setting up.
        if (publisher != null) { publisher.interrupt(); publisher.join(); }
        if (device != null) device.endApp();
        ShadowJavaRunner.reset();
        PojavCalls.clear();
    }

    /**
     * The same screen swaps control sets with the published scene. COMBAT shows the stick, the
     * fire hint and the combat buttons. CAMPAIGN in MAP mode drops the stick and the ship button
     * and shows quick save. TITLE turns each scene.N entry into a button with its label.
     */
    @Test public void controlsFollowTheScene() throws Exception {
        startGame("tap 启动游戏");
        state(combat());
        assertTrue(shown("移动摇杆：向上前进，向下后退，左右横移"));
        assertTrue(shown("开火：按住开火，拖动调整朝向"));
        assertTrue(device.texts().containsAll(List.of("武器组 1", "自动瞄准", "自由视角", "下一艘", "居中镜头", "镜头回正")));
        state("scene", "CAMPAIGN", "gesture.mode", "MAP", "map.available", "true", "map.token", "m1");
        assertFalse(shown("移动摇杆：向上前进，向下后退，左右横移"));
        assertFalse(device.texts().contains("下一艘"));
        assertTrue(device.texts().contains("快存 F5"));
        // Entries are indexed from 0 up to scene.count minus 1, each with an id, label and enabled
        // flag.
        state("scene", "TITLE", "scene.token", "t1", "scene.count", "2", "scene.0.id", "a0", "scene.0.label", "新游戏",
                "scene.0.enabled", "true", "scene.1.id", "a1", "scene.1.label", "载入游戏", "scene.1.enabled", "true");
        assertTrue(device.texts().containsAll(List.of("新游戏", "载入游戏")));
        assertFalse(device.texts().contains("武器组 1"));
    }

    /**
     * Started with the port.basicTouch=false flag, so combat publishes no touch controls.
     */
    @Test public void basicTouchOffHidesTheControls() throws Exception {
        startGame("start MainActivity port.basicTouch=false");
        state(combat());
        assertFalse(shown("移动摇杆：向上前进，向下后退，左右横移"));
        assertFalse(device.texts().contains("自动瞄准"));
        // The menu handle stays so the launcher and ESC remain reachable.
        assertTrue(shown("展开控制菜单"));
    }

    @Test public void surfaceTapHoldAndDrag() throws Exception {
        startGame("tap 启动游戏");
        // The surface centre is used as the touch point, so positions arrive as 0.5 of width and
        // height.
        String centre = point(find(SurfaceView.class));
        PojavCalls.clear();
        device.act("tap " + centre);
        assertEquals(List.of("GLFW.sendMouseEvent 0 1 0", "GLFW.sendMouseEvent 0 0 0"), PojavCalls.of("GLFW.sendMouseEvent"));
        assertEquals("GLFW.sendMousePos 0.5 0.5", last("GLFW.sendMousePos"));

        PojavCalls.clear();
        // A hold in place for 800 ms reports button 1, where the quick tap above reported button
        // 0.
        device.act("drag " + centre + " 0 0 800");
        assertEquals(List.of("GLFW.sendMouseEvent 1 1 0", "GLFW.sendMouseEvent 1 0 0"), PojavCalls.of("GLFW.sendMouseEvent"));

        PojavCalls.clear();
        // A 240 px move to the right keeps button 0 and moves the cursor x from 0.5 to a value
        // starting 0.6.
        device.act("drag " + centre + " 240 0");
        assertEquals(List.of("GLFW.sendMouseEvent 0 1 0", "GLFW.sendMouseEvent 0 0 0"), PojavCalls.of("GLFW.sendMouseEvent"));
        assertTrue(last("GLFW.sendMousePos").startsWith("GLFW.sendMousePos 0.6"));

        // In the inventory, outside any scroll region, a drag turns the wheel and presses nothing.
        state("scene", "CAMPAIGN", "gesture.mode", "INVENTORY", "gesture.token", "g1");
        PojavCalls.clear();
        device.act("drag " + centre + " 0 240");
        assertEquals(List.of(), PojavCalls.of("GLFW.sendMouseEvent"));
        // The scroll shows up in the command file under the gesture token it answers. A downward
        // drag must give a positive scroll.
        assertTrue(Double.parseDouble(await("mobile-ui-commands.properties", "gesture.token", "g1").getProperty("gesture.scroll")) > 0);
    }

    @Test public void combatTouchWritesCameraCommands() throws Exception {
        startGame("tap 启动游戏");
        state(combat());
        // The pinch comes first so that zoomSmooth is already non-zero when the stick is read
        // below.
        device.act("pinch " + point(find(SurfaceView.class)) + " 200");

        // Held 300 px right, the stick writes full speed; lifted, none.
        Properties camera = during("drag 移动摇杆：向上前进，向下后退，左右横移 300 0 1000", "moveX", "1.0");
        assertTrue(Double.parseDouble(camera.getProperty("zoomSmooth")) > 0);
        assertEquals("ship-7", camera.getProperty("pilotShipId"));
        assertEquals("0.0", camera.getProperty("moveY"));
        await("mobile-camera.properties", "moveX", "0.0");

        assertNotNull(during("drag 自由视角 0 60 300", "freeLook", "true"));
        device.act("tap 下一艘");
        device.act("tap 自动瞄准");
        device.act("tap 镜头回正");
        // cameraAutoReturn turns false only after the last tap, 镜头回正, so once it is seen the
        // earlier taps' values are already in the same file.
        camera = await("mobile-camera.properties", "cameraAutoReturn", "false");
        assertEquals("1", camera.getProperty("watchNext"));
        assertEquals("true", camera.getProperty("autoAim"));
        assertEquals("ship-7", camera.getProperty("autoAimShipId"));
        assertEquals("1", camera.getProperty("freeLookGesture"));
        assertEquals("1", camera.getProperty("cameraRecenter"));
    }

    @Test public void buttonsWriteUiCommands() throws Exception {
        // Each state carries its own token (t1, v1, k1, n1, c1), and each tap queues one command
        // under it. The final list keeps tap order.
        startGame("tap 启动游戏");
        state("scene", "TITLE", "scene.token", "t1", "scene.count", "1", "scene.0.id", "a0", "scene.0.label", "新游戏", "scene.0.enabled", "true");
        device.act("tap 新游戏");
        String[] speed = {"speed.available", "true", "speed.canUp", "true", "speed.token", "v1"};
        state(concat(combat(), speed));
        device.act("tap 加速");
        String centre = point(find(SurfaceView.class));
        // A plain surface tap in combat queues a target lock on the pilot ship, with the
        // normalised point 0.5,0.5.
        device.act("tap " + centre);
        state(concat(combat(), "interface", "true", "tactical", "true", "tactical.view", "true",
                "tactical.autopilot.available", "true", "tactical.autopilot.token", "k1"));
        device.act("tap 自动驾驶");
        state("scene", "CAMPAIGN", "scene.context", "NAVIGATION", "gesture.mode", "CAMPAIGN", "nav.available", "true",
                "nav.token", "n1", "nav.resumeEnabled", "true", "nav.stopEnabled", "true");
        device.act("tap 停止航行");
        String[] cargo = {"scene", "CAMPAIGN", "gesture.mode", "INVENTORY", "cargo.available", "true", "cargo.token", "c1",
                "cargo.count", "1", "cargo.0.left", "0.4", "cargo.0.top", "0.4", "cargo.0.right", "0.6", "cargo.0.bottom", "0.6"};
        state(cargo);
        device.act("tap 拆分");
        device.act("tap " + centre);
        // Gives the app time to write the queue before it is read.
        device.waitFor(300);
        assertEquals(List.of("scene|t1|a0|", "speed|v1|speedUp|", "target|battle-1|lock|ship-7,0.5,0.5",
                "tactical|k1|autopilot|true", "navigation|n1|cancel|", "cargo|c1|select|0.5,0.5"), commands());
    }

    /**
     * 载入游戏 is published as disabled. Its button still takes the tap but queues nothing, and the
     * tap does not reach the game.
     */
    @Test public void unavailableActionTakesTheTap() throws Exception {
        startGame("tap 启动游戏");
        state("scene", "TITLE", "scene.token", "t1", "scene.count", "2", "scene.0.id", "a0", "scene.0.label", "新游戏",
                "scene.0.enabled", "true", "scene.1.id", "a1", "scene.1.label", "载入游戏", "scene.1.enabled", "false");
        device.act("tap 载入游戏");
        device.waitFor(300);
        assertEquals(List.of(), commands());
    }

    @Test public void pinnedControlLeavesItsDefaultSizeBehind() throws Exception {
        startGame("tap 启动游戏");
        state(combat());
        View next = view("下一艘");
        // The button's grandparent is the tool column that a placeholder is later looked for in.
        ViewGroup tools = (ViewGroup) next.getParent().getParent();
        // The default size: as laid out, never under 32 dp.
        int least = Math.round(32 * next.getResources().getDisplayMetrics().density);
        List<Integer> size = List.of(Math.max(least, next.getWidth()), Math.max(least, next.getHeight()));
        // Only the y centres of the two buttons below are kept, since pinning must not shift them
        // up the column.
        float centre = centre(view("居中镜头"))[1], back = centre(view("镜头回正"))[1];
        device.act("tap 展开控制菜单");
        device.act("tap 编辑布局");
        device.act("tap 下一艘");
        device.act("tap 始终置顶");
        device.act("tap 应用");
        device.act("tap 保存");
        // The controls below it keep their heights in the column.
        assertEquals(centre, centre(view("居中镜头"))[1], 0);
        assertEquals(back, centre(view("镜头回正"))[1], 0);
        View marker = null;
        // The last Space child of the column is taken as the placeholder left behind by the pinned
        // button.
        for (int i = 0; i < tools.getChildCount(); i++) if (tools.getChildAt(i) instanceof Space) marker = tools.getChildAt(i);
        assertEquals(size, List.of(marker.getWidth(), marker.getHeight()));
    }

    @Test public void registeringAViewAgainKeepsItOnScreen() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        FrameLayout host = new FrameLayout(activity);
        LinearLayout bar = new LinearLayout(activity);
        Button view = new Button(activity);
        bar.addView(view);
        host.addView(bar);
        activity.setContentView(host);
        // A minimal environment: the safe area is the whole host, the scene is AUTO and the
        // callbacks do nothing. No device or game is needed.
        EditableControls controls = new EditableControls(activity, host, new CustomButtonInput((code, down) -> { }, null), new EditableControls.Environment() {
            @Override public CompactOverlayLayout.Rect safe() { return new CompactOverlayLayout.Rect(0, 0, host.getWidth(), host.getHeight()); }
            @Override public String scene() { return "AUTO"; }
            @Override public void changed() { }
            @Override public void resetInput() { }
        });
        controls.register("a", "A", view, 0, false, false, () -> true);
        // The second registration uses the same id and view. The view must stay attached, with bar
        // still its parent's parent.
        controls.register("a", "A", view, 0, false, false, () -> true);
        assertTrue(view.isAttachedToWindow());
        assertEquals(bar, view.getParent().getParent());
    }

    /**
     * Edits and saves a layout, then checks the stored preference, restarts the game screen and
     * checks that the layout and the added key button are applied. Finally it checks that the
     * first back closes the editor without sending keys, and the second back reaches the game.
     */
    @Test public void layoutEditorSavesAndBackLeavesItFirst() throws Exception {
        startGame("tap 编辑游戏控件");
        state(combat());
        assertTrue(device.texts().contains("编辑游戏控件：拖动移动，点按调整"));
        // Drags the button 1200 px left, which must store it as placed with x below 0.6.
        device.act("drag 下一艘 -1200 300");
        device.act("tap 自动瞄准");
        ((SeekBar) after(device.dialogs().get(device.dialogs().size() - 1).getWindow().getDecorView(), "大小 · 100%")).setProgress(150);
        device.act("tap 隐藏该控件（可从列表找回）");
        device.act("tap 应用");
        device.act("tap 添加按键");
        device.act("type 1 护盾");
        device.act("tap Q");
        device.act("tap 添加");
        device.act("tap 保存");
        assertFalse(device.texts().contains("编辑游戏控件：拖动移动，点按调整"));
        // The whole layout is one string under ControlLayoutSpec.PREFERENCE, and decode maps it by
        // control id.
        String layout = device.activity().getSharedPreferences("mobile_ui", Context.MODE_PRIVATE).getString(ControlLayoutSpec.PREFERENCE, "");
        ControlLayoutSpec moved = ControlLayoutSpec.decode(layout).get("combat_next_ship");
        assertTrue(moved.placed && moved.x < 0.6f);
        ControlLayoutSpec hidden = ControlLayoutSpec.decode(layout).get("combat_auto_aim");
        assertTrue(hidden.hidden);
        assertEquals(200, hidden.scale);
        assertFalse(device.texts().contains("自动瞄准"));

        // The next start of the game screen applies the stored layout and key button.
        device.act("start MainActivity");
        surfaceUp();
        state(combat());
        assertFalse(device.texts().contains("自动瞄准"));
        PojavCalls.clear();
        device.act("tap 护盾");
        device.waitFor(200);
        // The button added with key Q sends code 81 down, then up.
        assertEquals(List.of("GLFW.sendKeyEvent 81 1 0", "GLFW.sendKeyEvent 81 0 0"), PojavCalls.of("GLFW.sendKeyEvent"));

        device.act("tap 展开控制菜单");
        device.act("tap 编辑布局");
        assertTrue(device.texts().contains("编辑游戏控件：拖动移动，点按调整"));
        PojavCalls.clear();
        device.act("back");
        assertFalse(device.texts().contains("编辑游戏控件：拖动移动，点按调整"));
        assertEquals(List.of(), PojavCalls.of("GLFW.sendKeyEvent"));
        device.act("back");
        // Only the second back reaches the game, as key 256 down and up.
        assertEquals(List.of("GLFW.sendKeyEvent 256 1 0", "GLFW.sendKeyEvent 256 0 0"), PojavCalls.of("GLFW.sendKeyEvent"));
    }

    @Test public void focusedGameFieldOpensTheInputDialog() throws Exception {
        startGame("tap 启动游戏");
        // An active text field in the state opens the input dialog. Its submit is queued with the
        // field's token.
        state("scene", "CAMPAIGN", "text.active", "true", "text.token", "f1", "text.identity", "name", "text.value", "");
        assertTrue(device.texts().contains("输入文字"));
        device.act("type 1 旗舰一号");
        device.act("tap 确定");
        device.waitFor(300);
        assertEquals(List.of("text|f1|submit|旗舰一号"), commands());
    }

    @Test public void hardwareKeyboardAndMouseGoToGlfw() throws Exception {
        // The "keyboard" action comes before the game starts, so the screen starts with touch
        // controls off and shows the toast.
        startGame("keyboard", "tap 启动游戏");
        state(combat());
        assertFalse(shown("移动摇杆：向上前进，向下后退，左右横移"));
        assertFalse(device.texts().contains("自动瞄准"));
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("检测到键盘 / 鼠标"));
        PojavCalls.clear();
        device.act("key KEYCODE_W");
        device.act("click " + point(find(SurfaceView.class)));
        // A hardware key is forwarded raw with its down and up. The mouse click maps to button 0
        // at the surface centre, as a touch tap does.
        assertEquals(List.of("GLFW.sendRawKeyEvent 51 1 0 119", "GLFW.sendRawKeyEvent 51 0 0 119"), PojavCalls.of("GLFW.sendRawKeyEvent"));
        assertEquals(List.of("GLFW.sendMouseEvent 0 1 0", "GLFW.sendMouseEvent 0 0 0"), PojavCalls.of("GLFW.sendMouseEvent"));
        assertEquals("GLFW.sendMousePos 0.5 0.5", last("GLFW.sendMousePos"));
    }

    // ---- the device, the game and its files

    /** Imports the stand-in game with the app's own import, then starts the game screen with actions. */
    private void startGame(String... actions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        files = app.getFilesDir();
        // Imports with the app's own import code into the app's storage.
        StandInGame.importGame(app);
        device = Device.start();
        for (String action : actions) device.act(action);
        assertTrue(device.activity() instanceof MainActivity);
        surfaceUp();
    }

    /** The phone creates the SurfaceView's surface once it is on screen; then the licence prompt is put aside. */
    private void surfaceUp() {
        // MainActivity shows the surface once its files are prepared.
        for (int tries = 0; tries < 300 && find(device.activity().getWindow().getDecorView(), SurfaceView.class) == null; tries++) device.waitFor(100);
        device.settle();
        putPromptAside();
    }

    /** Waits for the licence prompt of the waiting child JVM and hides it; the game window has focus again. */
    private void putPromptAside() {
        // Same 300 × 100 ms cap. The dialog is hidden, not dismissed, so the child JVM keeps
        // waiting at the prompt.
        for (int tries = 0; tries < 300 && device.dialogs().stream().noneMatch(d -> hasText(d, "正版认证")); tries++) device.waitFor(100);
        for (Dialog dialog : device.dialogs()) if (hasText(dialog, "正版认证")) dialog.hide();
        device.settle();
    }

    /**
     * Alternating key, value entries, as state() takes them.
     */
    private static String[] combat() {
        return new String[] {"combat", "true", "pilot", "true", "interface", "false", "battleId", "battle-1", "pilotShipId", "ship-7",
                "weaponMask", "3", "selectedGroup", "0", "scene", "COMBAT", "gesture.mode", "PILOT"};
    }

    private static String[] concat(String[] first, String... more) {
        List<String> all = new ArrayList<>(List.of(first));
        Collections.addAll(all, more);
        return all.toArray(new String[0]);
    }

    /**
     * Publishes game-side state as GameStateMonitor does (its defaults, GameUiBridge's sample, the
     * session, the time; written to a temp file and moved over, renewed every half second), then
     * lets the app read it.
     */
    private void state(String... pairs) throws IOException {
        // Stored first, so the publisher thread's next round repeats these pairs and not the ones
        // from before.
        published = pairs;
        publish(pairs);
        // Only one publisher per test; later calls just swap published.
        if (publisher == null) {
            publisher = new Thread(() -> {
                try {
                    while (!Thread.interrupted()) { Thread.sleep(500); publish(published); }
                } catch (InterruptedException | IOException stopped) { }
            }, "Game state stand-in");
            // A daemon thread, so a test that fails before teardown cannot keep the JVM alive.
            publisher.setDaemon(true);
            publisher.start();
        }
        // 600 ms is longer than one 500 ms publish period, giving the app time to read the new
        // state.
        device.waitFor(600);
    }

    /**
     * Synchronized because the test thread and the publisher both write through the same temp
     * file.
     */
    private synchronized void publish(String... pairs) throws IOException {
        Properties p = new Properties();
        // Defaults are set first and the given pairs override them; e.g. combat() turns interface
        // from true to false.
        String[] defaults = {"known", "true", "combat", "false", "battleId", "", "pilot", "false", "pilotShipId", "", "autopilot", "false",
                "interface", "true", "tactical", "false", "weaponMask", "0", "selectedGroup", "-1", "version", "1", "ui.ack", "0"};
        for (int i = 0; i < defaults.length; i += 2) p.setProperty(defaults[i], defaults[i + 1]);
        for (int i = 0; i < pairs.length; i += 2) p.setProperty(pairs[i], pairs[i + 1]);
        long now = System.currentTimeMillis();
        p.setProperty("ui.time", Long.toString(now));
        // The session is read from the app's command file the first time only and reused after
        // that.
        if (session == null) session = read("mobile-ui-commands.properties").getProperty("session");
        p.setProperty("session", session);
        p.setProperty("time", Long.toString(now));
        File file = new File(files, "mobile-state.properties"), temp = new File(files, "mobile-state.properties.tmp");
        try (OutputStream out = new FileOutputStream(temp)) { p.store(out, "Ixnedex port UI state v1"); }
        // The state is written to a temp file and then moved over, so the app never reads a
        // half-written file.
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private Properties read(String name) throws IOException {
        Properties p = new Properties();
        File file = new File(files, name);
        // A missing file gives empty Properties rather than an error.
        if (file.isFile()) try (InputStream in = new FileInputStream(file)) { p.load(in); }
        return p;
    }

    /**
     * Polls up to 100 times, 20 ms apart, and returns the first read where key equals value.
     * Otherwise it fails with the last content read.
     */
    private Properties await(String name, String key, String value) throws IOException {
        for (int tries = 0; tries < 100; tries++) {
            Properties p = read(name);
            if (value.equals(p.getProperty(key))) return p;
            device.waitFor(20);
        }
        throw new AssertionError(name + " never had " + key + "=" + value + ": " + read(name));
    }

    /** Performs action, reading mobile-camera.properties meanwhile: the first read where key had value, or null. */
    private Properties during(String action, String key, String value) throws InterruptedException {
        AtomicReference<Properties> seen = new AtomicReference<>();
        Thread reader = new Thread(() -> {
            try {
                while (seen.get() == null && !Thread.interrupted()) {
                    Properties p = read("mobile-camera.properties");
                    if (value.equals(p.getProperty(key))) seen.set(p);
                    Thread.sleep(10);
                }
            } catch (InterruptedException | IOException stopped) { }
        }, "Camera file reader");
        reader.start();
        device.act(action);
        // Stops polling once the action has returned. Whatever was seen by then is returned.
        reader.interrupt();
        reader.join();
        return seen.get();
    }

    /** The queued UI commands as type|token|action|value. */
    private List<String> commands() throws IOException {
        Properties p = read("mobile-ui-commands.properties");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < Integer.parseInt(p.getProperty("count", "0")); i++) {
            String q = "q." + i + ".";
            out.add(p.getProperty(q + "type") + "|" + p.getProperty(q + "token") + "|" + p.getProperty(q + "action") + "|" + p.getProperty(q + "value"));
        }
        return out;
    }

    // ---- touches and views

    private static float[] centre(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    /** The view's centre as the device's x,y target (the game window fills the screen). */
    private static String point(View view) {
        float[] centre = centre(view);
        return Math.round(centre[0]) + "," + Math.round(centre[1]);
    }

    /**
     * Fails with the current screen dump when no view of the type exists.
     */
    private <T extends View> T find(Class<T> type) {
        T found = find(device.activity().getWindow().getDecorView(), type);
        assertNotNull(type.getSimpleName() + " on\n" + device.screen(), found);
        return found;
    }

    /**
     * Depth-first search that returns the first match in child order, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** The shown view with this text or description, or null. */
    private static View labelled(View view, String label) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        if (label.equals(String.valueOf(view.getContentDescription()))) return view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = labelled(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    private View view(String label) {
        View found = labelled(device.activity().getWindow().getDecorView(), label);
        assertNotNull(label, found);
        return found;
    }

    private boolean shown(String label) {
        return labelled(device.activity().getWindow().getDecorView(), label) != null;
    }

    /** The view right after the one labelled label in the same parent. */
    private static View after(View root, String label) {
        View found = labelled(root, label);
        assertNotNull(label, found);
        ViewGroup parent = (ViewGroup) found.getParent();
        return parent.getChildAt(parent.indexOfChild(found) + 1);
    }

    private static boolean hasText(Dialog dialog, String text) {
        return labelled(dialog.getWindow().getDecorView(), text) != null;
    }

    /**
     * Fails if no call with this prefix was recorded.
     */
    private static String last(String prefix) {
        List<String> calls = PojavCalls.of(prefix);
        assertFalse(prefix, calls.isEmpty());
        return calls.get(calls.size() - 1);
    }

}
