/*
 * Connects an externally written command file to the game's UI bridges and keeps a periodic
 * snapshot of UI state for other threads. start() launches a daemon thread that polls the file
 * every 33 ms and swaps in each new Properties object. tick(), called from the game loop,
 * dispatches new queued commands by type and turns absolute gesture and scroll totals into deltas.
 * It also rebuilds, at most every 100 ms, the snapshot that sample() and analysisContext() copy,
 * reporting the consumed sequence as ui.ack. Each tick is bracketed by TargetLockBridge polling.
 */
package org.ixnedex.port;

import java.nio.file.Paths;
import java.util.Properties;

/** Reads queued UI commands from a properties file, applies them on tick and samples UI state. */
public final class GameUiBridge {
    private static volatile boolean enabled;
    /**
     * Both maps are replaced whole rather than changed in place, so readers on other threads
     * always see a complete set.
     */
    private static volatile Properties commands = new Properties(), snapshot = new Properties();
    /**
     * This is the last queue object dispatched, compared by identity so that one poll result is
     * dispatched once.
     */
    private static Properties processedQueue;
    /**
     * ack is the highest command sequence consumed. lastSample is the time of the last snapshot,
     * and 0 forces a new one.
     */
    private static long ack, lastSample;
    /**
     * This stops tick() from re-entering itself through a nested call.
     */
    private static boolean inside;
    /**
     * These hold the token, generation and last absolute totals of the current gesture and scroll,
     * which turn totals into deltas.
     */
    private static String gestureToken = "";
    private static long gestureGeneration = -1L;
    private static double gestureZoom, gestureScroll;
    private static String scrollToken = "", scrollTarget = "";
    private static long scrollGeneration = -1L;
    private static double scrollX, scrollY;

    public static synchronized void start() {
        if (enabled) return;
        String path = System.getProperty("ixnedex.port.ui");
        String session = System.getProperty("ixnedex.port.session");
        // Without both properties nothing starts and tick() stays a no-op.
        if (path == null || session == null) return;
        enabled = true;
        Thread readerThread = new Thread(() -> {
            final PropertiesFileSnapshotReader reader;
            // If the reader cannot be built, the thread ends while enabled stays true. commands
            // then stays empty and every tick sees a stale queue.
            try { reader = new PropertiesFileSnapshotReader(Paths.get(path), session); }
            catch (RuntimeException e) { return; }
            while (true) {
                Properties polled = reader.poll(System.nanoTime());
                // A null poll keeps the previous queue.
                if (polled != null) commands = polled;
                try { Thread.sleep(33L); } catch (InterruptedException e) { return; }
            }
        }, "Mobile UI reader");
        readerThread.setDaemon(true);
        readerThread.start();
    }

    public static void tick() {
        if (!enabled || inside) return;
        inside = true;
        try {
            TargetLockBridge.beginPoll();
            long now = System.currentTimeMillis();
            Properties queue = commands;
            // The queue counts only when it is marked active and its time lies within three
            // seconds of now.
            boolean fresh = "true".equals(queue.getProperty("active"))
                    && Math.abs(now - number(queue, "time")) <= 3_000L;
            if (queue != processedQueue) {
                processedQueue = queue;
                if (fresh) {
                    // The entry count is clamped to 0..32; a missing or unparseable count reads as
                    // 0.
                    int count = (int) Math.min(32L, Math.max(0L, number(queue, "count")));
                    for (int i = 0; i < count; i++) {
                        String prefix = "q." + i + ".";
                        long sequence = number(queue, prefix + "seq");
                        // ack advances before the age check and the dispatch, so stale, unknown or
                        // failing entries are consumed and never retried. A lower sequence that
                        // follows a higher one is skipped.
                        if (sequence <= ack) continue;
                        ack = sequence;
                        if (Math.abs(now - number(queue, prefix + "time")) > 3_000L) continue;
                        try {
                            String type = queue.getProperty(prefix + "type", "");
                            String token = queue.getProperty(prefix + "token", "");
                            String action = queue.getProperty(prefix + "action", "");
                            if (type.equals("scene")) {
                                SceneUiBridge.command(token, action);
                            } else if (type.equals("map")) {
                                MapActionBridge.command(token, action, queue.getProperty(prefix + "value", ""));
                            } else if (type.equals("speed")) {
                                SceneSpeedBridge.command(token, action);
                            } else if (type.equals("tactical")) {
                                TacticalControlBridge.command(token, action, queue.getProperty(prefix + "value", ""));
                            } else if (type.equals("target")) {
                                TargetLockBridge.command(token, action, queue.getProperty(prefix + "value", ""));
                            } else if (type.equals("navigation")) {
                                NavigationBridge.command(token, action);
                            } else if (type.equals("cargo")) {
                                CargoSplitBridge.command(token, action, queue.getProperty(prefix + "value", ""));
                            } else if (type.equals("text")) {
                                TextInputBridge.command(token, queue.getProperty(prefix + "value", ""),
                                        "submit".equals(action));
                            }
                        } catch (Exception | LinkageError ignored) {
                        }
                        // This forces a new snapshot on this tick, so ui.ack reports the command
                        // promptly.
                        lastSample = 0L;
                    }
                }
            }
            // Gesture and scroll run on every tick, even for a queue already dispatched, because
            // they track running totals rather than queued entries.
            try { continuousGesture(queue, fresh); }
            catch (Exception | LinkageError ignored) { }
            try { continuousScroll(queue, fresh); }
            catch (Exception | LinkageError ignored) { }
            try { SceneSpeedBridge.tick(); }
            catch (Exception | LinkageError ignored) { }
            // Each bridge samples in isolation: one that fails writes its own fallback key, and
            // the rest still report.
            if (now - lastSample >= 100L) {
                Properties p = new Properties();
                try { SceneUiBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("scene", "OTHER"); }
                try { SceneSpeedBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("speed.available", "false"); }
                try { TacticalControlBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("tactical.autopilot.available", "false"); }
                try { TextInputBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("text.active", "false"); }
                try { SceneGestureBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("gesture.mode", "INTERFACE"); }
                try { MapActionBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("map.available", "false"); }
                try { NavigationBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("nav.available", "false"); }
                try { CargoSplitBridge.sample(p); }
                catch (Exception | LinkageError e) { p.setProperty("cargo.available", "false"); }
                p.setProperty("ui.time", Long.toString(now));
                p.setProperty("ui.ack", Long.toString(ack));
                // The snapshot is published as one new object, so sample() never sees a half-built
                // one.
                snapshot = p; lastSample = now;
            }
            try { TargetLockBridge.flush(); }
            catch (Exception | LinkageError ignored) { }
        } catch (Exception | LinkageError ignored) {
        } finally {
            // endPoll runs even after a failure, matching the beginPoll at the start.
            try { TargetLockBridge.endPoll(); } catch (Exception | LinkageError ignored) { }
            inside = false;
        }
    }

