/*
 * Turns a flat property set into an immutable snapshot of the current scene: menu actions, gesture
 * and scroll regions, cargo, navigation, map and picker rectangles, text entry and speed state.
 * read builds a snapshot only for a matching session, version "1" and two timestamps close to the
 * caller's clock, and any runtime failure while parsing yields the invalid empty snapshot instead.
 * The query methods combine the valid flag with the parsed mode strings to decide which controls
 * to show and whether a normalized touch point falls in a map, picker, scroll or cargo area.
 * Region lists are read with clamped counts, and an entry is kept only when its coordinates form a
 * non-empty rectangle inside the unit square.
 */
package org.ixnedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Parsed scene facts read from properties. */
public final class SceneSnapshot {
    /**
     * False for empty(); the tactical flags, the picker viewport and every hit test come out false
     * or null when it is false.
     */
    public final boolean valid;
    public final String scene;
    public final String token;
    public final String context;
    public final String layoutToken;
    public final String gestureMode;
    public final String gestureToken;
    public final String scrollToken;
    public final List<ScrollRegion> scrollRegions;
    public final String cargoToken;
    public final boolean cargoAvailable;
    public final String cargoSelectionToken;
    public final int cargoSelectionMax;
    public final int cargoSelectionCount;
    public final List<ScrollRegion> cargoRegions;
    public final String navToken;
    public final boolean navAvailable;
    public final String tacticalAutopilotToken;
    public final boolean tacticalView;
    public final boolean tacticalAutopilotAvailable;
    public final boolean navResumeEnabled;
    public final boolean navStopEnabled;
    public final String mapToken;
    public final boolean mapAvailable;
    public final float mapLeft;
    public final float mapTop;
    public final float mapRight;
    public final float mapBottom;
    /**
     * Non-null only when readPickerViewport accepted a picker rectangle; isMapPoint uses it
     * instead of the map bounds in MAP_PICKER and REFIT modes.
     */
    private final ScrollRegion pickerViewport;
    public final List<Action> actions;
    public final boolean textActive;
    public final boolean textSecret;
    public final String textToken;
    public final String textIdentity;
    public final String textValue;
    public final int textMaxChars;
    public final boolean speedAvailable;
    public final boolean paused;
    public final boolean speedCanUp;
    public final boolean speedCanDown;
    public final String speedToken;
    public final float speed;
    public final long ack;

