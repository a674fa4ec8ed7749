/*
 * Publishes the scrollable panes of the host UI as normalized screen regions in a Properties map,
 * and applies scroll gestures to them by setting pane offsets. Both sample and command first call
 * refresh, which reads the current scene through an Access implementation and walks its node tree
 * into a new Snapshot of regions and blocker rectangles; current is replaced only when that walk
 * completes. The token names the scene: a caller reads the token and region ids from sample and
 * passes them back to command, which rejects the gesture if either no longer matches. All state is
 * static and bound to the first thread that calls sample or command. ReflectionAccess resolves the
 * host classes, methods and flags once, lazily, from the context class loader.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Exposes the original scroll panes as gesture targets and applies scroll offsets to them.
 * Rebuilds its bounded snapshot whenever requested; stale host state fails closed.
 */
public final class UniversalScrollBridge {
    /**
     * Created lazily by refresh; it stays null while ReflectionAccess construction keeps failing,
     * so each later refresh tries again.
     */
    private static Access access;
    /**
     * Bound by the first call to assertFrameThread; every later call from any other thread fails.
     */
    private static Thread frameThread;
    /**
     * Last complete snapshot, or null after invalidate; command hit-tests against it after
     * refreshing it.
     */
    private static Snapshot current;
    /**
     * Empty means no valid scene; otherwise "u" followed by the revision number at the time the
     * scene last changed.
     */
    private static String token = "";
    /**
     * Revision and targetSerial only increase, so tokens and region ids are not reused after a
     * scene change.
     */
    private static long revision;
    private static long targetSerial;
    /**
     * Scan statistics written by refresh and walk, so they describe the most recent scan, even one
     * that failed.
     */
    private static String scannedRoot = "";
    private static int scannedNodes, scannedPanes, scannedShortPanes;

    private UniversalScrollBridge() {}

    /**
     * Writes the token, the region count and one group of gesture.scroll.N.* keys per region, with
     * bounds normalized to the screen and y measured down from the top.
     */
    public static void sample(Properties properties) {
        assertFrameThread();
        // Cleared first so that an error from an earlier call is not left in the map after a
        // success.
        properties.setProperty("gesture.scroll.error", "");
        try {
            refresh();
            properties.setProperty("gesture.scroll.token", token);
            properties.setProperty("gesture.scroll.count", Integer.toString(current.regions.size()));
            for (int i = 0; i < current.regions.size(); i++) {
                Region region = current.regions.get(i);
                String prefix = "gesture.scroll." + i + '.';
                properties.setProperty(prefix + "id", region.id);
                properties.setProperty(prefix + "left", Float.toString(region.bounds.left / current.scene.width));
                // Scene y grows upward, so top and bottom are flipped; on a 1000x800 scene the
                // bounds 100,200,500,600 (left, bottom, right, top) give left 0.1, top 0.25, right
                // 0.5 and bottom 0.75.
                properties.setProperty(prefix + "top", Float.toString(1f - (region.bounds.top / current.scene.height)));
                properties.setProperty(prefix + "right", Float.toString(region.bounds.right / current.scene.width));
                properties.setProperty(prefix + "bottom", Float.toString(1f - (region.bounds.bottom / current.scene.height)));
                // Bit 1 means vertical and bit 2 horizontal, so axes 3 is reported as "xy" and a
                // pane with no overflow as "none".
                properties.setProperty(prefix + "axis", region.info.axes == 3 ? "xy" : region.info.axes == 2 ? "x" : region.info.axes == 1 ? "y" : "none");
            }
        } catch (Exception | LinkageError error) {
            // LinkageError is caught as well because loading host classes by reflection can throw
            // it; the snapshot is dropped so the next call rescans from nothing.
            invalidate();
            properties.setProperty("gesture.scroll.token", "");
            properties.setProperty("gesture.scroll.count", "0");
            properties.setProperty("gesture.scroll.error", error.getClass().getSimpleName());
        } finally {
            // Scan statistics are reported even when sampling fails.
            properties.setProperty("gesture.scroll.root", scannedRoot);
            properties.setProperty("gesture.scroll.nodes", Integer.toString(scannedNodes));
            properties.setProperty("gesture.scroll.panes", Integer.toString(scannedPanes));
            properties.setProperty("gesture.scroll.shortPanes", Integer.toString(scannedShortPanes));
        }
    }

