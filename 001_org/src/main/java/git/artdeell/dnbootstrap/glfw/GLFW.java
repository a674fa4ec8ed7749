package git.artdeell.dnbootstrap.glfw;

import android.view.Surface;

/** Input and surface entry points of the GLFW layer inside pojavexec. */
public final class GLFW {
    static {
        // The native methods below need pojavexec loaded before their first call.
        System.loadLibrary("pojavexec");
    }

    private GLFW() {
    }

    /** Cursor position as a fraction (0..1) of the surface; sendMousePos hands the current value on. */
    public static volatile double cursorX, cursorY;

    public static native void sendMousePos();
    public static native void sendMouseEvent(int button, int action, int mods);
    public static native void sendKeyEvent(int key, int action, int mods);
    /** Android key code; the native side maps it to a GLFW key and types the character on a press. */
    public static native void sendRawKeyEvent(int keyCode, int action, int mods, char character);
    public static native void sendScrollEvent(float xOffset, float yOffset);

    public static native void nativeSurfaceCreated(Surface surface);
    public static native void nativeSurfaceUpdated();
    public static native void nativeSurfaceDestroyed();
}
