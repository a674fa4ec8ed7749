// Stand-in for the game's dialog panel base, always fully shown.
package com.fs.starfarer.ui;

public class oo0O extends Panel {
    public oo0O(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public boolean isFullyShown() {
        return true;
    }

    public boolean isBeingDismissed() {
        return false;
    }
}
