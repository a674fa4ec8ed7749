/*
 * Exposes the splittable cargo grids of the running UI to an external controller, and performs
 * stack splits on that controller's text commands. Both sample and command first call refresh,
 * which rebuilds a Scene through an Access implementation and issues a new scene token whenever
 * the scene differs from the previous one. A select command stores a Selection tied to that token,
 * and confirm replays it through Access.split. All state is static and bound to the first calling
 * thread, so both entry points must run on that thread. Positions cross the boundary as fractions
 * of the scene size with a top-left origin.
 */
package org.ixnedex.port;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;
import org.ixnedex.port.UniversalScrollBridge.Rect;

public final class CargoSplitBridge {
    /**
     * Created lazily by refresh from the context class loader, or replaced by useAccessForTests.
     */
    private static Access access;
    /**
     * Thread of the first call; assertThread rejects calls from any other thread after that.
     */
    private static Thread frameThread;
    /**
     * Scene from the last successful refresh; null before the first refresh and after a failed
     * sample.
     */
    private static Scene current;
    /**
     * The single pending selection; cleared on cancel, on a new select, on a scene-token change
     * and before a split runs.
     */
    private static Selection selected;
    /**
     * One counter serves both scene tokens ("c" prefix) and selection tokens ("cs" prefix), so
     * every token issued in a run is distinct, e.g. c1, cs2, cs3, c4.
     */
    private static long serial;
    /**
     * Empty until a refresh succeeds and after a failed sample; select refuses to act while it is
     * empty.
     */
    private static String token = "";

    private CargoSplitBridge() {
    }

    /**
     * Once the thread check passes, writes the full key set: availability, scene token, grid
     * count, per-grid bounds and the pending selection. On any exception or linkage error it drops
     * all state and writes an empty snapshot carrying the error's simple class name instead of
     * throwing.
     */
    public static void sample(Properties properties) {
        assertThread();
        try {
            refresh();
            properties.setProperty("cargo.available", Boolean.toString(!current.grids.isEmpty()));
            properties.setProperty("cargo.token", token);
            properties.setProperty("cargo.count", Integer.toString(current.grids.size()));
            // Each grid gets keys cargo.<index>.left/top/right/bottom as fractions of the scene
            // size, in scene.grids order.
            for (int index = 0; index < current.grids.size(); index++) {
                Grid grid = current.grids.get(index);
                String prefix = "cargo." + index + '.';
                // Native screen origin is bottom-left; the external contract is top-left.
                properties.setProperty(prefix + "left", Float.toString(grid.bounds.left / current.width));
                // In native coordinates top is the larger y, so it is flipped; e.g. top 972 on
                // height 1080 gives 1 - 0.9 = 0.1.
                properties.setProperty(prefix + "top", Float.toString(1f - grid.bounds.top / current.height));
                properties.setProperty(prefix + "right", Float.toString(grid.bounds.right / current.width));
                properties.setProperty(prefix + "bottom", Float.toString(1f - grid.bounds.bottom / current.height));
            }
            // A selection goes stale if its stack moved, resized or became unpickable; it is
            // dropped so the snapshot never reports it.
            if (selected != null && !validSelection(selected)) {
                selected = null;
            }
            properties.setProperty("cargo.selection.token", selected == null ? "" : selected.token);
            properties.setProperty("cargo.selection.max", Integer.toString(selected == null ? 0 : selected.max));
            // Only one selection is ever held, so the count is 0 or 1.
            properties.setProperty("cargo.selection.count", selected == null ? "0" : "1");
            properties.setProperty("cargo.error", "");
        } catch (Exception | LinkageError error) {
            current = null;
            selected = null;
            token = "";
            properties.setProperty("cargo.available", "false");
            properties.setProperty("cargo.token", "");
            properties.setProperty("cargo.count", "0");
            properties.setProperty("cargo.selection.token", "");
            properties.setProperty("cargo.selection.max", "0");
            properties.setProperty("cargo.selection.count", "0");
            properties.setProperty("cargo.error", error.getClass().getSimpleName());
        }
    }

