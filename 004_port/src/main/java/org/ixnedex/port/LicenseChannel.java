/*
 * Passes licence requests and status between a prompting side and the bootstrap through small
 * Properties files named after one session id in one directory. The prompt calls submit or cancel,
 * which write a pending marker and then a request record; the bootstrap claims the request by
 * atomic rename, reads it, and answers by overwriting the status record through publish, which the
 * prompt reads with readStatus. Every record carries session, state and attempt, and a record
 * whose session differs reads as null. Writes go to a synced owner-only temporary file that is
 * then moved into place, and a separate receipt file marks acceptance across runs.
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
     * Upper bound on raw input characters, enforced by both normalize and submit before any
     * filtering.
     */
    public static final int MAX_INPUT = 512;
    /**
     * Size cap in bytes for every record, checked on both read and write.
     */
    private static final int MAX_RECORD_BYTES = 8192;
    private final File directory;
    private final File request;
    private final File status;
    private final File pending;
    private final String session;

    public LicenseChannel(File directory, String session) throws IOException {
        // The pattern keeps the session usable as a file-name prefix: 1 to 96 letters, digits,
        // underscores or hyphens, so no path separators.
        if (directory == null || session == null || !session.matches("[A-Za-z0-9_-]{1,96}")) {
            throw new IOException("Invalid license channel");
        }
        this.directory = directory.getCanonicalFile();
        // Fails when the directory neither exists nor can be created, or when the path is still
        // not a directory afterwards.
        if ((!this.directory.isDirectory() && !this.directory.mkdirs()) || !this.directory.isDirectory()) {
            throw new IOException("License storage unavailable");
        }
        this.session = session;
        this.request = new File(this.directory, session + ".request");
        this.status = new File(this.directory, session + ".status");
        this.pending = new File(this.directory, session + ".pending");
        File[] leftovers = this.directory.listFiles();
        if (leftovers != null) {
            for (File item : leftovers) {
                String name = item.getName();
                // Deletes request, claimed and pending files (and their .tmp forms) of other
                // sessions; status files and the receipt are kept. With session "xyz",
                // "abc.pending" is deleted and "xyz.request" stays.
                if (name.matches("[A-Za-z0-9_-]{1,96}\\.(?:request(?:\\.claimed)?|pending)(?:\\.tmp)?")
                    && !name.startsWith(session + ".")) {
                    Files.deleteIfExists(item.toPath());
                }
            }
        }
    }

    /**
     * Strips hyphens and whitespace, uppercases with Locale.ROOT, and regroups exactly 20
     * remaining characters into four blocks of five: "abcde fghij-klmno pqrst" becomes
     * "ABCDE-FGHIJ-KLMNO-PQRST", while "ab-c" becomes "ABC". The length limit applies to the raw
     * input, before filtering.
     */
    public static String normalize(CharSequence input) {
        if (input == null || input.length() > MAX_INPUT) return null;
        StringBuilder filtered = new StringBuilder(input.length());
        for (int i = 0; i < input.length(); i++) {
            char ch = input.charAt(i);
            if (ch == '-' || Character.isWhitespace(ch) || Character.isSpaceChar(ch)) continue;
            filtered.append(ch);
        }
        String compact = filtered.toString().toUpperCase(Locale.ROOT);
        if (compact.length() == 20) {
            return compact.substring(0, 5) + '-' + compact.substring(5, 10) + '-'
                + compact.substring(10, 15) + '-' + compact.substring(15, 20);
        }
        return compact;
    }

    /**
     * Attempt must be positive. The pending marker is written before the request so pendingAttempt
     * already reports this attempt when the request appears; if either write fails, the marker is
     * cleared only while it still names this attempt.
     */
    public synchronized void submit(CharSequence input, long attempt) throws IOException {
        if (input == null || input.length() > MAX_INPUT || attempt <= 0L) {
            throw new IOException("License input is too long or empty");
        }
        Properties record = record("submit", attempt);
        record.setProperty("input", input.toString());
        boolean durable = false;
        try {
            writeAtomic(pending, record("pending", attempt));
            writeAtomic(request, record);
            durable = true;
        } finally {
            record.remove("input");
            if (!durable) clearPending(attempt);
        }
    }

    public synchronized void cancel(long attempt) throws IOException {
        // Attempts below 1 become 1, since the bootstrap starts with lastHandled at 0 and ignores
        // an attempt of 0.
        long safeAttempt = Math.max(1L, attempt);
        long previous = pendingAttempt();
        boolean pendingWritten = false;
        boolean requestWritten = false;
        try {
            writeAtomic(pending, record("pending", safeAttempt));
            pendingWritten = true;
            writeAtomic(request, record("cancel", safeAttempt));
            requestWritten = true;
        } finally {
            // If the pending marker was written but the request was not, the marker is restored to
            // its previous attempt, or removed when there was none, provided it still holds this
            // attempt.
            if (!requestWritten && pendingWritten && pendingAttempt() == safeAttempt) {
                if (previous > 0L) writeAtomic(pending, record("pending", previous));
                else clearPending(safeAttempt);
            }
        }
    }

    public synchronized Properties consumeRequest() throws IOException {
        File claimed = claimRequest();
        return claimed == null ? null : consumeClaimed(claimed);
    }

    /**
     * Renaming to ".claimed" takes the current request out of the shared path in one step, so a
     * request written afterwards lands at the request path again and is read on a later call;
     * returns null when no request exists.
     */
    synchronized File claimRequest() throws IOException {
        File claimed = new File(request.getPath() + ".claimed");
        try {
            Files.move(request.toPath(), claimed.toPath(), StandardCopyOption.ATOMIC_MOVE);
        } catch (NoSuchFileException ignored) {
            return null;
        }
        return claimed;
    }

    /**
     * The claimed file is deleted whether or not reading succeeds.
     */
    synchronized Properties consumeClaimed(File claimed) throws IOException {
        try {
            return read(claimed);
        } finally {
            Files.deleteIfExists(claimed.toPath());
        }
    }

    /**
     * Returns 0 when the marker is missing, belongs to another session, is not in the "pending"
     * state, or holds an unparseable or negative attempt.
     */
    public synchronized long pendingAttempt() throws IOException {
        Properties record;
        try {
            record = read(pending);
        } catch (FileNotFoundException missing) {
            return 0L;
        }
        if (record == null || !"pending".equals(record.getProperty("state"))) return 0L;
        try {
            return Math.max(0L, Long.parseLong(record.getProperty("attempt", "0")));
        } catch (NumberFormatException ignored) {
            return 0L;
        }
    }

    /**
     * Deletes only a marker naming this attempt, so an older attempt never removes a newer one's
     * marker.
     */
    public synchronized void clearPending(long attempt) throws IOException {
        if (pendingAttempt() == attempt) Files.deleteIfExists(pending.toPath());
    }

    public synchronized void publish(String state, long attempt) throws IOException {
        // The status file holds only the latest state and attempt, each call replacing the last.
        writeAtomic(status, record(state, attempt));
    }

    public synchronized Properties readStatus() throws IOException {
        return status.isFile() ? read(status) : null;
    }

    public boolean hasReceipt() throws IOException {
        File receipt = new File(directory, "original-license-v1.receipt");
        // Only a file of at most 64 bytes whose contents exactly match the marker line counts.
        if (!receipt.isFile() || receipt.length() > 64L) return false;
        return "original-validation-v1\n".equals(
            new String(Files.readAllBytes(receipt.toPath()), StandardCharsets.US_ASCII));
    }

    /**
     * Stores only acceptance state.
     */
    public void recordAccepted() throws IOException {
        // The receipt holds a fixed marker and no licence code; its name has no session prefix, so
        // it outlives sessions and the constructor's cleanup pattern does not match it.
        File receipt = new File(directory, "original-license-v1.receipt");
        File temporary = new File(directory, "original-license-v1.receipt.tmp");
        try {
            writeBytes(temporary, "original-validation-v1\n".getBytes(StandardCharsets.US_ASCII));
            replace(temporary, receipt);
        } finally {
            Files.deleteIfExists(temporary.toPath());
        }
    }

    public synchronized void clearRequest() throws IOException {
        // Removes this session's request, temporary, claimed and pending files; the status file is
        // left for the prompt to read.
        Files.deleteIfExists(request.toPath());
        Files.deleteIfExists(new File(request.getPath() + ".tmp").toPath());
        Files.deleteIfExists(new File(request.getPath() + ".claimed").toPath());
        Files.deleteIfExists(pending.toPath());
        Files.deleteIfExists(new File(pending.getPath() + ".tmp").toPath());
    }

    private Properties record(String state, long attempt) {
        Properties result = new Properties();
        // Every record carries the session so read can reject records written for another session.
        result.setProperty("session", session);
        result.setProperty("state", state);
        result.setProperty("attempt", Long.toString(attempt));
        return result;
    }

    private Properties read(File file) throws IOException {
        // A missing file has length 0 and passes here, so FileInputStream then throws
        // FileNotFoundException, which pendingAttempt treats as no marker. The running check below
        // also catches a file that grows while being read.
        if (file.length() > MAX_RECORD_BYTES) throw new IOException("Invalid license record");
        byte[] bytes;
        try (InputStream input = new FileInputStream(file);
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            try {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > MAX_RECORD_BYTES) throw new IOException("Invalid license record");
                    output.write(buffer, 0, read);
                }
                bytes = output.toByteArray();
            } finally {
                // Buffers are zeroed after use because a request record can contain the licence
                // input.
                Arrays.fill(buffer, (byte) 0);
            }
        }

        try {
            Properties parsed = new Properties();
            try {
                parsed.load(new ByteArrayInputStream(bytes));
            } catch (IllegalArgumentException error) {
                throw new IOException("Invalid license record");
            }
            // A foreign session yields null rather than an exception.
            return session.equals(parsed.getProperty("session")) ? parsed : null;
        } finally {
            Arrays.fill(bytes, (byte) 0);
        }
    }

    private static void writeAtomic(File file, Properties record) throws IOException {
        // The ".tmp" name matches the patterns removed by the constructor and clearRequest.
        File temporary = new File(file.getPath() + ".tmp");
        byte[] bytes;
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            record.store(output, null);
            bytes = output.toByteArray();
        }
        try {
            if (bytes.length > MAX_RECORD_BYTES) throw new IOException("Invalid license record");
            writeBytes(temporary, bytes);
            replace(temporary, file);
        } finally {
            Arrays.fill(bytes, (byte) 0);
            // After a successful move the temporary file is already gone; this removes it only
            // when writing or moving failed.
            Files.deleteIfExists(temporary.toPath());
        }
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // Clears read and write permission for everyone, then grants them to the owner alone;
            // if the owner grant fails, nothing is written.
            file.setReadable(false, false);
            file.setWritable(false, false);
            if (!file.setReadable(true, true) || !file.setWritable(true, true)) {
                throw new IOException("Private license storage unavailable");
            }
            stream.write(bytes);
            // Forces the bytes to disk before the rename makes the file visible under its final
            // name.
            stream.getFD().sync();
        }
    }

    private static void replace(File source, File target) throws IOException {
        try {
            Files.move(source.toPath(), target.toPath(),
                StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException unsupported) {
            Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
