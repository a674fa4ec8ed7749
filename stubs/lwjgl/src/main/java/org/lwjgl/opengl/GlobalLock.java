// Stand-in, for the game-side tests, beside the headless Display stand-in: LWJGL's package
// org.lwjgl.opengl is sealed, so the lock that org.lwjgl.input reads must come from here too.
package org.lwjgl.opengl;

final class GlobalLock {
    static final Object lock = new Object();

    private GlobalLock() {
    }
}
