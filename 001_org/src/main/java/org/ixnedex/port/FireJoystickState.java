/*
 * Tracks a single fire-stick pointer in coordinates where the travel circle has radius 1, clamps
 * movement to that disc, and reports the pressed state and a unit aim direction to a Listener.
 * begin reports pressed with zero aim, move reports only when the aim changes, and release reports
 * unpressed once.
 */
package org.ixnedex.port;

public final class FireJoystickState {
    public static final int NO_POINTER = -1;
    /**
     * Hysteresis: aiming starts at distance 0.22 and stops only at 0.14 or below, so a stick held
     * at 0.18 keeps whichever state it already had.
     */
    public static final double PRESS_THRESHOLD = 0.22;
    public static final double RELEASE_THRESHOLD = 0.14;

    @FunctionalInterface
    public interface Listener {
        void change(boolean pressed, double aimX, double aimY);
    }

    private final Listener listener;
    private int pointerId = NO_POINTER;
    private double originX;
    private double originY;
    private double x;
    private double y;
    private double aimX;
    private double aimY;
    private boolean aiming;

    public FireJoystickState(Listener listener) {
        if (listener == null) throw new NullPointerException("listener");
        this.listener = listener;
    }

    /** 只记录一个 pointer；已有 pointer 时返回 false。 */
    public boolean begin(int pointer, double originX, double originY) {
        if (pointerId != NO_POINTER || pointer < 0 || !finite(originX, originY)) return false;
        pointerId = pointer;
        this.originX = originX;
        this.originY = originY;
        x = y = aimX = aimY = 0.0;
        aiming = false;
        listener.change(true, 0.0, 0.0);
        // This is false only if the listener released the state during the callback above.
        return pointerId == pointer;
    }

    /** 忽略非目标 pointer；坐标非有限要求立即 release 并保持释放态。 */
    public void move(int pointer, double nextX, double nextY) {
        if (pointerId == NO_POINTER || pointerId != pointer) return;
        double rawX = nextX - originX;
        double rawY = nextY - originY;
        // Finite endpoints can still give an infinite difference, e.g. 1e308 minus -1e308.
        if (!finite(nextX, nextY) || !finite(rawX, rawY)) {
            release();
            return;
        }
        double infinityNorm = Math.max(Math.abs(rawX), Math.abs(rawY));
        // The square-norm step brings huge values into range first, and then the disc step clamps.
        // For example, (3, 4) becomes (0.75, 1) and then (0.6, 0.8).
        if (infinityNorm > 1.0) {
            rawX /= infinityNorm;
            rawY /= infinityNorm;
        }
        double euclidNorm = Math.hypot(rawX, rawY);
        if (euclidNorm > 1.0) {
            rawX /= euclidNorm;
            rawY /= euclidNorm;
        }
        x = rawX;
        y = rawY;
        double distance = Math.hypot(rawX, rawY);
        aiming = aiming ? distance > RELEASE_THRESHOLD : distance >= PRESS_THRESHOLD;
        double normalizedX = aiming ? rawX / distance : 0.0;
        double normalizedY = aiming ? rawY / distance : 0.0;
        // Below the threshold the aim is (0, 0), so leaving the aiming state reports a zero
        // direction once.
        if (aimX != normalizedX || aimY != normalizedY) {
            aimX = normalizedX;
            aimY = normalizedY;
            listener.change(true, aimX, aimY);
        }
    }

    public void end(int pointer) { if (pointerId == pointer) release(); }

    public void release() {
        boolean wasPressed = isActive();
        pointerId = NO_POINTER;
        x = y = aimX = aimY = originX = originY = 0.0;
        aiming = false;
        if (wasPressed) listener.change(false, 0.0, 0.0);
    }

    public boolean isActive() { return pointerId != NO_POINTER; }

    public int getPointerId() { return pointerId; }

    public double getX() { return x; }

    public double getY() { return y; }

    private static boolean finite(double first, double second) {
        return Double.isFinite(first) && Double.isFinite(second);
    }
}
