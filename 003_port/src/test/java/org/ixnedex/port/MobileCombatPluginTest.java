/*
 * Drives the combat plugin end to end by running the game's frame loop in-process with a
 * settings.json that registers the plugin, then steering it only through the camera properties
 * file it reads. Each test starts a fresh loop, waits for a few frames, writes a complete command
 * file whose defaults are overridden by key-value pairs, and polls the engine until the viewport
 * or player ship reacts. The camera, session and resolution system properties are set once for the
 * class, and the 1280x768 resolution fixes the pixel numbers the assertions expect. stop must
 * follow each start so the next test gets its own loop.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.combat.CombatState;
import com.fs.starfarer.combat.FrameLoop;
import com.fs.starfarer.combat.Ship;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Runs the stand-in game's frame loop directly (behind the licence check) with the plugin from settings.json. */
public class MobileCombatPluginTest {
    /**
     * One folder for the whole class holds the camera file and the core folder, so every test
     * reads the same settings.json.
     */
    @ClassRule
    public static final TemporaryFolder temp = new TemporaryFolder();
    private static File camera;
    private static File core;
    private FrameLoop loop;
    private Thread thread;
    /**
     * Hex identity hash of the engine, the same form the state file uses for battleId; every
     * written command carries it, which ties the file to the current loop's engine.
     */
    private String battleId;
    /**
     * Per-instance counter: JUnit builds a new instance for each test, so each test's first write
     * carries seq 1 and every later write a higher one.
     */
    private long seq;

    @BeforeClass
    public static void files() throws Exception {
        camera = new File(temp.getRoot(), "mobile-camera.properties");
        core = temp.newFolder("core");
        // The plugin finds its command file through this property; the session must match the
        // file's session key for a command to count, as the stale-or-other-session test shows.
        System.setProperty("ixnedex.port.camera", camera.getPath());
        System.setProperty("ixnedex.port.session", "s1");
        // Fixes the screen at 1280x768, the size the pan, zoom and tap numbers below are worked
        // out against.
        System.setProperty("startRes", "1280x768");
        settingsWithThePlugin(core);
    }

