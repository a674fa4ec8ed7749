// Stand-in for the content container of the game's scroll panel.
package com.fs.starfarer.ui;

public final class ScrollContent extends Panel {
    public ScrollContent(float x, float y, float width, float height) {
        super(x, y, width, height);
    }
}
