// Stand-in for the campaign map surface: the location shown, its zoom, the input manager and the
// icon of each entity on screen.
package com.fs.starfarer.coreui.A;

import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.Entity;
import com.fs.starfarer.campaign.Location;
import com.fs.starfarer.ui.OO0O;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.util.ZoomTracker;

import java.util.LinkedHashMap;
import java.util.Map;

public final class MapDisplay extends Panel {
    private final Location location;
    private final ZoomTracker zoom = new ZoomTracker(1f, 0.25f, 4f);
    private final Map<Entity, OO0O> icons = new LinkedHashMap<>();
    private final A input;

    public MapDisplay(CampaignState state, Location location, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.location = location;
        input = new A(state, this);
    }

    public void icon(Entity entity, float x, float y) {
        icons.put(entity, new OO0O(x - 16f, y - 16f, 32f, 32f));
    }

    public A getInputManager() {
        return input;
    }

    public ZoomTracker getZoomTracker() {
        return zoom;
    }

    public float getZoom() {
        return zoom.\u00d400000();
    }

    public Location getLocation() {
        return location;
    }

    public Map<Entity, OO0O> getIcons() {
        return new LinkedHashMap<>(icons);
    }
}
