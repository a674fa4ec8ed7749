/*
 * Keeps speed and pause control over the running game's current campaign or combat scene, reached
 * through reflection, and puts back whatever it changed once that scene goes away. Each entry
 * point first binds itself to the calling thread, then calls refresh, which asks Access for the
 * current Target; a different target releases earlier ownership and issues a fresh token. sample
 * publishes availability, speed, pause state and step limits together with that token, and command
 * acts only when the client sends the same token back. Combat speed is a multiplier under MOD_ID
 * on the engine's time stat, applied again on every tick. Campaign speed writes a toggle flag, a
 * fast-forward flag and a settings multiplier, and the old values are kept so release can restore
 * them.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/** Game-thread owner for campaign and combat speed commands. */
public final class SceneSpeedBridge {
    /**
     * Source key for the combat time modifier, so release removes only the modifier this class
     * added.
     */
    private static final String MOD_ID = "ixnedex.port.sceneSpeed";
    private static final String CAMPAIGN_MULT = "campaignSpeedupMult";
    /**
     * Both step tables are ascending; nextSpeed and cycleSpeed scan them in order, and their first
     * and last entries give the canDown and canUp limits.
     */
    private static final float[] COMBAT_STEPS = {0.5F, 1F, 1.5F, 2F, 3F};
    private static final float[] CAMPAIGN_STEPS = {1F, 2F, 3F, 4F};
    /**
     * Built on first use by api, or replaced through useAccessForTests.
     */
    private static Access access;
    /**
     * Set by the first threadCheck call; from then on, calls from any other thread are refused.
     */
    private static Thread thread;
    /**
     * Last target seen by refresh; when it changes, ownership is released and a new token is
     * issued.
     */
    private static Target observed;
    /**
     * Scene whose speed this class has changed; null means there is nothing to restore.
     */
    private static Target owned;
    /**
     * Counter that makes each new scene's token distinct, for example speed-1 and then speed-2.
     */
    private static long generation;
    /**
     * Empty while no scene is available; command rejects an empty token.
     */
    private static String token = "";
    /**
     * Step chosen through command, reset to 1 by release; for combat this is the value tick
     * applies again.
     */
    private static float selected = 1F;
    /**
     * Campaign values captured when ownership is first taken, before any write; release restores
     * them.
     */
    private static boolean oldToggle;
    private static boolean oldFast;
    /**
     * Values this class last wrote; release restores a setting only if the game still holds these,
     * so a later change made elsewhere is not overwritten.
     */
    private static boolean lastFast;
    private static float oldMultiplier;
    private static float lastMultiplier;
    /**
     * Record which campaign writes were attempted, so release restores only those settings.
     */
    private static boolean wroteToggle;
    private static boolean wroteFast;
    private static boolean wroteMultiplier;
    /**
     * Limits the error message to one print until useAccessForTests clears it.
     */
    private static boolean failureLogged;

    private SceneSpeedBridge() {
    }

    /**
     * refresh runs first so that a scene change releases ownership promptly; the combat multiplier
     * is then written again under MOD_ID. Any failure drops both ownership and the scene through
     * invalidate.
     */
    public static void tick() {
        threadCheck();
        try {
            refresh();
            if (owned != null && owned.combat) api().combatModify(owned, selected);
        } catch (Exception | LinkageError ignored) {
            invalidate();
        }
    }

    public static void sample(Properties p) {
        threadCheck();
        // Defaults are written first, so a missing scene or a failure leaves the properties
        // reading unavailable at 1.0.
        p.setProperty("speed.available", "false");
        p.setProperty("speed.value", "1.0");
        p.setProperty("speed.paused", "false");
        p.setProperty("speed.token", "");
        p.setProperty("speed.canUp", "false");
        p.setProperty("speed.canDown", "false");
        try {
            Target t = refresh();
            if (t == null) return;
            Access a = api();
            float value = actual(t);
            if (!Float.isFinite(value) || value <= 0F) throw new IllegalStateException("Invalid scene time multiplier");
            // In combat the step is selected only while this class owns this same scene, and 1
            // otherwise; the campaign uses the actual value. For example, an owned combat scene at
            // 3 gives canUp false and canDown true.
            float current = t.combat ? same(owned, t) ? selected : 1F : value;
            float[] steps = t.combat ? COMBAT_STEPS : CAMPAIGN_STEPS;
            // speed.value reports the engine's effective value, which can differ from the step
            // used for the limits.
            p.setProperty("speed.value", Float.toString(value));
            p.setProperty("speed.paused", Boolean.toString(a.paused(t)));
            p.setProperty("speed.canUp", Boolean.toString(current < steps[steps.length - 1]));
            p.setProperty("speed.canDown", Boolean.toString(current > steps[0]));
            p.setProperty("speed.token", token);
            // Set last, so it reads true only when every earlier step succeeded.
            p.setProperty("speed.available", "true");
        } catch (Exception | LinkageError ignored) {
            invalidate();
        }
    }

