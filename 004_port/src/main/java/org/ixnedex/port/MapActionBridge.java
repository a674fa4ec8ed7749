/*
 * Lets an outside caller click on the game's campaign map using screen-relative coordinates,
 * reaching the game's classes only through reflection. sample reads a Target snapshot through
 * Access.read and writes whether the map is usable, a token and the map's bounds as screen
 * fractions into a Properties sink. command accepts a point only when a fresh read still matches
 * that token, hit-tests the point, and queues a mouse press and release. All state is static and
 * bound to the first calling thread, so both entry points must run on that thread. status records
 * how far the last read got, so errors can be reported by phase.
 */
package org.ixnedex.port;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class MapActionBridge {
    /**
     * Seam between the bridge logic and the game: ReflectionAccess is the live implementation, and
     * useAccessForTests installs any other one. read builds the snapshot, hit tests a pixel
     * against it, and perform dispatches the click.
     */
    interface Access {
        Target read() throws ReflectiveOperationException;
        Object hit(Target target, int x, int y) throws ReflectiveOperationException;
        void perform(Target target, String action, int x, int y) throws ReflectiveOperationException;
    }

    /**
     * Immutable snapshot of the map context. Pixel bounds use a bottom-up y axis and are clipped
     * to the screen, so 0 <= left < right <= width and 0 <= bottom < top <= height whenever
     * available() holds.
     */
    static final class Target {
        final Object state, tab, map, location, params, input;
        final float width, height, left, bottom, right, top;

        Target(Object state, Object tab, Object map, Object location,
               Object params, Object input, float width, float height,
               float left, float bottom, float right, float top) {
            this.state = state;
            this.tab = tab;
            this.map = map;
            this.location = location;
            this.params = params;
            this.input = input;
            this.width = width;
            this.height = height;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.top = top;
        }

        /**
         * Marks a state where no map can be used; the zero sizes make available() false while the
         * app state is still kept for comparison in same().
         */
        static Target absent(Object state) {
            return new Target(state, null, null, null, null, null, 0f, 0f, 0f, 0f, 0f, 0f);
        }

        /**
         * Requires positive screen size and a non-empty viewport. For example, left 300 and right
         * 300 leave no clickable column, so this returns false.
         */
        boolean available() {
            return map != null && input != null && location != null && width > 0f &&
                    height > 0f && right > left && top > bottom;
        }

        /**
         * Compares references by identity and bounds exactly, so any replaced UI object or any
         * moved or resized viewport counts as a different context and causes a new token.
         */
        boolean same(Target other) {
            return state == other.state && tab == other.tab && map == other.map &&
                    location == other.location && params == other.params && input == other.input &&
                    width == other.width && height == other.height && left == other.left &&
                    bottom == other.bottom && right == other.right && top == other.top;
        }
    }

    /**
     * Created lazily in refresh; if ReflectionAccess construction throws, this stays null and the
     * next call retries the binding.
     */
    private static Access access;
    /**
     * Set by the first call to sample or command; later calls from any other thread are refused.
     */
    private static Thread frameThread;
    /**
     * Last snapshot from refresh, cleared by invalidate so the next refresh always issues a new
     * token.
     */
    private static Target current;
    /**
     * Empty whenever the map is not available; otherwise "m" followed by the revision count.
     */
    private static String token = "";
    /**
     * Increments only when a changed and available context is seen, so tokens are not reused until
     * useAccessForTests resets the count.
     */
    private static long revision;
    /**
     * Updated by ReflectionAccess at each phase, so after an exception it names the step that
     * failed.
     */
    private static String status = "uninitialized";
    private static String lastAction = "";
    private static String lastResult = "";

    private MapActionBridge() {
    }

    /**
     * Writes the last command outcome before refreshing, so it is reported even when the read
     * fails. Bounds are converted to top-down fractions: with height 1000 and top 900, map.top is
     * 1 - 0.9 = 0.1.
     */
    public static void sample(Properties sink) {
        assertFrameThread();
        sink.setProperty("map.lastAction", lastAction);
        sink.setProperty("map.lastResult", lastResult);
        try {
            refresh();
            sink.setProperty("map.available", Boolean.toString(current.available()));
            sink.setProperty("map.token", token);
            sink.setProperty("map.status", current.available() ? "ready" : status);
            if (current.available()) {
                sink.setProperty("map.left", Float.toString(current.left / current.width));
                sink.setProperty("map.top", Float.toString(1f - current.top / current.height));
                sink.setProperty("map.right", Float.toString(current.right / current.width));
                sink.setProperty("map.bottom", Float.toString(1f - current.bottom / current.height));
            }
        } catch (Exception | LinkageError error) {
            // Dropping the snapshot makes any token handed out earlier stale.
            invalidate();
            sink.setProperty("map.available", "false");
            sink.setProperty("map.token", "");
            // Walks to the deepest cause and stops at a self-referencing cause. For example, a
            // reflective wrapper around a ClassCastException during the viewport step reports
            // "viewport:ClassCastException".
            Throwable cause = error;
            while (cause.getCause() != null && cause.getCause() != cause) {
                cause = cause.getCause();
            }
            sink.setProperty("map.status", status + ":" + cause.getClass().getSimpleName());
        }
    }

    /**
     * The caller must pass the token from a prior sample. Any context change since then, or a map
     * that is not available, throws IllegalArgumentException and leaves lastResult as "rejected".
     */
    public static void command(String expectedToken, String action, String encoded) {
        assertFrameThread();
        if (!"navigate".equals(action) && !"intel".equals(action)) {
            throw new IllegalArgumentException("Unsupported map action");
        }
        lastAction = action;
        lastResult = "rejected";
        // The point is parsed before the game is read, so malformed input fails without touching
        // the game and still records the attempt as rejected.
        float[] point = parsePoint(encoded);
        try {
            refresh();
            if (!current.available() || expectedToken == null || expectedToken.isEmpty() ||
                    !expectedToken.equals(token)) {
                throw new IllegalArgumentException("Map changed");
            }
            // Converts a top-down fraction to bottom-up pixels. For width 1920, height 1000 and
            // point (0.5, 0.25), the result is x = 960 and y = round(0.75 * 1000) = 750.
            int x = Math.round(point[0] * current.width);
            int y = Math.round((1f - point[1]) * current.height);
            // The bounds are half-open, so a point exactly on the right or top edge is outside.
            if (x < current.left || x >= current.right || y < current.bottom || y >= current.top) {
                lastResult = "outside-map";
                return;
            }
            Object entity = access.hit(current, x, y);
            if (entity == null) {
                lastResult = "empty-target";
                return;
            }
            // The snapshot is invalidated before dispatch, so each token authorizes at most one
            // click even if perform throws.
            Target verified = current;
            invalidate();
            lastResult = "dispatching";
            access.perform(verified, lastAction, x, y);
            lastResult = "dispatched";
        } catch (ReflectiveOperationException error) {
            lastResult = "failed";
            invalidate();
            throw new IllegalStateException("Map action unavailable", error);
        } catch (RuntimeException | LinkageError error) {
            if ("dispatching".equals(lastResult)) {
                lastResult = "failed";
            }
            throw error;
        }
    }

    /**
     * Expects exactly "x,y", with both values finite and within [0, 1]. The -1 limit keeps
     * trailing empty parts, so "0.5," has two parts and fails on parsing. A null string, extra
     * parts or a bad number all end in the same "Invalid map point" exception.
     */
    static float[] parsePoint(String encoded) {
        try {
            String[] parts = encoded.split(",", -1);
            if (parts.length != 2) {
                throw new IllegalArgumentException();
            }
            float x = Float.parseFloat(parts[0]);
            float y = Float.parseFloat(parts[1]);
            if (!finite(x) || !finite(y) || x < 0f || x > 1f || y < 0f || y > 1f) {
                throw new IllegalArgumentException();
            }
            return new float[]{x, y};
        } catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid map point");
        }
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * The first call binds the thread permanently; only useAccessForTests clears it.
     */
    private static void assertFrameThread() {
        if (frameThread == null) {
            frameThread = Thread.currentThread();
        } else if (frameThread != Thread.currentThread()) {
            throw new IllegalStateException("Map action requires game frame thread");
        }
    }

    private static void invalidate() {
        current = null;
        token = "";
    }

    private static void refresh() throws ReflectiveOperationException {
        if (access == null) {
            access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
        }
        // Each call reads the game again; the token changes only when the new snapshot differs
        // from the stored one or nothing is stored.
        Target next = access.read();
        // A new token is issued whenever the map context changes
        if (current == null || !current.same(next)) {
            token = next.available() ? "m" + ++revision : "";
        }
        current = next;
    }

    /**
     * Resets every static field, including the thread binding and revision count, so each test
     * starts as if nothing had been bound.
     */
    static void useAccessForTests(Access testAccess) {
        access = testAccess;
        current = null;
        token = "";
        status = "uninitialized";
        lastResult = "";
        lastAction = "";
        revision = 0L;
        frameThread = null;
    }

    static final class ReflectionAccess implements Access {
        final Class<?> campaign, mapTab;
        final Method driver, state, settings, screenWidth, screenHeight, hit, process;
        final Method hasTag, focused, hoverFocus;
        final Constructor<?> event, list;
        final Object mouse, down, up;
        final Method ctrl, alt, shift, doubleClick, setX, setY;

        /**
         * Every class and member is resolved here, so missing game API fails once with status
         * "binding" instead of partway through a read. The final three lookups discard their
         * results and only confirm that the map tab offers these getters.
         */
        ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
            status = "binding";
            Class<?> driverClass = load(loader, "com.fs.state.AppDriver");
            Class<?> global = load(loader, "com.fs.starfarer.api.Global");
            driver = driverClass.getMethod("getInstance");
            state = driverClass.getMethod("getCurrentState");
            settings = global.getMethod("getSettings");
            Class<?> settingsApi = load(loader, "com.fs.starfarer.api.SettingsAPI");
            screenWidth = settingsApi.getMethod("getScreenWidth");
            screenHeight = settingsApi.getMethod("getScreenHeight");
            campaign = load(loader, "com.fs.starfarer.campaign.CampaignState");
            mapTab = load(loader, "com.fs.starfarer.coreui.A.G");
            focused = load(loader, "com.fs.starfarer.ui.W").getMethod("\u00d300000");
            Class<?> map = load(loader, "com.fs.starfarer.coreui.A.A");
            Class<?> eventQueue = load(loader, "com.fs.starfarer.util.A.new");
            hoverFocus = uniqueGetter(map, load(loader, "com.fs.starfarer.ui.O0Oo"));
            hit = map.getMethod("null", float.class, float.class);
            process = map.getMethod("o00000", eventQueue);
            hasTag = load(loader, "com.fs.starfarer.api.campaign.SectorEntityToken")
                    .getMethod("hasTag", String.class);
            Class<?> event = load(loader, "com.fs.starfarer.util.A.C");
            Class<?> eventClass = load(loader, "com.fs.starfarer.api.input.InputEventClass");
            Class<?> eventType = load(loader, "com.fs.starfarer.api.input.InputEventType");
            mouse = eventClass.getField("MOUSE_EVENT").get(null);
            down = eventType.getField("MOUSE_DOWN").get(null);
            up = eventType.getField("MOUSE_UP").get(null);
            this.event = event.getConstructor(eventClass, eventType, int.class, int.class,
                    int.class, char.class);
            this.list = eventQueue.getConstructor();
            ctrl = event.getMethod("setCtrlDown", boolean.class);
            alt = event.getMethod("setAltDown", boolean.class);
            shift = event.getMethod("setShiftDown", boolean.class);
            doubleClick = event.getMethod("setDoubleClick", boolean.class);
            setX = event.getMethod("setX", int.class);
            setY = event.getMethod("setY", int.class);
            mapTab.getMethod("getMap").getReturnType().getMethod("getInputManager");
            mapTab.getMethod("getScroller");
            mapTab.getMethod("getParams");
        }

        @Override
        public Target read() throws ReflectiveOperationException {
            status = "state";
            // Each early return yields an absent target rather than an error, so sample reports
            // the last phase status instead of "ready".
            Object appState = state.invoke(driver.invoke(null));
            if (!campaign.isInstance(appState)
                    || bool(appState, "isTransitioningToNextState", false)
                    || bool(appState, "isShowingCodex", false)) {
                return Target.absent(appState);
            }
            status = "core";
            // Prefers the core UI of an open interaction dialog and otherwise uses the state's own
            // core.
            Object ui = optional(optional(appState, "getCurrentInteractionDialog"), "getCoreUI");
            if (ui == null) {
                ui = call(appState, "getCore");
            }
            Object tab = optional(ui, "getCurrentTab");
            status = "map-tab";
            if (!mapTab.isInstance(tab) || !visibleAncestors(tab)) {
                return Target.absent(appState);
            }
            status = "modal";
            // When the screen panel yields a modal, the map tab must lie inside its subtree; a
            // modal that does not contain the tab blocks map clicks.
            Object modal = SceneUiBridge.topModal(call(appState, "getScreenPanel"));
            if (modal != null && !contains(modal, tab, new IdentityHashMap<Object, Boolean>(), 0)) {
                return Target.absent(appState);
            }
            status = "map-scroller";
            Object map = call(tab, "getMap");
            Object scroller = call(tab, "getScroller");
            if (map == null || scroller == null || !visibleAncestors(map) || !visibleAncestors(scroller)) {
                return Target.absent(appState);
            }
            Object input = call(map, "getInputManager");
            status = "focus";
            // A focused element that is neither the map input's hover focus nor inside the
            // scroller means input would go elsewhere, so the map is treated as unusable.
            Object focus = focused.invoke(null);
            if (focus != null && (input == null || focus != hoverFocus.invoke(input)) &&
                    !contains(scroller, focus, new IdentityHashMap<Object, Boolean>(), 0)) {
                return Target.absent(appState);
            }
            status = "fade";
            Object fader = optional(map, "getFader");
            if (bool(fader, "isFadingIn", false) || bool(fader, "isFadingOut", false)) {
                return Target.absent(appState);
            }
            status = "viewport";
            Object position = call(scroller, "getPosition");
            Object gameSettings = settings.invoke(null);
            float width = ((Number) screenWidth.invoke(gameSettings)).floatValue();
            float height = ((Number) screenHeight.invoke(gameSettings)).floatValue();
            float x = number(position, "getX");
            float y = number(position, "getY");
            float w = number(position, "getWidth");
            float h = number(position, "getHeight");
            // Non-finite values would break the exact comparisons in Target.same and the pixel
            // conversion, so they make the map absent.
            if (!finite(width) || !finite(height) || !finite(x) || !finite(y) || !finite(w) || !finite(h)) {
                return Target.absent(appState);
            }
            status = "map-context";
            // The scroller rectangle is clipped to the screen. For example, x = -50 with w = 500
            // gives left 0 and right 450.
            return new Target(appState, tab, map, call(map, "getLocation"), call(tab, "getParams"), input,
                    width, height, Math.max(0f, x), Math.max(0f, y), Math.min(width, x + w), Math.min(height, y + h));
        }

        @Override
        public Object hit(Target target, int x, int y) throws ReflectiveOperationException {
            // Entities tagged non_clickable count as no hit, and a hit without an entry in the
            // map's icon map is also discarded.
            Object entity = this.hit.invoke(target.input, (float) x, (float) y);
            if (entity == null || ((Boolean) hasTag.invoke(entity, "non_clickable"))) {
                return null;
            }
            Object icons = call(target.map, "getIcons");
            return icons instanceof Map && ((Map<?, ?>) icons).get(entity) != null ? entity : null;
        }

        @Override
        public void perform(Target target, String action, int x, int y)
                throws ReflectiveOperationException {
            // "navigate" uses button 1 and "intel" uses button 0; command has already rejected any
            // other action.
            int button = "navigate".equals(action) ? 1 : 0;
            // Queue a press followed by a release at the map point
            List<Object> events = (List<Object>) list.newInstance();
            for (Object kind : new Object[]{down, up}) {
                // Events are built with zero coordinates and then positioned with setX and setY.
                // All modifier flags are cleared so the press and release count as a plain single
                // click.
                Object queued = event.newInstance(mouse, kind, 0, 0, button, '\0');
                setX.invoke(queued, x);
                setY.invoke(queued, y);
                ctrl.invoke(queued, false);
                alt.invoke(queued, false);
                shift.invoke(queued, false);
                doubleClick.invoke(queued, false);
                events.add(queued);
            }
            process.invoke(target.input, events);
        }
    }

    /**
     * Requires exactly one public, no-argument instance method returning the given type. Zero or
     * several matches throw, so binding fails instead of picking an arbitrary getter.
     */
    private static Method uniqueGetter(Class<?> map, Class<?> type)
            throws NoSuchMethodException {
        Method found = null;
        for (Method method : map.getMethods()) {
            if (method.getParameterCount() == 0 && method.getReturnType() == type &&
                    !Modifier.isStatic(method.getModifiers())) {
                if (found != null) {
                    throw new NoSuchMethodException("Ambiguous map hover getter");
                }
                found = method;
            }
        }
        if (found == null) {
            throw new NoSuchMethodException("Map hover getter unavailable");
        }
        return found;
    }

    /**
     * Loads without running static initializers, so resolving a class has no side effects in the
     * game.
     */
    private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
        return Class.forName(name, false, loader);
    }

    private static Object call(Object target, String method)
            throws ReflectiveOperationException {
        // Only public methods, including inherited ones, are found; setAccessible lets them be
        // invoked even when the declaring class is not public. A null target throws
        // NullPointerException, and a missing method throws NoSuchMethodException.
        Method found = target.getClass().getMethod(method);
        found.setAccessible(true);
        return found.invoke(target);
    }

    private static Object optional(Object target, String method)
            throws ReflectiveOperationException {
        // Returns null for a null target or a missing method, but exceptions thrown by the invoked
        // method still propagate.
        if (target == null) {
            return null;
        }
        Method found;
        try {
            found = target.getClass().getMethod(method);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
        found.setAccessible(true);
        return found.invoke(target);
    }

    private static boolean bool(Object target, String method, boolean fallback)
            throws ReflectiveOperationException {
        Object value = optional(target, method);
        // The fallback covers both a missing method and a non-Boolean result.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    private static float number(Object target, String method)
            throws ReflectiveOperationException {
        // A null or non-numeric result throws, which ends the read and shows up as an error in
        // sample.
        return ((Number) call(target, method)).floatValue();
    }

    // Walks up to 40 parents; an element counts as visible only if the whole chain ends within that depth
    private static boolean visibleAncestors(Object start)
            throws ReflectiveOperationException {
        Object element = start;
        int depth;
        // The loop stops when getParent is missing or returns null.
        for (depth = 0; element != null && depth < 40; ++depth, element = optional(element, "getParent")) {
            Object opacity = optional(element, "getOpacity");
            Object fader = optional(element, "getFader");
            // An element is hidden if its opacity is zero or below, it is slid out, it reports
            // itself disabled, or its fader is faded out. A missing isEnabled counts as enabled.
            if ((opacity instanceof Number && ((Number) opacity).floatValue() <= 0f) ||
                    bool(element, "isSlidOut", false) ||
                    !bool(element, "isEnabled", true) ||
                    bool(fader, "isFadedOut", false)) {
                return false;
            }
        }
        return element == null;
    }

    /**
     * Depth-first search by identity. Past 40 levels, past 3000 visited nodes, or on a node
     * reached twice, it throws instead of returning false, so an unexpected UI shape ends the read
     * with an error.
     */
    private static boolean contains(Object root, Object wanted, IdentityHashMap<Object, Boolean> seen, int depth)
            throws ReflectiveOperationException {
        if (root == wanted) {
            return true;
        }
        if (root == null) {
            return false;
        }
        if (depth > 40 || seen.size() > 3000 || seen.put(root, Boolean.TRUE) != null) {
            throw new IllegalStateException("Unsupported map UI tree");
        }
        Object children = optional(root, "getChildrenCopy");
        // Iterates over a copy, and anything other than a List is treated as having no children.
        for (Object child : children instanceof List ? new ArrayList<Object>((List<?>) children) : Collections.emptyList()) {
            if (contains(child, wanted, seen, depth + 1)) {
                return true;
            }
        }
        return false;
    }
}
