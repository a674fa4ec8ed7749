/*
 * Finds JVM fatal-error logs named hs_err_pid followed by digits and .log in one directory, and
 * pulls a few crash facts out of a single report. recent keeps the newest 64 matching regular
 * files modified at or after a given time, returned oldest first, and flags truncation when more
 * matched or more than 4096 entries were scanned. read scans at most 262144 bytes of a report line
 * by line and passes each line to header, which yields a signal state pair or a native
 * module/offset pair; at most 16 facts are kept.
 */
package org.ixnedex.port;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AnalysisNativeCrash {
    static final class Report {
        final Path path;
        final String name;
        final long modified;
        final String stamp;

        Report(Path path, String name, long modified, long size) {
            this.path = path;
            this.name = name;
            this.modified = modified;
            // Modification time and size joined by a colon, e.g. modified 5000 and size 812 give
            // "5000:812".
            this.stamp = modified + ":" + size;
        }
    }

    static final class Recent {
        final List<Report> reports;
        final boolean truncated;

        Recent(List<Report> reports, boolean truncated) {
            this.reports = reports;
            this.truncated = truncated;
        }
    }

    static final class Headers {
        final List<String[]> values;
        final boolean truncated;

        Headers(List<String[]> values, boolean truncated) {
            this.values = values;
            this.truncated = truncated;
        }
    }

    private static final Pattern SIGNAL = Pattern.compile(
            ".*\\b(SIGSEGV|SIGBUS|SIGILL|SIGFPE|SIGABRT|SIGTRAP)\\b.*");
    private static final Pattern FRAME = Pattern.compile(
            "^[# ]*[CV] +\\[([A-Za-z0-9_.-]+\\.so)(?:\\+0x([0-9a-fA-F]{1,16}))?\\].*");

    private AnalysisNativeCrash() {
    }

    static Headers read(Path path) throws IOException {
        // A line longer than this buffer sets overflow and is skipped whole rather than parsed
        // from a cut prefix.
        byte[] line = new byte[2048];
        ArrayList<String[]> result = new ArrayList<String[]>();
        boolean truncated = false;
        int bytes = 0;
        int length = 0;
        boolean overflow = false;
        int matches = 0;
        try (InputStream in = new BufferedInputStream(Files.newInputStream(path))) {
            while (bytes < 262144) {
                int value = in.read();
                if (value == -1) {
                    break;
                }
                bytes++;
                if (value == '\n') {
                    String[] fact = overflow ? null :
                            header(new String(line, 0, length, StandardCharsets.US_ASCII));
                    if (fact != null) {
                        if (matches < 16) {
                            result.add(fact);
                        }
                        // Counting continues past 16 so the truncated flag can tell that facts
                        // were dropped.
                        matches++;
                    }
                    length = 0;
                    overflow = false;
                } else if (length < line.length) {
                    line[length++] = (byte) value;
                } else {
                    overflow = true;
                }
            }
            // A last line without a trailing newline is still parsed, unless the byte cap was hit,
            // since that line may then be cut short.
            if (length > 0 && !overflow && bytes < 262144) {
                String[] fact = header(new String(line, 0, length, StandardCharsets.US_ASCII));
                if (fact != null) {
                    if (matches < 16) {
                        result.add(fact);
                    }
                    matches++;
                }
            }
            truncated = bytes >= 262144 ||
                    matches > 16;
            return new Headers(result, truncated);
        }
    }

    static Recent recent(Path root, long checkedAtMillis) throws IOException {
        final Comparator<Report> oldestFirst = Comparator
                .<Report>comparingLong(report -> report.modified)
                .thenComparing(report -> report.name);
        // Oldest report sits at the head, so removing it keeps the newest 64.
        final PriorityQueue<Report> retained = new PriorityQueue<Report>(
                65, oldestFirst);
        final int maximum = 4096;
        int matched = 0;
        boolean truncated = false;
        int scanned = 0;
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(root, "hs_err_pid*.log")) {
            for (Path entry : entries) {
                // Every entry the glob yields counts toward the 4096 limit, including ones the
                // stricter name check below rejects.
                if (++scanned > maximum) {
                    truncated = true;
                    break;
                }
                String name = entry.getFileName().toString();
                // The glob alone would admit names such as hs_err_pidx.log; the regex demands 1 to
                // 12 digits, and NOFOLLOW_LINKS excludes symbolic links.
                if (!name.matches("hs_err_pid[0-9]{1,12}\\.log") ||
                        !Files.isRegularFile(entry, LinkOption.NOFOLLOW_LINKS)) {
                    continue;
                }
                long modified = Files.getLastModifiedTime(
                        entry, LinkOption.NOFOLLOW_LINKS).toMillis();
                if (modified < checkedAtMillis) {
                    continue;
                }
                matched++;
                retained.add(new Report(entry, name, modified, Files.size(entry)));
                // The queue never holds more than 65 reports; removing the head drops the oldest,
                // with ties broken by name.
                if (retained.size() > 64) {
                    retained.remove();
                }
            }
        }
        ArrayList<Report> reports = new ArrayList<Report>(retained);
        // Iterating a PriorityQueue does not give sorted order, so the copy is sorted explicitly.
        reports.sort(oldestFirst);
        return new Recent(reports, truncated ||
                matched > 64);
    }

    static String[] header(String line) {
        if (line == null || line.length() > 2048) {
            return null;
        }
        // Signals are only recognised on lines starting with '#', e.g. "# SIGSEGV (0xb) at pc=..."
        // gives {"state", "SIGSEGV"}.
        if (line.startsWith("#")) {
            Matcher matcher = SIGNAL.matcher(line);
            if (matcher.matches()) {
                return new String[]{"state", matcher.group(1)};
            }
        }
        Matcher matcher = FRAME.matcher(line);
        if (matcher.matches()) {
            // For "C  [libfoo.so+0x1a2b]  f" this returns {"module", "libfoo.so", "offset",
            // "0x1a2b"}; without a +0x part the offset is "unknown".
            return new String[]{
                    "module", matcher.group(1),
                    "offset", matcher.group(2) == null ? "unknown" : "0x" + matcher.group(2)
            };
        }
        return null;
    }
}