    /**
     * Unknown commands are rejected before any state is touched; a token that differs from the
     * current scene's throws, so a client acting on an old sample changes nothing.
     */
    public static void command(String clientToken, String command) throws Exception {
        threadCheck();
        if (!"pauseToggle".equals(command) && !"speedUp".equals(command)
                && !"speedDown".equals(command) && !"speedCycle".equals(command)) {
            throw new IllegalArgumentException("Unknown speed command");
        }
        Target t = refresh();
        // Checking for an empty token stops an empty client token from matching when no scene is
        // available.
        if (t == null || token.isEmpty() || !token.equals(clientToken)) {
            throw new IllegalStateException("Speed scene changed");
        }
        Access a = api();
        if ("pauseToggle".equals(command)) {
            a.pause(t, !a.paused(t));
            return;
        }
        float current = t.combat ? (same(owned, t) ? selected : 1F) : actual(t);
        // For example, a campaign at 4 with speedCycle goes to 1, while speedUp at 4 stays at 4
        // and returns below without writing.
        float next = "speedCycle".equals(command) ? cycleSpeed(current, t.combat)
                : nextSpeed(current, "speedUp".equals(command), t.combat);
        if (Float.compare(current, next) == 0) return;
        // Taking campaign ownership for the first time snapshots the old settings before any
        // write; combat needs no snapshot because release just removes the modifier.
        if (owned == null) {
            if (!t.combat) {
                oldToggle = a.toggleMode();
                oldFast = a.campaignFast(t);
                oldMultiplier = a.campaignMultiplier();
                lastFast = oldFast;
                lastMultiplier = oldMultiplier;
            }
            owned = t;
        }
        try {
            if (t.combat) {
                a.combatModify(t, next);
            } else {
                // Each flag is set before its write, so if that write throws, release still tries
                // to restore the setting.
                wroteToggle = true;
                a.toggleMode(true);
                // The multiplier is written only above 1; stepping down to 1 just turns the fast
                // flag off and leaves the multiplier as it was.
                if (next > 1F) {
                    lastMultiplier = next;
                    wroteMultiplier = true;
                    a.campaignMultiplier(next);
                }
                lastFast = next > 1F;
                wroteFast = true;
                a.campaignFast(t, lastFast);
            }
            selected = next;
        } catch (Exception | LinkageError e) {
            release();
            throw e;
        }
    }

    /**
     * Returns the nearest step strictly above or below current, or current itself at either end.
     * For example, combat 1.2 goes up to 1.5 and down to 1, and 3 going up stays at 3.
     */
    static float nextSpeed(float current, boolean up, boolean combat) {
        if (!Float.isFinite(current) || current <= 0F) throw new IllegalArgumentException("Invalid speed");
        float[] values = combat ? COMBAT_STEPS : CAMPAIGN_STEPS;
        if (up) {
            for (float value : values) {
                if (value > current) return value;
            }
            return current;
        }
        for (int i = values.length - 1; i >= 0; i--) {
            if (values[i] < current) return values[i];
        }
        return current;
    }

    /**
     * Works like stepping up but wraps to the lowest step, so combat 3 goes to 0.5 and campaign 4
     * goes to 1.
     */
    static float cycleSpeed(float current, boolean combat) {
        if (!Float.isFinite(current) || current <= 0F) throw new IllegalArgumentException("Invalid speed");
        float[] values = combat ? COMBAT_STEPS : CAMPAIGN_STEPS;
        for (float value : values) {
            if (value > current) return value;
        }
        return values[0];
    }

    private static float actual(Target t) throws Exception {
        Access a = api();
        if (t.combat) return a.combatValue(t);
        // When fast-forward is on, the settings multiplier is rounded and held to at least 1; for
        // example 2.6 gives 3 and 0.4 gives 1. When it is off, the value is 1.
        return a.campaignFast(t) ? Math.max(1, Math.round(a.campaignMultiplier())) : 1F;
    }

    /**
     * Scenes are compared through same; on a change, release runs before observed is switched, so
     * restores still use the old scene's objects.
     */
    private static Target refresh() throws Exception {
        Target current = api().current();
        if (!same(current, observed)) {
            release();
            observed = current;
            token = current == null ? "" : "speed-" + ++generation;
        }
        return observed;
    }

