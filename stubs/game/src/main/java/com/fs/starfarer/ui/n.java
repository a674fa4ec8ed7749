// Stand-in for the game's button: a label, an action run when pressed, and a count of presses.
package com.fs.starfarer.ui;

import com.fs.starfarer.util.A.C;

public class n extends Panel {
    private final String text;
    private final Runnable listener;
    private volatile int presses;

    public n(String text, Runnable listener, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.text = text;
        this.listener = listener;
    }

    public String getText() {
        return text;
    }

    public Object getListener() {
        return listener;
    }

    public boolean isActive() {
        return true;
    }

    public void buttonPressed(C event, Object source) {
        presses++;
        if (listener != null) listener.run();
    }

    public int getPresses() {
        return presses;
    }
}