    /** The game's settings.json in core, with the plugin entry inserted as the launcher's MainActivity does. */
    static void settingsWithThePlugin(File core) throws IOException {
        String text = new String(Files.readAllBytes(new File("../stubs/game/src/game/core/data/config/settings.json").toPath()), StandardCharsets.UTF_8);
        // Finds the opening of the plugins object; the new entry goes right after the brace and
        // ends with a comma, so it sits before the existing entries.
        Matcher plugins = Pattern.compile("(\"plugins\"\\s*:\\s*\\{)").matcher(text);
        assertTrue(plugins.find());
        // quoteReplacement keeps any dollar sign or backslash in the text from being read as a
        // group reference.
        text = plugins.replaceFirst(Matcher.quoteReplacement(plugins.group(1) + "\n\t\t\"ixnedexMobileCombat\":\"org.ixnedex.port.MobileCombatPlugin\","));
        File settings = new File(core, "data/config/settings.json");
        settings.getParentFile().mkdirs();
        Files.write(settings.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private void start() throws Exception {
        loop = new FrameLoop(core);
        // Computed before the loop starts so it is ready for the first write.
        battleId = Integer.toHexString(System.identityHashCode(loop.getEngine()));
        thread = loop.start();
        // Waits past two frames so the loop is running before any command file is written.
        await(() -> loop.getFrames() > 2);
    }

    @After
    public void stop() throws Exception {
        loop.stop();
        // Waits at most 5 s for the loop thread to end.
        thread.join(5000);
    }

    private void write(String session, long time, String... pairs) throws Exception {
        Properties values = new Properties();
        values.setProperty("version", "1");
        values.setProperty("session", session);
        values.setProperty("time", Long.toString(time));
        values.setProperty("seq", Long.toString(++seq));
        values.setProperty("generation", "1");
        values.setProperty("zoom", "0");
        values.setProperty("x", "0");
        values.setProperty("y", "0");
        values.setProperty("active", "true");
        values.setProperty("battleId", battleId);
        // Pairs are read as key then value and override the defaults; an odd count throws on the
        // last key.
        for (int i = 0; i < pairs.length; i += 2) values.setProperty(pairs[i], pairs[i + 1]);
        // Writing to a sibling .tmp and moving it over the real file atomically means the polling
        // reader sees either the old file or the complete new one, never a half-written one.
        File next = new File(camera.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            values.store(out, null);
        }
        Files.move(next.toPath(), camera.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private void write(String... pairs) throws Exception {
        // Current session and time, so the command counts as fresh.
        write("s1", System.currentTimeMillis(), pairs);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 10 s.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    @Test
    public void panAndZoomChangeTheViewport() throws Exception {
        start();
        // With the autopilot flying the player ship, the camera is free to pan.
        ((CombatState) loop.getEngine().getCombatUI()).setAutopilot(true);
        ViewportAPI view = loop.getEngine().getViewport();
        // A file of defaults only (zoom 0, pan 0, active) is enough to take control of the
        // viewport.
        write();
        await(view::isExternalControl);
        float x = view.getCenter().x;
        // x=0.25 moves the centre left by a quarter of the 1280-pixel width, 320 pixels.
        write("x", "0.25");
        await(() -> Math.abs(view.getCenter().x - (x - 320f)) < 0.01f);
        // x is repeated because write fills x=0 by default; zoom 1 scales the view by 1/1.12, so
        // the visible width drops from 1280 to about 1142.9.
        write("x", "0.25", "zoom", "1");
        await(() -> view.getViewMult() < 1f);
        assertEquals(1f / 1.12f, view.getViewMult(), 0.001f);
        assertEquals(1280f / 1.12f, view.getVisibleWidth(), 0.1f);
    }

    @Test
    public void pilotStickGivesShipCommands() throws Exception {
        start();
        Ship player = (Ship) loop.getEngine().getPlayerShip();
        // pilotShipId names the ship in the same hex identity-hash form used for battleId.
        String ship = Integer.toHexString(System.identityHashCode(player));
        float y = player.getLocation().y;
        // Stick up while the ship faces up: thrust forward.
        write("pilotShipId", ship, "pilotSeq", "1", "moveY", "-1");
        await(() -> player.getAppliedCommands().contains(ShipCommand.ACCELERATE));
        // World y grows as the ship, facing up, thrusts forward.
        await(() -> player.getLocation().y > y + 1f);
        // Aim to the right: the ship turns clockwise.
        write("pilotShipId", ship, "pilotSeq", "2", "aimX", "1");
        await(() -> player.getAppliedCommands().contains(ShipCommand.TURN_RIGHT));
        // A facing below 89 degrees shows the clockwise turn.
        await(() -> player.getFacing() < 89f);
    }

    @Test
    public void autoAimTurnsTowardTheLockedTarget() throws Exception {
        // Mouse and Keyboard are created before the loop starts because the target tap works
        // through the cursor and the game's target key.
        Mouse.create();
        Keyboard.create();
        start();
        Ship player = (Ship) loop.getEngine().getPlayerShip();
        Ship enemy = (Ship) loop.getEngine().getShips().get(2);
        String ship = Integer.toHexString(System.identityHashCode(player));
        // The enemy comes into view, 300 right of and 200 above the player at the screen's centre,
        // and a target tap there locks it.
        loop.runOnFrame(() -> enemy.getLocation().set(player.getLocation().x + 300f, player.getLocation().y + 200f));
        // The tap runs on the frame thread with the point as fractions of width and of height from
        // the top: (640+300)/1280 and 1 - (384+200)/768, the enemy's spot with the player at the
        // centre.
        loop.runOnFrame(() -> {
            try {
                MobileCombatPlugin.targetTap(battleId, ship, 940f / 1280f, 1f - 584f / 768f);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        await(() -> player.getShipTarget() == enemy);
        // Auto-aim on, no stick input: the ship, facing up, turns clockwise toward the enemy.
        write("autoAim", "true", "autoAimShipId", ship);
        await(() -> player.getAppliedCommands().contains(ShipCommand.TURN_RIGHT));
        await(() -> player.getFacing() < 89f);
    }

    @Test
    public void staleOrOtherSessionFileReleasesTheViewport() throws Exception {
        start();
        ((CombatState) loop.getEngine().getCombatUI()).setAutopilot(true);
        ViewportAPI view = loop.getEngine().getViewport();
        write();
        await(view::isExternalControl);
        // A file time 10 s in the past counts as stale and releases control.
        write("s1", System.currentTimeMillis() - 10_000);
        await(() -> !view.isExternalControl());
        write();
        await(view::isExternalControl);
        // Another session's file is ignored, so the last command ages out and control returns.
        write("other", System.currentTimeMillis());
        // Timed from the ignored write: control must last more than 2 s after the last valid
        // command before it returns.
        long since = System.currentTimeMillis();
        await(() -> !view.isExternalControl());
        assertTrue(System.currentTimeMillis() - since > 2000);
        assertFalse(view.isExternalControl());
    }
}
