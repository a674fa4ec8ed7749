/*
 * Publishes a polled snapshot of the player's active course as nav.* properties, and lets a caller
 * press the course widget's resume or stop button only while presenting the token from the latest
 * snapshot. Both sample and command first call refresh, which reads a Target through the Access
 * (reflection into the running game unless a test replaced it) and mints a new token whenever the
 * snapshot's identity changes. The static fields hold the shared state: the pinned thread, the
 * current Target, a revision counter behind the tokens, and status text that read updates stage by
 * stage. Every entry point must run on the first thread that called one of them.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Properties;
import java.util.Set;

/** Read-only route observation, plus one verified press of an existing course button. */
public final class NavigationBridge {
    /**
     * Created lazily by refresh; if the ReflectionAccess constructor throws, this stays null and
     * the next call tries again.
     */
    private static Access access;
    /**
     * Pinned by checkThread to whichever thread calls first; only useAccessForTests clears it.
     */
    private static Thread frameThread;
    /**
     * Last snapshot from refresh; it is null when read returned null or after invalidate.
     */
    private static Target current;
    /**
     * Only ever incremented, so every token minted during one run is distinct.
     */
    private static long revision;
    /**
     * Empty while no available Target is held; otherwise "n" followed by the revision that minted
     * it.
     */
    private static String token = "";
    /**
     * ReflectionAccess.read sets this before each stage, so a null result leaves the name of the
     * stage that rejected the scene, and sample overwrites it on failure.
     */
    private static String status = "uninitialized";
    private static String lastAction = "";
    private static String lastResult = "";

    private NavigationBridge() {}

    /**
     * All flags and the token are written as false or empty first, so a failing refresh still
     * leaves a complete, negative set of keys in the output.
     */
    public static void sample(Properties output) {
        checkThread();
        output.setProperty("nav.available", "false");
        output.setProperty("nav.resumeEnabled", "false");
        output.setProperty("nav.stopEnabled", "false");
        output.setProperty("nav.token", "");
        try {
            refresh();
            if (current != null && current.available()) {
                output.setProperty("nav.available", "true");
                output.setProperty("nav.resumeEnabled", Boolean.toString(current.resumeEnabled));
                output.setProperty("nav.stopEnabled", Boolean.toString(current.stopEnabled));
                output.setProperty("nav.token", token);
            }
        } catch (Exception | LinkageError failure) {
            // Dropping the target here means the next successful refresh sees current as null and
            // mints a fresh token.
            invalidate();
            // Reflective calls wrap the real error in InvocationTargetException, so the loop walks
            // to the innermost cause and stops if a cause points back to itself.
            Throwable root = failure;
            while (root.getCause() != null && root.getCause() != root) root = root.getCause();
            // For example a NullPointerException thrown inside a game getter is reported as
            // "unavailable:NullPointerException".
            status = "unavailable:" + root.getClass().getSimpleName();
        }
        output.setProperty("nav.status", status);
        output.setProperty("nav.lastAction", lastAction);
        output.setProperty("nav.lastResult", lastResult);
    }

    /**
     * Rejections throw, and lastResult is left as "rejected" unless dispatch had already begun. An
     * unknown action throws before lastAction or lastResult change.
     */
    public static void command(String requestedToken, String action) {
        checkThread();
        if (!"resume".equals(action) && !"cancel".equals(action)) {
            throw new IllegalArgumentException("Unknown navigation action");
        }
        lastAction = action;
        lastResult = "rejected";
        try {
            // Re-reading here means any change of scene or route since the caller's sample has
            // already replaced the token, so a stale token fails the comparison below.
            refresh();
            // The isEmpty check stops an empty requested token from matching the empty token held
            // while nothing is available.
            if (current == null || !current.available() || token.isEmpty() || !token.equals(requestedToken)) {
                throw new IllegalStateException("Navigation route or scene changed");
            }
            // Action "cancel" presses the stop button.
            boolean enabled = "resume".equals(action) ? current.resumeEnabled : current.stopEnabled;
            if (!enabled) throw new IllegalStateException("Navigation action disabled");
            // Invalidating before the press means the next refresh sees no current target and
            // mints a new token even if the scene is unchanged. For example, after token n3 is
            // used, the following sample reports n4, so one token can drive at most one press.
            Target acted = current;
            invalidate();
            lastResult = "dispatching";
            access.perform(acted, action);
            lastResult = "dispatched";
        } catch (ReflectiveOperationException failure) {
            invalidate();
            if ("dispatching".equals(lastResult)) lastResult = "failed";
            throw new IllegalStateException("Navigation callback unavailable", failure);
        } catch (RuntimeException | LinkageError failure) {
            if ("dispatching".equals(lastResult)) lastResult = "failed";
            throw failure;
        }
    }

