/*
 * Reports whether the player's combat ship can have its autopilot toggled, and performs that
 * toggle through reflection on the game's classes. Each sample reads a fresh Target through the
 * Access implementation and keeps it as the current snapshot. It also hands out a token that
 * changes whenever the snapshot changes, so command acts only when the caller echoes the token
 * from the latest matching snapshot. Both entry points are bound to the first thread that calls
 * them, and ReflectionAccess reads the state again just before it invokes the game's setter.
 */
package org.ixnedex.port;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Properties;

/** Reflectively exposes and changes autopilot while the player's exact ship drives combat. */
public final class TacticalControlBridge {
  /**
   * Created lazily by api() from the context class loader, or replaced by useAccessForTests.
   */
  private static Access access;
  /**
   * Set by the first sample or command call, and every later call must come from this same thread.
   */
  private static Thread frameThread;
  /**
   * Snapshot from the last refresh, or null when no combat view was found or after invalidate.
   */
  private static Target current;
  /**
   * Counter behind the tokens: the first snapshot gives "tactical-1" and each later changed
   * snapshot takes the next number, such as "tactical-2".
   */
  private static long revision;
  private static String token = "";

  private TacticalControlBridge() {}

  /**
   * Once the thread check passes, defaults are written first, so a failed or absent read still
   * leaves all three keys present and reporting nothing available.
   */
  public static void sample(Properties properties) {
    threadCheck();
    properties.setProperty("tactical.view", "false");
    properties.setProperty("tactical.autopilot.available", "false");
    properties.setProperty("tactical.autopilot.token", "");
    try {
      // Any reflective failure here is caught below and clears the snapshot, so the next refresh
      // issues a new token.
      refresh();
      if (current == null) return;
      properties.setProperty("tactical.view", "true");
      // The view can be reported while the token stays empty, for example when the player ship is
      // dead or its controls are locked.
      if (!current.canAutopilot) return;
      properties.setProperty("tactical.autopilot.available", "true");
      properties.setProperty("tactical.autopilot.token", token);
    } catch (Exception | LinkageError error) {
      invalidate();
    }
  }

  /**
   * Accepts only action "autopilot" with value "true" or "false". The refresh here keeps the token
   * only if the snapshot is unchanged since the caller sampled it, so a stale token fails.
   */
  public static void command(String suppliedToken, String action, String value) throws Exception {
    threadCheck();
    if (!"autopilot".equals(action) || (!"true".equals(value) && !"false".equals(value))) {
      throw new IllegalArgumentException("Unsupported tactical control");
    }
    refresh();
    if (current == null
        || !current.canAutopilot
        || suppliedToken == null
        || suppliedToken.isEmpty()
        || !token.equals(suppliedToken)) {
      throw new IllegalStateException("Tactical control changed");
    }
    boolean enable = Boolean.parseBoolean(value);
    Target target = current;
    // The snapshot is cleared before the toggle, so the token is spent even if the setter throws,
    // and the caller must sample again before another command.
    invalidate();
    // A request for the state already in effect returns without calling the game.
    if (target.autopilot == enable) return;
    api().setAutopilot(target, enable);
  }

  private static void threadCheck() {
    if (frameThread == null) frameThread = Thread.currentThread();
    if (frameThread != Thread.currentThread()) {
      throw new IllegalStateException("Tactical controls require the game thread");
    }
  }

  private static Access api() throws Exception {
    if (access == null) {
      access = new ReflectionAccess(Thread.currentThread().getContextClassLoader());
    }
    return access;
  }

  private static void refresh() throws Exception {
    Target target = api().read();
    // Target.same compares the objects by identity and also compares both flags. An autopilot
    // change made by any means therefore also yields a new token, while a null read with no
    // snapshot leaves the token empty.
    if (current == null || !current.same(target)) {
      token = target == null ? "" : "tactical-" + ++revision;
    }
    current = target;
  }

  private static void invalidate() {
    current = null;
    token = "";
  }

  static final class Target {
    final Object state;
    final Object engine;
    final Object ship;
    final boolean autopilot;
    final boolean canAutopilot;

    Target(Object state, Object engine, Object ship, boolean autopilot, boolean canAutopilot) {
      this.state = state;
      this.engine = engine;
      this.ship = ship;
      this.autopilot = autopilot;
      this.canAutopilot = canAutopilot;
    }

    /**
     * Reference equality on the state, engine and ship, so an equal but distinct object counts as
     * a change.
     */
    boolean same(Target other) {
      return other != null
          && state == other.state
          && engine == other.engine
          && ship == other.ship
          && autopilot == other.autopilot
          && canAutopilot == other.canAutopilot;
    }
  }

  interface Access {
    Target read() throws Exception;

    void setAutopilot(Target target, boolean enable) throws Exception;
  }

  /**
   * Resets the thread binding, the snapshot and the token but not revision, so token numbers keep
   * rising across replacements.
   */
  static void useAccessForTests(Access replacement) {
    access = replacement;
    frameThread = null;
    current = null;
    token = "";
  }

  /**
   * Resolves every game method and field once in the constructor, and read and setAutopilot then
   * only invoke them.
   */
  static final class ReflectionAccess implements Access {
    final Class<?> combatClass;
    final Method driver;
    final Method state;
    final Method globalState;
    final Method engine;
    final Method settings;
    final Method combatUi;
    final Method playerShip;
    final Method alive;
    final Method hulk;
    final Method locked;
    final Method station;
    final Method shuttle;
    final Method commandUi;
    final Method deployment;
    final Method dialog;
    final Method hud;
    final Method codex;
    final Method autopilot;
    final Method setAutopilot;
    final Method screen;
    final Field nextState;
    final Field controlledShip;