    /**
     * Scrolls the pane under the normalized point by dx and dy, after checking that sceneToken and
     * regionId still match what a fresh scan finds there.
     */
    public static void command(String sceneToken, String regionId, double dx, double dy, float normalizedX, float normalizedY) {
        assertFrameThread();
        // The point uses the same top-down normalized coordinates that sample reports, so each
        // coordinate must lie between 0 and 1 inclusive.
        if (!finite(dx) || !finite(dy) || !finite(normalizedX) || !finite(normalizedY) || normalizedX < 0f || normalizedX > 1f || normalizedY < 0f || normalizedY > 1f) {
            throw new IllegalArgumentException("Invalid scroll gesture");
        }
        try {
            refresh();
            // An empty token means the scan produced no scene, so even an empty sceneToken is
            // rejected.
            if (token.isEmpty() || !token.equals(sceneToken)) throw new IllegalArgumentException("Scroll scene changed");
            float x = normalizedX * current.scene.width;
            // Undoes the flip done in sample: normalizedY 0.25 on an 800-high scene gives y = 600.
            float y = (1f - normalizedY) * current.scene.height;
            Region region = null;
            // The first match wins; walk adds a pane's regions after those of its descendants, so
            // a nested pane is hit before the pane around it.
            for (Region candidate : current.regions) if (candidate.bounds.contains(x, y)) {
                region = candidate;
                break;
            }
            // A point that has moved into another pane, or out of all panes, is refused rather
            // than scrolling something else.
            if (region == null || !region.id.equals(regionId)) throw new IllegalArgumentException("Scroll target changed");
            // Deltas are fractions of the screen size.
            Info info = region.info;
            // Each axis is written only when the pane overflows on it, so a region with axis
            // "none" accepts the command but changes nothing.
            if ((info.axes & 2) != 0) access.offset(region.pane, true,
                    horizontalOffset(info.xOffset, info.contentWidth, info.width, current.scene.width, dx));
            if ((info.axes & 1) != 0) access.offset(region.pane, false,
                    offset(info.yOffset, info.contentHeight, info.height, current.scene.height, dy));
        } catch (ReflectiveOperationException error) {
            invalidate();
            throw new IllegalStateException("Scroll unavailable", error);
        }
    }

    /**
     * Returns current minus the delta scaled to the screen, clamped to 0..max(0, content - view);
     * for example current 100, content 1000, view 400, screen 800 and delta 0.1 give 100 - 80 =
     * 20, and delta -1 gives 900, which clamps to 600.
     */
    static float offset(float current, float content, float view, float fullDimension,
                        double requestedDeltaFullDimension) {
        if (!finite(current) || !finite(content) || !finite(view) || !finite(fullDimension)
                || !finite(requestedDeltaFullDimension) || content < 0f || view <= 0f
                || fullDimension <= 0f) {
            throw new IllegalArgumentException("Invalid scroll geometry");
        }
        // Content that is smaller than the view gives an upper bound of 0, so the result is then
        // always 0.
        return (float) Math.max(0.0, Math.min(Math.max(0.0, (double) content - view), current - requestedDeltaFullDimension * fullDimension));
    }

    /**
     * Horizontal offsets run from -(content - view) to 0, so the sign is flipped before and after
     * clamping: current -200, content 900, view 500, screen 1000 and dx 0.1 give offset(200) =
     * 100, so the result is -100.
     */
    static float horizontalOffset(
            float current, float content, float view, float fullDimension,
            double requestedDeltaFullDimension) {
        return -offset(-current, content, view, fullDimension, requestedDeltaFullDimension);
    }

