/*
 * Polls combat state through reflection on a daemon thread and publishes it, merged with the
 * latest UI snapshot, as a properties file. start() runs once and needs both the state path and
 * the session system properties. run() samples every 200 ms through Api and falls back to the
 * defaults from unknown() when reflection fails. It writes only when the content changed or a
 * second has passed, by renaming a sibling temporary file over the target. Failures go to stderr
 * at most once per process.
 */
package org.ixnedex.port;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Publishes conservative Java-side combat state to a properties file. */
public final class GameStateMonitor {
    private static boolean started, failureLogged;
    private GameStateMonitor() {}

    public static synchronized void start() {
        if (started) return;
        // The flag is set before the property checks, so a call made without the properties
        // configured still turns every later call into a no-op.
        started = true;
        String path = System.getProperty("ixnedex.port.state");
        String session = System.getProperty("ixnedex.port.session");
        if (path == null || path.trim().isEmpty() || session == null || session.isEmpty()) return;
        final Path file;
        try { file = Paths.get(path).toAbsolutePath(); }
        catch (RuntimeException e) { reportFailure(); return; }
        // The caller's context loader is captured because the game classes are resolved through it
        // on the monitor thread.
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        Thread monitor = new Thread(() -> run(file, session, loader), "port-state-monitor");
        monitor.setDaemon(true);
        monitor.start();
    }

    private static void run(Path file, String session, ClassLoader loader) {
        Api api = null;
        Properties last = null;
        long lastWrite = 0L;
        while (!Thread.currentThread().isInterrupted()) {
            Properties content;
            try {
                // If the Api constructor throws, api stays null and the lookup is retried on the
                // next pass; once built, it is reused.
                if (api == null) api = new Api(loader);
                content = api.sample();
            } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
                // Any reflective failure, including a null Boolean unboxed inside sample(),
                // publishes the defaults instead of partial data.
                content = unknown(); reportFailure();
            }
            content.setProperty("version", "1");
            // UI keys are merged after version, and session is set last so it always holds the
            // configured value.
            GameUiBridge.sample(content);
            content.setProperty("session", session);
            long nano = System.nanoTime();
            long now = System.currentTimeMillis();
            // The file is rewritten when the content differs or one second has passed since the
            // last successful write, so its time value also serves as a heartbeat.
            if (!sameContent(content, last, now) || nano - lastWrite >= 1_000_000_000L) {
                Properties fileContent = new Properties();
                fileContent.putAll(content);
                // time goes only into the written copy, so last never holds it and it cannot make
                // every comparison differ.
                fileContent.setProperty("time", Long.toString(System.currentTimeMillis()));
                try {
                    publish(file, fileContent);
                    // These are updated only after a successful publish, so a failed write is
                    // retried on the next pass.
                    last = content; lastWrite = nano;
                } catch (Exception e) { reportFailure(); }
            }
            try { Thread.sleep(200L); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        }
    }

    /** Compares everything except ui.time; an expired UI frame is not an unchanged one. */
    static boolean sameContent(Properties current, Properties previous, long now) {
        // If one side has a fresh ui.time and the other has a missing, stale or unparseable one,
        // the contents count as changed.
        if (previous == null || freshUi(current, now) != freshUi(previous, now)) return false;
        int anchors = current.containsKey("ui.time") ? 1 : 0;
        int previousAnchors = previous.containsKey("ui.time") ? 1 : 0;
        // Sizes are compared without ui.time: 12 keys including it and 11 keys without it both
        // reduce to 11.
        if (current.size() - anchors != previous.size() - previousAnchors) return false;
        for (Map.Entry<Object, Object> entry : current.entrySet()) {
            if (!"ui.time".equals(entry.getKey())
                    && !entry.getValue().equals(previous.get(entry.getKey())))
                return false;
        }
        return true;
    }

    private static boolean freshUi(Properties properties, long now) {
        try {
            long time = Long.parseLong(properties.getProperty("ui.time", "0"));
            // Fresh means positive and within three seconds before or after now. A missing key
            // parses as 0 and is never fresh.
            return time > 0L && time >= now - 3_000L && time <= now + 3_000L;
        } catch (NumberFormatException e) { return false; }
    }

