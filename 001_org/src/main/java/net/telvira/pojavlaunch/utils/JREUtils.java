package net.telvira.pojavlaunch.utils;

import java.nio.ByteBuffer;

@SuppressWarnings("unused")
public final class JREUtils {
    private JREUtils() {}

    static {
        // Both libraries load when the class first initializes; if either fails to load, none of
        // the native methods here can be used.
        System.loadLibrary("pojavexec");
        System.loadLibrary("pojavexec_awt");
    }

    public static native void setLdLibraryPath(String ldLibraryPath);
    public static native void setUseTurnip(boolean useTurnip);

    // Renderer configuration handed to the native side.
    public static native boolean configureRenderspec(String renderspec, boolean allowNpotGl2,
            boolean disable3dtexGl2, int fsr1Gl2);
    public static native void configureRenderspecDisplay(int width, int height, int refreshRate);

    public static native void preloadVulkan();

    public static native boolean renderAWTScreenFrame(ByteBuffer buffer);

    public static native int chdir(String path);

    private static native void nsetRendererLibraryPath(String rendererLibPath);
    /**
     * mainPath is required and always comes last. A non-null rendererLibPath is put in front with
     * a ':' separator, so "r" and "m" become "r:m".
     */
    public static void setRendererLibraryPath(String mainPath, String rendererLibPath) {
        if(mainPath == null) throw new NullPointerException("mainPath");
        nsetRendererLibraryPath(rendererLibPath != null ? rendererLibPath + ":" + mainPath : mainPath);
    }
}
