/*
 * Copies the jar files listed in a bundled properties index from an AssetSource into a local
 * directory, and checks each file's length and SHA-256 before putting it in place. install reads
 * the index and compares it with a marker file that records the last index written to the
 * directory. It copies only entries whose marker record differs or whose file is absent or has the
 * wrong size. Copies go to temporary files first; then the old marker is deleted, the jars are
 * moved into place atomically, and the new marker is moved in last. readIndex parses both the
 * bundled index and the marker, and encode writes the marker in that same format.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.TreeMap;

public final class AssetJarInstaller {
    public static final String INDEX_ASSET = "jars-index.properties";
    private static final String MARKER = ".asset-jars-index.properties";
    /**
     * Upper limit for the raw index text, 64 KiB; longer input fails instead of being buffered.
     */
    private static final int MAX_INDEX_BYTES = 64 * 1024;
    /**
     * Largest size accepted for one jar, 512 MiB; index sizes outside 1 byte to this limit are
     * rejected.
     */
    private static final long MAX_JAR_BYTES = 512L * 1024L * 1024L;

    /**
     * Returns a stream for an asset path, either the index or jars/<name>; a null stream for the
     * index is reported by readIndex as a missing index.
     */
    public interface AssetSource { InputStream open(String asset) throws IOException; }
    public static final class Result {
        public final int copied; public final int skipped; public final long bytesCopied; public final boolean markerUpdated;
        Result(int copied, int skipped, long bytesCopied, boolean markerUpdated) {
            this.copied = copied; this.skipped = skipped; this.bytesCopied = bytesCopied; this.markerUpdated = markerUpdated;
        }
    }
    /**
     * One index record; equality needs name, hash and size to agree, and it drives both the
     * per-jar marker check and the whole-map comparison in install.
     */
    private static final class Entry {
        final String name, sha256; final long bytes;
        Entry(String name, String sha256, long bytes) { this.name = name; this.sha256 = sha256; this.bytes = bytes; }
        @Override public boolean equals(Object object) {
            if (!(object instanceof Entry)) return false;
            Entry other = (Entry) object; return name.equals(other.name) && sha256.equals(other.sha256) && bytes == other.bytes;
        }
        @Override public int hashCode() { return Objects.hash(name, sha256, bytes); }
    }
    private AssetJarInstaller() {}

    /**
     * Synchronized so two installs in this class loader cannot interleave temporary files and
     * marker writes. A failure before the moves leaves the directory's jars and marker untouched,
     * and the finally block removes the temporary files.
     */
    public static synchronized Result install(File targetDirectory, AssetSource source) throws IOException {
        if (targetDirectory == null || source == null) throw new NullPointerException();
        Map<String, Entry> assetIndex;
        try (InputStream input = source.open(INDEX_ASSET)) { assetIndex = readIndex(input); }
        Path directory = targetDirectory.toPath().toAbsolutePath().normalize();
        // Checked on the normalized absolute path, before the directory is created, so a symbolic
        // link at the cache path is refused and never followed.
        if (Files.isSymbolicLink(directory)) throw new IOException("Jar cache must not be a symbolic link");
        Files.createDirectories(directory);
        Path markerPath = directory.resolve(MARKER);
        requireRegularOrMissing(markerPath);
        Map<String, Entry> installed = Collections.emptyMap();
        // A marker that cannot be read or parsed leaves installed empty, which sends every indexed
        // jar through a fresh copy.
        if (Files.isRegularFile(markerPath, LinkOption.NOFOLLOW_LINKS)) {
            try (InputStream input = Files.newInputStream(markerPath)) { installed = readIndex(input); }
            catch (IOException | IllegalArgumentException ignored) {}
        }
        List<Entry> missing = new ArrayList<Entry>();
        for (Entry expected : assetIndex.values()) {
            Path target = directory.resolve(expected.name); requireRegularOrMissing(target);
            // This fast path trusts the marker for the hash and only checks that a regular file
            // with the recorded size exists; the content is not rehashed.
            if (expected.equals(installed.get(expected.name)) && Files.isRegularFile(target, LinkOption.NOFOLLOW_LINKS) && Files.size(target) == expected.bytes) continue;
            missing.add(expected);
        }
        // Nothing is written when every jar is present and the marker already equals the index. If
        // the jars are present but the marker differs, the copy loop does nothing and only the
        // marker is rewritten. Jars named only in the old marker stay in the directory.
        if (missing.isEmpty() && assetIndex.equals(installed)) return new Result(0, assetIndex.size(), 0L, false);
        List<Path> temporary = new ArrayList<Path>();
        Path markerTemporary = directory.resolve(MARKER + ".tmp");
        try {
            long bytesCopied = 0L;
            for (Entry entry : missing) {
                // Each temp path joins the list before copying, so the finally block deletes a
                // partly written file when copyVerified throws. Jar names cannot contain a slash,
                // so temp and target paths stay inside the directory.
                Path temp = directory.resolve(".asset-" + entry.name + ".tmp"); requireRegularOrMissing(temp); temporary.add(temp);
                copyVerified(source, entry, temp); bytesCopied += entry.bytes;
            }
            requireRegularOrMissing(markerTemporary);
            // The new marker content is synced to disk before any jar is moved.
            try (FileOutputStream output = new FileOutputStream(markerTemporary.toFile())) { output.write(encode(assetIndex)); output.getFD().sync(); }
            // Removing the old marker first means that if the process stops partway through the
            // moves, the next install finds no marker and recopies everything. It does not trust
            // records for jars that were not yet replaced.
            Files.deleteIfExists(markerPath);
            // Move each verified jar into place, then publish the marker last.
            for (int index = 0; index < missing.size(); index++) replace(temporary.get(index), directory.resolve(missing.get(index).name));
            replace(markerTemporary, markerPath);
            return new Result(missing.size(), assetIndex.size() - missing.size(), bytesCopied, true);
        } finally {
            // After successful moves the temporary paths no longer exist, so these deletes only
            // matter after a failure.
            for (Path temp : temporary) deleteQuietly(temp); deleteQuietly(markerTemporary);
        }
    }

    /**
     * Streams jars/<name> into target while hashing, and fails as soon as more bytes arrive than
     * the index allows, so an oversized asset cannot keep writing. The file is synced only after
     * both length and hash match.
     */
    private static void copyVerified(AssetSource source, Entry expected, Path target) throws IOException {
        MessageDigest digest;
        try { digest = MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException exception) { throw new IOException("SHA-256 unavailable", exception); }
        try (InputStream input = source.open("jars/" + expected.name); FileOutputStream output = new FileOutputStream(target.toFile())) {
            byte[] buffer = new byte[32 * 1024]; long copied = 0L;
            while (true) {
                int read = input.read(buffer);
                if (read == -1) break;
                if (read == 0) {
                    int value = input.read();
                    if (value == -1) break;
                    // A stream that returns 0 falls back to a single-byte read to keep making progress.
                    buffer[0] = (byte) value; read = 1;
                }
                copied += read;
                if (copied > expected.bytes) throw new IOException("Bundled jar exceeds indexed size: " + expected.name);
                digest.update(buffer, 0, read); output.write(buffer, 0, read);
            }
            // Example: an entry indexed at 1000 bytes fails here if the stream ends at 999 bytes,
            // and fails inside the loop once byte 1001 arrives.
            if (copied != expected.bytes || !hex(digest.digest()).equals(expected.sha256)) {
                throw new IOException("Bundled jar checksum mismatch: " + expected.name);
            }
            output.getFD().sync();
        }
    }

    /**
     * Parses both the bundled index and the marker. Each jar needs a name.sha256 key and a
     * name.bytes key, and any other key is rejected.
     */
    private static Map<String, Entry> readIndex(InputStream input) throws IOException {
        if (input == null) throw new IOException("Missing bundled jar index");
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        while (true) {
            read = input.read(buffer);
            if (read == -1) break;
            if (read == 0) {
                int value = input.read();
                if (value == -1) break;
                buffer[0] = (byte) value; read = 1;
            }
            // The size check runs before each write, so the buffer never grows past
            // MAX_INDEX_BYTES.
            if (output.size() + read > MAX_INDEX_BYTES) throw new IOException("Jar index too large");
            output.write(buffer, 0, read);
        }
        Properties properties = new Properties();
        try { properties.load(new ByteArrayInputStream(output.toByteArray())); }
        catch (IllegalArgumentException exception) { throw new IOException("Invalid jar index", exception); }
        // The limit counts keys, and each jar takes two, so at most 256 jars can be listed.
        if (properties.isEmpty() || properties.size() > 512) throw new IOException("Invalid jar index entry count");
        Map<String, Entry> result = new TreeMap<String, Entry>();
        for (String key : properties.stringPropertyNames()) {
            // Example: key core-1.2.jar.sha256 gives suffix .sha256 and name core-1.2.jar; its
            // partner key core-1.2.jar.bytes later yields the same name, and an equal Entry is
            // stored again.
            final String suffix = key.endsWith(".sha256") ? ".sha256" : key.endsWith(".bytes") ? ".bytes" : null;
            if (suffix == null) throw new IOException("Unknown jar index field");
            final String name = key.substring(0, key.length() - suffix.length());
            // The pattern admits only letters, digits, dot, underscore and hyphen, so a name never
            // holds a path separator.
            if (name.length() > 128 || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.jar") || name.contains("..")) throw new IOException("Unsafe bundled jar name");
            // A missing partner key reads as the empty string, which fails the checks below.
            // Uppercase hex is accepted and stored lowercase to match the output of hex.
            String sha256 = properties.getProperty(name + ".sha256", "").toLowerCase(Locale.ROOT), rawBytes = properties.getProperty(name + ".bytes", "");
            // At most 12 digits keeps parseLong far from overflow; the range check below then sets
            // the real limit.
            if (!sha256.matches("[0-9a-f]{64}") || !rawBytes.matches("[0-9]{1,12}")) throw new IOException("Invalid jar index values");
            long bytes; try { bytes = Long.parseLong(rawBytes); } catch (NumberFormatException exception) { throw new IOException("Invalid jar size", exception); }
            if (bytes <= 0L || bytes > MAX_JAR_BYTES) throw new IOException("Unsupported bundled jar size");
            result.put(name, new Entry(name, sha256, bytes));
        }
        return result;
    }

    /**
     * The output is read back by readIndex. Names, hashes and sizes are plain ASCII with no
     * characters that Properties would need escaped, and entries come out in name order for the
     * TreeMap that readIndex builds.
     */
    private static byte[] encode(Map<String, Entry> index) {
        StringBuilder builder = new StringBuilder();
        for (Entry entry : index.values()) builder.append(entry.name).append(".sha256=").append(entry.sha256).append('\n')
                .append(entry.name).append(".bytes=").append(entry.bytes).append('\n');
        return builder.toString().getBytes(StandardCharsets.US_ASCII);
    }
    /**
     * Checked without following links, so a symbolic link or a directory at a jar, temp or marker
     * path stops the install.
     */
    private static void requireRegularOrMissing(Path path) throws IOException {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS) && !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Jar cache path is not a regular file");
    }
    /**
     * ATOMIC_MOVE switches each target in one step; on a file system that cannot do this,
     * Files.move throws AtomicMoveNotSupportedException.
     */
    private static void replace(Path from, Path to) throws IOException { Files.move(from, to, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
    private static void deleteQuietly(Path path) { try { Files.deleteIfExists(path); } catch (IOException | SecurityException ignored) {} }
    private static String hex(byte[] bytes) {
        char[] result = new char[bytes.length * 2]; char[] digits = "0123456789abcdef".toCharArray();
        for (int index = 0; index < bytes.length; index++) {
            // Masking with 0xff turns a negative byte into 0..255; for example, 0xAF gives the
            // digits a then f.
            int value = bytes[index] & 0xff; result[index * 2] = digits[value >>> 4]; result[index * 2 + 1] = digits[value & 15];
        }
        return new String(result);
    }
}
