/*
 * Drives the UI bridges through the command file and reads their results back from the state file,
 * against the campaign and combat scenes run by the frame loop after Bootstrap's direct start.
 * Commands carry a rising sequence and a token taken from the state file; the tests show that a
 * wrong token or an already-used sequence does nothing, then that the right one acts. send waits
 * on ui.ack, so assertions after it see the game's response. continuous carries gesture and scroll
 * keys into later files, and plainScenes resets the scenes before each test.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.combat.CombatState;
import com.fs.starfarer.combat.FrameLoop;
import com.fs.starfarer.ui.W;
import com.fs.starfarer.ui.n;
import com.fs.starfarer.ui.newui.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The bridges act on the stand-in game's scenes through the command file the app writes and
 * publish into the state file. Bootstrap's direct start starts them; the stand-in's licence check
 * refuses to go on, so the test begins behind it by running the stand-in's frame loop directly.
 */
public class BridgesBehindTheLicenceCheckTest {
	@ClassRule
	public static final TemporaryFolder temp = new TemporaryFolder();
	private static final String[] PROPERTIES = {"ixnedex.port.session", "ixnedex.port.state", "ixnedex.port.ui",
			"startRes", "startFS", "startSound", "launchDirect"};
	private static File state, ui;
	private static FrameLoop loop;
	private static Thread thread;
	/**
	 * Scenes are taken before the loop starts so tests can inspect and change them directly.
	 */
	private static CampaignState campaign;
	private static CombatState combat;
	/**
	 * Shared by all tests of the class: sequences keep rising, so an earlier test's ack cannot
	 * satisfy a later wait.
	 */
	private static long seq;
	/**
	 * Keys copied into every command file until the next test; the scroll and zoom tests keep
	 * their gesture state here between commands.
	 */
	private static Properties continuous = new Properties();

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
		File settings = new File(core, "data/config/settings.json");
		settings.getParentFile().mkdirs();
		Files.copy(new File("../stubs/game/src/game/core/data/config/settings.json").toPath(), settings.toPath());
		loop = new FrameLoop(core);
		campaign = loop.getCampaign();
		combat = (CombatState) loop.getEngine().getCombatUI();
		thread = loop.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		loop.stop();
		thread.join(5000L);
		for (String key : PROPERTIES) System.clearProperty(key);
	}

	@Before
	public void plainScenes() throws Exception {
		continuous = new Properties();
		onFrame(() -> {
			campaign.getCore().closeTab();
			campaign.closePicker();
			W.setFocus(null);
			combat.setShowingCommandUI(false);
			combat.setAutopilot(false);
		});
	}

	/**
	 * Runs task on the next frame and blocks until it has run; if task throws, done stays false
	 * and the wait times out.
	 */
	private static void onFrame(Runnable task) throws Exception {
		boolean[] done = {false};
		loop.runOnFrame(() -> {
			task.run();
			done[0] = true;
		});
		await(() -> done[0]);
	}

	private static void show(GameState scene) throws Exception {
		loop.show(scene);
		// The campaign may also be published as DIALOG, as it is once a tab such as Cargo is open.
		await(v -> scene.name().equals(v.getProperty("scene")) || scene == GameState.CAMPAIGN && "DIALOG".equals(v.getProperty("scene")));
	}

	/** Writes the command file as UiCommandChannel does, with the given queue entries (seq, type, token, action, value). */
	private static void write(Object[]... entries) throws Exception {
		Properties values = new Properties();
		// continuous goes in first, so a fixed key of the same name overwrites it.
		values.putAll(continuous);
		long now = System.currentTimeMillis();
		values.setProperty("version", "1");
		values.setProperty("session", "s1");
		values.setProperty("time", Long.toString(now));
		values.setProperty("active", "true");
		values.setProperty("count", Integer.toString(entries.length));
		for (int i = 0; i < entries.length; i++) {
			String[] keys = {"seq", "type", "token", "action", "value"};
			// The five values of an entry map in order to seq, type, token, action and value.
			for (int k = 0; k < keys.length; k++) values.setProperty("q." + i + "." + keys[k], String.valueOf(entries[i][k]));
			// Every entry gets the file's own time.
			values.setProperty("q." + i + ".time", Long.toString(now));
		}
		File next = new File(ui.getPath() + ".tmp");
		try (FileOutputStream out = new FileOutputStream(next)) {
			values.store(out, null);
		}
		// The atomic move keeps the game from reading a half-written command file.
		Files.move(next.toPath(), ui.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	/** Sends one command and waits until the game has taken it in; returns the state then. */
	private static Properties send(String type, String token, String action, String value) throws Exception {
		// Pre-increment makes this sequence exceed every earlier one.
		long sequence = ++seq;
		write(new Object[] {sequence, type, token, action, value});
		// ui.ack holds the highest sequence the game has taken in; a missing key counts as 0.
		return await(v -> Long.parseLong(v.getProperty("ui.ack", "0")) >= sequence);
	}

	/** Replays an old sequence with the given command, then sends a harmless newer one and waits for it. */
	private static void replay(String type, String token, String action, String value) throws Exception {
		long sequence = ++seq;
		// sequence - 1 was already acked, so that entry should be skipped; the none entry gives a
		// newer sequence to wait on, proving the file was read.
		write(new Object[] {sequence - 1, type, token, action, value}, new Object[] {sequence, "none", "", "", ""});
		await(v -> Long.parseLong(v.getProperty("ui.ack", "0")) >= sequence);
	}

	/**
	 * Polls the state file every 50 ms and fails after 20 s.
	 */
	private static Properties await(Predicate<Properties> condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000L;
		while (true) {
			Properties values = new Properties();
			if (state.isFile()) {
				try (FileInputStream in = new FileInputStream(state)) {
					values.load(in);
				}
				if (condition.test(values)) return values;
			}
			assertTrue("timed out: " + values, System.currentTimeMillis() < end);
			Thread.sleep(50L);
		}
	}

	private static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20L);
		}
	}

	/**
	 * Searches the first count entries under prefix for the label; a missing count means none, and
	 * an absent label fails the test.
	 */
	private static String id(Properties values, String prefix, String label) {
		int count = Integer.parseInt(values.getProperty(prefix + "count", "0"));
		for (int i = 0; i < count; i++) {
			if (label.equals(values.getProperty(prefix + i + ".label"))) return values.getProperty(prefix + i + ".id");
		}
		throw new AssertionError(label + " not in " + values);
	}

	@Test
	public void sceneListsTheCampaignButtonsAndPressesTheChosenOne() throws Exception {
		show(GameState.CAMPAIGN);
		// The campaign map publishes the NAVIGATION context with three buttons.
		Properties values = await(v -> "NAVIGATION".equals(v.getProperty("scene.context")) && "3".equals(v.getProperty("scene.count")));
		assertEquals("CAMPAIGN", values.getProperty("scene"));
		assertEquals("true", values.getProperty("scene.0.enabled"));
		String cargo = id(values, "scene.", "Cargo");
		String token = values.getProperty("scene.token");
		n button = campaign.getCore().getButtons().getButtons().get("cargo");
		// Another token or an old sequence is not acted on.
		send("scene", "s0", cargo, "");
		replay("scene", token, cargo, "");
		// Presses are counted on the button itself, so zero confirms both refusals.
		assertEquals(0, button.getPresses());
		assertNull(campaign.getCore().getCurrentTab());

		// With the published token the Cargo button is pressed once, opening the cargo tab, which
		// the state file reports as DIALOG with a MENU context.
		send("scene", token, cargo, "");
		assertEquals(1, button.getPresses());
		values = await(v -> "DIALOG".equals(v.getProperty("scene")));
		assertEquals(L.Tab.CARGO, campaign.getCore().getCurrentTabId());
		assertEquals("MENU", values.getProperty("scene.context"));
	}

	@Test
	public void speedPausesAndStepsCombatAndCampaignAndRestoresOnSceneChange() throws Exception {
		show(GameState.COMBAT);
		Properties values = await(v -> "true".equals(v.getProperty("speed.available")));
		assertEquals("1.0", values.getProperty("speed.value"));
		String token = values.getProperty("speed.token");
		// speed-0 is not the published token, so the combat time multiplier stays 1.
		send("speed", "speed-0", "speedUp", "");
		assertEquals(1f, loop.getEngine().getTimeMult().getModifiedValue(), 0f);
		send("speed", token, "pauseToggle", "");
		assertTrue(loop.getEngine().isPaused());
		await(v -> "true".equals(v.getProperty("speed.paused")));
		send("speed", token, "pauseToggle", "");
		assertFalse(loop.getEngine().isPaused());
		// One speedUp moves combat from 1.0 to 1.5, speedDown takes it back to 1.0, and speedCycle
		// goes from 1.0 to 1.5.
		send("speed", token, "speedUp", "");
		await(v -> "1.5".equals(v.getProperty("speed.value")));
		send("speed", token, "speedDown", "");
		await(v -> "1.0".equals(v.getProperty("speed.value")));
		send("speed", token, "speedCycle", "");
		await(v -> "1.5".equals(v.getProperty("speed.value")));

		// On the campaign map the combat multiplier is released; fast forward steps the campaign.
		show(GameState.CAMPAIGN);
		// The campaign publishes its own speed token, read here before use.
		values = await(v -> "true".equals(v.getProperty("speed.available")) && "1.0".equals(v.getProperty("speed.value")));
		assertEquals(1f, loop.getEngine().getTimeMult().getModifiedValue(), 0f);
		token = values.getProperty("speed.token");
		send("speed", token, "speedUp", "");
		// Two speedUp steps take the campaign from 1.0 to 3.0, which turns fast forward on with
		// campaignSpeedupMult set to 3.
		send("speed", token, "speedUp", "");
		await(v -> "3.0".equals(v.getProperty("speed.value")));
		assertTrue(campaign.isFastForward());
		assertEquals(3f, Global.getSettings().getFloat("campaignSpeedupMult"), 0f);
		send("speed", token, "pauseToggle", "");
		assertTrue(Global.getSector().isPaused());
		// The second toggle unpauses the sector before the scene changes.
		send("speed", token, "pauseToggle", "");

		show(GameState.COMBAT);
		// Leaving the campaign ends fast forward and puts campaignSpeedupMult back to 2.
		await(v -> "true".equals(v.getProperty("speed.available")));
		assertFalse(campaign.isFastForward());
		assertEquals(2f, Global.getSettings().getFloat("campaignSpeedupMult"), 0f);
	}

	@Test
	public void tacticalAutopilotTurnsOnAndOff() throws Exception {
		show(GameState.COMBAT);
		// Showing the command UI gives the TACTICAL context in which autopilot is offered.
		onFrame(() -> combat.setShowingCommandUI(true));
		Properties values = await(v -> "true".equals(v.getProperty("tactical.autopilot.available")));
		assertEquals("TACTICAL", values.getProperty("scene.context"));
		String token = values.getProperty("tactical.autopilot.token");
		// A wrong token and then a replayed sequence must both leave autopilot off.
		send("tactical", "tactical-0", "autopilot", "true");
		replay("tactical", token, "autopilot", "true");
		assertFalse(combat.isAutopilotOn());
		send("tactical", token, "autopilot", "true");
		assertTrue(combat.isAutopilotOn());
		// Each token is used once.
		values = await(v -> !token.equals(v.getProperty("tactical.autopilot.token")) && !v.getProperty("tactical.autopilot.token").isEmpty());
		// The fresh token from the state file is needed to turn autopilot off.
		send("tactical", values.getProperty("tactical.autopilot.token"), "autopilot", "false");
		assertFalse(combat.isAutopilotOn());
	}

	@Test
	public void mapTapsShowIntelAndLayInACourseThatNavigationResumesAndCancels() throws Exception {
		show(GameState.CAMPAIGN);
		// Pressed on the frame thread to open the map tab.
		onFrame(() -> campaign.getCore().getButtons().getButtons().get("map").buttonPressed(null, null));
		Properties values = await(v -> "true".equals(v.getProperty("map.available")));
		assertEquals("MAP", values.getProperty("gesture.mode"));
		// The station's icon is at the centre of the screen, the non-clickable nebula at a quarter.
		send("map", values.getProperty("map.token"), "navigate", "0.25,0.5");
		// A navigate tap on empty space reports empty-target and lays in no course.
		values = await(v -> "empty-target".equals(v.getProperty("map.lastResult")));
		assertNull(campaign.getUltimateCourseTarget());
		// m0 is not the map token, so the intel tap is rejected.
		send("map", "m0", "intel", "0.5,0.5");
		await(v -> "rejected".equals(v.getProperty("map.lastResult")));
		// The same spot with the right token opens intel on the station but sets no course.
		send("map", values.getProperty("map.token"), "intel", "0.5,0.5");
		values = await(v -> "dispatched".equals(v.getProperty("map.lastResult")) && "true".equals(v.getProperty("map.available")));
		assertEquals("Station", campaign.getIntel().getName());
		assertNull(campaign.getUltimateCourseTarget());
		// A navigate tap there makes that intel entry the course target.
		send("map", values.getProperty("map.token"), "navigate", "0.5,0.5");
		await(() -> campaign.getUltimateCourseTarget() != null);
		assertSame(campaign.getIntel(), campaign.getUltimateCourseTarget());

		onFrame(() -> campaign.getCore().closeTab());
		// With the tab closed and the course being followed, navigation offers stop but not
		// resume.
		values = await(v -> "true".equals(v.getProperty("nav.available")));
		assertEquals("false", values.getProperty("nav.resumeEnabled"));
		assertEquals("true", values.getProperty("nav.stopEnabled"));
		// Steering directly sets the course aside, which enables resume.
		onFrame(campaign::steerDirectly);
		values = await(v -> "true".equals(v.getProperty("nav.resumeEnabled")));
		String token = values.getProperty("nav.token");
		send("navigation", "n0", "resume", "");
		// n0 is refused, and the refusal is published as nav.lastResult.
		assertEquals("rejected", await(v -> "resume".equals(v.getProperty("nav.lastAction"))).getProperty("nav.lastResult"));
		replay("navigation", token, "resume", "");
		// The replayed resume was skipped, so the fleet still follows the direct command.
		assertTrue(campaign.isFollowingDirectCommand());
		send("navigation", token, "resume", "");
		assertFalse(campaign.isFollowingDirectCommand());
		values = await(v -> "true".equals(v.getProperty("nav.available")) && "false".equals(v.getProperty("nav.resumeEnabled")));
		assertEquals("dispatched", values.getProperty("nav.lastResult"));
		// Cancel clears the course and withdraws the navigation controls.
		send("navigation", values.getProperty("nav.token"), "cancel", "");
		await(v -> "false".equals(v.getProperty("nav.available")) && "cancel".equals(v.getProperty("nav.lastAction")));
		assertNull(campaign.getUltimateCourseTarget());
	}

	@Test
	public void cargoSplitSelectsAStackCancelsAndConfirmsAQuantity() throws Exception {
		show(GameState.CAMPAIGN);
		// Pressed on the frame thread to open the cargo tab.
		onFrame(() -> campaign.getCore().getButtons().getButtons().get("cargo").buttonPressed(null, null));
		Properties values = await(v -> "true".equals(v.getProperty("cargo.available")));
		assertEquals("INVENTORY", values.getProperty("gesture.mode"));
		String token = values.getProperty("cargo.token");
		// The grid's cells are 64 wide from (100, 100) up, two rows of five: the first stack (20) is
		// top left, the second (1) beside it.
		String first = (132f / 1280f) + "," + (1f - 196f / 768f);
		// Cell centres: x 100+32=132 for the first column and 132+64=196 for the second; y
		// 100+64+32=196 for the upper row, given from the top as 1 - 196/768.
		String second = (196f / 1280f) + "," + (1f - 196f / 768f);
		// A wrong token on the first stack, then the right token on the one-item second stack:
		// neither leaves a selection token.
		send("cargo", "c0", "select", first);
		assertEquals("", send("cargo", token, "select", second).getProperty("cargo.selection.token"));
		send("cargo", token, "select", first);
		values = await(v -> !v.getProperty("cargo.selection.token", "").isEmpty());
		// The selection offers the whole stack of 20 as its maximum.
		assertEquals("20", values.getProperty("cargo.selection.max"));
		// Cancel uses the selection's own token and clears it.
		values = send("cargo", values.getProperty("cargo.selection.token"), "cancel", "");
		assertEquals("", values.getProperty("cargo.selection.token"));

		send("cargo", token, "select", first);
		await(v -> !v.getProperty("cargo.selection.token", "").isEmpty());
		// Another selection's token is refused and drops the selection.
		assertEquals("", send("cargo", "cs0", "confirm", "7").getProperty("cargo.selection.token"));
		assertEquals(20f, campaign.getCargo().getStacks().get(0).getSize(), 0f);
		send("cargo", token, "select", first);
		String selection = await(v -> !v.getProperty("cargo.selection.token", "").isEmpty()).getProperty("cargo.selection.token");
		// Confirming 7 picks up 7 items and leaves 20 - 7 = 13 in the stack.
		send("cargo", selection, "confirm", "7");
		assertEquals(7f, campaign.getCargoGrid().getTransferHandler().getPickedUpStack().getSize(), 0f);
		assertEquals(13f, campaign.getCargo().getStacks().get(0).getSize(), 0f);
	}

	@Test
	public void textFieldIsPublishedAndSubmitReplacesItsText() throws Exception {
		show(GameState.CAMPAIGN);
		// Focusing the field on the frame thread makes the text bridge publish it.
		onFrame(() -> W.setFocus(campaign.getTextField()));
		Properties values = await(v -> "true".equals(v.getProperty("text.active")));
		assertEquals("Fleet", values.getProperty("text.value"));
		assertEquals("40", values.getProperty("text.maxChars"));
		String token = values.getProperty("text.token");
		// A wrong token and then a replay must both leave the field at Fleet.
		send("text", "text-0", "submit", "Armada");
		replay("text", token, "submit", "Armada");
		assertEquals("Fleet", campaign.getTextField().getText());
		send("text", token, "submit", "Armada");
		assertEquals("Armada", campaign.getTextField().getText());
		assertEquals("Armada", campaign.getTextField().getSubmitted());
		// The field's new text is published back.
		await(v -> "Armada".equals(v.getProperty("text.value")));
	}

	@Test
	public void scrollPaneOffsetAndCampaignZoomChangeAsCommanded() throws Exception {
		show(GameState.CAMPAIGN);
		// The campaign lists one scrollable pane, on the y axis.
		Properties values = await(v -> "CAMPAIGN".equals(v.getProperty("gesture.mode")) && "1".equals(v.getProperty("gesture.scroll.count")));
		assertEquals("y", values.getProperty("gesture.scroll.0.axis"));
		// The message pane: 300 x 200 at (960, 100), content 600 high.
		String pane = values.getProperty("gesture.scroll.0.id");
		// The gesture point is the pane's centre: x 960+150=1110, y 100+100=200, the latter given
		// from the top.
		continuous.setProperty("gesture.x", Float.toString(1110f / 1280f));
		continuous.setProperty("gesture.y", Float.toString(1f - 200f / 768f));
		// u0 is not the published scroll token, so this scroll is ignored.
		continuous.setProperty("scroll.token", "u0");
		continuous.setProperty("scroll.target", pane);
		continuous.setProperty("scroll.generation", "1");
		continuous.setProperty("scroll.dy", "-0.1");
		send("none", "", "", "");
		assertEquals(0f, campaign.getMessages().getYOffset(), 0f);
		continuous.setProperty("scroll.token", values.getProperty("gesture.scroll.token"));
		// With the real token and a new generation the scroll applies; the expected offset 76.8
		// equals 0.1 of the 768-pixel height.
		continuous.setProperty("scroll.generation", "2");
		send("none", "", "", "");
		await(() -> Math.abs(campaign.getMessages().getYOffset() - 76.8f) < 0.01f);

		// g0 is refused; then the right token with 0.5 zoom steps sets the zoom to e^-0.5, about
		// 0.607.
		zoom("g0", "1", "0.5");
		assertEquals(1f, campaign.getZoom(), 0f);
		zoom(values.getProperty("gesture.token"), "2", "0.5");
		await(() -> Math.abs(campaign.getZoom() - (float) Math.exp(-0.5)) < 0.001f);
	}

	/**
	 * Sets the gesture keys in continuous, so they ride along in every later file of the test, and
	 * sends a none command to wait for the ack; callers raise the generation on each call.
	 */
	private static Properties zoom(String token, String generation, String steps) throws Exception {
		continuous.setProperty("gesture.token", token);
		continuous.setProperty("gesture.generation", generation);
		continuous.setProperty("gesture.zoom", steps);
		return send("none", "", "", "");
	}

	@Test
	public void gestureZoomReachesTheRefitShipAndThePickerMap() throws Exception {
		show(GameState.CAMPAIGN);
		onFrame(() -> campaign.getCore().getButtons().getButtons().get("refit").buttonPressed(null, null));
		Properties values = await(v -> "REFIT".equals(v.getProperty("gesture.mode")));
		assertEquals("true", values.getProperty("gesture.picker.available"));
		// The refit ship's zoom follows the same rule: a wrong token leaves it at 1 and 0.5 steps
		// give e^-0.5.
		zoom("g0", "1", "0.5");
		assertEquals(1f, campaign.getRefit().getZoom(), 0f);
		zoom(values.getProperty("gesture.token"), "2", "0.5");
		await(() -> Math.abs(campaign.getRefit().getZoom() - (float) Math.exp(-0.5)) < 0.001f);

		onFrame(() -> {
			campaign.getCore().closeTab();
			// The tab is closed first so the destination picker's map takes the gesture mode.
			campaign.pickDestination();
		});
		values = await(v -> "MAP_PICKER".equals(v.getProperty("gesture.mode")));
		// The picker's map lies 200 in from the sides and 100 from the top and bottom.
		assertEquals(200f / 1280f, Float.parseFloat(values.getProperty("gesture.picker.left")), 0.0001f);
		assertEquals(100f / 768f, Float.parseFloat(values.getProperty("gesture.picker.top")), 0.0001f);
		// Negative steps zoom the other way: -0.5 gives e^0.5, about 1.649.
		zoom(values.getProperty("gesture.token"), "3", "-0.5");
		await(() -> Math.abs(campaign.getPickerMap().getZoom() - (float) Math.exp(0.5)) < 0.001f);
	}
}
