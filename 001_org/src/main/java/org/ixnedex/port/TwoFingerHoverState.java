package org.ixnedex.port;

/**
 * Two short, still touches form a pure hover gesture.  The state owns no input plumbing: callers
 * supply position samples and button edges.
 */
public final class TwoFingerHoverState {
    /**
     * JOIN_MS limits the gap between the two downs. TAP_MS limits the time from the first down to
     * the last up.
     */
    public static final long JOIN_MS = 180L, TAP_MS = 320L;

    public interface Hover { void at(float x, float y); }

    private final Hover output;
    private final float slop;

    private int first = -1, second = -1;
    private float x, y, secondX, secondY;
    private long started;
    private boolean candidate, firstUp, secondUp, hovering;

    public TwoFingerHoverState(Hover output, float movementSlop) {
        this.output = output;
        this.slop = Math.max(1f, movementSlop);
    }

    public boolean hovering() { return hovering; }

    /**
     * Only the reported flag is cleared; any candidate in progress continues.
     */
    public void clearHover() { hovering = false; }

    public void begin(int id, float pointX, float pointY, long timeMillis) {
        // Any earlier provisional gesture is discarded.
        cancel();
        first = id;
        x = pointX;
        y = pointY;
        started = timeMillis;
        candidate = true;
    }

    public void join(int id, float pointX, float pointY, long timeMillis, boolean mayCoexist) {
        // Also rejected if the first finger already lifted or the clock ran backwards.
        if (first < 0 || id == first || second >= 0 || firstUp || !mayCoexist
                || timeMillis < started || timeMillis - started > JOIN_MS) {
            // A late, duplicate or ineligible second finger ends the candidate.
            candidate = false;
            return;
        }
        second = id;
        secondX = pointX;
        secondY = pointY;
    }

    public void position(int id, float pointX, float pointY) {
        if (!candidate) return;
        // A non-finite sample ends the candidate; a finite one ends it only after crossing slop.
        if (!Float.isFinite(pointX) || !Float.isFinite(pointY)) { candidate = false; return; }
        // Each finger's slop is measured from its own down point.
        if (id == first && Math.hypot(pointX - x, pointY - y) > slop) candidate = false;
        if (id == second && Math.hypot(pointX - secondX, pointY - secondY) > slop) candidate = false;
    }

    public void up(int id, boolean last, long timeMillis) {
        if (id == first) firstUp = true;
        else if (id == second) secondUp = true;
        else candidate = false;
        if (!last) return;

        // Example: first down at 1000, second at 1150, last up at 1300 commits. A last up at 1330
        // exceeds TAP_MS and does not.
        boolean commit = candidate && second >= 0 && firstUp && secondUp
                && timeMillis >= started && timeMillis - started <= TAP_MS;
        // The hover lands at the first finger's down point. It is set after cancel() because
        // cancel() clears hovering.
        float hoverX = x, hoverY = y;
        cancel();
        if (commit) { hovering = true; output.at(hoverX, hoverY); }
    }

    public void cancel() {
        first = second = -1;
        firstUp = secondUp = candidate = false;
        hovering = false;
    }
}
