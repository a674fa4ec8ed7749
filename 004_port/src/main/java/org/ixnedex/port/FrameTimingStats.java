/*
 * Collects frame-to-frame intervals in a fixed-size ring and turns them into rate and latency
 * figures. frame() takes one nanosecond timestamp per frame, keeps gaps of up to five seconds and
 * counts longer ones separately. take() copies and clears the window and long-gap counters under
 * the lock, then sorts and summarizes outside it. heartbeat() reports the last timestamp and the
 * lifetime frame count, and take() leaves both untouched.
 */
package org.ixnedex.port;

import java.util.Arrays;

public final class FrameTimingStats {
    public static final class Snapshot {
        public final int samples;
        public final double swapsPerSecond, p95Millis, maxMillis;
        public final int excludedLongGaps;
        public final double maxLongGapMillis;
        Snapshot(int n, double hz, double p95, double max, int excluded, double maxExcluded) {
            samples = n; swapsPerSecond = hz; p95Millis = p95; maxMillis = max;
            excludedLongGaps = excluded; maxLongGapMillis = maxExcluded;
        }
    }

    private final long[] intervals;
    private long previous, totalFrames, maxGap;
    private int cursor, count, longGaps;

    public FrameTimingStats(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        intervals = new long[capacity];
    }

    public synchronized void frame(long nanos) {
        long delta = nanos - previous;
        // A zero previous marks the first call, so no interval exists yet. Timestamps that do not
        // increase are dropped, and a gap of exactly 5 s still counts as an interval.
        if (previous != 0L && delta > 0L && delta <= 5_000_000_000L) {
            intervals[cursor] = delta;
            cursor = (cursor + 1) % intervals.length;
            if (count < intervals.length) count++;
        } else if (previous != 0L && delta > 5_000_000_000L) {
            longGaps++;
            maxGap = Math.max(maxGap, delta);
        }
        previous = nanos;
        totalFrames++;
    }

    public synchronized long[] heartbeat() { return new long[] { previous, totalFrames }; }

    public Snapshot take() {
        long[] values;
        int excluded;
        long excludedMax;
        synchronized (this) {
            // Until the ring wraps, cursor equals count, so the first count slots hold every
            // sample. Once it is full, count equals the length and the whole array is copied.
            values = Arrays.copyOf(intervals, count);
            cursor = 0; count = 0;
            excluded = longGaps; excludedMax = maxGap;
            longGaps = 0; maxGap = 0L;
        }
        Arrays.sort(values);
        long total = 0L;
        for (long value : values) total += value;
        if (values.length == 0) return new Snapshot(0, 0.0, 0.0, 0.0, excluded, excludedMax / 1e6);
        // This is a nearest-rank 95th percentile: for 20 samples, ceil(19) - 1 gives index 18, the
        // 19th smallest.
        long p95 = values[(int) Math.ceil(values.length * 0.95) - 1];
        // The rate is samples over summed time: 60 intervals totalling 1e9 ns give 60 per second.
        return new Snapshot(values.length, values.length * 1_000_000_000.0 / total,
                p95 / 1e6, values[values.length - 1] / 1e6, excluded, excludedMax / 1e6);
    }
}
