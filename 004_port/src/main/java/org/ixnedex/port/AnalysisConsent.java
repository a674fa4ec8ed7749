package org.ixnedex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

/** Machine-local analysis consent persistence and generation management. */
public final class AnalysisConsent {
	private AnalysisConsent() {}

	/**
	 * Writes the consent state through a synced temporary file and a replacing move. Enabling starts a
	 * new generation; disabling keeps the previous generation and start time; an unchanged state writes
	 * nothing.
	 */
	public static synchronized void set(
			File directory, boolean enabled
	) throws IOException {
		AnalysisControl.State current = AnalysisControl.read(directory);
		// Compares against what read() accepts, so a file that read() rejects counts as disabled:
		// disabling it writes nothing, and enabling replaces it.
		if (current.enabled == enabled) return;
		if (!directory.isDirectory() && !directory.mkdirs()) {
			throw new IOException("无法建立分析目录");
		}
		long now = System.currentTimeMillis();
		Properties values = new Properties();
		values.setProperty("enabled", Boolean.toString(enabled));
		values.setProperty(
				"generation",
				enabled ? now + "-" + UUID.randomUUID() : current.generation
		);
		values.setProperty(
				"started_ms",
				Long.toString(enabled ? now : current.startedMs)
		);
		Path target = new File(directory, "control.properties").toPath();
		Path temporary = new File(directory, "control.properties.tmp").toPath();
		try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
			values.store(output, "Local analysis consent");
			// Syncing before the move keeps the target name from pointing at contents that never
			// reached the disk.
			output.getFD().sync();
		}
		try {
			Files.move(
					temporary,
					target,
					StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE
			);
		} catch (AtomicMoveNotSupportedException unsupported) {
			// This fallback gives up the atomic replace; a reader that finds no file gets the
			// disabled state.
			Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
