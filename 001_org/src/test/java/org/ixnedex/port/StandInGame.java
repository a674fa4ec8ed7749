package org.ixnedex.port;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/** Test helper: the stand-in game (stubs/game) as the user's game. */
final class StandInGame {
    private StandInGame() { }

    /** The stand-in game's ZIP, an absolute path (surefire sets game.zip in 001_org/pom.xml). */
    static File zip() {
        String path = System.getProperty("game.zip");
        File zip = path == null ? null : new File(path).getAbsoluteFile();
        if (zip == null || !zip.isFile()) throw new IllegalStateException("Build stubs/game first: its target/game.zip is the user's game");
        return zip;
    }

    /** Imports the stand-in game into app's storage with the app's own import, as before a device test. */
    static void importGame(Context app) throws IOException {
        new GameArchive(app.getExternalFilesDir(null), new File(app.getFilesDir(), "game-storage.lock")).importGame(new ModTransfer.LocalSource(zip().toPath()), false);
    }
}
