package net.telvira.pojavlaunch.utils.jre;

import android.content.Context;

public final class JavaRunner {
    private JavaRunner() {}

    static { System.loadLibrary("pojavexec"); }

    /**
     * Any JavaRunner call first loads pojavexec. Failures to load the JVM can surface as
     * VMLoadException.
     */
    public static native boolean nativeLoadJVM(
        final String libjvm,
        final String[] envp,
        final String cwd,
        final String[] argv,
        final boolean server)
        throws VMLoadException;

    public static native void nativeSetupExit(final Context context);
}
