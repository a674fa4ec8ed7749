/*
 * Reads control.properties and reports recording as enabled only when every check passes; in all
 * other cases it returns the shared OFF state. The directory and file must not be symbolic links,
 * the file must be a regular file, and its size must be at most 8 KiB. The parsed values must show
 * enabled exactly "true", a generation matching GENERATION, and started_ms positive and equal to
 * the generation's numeric prefix. Any exception, linkage error or out-of-memory error also gives
 * OFF.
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

/** Bounded, symlink-safe reader for the consent file. */
public final class AnalysisControl {
    public static final int MAX_BYTES = 8 * 1024;

    /**
     * 10 to 17 digits, a hyphen, then a UUID in hex groups of 8-4-4-4-12 characters.
     */
    private static final Pattern GENERATION = Pattern.compile(
            "[0-9]{10,17}-"
            + "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-"
            + "[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    private static final State OFF = new State(false, "", 0L);

    private AnalysisControl() {}

    public static boolean validGeneration(String value) {
        // The length check fails long strings before the regex runs; a full match is at most 17 +
        // 1 + 36 = 54 characters.
        return value != null && value.length() <= 64 && GENERATION.matcher(value).matches();
    }

    public static State read(File directory) {
        try {
            if (directory == null) return OFF;
            Path root = directory.toPath().toAbsolutePath().normalize();
            if (Files.isSymbolicLink(root) || !Files.isDirectory(
                    root, LinkOption.NOFOLLOW_LINKS)) {
                return OFF;
            }
            Path file = root.resolve("control.properties");
            if (Files.isSymbolicLink(file) || !Files.isRegularFile(
                    file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_BYTES) {
                return OFF;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = Files.newInputStream(file)) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The limit is checked again while reading because the file can grow after
                    // Files.size was checked.
                    if (buffer.size() + read > MAX_BYTES) return OFF;
                    buffer.write(chunk, 0, read);
                }
            }
            Properties parsed = new Properties();
            parsed.load(new ByteArrayInputStream(buffer.toByteArray()));
            String enabled = parsed.getProperty("enabled", "false");
            String generation = parsed.getProperty("generation", "");
            if (!"true".equals(enabled) || !validGeneration(generation)) return OFF;
            long generationMillis = Long.parseLong(parsed.getProperty("started_ms", "0"));
            // For example, the generation "1234567890-<uuid>" needs started_ms 1234567890, or the
            // result is OFF.
            if (generationMillis <= 0L
                    || generationMillis != Long.parseLong(generation.substring(
                            0, generation.indexOf('-')))) return OFF;
            return new State(true, generation, generationMillis);
        } catch (Exception | LinkageError | OutOfMemoryError failure) {
            return OFF;
        }
    }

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
}