    private static void publish(Path file, Properties content) throws Exception {
        // The temporary file sits beside the target, so the rename stays within one directory.
        Path temp = file.resolveSibling(file.getFileName().toString() + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp)) {
            content.store(out, "Ixnedex port UI state v1");
        }
        // Readers see either the previous file or the new one, whole. Where an atomic move is
        // unsupported, this throws and run() reports a failure.
        Files.move(temp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private static Properties unknown() {
        Properties p = new Properties();
        // These are the conservative defaults: state unknown, no combat and no pilot, interface
        // shown, no armed groups and selected group -1.
        p.setProperty("known", "false"); p.setProperty("combat", "false");
        p.setProperty("battleId", ""); p.setProperty("pilot", "false");
        p.setProperty("pilotShipId", ""); p.setProperty("autopilot", "false");
        p.setProperty("interface", "true"); p.setProperty("tactical", "false");
        p.setProperty("weaponMask", "0"); p.setProperty("selectedGroup", "-1");
        return p;
    }

    private static synchronized void reportFailure() {
        // Only the first failure is printed; nothing here clears the flag.
        if (failureLogged) return;
        failureLogged = true;
        System.err.println("[port] UI state unavailable; automatic control switching is disabled until a fresh valid snapshot.");
    }

    private static final class Api {
        final Method currentState, combatEngine, playerShip, combatUi, autopilot;
        final Method showingDialog, showingHud, commandUi, deployment, alive, hulk;
        final Method weaponGroups, selectedGroup, weapons;
        Api(ClassLoader loader) throws ReflectiveOperationException {
            // Classes are loaded without initialization through the captured loader. Each Method
            // is looked up once and reused by every sample().
            Class<?> g = Class.forName("com.fs.starfarer.api.Global", false, loader);
            Class<?> e = Class.forName("com.fs.starfarer.api.combat.CombatEngineAPI", false, loader);
            Class<?> u = Class.forName("com.fs.starfarer.api.combat.CombatUIAPI", false, loader);
            Class<?> s = Class.forName("com.fs.starfarer.api.combat.ShipAPI", false, loader);
            Class<?> w = Class.forName("com.fs.starfarer.api.combat.WeaponGroupAPI", false, loader);
            currentState = g.getMethod("getCurrentState");
            combatEngine = g.getMethod("getCombatEngine");
            playerShip = e.getMethod("getPlayerShip");
            combatUi = e.getMethod("getCombatUI");
            autopilot = u.getMethod("isAutopilotOn");
            showingDialog = e.getMethod("isUIShowingDialog");
            showingHud = e.getMethod("isUIShowingHUD");
            commandUi = u.getMethod("isShowingCommandUI");
            deployment = u.getMethod("isShowingDeploymentDialog");
            alive = s.getMethod("isAlive");
            hulk = s.getMethod("isHulk");
            weaponGroups = s.getMethod("getWeaponGroupsCopy");
            selectedGroup = s.getMethod("getSelectedGroupAPI");
            weapons = w.getMethod("getWeaponsCopy");
        }

        Properties sample() throws ReflectiveOperationException {
            Properties p = unknown();
            Object state = currentState.invoke(null);
            // Anything other than an enum leaves the defaults with known=false.
            if (!(state instanceof Enum)) return p;
            boolean combat = "COMBAT".equals(((Enum<?>) state).name());
            p.setProperty("known", "true"); p.setProperty("combat", Boolean.toString(combat));
            if (!combat) return p;
            Object engine = combatEngine.invoke(null);
            // A null engine or UI during combat discards the partial result and returns the
            // defaults.
            if (engine == null) return unknown();
            // Identity hash codes in hex tell engine and ship instances apart between samples;
            // they are not stable across runs.
            p.setProperty("battleId", Integer.toHexString(System.identityHashCode(engine)));
            Object ui = combatUi.invoke(engine);
            if (ui == null) return unknown();
            Object ship = playerShip.invoke(engine);
            // Only a live ship that is not a hulk counts as piloted.
            boolean pilot = ship != null && readBoolean(alive, ship) && !readBoolean(hulk, ship);
            p.setProperty("pilot", Boolean.toString(pilot));
            if (pilot) p.setProperty("pilotShipId", Integer.toHexString(System.identityHashCode(ship)));
            p.setProperty("autopilot", Boolean.toString(readBoolean(autopilot, ui)));
            boolean command = readBoolean(commandUi, ui);
            // The view is clear when no deployment dialog or engine dialog is showing and the HUD
            // is shown. interface is true when the command UI is up or the view is not clear;
            // tactical is true only when the command UI is up and the view is clear.
            boolean clear = !readBoolean(deployment, ui)
                    && !readBoolean(showingDialog, engine) && readBoolean(showingHud, engine);
            p.setProperty("interface", Boolean.toString(command || !clear));
            p.setProperty("tactical", Boolean.toString(command && clear));
            if (pilot) {
                @SuppressWarnings("unchecked") List<Object> groups = (List<Object>) weaponGroups.invoke(ship);
                Object selected = selectedGroup.invoke(ship);
                int mask = 0, active = -1;
                // Only the first seven groups are mapped. Bit g is set when group g has weapons,
                // and the selected group is matched by identity: groups 0 and 2 armed, with group
                // 2 selected, give mask 5 and selectedGroup 2.
                for (int g = 0; g < Math.min(7, groups.size()); g++) {
                    Object group = groups.get(g);
                    if (group == null) continue;
                    if (!readList(weapons, group).isEmpty()) mask |= 1 << g;
                    if (group == selected) active = g;
                }
                p.setProperty("weaponMask", Integer.toString(mask));
                p.setProperty("selectedGroup", Integer.toString(active));
            }
            // Re-reading the state, engine and ship catches a change during sampling. Any mismatch
            // returns the defaults rather than mixing two states.
            if (currentState.invoke(null) != state || combatEngine.invoke(null) != engine
                    || playerShip.invoke(engine) != ship) return unknown();
            return p;
        }

        private static boolean readBoolean(Method method, Object target) throws ReflectiveOperationException {
            // A null result unboxes into a NullPointerException, which run() treats as a failed
            // sample.
            return (Boolean) method.invoke(target);
        }

        @SuppressWarnings("unchecked")
        private static List<Object> readList(Method method, Object target) throws ReflectiveOperationException {
            return (List<Object>) method.invoke(target);
        }
    }
}
