package org.ixnedex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The offline transaction the game import and update rest on: a crash at any step recovers. */
public class GameArchiveTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Stands in for the app being killed at a step: the failure's own rollback dies too. */
    private static final class Crash implements GameArchive.Faults {
        final String at;
        boolean crashed;

        Crash(String at) { this.at = at; }

        @Override public void checkpoint(String name) throws IOException {
            if (!crashed && name.equals(at)) { crashed = true; throw new IOException("killed at " + name); }
            if (crashed && name.equals("rollback-started")) throw new IOException("killed again");
        }
    }

    @Test
    public void anUpdateKilledAtAnyStepRecoversTheOldGameOrTheCommittedNewOneWithTheSaves() throws Exception {
        File newer = GameTransferJobsTest.newerGame(temp.newFolder("zips"));
        for (String step : new String[] {"validated", "prepared", "old-moved", "new-moved", "committed"}) {
            File external = temp.newFolder(step);
            File lock = new File(external, "lock");
            new GameArchive(external, lock).importGame(source(GameTransferJobsTest.gameZip()), false);
            File save = new File(external, "game/saves/alpha/campaign.xml");
            assertTrue(save.getParentFile().mkdirs());
            Files.write(save.toPath(), "<CampaignEngine><a>1</a></CampaignEngine>".getBytes(StandardCharsets.UTF_8));

            try {
                new GameArchive(external, lock, new Crash(step)).importGame(source(newer), true);
                fail("no crash at " + step);
            } catch (IOException killed) {
                // the app died here; the next start recovers
            }
            new GameArchive(external, lock).recover();

            File game = new File(external, "game");
            assertTrue(step, GameArchive.isInstalled(game));
            String version = LauncherVersions.read(new File(game, "ixnedex-core"), null, null).game;
            assertEquals(step, step.equals("committed") ? "1.1-stand-in" : "1.0-stand-in", version);
            assertArrayEquals(step, "<CampaignEngine><a>1</a></CampaignEngine>".getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(save.toPath()));
            assertFalse(step, new File(external, ".game-transfers/transaction").exists());
            assertFalse(step, new File(game, GameFiles.RECEIPT).exists());
        }
    }

    /** The picked document as the transfer sees it, read from a local file. */
    private static ModTransfer.Source source(File file) {
        return new ModTransfer.Source() {
            @Override public ModTransfer.Stat stat() {
                return new ModTransfer.Stat(file.getAbsolutePath(), file.getName(), false, file.length(),
                        file.lastModified(), false, false);
            }

            @Override public List<? extends ModTransfer.Source> list() { return Collections.emptyList(); }

            @Override public InputStream open() throws IOException { return new FileInputStream(file); }

            @Override public boolean delete() { return false; }
        };
    }
}
