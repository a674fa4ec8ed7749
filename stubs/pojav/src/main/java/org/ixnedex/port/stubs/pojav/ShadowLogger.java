/*
 * The class lock guards the path and listener; appendToLog copies them under it, then writes and
 * notifies outside it, silently dropping I/O and reflection failures.
 */
package org.ixnedex.port.stubs.pojav;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for pojavexec's Logger natives: begin(path) starts the log file, appendToLog writes a
 * line to it and hands it to the listener set with setLogListener.
 */
@Implements(className = "net.telvira.pojavlaunch.Logger", isInAndroidSdk = false)
public class ShadowLogger {
    private static String path;
    private static Object listener;

    @Implementation
    protected static void __staticInitializer__() {}

    /** The log file begin() was given, or null. */
    public static synchronized String path() {
        return path;
    }

    @Implementation
    protected static synchronized void begin(String logPath) {
        PojavCalls.record("Logger.begin", logPath);
        path = logPath;
        try (FileOutputStream truncate = new FileOutputStream(logPath)) {
            // The native logger starts each session with an empty file.
        } catch (IOException ignored) {
        }
    }

    @Implementation
    protected static synchronized void setLogListener(
            @ClassName("net.telvira.pojavlaunch.Logger$eventLogListener") Object logListener) {
        PojavCalls.record("Logger.setLogListener", logListener != null);
        listener = logListener;
    }

    @Implementation
    protected static void appendToLog(String text) {
        String file; Object target;
        synchronized (ShadowLogger.class) { file = path; target = listener; }
        if (file != null) {
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((text + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
        if (target != null) {
            try {
                // The listener's type is named only by string, so onEventLogged is found
                // reflectively.
                Method logged = target.getClass().getMethod("onEventLogged", String.class);
                logged.setAccessible(true);
                logged.invoke(target, text);
            } catch (ReflectiveOperationException ignored) {
            }
        }
    }

    @Resetter
    public static synchronized void reset() {
        path = null;
        listener = null;
    }
}
