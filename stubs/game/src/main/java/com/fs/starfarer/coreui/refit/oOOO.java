// Stand-in for the game's refit display: the ship shown and its scale, kept as the inverse of the
// zoom between a smallest and a largest scale. The build renames the scale and the largest scale
// (RenameMembers); the smallest keeps the escaped name the bridges use.
package com.fs.starfarer.coreui.refit;

import com.fs.starfarer.ui.Panel;

public final class oOOO extends Panel {
    private final Object ship;
    private float scale = 1f;
    private float \u00f5\u00d4O000 = 0.5f;
    private float max = 2f;

    public oOOO(Object ship, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.ship = ship;
    }

    public Object getShip() {
        return ship;
    }

    public boolean isShowingDialog() {
        return false;
    }

    public float getZoom() {
        return 1f / scale;
    }
}
