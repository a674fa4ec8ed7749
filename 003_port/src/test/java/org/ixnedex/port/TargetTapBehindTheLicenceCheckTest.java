package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.combat.FrameLoop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/**
 * A target tap sent through the app's command file reaches MobileCombatPlugin.targetTap from the
 * game-side UI bridges, which picks the enemy ship under the point and taps the game's target key
 * there. Bootstrap's direct start starts the bridges; the stand-in's licence check refuses to go
 * on, so the test begins behind it by running the stand-in's frame loop directly.
 */
public class TargetTapBehindTheLicenceCheckTest {
    @ClassRule
    public static final TemporaryFolder temp = new TemporaryFolder();
    private static File state;
    private static File ui;
    private static FrameLoop loop;
    private static Thread thread;
    private static long seq;

    @BeforeClass
    public static void startBehindTheCheck() throws Throwable {
        state = new File(temp.getRoot(), "mobile-state.properties");
        ui = new File(temp.getRoot(), "mobile-ui-commands.properties");
        System.setProperty("ixnedex.port.session", "s1");
        System.setProperty("ixnedex.port.state", state.getPath());
        System.setProperty("ixnedex.port.ui", ui.getPath());
        System.setProperty("startRes", "1280x768");
        Bootstrap.main(new String[0]);
        assertNull("the game started without a licence", Global.getCombatEngine());
        File core = temp.newFolder("core");
        MobileCombatPluginTest.settingsWithThePlugin(core);
        Mouse.create();
        Keyboard.create();
        loop = new FrameLoop(core);
        thread = loop.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        loop.stop();
        thread.join(5000L);
        for (String key : new String[] {"ixnedex.port.session", "ixnedex.port.state", "ixnedex.port.ui", "startRes", "startFS", "startSound", "launchDirect"}) {
            System.clearProperty(key);
        }
    }

    private static void send(String battle, String payload) throws Exception {
        send(new Object[] {++seq, battle, payload});
    }

    /** Writes the command file as UiCommandChannel does, one target tap (seq, battle, payload) an entry, and waits until the game has taken the last in. */
    private static void send(Object[]... entries) throws Exception {
        long sequence = (Long) entries[entries.length - 1][0];
        long now = System.currentTimeMillis();
        Properties values = new Properties();
        values.setProperty("version", "1");
        values.setProperty("session", "s1");
        values.setProperty("time", Long.toString(now));
        values.setProperty("active", "true");
        values.setProperty("count", Integer.toString(entries.length));
        for (int i = 0; i < entries.length; i++) {
            values.setProperty("q." + i + ".seq", entries[i][0].toString());
            values.setProperty("q." + i + ".time", Long.toString(now));
            values.setProperty("q." + i + ".type", "target");
            values.setProperty("q." + i + ".token", entries[i][1].toString());
            values.setProperty("q." + i + ".action", "lock");
            values.setProperty("q." + i + ".value", entries[i][2].toString());
        }
        File next = new File(ui.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(next)) {
            values.store(out, null);
        }
        Files.move(next.toPath(), ui.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        long end = System.currentTimeMillis() + 20_000L;
        while (true) {
            Properties published = new Properties();
            if (state.isFile()) {
                try (FileInputStream in = new FileInputStream(state)) {
                    published.load(in);
                }
                if (Long.parseLong(published.getProperty("ui.ack", "0")) >= sequence) return;
            }
            assertTrue("timed out: " + published, System.currentTimeMillis() < end);
            Thread.sleep(50L);
        }
    }

    private static String id(Object value) {
        return Integer.toHexString(System.identityHashCode(value));
    }

    @Test
    public void targetTapPicksTheEnemyShipUnderThePoint() throws Exception {
        ShipAPI player = loop.getEngine().getPlayerShip();
        ShipAPI enemy = loop.getEngine().getShips().get(2);
        boolean[] moved = {false};
        // The enemy comes into view, 300 right of and 200 above the player at the screen's centre.
        loop.runOnFrame(() -> {
            enemy.getLocation().set(player.getLocation().x + 300f, player.getLocation().y + 200f);
            moved[0] = true;
        });
        while (!moved[0]) Thread.sleep(20L);
        String ship = id(player);
        String battle = id(loop.getEngine());
        String onEnemy = ship + "," + (940f / 1280f) + "," + (1f - 584f / 768f);
        // Empty space, another battle's tap and an old sequence tap nothing.
        send(battle, ship + ",0.1,0.1");
        send("0", onEnemy);
        send(new Object[] {seq, battle, onEnemy}, new Object[] {++seq, battle, ship + ",0.1,0.1"});
        assertFalse(Keyboard.next());
        assertNull(player.getShipTarget());

        // The game's frame takes the R key in: the enemy under the cursor becomes the player ship's target.
        send(battle, onEnemy);
        long end = System.currentTimeMillis() + 10_000L;
        while (player.getShipTarget() != enemy) {
            assertTrue("no target", System.currentTimeMillis() < end);
            Thread.sleep(20L);
        }
        assertEquals(939, Mouse.getX());
        assertEquals(583, Mouse.getY());
    }
}
