// Stand-in, for the game-side tests (see Mouse): LWJGL's keyboard with its read buffer of 18-byte
// events (key, state, character, nanos, repeat), created once create() is called; no key is held.
package org.lwjgl.input;

import java.nio.ByteBuffer;

public final class Keyboard {
    public static final int KEY_R = 0x13;
    public static final int KEY_LSHIFT = 0x2A;
    public static final int KEY_RSHIFT = 0x36;
    public static final int KEY_LCONTROL = 0x1D;
    public static final int KEY_RCONTROL = 0x9D;
    public static final int KEY_LMENU = 0x38;
    public static final int KEY_RMENU = 0xB8;
    private static final ByteBuffer readBuffer = (ByteBuffer) ByteBuffer.allocate(18 * 32).flip();
    private static volatile boolean created;
    private static int eventKey;
    private static boolean eventState;

    private Keyboard() {
    }

    public static void create() {
        created = true;
    }

    public static boolean isCreated() {
        return created;
    }

    public static boolean isKeyDown(int key) {
        return false;
    }

    /** Reads the next event from the read buffer, as the game's input loop does. */
    public static boolean next() {
        synchronized (OpenGLPackageAccess.global_lock) {
            if (readBuffer.remaining() < 18) return false;
            eventKey = readBuffer.getInt();
            eventState = readBuffer.get() != 0;
            readBuffer.getInt();
            readBuffer.getLong();
            readBuffer.get();
            return true;
        }
    }

    public static int getEventKey() {
        return eventKey;
    }

    public static boolean getEventKeyState() {
        return eventState;
    }
}