    public static void sample(Properties destination) { destination.putAll(snapshot); }

    /** Copies the scene identity keys from the latest snapshot. */
    static void analysisContext(Properties destination) {
        Properties current = snapshot;
        // Missing keys are written as empty strings, so the destination always holds all four.
        for (String key : new String[] { "scene", "speed.available", "speed.paused", "ui.time" })
            destination.setProperty(key, current.getProperty(key, ""));
    }

    private static void continuousGesture(Properties queue, boolean fresh) throws Exception {
        String token = queue.getProperty("gesture.token", "");
        long generation = number(queue, "gesture.generation");
        double zoom = Double.parseDouble(queue.getProperty("gesture.zoom", "0"));
        double scroll = Double.parseDouble(queue.getProperty("gesture.scroll", "0"));
        if (!Double.isFinite(zoom) || !Double.isFinite(scroll)) return;
        // A new token or generation makes the totals start again from zero.
        if (!token.equals(gestureToken) || generation != gestureGeneration) {
            gestureZoom = 0.0; gestureScroll = 0.0;
        }
        double zoomDelta = zoom - gestureZoom;
        double scrollDelta = scroll - gestureScroll;
        // The baseline updates even when the queue is stale, so motion during that time is dropped
        // rather than replayed later. With the same token, totals of 0.5 and then 0.8 send zoom
        // deltas of 0.5 and then 0.3, and an unchanged queue sends nothing.
        gestureToken = token; gestureGeneration = generation;
        gestureZoom = zoom; gestureScroll = scroll;
        if (!fresh || token.isEmpty()) return;
        if (zoomDelta != 0.0) {
            try { SceneGestureBridge.command(token, "zoom", Double.toString(zoomDelta)); }
            catch (RuntimeException | LinkageError ignored) { }
        }
        if (scrollDelta != 0.0) {
            // Scroll passes its delta and the gesture position as one comma-separated value.
            // Exceptions here go up to tick(), which ignores them.
            SceneGestureBridge.command(token, "scroll", Double.toString(scrollDelta)
                    + "," + queue.getProperty("gesture.x", "0")
                    + "," + queue.getProperty("gesture.y", "0"));
        }
    }

    private static long number(Properties p, String key) {
        // Missing or unparseable values read as 0.
        try { return Long.parseLong(p.getProperty(key, "0")); }
        catch (NumberFormatException e) { return 0L; }
    }

    private static void continuousScroll(Properties queue, boolean fresh) {
        String token = queue.getProperty("scroll.token", "");
        String target = queue.getProperty("scroll.target", "");
        long generation = number(queue, "scroll.generation");
        // An unparseable value throws before any state changes, leaving the previous baseline in
        // place.
        double dx = Double.parseDouble(queue.getProperty("scroll.dx", "0"));
        double dy = Double.parseDouble(queue.getProperty("scroll.dy", "0"));
        if (!Double.isFinite(dx) || !Double.isFinite(dy)) return;
        // Changing the token, target or generation resets the totals, and the deltas then work as
        // in continuousGesture.
        if (!token.equals(scrollToken) || !target.equals(scrollTarget) || generation != scrollGeneration) {
            scrollX = 0.0; scrollY = 0.0;
        }
        double deltaX = dx - scrollX;
        double deltaY = dy - scrollY;
        scrollToken = token; scrollTarget = target; scrollGeneration = generation;
        scrollX = dx; scrollY = dy;
        if (!fresh || token.isEmpty() || target.isEmpty() || (deltaX == 0.0 && deltaY == 0.0)) return;
        // Only a fresh queue with a token, a target and a nonzero delta moves anything; the
        // position comes from the gesture keys.
        UniversalScrollBridge.command(token, target, deltaX, deltaY,
                Float.parseFloat(queue.getProperty("gesture.x", "0")),
                Float.parseFloat(queue.getProperty("gesture.y", "0")));
    }
}
