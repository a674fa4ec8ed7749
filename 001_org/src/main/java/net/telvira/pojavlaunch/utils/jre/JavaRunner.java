/*
 * Loads the pojavexec native library when the class initializes, then declares native calls: one
 * starts a JVM from a libjvm path, VM arguments, main class and program arguments, and one is set
 * up from a Context.
 */
package net.telvira.pojavlaunch.utils.jre;

import android.content.Context;

public final class JavaRunner {
    private JavaRunner() {}

    static { System.loadLibrary("pojavexec"); }

    public static native boolean nativeLoadJVM(
        final String libjvm,
        final String[] vmArgs,
        final String mainClass,
        final String[] args,
        final boolean server)
        throws VMLoadException;

    public static native void nativeSetupExit(final Context context);
}
