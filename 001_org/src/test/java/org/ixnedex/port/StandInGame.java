package org.ixnedex.port;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.TimeUnit;

import org.ixnedex.port.stubs.device.Device;
import org.ixnedex.port.stubs.pojav.PojavCalls;
import org.ixnedex.port.stubs.pojav.ShadowJavaRunner;

/** Test helper: the stand-in game (stubs/game) as the user's game, and the end of its process. */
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

    /**
     * Closing every screen ends the game as the player would; its process and the JVM in it go too,
     * and MainActivity's static state is reset, so the next test starts in a fresh one.
     */
    static void endGameProcess(Device device) throws Exception {
        while (device != null && device.activity() != null) {
            device.activity().finish();
            device.waitFor(10);
        }
        java.lang.Process child = ShadowJavaRunner.child();
        if (child != null) child.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().equals("Ixnedex JVM")) thread.join(10_000);
        shadowOf(Looper.getMainLooper()).idle();
        for (Field field : MainActivity.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof GameStorageLock) ((GameStorageLock) value).close();
            if (value instanceof UiCommandChannel) ((UiCommandChannel) value).close();
            if (value instanceof CameraCommandChannel) ((CameraCommandChannel) value).close();
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        ShadowJavaRunner.reset();
        PojavCalls.clear();
    }
}
