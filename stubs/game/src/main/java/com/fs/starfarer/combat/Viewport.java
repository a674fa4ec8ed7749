// Stand-in for the combat viewport: the visible world rectangle and its zoom multiplier. A screen
// unit covers viewMult world units.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.ViewportAPI;

import org.lwjgl.util.vector.Vector2f;

/**
 * Conversions offset by the lower-left corner and scale by viewMult: with llx 100 and viewMult 2,
 * screen x 50 gives world x 200.
 */
public final class Viewport implements ViewportAPI {
    private volatile boolean external;
    private volatile float llx;
    private volatile float lly;
    private volatile float width;
    private volatile float height;
    private volatile float viewMult = 1f;

    public Viewport(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean isExternalControl() {
        return external;
    }

    @Override
    public void setExternalControl(boolean value) {
        external = value;
    }

    @Override
    public float getVisibleWidth() {
        return width;
    }

    @Override
    public float getVisibleHeight() {
        return height;
    }

    @Override
    public Vector2f getCenter() {
        return new Vector2f(llx + width / 2f, lly + height / 2f);
    }

    @Override
    public void setCenter(Vector2f center) {
        llx = center.x - width / 2f;
        lly = center.y - height / 2f;
    }

    @Override
    public float getViewMult() {
        return viewMult;
    }

    @Override
    public void setViewMult(float mult) {
        viewMult = mult;
    }

    @Override
    public void set(float llx, float lly, float width, float height) {
        this.llx = llx;
        this.lly = lly;
        this.width = width;
        this.height = height;
    }

    @Override
    public float convertWorldXtoScreenX(float x) {
        return (x - llx) / viewMult;
    }

    @Override
    public float convertWorldYtoScreenY(float y) {
        return (y - lly) / viewMult;
    }

    @Override
    public float convertScreenXToWorldX(float x) {
        return llx + x * viewMult;
    }

    @Override
    public float convertScreenYToWorldY(float y) {
        return lly + y * viewMult;
    }
}
