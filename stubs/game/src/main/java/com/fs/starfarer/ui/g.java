// Stand-in for the game's scroll panel: a view over a taller or wider content container, moved by
// its x and y offsets. The build renames the scrollbar flag (RenameMembers); the other members
// keep the escaped names the bridges use.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.ui.ScrollPanelAPI;

public final class g extends Panel implements ScrollPanelAPI {
    private final ScrollContent content;
    private boolean \u00f4\u00d4\u00d4o00 = true;
    private boolean showScrollbars;
    private float xOffset;
    private float yOffset;

    public g(float x, float y, float width, float height, float contentWidth, float contentHeight) {
        super(x, y, width, height);
        content = add(new ScrollContent(x, y + height - contentHeight, contentWidth, contentHeight));
    }

    public ScrollContent getContentContainer() {
        return content;
    }

    @Override
    public float getXOffset() {
        return xOffset;
    }

    @Override
    public float getYOffset() {
        return yOffset;
    }

    @Override
    public void setXOffset(float offset) {
        xOffset = offset;
    }

    @Override
    public void setYOffset(float offset) {
        yOffset = offset;
        OO0O own = getPosition();
        content.getPosition().setY(own.getY() + own.getHeight() - content.getPosition().getHeight() + offset);
    }

    /** The vertical scrollbar rail, shown only with the scrollbars. */
    private OO0O \u00d3\u00f5O000() {
        OO0O own = getPosition();
        return showScrollbars ? new OO0O(own.getX() + own.getWidth() - 10f, own.getY(), 10f, own.getHeight()) : null;
    }

    /** The horizontal scrollbar rail, shown only with the scrollbars. */
    private OO0O \u00d4\u00f5O000() {
        OO0O own = getPosition();
        return showScrollbars ? new OO0O(own.getX(), own.getY(), own.getWidth(), 10f) : null;
    }
}
