package org.ixnedex.port;

/**
 * Single-pointer drag source: reports the drag offset from the press point, normalized by the
 * view size, once it exceeds the slop. Two quick taps request a recenter.
 */
public final class CameraDragState {
    public interface Output {
        void move(boolean active, double offsetX, double offsetY);
        void center();
    }

    private final Output output;
    private final float slop;
    private int pointer = -1;
    private float startX;
    private float startY;
    private float dx;
    private float dy;
    private float width;
    private float height;
    private boolean dragged;
    // Press time of the current contact and release time of the last tap (-1 when none).
    private long down;
    private long lastTap = -1L;

    public CameraDragState(final Output output, final float slop) {
        this.output = output;
        // The slop is at least one pixel.
        this.slop = Math.max(1f, slop);
    }

    public boolean down(final int pointerId, final float x, final float y, final long time,
                        final float width, final float height) {
        // Only one pointer is tracked. A second press is refused while one is down.
        if (pointer >= 0) return false;
        pointer = pointerId;
        startX = x;
        startY = y;
        dx = 0f;
        dy = 0f;
        dragged = false;
        down = time;
        // Sizes are floored at 1 so the normalizing divisions never divide by zero.
        this.width = Math.max(1f, width);
        this.height = Math.max(1f, height);
        output.move(true, 0, 0);
        return true;
    }

    public void move(final int pointerId, final float x, final float y) {
        if (pointerId != pointer) return;
        final float totalX = x - startX;
        final float totalY = y - startY;
        // dragged is sticky. For example, with a slop of 8, a move to (6,6) has length 8.49 and
        // starts the drag. Moving back inside the slop does not stop it.
        dragged |= Math.hypot(totalX, totalY) > slop;
        // Below the slop nothing moves; once crossed, the whole delta is reported.
        dx = dragged ? totalX : 0f;
        dy = dragged ? totalY : 0f;
        output.move(true, dx / width, dy / height);
    }

    public void up(final int pointerId, final long time) {
        if (pointerId != pointer) return;
        pointer = -1;
        output.move(false, dx / width, dy / height);
        // A tap is an undragged contact of at most 280 ms. A release timed before its press breaks
        // the tap chain.
        if (dragged || time < down || time - down > 280L) {
            lastTap = -1L;
            return;
        }
        // The two releases must be at most 360 ms apart. A third tap starts a new chain.
        if (lastTap >= 0L && time - lastTap <= 360L) {
            lastTap = -1L;
            output.center();
        } else {
            lastTap = time;
        }
    }

    public void cancel() {
        if (pointer >= 0) {
            // A cancel still releases the drag.
            pointer = -1;
            output.move(false, dx / width, dy / height);
        }
        lastTap = -1L;
    }

    public boolean active() { return pointer >= 0; }
    public int pointer() { return pointer; }
}
