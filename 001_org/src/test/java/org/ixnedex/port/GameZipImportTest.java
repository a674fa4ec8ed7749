package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The stand-in game's ZIP (stubs/game/target/game.zip), imported as the user's game. */
public class GameZipImportTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void importedGameZipIsInstalledAndShowsItsVersion() throws Exception {
        File zip = new File("../stubs/game/target/game.zip");
        ModTransfer.Source source = new ModTransfer.Source() {
            @Override public ModTransfer.Stat stat() {
                return new ModTransfer.Stat(zip.getAbsolutePath(), zip.getName(), false, zip.length(), zip.lastModified(), false, false);
            }
            @Override public List<? extends ModTransfer.Source> list() { return Collections.emptyList(); }
            @Override public InputStream open() throws java.io.IOException { return new FileInputStream(zip); }
            @Override public boolean delete() { return false; }
        };
        File external = temp.newFolder("external");
        File game = new File(external, "game");
        assertFalse(GameArchive.isInstalled(game));
        new GameArchive(external, new File(temp.getRoot(), "game-storage.lock")).importGame(source, false);
        assertTrue(GameArchive.isInstalled(game));
        assertEquals("1.0-stand-in", LauncherVersions.read(new File(game, "ixnedex-core"), null, null).game);
    }
}