    /**
     * Float arguments widen to double here, so a float NaN or infinity is also rejected.
     */
    private static boolean finite(double value) { return !Double.isNaN(value) && !Double.isInfinite(value); }

    /**
     * Binds the bridge to a single thread because all of its state is static and unsynchronized.
     */
    private static void assertFrameThread() {
        if (frameThread == null) frameThread = Thread.currentThread();
        else if (frameThread != Thread.currentThread()) throw new IllegalStateException("Scroll bridge requires game frame thread");
    }

    /**
     * The region counters are left as they are, so ids issued after a later rescan stay distinct
     * from earlier ones.
     */
    private static void invalidate() { current = null; token = ""; }

    /**
     * Rescans the scene into a new snapshot, then assigns the token and region ids by comparing it
     * with current.
     */
    private static void refresh() throws ReflectiveOperationException {
        // Reset first so that the statistics published by sample's finally block belong to this
        // scan.
        scannedRoot = "";
        scannedNodes = scannedPanes = scannedShortPanes = 0;
        // Classes are loaded through the calling thread's context loader, which must be able to
        // see the host classes.
        if (access == null) access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
        Scene scene = access.scene();
        scannedRoot = scene.root == null ? "" : scene.root.getClass().getName();
        if (!finite(scene.width) || !finite(scene.height) || scene.width <= 0f || scene.height <= 0f) {
            throw new IllegalStateException("Scroll screen size unavailable");
        }
        Snapshot next = new Snapshot(scene);
        Budget budget = new Budget();
        // The scan starts with the whole screen as its clip; a null root, as for a scene in
        // transition, yields no regions.
        walk(scene.root, new Rect(0f, 0f, scene.width, scene.height), next, budget, 0, false);
        // Region ids are kept for panes already seen in the same scene.
        if (current == null || !current.scene.same(scene)) token = "u" + ++revision;
        for (Region region : next.regions) {
            reuse: {
                if (current == null || !current.scene.same(scene)) break reuse;
                // A region keeps its old id only when both the pane object and its content object
                // are the same, so replacing the content produces a new id.
                for (Region old : current.regions) if (region.pane == old.pane && region.info.content == old.info.content) {
                    region.id = old.id;
                    break reuse;
                }
            }
            reuseNew: {
                if (region.id != null) break reuseNew;
                // Pieces of one pane that blockers split apart share the id of the first piece;
                // for example, a pane cut into left and right strips gives two regions with the
                // same id.
                for (Region old : next.regions) {
                    if (old == region) break;
                    if (old.pane == region.pane && old.info.content == region.info.content) {
                        region.id = old.id;
                        break reuseNew;
                    }
                }
            }
            // Any other region gets a new id, such as "p7" after six have been issued.
            if (region.id == null) region.id = "p" + ++targetSerial;
        }
        // Reached only if the walk succeeded; a failed scan leaves current and token as they were.
        current = next;
    }