    private static void checkThread() {
        if (frameThread == null) frameThread = Thread.currentThread();
        else if (frameThread != Thread.currentThread()) {
            throw new IllegalStateException("Navigation requires the game frame thread");
        }
    }

    private static void invalidate() {
        current = null;
        token = "";
    }

    /**
     * Compares the new read with the held target by identity. The token changes only when they
     * differ or nothing was held, so repeated reads of the same scene keep one token. For example,
     * with revision at 2, a newly available route produces "n3"; when nothing is available the
     * token becomes empty and the revision is not advanced.
     */
    private static void refresh() throws ReflectiveOperationException {
        if (access == null) {
            access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
        }
        Target next = access.read();
        if (current == null || !current.same(next)) {
            token = next == null || !next.available() ? "" : "n" + (++revision);
        }
        current = next;
    }

    /** Package-private seam between the bridge and the live game or tests. */
    interface Access {
        /**
         * Returns null when the game is not in a state where the course buttons may be used.
         */
        Target read() throws ReflectiveOperationException;
        void perform(Target target, String action) throws ReflectiveOperationException;
    }

    /** Immutable snapshot of one read; objects are compared by identity. */
    static final class Target {
        final Object state;
        final Object sector;
        final Object fleet;
        final Object route;
        final Object leg;
        final Object location;
        final Object widget;
        final Object resumeButton;
        final Object stopButton;
        final boolean direct;
        final boolean resumeEnabled;
        final boolean stopEnabled;

        Target(Object state, Object sector, Object fleet, Object route, Object leg, Object location,
               Object widget, Object resumeButton, Object stopButton, boolean direct,
               boolean resumeEnabled, boolean stopEnabled) {
            this.state = state;
            this.sector = sector;
            this.fleet = fleet;
            this.route = route;
            this.leg = leg;
            this.location = location;
            this.widget = widget;
            this.resumeButton = resumeButton;
            this.stopButton = stopButton;
            this.direct = direct;
            this.resumeEnabled = resumeEnabled;
            this.stopEnabled = stopEnabled;
        }

        /**
         * Requires all nine object references; the three flags do not affect availability.
         */
        boolean available() {
            return state != null && sector != null && fleet != null && route != null && leg != null
                    && location != null && widget != null && resumeButton != null
                    && stopButton != null;
        }

        /**
         * Compares the six context objects by identity plus the three flags and availability; the
         * widget and button references are not compared.
         */
        boolean same(Target other) {
            return other != null
                    && state == other.state && sector == other.sector && fleet == other.fleet
                    && route == other.route && leg == other.leg && location == other.location
                    && direct == other.direct
                    && resumeEnabled == other.resumeEnabled && stopEnabled == other.stopEnabled
                    && available() == other.available();
        }
    }

    /**
     * Resets every static field, including the thread pin, so a test may call from a new thread
     * after installing its Access.
     */
    static void useAccessForTests(Access replacement) {
        access = replacement;
        frameThread = null;
        current = null;
        revision = 0L;
        token = "";
        status = "uninitialized";
        lastResult = "";
        lastAction = "";
    }

