/*
 * Turns activations of custom buttons into key down and up calls on a Sink, with a Scheduler for
 * timing. Toggle buttons keep their codes in latched between activations. Other buttons run one at
 * a time through a single Pulse: it presses, releases after 80 ms, then after a 16 ms gap starts
 * the next queued stroke. release, cancelPulses and releaseAll tear this state down, and every
 * scheduled callback checks the pulse's live flag, so work left over after a stop does nothing.
 */
package org.ixnedex.port;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Owns all key state for user-defined buttons. Normal buttons send a short
 * press/release pulse, queued while another pulse runs; toggles keep their
 * keys down until activated again or released.
 */
public final class CustomButtonInput {
    public interface Sink { void key(int code, boolean down); }

    public interface Scheduler {
        void later(Runnable work, long delayMs);
        void cancel(Runnable work);
    }

    private final Sink sink;
    private final Scheduler clock;
    /**
     * Maps each toggle id to the codes pressed when it latched; those stored codes, not the
     * button's current ones, are released later.
     */
    private final Map<String, int[]> latched = new HashMap<>();
    /**
     * Holds at most 32 waiting strokes; activate drops any stroke beyond that.
     */
    private final ArrayDeque<Stroke> queued = new ArrayDeque<>();
    private Pulse pulse;

    public CustomButtonInput(Sink sink, Scheduler clock) {
        this.sink = sink;
        this.clock = clock;
    }

    public boolean held(String id) {
        return latched.containsKey(id);
    }

    public void activate(CustomButtonSpec button) {
        if (button.toggle) {
            int[] codes = latched.remove(button.id);
            // remove then put flips the state: an id absent before is now present and pressed,
            // while an id present before is gone and its stored codes are released.
            if (codes == null) latched.put(button.id, codes = button.keyCodes());
            if (latched.containsKey(button.id)) press(codes); else release(codes);
        } else if (pulse == null) {
            pulse = new Pulse(new Stroke(button));
            pulse.start();
        } else if (queued.size() < 32) {
            queued.add(new Stroke(button));
        }
    }

    /**
     * Drops everything tied to id: its latch, its queued strokes and its running pulse. If that
     * pulse stopped while others wait, the next starts after 16 ms through a task stored on the
     * new Pulse, so a later stop can cancel it.
     */
    public void release(String id) {
        int[] codes = latched.remove(id);
        if (codes != null) release(codes);
        queued.removeIf(pending -> pending.id.equals(id));
        if (pulse != null && pulse.stroke.id.equals(id)) {
            stopPulse();
            if (!queued.isEmpty()) {
                Stroke next = queued.remove();
                pulse = new Pulse(next);
                pulse.task = pulse::start;
                clock.later(pulse.task, 16);
            }
        }
    }

    /**
     * Counts how many latched toggles hold each code; latched Ctrl+C and Ctrl+V give Ctrl 2, C 1
     * and V 1. Pulse keys are not counted.
     */
    public Map<Integer, Integer> heldReferences() {
        HashMap<Integer, Integer> references = new HashMap<>();
        for (int[] codes : latched.values()) {
            for (int code : codes) references.put(code, references.containsKey(code)
                    ? 1 + references.get(code) : 1);
        }
        return references;
    }

    /** Stops the current pulse, releasing its keys if down; latched toggles and queued strokes stay. */
    private void stopPulse() {
        if (pulse == null) return;
        pulse.live = false;
        if (pulse.task != null) clock.cancel(pulse.task);
        if (pulse.down) release(pulse.stroke.codes);
        pulse.down = false;
        pulse = null;
    }

    public void cancelPulses() {
        queued.clear();
        stopPulse();
    }

    private void press(int[] codes) {
        for (int code : codes) sink.key(code, true);
    }

    private void release(int[] codes) {
        // Reverses press order, so the main key goes up before the modifiers that keyCodes lists
        // first.
        for (int i = codes.length - 1; i >= 0; i--) sink.key(codes[i], false);
    }

    /** Releases every latched and pulsing key, non-modifiers before modifiers. */
    public void releaseAll() {
        // A code held by several entries gets one up call per entry.
        ArrayList<Integer> codes = new ArrayList<>();
        for (int[] entry : latched.values()) {
            for (int code : entry) {
                codes.add(code);
            }
        }
        latched.clear();

        if (pulse != null) {
            pulse.live = false;
            if (pulse.task != null) clock.cancel(pulse.task);
            if (pulse.down) {
                for (int code : pulse.stroke.codes) {
                    codes.add(code);
                }
            }
            pulse.down = false;
        }
        queued.clear();
        pulse = null;

        for (Integer code : codes) {
            if (!CustomButtonSpec.modifier(code)) {
                sink.key(code, false);
            }
        }
        for (Integer code : codes) {
            if (CustomButtonSpec.modifier(code)) {
                sink.key(code, false);
            }
        }
    }

    private static final class Stroke {
        final String id;
        final int[] codes;
        Stroke(CustomButtonSpec button) {
            id = button.id;
            codes = button.keyCodes();
        }
    }

    private final class Pulse {
        Stroke stroke;
        boolean down;
        boolean live = true;
        Runnable task;
        Pulse(Stroke stroke) {
            this.stroke = stroke;
        }
        /**
         * A chain runs press at 0 ms, release at 80 and the next press at 96. The same Pulse is
         * reused with its stroke swapped, and task always holds the pending callback so stopPulse
         * can cancel it.
         */
        void start() {
            if (!live) return;
            down = true;
            press(stroke.codes);
            task = () -> {
                if (!live) return;
                down = false;
                release(stroke.codes);
                if (queued.isEmpty()) {
                    pulse = null;
                    live = false;
                    return;
                }
                task = () -> {
                    if (!live) return;
                    // The queue is checked again because release(id) may have emptied it during
                    // the gap.
                    if (queued.isEmpty()) {
                        live = false;
                        pulse = null;
                        return;
                    }
                    stroke = queued.remove();
                    start();
                };
                clock.later(task, 16);
            };
            clock.later(task, 80);
        }
    }
}