    /**
     * Depth-first walk that narrows the clip at clipping nodes, records drag controls and
     * scrollbar rails as blockers, and adds each scroll pane's visible, unblocked area as regions
     * once all of its children have been walked.
     */
    private static void walk(Object node, Rect clip, Snapshot snapshot, Budget budget, int depth, boolean insideScroll) throws ReflectiveOperationException {
        if (node == null || !access.visible(node)) return;
        // Fails the whole scan past depth 48, past 8000 nodes, or when a node is reached twice,
        // which also stops cycles.
        budget.enter(node, depth);
        scannedNodes = budget.count;
        boolean clipped = access.clipsChildren(node);
        boolean dragged = access.dragControl(node);
        // Bounds are read only when they are needed, which saves a reflective call for ordinary
        // nodes.
        Rect bounds = clipped || dragged ? access.bounds(node) : null;
        if (clipped && bounds != null && bounds.valid()) clip = clip.intersect(bounds);
        // A node clipped away entirely is skipped along with all of its descendants.
        if (!clip.valid()) return;
        // A drag control's visible area is blocked and its subtree is not searched, so it keeps
        // its own drag input.
        if (dragged) {
            if (bounds != null && bounds.valid()) snapshot.blockers.add(clip.intersect(bounds));
            return;
        }
        // A null Info means the node is not a scrollable pane by ReflectionAccess's tests.
        Info info = access.info(node);
        if (info != null && bounds == null) bounds = access.bounds(node);
        if (info != null) {
            scannedPanes++;
            if (info.axes == 0) scannedShortPanes++;
        }
        if (info != null) {
            // Native scrollbar rails are excluded from gesture regions.
            for (Rect rail : access.nativeRails(node, info.axes)) add(snapshot.blockers, clip.intersect(rail));
        }
        List<?> children = access.children(node);
        boolean prune = access.clipsItems(node);
        // Children are visited from last to first, so the blockers of later children are already
        // recorded when earlier siblings and the parent compute their regions.
        for (int i = children.size() - 1; i >= 0; i--) {
            Object child = children.get(i);
            if (prune) {
                Rect childBounds = access.bounds(child);
                // Items inside a clipping content container that fall wholly outside the clip are
                // skipped; children without bounds are still walked.
                if (childBounds != null && childBounds.valid() && !childBounds.intersect(clip).valid()) continue;
            }
            // Once any ancestor can scroll, descendants are flagged as insideScroll.
            walk(child, clip, snapshot, budget, depth + 1, insideScroll || (info != null && info.axes != 0));
        }
        if (info == null) return;
        // A pane with no overflow inside a scrolling ancestor adds no region, so gestures over it
        // reach the ancestor's region.
        if (info.axes == 0 && insideScroll) return;
        if (bounds == null || !bounds.valid()) return;
        List<Rect> drawn = new ArrayList<>();
        add(drawn, clip.intersect(bounds));
        // Areas covered by blockers found so far are not part of this pane's regions.
        for (Rect blocker : snapshot.blockers) drawn = subtract(drawn, blocker);
        for (Rect targetBounds : drawn) {
            if (snapshot.regions.size() >= 128) throw new IllegalStateException("Too many scroll regions");
            snapshot.regions.add(new Region(node, info, targetBounds));
        }
    }

    /**
     * Removes hole from every rectangle in source and returns at most 128 pieces that do not
     * overlap.
     */
    static List<Rect> subtract(List<Rect> source, Rect hole) {
        List<Rect> result = new ArrayList<>();
        for (Rect piece : source) {
            Rect overlap = piece.intersect(hole);
            if (!overlap.valid()) result.add(piece);
            else { // Bounded four-piece exact region algebra; no path/polygon engine.
                // Left and right strips cover the full height of the piece; bottom and top strips
                // cover only the overlap's width. Piece 0,0,10,10 minus hole 4,4,6,6 gives
                // 0,0,4,10, 6,0,10,10, 4,0,6,4 and 4,6,6,10, and add drops any empty strip.
                add(result, new Rect(piece.left, piece.bottom, overlap.left, piece.top));
                add(result, new Rect(overlap.right, piece.bottom, piece.right, piece.top));
                add(result, new Rect(overlap.left, piece.bottom, overlap.right, overlap.bottom));
                add(result, new Rect(overlap.left, overlap.top, overlap.right, piece.top));
            }
        }
        // Each cut can make up to four pieces from one, so the cap bounds the work over repeated
        // subtractions.
        if (result.size() > 128) throw new IllegalStateException("Too many protected scroll areas");
        return result;
    }

    private static void add(List<Rect> rects, Rect rect) { if (rect.valid()) rects.add(rect); }

    /**
     * Axis-aligned rectangle in scene coordinates with y growing upward, so top is greater than
     * bottom.
     */
    static final class Rect {
        final float left, bottom, right, top;

        Rect(float left, float bottom, float right, float top) {
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.top = top;
        }

