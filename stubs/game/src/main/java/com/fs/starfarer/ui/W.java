// Stand-in for the game's widget base: holds the element with keyboard focus.
package com.fs.starfarer.ui;

public final class W {
    private static volatile supersuper focus;

    private W() {
    }

    public static supersuper \u00d300000() {
        return focus;
    }

    public static void setFocus(supersuper element) {
        focus = element;
    }
}