    /**
     * A malformed integer, float or long value, including any cargo coordinate, throws out of the
     * constructor and read turns that into empty(), while bad scroll or picker data only empties
     * that list or viewport.
     */
    private SceneSnapshot(Properties p, boolean valid) {
        this.valid = valid;
        scene = p.getProperty("scene", "OTHER");
        token = p.getProperty("scene.token", "");
        context = p.getProperty("scene.context", "");
        layoutToken = p.getProperty("scene.layout", "");
        gestureMode = p.getProperty("gesture.mode", "INTERFACE");
        gestureToken = p.getProperty("gesture.token", "");
        scrollToken = p.getProperty("gesture.scroll.token", "");
        scrollRegions = readScrollRegions(p);
        cargoToken = p.getProperty("cargo.token", "");
        cargoAvailable = yes(p, "cargo.available");
        cargoSelectionToken = p.getProperty("cargo.selection.token", "");
        cargoSelectionMax = Integer.parseInt(p.getProperty("cargo.selection.max", "0"));
        // The defaults differ: a missing max reads as 0 but a missing count reads as 1.
        cargoSelectionCount = Integer.parseInt(p.getProperty("cargo.selection.count", "1"));
        cargoRegions = readCargoRegions(p);
        navToken = p.getProperty("nav.token", "");
        navAvailable = yes(p, "nav.available");
        tacticalAutopilotToken = p.getProperty("tactical.autopilot.token", "");
        // Both tactical flags are forced false for an invalid snapshot, and autopilot also needs a
        // non-empty token.
        tacticalView = valid && yes(p, "tactical.view");
        tacticalAutopilotAvailable = valid && yes(p, "tactical.autopilot.available")
                && !tacticalAutopilotToken.isEmpty();
        navResumeEnabled = yes(p, "nav.resumeEnabled");
        navStopEnabled = yes(p, "nav.stopEnabled");
        mapToken = p.getProperty("map.token", "");
        mapAvailable = yes(p, "map.available");
        mapLeft = Float.parseFloat(p.getProperty("map.left", "0"));
        mapTop = Float.parseFloat(p.getProperty("map.top", "0"));
        mapRight = Float.parseFloat(p.getProperty("map.right", "0"));
        mapBottom = Float.parseFloat(p.getProperty("map.bottom", "0"));
        // Must run after valid, gestureMode and gestureToken are assigned, because
        // readPickerViewport is an instance method that reads those fields.
        pickerViewport = readPickerViewport(p);
        List<Action> parsed = new ArrayList<>();
        // Clamped to 0..128, so -5 reads no actions and 500 reads only scene.0 through scene.127;
        // a missing entry inside the range still becomes a disabled action with empty id and label
        // and type button.
        int count = Math.min(128, Math.max(0, Integer.parseInt(p.getProperty("scene.count", "0"))));
        for (int i = 0; i < count; i++) {
            String prefix = "scene." + i + ".";
            parsed.add(new Action(
                    p.getProperty(prefix + "id", ""),
                    p.getProperty(prefix + "label", ""),
                    yes(p, prefix + "enabled"),
                    p.getProperty(prefix + "type", "button"),
                    yes(p, prefix + "selected")));
        }
        actions = Collections.unmodifiableList(parsed);
        textActive = yes(p, "text.active");
        textSecret = yes(p, "text.secret");
        textToken = p.getProperty("text.token", "");
        textIdentity = p.getProperty("text.identity", "");
        textValue = p.getProperty("text.value", "");
        int maxChars = Integer.parseInt(p.getProperty("text.maxChars", "4096"));
        // Non-positive values fall back to 4096 and larger ones are capped: 0 gives 4096, 200
        // stays 200, 10000 gives 4096.
        textMaxChars = maxChars > 0 ? Math.min(4_096, maxChars) : 4_096;
        speedAvailable = yes(p, "speed.available");
        paused = yes(p, "speed.paused");
        speedCanUp = yes(p, "speed.canUp");
        speedCanDown = yes(p, "speed.canDown");
        speedToken = p.getProperty("speed.token", "");
        float parsedSpeed = Float.parseFloat(p.getProperty("speed.value", "1"));
        // Float.parseFloat accepts NaN and Infinity text, so any non-finite result is replaced by
        // 1.0.
        speed = Float.isNaN(parsedSpeed) || Float.isInfinite(parsedSpeed) ? 1.0f : parsedSpeed;
        ack = Long.parseLong(p.getProperty("ui.ack", "0"));
    }

    /**
     * now must use the same clock and unit as the time and ui.time properties; either one more
     * than 3000 away rejects the snapshot, for example time 10000 against now 13500. A missing
     * timestamp reads as 0 and so fails for any now above 3000.
     */
    public static SceneSnapshot read(Properties p, String session, long now) {
        try {
            if (!session.equals(p.getProperty("session"))
                    || !"1".equals(p.getProperty("version"))
                    || Math.abs(now - Long.parseLong(p.getProperty("time", "0"))) > 3_000L
                    || Math.abs(now - Long.parseLong(p.getProperty("ui.time", "0"))) > 3_000L) {
                return empty();
            }
            return new SceneSnapshot(p, true);
        } catch (RuntimeException error) {
            return empty();
        }
    }

    public static SceneSnapshot empty() {
        // An invalid snapshot holding every default: scene OTHER, gesture mode INTERFACE, no
        // actions or regions, speed 1 and a 4096 character limit.
        return new SceneSnapshot(new Properties(), false);
    }

    /**
     * Does not check valid; an empty snapshot is still not a menu because its scene is OTHER and
     * it has no actions.
     */
    public boolean isMenu() {
        return !actions.isEmpty() || "TITLE".equals(scene) || "DIALOG".equals(scene);
    }

    public boolean hasOptions() {
        return !actions.isEmpty();
    }

    /**
     * Tactical view wins over the scene checks; otherwise CAMPAIGN needs the NAVIGATION context
     * with CAMPAIGN gesture mode, and COMBAT needs PILOT, OBSERVE or TACTICAL gesture mode.
     */
    public boolean showSimulationControls() {
        if (!valid) return false;
        if (tacticalView) return true;
        if ("CAMPAIGN".equals(scene)) {
            return "NAVIGATION".equals(context) && "CAMPAIGN".equals(gestureMode);
        }
        return "COMBAT".equals(scene)
                && ("PILOT".equals(gestureMode) || "OBSERVE".equals(gestureMode) || "TACTICAL".equals(gestureMode));
    }