        /**
         * Rejects NaN and infinite edges as well as empty or inverted rectangles; intersect can
         * give an inverted result, and this is how callers detect that there is no overlap.
         */
        boolean valid() {
            return finite(left) && finite(bottom) && finite(right) && finite(top) && right > left && top > bottom;
        }

        Rect intersect(Rect other) {
            return new Rect(Math.max(left, other.left), Math.max(bottom, other.bottom), Math.min(right, other.right), Math.min(top, other.top));
        }

        /**
         * Half-open, so a point on a shared edge belongs to only one of two touching rectangles.
         */
        boolean contains(float x, float y) { return x >= left && x < right && y >= bottom && y < top; }
    }

    /**
     * Identifies a scene by object identity of its state, root and context, plus exact screen
     * size.
     */
    static final class Scene { final Object state, root, context; final float width, height;
        Scene(Object state, Object root, Object context, float width, float height) { this.state = state; this.root = root; this.context = context; this.width = width; this.height = height; }
        boolean same(Scene other) { return state == other.state && root == other.root && context == other.context && width == other.width && height == other.height; } }

    /**
     * Pane geometry and offsets read during the scan; axes bit 1 is set for vertical overflow and
     * bit 2 for horizontal.
     */
    static final class Info { final Object content; final float width, height, contentWidth, contentHeight, xOffset, yOffset; final int axes;
        Info(Object content, float width, float height, float contentWidth, float contentHeight, float xOffset, float yOffset) {
            this.content = content; this.width = width; this.height = height; this.contentWidth = contentWidth; this.contentHeight = contentHeight; this.xOffset = xOffset; this.yOffset = yOffset;
            // Overflow must be more than half a unit: a 400-high view with content of 400.4 gets
            // no vertical bit, and 401 does.
            axes = (height > 0f && contentHeight > height + 0.5f ? 1 : 0) | (width > 0f && contentWidth > width + 0.5f ? 2 : 0);
        } }

    /**
     * One rectangle of a pane's visible area; id is filled in by refresh after the walk.
     */
    static final class Region { final Object pane; final Info info; final Rect bounds; String id;
        Region(Object pane, Info info, Rect bounds) { this.pane = pane; this.info = info; this.bounds = bounds; } }

    /**
     * Regions are listed in walk order, which fixes the hit-test priority used by command;
     * blockers grow during the walk.
     */
    static final class Snapshot { final Scene scene; final List<Region> regions = new ArrayList<>(); final List<Rect> blockers = new ArrayList<>();
        Snapshot(Scene scene) { this.scene = scene; } }

    /**
     * Per-scan limits; seen uses identity, so objects that compare equal but are distinct are
     * still counted separately.
     */
    private static final class Budget { int count; final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<>();
        void enter(Object node, int depth) { if (depth > 48 || ++count > 8000 || seen.put(node, Boolean.TRUE) != null) throw new IllegalStateException("Unsupported scroll UI tree"); } }

    /**
     * Host operations used by the scan and by command, kept behind an interface so
     * useAccessForTests can replace them.
     */
    interface Access {
        Scene scene() throws ReflectiveOperationException;
        List<?> children(Object node) throws ReflectiveOperationException;
        Rect bounds(Object node) throws ReflectiveOperationException;
        boolean visible(Object node) throws ReflectiveOperationException;
        boolean dragControl(Object node) throws ReflectiveOperationException;
        boolean clipsChildren(Object node) throws ReflectiveOperationException;
        boolean clipsItems(Object node) throws ReflectiveOperationException;
        Info info(Object node) throws ReflectiveOperationException;
        List<Rect> nativeRails(Object node, int axes) throws ReflectiveOperationException;
        void offset(Object node, boolean horizontal, float value) throws ReflectiveOperationException;
    }

    // Test seam: replaces the reflective access and resets all bridge state.
    static void useAccessForTests(Access replacement) {
        access = replacement;
        frameThread = null;
        current = null;
        token = "";
        targetSerial = revision = 0L;
    }

