/*
 * Fakes a tap of the R key by writing a press and a release event straight into the Keyboard read
 * buffer, reached by reflection. bind resolves the static buffer field and the shared input lock
 * once. tap then holds that lock while it checks the keyboard and mouse state, moves the cursor
 * and replaces the buffer contents, so the cursor is already in place when the events become
 * readable.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;

/** Queues a key tap for the game's targeting binding. */
final class RuntimeTargetKey {
    /**
     * Each event written below is an int, a byte, an int, a long and a byte, which makes 18 bytes,
     * so two events take 36.
     */
    private static final int TAP_SIZE = 36;

    /**
     * bufferField is assigned last in bind, so a non-null value means inputLock is set too.
     */
    private static Field bufferField;
    private static Object inputLock;

    private RuntimeTargetKey() {
    }

    /**
     * Inserts an R press/release into the empty keyboard read buffer after
     * moving the hardware cursor to the given position. Does nothing while
     * R or a modifier key is held.
     */
    static boolean tap(int x, int y)
            throws ReflectiveOperationException {
        bind();
        synchronized (inputLock) {
            if (!Keyboard.isCreated() || !Mouse.isCreated()) {
                return false;
            }
            int[] modifiers = {
                    Keyboard.KEY_R,
                    Keyboard.KEY_LCONTROL,
                    Keyboard.KEY_RCONTROL,
                    Keyboard.KEY_LSHIFT,
                    Keyboard.KEY_RSHIFT,
                    Keyboard.KEY_LMENU,
                    Keyboard.KEY_RMENU
            };
            for (int modifier : modifiers) {
                if (Keyboard.isKeyDown(modifier)) {
                    return false;
                }
            }
            ByteBuffer buffer = (ByteBuffer) bufferField.get(null);
            // Requiring remaining() == 0 means clear() below cannot discard events that are still
            // unread.
            if (buffer == null || buffer.isReadOnly()
                    || buffer.remaining() != 0 || buffer.capacity() < TAP_SIZE) {
                return false;
            }
            // The events use the buffer's own byte order so that their ints and the long are read
            // back correctly.
            ByteBuffer events = ByteBuffer.allocate(TAP_SIZE)
                    .order(buffer.order());
            long timestamp = System.nanoTime();
            // The press (state 1) and the release (state 0) get timestamps one nanosecond apart,
            // so the release follows the press.
            events.putInt(Keyboard.KEY_R).put((byte) 1).putInt(0).putLong(timestamp)
                    .put((byte) 0);
            events.putInt(Keyboard.KEY_R).put((byte) 0).putInt(0).putLong(timestamp + 1L)
                    .put((byte) 0);
            events.flip();
            Mouse.setCursorPosition(x, y);
            // clear() resets the position to 0, put writes the 36 bytes, and flip() sets the limit
            // to 36, so readers see exactly the two events.
            buffer.clear();
            buffer.put(events);
            buffer.flip();
            return true;
        }
    }

    private static void bind() throws ReflectiveOperationException {
        if (bufferField != null) {
            return;
        }
        Field nextBuffer = Keyboard.class.getDeclaredField("readBuffer");
        Field nextLock = Class.forName(
                "org.lwjgl.input.OpenGLPackageAccess",
                false,
                Keyboard.class.getClassLoader()
        ).getDeclaredField("global_lock");
        // The fields are read with a null receiver, so each must be static and of the expected
        // type.
        if (
                nextBuffer.getType() != ByteBuffer.class
                        || !Modifier.isStatic(nextBuffer.getModifiers())
                        || nextLock.getType() != Object.class
                        || !Modifier.isStatic(nextLock.getModifiers())
        ) {
            throw new NoSuchFieldException("LWJGL keyboard adapter");
        }
        nextBuffer.setAccessible(true);
        nextLock.setAccessible(true);
        Object nextInputLock = nextLock.get(null);
        // Nothing is cached before this check, so a failed bind is retried in full on the next
        // tap.
        if (nextInputLock == null) {
            throw new IllegalStateException("LWJGL input lock");
        }
        inputLock = nextInputLock;
        bufferField = nextBuffer;
    }
}
