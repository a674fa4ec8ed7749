package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in game's ZIP (stubs/game/target/game.zip), imported as the user's game. */
public class GameZipImportTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void importedGameZipIsInstalledAndShowsItsVersion() throws Exception {
        File external = temp.newFolder("external");
        File game = new File(external, "game");
        assertFalse(GameArchive.isInstalled(game));
        new GameArchive(external, new File(temp.getRoot(), "game-storage.lock")).importGame(StandInGame.source(StandInGame.zip()), false);
        assertTrue(GameArchive.isInstalled(game));
        assertEquals("1.0-stand-in", LauncherVersions.read(new File(game, "ixnedex-core"), null, null).game);
    }
}