    public boolean showNavigation() {
        return isFlight() && navAvailable && !navToken.isEmpty();
    }

    /**
     * The same campaign navigation condition as in showSimulationControls, but tactical view
     * excludes it here.
     */
    public boolean isFlight() {
        return valid && !tacticalView && "CAMPAIGN".equals(scene) && "NAVIGATION".equals(context)
                && "CAMPAIGN".equals(gestureMode);
    }

    /**
     * Compares only validity, scene, context, layout token and the ordered action list field by
     * field; snapshots that differ just in tokens, text, speed, regions or map bounds still count
     * as the same panel.
     */
    public boolean samePanel(SceneSnapshot other) {
        if (other == null || valid != other.valid || !scene.equals(other.scene)
                || !context.equals(other.context) || !layoutToken.equals(other.layoutToken)
                || actions.size() != other.actions.size()) {
            return false;
        }
        for (int i = 0; i < actions.size(); i++) {
            Action a = actions.get(i);
            Action b = other.actions.get(i);
            if (!a.id.equals(b.id) || !a.label.equals(b.label) || !a.type.equals(b.type)
                    || a.enabled != b.enabled || a.selected != b.selected) {
                return false;
            }
        }
        return true;
    }

    /** Normalized touch is accepted only inside the current game-mode viewport. */
    public boolean isMapPoint(double x, double y) {
        // Picker modes ignore the map rectangle entirely and test only the validated picker
        // viewport.
        if ("MAP_PICKER".equals(gestureMode) || "REFIT".equals(gestureMode)) {
            return valid && pickerViewport != null && pickerViewport.contains(x, y);
        }
        // Map bounds are not range-checked; with all four at the default 0 the rectangle is empty
        // and no point matches. Right and bottom edges are exclusive.
        return valid && mapAvailable && !mapToken.isEmpty()
                && x >= mapLeft && x < mapRight && y >= mapTop && y < mapBottom;
    }

    /**
     * Returns null unless the snapshot is valid, the gesture mode is a picker mode with a
     * non-empty token, and both availability flags are exactly true.
     */
    private ScrollRegion readPickerViewport(Properties p) {
        if (!valid || (!"MAP_PICKER".equals(gestureMode) && !"REFIT".equals(gestureMode))
                || gestureToken.isEmpty() || !yes(p, "gesture.picker.available")
                || !yes(p, "gesture.zoomAvailable")) {
            return null;
        }
        try {
            // The NaN defaults make every comparison below false, so any missing edge rejects the
            // rectangle.
            float left = Float.parseFloat(p.getProperty("gesture.picker.left", "NaN"));
            float top = Float.parseFloat(p.getProperty("gesture.picker.top", "NaN"));
            float right = Float.parseFloat(p.getProperty("gesture.picker.right", "NaN"));
            float bottom = Float.parseFloat(p.getProperty("gesture.picker.bottom", "NaN"));
            // Requires 0 <= left < right <= 1 and 0 <= top < bottom <= 1; for example left 0.6
            // with right 0.4 is rejected.
            if (!(left >= 0f && top >= 0f && right <= 1f && bottom <= 1f
                    && right > left && bottom > top)) return null;
            return new ScrollRegion("picker", left, top, right, bottom, ScrollRegion.NONE);
        } catch (RuntimeException error) {
            return null;
        }
    }

    public ScrollRegion scrollAt(double x, double y) {
        if (!valid || scrollToken.isEmpty()) return null;
        // Regions are tested in property index order, so where accepted regions overlap the
        // lowest-indexed one wins.
        for (ScrollRegion region : scrollRegions) if (region.contains(x, y)) return region;
        return null;
    }

    public boolean showCargoSplit() {
        // Hidden while text entry is active, even when cargo data is present.
        return valid && cargoAvailable && !cargoToken.isEmpty()
                && !cargoRegions.isEmpty() && !textActive;
    }

    public boolean isCargoPoint(double x, double y) {
        if (!showCargoSplit()) return false;
        for (ScrollRegion region : cargoRegions) if (region.contains(x, y)) return true;
        return false;
    }

