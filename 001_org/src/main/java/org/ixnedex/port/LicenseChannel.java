/*
 * Passes license requests and status between processes through small property files in one
 * directory, each named with a session id prefix. A submitter writes a .pending marker and then a
 * .request record; a consumer claims the request by atomically renaming it to .claimed, reads it,
 * deletes it, and answers through publish into .status. Each write goes to a .tmp sibling, is
 * synced, and is moved into place. Reads are size-capped, and records whose session property
 * differs are treated as absent. Methods on the per-session files are synchronized on the
 * instance, while the receipt methods are not.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

public final class LicenseChannel {
    /**
     * Bounds the raw key text accepted by normalize and submit.
     */
    public static final int MAX_INPUT = 512;
    private static final int MAX_RECORD_BYTES = 8 * 1024;
    private final File directory;
    private final String session;
    private final File request, status, pending;

    public LicenseChannel(File directory, String session)
            throws IOException {
        if (directory == null || session == null
                || !session.matches("[A-Za-z0-9_-]{1,96}"))
            throw new IOException("Invalid license channel");
        this.directory = directory.getCanonicalFile();
        // Throws if the directory is missing and mkdirs fails, and the final isDirectory test also
        // catches a path that exists but is not a directory.
        if (!this.directory.isDirectory() && !this.directory.mkdirs()
                || !this.directory.isDirectory())
            throw new IOException("License storage unavailable");
        this.session = session;
        request = new File(this.directory, session + ".request");
        status = new File(this.directory, session + ".status");
        pending = new File(this.directory, session + ".pending");
        // Removes request, claimed-request and pending files, plus their .tmp leftovers, that
        // belong to any other session; status files and the receipt are kept.
        File[] existing = this.directory.listFiles();
        if (existing != null) for (File file : existing) {
            String name = file.getName();
            if (name.matches("[A-Za-z0-9_-]{1,96}\\.(?:request"
                    + "(?:\\.claimed)?|pending)(?:\\.tmp)?")
                    && !name.startsWith(session + "."))
                Files.deleteIfExists(file.toPath());
        }
    }

    /** Strips dashes and whitespace, upper-cases, and regroups 20-character keys in blocks of five. */
    public static String normalize(CharSequence input) {
        if (input == null || input.length() > MAX_INPUT) return null;
        StringBuilder value = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c != '-' && !Character.isWhitespace(c)
                    && !Character.isSpaceChar(c))
                value.append(c);
        }
        String key = value.toString().toUpperCase(Locale.ROOT);
        // Only exactly 20 characters are regrouped: "abcde fghij-klmno pqrst" becomes
        // "ABCDE-FGHIJ-KLMNO-PQRST", while other lengths come back compacted and upper-cased.
        if (key.length() == 20)
            return key.substring(0, 5) + "-" + key.substring(5, 10) + "-"
                    + key.substring(10, 15) + "-"
                    + key.substring(15, 20);
        return key;
    }

    public synchronized void submit(CharSequence input, long attempt)
            throws IOException {
        // attempt must be positive because pendingAttempt uses 0 to mean no pending attempt.
        if (input == null || input.length() > MAX_INPUT || attempt <= 0)
            throw new IOException("License input is too long or empty");
        Properties record = record("submit", attempt);
        record.setProperty("input", input.toString());
        try {
            // The pending marker is written before the request; if either write fails, the catch
            // drops the input text and clears this attempt's marker before rethrowing.
            writeAtomic(pending, record("pending", attempt));
            writeAtomic(request, record);
        } catch (Throwable error) {
            record.remove("input");
            clearPending(attempt);
            throw error;
        }
        // Drops the key text from the record once it is on disk.
        record.remove("input");
    }

    public synchronized void cancel(long attempt) throws IOException {
        // Zero or negative attempts are clamped to 1.
        long safe = Math.max(1L, attempt);
        long previous = pendingAttempt();
        boolean pendingWritten = false;
        try {
            writeAtomic(pending, record("pending", safe));
            pendingWritten = true;
            writeAtomic(request, record("cancel", safe));
        } catch (Throwable error) {
            // Rolls back only while this call's marker is still in place: the previous attempt's
            // marker is restored, or the marker is deleted when there was none.
            if (pendingWritten && pendingAttempt() == safe) {
                if (previous > 0)
                    writeAtomic(pending, record("pending", previous));
                else clearPending(safe);
            }
            throw error;
        }
    }

    public synchronized Properties consumeRequest() throws IOException {
        File claim = claimRequest();
        return claim == null ? null : consumeClaimed(claim);
    }

    synchronized File claimRequest() throws IOException {
        // Rename without replace means the request file leaves its normal name in one step; a
        // missing request yields null.
        File claim = new File(request.getPath() + ".claimed");
        try {
            Files.move(request.toPath(), claim.toPath(),
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException absent) {
            return null;
        }
        return claim;
    }

    synchronized Properties consumeClaimed(File claim)
            throws IOException {
        // The claimed file is deleted even if reading throws, and the result is null when the
        // record's session differs.
        try {
            return read(claim);
        } finally {
            Files.deleteIfExists(claim.toPath());
        }
    }

    public synchronized long pendingAttempt() throws IOException {
        Properties pending;
        try {
            pending = read(this.pending);
        } catch (FileNotFoundException absent) {
            return 0L;
        }
        // Returns 0 when the file is missing, belongs to another session, is not in the pending
        // state, or has an unparsable attempt; negative attempts clamp to 0.
        if (pending == null || !"pending".equals(pending.getProperty(
                "state"))) return 0L;
        try {
            return Math.max(0L, Long.parseLong(pending.getProperty(
                    "attempt", "0")));
        } catch (NumberFormatException corrupt) {
            return 0L;
        }
    }

    public synchronized void clearPending(long attempt) throws IOException {
        // A clear for an older attempt leaves a newer marker alone: with attempt 3 pending,
        // clearPending(2) deletes nothing.
        if (pendingAttempt() == attempt)
            Files.deleteIfExists(pending.toPath());
    }

    public synchronized void publish(String state, long attempt)
            throws IOException {
        writeAtomic(status, record(state, attempt));
    }

    public synchronized Properties readStatus() throws IOException {
        return status.isFile() ? read(status) : null;
    }

    public boolean hasReceipt() throws IOException {
        File receipt = new File(directory, "original-license-v1.receipt");
        // The receipt counts only as a file of at most 64 bytes whose whole content equals the
        // marker line, trailing newline included.
        if (!receipt.isFile() || receipt.length() > 64) return false;
        return "original-validation-v1\n".equals(new String(
                Files.readAllBytes(receipt.toPath()),
                StandardCharsets.US_ASCII));
    }

    public void recordAccepted() throws IOException {
        File receipt = new File(directory, "original-license-v1.receipt");
        File temporary = new File(directory,
                "original-license-v1.receipt.tmp");
        try {
            writeBytes(temporary, "original-validation-v1\n"
                    .getBytes(StandardCharsets.US_ASCII));
            replace(temporary, receipt);
        } finally {
            // The temporary file is removed even when the write or move fails.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    /**
     * Removes request, claimed and pending files and their .tmp siblings; the status file is left
     * in place.
     */
    public synchronized void clearRequest() throws IOException {
        Files.deleteIfExists(request.toPath());
        Files.deleteIfExists(new File(request.getPath() + ".tmp").toPath());
        Files.deleteIfExists(new File(request.getPath() + ".claimed")
                .toPath());
        Files.deleteIfExists(pending.toPath());
        Files.deleteIfExists(new File(pending.getPath() + ".tmp")
                .toPath());
    }

    private Properties record(String state, long attempt) {
        Properties record = new Properties();
        record.setProperty("session", session);
        record.setProperty("state", state);
        record.setProperty("attempt", Long.toString(attempt));
        return record;
    }

    private Properties read(File file) throws IOException {
        // The length check rejects large files early; the loop re-checks because the file may grow
        // while being read.
        if (file.length() > MAX_RECORD_BYTES)
            throw new IOException("Invalid license record");
        try (InputStream in = new FileInputStream(file);
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            try {
                for (int read; (read = in.read(buffer)) != -1;) {
                    if (bytes.size() + read > MAX_RECORD_BYTES)
                        throw new IOException(
                                "Invalid license record");
                    bytes.write(buffer, 0, read);
                }
                byte[] data = bytes.toByteArray();
                try {
                    Properties record = new Properties();
                    try {
                        record.load(new ByteArrayInputStream(data));
                    } catch (IllegalArgumentException syntax) {
                        throw new IOException(
                                "Invalid license record");
                    }
                    // A record from another session reads as null, which callers treat like a
                    // missing record.
                    return !session.equals(record.getProperty(
                            "session")) ? null : record;
                } finally {
                    // Read bytes and the buffer are zero-filled after parsing so the input text
                    // does not linger in these arrays.
                    Arrays.fill(data, (byte) 0);
                }
            } finally {
                Arrays.fill(buffer, (byte) 0);
            }
        }
    }

    private static void writeAtomic(File destination, Properties value)
            throws IOException {
        File temporary = new File(destination.getPath() + ".tmp");
        byte[] data;
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            value.store(bytes, null);
            data = bytes.toByteArray();
        }
        try {
            // An oversized record never reaches disk, and the finally block still wipes the
            // serialized bytes.
            if (data.length > MAX_RECORD_BYTES)
                throw new IOException("Invalid license record");
            writeBytes(temporary, data);
            replace(temporary, destination);
        } finally {
            Arrays.fill(data, (byte) 0);
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static void writeBytes(File temporary, byte[] data)
            throws IOException {
        try (FileOutputStream output =
                     new FileOutputStream(temporary)) {
            // Access is removed for everyone and then granted to the owner only; if the owner
            // grants fail, it throws before any data is written.
            temporary.setReadable(false, false);
            temporary.setWritable(false, false);
            if (!temporary.setReadable(true, true)
                    || !temporary.setWritable(true, true))
                throw new IOException(
                        "Private license storage unavailable");
            output.write(data);
            // Forces the bytes to storage before the rename, so the moved file has its full
            // content.
            output.getFD().sync();
        }
    }

    private static void replace(File temporary, File destination)
            throws IOException {
        try {
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(temporary.toPath(), destination.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
