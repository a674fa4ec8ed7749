package org.ixnedex.port.stubs.pojav;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the native library pojavexec: what its shadows were handed, in call order, one
 * line per call ("Class.method arg arg"), so tests and tries can read the app's calls back.
 */
public final class PojavCalls {
    private static final List<String> CALLS = new ArrayList<>();

    private PojavCalls() {}

    static synchronized void record(String method, Object... args) {
        StringBuilder line = new StringBuilder(method);
        for (Object arg : args) line.append(' ').append(arg);
        CALLS.add(line.toString());
    }

    /** Every call recorded since the last clear. */
    public static synchronized List<String> all() {
        return new ArrayList<>(CALLS);
    }

    /** The recorded calls whose line starts with prefix, e.g. "GLFW.sendKeyEvent". */
    public static synchronized List<String> of(String prefix) {
        List<String> result = new ArrayList<>();
        for (String call : CALLS) if (call.startsWith(prefix)) result.add(call);
        return result;
    }

    public static synchronized void clear() {
        CALLS.clear();
    }
}
