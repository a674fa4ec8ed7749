// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.ui;

public interface PositionAPI {
    float getX();

    float getY();

    float getWidth();

    float getHeight();
}