    /**
     * Handles the verbs cancel, select and confirm for the given target token. Bad input raises
     * IllegalArgumentException, and reflective failures become IllegalStateException after
     * clearing the selection. Other runtime exceptions, including those thrown by split, propagate
     * unchanged.
     */
    public static void command(String target, String verb, String arguments) {
        assertThread();
        try {
            // Refreshing first means token checks compare against the live scene, and a scene
            // change has already cleared any selection.
            refresh();
            // A cancel whose token does not match the current selection is silently ignored.
            if ("cancel".equals(verb)) {
                if (selected != null && selected.token.equals(target)) {
                    selected = null;
                }
                return;
            }
            if ("select".equals(verb)) {
                // The target must be the current scene token, so a point taken from an older
                // snapshot is rejected.
                if (token.isEmpty() || !token.equals(target)) {
                    throw new IllegalArgumentException("Cargo scene changed");
                }
                // The -1 limit keeps trailing empty fields, so the length check also counts an
                // empty second coordinate.
                String[] point = arguments.split(",", -1);
                if (point.length != 2) {
                    throw new IllegalArgumentException("Invalid cargo point");
                }
                float left = Float.parseFloat(point[0]);
                float top = Float.parseFloat(point[1]);
                // NaN passes all the range comparisons, so finiteness is checked separately.
                if (!finite(left) || !finite(top) || left < 0f || left > 1f || top < 0f || top > 1f) {
                    throw new IllegalArgumentException("Invalid cargo point");
                }
                // Cleared before the hit test so a miss leaves nothing selected.
                selected = null;
                // Converts back to native bottom-left pixels; e.g. (0.25, 0.2) on 1920x1080 gives
                // x 480, y 864.
                float x = left * current.width;
                float y = (1f - top) * current.height;
                Grid grid = null;
                // The first grid containing the point wins, so walk order decides between
                // overlapping grids.
                for (Grid candidate : current.grids) {
                    if (candidate.bounds.contains(x, y)) {
                        grid = candidate;
                        break;
                    }
                }
                if (grid == null) {
                    return;
                }
                // A negative cell means the point is outside the content area, and a negative
                // stack index means the cell holds no stack.
                int cell = cellIndex(grid, x, y);
                int stackIndex = cell < 0 ? -1 : access.stackIndex(grid, cell);
                Object stack = stackIndex < 0 ? null : access.stack(grid, stackIndex);
                float size = stack == null ? 0f : access.size(stack);
                // Only whole stacks of at least two that fit in an int can be split.
                if (stack == null || !finite(size) || size < 2f || size > (double) Integer.MAX_VALUE
                        || size != Math.floor(size) || !access.pickable(grid, stack)) {
                    return;
                }
                // max is the whole size capped at Integer.MAX_VALUE, and x, y are truncated to the
                // native pixels later reused for synthesized clicks.
                selected = new Selection("cs" + ++serial, token, grid, stack, stackIndex, size,
                        (int) Math.min(Integer.MAX_VALUE, Math.floor(size)), (int) x, (int) y);
                return;
            }
            if (!"confirm".equals(verb)) {
                throw new IllegalArgumentException("Unknown cargo action");
            }
            // Kept in a local because selected is cleared before split runs.
            Selection confirmed = selected;
            if (confirmed == null || !confirmed.token.equals(target) || !validSelection(confirmed)) {
                selected = null;
                throw new IllegalArgumentException("Cargo selection changed");
            }
            // A non-integer argument throws NumberFormatException, which is an
            // IllegalArgumentException.
            int quantity = Integer.parseInt(arguments);
            if (quantity < 1 || quantity > confirmed.max) {
                throw new IllegalArgumentException("Invalid split quantity");
            }
            // Floats hold integers exactly only up to 2^24; e.g. 16777217 rounds to 16777216f and
            // is rejected.
            if ((double) (float) quantity != quantity) {
                throw new IllegalArgumentException("Quantity exceeds native precision");
            }
            // Clearing first means a split that fails cannot be confirmed again with the same
            // selection token.
            selected = null;
            access.split(confirmed, quantity);
        } catch (ReflectiveOperationException error) {
            selected = null;
            throw new IllegalStateException("Cargo split unavailable", error);
        }
    }

