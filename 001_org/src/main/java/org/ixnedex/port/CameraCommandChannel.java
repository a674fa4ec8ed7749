/*
 * Holds the latest camera, free-look, pilot, auto-aim and target-hold commands under the object's
 * monitor and hands them to a DemandCommandWriter that writes them out as a properties file. Once
 * a mutator passes its closed check and any no-change check, it updates its fields, bumps seq and
 * calls scheduling.changed(). The writer's flush copies every field into a Properties object while
 * holding the lock, then writes the file outside it. activate clears the per-battle state and
 * bumps generation and the pilot and auto-aim epochs. Counters such as seq, watchNext,
 * cameraRecenter and freeLookGesture let a reader see each new event even when the other values
 * are the same as before.
 */
package org.ixnedex.port;

import java.io.File;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Latest-value writer for camera, pilot and aim commands. Producers only update the current
 * state; the demand writer flushes the whole state as a properties file whenever it changes.
 */
public final class CameraCommandChannel {
    private final File file;
    private final String session;
    private final DemandCommandWriter scheduling;
    private final ScheduledExecutorService writer;

    /**
     * Pan offsets accumulate from every pan call and return to zero only in activate; pan(3,-2)
     * twice gives x=6, y=-4.
     */
    private double x;
    private double y;
    private long zoom;
    private double zoomSmooth;
    private long watchNext;
    /**
     * Bumped on every accepted change, so it rises by one per event the reader should notice;
     * activate never resets it.
     */
    private long seq;
    private long generation;
    private boolean active;
    private boolean centered;
    private boolean freeLook;
    private double freeLookX;
    private double freeLookY;
    private String freeLookShipId = "";
    private String battleId = "";
    private boolean cameraAutoReturn = true;
    /**
     * Counts recenter calls and is set back to 0 by activate, while the epochs below keep rising
     * across activations.
     */
    private long cameraRecenter;
    /**
     * Counts look starts and switches of the looked-at ship, not every offset update.
     */
    private long freeLookGesture;
    private String pilotShipId = "";
    private double moveX;
    private double moveY;
    private double aimX;
    private double aimY;
    private long pilotSeq;
    /**
     * Bumped when a pilot update with an empty ship id is stored, and on every activate.
     */
    private long pilotEpoch;
    private boolean autoAim;
    private String autoAimShipId = "";
    private long autoAimEpoch;
    private boolean targetCursorHold;
    private boolean closed;

    public CameraCommandChannel(final File file, final String session) {
        this.file = file;
        this.session = session;
        // flush is handed to the writer as its callback, so it runs from the writer's side and
        // must take the lock itself.
        this.scheduling = new DemandCommandWriter("Mobile camera commands", this::flush);
        this.writer = scheduling.executor;
        // Signals a change at once, before any command arrives.
        scheduling.changed();
    }

    public synchronized void pan(final float forwardPixels, final float rightPixels) {
        if (closed) return;
        x += forwardPixels;
        y += rightPixels;
        seq++;
        scheduling.changed();
    }

    public synchronized void zoom(final int direction) {
        if (closed) return;
        // The direction is added as given with no clamping; zoom(1) then zoom(-1) leaves zoom at 0
        // but raises seq by two.
        zoom += direction;
        seq++;
        scheduling.changed();
    }

    // Accumulated smooth zoom delta; non-finite input is ignored.
    public synchronized void zoomSmooth(final double delta) {
        if (closed || !Double.isFinite(delta)) return;
        zoomSmooth += delta;
        seq++;
        scheduling.changed();
    }

    public synchronized void nextShip() {
        if (closed) return;
        watchNext++;
        seq++;
        scheduling.changed();
    }

    public synchronized void cameraCentered(final boolean value) {
        // Repeating the current value is a no-op, unlike pan and zoom, which always bump seq.
        if (closed || centered == value) return;
        centered = value;
        seq++;
        scheduling.changed();
    }

