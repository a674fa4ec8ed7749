/*
 * Adapts the launcher's license object to the Verifier interface by calling four of its methods
 * reflectively on one instance. The constructor loads the class, checks the accessor and method
 * signatures, and fetches the instance, so a mismatched interface fails at construction rather
 * than at the first check.
 */
package org.ixnedex.port;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.prefs.Preferences;

/** Thin production adapter that calls Starfarer's existing local key store API. */
final class OriginalLicense implements LicenseBootstrap.Verifier {
    private final Object state;
    private final Method validate;
    private final Method registered;
    private final Method save;
    private final Method preferences;

    OriginalLicense() throws Exception {
        Class<?> licence = Class.forName(
                "com.fs.starfarer.launcher.ooOO",
                true,
                Thread.currentThread().getContextClassLoader());
        Method getter = licence.getMethod("\u00d300000");
        validate = licence.getMethod("\u00d300000", String.class);
        registered = licence.getMethod("\u00d600000");
        save = licence.getMethod("o00000", String.class);
        preferences = licence.getMethod("\u00d4O0000");
        // The accessor must be static and return the license class itself, and the other three
        // must have the expected return types.
        if (!Modifier.isStatic(getter.getModifiers())
                || getter.getReturnType() != licence
                || validate.getReturnType() != boolean.class
                || registered.getReturnType() != boolean.class
                || save.getReturnType() != void.class
                || preferences.getReturnType() != Preferences.class) {
            throw new NoSuchMethodException("Unsupported original license interface");
        }
        state = getter.invoke(null);
        if (state == null) throw new IllegalStateException("Original license interface unavailable");
    }

    @Override
    public boolean registered() throws Exception {
        // A null or non-Boolean result counts as not registered.
        return Boolean.TRUE.equals(registered.invoke(state));
    }

    @Override
    public boolean validate(String candidate) throws Exception {
        return Boolean.TRUE.equals(validate.invoke(state, candidate));
    }

    /**
     * Saves the candidate, then accepts it only if the object now reports itself registered; the
     * preferences are flushed only in that case.
     */
    @Override
    public boolean saveAndCheck(String candidate) throws Exception {
        save.invoke(state, candidate);
        if (!registered()) return false;
        ((Preferences) preferences.invoke(state)).flush();
        return true;
    }
}
