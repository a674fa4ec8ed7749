// Stand-in for the campaign map tab: a scroller holding the map surface.
package com.fs.starfarer.coreui.A;

import com.fs.starfarer.ui.Panel;

public final class G extends Panel {
    private final Panel scroller;
    private final MapDisplay map;
    private final Object params = new Object();

    public G(MapDisplay map, float x, float y, float width, float height) {
        super(x, y, width, height);
        scroller = add(new Panel(x, y, width, height));
        this.map = scroller.add(map);
    }

    public MapDisplay getMap() {
        return map;
    }

    public Panel getScroller() {
        return scroller;
    }

    public Object getParams() {
        return params;
    }
}