    /**
     * Implements Access through reflection on host classes found by name, with methods and flags
     * resolved once in the constructor.
     */
    static final class ReflectionAccess implements Access {
        final Class<?> scrollApi, originalScroller, scrollContent, textField, slider, holo, titleState;
        final Method driver, state, settings, width, height, xOffset, yOffset, xSet, ySet, content, verticalRail,
                horizontalRail, holoCurrent, holoNext, holoFanOut, fanOutBrightness;
        final Field useWheel, userAdjustable, showScrollbars;
        /**
         * Per-class cache of no-argument methods found by name, including null entries for names a
         * class lacks.
         */
        final ClassValue<Map<String, Method>> methods = new ClassValue<Map<String, Method>>() {
            @Override protected Map<String, Method> computeValue(Class<?> type) { return new HashMap<>(); }
        };
        /**
         * Fails with a ReflectiveOperationException if any expected class, method or field is
         * missing, leaving access null for the next refresh to retry.
         */
        ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
            // Classes are loaded without being initialized, so construction runs no static
            // initializers.
            Class<?> driverClass = load(loader, "com.fs.state.AppDriver");
            Class<?> globalClass = load(loader, "com.fs.starfarer.api.Global");
            titleState = load(loader, "com.fs.starfarer.title.TitleScreenState");
            driver = driverClass.getMethod("getInstance");
            state = driverClass.getMethod("getCurrentState");
            settings = globalClass.getMethod("getSettings");
            Class<?> settingsApi = load(loader, "com.fs.starfarer.api.SettingsAPI");
            width = settingsApi.getMethod("getScreenWidth");
            height = settingsApi.getMethod("getScreenHeight");
            scrollApi = load(loader, "com.fs.starfarer.api.ui.ScrollPanelAPI");
            originalScroller = load(loader, "com.fs.starfarer.ui.g");
            xOffset = scrollApi.getMethod("getXOffset"); yOffset = scrollApi.getMethod("getYOffset");
            xSet = scrollApi.getMethod("setXOffset", float.class); ySet = scrollApi.getMethod("setYOffset", float.class);
            content = originalScroller.getMethod("getContentContainer");
            scrollContent = content.getReturnType();
            useWheel = originalScroller.getDeclaredField("\u00f4\u00d4\u00d4o00");
            // Each private flag is checked to be a boolean before it is made accessible, so a
            // field of another type under the same name is rejected.
            if (useWheel.getType() != boolean.class) throw new NoSuchFieldException("Scroller wheel flag changed");
            useWheel.setAccessible(true);
            showScrollbars = originalScroller.getDeclaredField("void.new$public");
            if (showScrollbars.getType() != boolean.class) throw new NoSuchFieldException("Scroller bar visibility flag changed");
            showScrollbars.setAccessible(true);
            verticalRail = originalScroller.getDeclaredMethod("\u00d3\u00f5O000");
            horizontalRail = originalScroller.getDeclaredMethod("\u00d4\u00f5O000");
            verticalRail.setAccessible(true); horizontalRail.setAccessible(true);
            textField = load(loader, "com.fs.starfarer.api.ui.TextFieldAPI");
            holo = load(loader, "com.fs.starfarer.class.I");
            holoCurrent = holo.getMethod("getCurr");
            holoNext = holo.getMethod("getNext");
            holoFanOut = holo.getMethod("getFanOut");
            fanOutBrightness = holoFanOut.getReturnType().getMethod("getBrightness");
            slider = load(loader, "com.fs.starfarer.campaign.ui.N");
            userAdjustable = slider.getDeclaredField("String.while$for");
            if (userAdjustable.getType() != boolean.class) throw new NoSuchFieldException("Slider input flag changed");
            userAdjustable.setAccessible(true);
            Class<?> position = load(loader, "com.fs.starfarer.api.ui.PositionAPI");
            // Only checks that the four position getters exist; the calls themselves go through
            // optional.
            for (String name : new String[] { "getX", "getY", "getWidth", "getHeight" }) position.getMethod(name);
        }

