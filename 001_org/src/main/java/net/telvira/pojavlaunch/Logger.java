/*
 * Native logging hooks whose class initializer loads pojavexec; the nested interface is the
 * callback type passed to setLogListener.
 */
package net.telvira.pojavlaunch;

public final class Logger {
    static {
        System.loadLibrary("pojavexec");
    }

    private Logger() {
    }

    public interface eventLogListener {
        void onEventLogged(String text);
    }

    public static native void setLogListener(eventLogListener listener);
    public static native void appendToLog(String text);
    public static native void begin(String path);
}
