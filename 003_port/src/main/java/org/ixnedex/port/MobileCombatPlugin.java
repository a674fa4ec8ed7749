/*
 * Drives the combat camera and the player ship from commands that a host process writes to a
 * properties file. A daemon reader thread reloads that file about 30 times a second and publishes
 * each parsed Command through a static volatile field. The game's frame thread reads that snapshot
 * in advance, which pans, zooms or follows the camera, and in processInputPreCoreControls, which
 * turns stick axes into ship commands and moves the mouse cursor to the aim point. Most command
 * counters are cumulative, so the plugin remembers the last values it applied and acts only on the
 * differences. It rebaselines whenever it backs off, so input that arrived while blocked is not
 * replayed later.
 */
package org.ixnedex.port;

import com.fs.starfarer.api.GameState;
import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.BaseEveryFrameCombatPlugin;
import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.ViewportAPI;
import com.fs.starfarer.api.input.InputEventAPI;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.util.vector.Vector2f;

public final class MobileCombatPlugin extends BaseEveryFrameCombatPlugin {
    private CombatEngineAPI engine;
    private String battleId;
    private boolean ownsCamera;
    private boolean initialized;
    /**
     * -1 marks "no generation seen yet" until init or advance records one.
     */
    private long generation = -1;
    private long lastSequence = -1;
    /**
     * Baseline of cumulative command values already applied; advance subtracts these from the
     * current command to get this frame's deltas.
     */
    private long lastZoom;
    private long lastWatch;
    private double lastX;
    private double lastY;
    private double lastZoomSmooth;
    /**
     * Ship the spectator camera follows while not piloting; null means free panning.
     */
    private ShipAPI watchedShip;
    /**
     * Side (0 or 1) of the last deployed player ship; canWatch only cycles through ships of this
     * side.
     */
    private int friendlyOwner;
    /**
     * Zoom bounds; these defaults are replaced by the game settings in init.
     */
    private float minimum = 0.5f;
    private float maximum = 2f;

    /**
     * Written only by the reader thread and read once per call into a local, so each frame works
     * on one consistent command.
     */
    private static volatile Command command;
    /**
     * Latest initialized instance, used by the static targetTap entry point.
     */
    private static MobileCombatPlugin current;
    private Thread frameThread;
    /**
     * Set by targetTap and consumed by the next processInputPreCoreControls, so a tap suppresses
     * stick aim for exactly one input pass.
     */
    private boolean targetTapFrame;
    private boolean aimedFromAuto;
    private double aimedDistance = 2000;
    private static boolean readerStarted;
    /**
     * Pilot and auto-aim input is ignored while the command's pilotSeq or autoAimEpoch is no
     * greater than these, within the same generation.
     */
    private long blockedPilotSeq = -1;
    private long blockedPilotGeneration = -1;
    private long blockedAutoAimEpoch = -1;
    private long blockedAutoAimGeneration = -1;
    private ShipAPI aimedShip;
    /**
     * Sticky free-look state: the anchor center and view size captured when a drag gesture starts,
     * and whether the camera has left the ship.
     */
    private ShipAPI freeCameraShip;
    private long freeCameraGeneration = -1;
    private long freeCameraRecenter = -1;
    private long freeCameraGesture = -1;
    private boolean freeCameraLocked;
    private float freeCameraX;
    private float freeCameraY;
    private float freeCameraWidth;
    private float freeCameraHeight;
    private double aimedX;
    private double aimedY;
    private long aimedGeneration = -1;
    private long aimedEpoch = -1;

    public void init(CombatEngineAPI combatEngine) {
        engine = combatEngine;
        frameThread = Thread.currentThread();
        current = this;
        // Battle id is the engine's identity hash in hex, so commands the host tagged for an
        // earlier engine instance are ignored.
        battleId = Integer.toHexString(System.identityHashCode(engine));
        minimum = Global.getSettings().getFloat("minCombatZoom");
        maximum = Global.getSettings().getFloat("maxCombatZoom");
        startReader();
        // If the host already has a command for this battle, adopt its counters as the baseline so
        // their accumulated values are not applied as one big jump.
        if (command != null && battleId.equals(command.battleId)) baseline(command);
        System.err.println("[port] Mobile combat viewport plugin initialized");
    }

