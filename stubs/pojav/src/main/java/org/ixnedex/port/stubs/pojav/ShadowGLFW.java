/*
 * Events only append PojavCalls lines; the surface natives just set or clear surface, which reset
 * also clears.
 */
package org.ixnedex.port.stubs.pojav;

import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for pojavexec's GLFW input and surface natives: records each event (mouse position as
 * GLFW.cursorX/cursorY held when sent) and whether a surface is attached.
 */
@Implements(className = "git.artdeell.dnbootstrap.glfw.GLFW", isInAndroidSdk = false)
public class ShadowGLFW {
    /** The surface handed to nativeSurfaceCreated and not yet destroyed, or null. */
    public static volatile Surface surface;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void sendMousePos() {
        try {
            Class<?> glfw = Class.forName("git.artdeell.dnbootstrap.glfw.GLFW");
            // cursorX and cursorY are read reflectively, as sendMousePos takes no arguments.
            PojavCalls.record("GLFW.sendMousePos", glfw.getField("cursorX").get(null), glfw.getField("cursorY").get(null));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected static void sendMouseEvent(int button, int action, int mods) {
        PojavCalls.record("GLFW.sendMouseEvent", button, action, mods);
    }

    @Implementation
    protected static void sendKeyEvent(int key, int action, int mods) {
        PojavCalls.record("GLFW.sendKeyEvent", key, action, mods);
    }

    @Implementation
    protected static void sendRawKeyEvent(int keyCode, int action, int mods, char character) {
        PojavCalls.record("GLFW.sendRawKeyEvent", keyCode, action, mods, (int) character);
    }

    @Implementation
    protected static void sendScrollEvent(float xOffset, float yOffset) {
        PojavCalls.record("GLFW.sendScrollEvent", xOffset, yOffset);
    }

    @Implementation
    protected static void nativeSurfaceCreated(Surface created) {
        PojavCalls.record("GLFW.nativeSurfaceCreated");
        surface = created;
    }

    @Implementation
    protected static void nativeSurfaceUpdated() {
        PojavCalls.record("GLFW.nativeSurfaceUpdated");
    }

    @Implementation
    protected static void nativeSurfaceDestroyed() {
        PojavCalls.record("GLFW.nativeSurfaceDestroyed");
        surface = null;
    }

    @Resetter
    public static void reset() {
        surface = null;
    }
}