        /**
         * Picks the scan root and context for the current application state; context is part of
         * Scene.same, so changing the tab or dialog changes the token.
         */
        public Scene scene() throws ReflectiveOperationException {
            Object appState = state.invoke(driver.invoke(null)), settingsObject = settings.invoke(null);
            float screenWidth = ((Number) width.invoke(settingsObject)).floatValue(), screenHeight = ((Number) height.invoke(settingsObject)).floatValue();
            Object screenPanel = optional(appState, "getScreenPanel");
            // With no screen panel, or during a state transition, the root is null and the scan
            // finds nothing.
            if (screenPanel == null || bool(appState, "isTransitioningToNextState", false)) return new Scene(appState, null, null, screenWidth, screenHeight);
            if (bool(appState, "isShowingCodex", false)) return codexScene(appState, screenPanel, screenWidth, screenHeight);
            Object dialog = optional(appState, "getCurrentInteractionDialog");
            Object core = optional(dialog, "getCoreUI");
            if (core == null) core = optional(appState, "getCore");
            Object tab = optional(core, "getCurrentTab");
            Object modal = SceneUiBridge.topModal(screenPanel);
            // The core UI without an open tab is not used as a modal root, so the root falls back
            // to the screen panel.
            if (modal == core && tab == null) modal = null;
            return new Scene(appState, modal == null ? screenPanel : modal, tab == null ? dialog : tab, screenWidth, screenHeight);
        }

        Scene codexScene(Object appState, Object screenPanel, float width, float height) throws ReflectiveOperationException {
            Object codex = optional(appState, "getOverlayPanelForCodex");
            // On the title screen an empty codex overlay falls back to the screen panel.
            if (titleState.isInstance(appState) && codex != null && children(codex).isEmpty()) codex = screenPanel;
            // The codex itself becomes the context, while the root is the modal that
            // SceneUiBridge.topModal returns when it is not null.
            Object modal = codex == null ? null : SceneUiBridge.topModal(codex);
            return new Scene(appState, modal == null ? codex : modal, codex, width, height);
        }

