/*
 * Polls one properties file and returns a new Properties only when its contents changed and carry
 * version 1 and the expected session. Each poll compares file metadata with the last observation
 * and rereads only when it differs or the recheck interval has passed. The read is bounded by
 * MAX_BYTES, must match the size exactly, and must see unchanged metadata afterwards. Repeated
 * bytes and repeated property sets are suppressed, and every failure returns null and forces a
 * fresh read on the next poll.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;
import java.util.Properties;

/** Reads a bounded properties snapshot when file metadata changes or a recheck interval elapses. */
final class PropertiesFileSnapshotReader {
    /**
     * One MiB.
     */
    static final int MAX_BYTES = 1 << 20;
    private static final long KEYED_RECHECK_NS = 1_000_000_000L;
    /**
     * Files whose attributes give no file key are rechecked every 250 ms instead of every second.
     */
    private static final long UNKEYED_RECHECK_NS = 250_000_000L;
    interface Access {
        BasicFileAttributes attributes(Path path) throws IOException;
        InputStream open(Path path) throws IOException;
    }
    private static final Access FILES = new Access() {
        @Override public BasicFileAttributes attributes(Path path) throws IOException {
            return Files.readAttributes(path, BasicFileAttributes.class);
        }
        @Override public InputStream open(Path path) throws IOException {
            return Files.newInputStream(path);
        }
    };
    private final Path path;
    private final String session;
    private final Access access;
    private BasicFileAttributes observed;
    private long checkedAt;
    private byte[] previousBytes;
    private Properties previousValid;

    PropertiesFileSnapshotReader(Path path, String session) {
        this(path, session, FILES);
    }

    PropertiesFileSnapshotReader(Path path, String session, Access access) {
        this.path = path;
        this.session = session;
        this.access = access;
    }

    /**
     * Returns null when nothing new and valid is available. The now argument is compared in the
     * same nanosecond units as the recheck intervals.
     */
    Properties poll(long now) {
        try {
            BasicFileAttributes current = access.attributes(path);
            long due = current.fileKey() == null ? UNKEYED_RECHECK_NS : KEYED_RECHECK_NS;
            // When observed is null, same returns false, so a reset observation always forces a
            // read.
            if (same(observed, current) && now - checkedAt < due) return null;
            // Non-regular or oversized files are noted but not read, so they are skipped until
            // their metadata changes or the interval elapses.
            if (!current.isRegularFile() || current.size() < 0 || current.size() > MAX_BYTES) {
                observed = current;
                checkedAt = now;
                return null;
            }
            // The cast is within int range because size was just checked against MAX_BYTES.
            byte[] bytes = new byte[(int) current.size()];
            try (InputStream in = access.open(path)) {
                int offset = 0;
                while (offset < bytes.length) {
                    int read = in.read(bytes, offset, bytes.length - offset);
                    if (read < 0) throw new IOException("Command file shrank while reading");
                    if (read == 0) throw new IOException("Command file read made no progress");
                    offset += read;
                }
                // Reading one byte beyond the expected size detects a file that grew after its
                // attributes were taken.
                if (in.read() != -1) throw new IOException("Command file grew while reading");
            }
            BasicFileAttributes after = access.attributes(path);
            // A change during the read discards the bytes and clears observed so the next poll
            // reads again at once.
            if (!same(current, after)) {
                observed = null;
                return null;
            }
            observed = after;
            checkedAt = now;
            // previousBytes is updated even when the content is later rejected, so an unchanged
            // rejected file is not parsed again.
            if (Arrays.equals(previousBytes, bytes)) return null;
            previousBytes = bytes;
            Properties next = new Properties();
            next.load(new ByteArrayInputStream(bytes));
            // Requires version exactly "1" and the session this reader was created for.
            if (!"1".equals(next.getProperty("version"))
                    || !session.equals(next.getProperty("session"))) return null;
            // Byte changes that parse to the same properties, such as reordering or whitespace,
            // are not reported again.
            if (next.equals(previousValid)) return null;
            previousValid = next;
            return next;
        } catch (IOException | RuntimeException ignored) {
            observed = null;
            return null;
        }
    }

    /**
     * Two attribute sets match only when file type, size, modification time and file key all
     * agree; a null first argument never matches.
     */
    private static boolean same(BasicFileAttributes a, BasicFileAttributes b) {
        return a != null && a.isRegularFile() == b.isRegularFile() && a.size() == b.size()
                && a.lastModifiedTime().equals(b.lastModifiedTime())
                && Objects.equals(a.fileKey(), b.fileKey());
    }
}
