package org.ixnedex.port;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The game's JVM started as the launch starts it, with the analysis directory passed in. */
public class JvmAnalysisTraceTest {
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private void runBootstrap(File analysis) throws Exception {
		Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", "-Dixnedex.port.analysis=" + analysis,
				"-Dixnedex.port.log=" + new File(temp.getRoot(), "bootstrap.log"),
				"-cp", System.getProperty("java.class.path"), "org.ixnedex.port.Bootstrap")
				.redirectErrorStream(true).redirectOutput(temp.newFile()).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
	}

	@Test
	public void gameJvmWithAnalysisOnWritesJvmLogThatTheExportCarries() throws Exception {
		File analysis = temp.newFolder("analysis");
		AnalysisConsent.set(analysis, true);
		String generation = AnalysisControl.read(analysis).generation;
		runBootstrap(analysis);
		String jvm = new String(Files.readAllBytes(new File(analysis, "jvm.0.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(jvm, jvm.contains("\tjvm\t" + generation + "\tjvm_analysis_started\t"));
		assertTrue(jvm, jvm.contains("\tjvm_shutdown_intent\n"));
		ByteArrayOutputStream export = new ByteArrayOutputStream();
		AnalysisLog.export(analysis, export);
		String text = export.toString("UTF-8");
		assertTrue(text, text.contains("--- jvm retained segment 0 ---"));
		assertTrue(text, text.contains(generation + "\tjvm_analysis_started"));
		assertFalse(text, text.contains(temp.getRoot().getPath()));
	}

	@Test
	public void gameJvmWithAnalysisOffWritesNothing() throws Exception {
		File analysis = temp.newFolder("analysis");
		AnalysisConsent.set(analysis, true);
		AnalysisConsent.set(analysis, false);
		runBootstrap(analysis);
		assertFalse(new File(analysis, "jvm.0.txt").exists());
	}
}
