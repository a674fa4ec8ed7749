// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.ui;

public interface ScrollPanelAPI {
    float getXOffset();

    float getYOffset();

    void setXOffset(float offset);

    void setYOffset(float offset);
}
