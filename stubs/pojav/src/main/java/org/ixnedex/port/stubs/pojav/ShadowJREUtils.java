package org.ixnedex.port.stubs.pojav;

import java.io.File;
import java.nio.ByteBuffer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for pojavexec's JREUtils natives (library paths, renderer set-up, AWT frames, chdir).
 * Records each call. There is no GL renderer here: set-up succeeds, and no AWT frame is ever ready.
 */
@Implements(className = "net.telvira.pojavlaunch.utils.JREUtils", isInAndroidSdk = false)
public class ShadowJREUtils {
    /** The directory the last chdir moved to, or null. */
    public static String directory;

    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void setLdLibraryPath(String ldLibraryPath) {
        PojavCalls.record("JREUtils.setLdLibraryPath", ldLibraryPath);
    }

    @Implementation
    protected static void setUseTurnip(boolean useTurnip) {
        PojavCalls.record("JREUtils.setUseTurnip", useTurnip);
    }

    @Implementation
    protected static boolean configureRenderspec(String renderspec, boolean allowNpotGl2,
            boolean disable3dtexGl2, int fsr1Gl2) {
        PojavCalls.record("JREUtils.configureRenderspec", renderspec, allowNpotGl2, disable3dtexGl2, fsr1Gl2);
        return true;
    }

    @Implementation
    protected static void configureRenderspecDisplay(int width, int height, int refreshRate) {
        PojavCalls.record("JREUtils.configureRenderspecDisplay", width, height, refreshRate);
    }

    @Implementation
    protected static void preloadVulkan() {
        PojavCalls.record("JREUtils.preloadVulkan");
    }

    @Implementation
    protected static boolean renderAWTScreenFrame(ByteBuffer buffer) {
        PojavCalls.record("JREUtils.renderAWTScreenFrame", buffer == null ? 0 : buffer.capacity());
        return false;
    }

    /** Like chdir(2): 0 when path is a directory, -1 otherwise. */
    @Implementation
    protected static int chdir(String path) {
        PojavCalls.record("JREUtils.chdir", path);
        if (path == null || !new File(path).isDirectory()) return -1;
        directory = path;
        return 0;
    }

    @Implementation
    protected static void nsetRendererLibraryPath(String rendererLibPath) {
        PojavCalls.record("JREUtils.nsetRendererLibraryPath", rendererLibPath);
    }

    @Resetter
    public static void reset() {
        directory = null;
        PojavCalls.clear();
    }
}
