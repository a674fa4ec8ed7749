package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the export's stored snapshots rest on: bounds, one file per role and phase, re-checked rows. */
public class AnalysisSnapshotTest {
    private static final String GENERATION = "1700000000000-123e4567-e89b-12d3-a456-426614174000";
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static String text(AnalysisSnapshot.Buffer buffer) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        buffer.copy(out);
        return out.toString("UTF-8");
    }

    @Test public void bufferIsBoundedAndSaysHowManyRowsItDropped() throws Exception {
        AnalysisSnapshot.Buffer buffer = new AnalysisSnapshot.Buffer("launcher", GENERATION, 1_700_000_000_000L, "start");
        for (int i = 0; i < AnalysisSnapshot.MAX_ROWS + 9; i++) buffer.record("enabled_mod", "mod_id", "mod" + i, "path", "/secret");
        String text = text(buffer);
        assertEquals(AnalysisSnapshot.MAX_ROWS + 1, text.split("\n").length);
        assertTrue(text, text.endsWith("\tsnapshot_truncated\tcount=10\n"));
        assertFalse(text, text.contains("/secret"));
    }

    @Test public void savedSnapshotsReplaceTheirRoleAndPhaseAndComeBackRechecked() throws Exception {
        File dir = temp.getRoot();
        ByteArrayOutputStream none = new ByteArrayOutputStream();
        assertEquals(0L, AnalysisSnapshot.appendStored(dir, none));

        AnalysisSnapshot.Buffer old = new AnalysisSnapshot.Buffer("launcher", GENERATION, 1_700_000_000_000L, "start");
        old.record("mod_snapshot", "count", 1);
        AnalysisSnapshot.save(dir, "launcher", "start", old);
        AnalysisSnapshot.Buffer fresh = new AnalysisSnapshot.Buffer("launcher", GENERATION, 1_700_000_005_000L, "start");
        fresh.record("mod_snapshot", "count", 2);
        AnalysisSnapshot.save(dir, "launcher", "start", fresh);
        AnalysisSnapshot.Buffer game = new AnalysisSnapshot.Buffer("game", GENERATION, 1_700_000_009_000L, "launch");
        AnalysisSnapshot.save(dir, "game", "launch", game);
        // A row edited on disk to carry another role or an unlisted field is dropped or cut back.
        File gameFile = new File(dir, "snapshot.game.launch.txt");
        Files.write(gameFile.toPath(), (new String(Files.readAllBytes(gameFile.toPath()), StandardCharsets.UTF_8)
                + "2023-11-14T22:13:29.000Z\tlauncher\t" + GENERATION + "\tforged\n"
                + "2023-11-14T22:13:29.000Z\tgame\t" + GENERATION + "\tmod_snapshot\tcount=3\tpath=/secret\n")
                .getBytes(StandardCharsets.UTF_8));

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        assertEquals(1_700_000_009_000L, AnalysisSnapshot.appendStored(dir, out));
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("--- snapshot.game.launch ---\n") && text.contains("--- snapshot.launcher.start ---\n"));
        assertTrue(text, text.contains("\tmod_snapshot\tcount=2\n") && !text.contains("count=1"));
        assertTrue(text, text.contains("\tgame\t" + GENERATION + "\tmod_snapshot\tcount=3\n"));
        assertFalse(text, text.contains("forged") || text.contains("/secret"));
    }
}
