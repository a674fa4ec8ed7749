/*
 * Writes an analysis export in a fixed order: flush the source, header with the flush result,
 * stored snapshots, current environment, exit and native checks, then the retained log. The
 * environment and exit sections are collected in Buffers under one export generation and copied
 * out as whole sections. A RuntimeException from the source's environment or incidents call is
 * recorded as a marker instead of stopping the export. IOExceptions from the output stream
 * propagate to the caller.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Flush-then-format export. */
final class AnalysisExport {
    private AnalysisExport() {}

    static void write(File directory, OutputStream output, long now,
                      Source source) throws IOException {
        // Called before anything else so the header can report whether the flush refreshed and
        // synced the data.
        Prepared state = source.flush();
        AnalysisSnapshot.exportHeader(output, state.refreshed, state.synced);
        long latest = AnalysisSnapshot.appendStored(directory, output);
        String export = AnalysisSnapshot.exportGeneration(now);
        output.write("\n--- 导出时当前环境 / current environment at export (may differ from the incident) ---\n"
                .getBytes(StandardCharsets.UTF_8));
        AnalysisSnapshot.Buffer environment =
                new AnalysisSnapshot.Buffer("launcher", export, now, "export_current_environment");
        try { source.environment(environment); }
        catch (RuntimeException unavailable) { environment.record("environment_unavailable"); }
        environment.copy(output);
        output.write("\n--- Export-time exit/native checks; not evidence that these events occurred while recording ---\n"
                .getBytes(StandardCharsets.UTF_8));
        AnalysisSnapshot.Buffer exit = new AnalysisSnapshot.Buffer("launcher", export, now, "export_incident_check");
        // Uses the latest retained time when it lies in (0, now]; otherwise it looks back 24
        // hours, floored at 0. For example, with now = 100,000,000 and no latest time, since =
        // 13,600,000.
        long since = latest > 0 && latest <= now ? latest : Math.max(0, now - 24L * 60 * 60 * 1000);
        exit.record("export_check_scope", "category", latest > 0 && latest <= now
                ? "since_latest_retained_analysis" : "last_24h_fallback", "since_ms", since);
        try { source.incidents(since, exit); }
        catch (RuntimeException unavailable) { exit.record("export_capture_unavailable"); }
        exit.copy(output);
        output.write("\n--- Retained runtime recording ---\n".getBytes(StandardCharsets.UTF_8));
        AnalysisLog.export(directory, output);
    }

    interface Source {
        Prepared flush();
        void incidents(long since, AnalysisSnapshot.Reporter report);
        void environment(AnalysisSnapshot.Reporter report);
    }

    static final class Prepared {
        final boolean refreshed;
        final boolean synced;

        Prepared(boolean refreshed, boolean synced) {
            this.refreshed = refreshed;
            this.synced = synced;
        }
    }

}
