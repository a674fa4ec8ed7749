// Stand-in, for the game-side tests, for LWJGL's Display as the Android renderer provides it in the
// game's JVM: a headless display, created and active, at the startRes size. The real class needs
// a native library and a screen this machine lacks; every other LWJGL class is the real 2.9.3 one.
package org.lwjgl.opengl;

public final class Display {
    private Display() {
    }

    public static boolean isCreated() {
        return true;
    }

    public static boolean isActive() {
        return true;
    }

    public static int getWidth() {
        return Integer.parseInt(System.getProperty("startRes", "1280x768").split("x")[0]);
    }

    public static int getHeight() {
        return Integer.parseInt(System.getProperty("startRes", "1280x768").split("x")[1]);
    }
}
