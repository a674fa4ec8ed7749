/*
 * Lets a caller zoom and scroll the running game's UI through reflection. sample() reads a
 * snapshot of what the screen shows and publishes it as properties. The snapshot is a Target whose
 * mode is one of INTERFACE, CAMPAIGN, MAP, TACTICAL, PILOT, OBSERVE, INVENTORY, MAP_PICKER or
 * REFIT, and the properties include a token that changes whenever that target changes. command()
 * parses a step count and an optional normalized cursor position, reads the target again, and
 * rejects the call if the caller's token is stale. It then applies a log-scale zoom or a clamped
 * scroll through the Access interface. Both share static state: access, the bound frame thread,
 * the current target, the token and a revision counter. Every call after the first must come from
 * the thread that made the first call.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;

public final class SceneGestureBridge {
	/**
	 * Seam between the gesture logic and the game: ReflectionAccess implements it, and
	 * useAccessForTests swaps in another implementation. read builds the current Target, the zoom
	 * methods work on target.zoom, and scrollTarget returns null when no cargo pane lies under the
	 * point.
	 */
	interface Access {
		Target read() throws ReflectiveOperationException;
		float factor(Target target) throws ReflectiveOperationException;
		float minimum(Target target) throws ReflectiveOperationException;
		float maximum(Target target) throws ReflectiveOperationException;
		void setFactor(Target target, float value) throws ReflectiveOperationException;
		ScrollTarget scrollTarget(Target target, float x, float y) throws ReflectiveOperationException;
		void setScrollOffset(ScrollTarget target, float offset) throws ReflectiveOperationException;
	}

	/**
	 * Snapshot of what a gesture would act on; what root, zoom and context hold depends on mode
	 * (for TACTICAL they are the map display, its zoom tracker and the war room, for PILOT the
	 * combat engine, null and the player ship).
	 */
	static final class Target {
		final String mode;
		final Object state;
		final Object root;
		final Object zoom;
		final Object context;
		final Object owner;
		final Viewport viewport;

		/**
		 * Leaves owner and viewport null, so only the embedded picker and refit targets carry a
		 * viewport.
		 */
		Target(String mode, Object state, Object root, Object zoom, Object context) {
			this(mode, state, root, zoom, context, null, null);
		}

		Target(
				String mode,
				Object state,
				Object root,
				Object zoom,
				Object context,
				Object owner,
				Viewport viewport
		) {
			this.mode = mode;
			this.state = state;
			this.root = root;
			this.zoom = zoom;
			this.context = context;
			this.owner = owner;
			this.viewport = viewport;
		}

		/**
		 * Compares mode by value, every object by reference and the viewport by its coordinates,
		 * so swapping any one UI object yields a new token even when the mode stays the same;
		 * target must not be null.
		 */
		boolean same(Target target) {
			return mode.equals(target.mode)
					&& state == target.state
					&& root == target.root
					&& zoom == target.zoom
					&& context == target.context
					&& owner == target.owner
					&& (viewport == null
					? target.viewport == null
					: viewport.same(target.viewport));
		}
	}

	/**
	 * Visible rectangle of a picker area as fractions of the screen size, with y flipped relative
	 * to the UI's own y axis so that top is the smaller fraction.
	 */
	static final class Viewport {
		final Object scroller;
		final float left;
		final float top;
		final float right;
		final float bottom;

		Viewport(Object scroller, float left, float top, float right, float bottom) {
			this.scroller = scroller;
			this.left = left;
			this.top = top;
			this.right = right;
			this.bottom = bottom;
		}

		/**
		 * Exact float comparison, so a layout shift of any size counts as a change; a null
		 * argument is never the same.
		 */
		boolean same(Viewport viewport) {
			return viewport != null
					&& scroller == viewport.scroller
					&& left == viewport.left
					&& top == viewport.top
					&& right == viewport.right
					&& bottom == viewport.bottom;
		}
	}

	/**
	 * Values read together from one cargo scroller; screenHeight is passed on as the distance
	 * scrolledOffset moves per step.
	 */
	static final class ScrollTarget {
		final Object pane;
		final float offset;
		final float contentHeight;
		final float paneHeight;
		final float screenHeight;

		ScrollTarget(Object pane, float offset, float contentHeight, float paneHeight, float screenHeight) {
			this.pane = pane;
			this.offset = offset;
			this.contentHeight = contentHeight;
			this.paneHeight = paneHeight;
			this.screenHeight = screenHeight;
		}
	}

	/**
	 * Created lazily by refresh and kept for later calls; left null if construction throws, so the
	 * next call retries.
	 */
	private static Access access;
	/**
	 * Bound to the first calling thread by assertFrameThread.
	 */
	private static Thread frameThread;
	private static Target current;
	/**
	 * Empty means no valid target; command rejects an empty expected token, so an invalidated
	 * bridge can never match one.
	 */
	private static String token = "";
	/**
	 * Only ever incremented, so tokens run "g1", "g2" and so on and are not reused until
	 * useAccessForTests resets it.
	 */
	private static long revision;

	private SceneGestureBridge() {
	}

	/**
	 * Publishes the snapshot; picker.available is written false first, so it stays false unless a
	 * viewport exists.
	 */
	public static void sample(Properties sample) {
		assertFrameThread();
		sample.setProperty("gesture.picker.available", "false");
		try {
			refresh();
			sample.setProperty("gesture.mode", current.mode);
			sample.setProperty("gesture.token", token);
			sample.setProperty("gesture.zoomAvailable", Boolean.toString(current.zoom != null));
			// Scrolling is offered only in INVENTORY mode, matching the check in command.
			sample.setProperty("gesture.scrollAvailable", Boolean.toString("INVENTORY".equals(current.mode)));
			if (current.viewport != null) {
				sample.setProperty("gesture.picker.available", "true");
				sample.setProperty("gesture.picker.left", Float.toString(current.viewport.left));
				sample.setProperty("gesture.picker.top", Float.toString(current.viewport.top));
				sample.setProperty("gesture.picker.right", Float.toString(current.viewport.right));
				sample.setProperty("gesture.picker.bottom", Float.toString(current.viewport.bottom));
			}
		} catch (Exception | LinkageError exception) {
			invalidate();
			sample.setProperty("gesture.mode", "INTERFACE");
			sample.setProperty("gesture.token", "");
			sample.setProperty("gesture.zoomAvailable", "false");
			sample.setProperty("gesture.scrollAvailable", "false");
		}
		// Runs whether or not this bridge's own read succeeded.
		UniversalScrollBridge.sample(sample);
	}

	/**
	 * Order of checks: operation, delta syntax, finite steps, then a fresh read and the token
	 * comparison, so a malformed command never touches the game.
	 */
	public static void command(String expectedToken, String operation, String delta) {
		assertFrameThread();
		if (!"zoom".equals(operation) && !"scroll".equals(operation)) {
			throw new IllegalArgumentException("Unsupported gesture action");
		}
		double steps;
		float x;
		float y;
		try {
			// The delta is "steps" for either operation, or "steps,x,y" for scroll only;
			// "-2,0.25,0.8" scrolls by -2 at a point a quarter across and 80% down. The limit of
			// -1 keeps trailing empty parts, so "1," has two parts and is rejected.
			String[] parts = delta.split(",", -1);
			if (parts.length != 1 && (!"scroll".equals(operation) || parts.length != 3)) {
				throw new IllegalArgumentException();
			}
			steps = Double.parseDouble(parts[0]);
			// Without coordinates x and y are NaN, which later selects the pane under the mouse
			// instead of a given point.
			x = parts.length == 3 ? Float.parseFloat(parts[1]) : Float.NaN;
			y = parts.length == 3 ? Float.parseFloat(parts[2]) : Float.NaN;
			if (parts.length == 3
					&& (!finite(x) || !finite(y) || x < 0f || x > 1f || y < 0f || y > 1f)) {
				throw new IllegalArgumentException();
			}
		} catch (RuntimeException exception) {
			throw new IllegalArgumentException("Invalid gesture delta");
		}
		// parseDouble accepts "NaN" and "Infinity", so they are rejected here.
		if (Double.isNaN(steps) || Double.isInfinite(steps)) {
			throw new IllegalArgumentException("Invalid gesture delta");
		}
		try {
			// Reading again before comparing means a token from an earlier sample fails as soon as
			// the screen has changed.
			refresh();
			if (expectedToken == null || expectedToken.isEmpty() || !expectedToken.equals(token)) {
				throw new IllegalArgumentException("Gesture target changed");
			}
			if ("scroll".equals(operation)) {
				if (!"INVENTORY".equals(current.mode)) {
					throw new IllegalArgumentException("Inventory unavailable");
				}
				ScrollTarget scroll = access.scrollTarget(current, x, y);
				if (scroll == null) {
					throw new IllegalArgumentException("No cargo pane under cursor");
				}
				float next = scrolledOffset(
						scroll.offset,
						scroll.contentHeight,
						scroll.paneHeight,
						scroll.screenHeight,
						steps
				);
				// Skips the write when clamping leaves the offset where it was.
				if (next != scroll.offset) {
					access.setScrollOffset(scroll, next);
				}
				return;
			}
			if (current.zoom == null) {
				throw new IllegalArgumentException("Zoom unavailable");
			}
			float factor = access.factor(current);
			float next = scaledFactor(factor, access.minimum(current), access.maximum(current), steps);
			if (next != factor) {
				access.setFactor(current, next);
			}
		} catch (ReflectiveOperationException exception) {
			invalidate();
			throw new IllegalStateException("Gesture unavailable", exception);
		}
	}

	/**
	 * Positive steps shrink the factor: each step divides it by e. With factor 2, steps 1 and
	 * bounds 0.5 to 4, ln 2 - 1 is -0.307, which lies inside ln 0.5 and ln 4, so the result is
	 * exp(-0.307), about 0.736.
	 */
	static float scaledFactor(float factor, float minimum, float maximum, double steps) {
		if (!finite(factor)
				|| !finite(minimum)
				|| !finite(maximum)
				|| factor <= 0f
				|| minimum <= 0f
				|| maximum < minimum) {
			throw new IllegalArgumentException("Invalid game zoom bounds");
		}
		// Zoom steps are applied on a logarithmic scale, clamped to the game's bounds.
		double logarithm = Math.log(factor) - steps;
		// A result at or past a bound returns the bound itself rather than exp of its logarithm,
		// so the stored limit is hit exactly.
		if (logarithm <= Math.log(minimum)) {
			return minimum;
		}
		if (logarithm >= Math.log(maximum)) {
			return maximum;
		}
		return (float) Math.exp(logarithm);
	}

	/**
	 * Positive steps lower the offset by one screen height each, clamped to 0 through content
	 * minus pane height. With offset 300, content 2000, pane 500 and screen 1080, steps -1 gives
	 * 1380 and steps 1 gives 0.
	 */
	static float scrolledOffset(
			float offset,
			float contentHeight,
			float paneHeight,
			float screenHeight,
			double steps
	) {
		if (!finite(offset)
				|| !finite(contentHeight)
				|| !finite(paneHeight)
				|| !finite(screenHeight)
				|| contentHeight < 0f
				|| paneHeight <= 0f
				|| screenHeight <= 0f) {
			throw new IllegalArgumentException("Invalid game scroll bounds");
		}
		// Content shorter than the pane gives a maximum of 0, so the offset is pinned at 0.
		double maximum = Math.max(0d, (double) contentHeight - paneHeight);
		return (float) Math.max(0d, Math.min(maximum, offset - steps * screenHeight));
	}

	private static boolean finite(float value) {
		return !Float.isNaN(value) && !Float.isInfinite(value);
	}

	/**
	 * Binds on first use; only useAccessForTests clears the binding.
	 */
	private static void assertFrameThread() {
		if (frameThread == null) {
			frameThread = Thread.currentThread();
		} else if (frameThread != Thread.currentThread()) {
			throw new IllegalStateException("Gesture bridge requires the game frame thread");
		}
	}

	private static void invalidate() {
		current = null;
		token = "";
	}

	/**
	 * Builds the reflective access with the calling thread's context class loader, reads the
	 * target and keeps it as current.
	 */
	private static void refresh() throws ReflectiveOperationException {
		if (access == null) {
			access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
		}
		Target read = access.read();
		// A new token is issued whenever the gesture target changes.
		if (current == null || !current.same(read)) {
			token = "g" + ++revision;
		}
		current = read;
	}

	/**
	 * Resets every shared field, including the thread binding, so tokens restart at "g1".
	 */
	static void useAccessForTests(Access replacement) {
		access = replacement;
		frameThread = null;
		current = null;
		token = "";
		revision = 0;
	}

	/**
	 * Resolves the game's classes and members once in the constructor, so a missing required
	 * member fails construction instead of a later read; picker and refit support are optional and
	 * left null when absent.
	 */
	static final class ReflectionAccess implements Access {
		final Class<?> campaign;
		final Class<?> combat;
		final Class<?> mapTab;
		final Class<?> cargoGrid;
		final Class<?> pickerDialog;
		final Method driver;
		final Method state;
		final Method zoomCurrent;
		final Method zoomMin;
		final Method zoomMax;
		final Method zoomSet;
		final Method globalEngine;
		final Method playerShip;
		final Method alive;
		final Method hulk;
		final Method globalSettings;
		final Method screenWidth;
		final Method screenHeight;
		final Method scrollOffset;
		final Method scrollSet;
		final Method positionHeight;
		final Method containsMouse;
		final Method containsLocation;
		final Field campaignZoom;
		final Field tacticalZoom;
		final Field cargoScroller;
		final Class<?> refitDisplay;
		final Field refitFactor;
		final Field refitMin;
		final Field refitMax;

		ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
			Class<?> app = load(loader, "com.fs.state.AppDriver");
			driver = app.getMethod("getInstance");
			state = app.getMethod("getCurrentState");
			campaign = load(loader, "com.fs.starfarer.campaign.CampaignState");
			combat = load(loader, "com.fs.starfarer.combat.CombatState");
			mapTab = load(loader, "com.fs.starfarer.coreui.A.G");
			// Any missing picker class or method leaves pickerDialog null, and read then never
			// takes the picker branch.
			Class<?> picker = null;
			try {
				picker = load(loader, "com.fs.starfarer.ui.newui.CampaignEntityPickerDialog");
				picker.getMethod("getInnerPanel");
				picker.getMethod("getHolo");
				mapTab.getMethod("getScroller").getReturnType().getMethod("getPosition");
			} catch (ReflectiveOperationException | LinkageError ignored) {
				picker = null;
			}
			pickerDialog = picker;
			// All four refit values are reset together on failure, so they are either all set or
			// all null.
			Class<?> refit = null;
			Field factor = null;
			Field minimum = null;
			Field maximum = null;
			try {
				refit = load(loader, "com.fs.starfarer.coreui.refit.oOOO");
				refit.getMethod("getShip");
				refit.getMethod("isShowingDialog");
				// Field names are used exactly as they stand; floatField rejects any of them that
				// is not a float.
				factor = floatField(refit, "String.do");
				minimum = floatField(refit, "\u00f5\u00d4O000");
				maximum = floatField(refit, "if.for");
			} catch (ReflectiveOperationException | LinkageError ignored) {
				refit = null;
				maximum = null;
				minimum = null;
				factor = null;
			}
			refitDisplay = refit;
			refitFactor = factor;
			refitMin = minimum;
			refitMax = maximum;
			cargoGrid = load(loader, "com.fs.starfarer.campaign.ui.trade.CargoDataGridView");
			Class<?> tracker = load(loader, "com.fs.starfarer.util.A");
			zoomCurrent = tracker.getMethod("\u00d400000");
			zoomMin = tracker.getMethod("\u00d300000");
			zoomMax = tracker.getMethod("\u00d600000");
			zoomSet = tracker.getMethod("new", float.class);
			campaignZoom = campaign.getDeclaredField("zoomTracker");
			campaignZoom.setAccessible(true);
			// The tracker type must match, because zoomCurrent, zoomMin, zoomMax and zoomSet are
			// methods of that class.
			if (campaignZoom.getType() != tracker) {
				throw new NoSuchFieldException("Campaign zoom tracker changed");
			}
			// The tactical tracker is found by type and must be the only field of that type.
			tacticalZoom = uniqueField(load(loader, "com.fs.starfarer.combat.new.b"), tracker);
			globalEngine = load(loader, "com.fs.starfarer.api.Global").getMethod("getCombatEngine");
			playerShip = load(loader, "com.fs.starfarer.api.combat.CombatEngineAPI").getMethod("getPlayerShip");
			Class<?> ship = load(loader, "com.fs.starfarer.api.combat.ShipAPI");
			alive = ship.getMethod("isAlive");
			hulk = ship.getMethod("isHulk");
			globalSettings = load(loader, "com.fs.starfarer.api.Global").getMethod("getSettings");
			screenHeight = load(loader, "com.fs.starfarer.api.SettingsAPI").getMethod("getScreenHeight");
			screenWidth = load(loader, "com.fs.starfarer.api.SettingsAPI").getMethod("getScreenWidth");
			Class<?> scrollPanel = load(loader, "com.fs.starfarer.api.ui.ScrollPanelAPI");
			scrollOffset = scrollPanel.getMethod("getYOffset");
			scrollSet = scrollPanel.getMethod("setYOffset", float.class);
			Class<?> positionApi = load(loader, "com.fs.starfarer.ui.OO0O");
			positionHeight = positionApi.getMethod("getHeight");
			containsMouse = positionApi.getMethod("containsMouse");
			containsLocation = positionApi.getMethod(
					"containsLocation",
					float.class,
					float.class,
					float.class,
					float.class,
					float.class,
					float.class
			);
			cargoScroller = cargoGrid.getDeclaredField("scroller");
			cargoScroller.setAccessible(true);
			// The cargo scroller must be a scroll panel so getYOffset and setYOffset apply to it.
			if (!scrollPanel.isAssignableFrom(cargoScroller.getType())) {
				throw new NoSuchFieldException("Cargo scroller changed");
			}
			// These lookups only probe that the methods exist, so a missing one fails here; the
			// results are discarded.
			cargoScroller.getType().getMethod("getContentContainer");
			mapTab.getMethod("getMap").getReturnType().getMethod("getZoomTracker");
			mapTab.getMethod("getMap").getReturnType().getMethod("getLocation");
			campaign.getMethod("getCore").getReturnType().getMethod("getCurrentTab");
			campaign.getMethod("getCore").getReturnType().getMethod("getCurrentTabId");
			combat.getMethod("getWarroom").getReturnType().getMethod("getMapDisplay");
		}

		@Override
		public Target read() throws ReflectiveOperationException {
			// Checks run in order: no state, a state other than campaign or combat, a transition
			// or codex, then combat and campaign cases, and the first match wins.
			Object appState = state.invoke(driver.invoke(null));
			if (appState == null) {
				return new Target("INTERFACE", null, null, null, null);
			}
			if (!campaign.isInstance(appState) && !combat.isInstance(appState)) {
				return new Target("INTERFACE", appState, null, null, null);
			}
			Object root = call(appState, "getScreenPanel");
			Object modal = SceneUiBridge.topModal(root);
			if (bool(appState, "isTransitioningToNextState", false) || bool(appState, "isShowingCodex", false)) {
				return new Target("INTERFACE", appState, root, null, modal);
			}
			// In combat any modal, dialog or hidden HUD gives INTERFACE, the command UI gives
			// TACTICAL, and otherwise PILOT or OBSERVE.
			if (combat.isInstance(appState)) {
				if (modal != null
						|| bool(appState, "isShowingDeploymentDialog", false)
						|| bool(appState, "isShowingDialog", false)
						|| bool(appState, "isHideHud", false)) {
					return new Target("INTERFACE", appState, modal, null, root);
				}
				if (bool(appState, "isShowingCommandUI", false)) {
					Object warroom = call(appState, "getWarroom");
					Object map = call(warroom, "getMapDisplay");
					return new Target("TACTICAL", appState, map, tacticalZoom.get(map), warroom);
				}
				Object engine = globalEngine.invoke(null);
				Object ship = engine == null ? null : playerShip.invoke(engine);
				// PILOT needs a living, non-hulk player ship and autopilot reported off; a missing
				// isAutopilotOn counts as on, giving OBSERVE.
				boolean playable = ship != null
						&& ((Boolean) alive.invoke(ship))
						&& !((Boolean) hulk.invoke(ship));
				return new Target(
						playable && !bool(appState, "isAutopilotOn", true) ? "PILOT" : "OBSERVE",
						appState,
						engine,
						null,
						ship
				);
			}
			// isInstance is false for a null modal, so without a modal this branch is skipped.
			if (pickerDialog != null && pickerDialog.isInstance(modal)) {
				Object settings = globalSettings.invoke(null);
				float width = ((Number) screenWidth.invoke(settings)).floatValue();
				float height = ((Number) screenHeight.invoke(settings)).floatValue();
				return pickerTarget(appState, modal, mapTab, width, height);
			}
			Target campaign = campaignTarget(
					appState,
					root,
					modal,
					mapTab,
					cargoGrid,
					campaignZoom.get(appState)
			);
			// Only an INTERFACE result with a root is searched for an embedded map or refit
			// display; otherwise the campaign result stands.
			if ("INTERFACE".equals(campaign.mode) && campaign.root != null) {
				Object settings = globalSettings.invoke(null);
				float width = ((Number) screenWidth.invoke(settings)).floatValue();
				float height = ((Number) screenHeight.invoke(settings)).floatValue();
				Target embedded = embeddedTarget(
						appState,
						campaign.root,
						mapTab,
						refitDisplay,
						width,
						height
				);
				if (embedded != null) {
					return embedded;
				}
			}
			return campaign;
		}

		// The refit display stores an inverse scale, so its bounds are swapped and inverted.
		@Override
		public float factor(Target target) throws ReflectiveOperationException {
			// A stored value of 0.5 reads as factor 2, and stored bounds of 0.25 to 2 become
			// factor bounds of 0.5 to 4.
			return "REFIT".equals(target.mode)
					? 1f / refitFactor.getFloat(target.zoom)
					: ((Number) zoomCurrent.invoke(target.zoom)).floatValue();
		}

		@Override
		public float minimum(Target target) throws ReflectiveOperationException {
			return "REFIT".equals(target.mode)
					? 1f / refitMax.getFloat(target.zoom)
					: ((Number) zoomMin.invoke(target.zoom)).floatValue();
		}

		@Override
		public float maximum(Target target) throws ReflectiveOperationException {
			return "REFIT".equals(target.mode)
					? 1f / refitMin.getFloat(target.zoom)
					: ((Number) zoomMax.invoke(target.zoom)).floatValue();
		}

		@Override
		public void setFactor(Target target, float factor) throws ReflectiveOperationException {
			if ("REFIT".equals(target.mode)) {
				// Written back inverted so the field keeps the display's own scale: a factor of 4
				// is stored as 0.25.
				refitFactor.setFloat(target.zoom, 1f / factor);
			} else {
				zoomSet.invoke(target.zoom, factor);
			}
		}

		@Override
		public ScrollTarget scrollTarget(Target target, float x, float y)
				throws ReflectiveOperationException {
			Object settings = globalSettings.invoke(null);
			float height = ((Number) screenHeight.invoke(settings)).floatValue();
			float width = ((Number) screenWidth.invoke(settings)).floatValue();
			if (!finite(width) || width <= 0f || !finite(height) || height <= 0f) {
				throw new IllegalStateException("UI size unavailable");
			}
			// Normalized input is mapped to UI coordinates with y flipped: x 0.25 and y 0.8 on a
			// 1920 by 1080 screen give 480 and 216. NaN passes through to select the mouse test.
			float globalX = Float.isNaN(x) ? Float.NaN : x * width;
			float globalY = Float.isNaN(y) ? Float.NaN : (1f - y) * height;
			Object scroller = cargoPaneAt(target.root, globalX, globalY, new Budget(), 0);
			if (scroller == null) {
				return null;
			}
			Object panePosition = call(scroller, "getPosition");
			Object contentPosition = call(call(scroller, "getContentContainer"), "getPosition");
			return new ScrollTarget(
					scroller,
					((Number) scrollOffset.invoke(scroller)).floatValue(),
					((Number) positionHeight.invoke(contentPosition)).floatValue(),
					((Number) positionHeight.invoke(panePosition)).floatValue(),
					height
			);
		}

		@Override
		public void setScrollOffset(ScrollTarget target, float offset)
				throws ReflectiveOperationException {
			scrollSet.invoke(target.pane, offset);
		}

		/**
		 * Depth-first search that visits children from last to first and stops at the first cargo
		 * grid it reaches without descending into it; a grid whose scroller misses the point
		 * returns null and the search moves on to the next sibling.
		 */
		private Object cargoPaneAt(
				Object node,
				float x,
				float y,
				Budget budget,
				int depth
		) throws ReflectiveOperationException {
			// An invisible node hides its whole subtree.
			if (node == null || !visible(node)) {
				return null;
			}
			budget.enter(node, depth);
			if (cargoGrid.isInstance(node)) {
				Object scroller = cargoScroller.get(node);
				if (scroller == null || !visibleAncestors(scroller)) {
					return null;
				}
				Object position = call(scroller, "getPosition");
				boolean contains = Float.isNaN(x)
						? (Boolean) containsMouse.invoke(position)
						: (Boolean) containsLocation.invoke(position, x, y, 0f, 0f, 0f, 0f);
				return contains ? scroller : null;
			}
			List<?> children = children(node);
			for (int index = children.size() - 1; index >= 0; index--) {
				Object match = cargoPaneAt(children.get(index), x, y, budget, depth + 1);
				if (match != null) {
					return match;
				}
			}
			return null;
		}
	}

	/**
	 * Prefers a map tab under owner and falls back to a visible refit display. A map tab whose
	 * surface or scroller is missing or hidden returns null at once, while a map with no usable
	 * viewport, tracker or location falls through to the refit check.
	 */
	static Target embeddedTarget(
			Object state,
			Object owner,
			Class<?> mapTabType,
			Class<?> refitType,
			float screenWidth,
			float screenHeight
	) throws ReflectiveOperationException {
		if (!visibleAncestors(owner)) {
			return null;
		}
		Object map = find(owner, mapTabType, new Budget(), 0);
		if (map != null) {
			Object surface = call(map, "getMap");
			Object scroller = call(map, "getScroller");
			if (surface == null || scroller == null || !visibleAncestors(scroller)) {
				return null;
			}
			Viewport viewport = clippedViewport(scroller, owner, screenWidth, screenHeight);
			Object tracker = call(surface, "getZoomTracker");
			Object location = call(surface, "getLocation");
			if (viewport != null && tracker != null && location != null) {
				return new Target("MAP_PICKER", state, map, tracker, location, owner, viewport);
			}
		}
		if (refitType != null) {
			Object refit = find(owner, refitType, new Budget(), 0);
			// A missing isShowingDialog counts as showing, so the refit display is used only when
			// the method reports false.
			if (refit != null
					&& visibleAncestors(refit)
					&& !bool(refit, "isShowingDialog", true)) {
				Object ship = call(refit, "getShip");
				Viewport viewport = clippedViewport(refit, owner, screenWidth, screenHeight);
				if (ship != null && viewport != null) {
					// The refit display is both root and zoom because its scale fields live on it.
					return new Target("REFIT", state, refit, refit, ship, owner, viewport);
				}
			}
		}
		return null;
	}

	/**
	 * Walks up from scroller through at most 40 parents, intersecting each rectangle with the
	 * screen, and fails unless owner is reached. A scroller at x 100, y 200, size 800 by 600
	 * inside a full 1920 by 1080 owner gives left 0.052, top 0.259, right 0.469, bottom 0.815.
	 */
	private static Viewport clippedViewport(
			Object scroller,
			Object owner,
			float screenWidth,
			float screenHeight
	) throws ReflectiveOperationException {
		if (!finite(screenWidth) || !finite(screenHeight) || screenWidth <= 0f || screenHeight <= 0f) {
			return null;
		}
		float left = 0f;
		float top = 0f;
		float right = screenWidth;
		float bottom = screenHeight;
		Object current = scroller;
		boolean foundOwner = false;
		// Intersect the bounds of each ancestor up to the owner.
		for (int index = 0; current != null && index < 40; index++, current = optional(current, "getParent")) {
			Object position = call(current, "getPosition");
			float x = numberOf(position, "getX");
			float y = numberOf(position, "getY");
			float width = numberOf(position, "getWidth");
			float height = numberOf(position, "getHeight");
			if (!finite(x)
					|| !finite(y)
					|| !finite(width)
					|| !finite(height)
					|| width <= 0f
					|| height <= 0f) {
				return null;
			}
			left = Math.max(left, x);
			right = Math.min(right, x + width);
			top = Math.max(top, y);
			bottom = Math.min(bottom, y + height);
			if (current == owner) {
				foundOwner = true;
				break;
			}
		}
		// An empty intersection, or a chain that never reaches owner, yields no viewport.
		if (!foundOwner || right <= left || bottom <= top) {
			return null;
		}
		return new Viewport(
				scroller,
				left / screenWidth,
				1f - bottom / screenHeight,
				right / screenWidth,
				1f - top / screenHeight
		);
	}

	/**
	 * Type is checked before access is granted, so a non-float field is never made accessible.
	 */
	private static Field floatField(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		if (field.getType() != float.class) {
			throw new NoSuchFieldException("Refit scale changed");
		}
		field.setAccessible(true);
		return field;
	}

	/**
	 * Returns a MAP_PICKER target only when the picker dialog has settled: its holo shows the
	 * inner panel with nothing queued next, the fan-out brightness is at least 0.75 and the dialog
	 * is not fading out. Every other case gives INTERFACE with the dialog as root.
	 */
	static Target pickerTarget(
			Object state,
			Object root,
			Class<?> mapTabType,
			float screenWidth,
			float screenHeight
	) throws ReflectiveOperationException {
		Target interfaceTarget = new Target("INTERFACE", state, root, null, null);
		if (!visibleAncestors(root)
				|| !finite(screenWidth)
				|| !finite(screenHeight)
				|| screenWidth <= 0f
				|| screenHeight <= 0f) {
			return interfaceTarget;
		}
		Object panel = call(root, "getInnerPanel");
		Object holo = call(root, "getHolo");
		Object fanOut = optional(holo, "getFanOut");
		Object brightness = optional(fanOut, "getBrightness");
		// A missing fan-out or brightness is not a Number, so it also rejects.
		if (panel == null
				|| holo == null
				|| call(holo, "getCurr") != panel
				|| call(holo, "getNext") != null
				|| !(brightness instanceof Number)
				|| !finite(((Number) brightness).floatValue())
				|| ((Number) brightness).floatValue() < .75f
				|| bool(optional(root, "getFader"), "isFadingOut", false)) {
			return interfaceTarget;
		}
		Object map = find(panel, mapTabType, new Budget(), 0);
		if (map == null || !visibleAncestors(map)) {
			return interfaceTarget;
		}
		Object surface = call(map, "getMap");
		Object scroller = call(map, "getScroller");
		if (surface == null || scroller == null || !visibleAncestors(scroller)) {
			return interfaceTarget;
		}
		Object tracker = call(surface, "getZoomTracker");
		Object location = call(surface, "getLocation");
		if (tracker == null || location == null) {
			return interfaceTarget;
		}
		Object scrollerPosition = call(scroller, "getPosition");
		Object panelPosition = call(panel, "getPosition");
		float scrollerX = numberOf(scrollerPosition, "getX");
		float scrollerY = numberOf(scrollerPosition, "getY");
		float scrollerWidth = numberOf(scrollerPosition, "getWidth");
		float scrollerHeight = numberOf(scrollerPosition, "getHeight");
		float panelX = numberOf(panelPosition, "getX");
		float panelY = numberOf(panelPosition, "getY");
		float panelWidth = numberOf(panelPosition, "getWidth");
		float panelHeight = numberOf(panelPosition, "getHeight");
		if (!finite(scrollerX)
				|| !finite(scrollerY)
				|| !finite(scrollerWidth)
				|| !finite(scrollerHeight)
				|| !finite(panelX)
				|| !finite(panelY)
				|| !finite(panelWidth)
				|| !finite(panelHeight)
				|| scrollerWidth <= 0f
				|| scrollerHeight <= 0f
				|| panelWidth <= 0f
				|| panelHeight <= 0f) {
			return interfaceTarget;
		}
		// Unlike clippedViewport, only the scroller and the inner panel are intersected.
		float clippedLeft = Math.max(scrollerX, panelX);
		float clippedTop = Math.max(scrollerY, panelY);
		float clippedRight = Math.min(scrollerX + scrollerWidth, panelX + panelWidth);
		float clippedBottom = Math.min(scrollerY + scrollerHeight, panelY + panelHeight);
		// Edges are clamped to the screen before dividing, and y is flipped so top is taken from
		// the higher UI edge.
		float left = Math.max(0f, clippedLeft) / screenWidth;
		float right = Math.min(screenWidth, clippedRight) / screenWidth;
		float top = 1f - Math.min(screenHeight, clippedBottom) / screenHeight;
		float bottom = 1f - Math.max(0f, clippedTop) / screenHeight;
		if (right <= left || bottom <= top) {
			return interfaceTarget;
		}
		return new Target(
				"MAP_PICKER",
				state,
				map,
				tracker,
				location,
				root,
				new Viewport(scroller, left, top, right, bottom)
		);
	}

	/**
	 * Throws IllegalStateException on a null source and ClassCastException when the result is not
	 * a Number.
	 */
	private static float numberOf(Object source, String method)
			throws ReflectiveOperationException {
		return ((Number) call(source, method)).floatValue();
	}

	/**
	 * Chooses among MAP, INVENTORY, INTERFACE and CAMPAIGN. The core UI comes from the current
	 * interaction dialog when there is one, with the state's own core as fallback.
	 */
	static Target campaignTarget(
			Object state,
			Object root,
			Object modal,
			Class<?> mapTabType,
			Class<?> cargoType,
			Object zoom
	) throws ReflectiveOperationException {
		Object dialog = optional(state, "getCurrentInteractionDialog");
		Object core = dialog == null ? call(state, "getCore") : optional(dialog, "getCoreUI");
		if (core == null) {
			core = call(state, "getCore");
		}
		Object tab = optional(core, "getCurrentTab");
		// A modal that is the core itself with no tab open is ignored, so the campaign view behind
		// it can still be chosen.
		if (modal != null && modal == core && tab == null) {
			modal = null;
		}
		// A visible tab counts only when there is no modal or the tab lies inside the modal.
		if (tab != null
				&& visibleAncestors(tab)
				&& (modal == null || contains(modal, tab, new Budget(), 0))) {
			if (mapTabType.isInstance(tab)) {
				Object map = call(tab, "getMap");
				return new Target("MAP", state, tab, call(map, "getZoomTracker"), call(map, "getLocation"));
			}
			Object tabId = optional(core, "getCurrentTabId");
			// The tab id is matched by enum constant name, so any enum whose constant is named
			// CARGO qualifies.
			if (tabId instanceof Enum<?> && ((Enum<?>) tabId).name().equals("CARGO")) {
				return new Target("INVENTORY", state, tab, null, core);
			}
			return new Target("INTERFACE", state, tab, null, modal);
		}
		// Without a usable tab, a cargo grid is searched for inside the modal, or across the whole
		// screen when there is no modal.
		Object inventory = find(modal == null ? root : modal, cargoType, new Budget(), 0);
		if (inventory != null) {
			return new Target("INVENTORY", state, modal == null ? inventory : modal, null, inventory);
		}
		if (modal != null || bool(state, "isShowingDialog", false) || bool(state, "isShowingMenu", false)) {
			return new Target("INTERFACE", state, modal, null, root);
		}
		Object fleet = optional(state, "getPlayerFleet");
		Object location = optional(fleet, "getContainingLocation");
		// The context is the player fleet's containing location, which may be null when either
		// getter is missing.
		return new Target("CAMPAIGN", state, root, zoom, location);
	}

	/**
	 * Passing false loads the class without running its static initializer.
	 */
	private static Class<?> load(ClassLoader loader, String type) throws ClassNotFoundException {
		return Class.forName(type, false, loader);
	}

	/**
	 * Fails on zero matches and on more than one, so a second field of the tracker type can never
	 * be picked by accident.
	 */
	private static Field uniqueField(Class<?> owner, Class<?> type) throws NoSuchFieldException {
		Field match = null;
		for (Field field : owner.getDeclaredFields()) {
			if (field.getType() == type) {
				if (match != null) {
					throw new NoSuchFieldException("Ambiguous zoom tracker");
				}
				match = field;
			}
		}
		if (match == null) {
			throw new NoSuchFieldException("Zoom tracker unavailable");
		}
		match.setAccessible(true);
		return match;
	}

	/**
	 * Unlike optional, a null source throws; getMethod finds public methods, inherited ones
	 * included, and setAccessible allows invoking them when the declaring class is not public.
	 */
	private static Object call(Object source, String name) throws ReflectiveOperationException {
		if (source == null) {
			throw new IllegalStateException("Gesture UI unavailable");
		}
		Method method = source.getClass().getMethod(name);
		method.setAccessible(true);
		return method.invoke(source);
	}

	/**
	 * A null source or missing method gives null, but exceptions thrown by the invoked method
	 * still propagate.
	 */
	private static Object optional(Object source, String name) throws ReflectiveOperationException {
		if (source == null) {
			return null;
		}
		Method method;
		try {
			method = source.getClass().getMethod(name);
		} catch (NoSuchMethodException missing) {
			return null;
		}
		method.setAccessible(true);
		return method.invoke(source);
	}

	/**
	 * A missing method or non-Boolean result gives the fallback, so each caller chooses how an
	 * unknown is treated.
	 */
	private static boolean bool(Object source, String name, boolean fallback)
			throws ReflectiveOperationException {
		Object value = optional(source, name);
		return value instanceof Boolean ? ((Boolean) value).booleanValue() : fallback;
	}

	/**
	 * Hidden when opacity is 0 or less, slid out, faded out, or disabled; a missing method counts
	 * as visible, and so does a NaN opacity, because the comparison is false.
	 */
	private static boolean visible(Object ui) throws ReflectiveOperationException {
		Object opacity = optional(ui, "getOpacity");
		Object fader = optional(ui, "getFader");
		return (!(opacity instanceof Number) || !(((Number) opacity).floatValue() <= 0f))
				&& !bool(ui, "isSlidOut", false)
				&& !bool(fader, "isFadedOut", false)
				&& bool(ui, "isEnabled", true);
	}

	/**
	 * True only when every object up the chain is visible and a null parent is reached within 40
	 * steps; a deeper chain returns false.
	 */
	private static boolean visibleAncestors(Object object) throws ReflectiveOperationException {
		for (int depth = 0; object != null && depth < 40; depth++, object = optional(object, "getParent")) {
			if (!visible(object)) {
				return false;
			}
		}
		return object == null;
	}

	/**
	 * Copies the list so the walk iterates its own snapshot; a missing getter or non-list gives no
	 * children.
	 */
	private static List<?> children(Object parent) throws ReflectiveOperationException {
		Object value = optional(parent, "getChildrenCopy");
		return value instanceof List
				? new ArrayList<Object>((List<?>) value)
				: Collections.<Object>emptyList();
	}

	// Guards UI tree walks against excessive depth, size and cycles.
	private static final class Budget {
		/**
		 * Nodes entered so far in one walk; each walk creates its own Budget.
		 */
		int count;
		final IdentityHashMap<Object, Boolean> seen = new IdentityHashMap<Object, Boolean>();

		/**
		 * Throws past depth 40, past 3000 nodes, or on reaching the same object twice by identity,
		 * so a cyclic or huge tree ends the walk instead of recursing without bound.
		 */
		void enter(Object object, int depth) {
			if (depth > 40 || ++count > 3000 || seen.put(object, Boolean.TRUE) != null) {
				throw new IllegalStateException("Unsupported gesture UI tree");
			}
		}
	}

	/**
	 * Returns root itself when it matches, otherwise the first match found searching children from
	 * last to first; invisible subtrees are skipped.
	 */
	private static Object find(
			Object root,
			Class<?> type,
			Budget budget,
			int depth
	) throws ReflectiveOperationException {
		if (root == null || !visible(root)) {
			return null;
		}
		budget.enter(root, depth);
		if (type.isInstance(root)) {
			return root;
		}
		List<?> children = children(root);
		for (int index = children.size() - 1; index >= 0; index--) {
			Object match = find(children.get(index), type, budget, depth + 1);
			if (match != null) {
				return match;
			}
		}
		return null;
	}

	/**
	 * Ignores visibility; the needle test runs before the budget, so reaching the needle never
	 * counts toward the node limit.
	 */
	private static boolean contains(
			Object root,
			Object needle,
			Budget budget,
			int depth
	) throws ReflectiveOperationException {
		if (root == null) {
			return false;
		}
		if (root == needle) {
			return true;
		}
		budget.enter(root, depth);
		for (Object child : children(root)) {
			if (contains(child, needle, budget, depth + 1)) {
				return true;
			}
		}
		return false;
	}
}
