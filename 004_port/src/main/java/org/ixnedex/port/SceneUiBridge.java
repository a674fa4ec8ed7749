/*
 * Reads the live game UI through reflection, flattens the current scene into an indexed list of
 * pressable actions published as string properties, and presses one of them on request. sample and
 * command both call refresh. refresh builds the Api lazily from the context class loader, reads a
 * fresh Snapshot, and advances the revision token whenever that snapshot differs from the cached
 * one. command rejects a token that no longer matches, so a caller must sample first and echo back
 * scene.token together with an id such as "a0". All state is static and bound to the first calling
 * thread. Failures and presses drop the cached snapshot, which forces a new token on the next
 * call.
 */
package org.ixnedex.port;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class SceneUiBridge {
    /**
     * Built on the first refresh or topModal call. If the Api constructor throws, this stays null
     * and the next call retries the lookup.
     */
    private static Api api;
    /**
     * Bound to whichever thread calls in first. Every later entry from any other thread is
     * rejected.
     */
    private static Thread frameThread;
    /**
     * The last snapshot read. Null after invalidate, so the next refresh always issues a new
     * token.
     */
    private static Snapshot current;
    /**
     * Starts empty and becomes "s1" on the first refresh, because current is null at that point.
     */
    private static String token = "";
    /**
     * Only ever incremented. Each new token is "s" followed by the incremented value.
     */
    private static long revision;
    private static final Object[] NO_ARGUMENTS = new Object[0];
    /**
     * Reflective lookups are cached once per runtime class, so repeated tree walks do not search
     * the same class's methods again.
     */
    private static final ClassValue<Accessors> ACCESSORS = new ClassValue<Accessors>() {
        @Override
        protected Accessors computeValue(Class<?> type) {
            return new Accessors(type);
        }
    };

    private SceneUiBridge() {}

    /**
     * Only sets keys and never removes any, so entries for indices at or above scene.count can
     * remain in dst from an earlier, larger sample.
     */
    public static void sample(Properties dst) {
        assertFrameThread();
        try {
            refresh();
            dst.setProperty("scene", current.kind);
            dst.setProperty("scene.context", current.context);
            // Identity hashes of the state and root objects make this string change when either
            // object is replaced, even if kind and context stay the same.
            dst.setProperty("scene.layout", current.kind + ":" + current.context + ":"
                    + Integer.toHexString(System.identityHashCode(current.state)) + ":"
                    + Integer.toHexString(System.identityHashCode(current.root)));
            dst.setProperty("scene.token", token);
            dst.setProperty("scene.count", Integer.toString(current.buttons.size()));
            for (int i = 0; i < current.buttons.size(); i++) {
                Button button = current.buttons.get(i);
                String p = "scene." + i + ".";
                // Ids are positional: "a" plus the list index. An id only names the same button
                // while the token is unchanged.
                dst.setProperty(p + "id", "a" + i);
                dst.setProperty(p + "label", button.label);
                dst.setProperty(p + "enabled", Boolean.toString(button.enabled));
                dst.setProperty(p + "type", button.type);
                dst.setProperty(p + "selected", Boolean.toString(button.selected));
                // Only ship entries from a deployment panel carry name, hull and quantity. Other
                // entries have empty values there.
                if ("ship".equals(button.type)) {
                    dst.setProperty(p + "name", button.name);
                    dst.setProperty(p + "hull", button.hull);
                    dst.setProperty(p + "quantity", Integer.toString(button.quantity));
                }
            }
        } catch (ReflectiveOperationException e) {
            // Clears the snapshot so that the next successful call hands out a fresh token.
            invalidate();
            throw new IllegalStateException("Scene UI unavailable", e);
        } catch (RuntimeException e) {
            invalidate();
            throw e;
        }
    }

    /**
     * refresh runs before the token check, so any scene change since sampling has already advanced
     * the token and the stale request fails. Example: sampled with "s3", scene changed, refresh
     * sets "s4", so command("s3", "a0") throws "Scene changed".
     */
    public static void command(String expected, String id) {
        assertFrameThread();
        try {
            refresh();
            // This IllegalArgumentException, like the one below, is not caught, so the cached
            // snapshot and the token survive a rejected request.
            if (!token.equals(expected)) throw new IllegalArgumentException("Scene changed");
            Button selected = null;
            for (int i = 0; i < current.buttons.size(); i++) {
                // Ids are unique per index, so at most one entry matches. An unknown id leaves
                // selected null.
                if (("a" + i).equals(id)) selected = current.buttons.get(i);
            }
            if (selected == null || !selected.enabled) throw new IllegalArgumentException("Action unavailable");
            // A synthetic mouse-up event at coordinates 0,0 with button 0 and no character is
            // handed to the button's press handler.
            Object event = api.mouseEvent.newInstance(api.mouseClass, api.mouseUp, 0, 0, 0, '\0');
            // Invalidating before the press means the token advances even if the press throws
            // something other than a reflective exception.
            invalidate();
            // A press that throws arrives as InvocationTargetException, a
            // ReflectiveOperationException, and is rethrown below as IllegalStateException.
            api.press.invoke(selected.target, event, selected.target);
        } catch (ReflectiveOperationException e) {
            invalidate();
            throw new IllegalStateException("Scene action unavailable", e);
        }
    }

    private static void assertFrameThread() {
        // The first caller claims the binding with no check. Later callers must be that same
        // thread.
        if (frameThread == null) frameThread = Thread.currentThread();
        else if (frameThread != Thread.currentThread()) throw new IllegalStateException("Scene UI requires the game frame thread");
    }

    private static void invalidate() {
        current = null;
        // Example: with revision at 4, this yields token "s5".
        token = "s" + (++revision);
    }

    /**
     * A package-level entry that searches for the top dialog from any root. It neither refreshes
     * the snapshot nor touches the token.
     */
    static Object topModal(Object root) throws ReflectiveOperationException {
        assertFrameThread();
        if (api == null) api = new Api(Thread.currentThread().getContextClassLoader());
        return api.findModal(root, new Budget(), 0);
    }

    private static void refresh() throws ReflectiveOperationException {
        if (api == null) api = new Api(Thread.currentThread().getContextClassLoader());
        Snapshot fresh = api.read();
        // The token changes only when the content differs. Two identical reads in a row keep the
        // same token, for example "s1".
        if (current == null || !current.same(fresh)) token = "s" + (++revision);
        current = fresh;
    }

    /**
     * Holds one scene read. panels collects the container objects seen during the walk, plus
     * tactical selections and task targets, and is used only for change detection. selectedShips
     * feeds the quantity count while ship buttons are collected.
     */
    private static final class Snapshot {
        final Object state;
        final Object root;
        final String kind;
        String context = "";
        List<?> selectedShips = Collections.emptyList();
        final List<Object> panels = new ArrayList<Object>();
        final List<Button> buttons = new ArrayList<Button>();

        Snapshot(Object state, Object root, String kind) {
            this.state = state;
            this.root = root;
            this.kind = kind;
        }

        /**
         * state, root and panels are compared by identity, while kind and context are compared by
         * value. buttons are compared element by element with Button.same, and the order of both
         * lists matters.
         */
        boolean same(Snapshot other) {
            if (state != other.state || root != other.root || !kind.equals(other.kind)
                    || !context.equals(other.context)
                    || panels.size() != other.panels.size() || buttons.size() != other.buttons.size()) return false;
            for (int i = 0; i < panels.size(); i++) if (panels.get(i) != other.panels.get(i)) return false;
            for (int i = 0; i < buttons.size(); i++) if (!buttons.get(i).same(other.buttons.get(i))) return false;
            return true;
        }
    }

    /**
     * One action. target receives the press, item is the mapped data object or deployment member,
     * and listener is read only for change detection.
     */
    private static final class Button {
        final Object target;
        final Object item;
        final Object listener;
        final String label;
        final boolean enabled;
        final String type;
        final boolean selected;
        final String name;
        final String hull;
        final int quantity;

        /**
         * Plain buttons get type "button", are unselected, and have no ship fields.
         */
        Button(Object target, Object item, Object listener, String label, boolean enabled) {
            this(target, item, listener, label, enabled, "button", false, "", "", 0);
        }

        Button(Object target, Object item, Object listener, String label, boolean enabled,
               String type, boolean selected, String name, String hull, int quantity) {
            this.target = target;
            this.item = item;
            this.listener = listener;
            this.label = label;
            this.enabled = enabled;
            this.type = type;
            this.selected = selected;
            this.name = name;
            this.hull = hull;
            this.quantity = quantity;
        }

        /**
         * name and hull are not compared. target, item and listener are compared by identity, and
         * the remaining fields by value.
         */
        boolean same(Button other) {
            return target == other.target && item == other.item
                    && listener == other.listener && label.equals(other.label)
                    && enabled == other.enabled && selected == other.selected
                    && type.equals(other.type) && quantity == other.quantity;
        }
    }

    /**
     * Limits one tree walk. Entering deeper than depth 40, entering more than 3000 nodes in total,
     * or re-entering a node that is already on the current recursion path all throw.
     */
    private static final class Budget {
        int visited;
        /**
         * Holds only the current ancestor chain. A node reached again through a sibling branch is
         * allowed, but it still counts toward visited.
         */
        final IdentityHashMap<Object, Boolean> path = new IdentityHashMap<Object, Boolean>();

        void enter(Object node, int depth) {
            // The put returns non-null only when the node is already on the path, which means the
            // walk has found a cycle.
            if (depth > 40 || ++visited > 3000 || path.put(node, Boolean.TRUE) != null) {
                throw new IllegalStateException("Unsupported UI tree");
            }
        }

        /**
         * Every normal return from a recursive walk must call this. After an exception the Budget
         * is simply discarded.
         */
        void leave(Object node) {
            path.remove(node);
        }
    }

    /**
     * Per-class method cache, keyed by name. Only public methods are found, including inherited
     * ones.
     */
    private static final class Accessors {
        final Class<?> type;
        final Map<String, Method> zero = new HashMap<String, Method>();
        final Map<String, List<Method>> one = new HashMap<String, List<Method>>();

        Accessors(Class<?> type) {
            this.type = type;
        }

        Method zero(String name) {
            // containsKey separates a cached miss, stored as null, from a name that has not been
            // looked up yet.
            if (!zero.containsKey(name)) {
                Method value = null;
                try {
                    value = type.getMethod(name);
                    // setAccessible lets a public method declared on a non-public class be invoked
                    // from here.
                    value.setAccessible(true);
                } catch (NoSuchMethodException e) {
                    // missing methods are cached as null
                }
                zero.put(name, value);
            }
            return zero.get(name);
        }

        /**
         * Collects every public one-parameter overload with the given name. An empty list is
         * cached as well, so a missing method is not searched for again.
         */
        List<Method> one(String name) {
            List<Method> value = one.get(name);
            if (value == null) {
                value = new ArrayList<Method>();
                for (Method method : type.getMethods()) {
                    if (method.getName().equals(name) && method.getParameterTypes().length == 1) {
                        method.setAccessible(true);
                        value.add(method);
                    }
                }
                one.put(name, value);
            }
            return value;
        }
    }

    /**
     * Resolves the game classes, methods and event constants once, then reads snapshots and
     * searches trees using them.
     */
    private static final class Api {
        final Method driver;
        final Method currentState;
        final Method press;
        final Method fullyShown;
        final Method beingDismissed;
        final Class<?> buttonClass;
        final Class<?> dialogClass;
        final Class<?> menuClass;
        final Class<?> titleClass;
        final Class<?> campaignClass;
        final Constructor<?> mouseEvent;
        final Object mouseClass;
        final Object mouseUp;

        Api(ClassLoader loader) throws ReflectiveOperationException {
            // Every class is loaded without initialization, and any missing class or member makes
            // the whole constructor throw.
            Class<?> driverClass = Class.forName("com.fs.state.AppDriver", false, loader);
            driver = driverClass.getMethod("getInstance");
            currentState = driverClass.getMethod("getCurrentState");
            titleClass = Class.forName("com.fs.starfarer.title.TitleScreenState", false, loader);
            campaignClass = Class.forName("com.fs.starfarer.campaign.CampaignState", false, loader);
            menuClass = Class.forName("com.fs.starfarer.title.C", false, loader);
            buttonClass = Class.forName("com.fs.starfarer.ui.n", false, loader);
            dialogClass = Class.forName("com.fs.starfarer.ui.oo0O", false, loader);
            // The two dialog-state methods are looked up as declared on the dialog class itself
            // and may be non-public, hence setAccessible.
            fullyShown = dialogClass.getDeclaredMethod("isFullyShown");
            fullyShown.setAccessible(true);
            beingDismissed = dialogClass.getDeclaredMethod("isBeingDismissed");
            beingDismissed.setAccessible(true);
            Class<?> inputEvent = Class.forName("com.fs.starfarer.util.A.C", false, loader);
            Class<?> eventClassType = Class.forName("com.fs.starfarer.api.input.InputEventClass", false, loader);
            Class<?> eventKindType = Class.forName("com.fs.starfarer.api.input.InputEventType", false, loader);
            // The two static constants are read with a null receiver and reused for every
            // synthetic event.
            mouseClass = eventClassType.getField("MOUSE_EVENT").get(null);
            mouseUp = eventKindType.getField("MOUSE_UP").get(null);
            mouseEvent = inputEvent.getConstructor(eventClassType, eventKindType, int.class,
                    int.class, int.class, char.class);
            press = buttonClass.getMethod("buttonPressed", inputEvent, Object.class);
        }

        Snapshot read() throws ReflectiveOperationException {
            // getInstance is static, so it is invoked with a null receiver.
            Object state = currentState.invoke(driver.invoke(null));
            // With no current state, the snapshot is "OTHER" with a null root and no actions.
            if (state == null) return new Snapshot(null, null, "OTHER");
            // Title and campaign states are matched by type. Combat is matched by exact class
            // name, so a subclass falls to "OTHER".
            String kind = titleClass.isInstance(state) ? "TITLE"
                    : campaignClass.isInstance(state) ? "CAMPAIGN"
                    : state.getClass().getName().equals("com.fs.starfarer.combat.CombatState") ? "COMBAT" : "OTHER";
            if ("OTHER".equals(kind)) return new Snapshot(state, null, kind);
            Object screen = call(state, "getScreenPanel");
            // While the screen is missing, a transition is under way or the codex is showing, the
            // snapshot has a kind but no actions.
            if (screen == null || bool(state, "isTransitioningToNextState", false)
                    || bool(state, "isShowingCodex", false)) return new Snapshot(state, null, kind);
            // A visible modal dialog takes priority over every scene-specific layout below.
            Object modal = findModal(screen, new Budget(), 0);
            if (modal != null) {
                // Outside combat the kind becomes "DIALOG"; in combat it stays "COMBAT".
                Snapshot dialog = new Snapshot(state, modal, "COMBAT".equals(kind) ? kind : "DIALOG");
                // The context is chosen by which public methods the modal has. Example: a modal
                // with getSelected, getReserves and getOwnerId is "DEPLOYMENT"; one with
                // changesPending and rollbackChanges is "SETTINGS"; anything else is "MENU".
                boolean deployment = hasPublic(modal, "getSelected")
                        && hasPublic(modal, "getReserves")
                        && hasPublic(modal, "getOwnerId");
                dialog.context = deployment ? "DEPLOYMENT"
                        : hasPublic(modal, "changesPending") && hasPublic(modal, "rollbackChanges")
                        ? "SETTINGS" : "MENU";
                // Copied so that counting later does not read a list the game may change.
                if (deployment) dialog.selectedShips = new ArrayList<Object>((List<?>) call(modal, "getSelected"));
                // Actions are enabled only when the dialog is fully shown, not being dismissed,
                // and every ancestor is enabled.
                boolean enabled = (Boolean) fullyShown.invoke(modal) && !(Boolean) beingDismissed.invoke(modal)
                        && ancestorsEnabled(modal);
                Object interaction = campaignClass.isInstance(state)
                        ? call(state, "getCurrentInteractionDialog") : null;
                // An option panel is used only when the modal is the campaign's current
                // interaction dialog.
                Object panel = modal == interaction ? call(interaction, "getOptionPanel") : null;
                Object core = panel == null ? null : optional(interaction, "getCoreUI");
                // An interaction dialog that also exposes a core UI returns with its context set
                // but no actions.
                if (panel != null && core != null) return dialog;
                if (panel != null) {
                    dialog.context = "INTERACTION";
                    Map<?, ?> map = (Map<?, ?>) call(panel, "getButtonToItemMap");
                    // Copying into an IdentityHashMap makes membership tests use identity, so only
                    // buttons that appear in the panel's map are collected.
                    collect(panel, dialog, enabled && ancestorsEnabled(panel),
                            new IdentityHashMap<Object, Object>(map), new Budget(), 0);
                } else collect(modal, dialog, enabled, null, new Budget(), 0);
                return dialog;
            }
            // Title screen: the first visible menu found becomes the root, and only its buttons
            // are listed.
            if (titleClass.isInstance(state)) {
                Object menu = findMenu(screen, new Budget(), 0);
                Snapshot title = new Snapshot(state, menu, kind);
                title.context = "MENU";
                if (menu != null) collect(menu, title, ancestorsEnabled(menu), null, new Budget(), 0);
                return title;
            }
            if (campaignClass.isInstance(state)) {
                // The campaign's navigation buttons are listed only when the shell passes
                // isCampaignShell, that is, no tab is open.
                Object shell = optional(state, "getCore");
                Object root = isCampaignShell(shell) ? call(shell, "getButtons") : null;
                Snapshot campaign = new Snapshot(state, root, kind);
                campaign.context = "NAVIGATION";
                // Hidden roots, open interactions, dialogs or menus leave the navigation context
                // with no actions.
                if (root == null || !visibleAncestors(root)
                        || optional(state, "getCurrentInteractionDialog") != null
                        || bool(state, "isShowingDialog", false)
                        || bool(state, "isShowingMenu", false)) return campaign;
                // Inverting the entries lets each button object look up its key. If two keys share
                // one button, the later entry wins.
                IdentityHashMap<Object, Object> map = new IdentityHashMap<Object, Object>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) call(root, "getButtons")).entrySet()) {
                    map.put(entry.getValue(), entry.getKey());
                }
                collect(root, campaign, ancestorsEnabled(root), map, new Budget(), 0);
                return campaign;
            }
            // Tactical actions are read only while the command UI shows without a deployment
            // dialog or other dialog on top.
            if ("COMBAT".equals(kind) && bool(state, "isShowingCommandUI", false)
                    && !bool(state, "isShowingDeploymentDialog", false)
                    && !bool(state, "isShowingDialog", false)) {
                Object root = call(state, "getWarroom");
                Snapshot combat = new Snapshot(state, root, kind);
                combat.context = "TACTICAL";
                // A root that is hidden or fading out gives the tactical context with no actions.
                if (root != null && visible(root) && !bool(root, "isFadingOut", false)) {
                    Object manager = call(root, "getSelectionManager");
                    // The selection is copied into panels so that a change in selection changes
                    // the token.
                    for (Object selected : new ArrayList<Object>((List<?>) call(manager, "super"))) {
                        combat.panels.add(selected);
                    }
                    collect(root, combat, ancestorsEnabled(root), null, new Budget(), 0);
                }
                return combat;
            }
            // Any other visible screen gives a snapshot with an empty context and no actions.
            return new Snapshot(state, screen, kind);
        }

        private boolean isCampaignShell(Object value) throws ReflectiveOperationException {
            // The value must be exactly this class, report itself as the campaign UI, and have no
            // current tab by either object or id.
            return value != null && value.getClass().getName().equals("com.fs.starfarer.ui.newui.L")
                    && bool(value, "isCampaignUI", false) && call(value, "getCurrentTab") == null
                    && call(value, "getCurrentTabId") == null;
        }

        /**
         * Children are scanned from last to first, and before the node itself, so the deepest
         * dialog in the last matching branch wins over its parents.
         */
        private Object findModal(Object value, Budget budget, int depth) throws ReflectiveOperationException {
            // A dialog instance is searched even while invisible; any other invisible node prunes
            // its whole subtree.
            if (value == null || (!dialogClass.isInstance(value) && !visible(value))) return null;
            budget.enter(value, depth);
            List<?> children = children(value);
            for (int i = children.size() - 1; i >= 0; i--) {
                Object found = findModal(children.get(i), budget, depth + 1);
                if (found != null) {
                    budget.leave(value);
                    return found;
                }
            }
            budget.leave(value);
            // The campaign shell is a dialog instance but is never reported as a modal.
            return dialogClass.isInstance(value) && !isCampaignShell(value) ? value : null;
        }

        /**
         * Returns the first visible menu in child order. A menu node is returned before
         * Budget.enter, so it does not count toward the limits.
         */
        private Object findMenu(Object value, Budget budget, int depth) throws ReflectiveOperationException {
            if (value == null || !visible(value)) return null;
            if (menuClass.isInstance(value)) return value;
            budget.enter(value, depth);
            for (Object child : children(value)) {
                Object found = findMenu(child, budget, depth + 1);
                if (found != null) {
                    budget.leave(value);
                    return found;
                }
            }
            budget.leave(value);
            return null;
        }

        /**
         * Walks visible nodes depth-first and adds actions to dst. enabled passes down as the AND
         * of every ancestor's isEnabled, where a missing method counts as true.
         */
        private void collect(Object node, Snapshot dst, boolean ancestorsEnabled, Map<Object, Object> map,
                             Budget budget, int depth) throws ReflectiveOperationException {
            if (node == null || !visible(node)) return;
            budget.enter(node, depth);
            boolean enabled = ancestorsEnabled && bool(node, "isEnabled", true);
            // A deployment member panel is recognised by its methods. Its members become ship
            // actions, and its children are not walked.
            if ("DEPLOYMENT".equals(dst.context) && hasPublic(node, "getMembers")
                    && hasOneArgument(node, "getButtonForMember")) {
                dst.panels.add(node);
                for (Object member : new ArrayList<Object>((List<?>) call(node, "getMembers"))) {
                    Object button = callOne(node, "getButtonForMember", member);
                    // Members without a visible button of the known button type are skipped.
                    if (button == null || !buttonClass.isInstance(button) || !visible(button)) continue;
                    String name = text(optional(member, "getShipName"));
                    String hull = text(optional(optional(member, "getHullSpec"), "getHullName"));
                    if (hull.isEmpty()) hull = text(optional(member, "getHullId"));
                    // Name falls back to hull. Example: name "" and hull "X" gives name "X" and
                    // label "X". Name "A" with hull "X" gives "A · X". When both are empty, the
                    // member is skipped.
                    if (name.isEmpty()) name = hull;
                    if (name.isEmpty()) continue;
                    int quantity = 0;
                    // Counts identity matches. Example: a member listed twice in selectedShips
                    // gets quantity 2 and selected true.
                    for (Object ship : dst.selectedShips) if (ship == member) quantity++;
                    String label = name + (hull.isEmpty() || hull.equals(name) ? "" : " \u00b7 " + hull);
                    add(dst, new Button(button, member, call(button, "getListener"), label,
                            enabled && ancestorsEnabled(button) && bool(button, "isEnabled", false)
                                    && bool(button, "isActive", false), "ship", quantity > 0,
                            name, hull, quantity));
                }
                budget.leave(node);
                return;
            }
            if (buttonClass.isInstance(node)) {
                // With no map every button qualifies; with a map, only buttons that are keys in it
                // do.
                if (map == null || map.containsKey(node)) {
                    String label = text(call(node, "getText"));
                    Object checkbox = optional(node, "getRendererCheckbox");
                    if (label.isEmpty() && checkbox != null) {
                        // checkbox buttons keep their label in the renderer's text object
                        Object data = call(checkbox, "OO0000");
                        label = text(call(data, "oO0000"));
                    }
                    // Buttons whose label is empty after trimming are not listed. A renderer
                    // checkbox makes the entry a "toggle" whose selected state comes from
                    // isChecked.
                    if (!label.isEmpty()) add(dst, new Button(node, map == null ? null : map.get(node),
                            call(node, "getListener"), label,
                            enabled && bool(node, "isActive", false),
                            checkbox == null ? "button" : "toggle",
                            checkbox != null && bool(node, "isChecked", false), "", "", 0));
                }
            } else {
                // Navigation leaves panels empty, so there its change detection relies on the
                // buttons alone.
                if (!"NAVIGATION".equals(dst.context)) dst.panels.add(node);
                if ("TACTICAL".equals(dst.context) && hasPublic(node, "getTaskTarget")) {
                    dst.panels.add(call(node, "getTaskTarget"));
                }
                // Only non-button nodes are descended, so nothing nested inside a button is
                // collected.
                for (Object child : children(node)) collect(child, dst, enabled, map, budget, depth + 1);
            }
            budget.leave(node);
        }
    }

    private static void add(Snapshot dst, Button button) {
        // Hitting the cap of 128 throws. sample catches this as a RuntimeException and
        // invalidates.
        if (dst.buttons.size() >= 128) throw new IllegalStateException("Too many UI actions");
        dst.buttons.add(button);
    }

    private static String text(Object value) {
        // Any non-string value, including null, becomes "".
        return value instanceof String ? ((String) value).trim() : "";
    }

    private static boolean hasPublic(Object owner, String name) {
        return owner != null && ACCESSORS.get(owner.getClass()).zero(name) != null;
    }

    private static boolean hasOneArgument(Object owner, String name) {
        // owner must be non-null, since its class is read without a check.
        return !ACCESSORS.get(owner.getClass()).one(name).isEmpty();
    }

    private static Object callOne(Object owner, String name, Object arg) throws ReflectiveOperationException {
        for (Method method : ACCESSORS.get(owner.getClass()).one(name)) {
            // The first overload whose parameter type accepts arg is used. A null arg matches
            // none, so this throws NoSuchMethodException.
            if (method.getParameterTypes()[0].isInstance(arg)) return method.invoke(owner, arg);
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * A node counts as hidden when its opacity is at or below 0, it is slid out, or its fader is
     * faded out. A missing method never hides it.
     */
    private static boolean visible(Object value) throws ReflectiveOperationException {
        Object opacity = optional(value, "getOpacity");
        if (opacity instanceof Number && ((Number) opacity).floatValue() <= 0f) return false;
        if (bool(value, "isSlidOut", false)) return false;
        Object fader = optional(value, "getFader");
        return fader == null || !bool(fader, "isFadedOut", false);
    }

    /**
     * Starts at the parent, so the node's own isEnabled is not checked here. More than 40 levels
     * up throws.
     */
    private static boolean ancestorsEnabled(Object value) throws ReflectiveOperationException {
        for (int depth = 0; depth < 40; depth++) {
            value = optional(value, "getParent");
            if (value == null) return true;
            if (!bool(value, "isEnabled", true)) return false;
        }
        throw new IllegalStateException("Unsupported UI ancestry");
    }

    /**
     * Unlike ancestorsEnabled, this checks the starting node itself and then up to 39 of its
     * ancestors.
     */
    private static boolean visibleAncestors(Object value) throws ReflectiveOperationException {
        for (int depth = 0; depth < 40; depth++) {
            if (value == null) return true;
            if (!visible(value)) return false;
            value = optional(value, "getParent");
        }
        throw new IllegalStateException("Unsupported UI ancestry");
    }

    private static List<?> children(Object value) throws ReflectiveOperationException {
        Object result = optional(value, "getChildrenCopy");
        // The list is copied; a missing method or a non-list result gives an empty list.
        return result instanceof List ? new ArrayList<Object>((List<?>) result)
                : Collections.<Object>emptyList();
    }

    private static Object call(Object owner, String name) throws ReflectiveOperationException {
        Method method = ACCESSORS.get(owner.getClass()).zero(name);
        // A missing method is an error here, while optional returns null for it instead.
        if (method == null) throw new NoSuchMethodException(name);
        return method.invoke(owner, NO_ARGUMENTS);
    }

    private static Object optional(Object owner, String name) throws ReflectiveOperationException {
        if (owner == null) return null;
        Method method = ACCESSORS.get(owner.getClass()).zero(name);
        return method == null ? null : method.invoke(owner, NO_ARGUMENTS);
    }

    private static boolean bool(Object owner, String name, boolean fallback) throws ReflectiveOperationException {
        Object value = optional(owner, name);
        // A missing method, a null owner or a non-Boolean result all yield fallback.
        return value instanceof Boolean ? (Boolean) value : fallback;
    }
}
