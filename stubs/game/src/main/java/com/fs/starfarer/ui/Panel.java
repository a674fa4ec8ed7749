// Stand-in for the game's UI element: a rectangle on screen (y grows upward) in a tree of
// elements, always enabled. The bridges walk this tree by its getters.
package com.fs.starfarer.ui;

import java.util.ArrayList;
import java.util.List;

public class Panel {
    private final OO0O position;
    private final List<Object> children = new ArrayList<>();
    private Panel parent;

    public Panel(float x, float y, float width, float height) {
        position = new OO0O(x, y, width, height);
    }

    public <T extends Panel> T add(T child) {
        ((Panel) child).parent = this;
        children.add(child);
        return child;
    }

    public void remove(Panel child) {
        if (children.remove(child)) child.parent = null;
    }

    public Panel getParent() {
        return parent;
    }

    public List<Object> getChildrenCopy() {
        return new ArrayList<>(children);
    }

    public OO0O getPosition() {
        return position;
    }

    public boolean isEnabled() {
        return true;
    }
}
