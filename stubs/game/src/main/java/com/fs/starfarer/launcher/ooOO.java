// Stand-in for the game's licence store, the class OriginalLicense looks up by name. Member names
// are copied in the escaped form OriginalLicense uses. Like a licence server that knows no key,
// it refuses every key, always: validation and registration are false whatever was saved.
package com.fs.starfarer.launcher;

import java.util.prefs.Preferences;

public final class ooOO {
    private static final ooOO INSTANCE = new ooOO();
    private String saved;

    private ooOO() {
    }

    public static ooOO \u00d300000() {
        return INSTANCE;
    }

    public boolean \u00d300000(String key) {
        return false;
    }

    public boolean \u00d600000() {
        return false;
    }

    public void o00000(String key) {
        saved = key;
    }

    public Preferences \u00d4O0000() {
        return Preferences.userNodeForPackage(ooOO.class);
    }
}
