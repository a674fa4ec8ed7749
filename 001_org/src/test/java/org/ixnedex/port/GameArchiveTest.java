/*
 * Kills a replacement import at each named checkpoint in turn and checks what recover() on the
 * next start leaves. Each step gets its own folder holding a first import and a save. The newer
 * game is then imported through a GameArchive holding a Crash hook, and a hook-free GameArchive on
 * the same folder and lock recovers. The game must end up installed, at the new version only if
 * the crash came at "committed", with the save unchanged and no transaction or receipt file left.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The offline transaction the game import and update rest on: a crash at any step recovers. */
public class GameArchiveTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    /** Stands in for the app being killed at a step: the failure's own rollback dies too. */
    private static final class Crash implements GameArchive.Faults {
        /**
         * Checkpoint name at which the first failure is thrown.
         */
        final String at;
        boolean crashed;

        Crash(String at) { this.at = at; }

        @Override public void checkpoint(String name) throws IOException {
            // Throws only once, at the chosen checkpoint. After that, a "rollback-started"
            // checkpoint also throws, so the in-process cleanup dies too and only the later
            // recover() can restore the folder.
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
            // The first install takes false as its second argument and the replacement below takes
            // true. The save is written only after this install, so it exists only inside game/
            // and must survive the swap.
            new GameArchive(external, lock).importGame(new ModTransfer.LocalSource(StandInGame.zip().toPath()), false);
            File save = new File(external, "game/saves/alpha/campaign.xml");
            assertTrue(save.getParentFile().mkdirs());
            Files.write(save.toPath(), "<CampaignEngine><a>1</a></CampaignEngine>".getBytes(StandardCharsets.UTF_8));

            try {
                new GameArchive(external, lock, new Crash(step)).importGame(new ModTransfer.LocalSource(newer.toPath()), true);
                fail("no crash at " + step);
            } catch (IOException killed) {
                // the app died here; the next start recovers
            }
            // A GameArchive without a fault hook plays the next app start.
            new GameArchive(external, lock).recover();

            File game = new File(external, "game");
            assertTrue(step, GameArchive.isInstalled(game));
            String version = LauncherVersions.read(new File(game, "ixnedex-core"), null, null).game;
            // Crashes from "validated" through "new-moved" must roll back to 1.0; a crash at
            // "committed" must keep 1.1.
            assertEquals(step, step.equals("committed") ? "1.1-stand-in" : "1.0-stand-in", version);
            assertArrayEquals(step, "<CampaignEngine><a>1</a></CampaignEngine>".getBytes(StandardCharsets.UTF_8),
                    Files.readAllBytes(save.toPath()));
            assertFalse(step, new File(external, ".game-transfers/transaction").exists());
            assertFalse(step, new File(game, GameFiles.RECEIPT).exists());
        }
    }
}