    // Malformed or inactive input collapses to the quiescent state. Without a ship id the look is
    // released; with auto-return disabled the last recipient and offsets are kept instead.
    public synchronized void freeLook(String shipId, boolean looking, double offsetX, double offsetY) {
        if (closed) return;
        if (!active || shipId == null || !Double.isFinite(offsetX) || !Double.isFinite(offsetY)) {
            looking = false;
            shipId = "";
            offsetX = 0.0;
            offsetY = 0.0;
        }
        if (shipId.isEmpty()) {
            looking = false;
            if (active && !cameraAutoReturn) {
                shipId = freeLookShipId;
                offsetX = freeLookX;
                offsetY = freeLookY;
            } else {
                offsetX = 0.0;
                offsetY = 0.0;
            }
        }
        // With auto-return on, any non-looking call clears the ship and offsets. With it off, an
        // empty-ship call while active keeps the last ship and offsets. For example, after ("s1",
        // true, 3.5, -0.5), a call ("", false, 0, 0) stores looking=false, ship s1 and offsets
        // 2.0, -0.5.
        if (!looking && cameraAutoReturn) {
            shipId = "";
            offsetX = 0.0;
            offsetY = 0.0;
        }
        // Counted before the equality check. A new gesture always differs from the stored state,
        // so it never hits the early return below.
        if (looking && (!freeLook || !freeLookShipId.equals(shipId))) freeLookGesture++;
        // Offsets are bounded to [-2,2].
        offsetX = Math.max(-2.0, Math.min(2.0, offsetX));
        offsetY = Math.max(-2.0, Math.min(2.0, offsetY));
        // An unchanged result after clamping stores nothing and does not bump seq.
        if (freeLook == looking && freeLookShipId.equals(shipId)
                && freeLookX == offsetX && freeLookY == offsetY) return;
        freeLook = looking;
        freeLookShipId = shipId;
        freeLookX = offsetX;
        freeLookY = offsetY;
        seq++;
        scheduling.changed();
    }


    public synchronized void cameraAutoReturn(final boolean value) {
        if (closed || cameraAutoReturn == value) return;
        cameraAutoReturn = value;
        // Any change of the auto-return mode also recenters, which clears free look and bumps
        // cameraRecenter.
        recenter();
    }

    public synchronized void recenter() {
        if (closed) return;
        // Always counted, even when free look is already clear, so a reader sees every request.
        cameraRecenter++;
        freeLook = false;
        freeLookShipId = "";
        freeLookY = 0.0;
        freeLookX = 0.0;
        seq++;
        scheduling.changed();
    }

    // Auto-aim is only kept for an active battle and a named ship; each change bumps the epoch.
    public synchronized void autoAim(String shipId, boolean value) {
        if (closed) return;
        if (!active || shipId == null || shipId.isEmpty()) {
            shipId = "";
            value = false;
        }
        // Turning auto-aim off drops the ship id, so ("s2", false) followed by ("s3", false) both
        // collapse to (false, "") and the second call is a no-op.
        if (!value) shipId = "";
        if (autoAim == value && autoAimShipId.equals(shipId)) return;
        autoAim = value;
        autoAimShipId = shipId;
        autoAimEpoch++;
        seq++;
        scheduling.changed();
    }

    public synchronized void targetCursorHold(final boolean value) {
        if (closed) return;
        // Hold can only be on while active, so a request outside a battle is stored as false.
        final boolean effective = active && value;
        if (targetCursorHold == effective) return;
        targetCursorHold = effective;
        seq++;
        scheduling.changed();
    }

    public synchronized void pilot(String shipId, double moveForward, double moveRight, double aimForward, double aimRight) {
        if (closed) return;
        if (!active || shipId == null
                || !Double.isFinite(moveForward) || !Double.isFinite(moveRight)
                || !Double.isFinite(aimForward) || !Double.isFinite(aimRight)) {
            shipId = "";
            moveForward = 0.0;
            moveRight = 0.0;
            aimForward = 0.0;
            aimRight = 0.0;
        }
        // Each axis is clamped to [-1,1]; a moveForward of 1.7 is stored as 1.0.
        moveForward = Math.max(-1.0, Math.min(1.0, moveForward));
        moveRight = Math.max(-1.0, Math.min(1.0, moveRight));
        aimForward = Math.max(-1.0, Math.min(1.0, aimForward));
        aimRight = Math.max(-1.0, Math.min(1.0, aimRight));
        if (shipId.equals(pilotShipId) && moveX == moveForward && moveY == moveRight && aimX == aimForward && aimY == aimRight) return;
        // Every stored update with an empty ship id bumps the epoch, including a release forced by
        // inactive or non-finite input.
        if (shipId.isEmpty()) pilotEpoch++;
        pilotShipId = shipId;
        moveX = moveForward;
        moveY = moveRight;
        aimX = aimForward;
        aimY = aimRight;
        pilotSeq++;
        seq++;
        scheduling.changed();
    }