        /**
         * Returns the children used by the walk, and an empty list for nodes that have none.
         */
        public List<?> children(Object node) throws ReflectiveOperationException {
            // Hologram panels expose only their current child, once no transition is pending and it is bright enough.
            if (holo.isInstance(node)) {
                Object current = holoCurrent.invoke(node), next = holoNext.invoke(node), fanOut = holoFanOut.invoke(node);
                // Any pending next child, missing fan-out or brightness below 0.75 hides all
                // children; NaN brightness counts as hidden.
                if (current != null && next == null && fanOut != null) {
                    float brightness = ((Number) fanOutBrightness.invoke(fanOut)).floatValue();
                    return finite(brightness) && brightness >= 0.75f ? Collections.singletonList(current) : Collections.emptyList();
                }
                return Collections.emptyList();
            }
            // Nodes without a list-returning getChildrenCopy count as leaves.
            Object value = optional(node, "getChildrenCopy");
            return value instanceof List ? (List<?>) value : Collections.emptyList();
        }
        public Rect bounds(Object node) throws ReflectiveOperationException { Object position = optional(node, "getPosition"); return position == null ? null : positionBounds(position); }
        /**
         * Turns x, y, width and height into edges; a missing or non-numeric getter makes number
         * throw IllegalStateException.
         */
        private Rect positionBounds(Object position) throws ReflectiveOperationException {
            float x = number(position, "getX"), y = number(position, "getY"), w = number(position, "getWidth"), h = number(position, "getHeight");
            return new Rect(x, y, x + w, y + h);
        }
        /**
         * Any method a node lacks counts in favour of visibility, so only the hooks that are
         * present can hide a node.
         */
        public boolean visible(Object node) throws ReflectiveOperationException {
            Object opacity = optional(node, "getOpacity");
            Object fader = optional(node, "getFader");
            return !(opacity instanceof Number && ((Number) opacity).floatValue() <= 0f)
                    && !bool(node, "isSlidOut", false)
                    && !bool(fader, "isFadedOut", false)
                    && bool(node, "isEnabled", true);
        }
        public boolean dragControl(Object node) throws ReflectiveOperationException {
            // Text fields and user-adjustable sliders keep their own drag input.
            return textField.isInstance(node) || (slider.isInstance(node) && userAdjustable.getBoolean(node));
        }
        /**
         * Instances of originalScroller narrow the clip for their descendants in walk.
         */
        public boolean clipsChildren(Object node) { return originalScroller.isInstance(node); }
        /**
         * Instances of the content container's type are where walk skips children that lie outside
         * the clip.
         */
        public boolean clipsItems(Object node) { return scrollContent.isInstance(node); }
        public Info info(Object node) throws ReflectiveOperationException {
            // A node counts as a pane only when it implements the scroll API, is an
            // originalScroller instance and has the flag held in useWheel set.
            if (!scrollApi.isInstance(node) || !originalScroller.isInstance(node) || !useWheel.getBoolean(node)) return null;
            Object contentNode = content.invoke(node); if (contentNode == null) return null;
            Object position = optional(node, "getPosition"), contentPosition = optional(contentNode, "getPosition");
            if (position == null || contentPosition == null) return null;
            return new Info(contentNode, number(position, "getWidth"), number(position, "getHeight"), number(contentPosition, "getWidth"), number(contentPosition, "getHeight"), ((Number) xOffset.invoke(node)).floatValue(), ((Number) yOffset.invoke(node)).floatValue());
        }
        public List<Rect> nativeRails(Object node, int axes) throws ReflectiveOperationException {
            // Rails are reported only for overflowing axes and only while the flag held in
            // showScrollbars is set.
            if (axes == 0 || !originalScroller.isInstance(node) || !showScrollbars.getBoolean(node)) return Collections.emptyList();
            ArrayList<Rect> rails = new ArrayList<>(2);
            if ((axes & 1) != 0) { Object rail = verticalRail.invoke(node); if (rail != null) add(rails, positionBounds(rail)); }
            if ((axes & 2) != 0) { Object rail = horizontalRail.invoke(node); if (rail != null) add(rails, positionBounds(rail)); }
            return rails;
        }
        /**
         * Writes through the scroll API setters, so any clamping beyond what offset and
         * horizontalOffset already did is left to the host.
         */
        public void offset(Object node, boolean horizontal, float value) throws ReflectiveOperationException { (horizontal ? xSet : ySet).invoke(node, value); }
        /**
         * Unlike optional, a missing or non-numeric value is an error, because a pane's geometry
         * cannot be guessed.
         */
        private float number(Object node, String method) throws ReflectiveOperationException { Object value = optional(node, method); if (!(value instanceof Number)) throw new IllegalStateException("Scroll coordinate unavailable"); return ((Number) value).floatValue(); }
        /**
         * Falls back when the method is missing or returns something other than a Boolean, which
         * includes a null node.
         */
        private boolean bool(Object node, String method, boolean fallback) throws ReflectiveOperationException { Object value = optional(node, method); return value instanceof Boolean ? (Boolean) value : fallback; }
        private Object optional(Object node, String method) throws ReflectiveOperationException {
            // Returns null for a null node, which lets the callers chain lookups such as dialog
            // then getCoreUI without checks.
            if (node == null) return null; Map<String, Method> known = methods.get(node.getClass());
            // Looks up only public methods; a missing one is cached as null so it is not looked up
            // again for that class.
            if (!known.containsKey(method)) {
                Method reflected = null;
                try { reflected = node.getClass().getMethod(method); reflected.setAccessible(true); } catch (NoSuchMethodException ignored) {}
                known.put(method, reflected);
            }
            Method reflected = known.get(method);
            return reflected == null ? null : reflected.invoke(node);
        }
        /**
         * Passes false for initialize, so a class is not initialized when it is loaded here.
         */
        private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException { return Class.forName(name, false, loader); }
    }
}
