/*
 * Tests Bootstrap's command-line handling: probe mode run in a separate JVM, the refusal of
 * unknown or conflicting arguments and malformed startRes values, and the warning for a small
 * resolution. The in-process tests call Bootstrap.main directly, so the start properties are
 * cleared after each test.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

public class BootstrapTest {
	@After
	public void clearProperties() {
		for (String key : new String[] {"startRes", "startFS", "startSound", "launchDirect"}) System.clearProperty(key);
	}

	@Test
	public void probeModeRunsEveryCheckInAChildJvm() throws Exception {
		File out = File.createTempFile("probe", ".txt");
		out.deleteOnExit();
		// As JvmLaunchTask builds it: these jars, then every jar of the game's core folder (janino and xstream come from there).
		StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
		// Adds every jar of the built game's core folder after the test class path; listFiles
		// returns null if that folder is missing, and the loop then fails with a
		// NullPointerException.
		for (File jar : new File("../stubs/game/target/game/core").listFiles((dir, name) -> name.endsWith(".jar"))) classPath.append(File.pathSeparator).append(jar);
		// Headless AWT and merged stderr let one file capture every probe line.
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-cp", classPath.toString(),
				"org.ixnedex.port.Bootstrap", "--probe")
				.redirectErrorStream(true).redirectOutput(out).start();
		// Gives the child JVM up to 120 s.
		assertTrue(process.waitFor(120, TimeUnit.SECONDS));
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		assertTrue(lines.toString(), lines.contains("webp.reader.registration.only=PASS"));
		assertTrue(lines.toString(), lines.contains("janino.dynamic.class=PASS"));
		assertTrue(lines.toString(), lines.contains("xstream.object.graph=PASS"));
		// The OpenGL and OpenAL checks need only report a result line; their value is not checked.
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("opengl.fixed.pipeline.pixel=")));
		assertTrue(lines.toString(), lines.stream().anyMatch(l -> l.startsWith("openal.context.only=")));
		String failures = lines.stream().filter(l -> l.startsWith("probe.failures=")).findFirst().orElse(null);
		assertTrue(lines.toString(), failures != null);
		// The exit code must be 0 when the summary reads zero failures and 1 otherwise.
		assertEquals(failures.equals("probe.failures=0") ? 0 : 1, process.exitValue());
	}

	@Test
	public void refusesBadArgumentsAndMalformedResolutionBeforeTheGame() throws Throwable {
		// Probe and launcher together, or an unknown flag, must both be refused.
		String[][] bad = {{"--probe", "--launcher"}, {"--unknown"}};
		for (String[] args : bad) {
			try {
				Bootstrap.main(args);
				fail("accepted " + String.join(" ", args));
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().startsWith("Unsupported bootstrap arguments"));
			}
		}
		// Zero width, no digits, a missing height and a leading zero must all be refused before
		// the game starts.
		for (String resolution : new String[] {"0x768", "abc", "1280x", "01280x768"}) {
			System.setProperty("startRes", resolution);
			try {
				Bootstrap.main(new String[] {"--launcher"});
				fail("accepted startRes " + resolution);
			} catch (IllegalArgumentException expected) {
				assertTrue(expected.getMessage().startsWith("startRes must use positive WIDTHxHEIGHT"));
			}
		}
	}

	@Test
	public void smallResolutionOnlyWarns() throws Throwable {
		// 800x600 is well formed but small enough to draw the warning.
		System.setProperty("startRes", "800x600");
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		Throwable thrown = null;
		try {
			Bootstrap.main(new String[] {"--launcher"});
		} catch (Throwable failure) {
			thrown = failure;
		} finally {
			System.setErr(original);
		}
		String log = captured.toString("UTF-8");
		assertTrue(log, log.contains("WARNING: requested resolution is below"));
		// The launch may still fail for other reasons; only an IllegalArgumentException would mean
		// the size itself was refused.
		assertFalse(String.valueOf(thrown), thrown instanceof IllegalArgumentException);
	}
}
