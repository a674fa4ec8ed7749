// Stand-in for the game's fader: a brightness, here always fully shown.
package com.fs.starfarer.ui;

public final class Fader {
    public float getBrightness() {
        return 1f;
    }
}