    /**
     * Binds to the first caller's thread; only useAccessForTests unbinds it.
     */
    private static void assertThread() {
        if (frameThread == null) {
            frameThread = Thread.currentThread();
        } else if (frameThread != Thread.currentThread()) {
            throw new IllegalStateException("Cargo adapter requires game thread");
        }
    }

    private static boolean finite(float value) {
        return !Float.isNaN(value) && !Float.isInfinite(value);
    }

    /**
     * The reflective access is built on first use from the calling thread's context class loader,
     * which must be able to see the native UI classes. Width and height must be positive and
     * finite because sample divides by them.
     */
    private static void refresh() throws ReflectiveOperationException {
        if (access == null) {
            access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
        }
        Scene fresh = access.scene();
        if (!finite(fresh.width) || !finite(fresh.height) || fresh.width <= 0f || fresh.height <= 0f) {
            throw new IllegalStateException("Cargo dimensions unavailable");
        }
        // Scene.same compares native objects by identity plus size and grid identity, but not grid
        // geometry, so a grid that only moves or scrolls keeps its token.
        if (current == null || !current.same(fresh)) {
            token = "c" + ++serial;
            selected = null;
        }
        // Replaced even when unchanged so bounds always reflect the latest layout.
        current = fresh;
    }

    /**
     * A selection stays valid only while its scene token is current, its grid is still present,
     * the same stack object sits at the stored index with a bit-identical size, and that stack is
     * still pickable.
     */
    private static boolean validSelection(Selection choice) throws ReflectiveOperationException {
        if (!token.equals(choice.sceneToken)) {
            return false;
        }
        for (Grid grid : current.grids) {
            if (grid.same(choice.grid)) {
                return access.stack(grid, choice.index) == choice.stack
                        && Float.compare(access.size(choice.stack), choice.size) == 0
                        && access.pickable(grid, choice.stack);
            }
        }
        return false;
    }

    /**
     * Maps a native point to a row-major cell index with row 0 at the top, measured from the
     * content rectangle's bottom-left. Example: content left 100, bottom 200, cellSize 64, 3 rows
     * by 5 cols; point (250, 220) gives column 2 and visual row 0, so display row 2 and index
     * 2*5+2 = 12.
     */
    static int cellIndex(Grid grid, float x, float y) {
        float localX = x - grid.content.left;
        float localY = y - grid.content.bottom;
        if (!finite(localX) || !finite(localY) || localX < 0f || localY < 0f) {
            return -1;
        }
        int column = (int) (localX / grid.cellSize);
        int visualRow = (int) (localY / grid.cellSize);
        if (column < 0 || column >= grid.cols || visualRow < 0 || visualRow >= grid.rows) {
            return -1;
        }
        int displayRow = grid.rows - visualRow - 1;
        long index = (long) displayRow * grid.cols + column;
        // Long arithmetic guards rows*cols against int overflow; an index too large for an int is
        // treated as no cell.
        return index > Integer.MAX_VALUE ? -1 : (int) index;
    }

    /**
     * Snapshot of one frame: native state, root and context held by reference, screen size, and at
     * most eight grids in walk order.
     */
    static final class Scene {
        final Object state;
        final Object root;
        final Object context;
        final float width;
        final float height;
        final List<Grid> grids = new ArrayList<>();

        Scene(Object state, Object root, Object context, float width, float height) {
            this.state = state;
            this.root = root;
            this.context = context;
            this.width = width;
            this.height = height;
        }

