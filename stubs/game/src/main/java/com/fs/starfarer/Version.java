// Stand-in for the game's version class: the constant LauncherVersions reads from the game jar.
package com.fs.starfarer;

public final class Version {
    public static final String versionOnly = "1.0-stand-in";

    private Version() {
    }
}
