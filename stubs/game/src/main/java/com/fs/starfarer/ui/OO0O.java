// Stand-in for the game's element position: x, y (bottom left, y up), width and height.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.PositionAPI;

public final class OO0O implements PositionAPI {
    private float x;
    private float y;
    private float width;
    private float height;

    public OO0O(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    @Override
    public float getX() {
        return x;
    }

    @Override
    public float getY() {
        return y;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }

    public void setY(float value) {
        y = value;
    }

    /** The headless game has no mouse over any element. */
    public boolean containsMouse() {
        return false;
    }

    public boolean containsLocation(float px, float py, float padLeft, float padRight, float padTop, float padBottom) {
        return px >= x - padLeft && px < x + width + padRight && py >= y - padBottom && py < y + height + padTop;
    }
}