    /**
     * Compares objects by identity, not equals; two nulls match.
     */
    private static boolean same(Target a, Target b) {
        return a == b || a != null && b != null && a.combat == b.combat
                && a.state == b.state && a.engine == b.engine && a.ui == b.ui;
    }

    /**
     * owned and selected are cleared first, so a failure further on never leaves the old scene
     * owned.
     */
    private static void release() {
        Target target = owned;
        owned = null;
        selected = 1F;
        // With no access built yet, nothing could have been written, so there is nothing to
        // restore.
        if (target == null || access == null) return;
        if (target.combat) {
            // Each restore has its own try block, so one failure does not stop the rest; failures
            // are only reported.
            try {
                access.combatRelease(target);
            } catch (Exception | LinkageError ignored) {
                report();
            }
        } else {
            if (wroteFast) {
                try {
                    // The fast flag is put back only if it still holds the value this class last
                    // wrote.
                    if (access.campaignFast(target) == lastFast) access.campaignFast(target, oldFast);
                } catch (Exception | LinkageError ignored) {
                    report();
                }
            }
            if (wroteMultiplier) {
                try {
                    if (Float.compare(access.campaignMultiplier(), lastMultiplier) == 0) {
                        access.campaignMultiplier(oldMultiplier);
                    }
                } catch (Exception | LinkageError ignored) {
                    report();
                }
            }
            if (wroteToggle) {
                try {
                    // The old toggle is written back only while the toggle currently reads
                    // enabled.
                    if (access.toggleMode()) access.toggleMode(oldToggle);
                } catch (Exception | LinkageError ignored) {
                    report();
                }
            }
        }
        // The write flags are cleared whether or not the restores succeeded.
        wroteToggle = wroteFast = wroteMultiplier = false;
    }

    /**
     * Clearing observed and token makes the next refresh see a change and issue a new token, so
     * any token a client holds no longer matches.
     */
    private static void invalidate() {
        release();
        observed = null;
        token = "";
        report();
    }

    private static void report() {
        if (!failureLogged) {
            failureLogged = true;
            System.err.println("[port] Speed controls unavailable for this scene; no keyboard fallback is sent.");
        }
    }

    private static void threadCheck() {
        if (thread == null) thread = Thread.currentThread();
        else if (thread != Thread.currentThread()) {
            throw new IllegalStateException("Speed controls require the game thread");
        }
    }

    /**
     * Built with the calling thread's context class loader; if construction throws, access stays
     * null and the next call tries again.
     */
    private static Access api() throws Exception {
        if (access == null) access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
        return access;
    }

    /**
     * Immutable scene identity. combat selects which Access calls apply, engine holds the sector
     * API or the combat engine, and ui holds the campaign UI or the combat UI.
     */
    static final class Target {
        final boolean combat;
        final Object state;
        final Object engine;
        final Object ui;

        Target(boolean combat, Object state, Object engine, Object ui) {
            this.combat = combat;
            this.state = state;
            this.engine = engine;
            this.ui = ui;
        }
    }

    /**
     * Boundary over all game reads and writes, which tests can replace through useAccessForTests.
     */
    interface Access {
        Target current() throws Exception;
        boolean paused(Target target) throws Exception;
        void pause(Target target, boolean paused) throws Exception;
        float combatValue(Target target) throws Exception;
        void combatModify(Target target, float multiplier) throws Exception;
        void combatRelease(Target target) throws Exception;
        boolean campaignFast(Target target) throws Exception;
        void campaignFast(Target target, boolean fast) throws Exception;
        float campaignMultiplier() throws Exception;
        void campaignMultiplier(float multiplier) throws Exception;
        boolean toggleMode() throws Exception;
        void toggleMode(boolean toggle) throws Exception;
    }

    /**
     * Releases through the old access before swapping it, then clears the thread binding, scene,
     * token and logging flag.
     */
    static void useAccessForTests(Access replacement) {
        release();
        access = replacement;
        thread = null;
        observed = null;
        token = "";
        failureLogged = false;
    }