    public synchronized void activate(final boolean value) {
        // Keeps the current battle id, so only the active flag is compared.
        activate(value, battleId);
    }

    public synchronized void activate(final boolean value, final String battle) {
        if (closed) return;
        // Changing only the battle id while staying active still counts as a change and resets
        // everything below.
        if (active == value && battleId.equals(battle)) return;
        battleId = battle;
        active = value;
        // centered and cameraAutoReturn are deliberately left untouched, and seq keeps counting
        // rather than restarting.
        generation++;
        x = 0;
        y = 0;
        zoom = 0;
        zoomSmooth = 0;
        watchNext = 0;
        seq++;
        pilotShipId = "";
        moveX = 0;
        moveY = 0;
        aimX = 0;
        aimY = 0;
        pilotSeq++;
        pilotEpoch++;
        autoAim = false;
        autoAimShipId = "";
        autoAimEpoch++;
        targetCursorHold = false;
        freeLook = false;
        freeLookX = 0.0;
        freeLookY = 0.0;
        freeLookShipId = "";
        cameraRecenter = 0;
        freeLookGesture = 0;
        scheduling.changed();
    }

    /**
     * Reports FAILED when the write fails; otherwise success carries the active flag read in the
     * same snapshot as the written values.
     */
    private DemandCommandWriter.Result flush() {
        final Properties p = new Properties();
        final boolean wasActive;
        synchronized (this) {
            final long now = System.currentTimeMillis();
            wasActive = active;
            // Snapshot under the lock; the file is written outside it.
            p.setProperty("version", "1");
            p.setProperty("session", session);
            p.setProperty("time", Long.toString(now));
            p.setProperty("battleId", battleId);
            p.setProperty("seq", Long.toString(seq));
            p.setProperty("generation", Long.toString(generation));
            p.setProperty("active", Boolean.toString(active));
            p.setProperty("x", Double.toString(x));
            p.setProperty("y", Double.toString(y));
            p.setProperty("zoom", Long.toString(zoom));
            p.setProperty("zoomSmooth", Double.toString(zoomSmooth));
            p.setProperty("watchNext", Long.toString(watchNext));
            p.setProperty("pilotShipId", pilotShipId);
            p.setProperty("pilotSeq", Long.toString(pilotSeq));
            p.setProperty("pilotEpoch", Long.toString(pilotEpoch));
            p.setProperty("moveX", Double.toString(moveX));
            p.setProperty("moveY", Double.toString(moveY));
            p.setProperty("aimX", Double.toString(aimX));
            p.setProperty("aimY", Double.toString(aimY));
            p.setProperty("autoAim", Boolean.toString(autoAim));
            p.setProperty("autoAimShipId", autoAimShipId);
            p.setProperty("autoAimEpoch", Long.toString(autoAimEpoch));
            p.setProperty("targetCursorHold", Boolean.toString(targetCursorHold));
            p.setProperty("cameraCentered", Boolean.toString(centered));
            p.setProperty("freeLook", Boolean.toString(freeLook));
            p.setProperty("freeLookShipId", freeLookShipId);
            p.setProperty("freeLookX", Double.toString(freeLookX));
            p.setProperty("freeLookY", Double.toString(freeLookY));
            p.setProperty("cameraAutoReturn", Boolean.toString(cameraAutoReturn));
            p.setProperty("cameraRecenter", Long.toString(cameraRecenter));
            p.setProperty("freeLookGesture", Long.toString(freeLookGesture));
        }
        // The write happens outside the lock, so mutators are not blocked by file I/O; later
        // changes go into a later flush.
        if (!DemandCommandWriter.write(file, p)) return DemandCommandWriter.Result.FAILED;
        return DemandCommandWriter.Result.success(wasActive);
    }

    public synchronized void close() {
        if (closed) return;
        // activate runs before closed is set, because activate returns early once closed. This way
        // the inactive, reset state is signalled before the writer is closed.
        activate(false);
        closed = true;
        scheduling.close();
    }

}
