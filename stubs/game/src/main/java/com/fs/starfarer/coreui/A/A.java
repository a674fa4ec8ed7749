// Stand-in for the campaign map's input manager: finds the entity whose icon is under a screen
// point and handles clicks on it (button 1 lays in a course to it, button 0 shows its intel).
// The build renames the hit test (RenameMembers).
package com.fs.starfarer.coreui.A;

import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.campaign.Entity;
import com.fs.starfarer.ui.O0Oo;
import com.fs.starfarer.ui.OO0O;
import com.fs.starfarer.util.A.C;
import com.fs.starfarer.util.A.EventList;

import java.util.Map;

public final class A {
    private final CampaignState state;
    private final MapDisplay map;

    A(CampaignState state, MapDisplay map) {
        this.state = state;
        this.map = map;
    }

    /** Nothing on the map is hovered in the headless game. */
    public O0Oo getHovered() {
        return null;
    }

    public Entity entityAt(float x, float y) {
        for (Map.Entry<Entity, OO0O> icon : map.getIcons().entrySet()) {
            if (icon.getValue().containsLocation(x, y, 0f, 0f, 0f, 0f)) return icon.getKey();
        }
        return null;
    }

    public void o00000(EventList events) {
        for (C event : events) {
            if (event.getEventType() != InputEventType.MOUSE_UP) continue;
            Entity entity = entityAt(event.getX(), event.getY());
            if (entity == null || entity.hasTag("non_clickable")) continue;
            if (event.getEventValue() == 1) state.layInCourse(entity);
            else state.showIntel(entity);
        }
    }
}