    /**
     * Resolves every class, method and field once in the constructor, so any that is missing
     * throws there and every call through api fails.
     */
    private static final class ReflectionAccess implements Access {
        final Method appInstance;
        final Method appState;
        final Method globalState;
        final Method sector;
        final Method combat;
        final Method settings;
        final Method campaignUi;
        final Method campaignPaused;
        final Method campaignPause;
        final Method showingDialog;
        final Method showingMenu;
        final Method coreTab;
        final Method fast;
        final Method combatUi;
        final Method combatPaused;
        final Method combatPause;
        final Method combatDialog;
        final Method combatHud;
        final Method commandUi;
        final Method deployment;
        final Method timeMult;
        final Method statValue;
        final Method statModify;
        final Method statRelease;
        final Method getFloat;
        final Method setFloat;
        final Method transitioning;
        final Method combatStateDialog;
        final Method combatScreen;
        final Method codex;
        final Method getToggle;
        final Field fastField;
        final Field toggleField;
        final Field combatNextState;
        final Class<?> campaignClass;
        final Class<?> combatClass;

        ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
            // Classes are looked up without being initialized.
            Class<?> global = Class.forName("com.fs.starfarer.api.Global", false, loader);
            Class<?> app = Class.forName("com.fs.state.AppDriver", false, loader);
            Class<?> sectorClass = Class.forName("com.fs.starfarer.api.campaign.SectorAPI", false, loader);
            Class<?> campaignUiClass = Class.forName("com.fs.starfarer.api.campaign.CampaignUIAPI", false, loader);
            Class<?> combatEngine = Class.forName("com.fs.starfarer.api.combat.CombatEngineAPI", false, loader);
            Class<?> combatUiClass = Class.forName("com.fs.starfarer.api.combat.CombatUIAPI", false, loader);
            Class<?> stat = Class.forName("com.fs.starfarer.api.combat.MutableStat", false, loader);
            Class<?> apiSettings = Class.forName("com.fs.starfarer.api.SettingsAPI", false, loader);
            Class<?> concreteSettings = Class.forName("com.fs.starfarer.settings.StarfarerSettings", false, loader);
            campaignClass = Class.forName("com.fs.starfarer.campaign.CampaignState", false, loader);
            combatClass = Class.forName("com.fs.starfarer.combat.CombatState", false, loader);
            appInstance = app.getMethod("getInstance");
            appState = app.getMethod("getCurrentState");
            globalState = global.getMethod("getCurrentState");
            sector = global.getMethod("getSector");
            combat = global.getMethod("getCombatEngine");
            settings = global.getMethod("getSettings");
            campaignUi = sectorClass.getMethod("getCampaignUI");
            campaignPaused = sectorClass.getMethod("isPaused");
            campaignPause = sectorClass.getMethod("setPaused", boolean.class);
            showingDialog = campaignUiClass.getMethod("isShowingDialog");
            showingMenu = campaignUiClass.getMethod("isShowingMenu");
            coreTab = campaignUiClass.getMethod("getCurrentCoreTab");
            fast = campaignUiClass.getMethod("isFastForward");
            combatUi = combatEngine.getMethod("getCombatUI");
            combatPaused = combatEngine.getMethod("isPaused");
            combatPause = combatEngine.getMethod("setPaused", boolean.class);
            combatDialog = combatEngine.getMethod("isUIShowingDialog");
            combatHud = combatEngine.getMethod("isUIShowingHUD");
            commandUi = combatUiClass.getMethod("isShowingCommandUI");
            deployment = combatUiClass.getMethod("isShowingDeploymentDialog");
            timeMult = combatEngine.getMethod("getTimeMult");
            statValue = stat.getMethod("getModifiedValue");
            statModify = stat.getMethod("modifyMult", String.class, float.class);
            statRelease = stat.getMethod("unmodifyMult", String.class);
            getFloat = apiSettings.getMethod("getFloat", String.class);
            setFloat = apiSettings.getMethod("setFloat", String.class, Float.class);
            transitioning = campaignClass.getMethod("isTransitioningToNextState");
            combatStateDialog = combatClass.getMethod("isShowingDialog");
            combatScreen = combatClass.getMethod("getScreenPanel");
            // Accepted only as an instance String field, checked before it is made accessible.
            combatNextState = combatClass.getDeclaredField("nextState");
            if (combatNextState.getType() != String.class
                    || Modifier.isStatic(combatNextState.getModifiers())) {
                throw new NoSuchFieldException("Unsupported combat transition field");
            }
            combatNextState.setAccessible(true);
            codex = apiSettings.getMethod("isShowingCodex");
            // getToggle must be a static boolean method and toggleField a static boolean field;
            // fastField must be an instance boolean field. Any other shape is refused.
            getToggle = concreteSettings.getMethod("Oo0000");
            toggleField = concreteSettings.getDeclaredField("class");
            fastField = campaignClass.getDeclaredField("fastForward");
            if (toggleField.getType() != boolean.class
                    || !Modifier.isStatic(toggleField.getModifiers())
                    || fastField.getType() != boolean.class
                    || Modifier.isStatic(fastField.getModifiers())
                    || getToggle.getReturnType() != boolean.class
                    || !Modifier.isStatic(getToggle.getModifiers())) {
                throw new NoSuchFieldException("Unsupported campaign speed fields");
            }
            toggleField.setAccessible(true);
            fastField.setAccessible(true);
        }

