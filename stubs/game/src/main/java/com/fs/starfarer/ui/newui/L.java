// Stand-in for the campaign's core UI shell: the bar of navigation buttons and, while one is
// open, the current tab (map or cargo) with its id.
package com.fs.starfarer.ui.newui;

import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.n;
import com.fs.starfarer.ui.oo0O;

import java.util.LinkedHashMap;
import java.util.Map;

public final class L extends oo0O {
    public enum Tab {
        MAP,
        CARGO,
        REFIT
    }

    /** The navigation buttons, by their key. */
    public static final class Bar extends Panel {
        private final Map<Object, n> buttons = new LinkedHashMap<>();

        Bar(float x, float y, float width, float height) {
            super(x, y, width, height);
        }

        public Map<Object, n> getButtons() {
            return new LinkedHashMap<>(buttons);
        }

        public n button(Object key, String label, Runnable action) {
            float x = getPosition().getX() + buttons.size() * 110f;
            n button = add(new n(label, action, x, getPosition().getY(), 100f, getPosition().getHeight()));
            buttons.put(key, button);
            return button;
        }
    }

    private final Bar bar;
    private Panel tab;
    private Tab tabId;

    public L(float width, float height) {
        super(0f, 0f, width, height);
        bar = add(new Bar(0f, height - 40f, width, 40f));
    }

    public boolean isCampaignUI() {
        return true;
    }

    public Bar getButtons() {
        return bar;
    }

    public Panel getCurrentTab() {
        return tab;
    }

    public Tab getCurrentTabId() {
        return tabId;
    }

    public void showTab(Tab id, Panel panel) {
        closeTab();
        tab = add(panel);
        tabId = id;
    }

    public void closeTab() {
        if (tab != null) remove(tab);
        tab = null;
        tabId = null;
    }
}
