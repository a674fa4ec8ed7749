package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** LicenseBootstrap in a child JVM, as the app starts it, relaying serials to the stand-in game's licence store. */
public class LicenseRelayTest {
	@Rule
	public final TemporaryFolder temp = new TemporaryFolder();

	private Process start(File output, String classPath, String... properties) throws Exception {
		List<String> command = new ArrayList<>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(Arrays.asList(properties));
		command.addAll(Arrays.asList("-cp", classPath, "org.ixnedex.port.LicenseBootstrap"));
		return new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
	}

	/** Follows the status file until the last expected state; every state seen must come in the expected order. */
	private static void follow(LicenseChannel app, String... expected) throws Exception {
		List<String> order = Arrays.asList(expected);
		List<String> seen = new ArrayList<>();
		long end = System.currentTimeMillis() + 30_000L;
		while (seen.isEmpty() || !seen.get(seen.size() - 1).equals(expected[expected.length - 1])) {
			assertTrue("timed out after " + seen, System.currentTimeMillis() < end);
			Properties status = app.readStatus();
			String state = status == null ? null : status.getProperty("state") + "@" + status.getProperty("attempt");
			if (state != null && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(state))) {
				assertTrue(state + " after " + seen, order.indexOf(state) >= (seen.isEmpty() ? 0 : order.indexOf(seen.get(seen.size() - 1))));
				seen.add(state);
			}
			Thread.sleep(2L);
		}
	}

	@Test
	public void serialIsRefusedByTheGamesStoreAndCancelStopsBeforeTheGame() throws Exception {
		File dir = temp.newFolder("license");
		File output = temp.newFile("out.txt");
		Process game = start(output, System.getProperty("java.class.path"),
				"-Dixnedex.port.licenseDir=" + dir, "-Dixnedex.port.session=s1");
		try {
			LicenseChannel app = new LicenseChannel(dir, "s1");
			follow(app, "checking@0", "required@0");
			app.submit("abcde fghij klmno pqrst", 2);
			follow(app, "required@0", "validating@2", "invalid@2");
			// An older attempt is ignored: consumed without a new status.
			app.submit("abcde fghij klmno pqrst", 1);
			File request = new File(dir, "s1.request");
			while (request.exists()) Thread.sleep(10L);
			Thread.sleep(300L);
			assertEquals("invalid", app.readStatus().getProperty("state"));
			assertEquals("2", app.readStatus().getProperty("attempt"));
			app.cancel(3);
			follow(app, "invalid@2", "cancelled@3");
			assertTrue(game.waitFor(30, TimeUnit.SECONDS));
			assertEquals(0, game.exitValue());
			String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
			assertFalse(log, log.contains("Bootstrap starting"));
		} finally {
			game.destroyForcibly();
		}
	}

	@Test
	public void missingChannelOrStoreEndsWithTheErrorAndNoGame() throws Exception {
		File output = temp.newFile("no-dir.txt");
		Process game = start(output, System.getProperty("java.class.path"), "-Dixnedex.port.session=s1");
		assertTrue(game.waitFor(30, TimeUnit.SECONDS));
		String log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertNotEquals(0, game.exitValue());
		assertTrue(log, log.contains("java.lang.IllegalStateException"));
		assertFalse(log, log.contains("Bootstrap starting"));

		// Without the game's licence store the channel reports unavailable, then the same error.
		File dir = temp.newFolder("license");
		String noGame = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entry -> !entry.contains("stubs" + File.separator + "game") && !entry.contains("game-stand-in"))
				.collect(Collectors.joining(File.pathSeparator));
		output = temp.newFile("no-store.txt");
		game = start(output, noGame, "-Dixnedex.port.licenseDir=" + dir, "-Dixnedex.port.session=s1");
		assertTrue(game.waitFor(30, TimeUnit.SECONDS));
		log = new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
		assertNotEquals(0, game.exitValue());
		assertTrue(log, log.contains("java.lang.IllegalStateException"));
		assertEquals("unavailable", new LicenseChannel(dir, "s1").readStatus().getProperty("state"));
	}
}
