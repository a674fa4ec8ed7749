// Stand-in for the game's slider: its range and where it lies. The build renames its input flag
// (RenameMembers).
package com.fs.starfarer.campaign.ui;

import com.fs.starfarer.ui.Panel;

public final class N extends Panel {
    private final float rangeMax;
    private boolean userAdjustable = true;

    public N(float rangeMax, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.rangeMax = rangeMax;
    }

    public float getRangeMax() {
        return rangeMax;
    }

    public float getX() {
        return getPosition().getX();
    }

    public float getWidth() {
        return getPosition().getWidth();
    }
}