        boolean same(Scene other) {
            if (state != other.state || root != other.root || context != other.context
                    || width != other.width || height != other.height || grids.size() != other.grids.size()) {
                return false;
            }
            for (int index = 0; index < grids.size(); index++) {
                if (!grids.get(index).same(other.grids.get(index))) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * bounds is the visible, pickable area (the scroller's bounds clipped by its ancestors) used
     * for hit tests; content is the full content container used for cell arithmetic.
     */
    static final class Grid {
        final Object node;
        final Object manifest;
        final Object handler;
        final Rect bounds;
        final Rect content;
        final int rows;
        final int cols;
        final float cellSize;

        Grid(Object node, Object manifest, Object handler, Rect bounds, Rect content,
             int rows, int cols, float cellSize) {
            this.node = node;
            this.manifest = manifest;
            this.handler = handler;
            this.bounds = bounds;
            this.content = content;
            this.rows = rows;
            this.cols = cols;
            this.cellSize = cellSize;
        }

        /**
         * Compares only the native objects by identity; geometry changes do not count as a
         * different grid.
         */
        boolean same(Grid other) {
            return node == other.node && manifest == other.manifest && handler == other.handler;
        }
    }

    /**
     * token identifies this selection and sceneToken the scene it was made in; stack identity,
     * index and size are kept for revalidation, and x, y for replaying clicks.
     */
    static final class Selection {
        final String token;
        final String sceneToken;
        final Grid grid;
        final Object stack;
        final int index;
        final float size;
        final int max;
        final int x;
        final int y;

        Selection(String token, String sceneToken, Grid grid, Object stack, int index,
                  float size, int max, int x, int y) {
            this.token = token;
            this.sceneToken = sceneToken;
            this.grid = grid;
            this.stack = stack;
            this.index = index;
            this.size = size;
            this.max = max;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Seam between the bridge logic and the native UI; every method may throw reflective
     * exceptions, which command wraps and sample reports.
     */
    interface Access {
        Scene scene() throws ReflectiveOperationException;
        int stackIndex(Grid grid, int cellIndex) throws ReflectiveOperationException;
        Object stack(Grid grid, int index) throws ReflectiveOperationException;
        float size(Object stack) throws ReflectiveOperationException;
        boolean pickable(Grid grid, Object stack) throws ReflectiveOperationException;
        void split(Selection selection, int quantity) throws ReflectiveOperationException;
    }

    /**
     * Installs a replacement access and resets all static state, including the thread binding and
     * the serial, so tokens restart at c1.
     */
    static void useAccessForTests(Access replacement) {
        access = replacement;
        frameThread = null;
        current = null;
        selected = null;
        serial = 0;
        token = "";
    }

    /**
     * Resolves every native class and member once in its constructor; any lookup failure surfaces
     * from refresh as a sample error or a wrapped command failure.
     */
    private static final class ReflectionAccess implements Access {
        final UniversalScrollBridge.ReflectionAccess tree;
        final Class<?> campaign;
        final Class<?> gridClass;
        final Class<?> widgetClass;
        final Class<?> sliderClass;
        final Field manifest;
        final Field handler;
        final Field widget;
        final Field widgetMax;
        final Field widgetMaxIndex;
        final Method cellIndex;
        final Method cargo;
        final Method stackAt;
        final Method size;
        final Method picked;
        final Method prevent;
        final Method invalid;
        final Method click;
        final Method process;
        final Method widgetProcess;
        final Method widgetValue;
        final Method sliderRange;
        final Constructor<?> event;
        final Constructor<?> list;
        final Method shift;
        final Method ctrl;
        final Method alt;
        final Method setX;
        final Method setY;
        final Method doubleClick;
        final Object mouse;
        final Object down;
        final Object up;
        final Object move;
        final Object keyboard;
        final Object keyDown;
        final int[] quantities;
        final float cellSize;

        ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
            tree = new UniversalScrollBridge.ReflectionAccess(loader);
            campaign = load(loader, "com.fs.starfarer.campaign.CampaignState");
            gridClass = load(loader, "com.fs.starfarer.campaign.ui.trade.CargoDataGridView");
            Class<?> manifestClass = load(loader, "com.fs.starfarer.campaign.ui.trade.CargoDataGridView$o");
            Class<?> handlerClass = load(loader, "com.fs.starfarer.campaign.ui.trade.F");
            widgetClass = load(loader, "com.fs.starfarer.campaign.ui.trade.G");
            sliderClass = load(loader, "com.fs.starfarer.campaign.ui.N");
            manifest = gridClass.getDeclaredField("manifest");
            handler = gridClass.getDeclaredField("transferHandler");
            manifest.setAccessible(true);
            handler.setAccessible(true);
            // The quantity widget is found as the one non-static handler field of the widget type;
            // none or several throws.
            widget = uniqueField(handlerClass, widgetClass);
            widgetMax = widgetClass.getDeclaredField("\u00f8\u00f4\u00f8O00");
            widgetMaxIndex = widgetClass.getDeclaredField("\u00d3\u00f5\u00f8O00");
            // Both fields are later read and written with getInt and setInt, so anything other
            // than int is rejected up front.
            if (widgetMax.getType() != int.class || widgetMaxIndex.getType() != int.class) {
                throw new NoSuchFieldException("Quantity widget endpoint changed");
            }
            widgetMax.setAccessible(true);
            widgetMaxIndex.setAccessible(true);
            // Read once and shared by every grid's cell arithmetic.
            cellSize = gridClass.getField("CELL_SIZE").getFloat(null);
            if (!finite(cellSize) || cellSize <= 0f) {
                throw new IllegalStateException("Cargo cell size changed");
            }
            cellIndex = manifestClass.getMethod("getCargoStackIndexForCellIndex", int.class);
            cargo = manifestClass.getMethod("getFilteredCargo");
            // The cargo and stack classes are taken from return types, so they never need to be
            // named.
            stackAt = cargo.getReturnType().getMethod("getStackAtIndex", int.class);
            Class<?> stackClass = stackAt.getReturnType();
            size = stackClass.getMethod("getSize");
            picked = handlerClass.getMethod("getPickedUpStack");
            prevent = manifestClass.getMethod("preventPickup", stackClass);
            invalid = manifestClass.getMethod("isInvalidDropTarget", stackClass);
            Class<?> eventClass = load(loader, "com.fs.starfarer.util.A.C");
            Class<?> listClass = load(loader, "com.fs.starfarer.util.A.new");
            Class<?> kind = load(loader, "com.fs.starfarer.api.input.InputEventClass");
            Class<?> type = load(loader, "com.fs.starfarer.api.input.InputEventType");
            event = eventClass.getConstructor(kind, type, int.class, int.class, int.class, char.class);
            list = listClass.getConstructor();
            shift = eventClass.getMethod("setShiftDown", boolean.class);
            ctrl = eventClass.getMethod("setCtrlDown", boolean.class);
            alt = eventClass.getMethod("setAltDown", boolean.class);
            setX = eventClass.getMethod("setX", int.class);
            setY = eventClass.getMethod("setY", int.class);
            doubleClick = eventClass.getMethod("setDoubleClick", boolean.class);
            mouse = kind.getField("MOUSE_EVENT").get(null);
            down = type.getField("MOUSE_DOWN").get(null);
            up = type.getField("MOUSE_UP").get(null);
            move = type.getField("MOUSE_MOVE").get(null);
            keyboard = kind.getField("KEYBOARD_EVENT").get(null);
            keyDown = type.getField("KEY_DOWN").get(null);
            click = handlerClass.getMethod("cargoCellClicked", eventClass, manifestClass, int.class);
            process = handlerClass.getMethod("processInput", listClass);
            widgetProcess = widgetClass.getMethod("processInput", listClass);
            widgetValue = widgetClass.getMethod("getValue");
            sliderRange = sliderClass.getMethod("getRangeMax");
            // Cloned so the cached thresholds stay independent of the static array.
            quantities = ((int[]) widgetClass.getField("QUANTITIES").get(null)).clone();
        }

        @Override
        public Scene scene() throws ReflectiveOperationException {
            UniversalScrollBridge.Scene base = tree.scene();
            Scene scene = new Scene(base.state, base.root, base.context, base.width, base.height);
            if (!campaign.isInstance(base.state) || base.root == null
                    || Boolean.TRUE.equals(call(base.state, "isShowingCodex"))) {
                return scene;
            }
            walk(base.root, new Rect(0f, 0f, base.width, base.height), scene,
                    new IdentityHashMap<>(), 0);
            return scene;
        }

        /**
         * Depth-first search that collects grid nodes, narrowing the clip at every node that clips
         * its children.
         */
        private void walk(Object node, Rect clip, Scene scene, IdentityHashMap<Object, Boolean> visited,
                          int depth) throws ReflectiveOperationException {
            if (node == null || !tree.visible(node)) {
                return;
            }
            // Depth over 48, 8000 visited nodes, or meeting a node twice aborts the whole scene,
            // so sample reports an error instead of partial grids.
            if (depth > 48 || visited.size() >= 8000 || visited.put(node, Boolean.TRUE) != null) {
                throw new IllegalStateException("Cargo tree changed");
            }
            Rect local = clip;
            if (tree.clipsChildren(node)) {
                // Invalid or missing own bounds leave the inherited clip unchanged.
                Rect own = tree.bounds(node);
                if (own != null && own.valid()) {
                    local = local.intersect(own);
                }
            }
            if (!local.valid()) {
                return;
            }
            // Grids are leaves. A grid is skipped while a stack is already held or the quantity
            // widget is open, because a new pickup would conflict with it.
            if (gridClass.isInstance(node)) {
                Object data = manifest.get(node);
                Object handling = handler.get(node);
                if (data == null || handling == null || picked.invoke(handling) != null
                        || widget.get(handling) != null) {
                    return;
                }
                Object scroller = call(data, "getScroller");
                Object content = call(scroller, "getContentContainer");
                Rect visible = tree.bounds(scroller);
                Rect contentBounds = tree.bounds(content);
                int rows = ((Number) call(node, "getRows")).intValue();
                int cols = ((Number) call(node, "getCols")).intValue();
                // Rows and cols must be positive and at most eight grids are kept; the pickable
                // area is the scroller's visible bounds intersected with the clip.
                if (visible != null && contentBounds != null && contentBounds.valid() && rows > 0
                        && cols > 0 && scene.grids.size() < 8) {
                    Rect pickable = visible.intersect(local);
                    if (pickable.valid()) {
                        scene.grids.add(new Grid(node, data, handling, pickable, contentBounds, rows, cols, cellSize));
                    }
                }
                return;
            }
            List<?> children = tree.children(node);
            // Children are visited from last to first, so later children's grids come first in
            // scene.grids and win command's first-match hit test.
            for (int index = children.size() - 1; index >= 0; index--) {
                Object child = children.get(index);
                // Items lying wholly outside the clip are skipped; items with unknown bounds are
                // still walked.
                if (tree.clipsItems(node)) {
                    Rect item = tree.bounds(child);
                    if (item != null && item.valid() && !item.intersect(local).valid()) {
                        continue;
                    }
                }
                walk(child, local, scene, visited, depth + 1);
            }
        }

        @Override
        public int stackIndex(Grid grid, int index) throws ReflectiveOperationException {
            return ((Number) cellIndex.invoke(grid.manifest, index)).intValue();
        }

        @Override
        public Object stack(Grid grid, int index) throws ReflectiveOperationException {
            // Reads the filtered cargo on each call so the result reflects current contents; a
            // null cargo yields no stack.
            Object data = cargo.invoke(grid.manifest);
            return data == null ? null : stackAt.invoke(data, index);
        }

        @Override
        public float size(Object stack) throws ReflectiveOperationException {
            return ((Number) size.invoke(stack)).floatValue();
        }

        @Override
        public boolean pickable(Grid grid, Object stack) throws ReflectiveOperationException {
            return picked.invoke(grid.handler) == null && widget.get(grid.handler) == null
                    && !Boolean.TRUE.equals(prevent.invoke(grid.manifest, stack))
                    && !Boolean.TRUE.equals(invalid.invoke(grid.manifest, stack));
        }

        @Override
        public void split(Selection choice, int quantity) throws ReflectiveOperationException {
            boolean acquired = false;
            boolean complete = false;
            try {
                // Set at once, so the reset runs whenever anything in the try fails, including the
                // first click.
                acquired = true;
                // Shift-click opens the quantity widget unless the whole stack is taken.
                click.invoke(choice.grid.handler, input(down, choice.x, choice.y, 0, quantity != choice.max),
                        choice.grid.manifest, choice.index);
                Object split = widget.get(choice.grid.handler);
                if (split != null) {
                    // For quantity 1 no slider drag happens, and only the mouse-up below is sent.
                    if (quantity > 1) {
                        Object slider = null;
                        for (Object child : tree.children(split)) {
                            if (sliderClass.isInstance(child)) {
                                if (slider != null) {
                                    throw new IllegalStateException("Ambiguous quantity slider");
                                }
                                slider = child;
                            }
                        }
                        int endpoint = widgetMaxIndex.getInt(split);
                        int current = widgetMax.getInt(split);
                        // Needs exactly one slider whose range equals the endpoint index, a
                        // current max of min(5000, size), and an endpoint that is the first
                        // threshold at or above that max: quantities[endpoint-1] < current <=
                        // quantities[endpoint].
                        if (slider == null || endpoint <= 1 || endpoint >= quantities.length
                                || ((Number) sliderRange.invoke(slider)).floatValue() != endpoint
                                || current != Math.min(5000, (int) choice.size)
                                || quantities[endpoint] < current || quantities[endpoint - 1] >= current) {
                            throw new IllegalStateException("Quantity slider unavailable");
                        }
                        // Overwriting the max makes the slider's far end correspond to exactly the
                        // requested quantity.
                        widgetMax.setInt(split, quantity);
                        float x = ((Number) call(slider, "getX")).floatValue();
                        float width = ((Number) call(slider, "getWidth")).floatValue();
                        // The drag runs from one step right of the left edge to the right edge;
                        // e.g. x 100, width 300, range 6 gives 150 to 400.
                        int startX = Math.round(x + width / ((Number) sliderRange.invoke(slider)).floatValue());
                        int endX = Math.round(x + width);
                        widgetProcess.invoke(split, events(input(move, startX, choice.y, 0, false),
                                input(move, endX, choice.y, 0, false)));
                        if (((Number) widgetValue.invoke(split)).intValue() != quantity) {
                            throw new IllegalStateException("Quantity slider changed");
                        }
                    }
                    // The mouse-up at the original click point completes the pickup through the
                    // handler.
                    process.invoke(choice.grid.handler, events(input(up, choice.x, choice.y, 0, false)));
                }
                // Held amount is the cursor stack's size truncated to int; zero when nothing is
                // held.
                int heldAmount = held(choice.grid.handler);
                Object cursor = picked.invoke(choice.grid.handler);
                if (heldAmount < 1) {
                    throw new IllegalStateException("Original pickup was rejected");
                }
                int shortfall = quantity - heldAmount;
                // A shortfall of 1 to 3 is tolerated only for stacks of size 4 or less; e.g. size
                // 4, quantity 3, held 1 leaves a shortfall of 2, filled by two top-up clicks.
                if (shortfall < 0 || shortfall > 3 || choice.size > 4f && shortfall != 0) {
                    throw new IllegalStateException("Original quantity selection changed");
                }
                for (int step = 0; shortfall != 0 && step < 3; step++) {
                    // The stack's index is looked up again each time because the list may have
                    // shifted after the previous click.
                    int index = indexOf(choice.grid, choice.stack);
                    if (index < 0 || picked.invoke(choice.grid.handler) != cursor
                            || !sameTotal(choice, heldAmount)) {
                        throw new IllegalStateException("Original cargo changed during selection");
                    }
                    // Each further shift-click is expected to pick up exactly one more unit.
                    int expectedAmount = 1;
                    click.invoke(choice.grid.handler, input(down, choice.x, choice.y, 0, true),
                            choice.grid.manifest, index);
                    int nextHeldAmount = held(choice.grid.handler);
                    if (nextHeldAmount != heldAmount + expectedAmount) {
                        throw new IllegalStateException("Original precision pickup was rejected");
                    }
                    heldAmount = nextHeldAmount;
                    shortfall = quantity - heldAmount;
                }
                // Only an exact held amount with an unchanged combined total marks success and
                // skips the reset.
                if (heldAmount != quantity || !sameTotal(choice, heldAmount)) {
                    throw new IllegalStateException("Original split did not complete");
                }
                complete = true;
            } finally {
                if (acquired && !complete) {
                    Object reset = event.newInstance(keyboard, keyDown, 0, 0, 1, '\0');
                    shift.invoke(reset, false);
                    ctrl.invoke(reset, false);
                    alt.invoke(reset, false);
                    process.invoke(choice.grid.handler, events(reset));
                }
            }
        }

        /**
         * Truncates the held stack's float size to int.
         */
        private int held(Object handling) throws ReflectiveOperationException {
            Object piece = picked.invoke(handling);
            return piece == null ? 0 : (int) size(piece);
        }

        /**
         * Source size (0 if the stack object has left the list) plus held must equal the original
         * exactly; e.g. original 4, source 2, held 2 passes.
         */
        private boolean sameTotal(Selection choice, int heldAmount) throws ReflectiveOperationException {
            float source = indexOf(choice.grid, choice.stack) < 0 ? 0f : size(choice.stack);
            return Float.compare(source + heldAmount, choice.size) == 0;
        }

        /**
         * Identity search through the cargo's stack list; returns -1 if getStacks is not a List.
         */
        private int indexOf(Grid grid, Object stack) throws ReflectiveOperationException {
            Object data = cargo.invoke(grid.manifest);
            Object items = call(data, "getStacks");
            if (!(items instanceof List<?> list)) {
                return -1;
            }
            for (int index = 0; index < list.size(); index++) {
                if (list.get(index) == stack) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Builds a mouse event at native pixel coordinates with the given shift state; ctrl, alt
         * and double-click are always off.
         */
        private Object input(Object type, int x, int y, int button, boolean shiftDown)
                throws ReflectiveOperationException {
            Object value = event.newInstance(mouse, type, 0, 0, button, '\0');
            setX.invoke(value, x);
            setY.invoke(value, y);
            shift.invoke(value, shiftDown);
            ctrl.invoke(value, false);
            alt.invoke(value, false);
            doubleClick.invoke(value, false);
            return value;
        }

        @SuppressWarnings("unchecked")
        private Object events(Object... values) throws ReflectiveOperationException {
            Object result = list.newInstance();
            Collections.addAll((List<Object>) result, values);
            return result;
        }

        /**
         * A null owner yields null, so chained lookups such as a missing scroller fall through to
         * the null checks in walk. setAccessible allows invoking a public method declared on a
         * non-public runtime class.
         */
        private static Object call(Object owner, String name) throws ReflectiveOperationException {
            if (owner == null) {
                return null;
            }
            Method method = owner.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        }

        /**
         * Returns the single non-static field of the given exact type, made accessible, and throws
         * if there are none or several.
         */
        private static Field uniqueField(Class<?> owner, Class<?> type) throws NoSuchFieldException {
            Field result = null;
            for (Field field : owner.getDeclaredFields()) {
                if (field.getType() != type || Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (result != null) {
                    throw new NoSuchFieldException("Ambiguous native UI field");
                }
                result = field;
            }
            if (result == null) {
                throw new NoSuchFieldException("Native UI field unavailable");
            }
            result.setAccessible(true);
            return result;
        }

        /**
         * Loads without running static initializers.
         */
        private static Class<?> load(ClassLoader loader, String name) throws ClassNotFoundException {
            return Class.forName(name, false, loader);
        }
    }
}