    /** Resolves the game's classes and members through reflection from the given class loader. */
    static final class ReflectionAccess implements Access {
        final Class<?> campaign;
        final Class<?> coreType;
        final Class<?> widgetType;
        final Class<?> buttonType;
        final Method driver;
        final Method state;
        final Method sector;
        final Method campaignUi;
        final Method playerFleet;
        final Method containingLocation;
        final Method alive;
        final Method inLocation;
        final Method core;
        final Method screen;
        final Method interaction;
        final Method transition;
        final Method codex;
        final Method dialog;
        final Method menu;
        final Method currentCoreTab;
        final Method direct;
        final Method campaignShell;
        final Method tab;
        final Method tabId;
        final Method course;
        final Method ultimate;
        final Method currentLeg;
        final Method inner;
        final Method brightness;
        final Method enabled;
        final Method active;
        final Method actionPerformed;
        final Field resumeButton;
        final Field stopButton;

        ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
            // Loads without initializing the classes; getMethod finds public methods only.
            Class<?> driverClass = load(loader, "com.fs.state.AppDriver");
            Class<?> globalClass = load(loader, "com.fs.starfarer.api.Global");
            Class<?> sectorClass = load(loader, "com.fs.starfarer.api.campaign.SectorAPI");
            Class<?> tokenClass = load(loader, "com.fs.starfarer.api.campaign.SectorEntityToken");
            campaign = load(loader, "com.fs.starfarer.campaign.CampaignState");
            coreType = load(loader, "com.fs.starfarer.ui.newui.L");
            widgetType = load(loader, "com.fs.starfarer.coreui.A.O0Oo");
            buttonType = load(loader, "com.fs.starfarer.ui.n");
            driver = driverClass.getMethod("getInstance");
            state = driverClass.getMethod("getCurrentState");
            sector = globalClass.getMethod("getSector");
            campaignUi = sectorClass.getMethod("getCampaignUI");
            playerFleet = sectorClass.getMethod("getPlayerFleet");
            containingLocation = tokenClass.getMethod("getContainingLocation");
            alive = tokenClass.getMethod("isAlive");
            inLocation = tokenClass.getMethod("isInCurrentLocation");
            core = campaign.getMethod("getCore");
            screen = campaign.getMethod("getScreenPanel");
            interaction = campaign.getMethod("getCurrentInteractionDialog");
            transition = campaign.getMethod("isTransitioningToNextState");
            codex = campaign.getMethod("isShowingCodex");
            dialog = campaign.getMethod("isShowingDialog");
            menu = campaign.getMethod("isShowingMenu");
            currentCoreTab = campaign.getMethod("getCurrentCoreTab");
            direct = campaign.getMethod("isFollowingDirectCommand");
            course = campaign.getMethod("getCourseWidget");
            ultimate = campaign.getMethod("getUltimateCourseTarget");
            currentLeg = campaign.getMethod("getCurrentCourseTarget");
            campaignShell = coreType.getMethod("isCampaignUI");
            tab = coreType.getMethod("getCurrentTab");
            tabId = coreType.getMethod("getCurrentTabId");
            inner = widgetType.getMethod("getInner");
            // getBrightness is looked up on whatever type getInner declares as its return type.
            brightness = inner.getReturnType().getMethod("getBrightness");
            enabled = buttonType.getMethod("isEnabled");
            active = buttonType.getMethod("isActive");
            actionPerformed = widgetType.getMethod("actionPerformed", Object.class, Object.class);
            // The two private button fields are opened for reading by buttonField.
            resumeButton = buttonField("void.interface$class");
            stopButton = buttonField("private.interface$class");
        }

        /**
         * Accepts only an instance field whose declared type is exactly the button class; anything
         * else is reported as NoSuchFieldException.
         */
        private Field buttonField(String name) throws ReflectiveOperationException {
            Field field = widgetType.getDeclaredField(name);
            if (field.getType() != buttonType || Modifier.isStatic(field.getModifiers())) {
                throw new NoSuchFieldException(name);
            }
            field.setAccessible(true);
            return field;
        }

