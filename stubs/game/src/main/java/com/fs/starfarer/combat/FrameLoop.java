// Stand-in for the game's headless combat frame loop, on the thread that calls run(). It builds
// a combat scene, loads the plugins named in core data/config/settings.json "plugins", and each
// frame runs the tasks handed to runOnFrame, then, in combat, calls processInputPreCoreControls,
// moves the ships and calls advance, then calls the frame hooks the Android renderer calls
// (RuntimeFrameBridge.framePresented/afterDisplayUpdate and GameUiBridge.tick, when on the class
// path) and waits for the settings' fps. It also holds the campaign (state and sector); show()
// switches the current scene between combat and campaign.
// After processInputPreCoreControls it takes the game's target key (R) from LWJGL's keyboard.
// Only the stand-in main class starts it after the licence check; tests call it directly.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.input.InputEventAPI;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.combat.ai.OO0O;
import com.fs.starfarer.settings.StarfarerSettings;
import com.fs.state.AppDriver;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

public final class FrameLoop {
    private final StarfarerSettings settings;
    private final CombatState state;
    private final CombatEngine engine;
    private final CampaignState campaign;
    private final Sector sector;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile GameState scene = GameState.COMBAT;
    private final List<BaseEveryFrameCombatPlugin> plugins = new ArrayList<>();
    private final List<Method> hooks = new ArrayList<>();
    private final int fps;
    private volatile boolean running = true;
    private volatile long frames;

    public FrameLoop(File core) throws IOException, ReflectiveOperationException {
        String json = new String(Files.readAllBytes(new File(core, "data/config/settings.json").toPath()), StandardCharsets.UTF_8);
        settings = new StarfarerSettings(json, System.getProperty("startRes", "1280x768"));
        fps = Math.max(1, (int) settings.getFloat("fps"));
        state = new CombatState(settings.getScreenWidth(), settings.getScreenHeight());
        campaign = new CampaignState(settings.getScreenWidth(), settings.getScreenHeight());
        sector = new Sector(campaign);
        engine = new CombatEngine(state, new Viewport(settings.getScreenWidth(), settings.getScreenHeight()));
        Ship player = new Ship(0, false, 0f, 0f, 90f, 100f, new WeaponGroup("pulse laser", "pulse laser"), new WeaponGroup());
        engine.addShip(player);
        engine.addShip(new Ship(0, false, -600f, -200f, 90f, 80f, new WeaponGroup("railgun")));
        engine.addShip(new Ship(1, false, 200f, 1500f, 270f, 120f, new WeaponGroup("autocannon")));
        engine.addShip(new Ship(1, true, -200f, 1300f, 270f, 20f));
        state.playerShip = player;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (Map.Entry<String, String> entry : settings.getPlugins().entrySet()) {
            Object plugin = Class.forName(entry.getValue(), true, loader).getConstructor().newInstance();
            if (plugin instanceof BaseEveryFrameCombatPlugin) plugins.add((BaseEveryFrameCombatPlugin) plugin);
        }
        hook(loader, "org.ixnedex.port.RuntimeFrameBridge", "framePresented");
        hook(loader, "org.ixnedex.port.RuntimeFrameBridge", "afterDisplayUpdate");
        hook(loader, "org.ixnedex.port.GameUiBridge", "tick");
    }

    private void hook(ClassLoader loader, String type, String name) {
        try {
            hooks.add(Class.forName(type, true, loader).getMethod(name));
        } catch (ReflectiveOperationException absent) {
            // Not on the class path: the desktop game has no such hook.
        }
    }

    public CombatEngine getEngine() {
        return engine;
    }

    public CampaignState getCampaign() {
        return campaign;
    }

    /** Runs the task on the frame thread at the start of a coming frame. */
    public void runOnFrame(Runnable task) {
        tasks.add(task);
    }

    /** Switches the current scene (COMBAT or CAMPAIGN) at the start of a coming frame. */
    public void show(GameState next) {
        runOnFrame(() -> enter(next));
    }

    private void enter(GameState next) {
        scene = next;
        Global.setCurrentState(next);
        AppDriver.getInstance().setCurrentState(next == GameState.CAMPAIGN ? campaign : state);
    }

    public long getFrames() {
        return frames;
    }

    public void stop() {
        running = false;
    }

    /** Runs frames on a new thread until stop(), as a try or test behind the licence check does. */
    public Thread start() {
        Thread thread = new Thread(() -> {
            try {
                run();
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, "Frame loop");
        thread.start();
        return thread;
    }

    /** The target key: the ship under the mouse target (within its collision radius), or none, becomes the player ship's target. */
    private void target() {
        Ship player = (Ship) engine.getPlayerShip();
        // The stand-in display is the screen's size, so a cursor pixel is a screen unit.
        player.getMouseTarget().set(engine.getViewport().convertScreenXToWorldX(Mouse.getX()), engine.getViewport().convertScreenYToWorldY(Mouse.getY()));
        player.shipTarget = OO0O.inside(player, true, player.getMouseTarget());
    }

    /** Runs frames on this thread until stop(). */
    public void run() throws ReflectiveOperationException, InterruptedException {
        Global.setSettings(settings);
        Global.setCombatEngine(engine);
        Global.setSector(sector);
        enter(GameState.COMBAT);
        for (BaseEveryFrameCombatPlugin plugin : plugins) plugin.init(engine);
        long period = 1_000_000_000L / fps;
        long next = System.nanoTime();
        float amount = 1f / fps;
        List<InputEventAPI> events = Collections.emptyList();
        while (running) {
            for (Runnable task = tasks.poll(); task != null; task = tasks.poll()) task.run();
            if (scene == GameState.COMBAT) {
                for (BaseEveryFrameCombatPlugin plugin : plugins) plugin.processInputPreCoreControls(amount, events);
                while (Keyboard.isCreated() && Keyboard.next()) if (Keyboard.getEventKey() == Keyboard.KEY_R && Keyboard.getEventKeyState()) target();
                engine.advance(amount);
                for (BaseEveryFrameCombatPlugin plugin : plugins) plugin.advance(amount, events);
            }
            for (Method hook : hooks) {
                try {
                    hook.invoke(null);
                } catch (InvocationTargetException failure) {
                    throw new IllegalStateException(hook.getName(), failure.getCause());
                }
            }
            frames++;
            next = Math.max(next + period, System.nanoTime());
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }
}
