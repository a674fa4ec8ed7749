package org.ixnedex.port;

/** Stall state for input while the app is active. */
final class AnalysisHealth {
    static final long STALL_MS = 30_000;
    static final long REPEAT_MS = 60_000;

    private long foregroundSince = -1;
    private long nextReport;
    private boolean stalled;

    /** Returns 1 when a stall is detected or repeats after REPEAT_MS, 2 on recovery, otherwise 0. */
    int sample(boolean active, long now, long lastInput) {
        if (!active) {
            reset();
            return 0;
        }
        // Idle time counts from the later of the foreground start and the last input, so input
        // from before the app became active is ignored.
        if (foregroundSince < 0) foregroundSince = now;
        long idle = now - Math.max(foregroundSince, lastInput);
        // Negative idle, from a clock step or an input time ahead of now, resets the state.
        if (idle < 0) {
            reset();
            return 0;
        }
        if (idle >= STALL_MS) {
            // Reports once when idle reaches 30 s, then again at most every 60 s while still
            // stalled, e.g. at idle 30 s and 90 s.
            if (!stalled || now >= nextReport) {
                stalled = true;
                nextReport = now + REPEAT_MS;
                return 1;
            }
            return 0;
        }
        if (stalled) {
            stalled = false;
            return 2;
        }
        return 0;
    }

    void reset() {
        foregroundSince = -1;
        nextReport = 0;
        stalled = false;
    }
}