        @Override
        public Target read() throws ReflectiveOperationException {
            status = "scene";
            Object currentState = state.invoke(driver.invoke(null));
            // Refuses any campaign state that is transitioning, showing the codex, a dialog or a
            // menu, or has an interaction dialog or core tab open.
            if (!campaign.isInstance(currentState) || bool(transition, currentState)
                    || bool(codex, currentState) || bool(dialog, currentState)
                    || bool(menu, currentState)
                    || interaction.invoke(currentState) != null
                    || currentCoreTab.invoke(currentState) != null) return null;

            status = "window";
            Object screenPanel = screen.invoke(currentState);
            Object coreUi = core.invoke(currentState);
            // The core UI must be the campaign shell with no tab open, every ancestor must pass
            // visibleAncestors, and SceneUiBridge must report no top modal over the screen panel.
            if (screenPanel == null || !coreType.isInstance(coreUi) || !bool(campaignShell, coreUi)
                    || tab.invoke(coreUi) != null || tabId.invoke(coreUi) != null
                    || !visibleAncestors(coreUi) || SceneUiBridge.topModal(screenPanel) != null) {
                return null;
            }

            Object sectorApi = sector.invoke(null);
            // The sector's campaign UI must be the very state object read above, which ties the
            // sector to the scene being shown.
            if (sectorApi == null || campaignUi.invoke(sectorApi) != currentState) return null;

            status = "route";
            Object fleet = playerFleet.invoke(sectorApi);
            Object route = ultimate.invoke(currentState);
            Object routeLeg = currentLeg.invoke(currentState);
            Object widget = course.invoke(currentState);
            // Both the final course target and the current leg must be alive, and the leg must be
            // in the current location.
            if (fleet == null || route == null || routeLeg == null
                    || !bool(alive, route) || !bool(alive, routeLeg)
                    || !bool(inLocation, routeLeg) || !widgetType.isInstance(widget)) return null;

            Object location = containingLocation.invoke(fleet);
            if (location == null) return null;
            status = "course-hud";
            // A NaN, infinite, zero or negative brightness means the course widget is faded out,
            // so it is not offered.
            float opacity = ((Number) brightness.invoke(inner.invoke(widget))).floatValue();
            if (!Float.isFinite(opacity) || opacity <= 0f || !visibleAncestors(widget)) return null;
            Object resume = resumeButton.get(widget);
            Object stop = stopButton.get(widget);
            if (!buttonType.isInstance(resume) || !buttonType.isInstance(stop)) return null;

            // Resume additionally requires the direct-command flag; stop depends only on its own
            // button.
            boolean directGrant = bool(direct, currentState);
            boolean resumeEnabled = directGrant && bool(enabled, resume)
                    && bool(active, resume) && visibleAncestors(resume);
            boolean stopEnabled = bool(enabled, stop) && bool(active, stop)
                    && visibleAncestors(stop);
            status = "ready";
            return new Target(currentState, sectorApi, fleet, route, routeLeg, location,
                    widget, resume, stop, directGrant, resumeEnabled, stopEnabled);
        }

        @Override
        public void perform(Target target, String action) throws ReflectiveOperationException {
            actionPerformed.invoke(target.widget, null,
                    "resume".equals(action) ? target.resumeButton : target.stopButton);
        }

        /**
         * Walks getParent links from the start node for at most 96 hops and succeeds only on
         * reaching a null parent. A cycle, detected through the identity set, or a chain still
         * going after 96 nodes fails. A node missing isVisible, isEnabled, isSlidOut or getOpacity
         * is treated as visible on that point; a fader that exists must have getBrightness, or the
         * call throws.
         */
        private static boolean visibleAncestors(Object start) throws ReflectiveOperationException {
            Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            Object node = start;
            for (int hops = 0; node != null && hops < 96; hops++) {
                if (!seen.add(node)) return false;
                Object opacity = optional(node, "getOpacity");
                if (!optionalBoolean(node, "isVisible", true)
                        || !optionalBoolean(node, "isEnabled", true)
                        || optionalBoolean(node, "isSlidOut", false)
                        || opacity instanceof Number && ((Number) opacity).floatValue() <= 0f) {
                    return false;
                }
                Object fader = optional(node, "getFader");
                if (fader != null) {
                    float value = ((Number) call(fader, "getBrightness")).floatValue();
                    if (!Float.isFinite(value) || value <= 0f
                            || optionalBoolean(fader, "isFadingOut", false)) return false;
                }
                node = optional(node, "getParent");
            }
            return node == null;
        }

        private static Class<?> load(ClassLoader loader, String name)
                throws ClassNotFoundException {
            return Class.forName(name, false, loader);
        }

        private static boolean bool(Method method, Object value) throws ReflectiveOperationException {
            // Unboxing throws NullPointerException if the method returns null.
            return (Boolean) method.invoke(value);
        }

        private static Object call(Object target, String name) throws ReflectiveOperationException {
            // Looks the method up on the runtime class; setAccessible allows invoking a public
            // method declared by a non-public class.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        }

        /**
         * Only a missing method counts as absent; other reflective failures still propagate.
         */
        private static Object optional(Object target, String name) throws ReflectiveOperationException {
            if (target == null) return null;
            try {
                return call(target, name);
            } catch (NoSuchMethodException ignored) {
                return null;
            }
        }

        private static boolean optionalBoolean(Object target, String name, boolean fallback)
                throws ReflectiveOperationException {
            Object value = optional(target, name);
            // A null or non-Boolean result falls back to the given default.
            return value instanceof Boolean ? (Boolean) value : fallback;
        }
    }
}