    ReflectionAccess(ClassLoader loader) throws ReflectiveOperationException {
      // Classes are loaded with initialize set to false, so these lookups run no static
      // initializers.
      Class<?> driverClass = Class.forName("com.fs.state.AppDriver", false, loader);
      Class<?> globalClass = Class.forName("com.fs.starfarer.api.Global", false, loader);
      Class<?> engineClass =
          Class.forName("com.fs.starfarer.api.combat.CombatEngineAPI", false, loader);
      Class<?> combatUiClass =
          Class.forName("com.fs.starfarer.api.combat.CombatUIAPI", false, loader);
      Class<?> shipClass = Class.forName("com.fs.starfarer.api.combat.ShipAPI", false, loader);
      Class<?> settingsClass = Class.forName("com.fs.starfarer.api.SettingsAPI", false, loader);
      combatClass = Class.forName("com.fs.starfarer.combat.CombatState", false, loader);
      driver = driverClass.getMethod("getInstance");
      state = driverClass.getMethod("getCurrentState");
      globalState = globalClass.getMethod("getCurrentState");
      engine = globalClass.getMethod("getCombatEngine");
      settings = globalClass.getMethod("getSettings");
      combatUi = engineClass.getMethod("getCombatUI");
      playerShip = engineClass.getMethod("getPlayerShip");
      alive = shipClass.getMethod("isAlive");
      hulk = shipClass.getMethod("isHulk");
      locked = shipClass.getMethod("controlsLocked");
      station = shipClass.getMethod("isStation");
      shuttle = shipClass.getMethod("isShuttlePod");
      commandUi = combatUiClass.getMethod("isShowingCommandUI");
      deployment = combatUiClass.getMethod("isShowingDeploymentDialog");
      dialog = engineClass.getMethod("isUIShowingDialog");
      hud = engineClass.getMethod("isUIShowingHUD");
      codex = settingsClass.getMethod("isShowingCodex");
      autopilot = combatUiClass.getMethod("isAutopilotOn");
      setAutopilot = combatClass.getMethod("setAutopilot", boolean.class);
      // The setter must be an instance method returning void, because it is invoked on the combat
      // state object and no result is used.
      if (setAutopilot.getReturnType() != void.class
          || Modifier.isStatic(setAutopilot.getModifiers())) {
        throw new NoSuchMethodException("Unsupported driving action");
      }
      screen = combatClass.getMethod("getScreenPanel");
      nextState = combatClass.getDeclaredField("nextState");
      if (nextState.getType() != String.class || Modifier.isStatic(nextState.getModifiers())) {
        throw new NoSuchFieldException("Unsupported combat transition");
      }
      // Both fields are read through Field.get, which needs access lifted when they are not
      // public.
      nextState.setAccessible(true);
      controlledShip = combatClass.getDeclaredField("playerShip");
      if (!shipClass.isAssignableFrom(controlledShip.getType())
          || Modifier.isStatic(controlledShip.getModifiers())) {
        throw new NoSuchFieldException("Unsupported controlled ship");
      }
      controlledShip.setAccessible(true);
    }

    @Override
    public Target read() throws Exception {
      // No Target is returned unless three things hold: the driver's current state is a combat
      // state object, the global state is an enum constant named COMBAT, and no transition is
      // queued in nextState.
      Object combatState = state.invoke(driver.invoke(null));
      Object gameState = globalState.invoke(null);
      if (!combatClass.isInstance(combatState)
          || !(gameState instanceof Enum<?>)
          || !"COMBAT".equals(((Enum<?>) gameState).name())
          || nextState.get(combatState) != null) return null;
      Object combatEngine = engine.invoke(null);
      Object gameSettings = settings.invoke(null);
      if (combatEngine == null || gameSettings == null || bool(codex, gameSettings)) return null;
      Object ui = combatUi.invoke(combatEngine);
      // The combat UI must be the combat state object itself, with the command UI and HUD showing
      // and neither the deployment dialog nor another dialog open.
      if (ui != combatState
          || !bool(commandUi, ui)
          || bool(deployment, ui)
          || bool(dialog, combatEngine)
          || !bool(hud, combatEngine)) return null;
      Object screenPanel = screen.invoke(combatState);
      if (screenPanel == null || SceneUiBridge.topModal(screenPanel) != null) return null;
      Object ship = playerShip.invoke(combatEngine);
      // The ship is controllable only when the engine's player ship is the same object held in the
      // state's playerShip field, and that ship is alive, not a hulk, not control-locked, not a
      // station and not a shuttle pod.
      boolean controllable =
          ship != null
              && controlledShip.get(combatState) == ship
              && bool(alive, ship)
              && !bool(hulk, ship)
              && !bool(locked, ship)
              && !bool(station, ship)
              && !bool(shuttle, ship);
      return new Target(combatState, combatEngine, ship, bool(autopilot, ui), controllable);
    }

    @Override
    public void setAutopilot(Target target, boolean enable) throws Exception {
      // Reading again just before acting means that any change since the refresh, including lost
      // controllability, throws instead of toggling.
      Target latest = read();
      if (latest == null || !latest.canAutopilot || !target.same(latest)) {
        throw new IllegalStateException("Player driving state changed");
      }
      setAutopilot.invoke(target.state, enable);
    }

    /**
     * A null result from the invoked method fails on unboxing with NullPointerException.
     */
    private static boolean bool(Method method, Object receiver) throws ReflectiveOperationException {
      return (Boolean) method.invoke(receiver);
    }
  }
}
