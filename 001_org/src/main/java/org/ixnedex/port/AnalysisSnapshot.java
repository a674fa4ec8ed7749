/*
 * Collects environment snapshot rows in a bounded in-memory Buffer and saves them with save as one
 * text file per role and phase, writing a temp file first and renaming it into place. Each row is
 * formatted by AnalysisLog.format with a time, role and generation that are fixed when the Buffer
 * is created. At export, exportHeader writes the status lines and a section heading. appendStored
 * then reads the stored files back, passes every line through AnalysisSanitizer.exportLine again,
 * and returns the latest timestamp it could parse.
 */
package org.ixnedex.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Environment snapshots: rows in the analysis log's line format, kept in memory, saved one file per
 * role and phase beside the log ("snapshot.<role>.<phase>.txt") and copied into the export.
 */
final class AnalysisSnapshot {
    /** A buffer keeps at most 512 rows or 128 KiB; a stored file over 256 KiB is skipped. */
    static final int MAX_ROWS = 512, MAX_BYTES = 128 * 1024, MAX_FILE_BYTES = 256 * 1024;

    private AnalysisSnapshot() {}

    /**
     * Callers here pass fields as alternating names and values, for example "phase", phase,
     * "timestamp", wallMs.
     */
    interface Reporter {
        void record(String kind, Object... fields);
    }

    /**
     * Every row of one Buffer carries the instant given at construction, so a snapshot reads as a
     * single moment; record and copy are synchronized so rows may arrive from several threads.
     */
    static final class Buffer implements Reporter {
        private final String role, generation;
        private final Instant time;
        private final List<String> rows = new ArrayList<>();
        /**
         * bytes sums row.length() plus one per newline, so it counts characters rather than
         * encoded bytes; dropped counts rows refused by the bounds.
         */
        private int bytes, dropped;

        Buffer(String role, String generation, long wallMs, String phase) {
            this.role = role; this.generation = generation;
            time = Instant.ofEpochMilli(wallMs);
            // The header row goes through record like any other row, so it counts toward the row
            // and size bounds.
            record("snapshot", "phase", phase, "timestamp", wallMs);
        }

        /** Rows past the bounds are counted and reported once at the end by copy. */
        @Override public synchronized void record(String kind, Object... fields) {
            String row = AnalysisLog.format(time, role, generation, kind, fields);
            // The check runs per row, so a later, shorter row can still fit: with bytes at
            // 131,000, a 100-character row would reach 131,101 and is dropped, while a
            // 50-character row reaches 131,051 and is kept.
            if (rows.size() >= MAX_ROWS || bytes + row.length() + 1 > MAX_BYTES) { dropped++; return; }
            rows.add(row); bytes += row.length() + 1;
        }

        synchronized void copy(OutputStream output) throws IOException {
            // The extra 128 characters of capacity leave room for the truncation row.
            StringBuilder text = new StringBuilder(bytes + 128);
            for (String row : rows) text.append(row).append('\n');
            // The truncation row is built at copy time and never stored, so it is exempt from the
            // bounds and appears on every copy.
            if (dropped > 0) text.append(AnalysisLog.format(time, role, generation, "snapshot_truncated", "count", dropped)).append('\n');
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Writes to a temp file, then renames it over the role and phase's file. */
    static void save(File dir, String role, String phase, Buffer buffer) throws IOException {
        // role and phase both become part of a file name; phase must be 1 to 32 lowercase letters
        // or underscores, so "pre_export" passes and "../x" is rejected.
        if (!AnalysisSanitizer.role(role) || phase == null || !phase.matches("[a-z_]{1,32}"))
            throw new IOException("Invalid analysis snapshot");
        Path root = dir.toPath().toAbsolutePath().normalize();
        // A symlinked directory, target or temp file is refused, so the write cannot be redirected
        // through a link.
        if (Files.isSymbolicLink(root)) throw new IOException("Invalid analysis directory");
        Files.createDirectories(root);
        Path target = root.resolve("snapshot." + role + "." + phase + ".txt");
        Path temp = root.resolve("snapshot." + role + "." + phase + ".tmp");
        if (Files.isSymbolicLink(target) || Files.isSymbolicLink(temp)) throw new IOException("Invalid analysis snapshot");
        // The temp file is fully written and closed before the move, so the target holds either
        // the old or the new complete snapshot.
        try (OutputStream output = Files.newOutputStream(temp)) { buffer.copy(output); }
        // An atomic rename is tried first; on file systems that reject it, a plain replacing move
        // is used.
        try { Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); }
        catch (AtomicMoveNotSupportedException ignored) { Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING); }
    }