    private static List<ScrollRegion> readCargoRegions(Properties p) {
        List<ScrollRegion> result = new ArrayList<>();
        // Unlike the scroll reader, a malformed count or coordinate here throws and makes read
        // return empty(); parseable but invalid rectangles are just skipped. Ids keep the original
        // index, so skipped entries leave gaps.
        int count = Math.min(32, Math.max(0, Integer.parseInt(p.getProperty("cargo.count", "0"))));
        for (int i = 0; i < count; i++) {
            String prefix = "cargo." + i + ".";
            float left = Float.parseFloat(p.getProperty(prefix + "left", "NaN"));
            float top = Float.parseFloat(p.getProperty(prefix + "top", "NaN"));
            float right = Float.parseFloat(p.getProperty(prefix + "right", "NaN"));
            float bottom = Float.parseFloat(p.getProperty(prefix + "bottom", "NaN"));
            if (left >= 0f && top >= 0f && right <= 1f && bottom <= 1f && right > left && bottom > top) {
                result.add(new ScrollRegion("c" + i, left, top, right, bottom, ScrollRegion.NONE));
            }
        }
        return Collections.unmodifiableList(result);
    }

    private static List<ScrollRegion> readScrollRegions(Properties p) {
        List<ScrollRegion> result = new ArrayList<>();
        try {
            int count = Math.min(128, Math.max(0, Integer.parseInt(p.getProperty("gesture.scroll.count", "0"))));
            for (int i = 0; i < count; i++) {
                String prefix = "gesture.scroll." + i + ".";
                String id = p.getProperty(prefix + "id", "");
                String axisText = p.getProperty(prefix + "axis", "");
                // Unknown axis text maps to -1, which the check below rejects.
                int axes = "y".equals(axisText) ? ScrollRegion.Y
                        : "x".equals(axisText) ? ScrollRegion.X
                        : "xy".equals(axisText) ? ScrollRegion.XY
                        : "none".equals(axisText) ? ScrollRegion.NONE : -1;
                float left = Float.parseFloat(p.getProperty(prefix + "left", "NaN"));
                float top = Float.parseFloat(p.getProperty(prefix + "top", "NaN"));
                float right = Float.parseFloat(p.getProperty(prefix + "right", "NaN"));
                float bottom = Float.parseFloat(p.getProperty(prefix + "bottom", "NaN"));
                // A region needs a non-empty id, a known axis value, and a rectangle inside the
                // unit square with positive width and height.
                if (!id.isEmpty() && axes >= 0 && left >= 0f && top >= 0f
                        && right <= 1f && bottom <= 1f && right > left && bottom > top) {
                    result.add(new ScrollRegion(id, left, top, right, bottom, axes));
                }
            }
        } catch (RuntimeException error) {
            // A parse failure discards the regions read so far, so the list ends up empty rather
            // than partial.
            result.clear();
        }
        return Collections.unmodifiableList(result);
    }

    private static boolean yes(Properties p, String key) {
        // Only the exact lowercase string true counts; TRUE, 1 or a missing key all give false.
        return "true".equals(p.getProperty(key));
    }

    /**
     * axes is a bit set: Y is 1 and X is 2, so XY is 3 and NONE is 0.
     */
    public static final class ScrollRegion {
        public static final int NONE = 0;
        public static final int Y = 1;
        public static final int X = 1 << 1;
        public static final int XY = Y | X;

        public final String id;
        public final float left, top, right, bottom;
        public final int axes;

        ScrollRegion(String id, float left, float top, float right, float bottom, int axes) {
            this.id = id; this.left = left; this.top = top; this.right = right;
            this.bottom = bottom; this.axes = axes;
        }

        boolean contains(double x, double y) {
            // Half-open test: left and top edges are inside, right and bottom edges are not, so
            // two regions that only share an edge never both match a point.
            return x >= left && x < right && y >= top && y < bottom;
        }
    }

    /**
     * One entry of the scene.N list; both flags are true only when the property is exactly true.
     */
    public static final class Action {
        public final String id;
        public final String label;
        public final boolean enabled;
        public final String type;
        public final boolean selected;

        Action(String id, String label, boolean enabled, String type, boolean selected) {
            this.id = id;
            this.label = label;
            this.enabled = enabled;
            this.type = type;
            this.selected = selected;
        }
    }
}
