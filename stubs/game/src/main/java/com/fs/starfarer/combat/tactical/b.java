// Stand-in for the combat command UI's tactical map, with its zoom. The build moves it to the
// package the bridges name (RenameMembers).
package com.fs.starfarer.combat.tactical;

import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.util.ZoomTracker;

public final class b extends Panel {
    private final ZoomTracker zoom = new ZoomTracker(1f, 0.5f, 2f);

    public b(float x, float y, float width, float height) {
        super(x, y, width, height);
    }
}
