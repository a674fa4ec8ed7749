// Stand-in for the game's hologram panel, which shows its current child (here always fanned out). The
// build moves it to the package the bridges name (RenameMembers).
package com.fs.starfarer.holo;

import com.fs.starfarer.ui.Fader;
import com.fs.starfarer.ui.Panel;

public final class I extends Panel {
    private final Panel current;
    private final Fader fanOut = new Fader();

    public I(Panel current, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.current = add(current);
    }

    public Panel getCurr() {
        return current;
    }

    public Panel getNext() {
        return null;
    }

    public Fader getFanOut() {
        return fanOut;
    }
}
