// Stand-in, for these tests only (see Mouse): the input lock LWJGL's input classes share.
package org.lwjgl.input;

final class OpenGLPackageAccess {
    static final Object global_lock = new Object();

    private OpenGLPackageAccess() {
    }
}
