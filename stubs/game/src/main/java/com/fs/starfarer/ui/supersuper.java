// Stand-in for the game's focusable element, which takes input events.
package com.fs.starfarer.ui;

import com.fs.starfarer.util.A.EventList;

public abstract class supersuper extends Panel {
    protected supersuper(float x, float y, float width, float height) {
        super(x, y, width, height);
    }

    public abstract void processInput(EventList events);
}
