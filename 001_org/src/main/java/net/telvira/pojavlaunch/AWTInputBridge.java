package net.telvira.pojavlaunch;

/** Input and clipboard entry points of the AWT (Cacio) side of pojavexec. */
public final class AWTInputBridge {
    static {
        // The same libraries JREUtils loads; the AWT event queue lives in pojavexec_awt.
        System.loadLibrary("pojavexec");
        System.loadLibrary("pojavexec_awt");
    }

    private AWTInputBridge() {
    }

    /** mask is an AWT button mask: 1024 = BUTTON1_DOWN, 2048 = BUTTON2_DOWN, 4096 = BUTTON3_DOWN. */
    public static native void sendMousePress(int mask, boolean pressed);
    /** Pixel position in the render resolution. */
    public static native void sendMousePos(int x, int y);
    public static native void sendChar(char character);
    public static native void sendKey(char character, int keyCode);
    public static native void nativeClipboardReceived(String data, String mime);
}
