// Stand-in for the game's API type of this name: only the members this project's code calls.
// The spellings follow the callers: convertWorldXtoScreenX but convertScreenXToWorldX.
package com.fs.starfarer.api.combat;

import org.lwjgl.util.vector.Vector2f;

public interface ViewportAPI {
    boolean isExternalControl();

    void setExternalControl(boolean external);

    float getVisibleWidth();

    float getVisibleHeight();

    Vector2f getCenter();

    void setCenter(Vector2f center);

    float getViewMult();

    void setViewMult(float mult);

    void set(float llx, float lly, float width, float height);

    float convertWorldXtoScreenX(float x);

    float convertWorldYtoScreenY(float y);

    float convertScreenXToWorldX(float x);

    float convertScreenYToWorldY(float y);
}