        @Override
        public Target current() throws Exception {
            Object state = appState.invoke(appInstance.invoke(null));
            Object global = globalState.invoke(null);
            if (!(global instanceof Enum)) return null;
            String name = ((Enum<?>) global).name();
            if ("CAMPAIGN".equals(name) && campaignClass.isInstance(state)) {
                Object sectorApi = sector.invoke(null);
                Object gameSettings = settings.invoke(null);
                if (sectorApi == null || gameSettings == null || bool(transitioning, state) || bool(codex, gameSettings)) return null;
                Object ui = campaignUi.invoke(sectorApi);
                // The campaign UI must be the state object itself, so writing fastField on
                // target.ui reaches the field on the campaign state class.
                if (ui != state || bool(showingDialog, ui) || bool(showingMenu, ui)
                        || coreTab.invoke(ui) != null) return null;
                return new Target(false, state, sectorApi, ui);
            }
            if ("COMBAT".equals(name) && combatClass.isInstance(state)) {
                Object engine = combat.invoke(null);
                Object gameSettings = settings.invoke(null);
                // A non-null nextState, or a hidden HUD, means no target is returned.
                if (engine == null || gameSettings == null || combatNextState.get(state) != null
                        || bool(codex, gameSettings) || bool(combatStateDialog, state)
                        || bool(combatDialog, engine) || !bool(combatHud, engine)) return null;
                Object ui = combatUi.invoke(engine);
                if (ui == null || bool(deployment, ui)) return null;
                Object screen = combatScreen.invoke(state);
                // A non-null result from SceneUiBridge.topModal also means no target is returned.
                if (screen == null || SceneUiBridge.topModal(screen) != null) return null;
                return new Target(true, state, engine, ui);
            }
            return null;
        }

        @Override
        public boolean paused(Target target) throws Exception {
            // engine holds the sector or the combat engine, so the combat flag picks the matching
            // pause method.
            return bool(target.combat ? combatPaused : campaignPaused, target.engine);
        }

        @Override
        public void pause(Target target, boolean paused) throws Exception {
            (target.combat ? combatPause : campaignPause).invoke(target.engine, paused);
        }

        @Override
        public float combatValue(Target target) throws Exception {
            // This is the stat's modified value, which includes modifiers other than MOD_ID.
            return ((Number) statValue.invoke(timeMult.invoke(target.engine))).floatValue();
        }

        @Override
        public void combatModify(Target target, float multiplier) throws Exception {
            statModify.invoke(timeMult.invoke(target.engine), MOD_ID, multiplier);
        }

        @Override
        public void combatRelease(Target target) throws Exception {
            statRelease.invoke(timeMult.invoke(target.engine), MOD_ID);
        }

        @Override
        public boolean campaignFast(Target target) throws Exception {
            // Read through isFastForward on the UI but written directly to the field below.
            return bool(fast, target.ui);
        }

        @Override
        public void campaignFast(Target target, boolean fast) throws Exception {
            fastField.setBoolean(target.ui, fast);
        }

        @Override
        public float campaignMultiplier() throws Exception {
            return ((Number) getFloat.invoke(settings.invoke(null), CAMPAIGN_MULT)).floatValue();
        }

        @Override
        public void campaignMultiplier(float multiplier) throws Exception {
            // The float is boxed to Float to fit setFloat's parameter type.
            setFloat.invoke(settings.invoke(null), CAMPAIGN_MULT, multiplier);
        }

        @Override
        public boolean toggleMode() throws Exception {
            // Reads both the static method and the static field and throws if they disagree, so
            // the field is written only while it matches what the method reports.
            boolean enabled = bool(getToggle, null);
            if (enabled != toggleField.getBoolean(null)) throw new IllegalStateException("Unsupported fast-forward mode");
            return enabled;
        }

        @Override
        public void toggleMode(boolean toggle) throws Exception {
            toggleField.setBoolean(null, toggle);
        }

        /**
         * A null result fails on unboxing with an exception that the callers catch.
         */
        private static boolean bool(Method method, Object target) throws Exception {
            return (Boolean) method.invoke(target);
        }
    }
}
