/*
 * An OutputStream that appends to one log file and keeps it, plus up to 16 numbered backups,
 * within a byte limit. The constructor trims any existing log and backups to their last maxBytes,
 * then opens the log for appending. Each write holds back a trailing unfinished UTF-8 sequence in
 * pending until later bytes complete it. writeComplete rotates files at the limit and prefers to
 * cut at character starts. Any IOException or SecurityException puts the stream into a failed
 * state in which writes and flushes are dropped silently; callers can check hasFailed.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class BoundedRollingLogOutputStream extends OutputStream {

    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes.
     */
    public static final long DEFAULT_MAX_BYTES = 2L * 1024L * 1024L;

    public static final int DEFAULT_BACKUPS = 2;

    private final File file;

    private final long maxBytes;

    private final int backups;

    /**
     * Holds up to four bytes of a UTF-8 sequence split across write calls; pendingCount tells how
     * many are valid.
     */
    private final byte[] pending = new byte[4];

    /**
     * Reused by write(int) so it doesn't allocate; the synchronized methods keep two calls from
     * sharing it at once.
     */
    private final byte[] single = new byte[1];

    private FileOutputStream output;

    /**
     * Bytes in the current log file; starts at the trimmed file length and rotate resets it to
     * zero.
     */
    private long size;

    private int pendingCount;

    private boolean closed;

    private boolean failed;

    public BoundedRollingLogOutputStream(File file) throws IOException {
        this(file, DEFAULT_MAX_BYTES, DEFAULT_BACKUPS);
    }

    public BoundedRollingLogOutputStream(File file, long maxBytes, int backups)
            throws IOException {
        if (file == null) throw new NullPointerException("file");
        // A limit of at least 4 lets the longest UTF-8 sequence fit in one file.
        if (maxBytes < 4L || backups < 0 || backups > 16) {
            throw new IllegalArgumentException(
                    "Log limit must be at least 4 bytes and backups 0..16");
        }
        this.file = file.getAbsoluteFile();
        this.maxBytes = maxBytes;
        this.backups = backups;
        File parent = this.file.getParentFile();
        // isDirectory is checked again because mkdirs returns false if the directory appeared
        // between the checks.
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()
                && !parent.isDirectory()) {
            throw new IOException("Cannot create log directory");
        }
        // Trimming first means size starts at no more than maxBytes.
        trimExisting(this.file);
        for (int i = 1; i <= backups; i++) {
            trimExisting(backup(i));
        }
        this.output = new FileOutputStream(this.file, true);
        this.size = this.file.length();
    }

    @Override
    public synchronized void write(int value) {
        single[0] = (byte) value;
        write(single, 0, 1);
    }

    @Override
    public synchronized void write(byte[] bytes, int offset, int count) {
        if (bytes == null) throw new NullPointerException("bytes");
        if (offset < 0 || count < 0 || offset > bytes.length - count) {
            throw new IndexOutOfBoundsException();
        }
        if (closed || failed || count == 0) return;

        try {
            int cursor = offset;
            int end = offset + count;
            // Complete a UTF-8 sequence left over from the previous call.
            if (pendingCount != 0) {
                int needed = sequenceLength(pending[0]);
                while (pendingCount < needed && cursor < end
                        && continuation(bytes[cursor])) {
                    pending[pendingCount++] = bytes[cursor++];
                }
                // Input ran out before the sequence was complete, so the bytes stay pending. If a
                // non-continuation byte arrives instead, the partial sequence is written as it is.
                if (pendingCount < needed && cursor == end) return;
                writeComplete(pending, 0, pendingCount);
                pendingCount = 0;
            }
            // Held-back bytes are excluded from this write and copied into pending.
            int incomplete = incompleteTail(bytes, cursor, end);
            writeComplete(bytes, cursor, end - cursor - incomplete);
            if (incomplete != 0) {
                System.arraycopy(bytes, end - incomplete, pending, 0, incomplete);
                pendingCount = incomplete;
            }
        } catch (IOException | SecurityException ignored) {
            disable();
        }
    }

    // Writes bytes, rotating at the size limit without splitting a UTF-8 sequence where possible.
    private void writeComplete(byte[] bytes, int offset, int count)
            throws IOException {
        int end = offset + count;
        while (offset < end) {
            if (size == maxBytes) rotate();
            int chunk = (int) Math.min(end - offset, maxBytes - size);
            int cut = offset + chunk;
            if (cut < end) {
                // Moves the cut back to the lead byte of a sequence the limit would split. With
                // maxBytes 10 and size 8, writing E2 82 AC gives chunk 2, and cut falls back to
                // offset. The log then rotates, and the next pass writes all three bytes to the
                // new file.
                while (cut > offset && continuation(bytes[cut])) {
                    cut--;
                }
                if (cut == offset) {
                    if (size != 0L) {
                        rotate();
                        continue;
                    }
                    // The sequence can't fit even in an empty file, for example a long run of
                    // stray continuation bytes, so it is split at the byte limit.
                    cut = offset + chunk;
                }
            }
            output.write(bytes, offset, cut - offset);
            size += cut - offset;
            offset = cut;
        }
    }

    @Override
    public synchronized void flush() {
        if (closed || failed) return;
        try {
            output.flush();
        } catch (IOException | SecurityException ignored) {
            disable();
        }
    }

    @Override
    public synchronized void close() {
        if (closed) return;
        if (!failed) {
            try {
                // A sequence still unfinished at close is written in its incomplete form.
                if (pendingCount != 0) writeComplete(pending, 0, pendingCount);
                pendingCount = 0;
                output.close();
            } catch (IOException | SecurityException ignored) {
                disable();
            }
        }
        output = null;
        closed = true;
    }

    public synchronized boolean hasFailed() {
        return failed;
    }

    private void rotate() throws IOException {
        output.close();
        output = null;
        if (backups != 0) {
            // Shifts backups from the highest index down so each move frees the target of the next
            // one; the oldest backup is overwritten.
            for (int i = backups; i > 1; i--) {
                File older = backup(i - 1);
                if (older.exists()) {
                    Files.move(older.toPath(), backup(i).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                }
            }
            Files.move(file.toPath(), backup(1).toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        // Opening with append false truncates, so with zero backups the log is simply emptied.
        output = new FileOutputStream(file, false);
        size = 0L;
    }

    private File backup(int index) {
        return new File(file.getPath() + "." + index);
    }

    // Keeps only the last maxBytes of an existing log, starting at a UTF-8 character boundary.
    private void trimExisting(File logFile) throws IOException {
        if (!logFile.exists()) return;
        if (!logFile.isFile()) {
            throw new IOException("Log path is not a regular file");
        }
        if (logFile.length() <= maxBytes) return;
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "rw")) {
            long length = raf.length();
            // The kept tail starts at the last maxBytes bytes and is then moved forward past
            // continuation bytes, so it begins at a character start.
            long read = length - maxBytes;
            raf.seek(read);
            while (read < length && continuation((byte) raf.read())) {
                read++;
            }
            long write = 0L;
            byte[] buffer = new byte[8192];
            // Copies the tail to the front in place; write never passes read, so each read sees
            // data that has not yet been overwritten.
            while (read < length) {
                raf.seek(read);
                int count = raf.read(buffer, 0,
                        (int) Math.min(buffer.length, length - read));
                if (count < 0) break;
                raf.seek(write);
                raf.write(buffer, 0, count);
                read += count;
                write += count;
            }
            raf.setLength(write);
        }
    }

    /**
     * Discards pending bytes and closes the stream, ignoring errors from close.
     */
    private void disable() {
        failed = true;
        pendingCount = 0;
        FileOutputStream stream = output;
        output = null;
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException | SecurityException ignored) {
            }
        }
    }

    private static boolean continuation(byte value) {
        return (value & 0xC0) == 0x80;
    }

    /**
     * ASCII and bytes that can't lead a sequence count as length 1, so they are never held back.
     */
    private static int sequenceLength(byte first) {
        int value = first & 0xFF;
        if (value >= 0xC2 && value <= 0xDF) return 2;
        if (value >= 0xE0 && value <= 0xEF) return 3;
        if (value >= 0xF0 && value <= 0xF4) return 4;
        return 1;
    }

    // Number of trailing bytes that form an unfinished UTF-8 sequence.
    private static int incompleteTail(byte[] bytes, int begin, int end) {
        if (begin == end) return 0;
        int index = end - 1;
        // Scans back over at most three continuation bytes. For a buffer ending F0 9F 98, index
        // stops at F0, which needs 4 bytes, so 3 are returned.
        while (index > begin && end - index < 4
                && continuation(bytes[index])) {
            index--;
        }
        int needed = sequenceLength(bytes[index]);
        // A complete sequence or a non-lead final byte gives 0.
        return needed > end - index ? end - index : 0;
    }
}
