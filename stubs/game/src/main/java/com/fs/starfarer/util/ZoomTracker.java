// Stand-in for the game's zoom tracker: a zoom factor between a minimum and a maximum. The build
// renames this class and its setter (RenameMembers); the getters keep the escaped names the
// bridges use.
package com.fs.starfarer.util;

public final class ZoomTracker {
    private final float minimum;
    private final float maximum;
    private float factor;

    public ZoomTracker(float factor, float minimum, float maximum) {
        this.factor = factor;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public float \u00d400000() {
        return factor;
    }

    public float \u00d300000() {
        return minimum;
    }

    public float \u00d600000() {
        return maximum;
    }

    public void set(float value) {
        factor = Math.max(minimum, Math.min(maximum, value));
    }
}
