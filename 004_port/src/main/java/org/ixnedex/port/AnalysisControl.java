/*
 * Reads control.properties from an analysis directory and turns it into an immutable authorization
 * snapshot. It returns the shared disabled snapshot whenever the directory, the file or its
 * contents fails any check. The file size is capped both before and during the read, and the
 * properties are parsed from the buffered bytes. The enabled state is accepted only when the
 * generation has the right format and its millisecond prefix equals started_ms. validGeneration is
 * public so that exported trace lines can have their generation field checked the same way.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Properties;
import java.util.regex.Pattern;

/** Reads the bounded analysis authorization state from control.properties. */
public final class AnalysisControl {
	/** Maximum accepted control-file size. */
	public static final int MAX_BYTES = 8192;
	/**
	 * A generation is 10 to 17 digits, a dash, then an 8-4-4-4-12 hex UUID; a 13-digit prefix plus
	 * the dash plus a 36-character UUID gives 50 characters.
	 */
	private static final Pattern GENERATION = Pattern.compile(
			"[0-9]{10,17}-[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"
	);

	/** Immutable authorization snapshot; disabled instances contain no capture generation. */
	public static final class State {
		public final boolean enabled;
		public final String generation;
		public final long startedMs;

		private State(boolean enabled, String generation, long startedMs) {
			this.enabled = enabled;
			this.generation = generation;
			this.startedMs = startedMs;
		}
	}

	/**
	 * Shared disabled snapshot returned on every failure path, with an empty generation and zero
	 * start time.
	 */
	private static final State OFF = new State(false, "", 0L);

	private AnalysisControl() {}

	/** Checks the generation format: start time in milliseconds, a dash and a UUID. */
	public static boolean validGeneration(String value) {
		// The 64-character cap rejects long input before the regex runs; the longest valid form is
		// 17 + 1 + 36 = 54 characters.
		return value != null
				&& value.length() <= 64
				&& GENERATION.matcher(value).matches();
	}

	/** Fails closed for missing, oversized, linked, conflicting, or semantically invalid state. */
	public static State read(File analysisDirectory) {
		try {
			if (analysisDirectory == null) return OFF;
			Path directory = analysisDirectory
					.toPath()
					.toAbsolutePath()
					.normalize();
			// Symbolic links are refused for both the directory and the file, and the NOFOLLOW
			// checks keep a link from passing as a real directory or regular file.
			if (Files.isSymbolicLink(directory)
					|| !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
				return OFF;
			}
			Path file = directory.resolve("control.properties");
			if (Files.isSymbolicLink(file)
					|| !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
					|| Files.size(file) > MAX_BYTES) return OFF;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (InputStream input = Files.newInputStream(file)) {
				byte[] buffer = new byte[1024];
				int read;
				while ((read = input.read(buffer)) != -1) {
					// The size check above can be outrun by a file that grows after it, so the
					// loop re-checks the running total and gives up once it would pass MAX_BYTES.
					if (bytes.size() + read > MAX_BYTES) return OFF;
					bytes.write(buffer, 0, read);
				}
			}
			Properties values = new Properties();
			values.load(new ByteArrayInputStream(bytes.toByteArray()));
			String enabledValue = values.getProperty("enabled", "false");
			String generation = values.getProperty("generation", "");
			// Only the exact lowercase "true" enables; a missing key defaults to "false".
			if (!"true".equals(enabledValue)) return OFF;
			if (!validGeneration(generation)) return OFF;
			// started_ms must be positive and equal to the digits before the first dash, so
			// "1234567890123-<uuid>" needs started_ms=1234567890123; a non-numeric value throws
			// and is caught below.
			long started = Long.parseLong(values.getProperty("started_ms", "0"));
			if (started <= 0
					|| started != Long.parseLong(
							generation.substring(0, generation.indexOf('-'))
					)) return OFF;
			return new State(true, generation, started);
		} catch (Exception | LinkageError | OutOfMemoryError unavailable) {
			return OFF;
		}
	}
}