    /**
     * Writes the fixed header lines with the two status flags, then the heading under which
     * appendStored writes the snapshots.
     */
    static void exportHeader(OutputStream output, boolean refreshed, boolean synced) throws IOException {
        output.write(("SS Mobile analysis export\n"
                + "导出前状态采集 / capture before export: " + (refreshed ? "完成 / complete" : "未完成 / incomplete") + "\n"
                + "日志落盘 / log synced: " + (synced ? "完成 / complete" : "未完成，末尾记录可能缺失 / incomplete, the tail may be missing") + "\n"
                + "\n--- 已保存的环境快照 / stored environment snapshots ---\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Copies every stored snapshot in name order, each row checked again by the sanitizer, and
     * returns the newest snapshot's time (0 when none could be read).
     */
    static long appendStored(File dir, OutputStream output) throws IOException {
        Path root = dir.toPath().toAbsolutePath().normalize();
        List<Path> files = new ArrayList<>();
        // A missing or symlinked directory leaves the list empty, which later prints "(none)".
        if (!Files.isSymbolicLink(root) && Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS))
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(root, "snapshot.*.txt")) {
                // At most 64 matches are taken, in the order the directory stream yields them;
                // sorting happens only after this cap.
                for (Path file : stream) if (files.size() < 64) files.add(file);
            }
        Collections.sort(files);
        long newest = 0L;
        for (Path file : files) {
            String name = file.getFileName().toString();
            // The role is the text between "snapshot." and the next dot, for example
            // "snapshot.game.launch.txt" gives "game".
            String role = name.substring("snapshot.".length(), name.indexOf('.', "snapshot.".length()));
            // Non-regular files and files over MAX_FILE_BYTES are skipped entirely and get no
            // section heading.
            if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS) || Files.size(file) > MAX_FILE_BYTES) continue;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = Files.newInputStream(file, LinkOption.NOFOLLOW_LINKS)) {
                byte[] chunk = new byte[8192];
                // The size check runs before each write, so a file that grows after the size test
                // can exceed the cap by at most one chunk.
                for (int read; (read = input.read(chunk)) >= 0 && body.size() <= MAX_FILE_BYTES;) body.write(chunk, 0, read);
            }
            // The heading drops ".txt", giving "--- snapshot.game.launch ---".
            StringBuilder text = new StringBuilder("--- ").append(name, 0, name.length() - 4).append(" ---\n");
            for (String line : new String(body.toByteArray(), StandardCharsets.UTF_8).split("\n")) {
                // The role taken from the file name is handed to the sanitizer; lines it rejects
                // (null) are left out.
                String safe = AnalysisSanitizer.exportLine(line, role);
                if (safe == null) continue;
                text.append(safe).append('\n');
                // The timestamp is the text before the first tab, parsed as an ISO instant; a line
                // with no tab or an unparsable time throws a RuntimeException and only misses the
                // newest calculation.
                try { newest = Math.max(newest, Instant.parse(safe.substring(0, safe.indexOf('\t'))).toEpochMilli()); }
                catch (RuntimeException ignored) {}
            }
            output.write(text.toString().getBytes(StandardCharsets.UTF_8));
        }
        // "(none)" appears only when no file matched; if files matched but were all skipped,
        // nothing is written for them.
        if (files.isEmpty()) output.write("(none)\n".getBytes(StandardCharsets.UTF_8));
        return newest;
    }

    /** A fresh "<millis>-<uuid>" generation for rows made at export time. */
    static String exportGeneration(long now) {
        // The millisecond prefix orders generations by time, and the random UUID keeps two
        // generations made in the same millisecond apart.
        return now + "-" + UUID.randomUUID();
    }
}