    // Polls the camera command file written by the host and keeps the latest valid command.
    private static synchronized void startReader() {
        // The static guard makes this one reader per process across all battles.
        if (readerStarted) return;
        String path = System.getProperty("ixnedex.port.camera");
        String session = System.getProperty("ixnedex.port.session");
        // Without both properties no reader starts, command stays null and advance always takes
        // the release path.
        if (path == null || session == null) return;
        readerStarted = true;
        Thread reader = new Thread(() -> {
            File file = new File(path);
            for (;;) {
                try {
                    Properties values = new Properties();
                    try (FileInputStream stream = new FileInputStream(file)) {
                        values.load(stream);
                    }
                    // A missing file, bad number or missing key throws and is swallowed, so the
                    // previous command stays in effect.
                    if ("1".equals(values.getProperty("version")) && session.equals(values.getProperty("session"))) command = new Command(values);
                } catch (Exception ignored) {}
                try {
                    Thread.sleep(33);
                } catch (InterruptedException ignored) {
                    return;
                }
            }
        }, "Mobile camera reader");
        // Daemon thread, so the polling loop does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public void advance(float amount, List<InputEventAPI> events) {
        if (engine == null) return;
        ViewportAPI view = engine.getViewport();
        Command values = command;
        ShipAPI player = engine.getPlayerShip();
        CombatUIAPI ui = engine.getCombatUI();
        boolean piloting = isDeployed(player);
        // Owners other than 0 and 1 leave the previous side in place.
        if (piloting && (player.getOwner() == 0 || player.getOwner() == 1)) friendlyOwner = player.getOwner();
        boolean hazard = engine.isUIShowingDialog() || !engine.isUIShowingHUD() || ui == null || ui.isShowingCommandUI() || ui.isShowingDeploymentDialog();
        // A command older than 3000 ms in wall-clock time, or stamped that far ahead, counts as
        // stale, as does any dialog, hidden HUD, command UI or deployment screen.
        if (values == null || !battleId.equals(values.battleId) || !values.active || Math.abs(System.currentTimeMillis() - values.time) > 3000 || hazard) {
            // Backing off records the current pilot and auto-aim counters as consumed, hands back
            // the camera and rebaselines, so nothing queued during the pause fires afterwards.
            blockPilot(values);
            blockAutoAim(values);
            release(view);
            if (values != null && battleId.equals(values.battleId)) baseline(values);
            return;
        }
        // True only when the player ship is deployed and the UI manualPilot is off.
        boolean manualPilot = piloting && !ui.isAutopilotOn();
        if (!manualPilot) {
            blockPilot(values);
            blockAutoAim(values);
        } else if (engine.isPaused()) blockPilot(values);
        // While piloting the camera follows the player, so any spectator watch target is dropped,
        // as is one that can no longer be watched.
        if (manualPilot || watchedShip != null && !canWatch(watchedShip)) watchedShip = null;
        // A new generation zeroes the baseline, so the first deltas equal the full values; for
        // example, x = 120 in the new generation yields dx = 120.
        if (!initialized || values.generation != generation) {
            generation = values.generation;
            lastSequence = -1;
            lastX = lastY = 0;
            lastZoom = 0;
            lastZoomSmooth = 0;
            lastWatch = 0;
            initialized = true;
        }
        // Non-fresh frames (same seq) produce zero deltas, so one command is never applied twice.
        boolean fresh = values.seq != lastSequence;
        double dx = fresh ? values.x - lastX : 0;
        double dy = fresh ? values.y - lastY : 0;
        long dz = fresh ? values.zoom - lastZoom : 0;
        double dsz = fresh ? values.zoomSmooth - lastZoomSmooth : 0;
        boolean zoom = dz != 0 || dsz != 0;
        // With no new input and nothing to follow, the camera is left untouched.
        if (!fresh && !manualPilot && watchedShip == null) return;
        if (!ownsCamera) {
            // If something else already holds external control of the viewport, the plugin does
            // not take it and only rebaselines, discarding those deltas.
            if (view.isExternalControl()) {
                baseline(values);
                return;
            }
            view.setExternalControl(true);
            ownsCamera = true;
        }
        float visibleWidth = view.getVisibleWidth();
        float visibleHeight = view.getVisibleHeight();
        Vector2f center = view.getCenter();
        float centerX = center.x;
        float centerY = center.y;
        float zoomModel = view.getViewMult();
        if (!manualPilot) {
            // watchNext counts presses; going from 3 to 5 steps two ships forward in the cycle.
            long watchDelta = fresh ? values.watchNext - lastWatch : 0;
            if (watchDelta > 0) cycleWatch(watchDelta, player);
            // Any pan stops following the watched ship.
            if (dx != 0 || dy != 0) watchedShip = null;
            centerX = CameraMath.centerX(centerX, dx, visibleWidth);
            centerY = CameraMath.centerY(centerY, dy, visibleHeight);
        }
        // The stepped zoom is applied before the smooth one, and both are clamped to the settings
        // bounds; the visible size scales by the resulting ratio, so going from a view mult of 1
        // to 1.25 widens the view by 25 percent.
        if (zoom) {
            zoomModel = CameraMath.zoom(zoomModel, dz, minimum, maximum);
            zoomModel = CameraMath.zoomLog(zoomModel, dsz, minimum, maximum);
            float ratio = zoomModel / view.getViewMult();
            visibleWidth *= ratio;
            visibleHeight *= ratio;
        }
        ShipAPI watched = manualPilot ? player : watchedShip;
        // Sticky free-look resets whenever the piloted ship, generation or recenter counter
        // changes, when piloting stops, or in auto-return mode.
        if (freeCameraShip != player || freeCameraGeneration != values.generation || freeCameraRecenter != values.cameraRecenter || !manualPilot || values.cameraAutoReturn) {
            freeCameraLocked = false;
            freeCameraGesture = -1;
            freeCameraShip = player;
            freeCameraGeneration = values.generation;
            freeCameraRecenter = values.cameraRecenter;
        }
        boolean ownedWatch = false;
        if (watched != null) {
            Vector2f watchPoint = watched.getLocation();
            centerX = watchPoint.x;
            // While piloting and not centered, the vertical center comes from pilotCenterY rather
            // than the ship's own position.
            centerY = manualPilot && !values.centered ? CameraMath.pilotCenterY(watchPoint.y, visibleHeight) : watchPoint.y;
            // Free-look offsets apply only when the host's freeLookShipId matches the current
            // player ship's identity hex.
            ownedWatch = manualPilot && Integer.toHexString(System.identityHashCode(player)).equals(values.freeLookShipId);
            // In auto-return mode the offset is taken from the ship every frame, so the camera
            // returns to the ship as soon as the offsets drop to zero.
            if (ownedWatch && values.cameraAutoReturn && values.freeLook) {
                centerX = CameraMath.centerX(centerX, values.freeLookX, visibleWidth);
                centerY = CameraMath.centerY(centerY, values.freeLookY, visibleHeight);
            } else if (manualPilot && !values.cameraAutoReturn) {
                if (ownedWatch && values.freeLookGesture > 0) {
                    // A new gesture id captures the anchor: the current view center if already
                    // locked, so a second drag continues from where the camera sits, otherwise the
                    // ship-follow center. The size is captured too, so offsets scale by the view
                    // at gesture start.
                    if (freeCameraGesture != values.freeLookGesture) {
                        freeCameraX = freeCameraLocked ? center.x : centerX;
                        freeCameraY = freeCameraLocked ? center.y : centerY;
                        freeCameraWidth = visibleWidth;
                        freeCameraHeight = visibleHeight;
                        freeCameraGesture = values.freeLookGesture;
                    }
                    // Locking waits for a nonzero offset, so a touch that never drags keeps
                    // following the ship.
                    if (values.freeLookX != 0 || values.freeLookY != 0) freeCameraLocked = true;
                }
                if (freeCameraLocked) {
                    // Once locked the camera stays at the anchor; without ownership the offset is
                    // zero.
                    centerX = CameraMath.centerX(freeCameraX, ownedWatch ? values.freeLookX : 0, freeCameraWidth);
                    centerY = CameraMath.centerY(freeCameraY, ownedWatch ? values.freeLookY : 0, freeCameraHeight);
                }
            }
        }
        // Non-finite results skip the viewport update, but baseline still runs, so the bad delta
        // is not retried.
        if (Float.isFinite(centerX) && Float.isFinite(centerY) && Float.isFinite(visibleWidth) && Float.isFinite(visibleHeight)) {
            // When zooming, the whole rectangle is set so center and size change together;
            // otherwise only the center moves.
            if (zoom) {
                view.setViewMult(zoomModel);
                view.set(centerX - visibleWidth * 0.5f, centerY - visibleHeight * 0.5f, visibleWidth, visibleHeight);
            } else {
                view.setCenter(new Vector2f(centerX, centerY));
            }
        }
        // Marks this command as applied, so the next frame's deltas are relative to it.
        baseline(values);
    }

    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
        if (engine == null) return;
        // The tap flag is read and cleared first, so it affects only this pass.
        boolean tapped = targetTapFrame;
        targetTapFrame = false;
        Command values = command;
        ShipAPI player = engine.getPlayerShip();
        CombatUIAPI ui = engine.getCombatUI();
        // Same staleness and UI gating as advance, plus game state, codex, window focus, locked
        // controls and autopilot.
        if (values == null || !battleId.equals(values.battleId) || !values.active || Math.abs(System.currentTimeMillis() - values.time) > 3000 ||
                Global.getCurrentState() != GameState.COMBAT || Global.getSettings().isShowingCodex() || !Display.isCreated() || !Display.isActive() ||
                !isDeployed(player) || player.controlsLocked() || ui == null || ui.isAutopilotOn() || engine.isUIShowingDialog() ||
                !engine.isUIShowingHUD() || ui.isShowingCommandUI() || ui.isShowingDeploymentDialog()) {
            blockPilot(values);
            blockAutoAim(values);
            return;
        }
        if (engine.isPaused()) {
            blockPilot(values);
            return;
        }
        // The auto-aim point is discarded each pass and recomputed below, whereas stick aim
        // persists until a new epoch.
        if (aimedFromAuto) {
            aimedShip = null;
            aimedFromAuto = false;
        }
        // Stick aim is allowed only when no tap happened and the target cursor is not held, so the
        // cursor the host placed is not overwritten.
        applyPilot(values, player, amount, !tapped && !values.targetCursorHold);
        if (tapped || values.targetCursorHold) {
            aimedShip = null;
            return;
        }
        applyAutoAim(values, player, amount);
        // The cursor moves only if this pass produced an aim for the current ship.
        if (aimedShip != player || !Mouse.isCreated() || !Display.isCreated()) return;
        // Move the hardware cursor to the aim point so the game's mouse aiming follows it.
        ViewportAPI view = engine.getViewport();
        Vector2f origin = player.getLocation();
        float startX = view.convertWorldXtoScreenX(origin.x);
        float startY = view.convertWorldYtoScreenY(origin.y);
        // The aim point lies aimedDistance along the unit direction: 2000 units for stick aim, the
        // target's distance for auto-aim.
        float targetX = view.convertWorldXtoScreenX(origin.x + (float) (aimedX * aimedDistance));
        float targetY = view.convertWorldYtoScreenY(origin.y + (float) (aimedY * aimedDistance));
        int[] position = PilotMath.aimCursor(startX, startY, targetX - startX, targetY - startY, Global.getSettings().getScreenWidth(), Global.getSettings().getScreenHeight(),
                Display.getWidth(), Display.getHeight());
        // A null result from aimCursor leaves the cursor where it is.
        if (position != null) {
            try {
                Mouse.setCursorPosition(position[0], position[1]);
            } catch (IllegalStateException invalidContext) {
                // If LWJGL rejects the call, the aim is dropped for this pass.
                aimedShip = null;
            }
        }
    }

    /**
     * Clears any aim and records pilotSeq; for example, blocking at pilotSeq 7 means input resumes
     * only when the host sends 8 in the same generation.
     */
    private void blockPilot(Command values) {
        aimedShip = null;
        aimedFromAuto = false;
        if (values != null && battleId.equals(values.battleId)) {
            blockedPilotGeneration = values.generation;
            blockedPilotSeq = values.pilotSeq;
        }
    }

    /**
     * Same scheme as blockPilot, keyed on autoAimEpoch and leaving the aim untouched.
     */
    private void blockAutoAim(Command values) {
        if (values != null && battleId.equals(values.battleId)) {
            blockedAutoAimGeneration = values.generation;
            blockedAutoAimEpoch = values.autoAimEpoch;
        }
    }

    private void applyPilot(Command values, ShipAPI player, float amount, boolean aimAllowed) {
        // A new generation or pilot epoch forgets the stored aim direction.
        if (values.generation != aimedGeneration || values.pilotEpoch != aimedEpoch) {
            aimedShip = null;
            aimedGeneration = values.generation;
            aimedEpoch = values.pilotEpoch;
        }
        // Commands meant for a different ship, for example after the player switches ships, are
        // blocked instead of being applied to this one.
        if (!Integer.toHexString(System.identityHashCode(player)).equals(values.pilotShipId)) {
            blockPilot(values);
            return;
        }
        if (blockedPilotGeneration == values.generation && values.pilotSeq <= blockedPilotSeq) return;
        if (values.moveX != 0 || values.moveY != 0) {
            double[] movement = PilotMath.movement(values.moveX, values.moveY, player.getFacing());
            // A dead zone of 0.16 on each component of the facing-relative movement; thrust and
            // strafe are chosen independently.
            if (movement[0] > 0.16) player.giveCommand(ShipCommand.ACCELERATE, null, 0);
            else if (movement[0] < -0.16) player.giveCommand(ShipCommand.ACCELERATE_BACKWARDS, null, 0);
            if (movement[1] > 0.16) player.giveCommand(ShipCommand.STRAFE_LEFT, null, 0);
            else if (movement[1] < -0.16) player.giveCommand(ShipCommand.STRAFE_RIGHT, null, 0);
        }
        if (aimAllowed && (values.aimX != 0 || values.aimY != 0)) {
            int direction = PilotMath.turn(values.aimX, values.aimY, player.getFacing(), player.getAngularVelocity(), player.getTurnAcceleration(), player.getTurnDeceleration(), amount);
            // turn returns only a sign; positive turns left, negative turns right, zero holds.
            if (direction != 0) player.giveCommand(direction > 0 ? ShipCommand.TURN_LEFT : ShipCommand.TURN_RIGHT, null, 0);
            double length = Math.hypot(values.aimX, values.aimY);
            // Only a deflection longer than 0.15 replaces the stored direction; a light touch
            // still turns the ship but keeps the previous aim.
            if (length > 0.15) {
                aimedShip = player;
                aimedX = values.aimX / length;
                // The stick's y grows downward, matching the -yUp that applyAutoAim passes to
                // turn, while aimedY is stored with world y up.
                aimedY = -values.aimY / length;
                aimedDistance = 2000;
            }
        }
        if (aimAllowed && aimedShip == player) {
            // The ship's mouse target vector is modified in place to sit 2000 units along the aim.
            Vector2f target = player.getMouseTarget();
            Vector2f origin = player.getLocation();
            if (target != null) {
                target.x = origin.x + (float) (aimedX * 2000);
                target.y = origin.y + (float) (aimedY * 2000);
            }
        }
    }

    private void applyAutoAim(Command values, ShipAPI player, float amount) {
        if (!values.autoAim || !Integer.toHexString(System.identityHashCode(player)).equals(values.autoAimShipId)) return;
        // Any stick aim overrides auto-aim for this pass.
        if (values.aimX != 0 || values.aimY != 0) return;
        if (blockedAutoAimGeneration == values.generation && values.autoAimEpoch <= blockedAutoAimEpoch) return;
        ShipAPI target = player.getShipTarget();
        if (!validEnemy(player, target)) return;
        Vector2f shipV = player.getLocation();
        Vector2f targetV = target.getLocation();
        if (shipV == null || targetV == null) return;
        double x = (double) targetV.x - shipV.x;
        double yUp = (double) targetV.y - shipV.y;
        double distance = Math.hypot(x, yUp);
        // Distances under 1 are skipped, so the division below never uses a near-zero length.
        if (!Double.isFinite(distance) || distance < 1) return;
        int direction = PilotMath.turn(x / distance, -yUp / distance, player.getFacing(), player.getAngularVelocity(), player.getTurnAcceleration(), player.getTurnDeceleration(), amount);
        if (direction != 0) player.giveCommand(direction > 0 ? ShipCommand.TURN_LEFT : ShipCommand.TURN_RIGHT, null, 0);
        aimedShip = player;
        aimedX = x / distance;
        aimedY = yUp / distance;
        aimedDistance = distance;
        // Flags this aim for discarding at the start of the next pass.
        aimedFromAuto = true;
        Vector2f point = player.getMouseTarget();
        if (point != null) {
            point.x = targetV.x;
            point.y = targetV.y;
        }
    }

    /**
     * Only sides 0 and 1 count; the target must be on the opposite side (1 - owner) and known to
     * the player's side.
     */
    private boolean validEnemy(ShipAPI player, ShipAPI target) {
        return target != null && target != player && isDeployed(target) && target.isTargetable() &&
                (player.getOwner() == 0 || player.getOwner() == 1) && target.getOwner() == 1 - player.getOwner() && engine.isAwareOf(player.getOwner(), target);
    }

    /**
     * Called on the frame thread with normalized coordinates in [0, 1]; returns true only when an
     * enemy lies under the point and the tap was forwarded.
     */
    public static boolean targetTap(String battle, String ship, float nx, float ny) throws ReflectiveOperationException {
        MobileCombatPlugin plugin = current;
        if (plugin == null || Thread.currentThread() != plugin.frameThread || Global.getCombatEngine() != plugin.engine ||
                Global.getCurrentState() != GameState.COMBAT || Global.getSettings().isShowingCodex() || !plugin.battleId.equals(battle) ||
                !Float.isFinite(nx) || !Float.isFinite(ny) || nx < 0 || nx > 1 || ny < 0 || ny > 1) return false;
        CombatEngineAPI engine = plugin.engine;
        ShipAPI player = engine.getPlayerShip();
        CombatUIAPI ui = engine.getCombatUI();
        if (!plugin.isDeployed(player) || player.controlsLocked() || !Integer.toHexString(System.identityHashCode(player)).equals(ship) ||
                ui == null || ui.isAutopilotOn() || engine.isUIShowingDialog() || !engine.isUIShowingHUD() ||
                ui.isShowingCommandUI() || ui.isShowingDeploymentDialog() || !Mouse.isCreated() || !Display.isCreated() || !Display.isActive()) return false;
        int width = Display.getWidth();
        int height = Display.getHeight();
        // Displays narrower or shorter than 2 pixels are refused, since coordinates are scaled by
        // width - 1 and height - 1.
        if (width < 2 || height < 2) return false;
        // Normalized tap coordinates have their origin at the top; the display's is at the bottom.
        int deviceX = Math.max(0, Math.min(width - 1, Math.round(nx * (width - 1))));
        int deviceY = Math.max(0, Math.min(height - 1, Math.round((1 - ny) * (height - 1))));
        // Converts device pixels into the game's screen units, which can differ from display
        // pixels.
        float screenX = deviceX * Global.getSettings().getScreenWidth() / width;
        float screenY = deviceY * Global.getSettings().getScreenHeight() / height;
        ViewportAPI view = engine.getViewport();
        Vector2f world = new Vector2f(view.convertScreenXToWorldX(screenX), view.convertScreenYToWorldY(screenY));
        if (!Float.isFinite(world.x) || !Float.isFinite(world.y)) return false;
        if (!plugin.validEnemy(player, NativeTargetPicker.pick(player, world))) return false;
        if (!RuntimeTargetKey.tap(deviceX, deviceY)) return false;
        // Makes the next input pass skip stick aim and auto-aim, so the tap's cursor position is
        // kept.
        plugin.targetTapFrame = true;
        return true;
    }

    /**
     * Immutable snapshot of one command file. The required keys time, seq, generation, zoom, x and
     * y have no defaults, so a partial or malformed file throws and never replaces the previous
     * command.
     */
    private static final class Command {
        final long time;
        final long seq;
        final long generation;
        final long zoom;
        final long watchNext;
        final double x;
        final double y;
        final double zoomSmooth;
        final boolean active;
        final boolean autoAim;
        final boolean targetCursorHold;
        final boolean centered;
        final boolean freeLook;
        final boolean cameraAutoReturn;
        final long cameraRecenter;
        final long freeLookGesture;
        final String freeLookShipId;
        final double freeLookX;
        final double freeLookY;
        final String battleId;
        final String pilotShipId;
        final String autoAimShipId;
        final long autoAimEpoch;
        final long pilotSeq;
        final long pilotEpoch;
        final double moveX;
        final double moveY;
        final double aimX;
        final double aimY;

        Command(Properties values) {
            time = Long.parseLong(values.getProperty("time"));
            seq = Long.parseLong(values.getProperty("seq"));
            generation = Long.parseLong(values.getProperty("generation"));
            zoom = Long.parseLong(values.getProperty("zoom"));
            watchNext = Long.parseLong(values.getProperty("watchNext", "0"));
            x = Double.parseDouble(values.getProperty("x"));
            y = Double.parseDouble(values.getProperty("y"));
            zoomSmooth = Double.parseDouble(values.getProperty("zoomSmooth", "0"));
            if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(zoomSmooth)) throw new IllegalArgumentException("Camera delta");
            // active accepts only the exact string "true", while the parseBoolean fields below
            // ignore case.
            active = "true".equals(values.getProperty("active"));
            battleId = values.getProperty("battleId", "");
            pilotShipId = values.getProperty("pilotShipId", "");
            pilotSeq = Long.parseLong(values.getProperty("pilotSeq", "0"));
            pilotEpoch = Long.parseLong(values.getProperty("pilotEpoch", "0"));
            moveX = axis(values, "moveX");
            moveY = axis(values, "moveY");
            aimX = axis(values, "aimX");
            aimY = axis(values, "aimY");
            autoAim = "true".equals(values.getProperty("autoAim"));
            autoAimShipId = values.getProperty("autoAimShipId", "");
            autoAimEpoch = Long.parseLong(values.getProperty("autoAimEpoch", "0"));
            targetCursorHold = "true".equals(values.getProperty("targetCursorHold"));
            centered = Boolean.parseBoolean(values.getProperty("cameraCentered", "false"));
            freeLook = Boolean.parseBoolean(values.getProperty("freeLook", "false"));
            freeLookShipId = values.getProperty("freeLookShipId", "");
            freeLookX = lookAxis(values, "freeLookX");
            freeLookY = lookAxis(values, "freeLookY");
            // Auto-return defaults to on when the key is absent.
            cameraAutoReturn = Boolean.parseBoolean(values.getProperty("cameraAutoReturn", "true"));
            cameraRecenter = Long.parseLong(values.getProperty("cameraRecenter", "0"));
            freeLookGesture = Long.parseLong(values.getProperty("freeLookGesture", "0"));
        }

        /**
         * Free-look offsets may reach ±2; values outside that range, or non-finite ones, reject
         * the whole command.
         */
        private static double lookAxis(Properties values, String name) {
            double value = Double.parseDouble(values.getProperty(name, "0"));
            if (!Double.isFinite(value) || Math.abs(value) > 2) throw new IllegalArgumentException("Camera axis");
            return value;
        }

        /**
         * Pilot stick axes are limited to ±1.
         */
        private static double axis(Properties values, String name) {
            double value = Double.parseDouble(values.getProperty(name, "0"));
            if (!Double.isFinite(value) || Math.abs(value) > 1) throw new IllegalArgumentException("Pilot axis");
            return value;
        }
    }

    private boolean isDeployed(ShipAPI ship) {
        return ship != null && ship.isAlive() && !ship.isHulk() && engine.isEntityInPlay(ship);
    }

    private boolean canWatch(ShipAPI ship) {
        return isDeployed(ship) && !ship.isFighter() && ship.getOwner() == friendlyOwner;
    }

    /**
     * Rebuilds the list of watchable ships in engine order on each call, so ships that died since
     * the last call drop out.
     */
    private void cycleWatch(long count, ShipAPI fallback) {
        List<ShipAPI> cycle = new ArrayList<>();
        for (ShipAPI ship : engine.getShips()) if (canWatch(ship)) cycle.add(ship);
        if (cycle.isEmpty()) {
            watchedShip = null;
            return;
        }
        // If the source is not in the list, start stays -1 and one step lands on the first ship.
        ShipAPI source = watchedShip != null ? watchedShip : fallback;
        int start = -1;
        for (int i = 0; i < cycle.size(); i++) {
            if (cycle.get(i) == source) {
                start = i;
                break;
            }
        }
        // Steps count ships forward with wrap-around; with 4 ships, a source at index 2 and count
        // 3, (2 + 1 + 2 % 4) % 4 gives index 1.
        watchedShip = cycle.get((int) ((start + 1 + (count - 1) % cycle.size()) % cycle.size()));
    }

    /**
     * Records the command's cumulative values as already applied, so only later changes produce
     * deltas.
     */
    private void baseline(Command values) {
        initialized = true;
        generation = values.generation;
        lastSequence = values.seq;
        lastX = values.x;
        lastY = values.y;
        lastZoom = values.zoom;
        lastZoomSmooth = values.zoomSmooth;
        lastWatch = values.watchNext;
    }

    private void release(ViewportAPI view) {
        // Hands control back only if this plugin took it, so another controller's hold is left
        // alone.
        if (!ownsCamera) return;
        view.setExternalControl(false);
        ownsCamera = false;
    }
}
