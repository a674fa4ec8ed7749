// Stand-in, for the game-side tests (see Mouse): the input lock LWJGL's input classes share.
package org.lwjgl.input;

final class OpenGLPackageAccess {
    static final Object global_lock = new Object();

    private OpenGLPackageAccess() {
    }
}
