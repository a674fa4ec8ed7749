/*
 * Checks two bridges after Bootstrap's direct start: the game-state monitor that writes the state
 * file, and the frame bridge that writes performance samples and follows a frame-rate control
 * file. Class setup points each bridge at a temp file through system properties, leaves a
 * minute-old control in place, runs Bootstrap, which leaves no combat engine, and then runs the
 * frame loop with an unchanged settings.json. The tests only poll the bridges' files, so they rely
 * on that order: control written before Bootstrap, loop started last.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.combat.FrameLoop;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Bootstrap's direct start starts the bridges; the stand-in game's own licence check then refuses to
 * go on, so the test begins behind it by running the stand-in's frame loop directly.
 */
public class BehindTheLicenceCheckTest {
	@ClassRule
	public static final TemporaryFolder temp = new TemporaryFolder();
	/**
	 * Cleared after the class, including the start keys and launchDirect that this class never
	 * sets itself, so later test classes begin without them.
	 */
	private static final String[] PROPERTIES = {"ixnedex.port.session", "ixnedex.port.state", "ixnedex.port.performance",
			"ixnedex.port.runtimeControl", "ixnedex.port.fps", "startRes", "startFS", "startSound", "launchDirect"};
	private static File state, performance, control;
	private static FrameLoop loop;
	private static Thread thread;

	@BeforeClass
	public static void startBehindTheCheck() throws Throwable {
		state = new File(temp.getRoot(), "mobile-state.properties");
		performance = new File(temp.getRoot(), "runtime-performance.properties");
		control = new File(temp.getRoot(), "runtime-control.properties");
		System.setProperty("ixnedex.port.session", "s1");
		System.setProperty("ixnedex.port.state", state.getPath());
		System.setProperty("ixnedex.port.performance", performance.getPath());
		System.setProperty("ixnedex.port.runtimeControl", control.getPath());
		// The configured ceiling of 60 is what the performance file should report while no valid
		// control applies.
		System.setProperty("ixnedex.port.fps", "60");
		// A stale control, issued a minute ago, is there from the start.
		writeControl(1, System.currentTimeMillis() - 60_000L);
		Bootstrap.main(new String[0]);
		assertNull("the game started without a licence", Global.getCombatEngine());

		File core = temp.newFolder("core");
		File settings = new File(core, "data/config/settings.json");
		settings.getParentFile().mkdirs();
		// Copied unchanged: no plugin entry is added here.
		Files.copy(new File("../stubs/game/src/game/core/data/config/settings.json").toPath(), settings.toPath());
		loop = new FrameLoop(core);
		thread = loop.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		loop.stop();
		thread.join(5000L);
		for (String key : PROPERTIES) System.clearProperty(key);
	}

	private static void writeControl(long sequence, long timestamp) throws Exception {
		Properties values = new Properties();
		values.setProperty("session", "s1");
		values.setProperty("sequence", Long.toString(sequence));
		values.setProperty("timestamp", Long.toString(timestamp));
		values.setProperty("fps", "30");
		values.setProperty("thermal_fps", "30");
		values.setProperty("reason", "thermal");
		File next = new File(control.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(next)) {
			values.store(out, null);
		}
		// The atomic move keeps the bridge from reading a half-written control file.
		Files.move(next.toPath(), control.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/**
	 * Reloads the file every 50 ms, skipping it while it does not exist yet, and returns the first
	 * contents that pass; fails after 30 s.
	 */
	private static Properties await(File file, Predicate<Properties> condition) throws Exception {
		long end = System.currentTimeMillis() + 30_000L;
		while (true) {
			Properties values = new Properties();
			if (file.isFile()) {
				try (FileInputStream in = new FileInputStream(file)) {
					values.load(in);
				}
				if (condition.test(values)) return values;
			}
			assertTrue("timed out: " + values, System.currentTimeMillis() < end);
			Thread.sleep(50L);
		}
	}

	/**
	 * Hex identity hash, the form the state file uses for battleId and pilotShipId.
	 */
	private static String id(Object value) {
		return Integer.toHexString(System.identityHashCode(value));
	}

	@Test
	public void gameStateMonitorPublishesTheCombat() throws Exception {
		Properties values = await(state, v -> "true".equals(v.getProperty("combat")));
		assertEquals("s1", values.getProperty("session"));
		assertEquals(id(loop.getEngine()), values.getProperty("battleId"));
		assertEquals(id(loop.getEngine().getPlayerShip()), values.getProperty("pilotShipId"));
	}

	@Test
	public void runtimeFrameBridgeCountsFramesAndFollowsOnlyAValidCap() throws Exception {
		// Waits for a sample count above zero; parseInt throws if a written file lacks the samples
		// key.
		Properties first = await(performance, v -> Integer.parseInt(v.getProperty("samples")) > 0);
		// The stale control was refused.
		assertEquals("60", first.getProperty("fps_ceiling"));
		assertEquals("configured", first.getProperty("limit_reason"));
		// Sequence 2 stamped now is fresh, so its thermal cap of 30 should replace the ceiling of
		// 60.
		writeControl(2, System.currentTimeMillis());
		await(performance, v -> "30".equals(v.getProperty("fps_ceiling")) && "thermal".equals(v.getProperty("limit_reason")));
		long frames = loop.getFrames();
		Thread.sleep(2000L);
		long paced = loop.getFrames() - frames;
		// At 30 fps, 2 s is 60 frames; the bound allows 4 more for timing slack.
		assertTrue(paced + " frames in 2 s", paced <= 64);
	}
}
