// Stand-in, for the game-side tests, beside the headless Display stand-in: LWJGL's mouse as the
// Android renderer provides it in the game's JVM, created once create() is called, keeping the
// cursor position it is given. LWJGL's package org.lwjgl.input is sealed, so its classes this
// project uses all come from here.
package org.lwjgl.input;

public final class Mouse {
    private static volatile boolean created;
    private static volatile int x;
    private static volatile int y;

    private Mouse() {
    }

    public static void create() {
        created = true;
    }

    public static boolean isCreated() {
        return created;
    }

    public static void setCursorPosition(int newX, int newY) {
        x = newX;
        y = newY;
    }

    public static int getX() {
        return x;
    }

    public static int getY() {
        return y;
    }
}
