package org.ixnedex.port;

public final class CameraMath {

    private CameraMath() {
    }

    public static float centerX(float centerX, double delta, float visibleWidth) {
        // X subtracts the offset, a fraction of the visible width, while centerY adds it.
        return centerX - (float) (delta * visibleWidth);
    }

    public static float centerY(float centerY, double delta, float visibleHeight) {
        return centerY + (float) (delta * visibleHeight);
    }

    // Offsets the center by 12% of the visible height.
    public static float pilotCenterY(float shipY, float visibleHeight) {
        return shipY + (0.12f * visibleHeight);
    }

    // Each click scales the view by a factor of 1.12; clicks are clamped to [-100, 100].
    public static float zoom(float viewMult, long clicks, float min, float max) {
        // Positive clicks shrink viewMult: one click from 1.0 gives about 0.893, before clamping
        // to [min, max].
        return (float) Math.max(min, Math.min(max, viewMult * Math.pow(1.12d, -Math.max(-100L, Math.min(100L, clicks)))));
    }

    // Non-finite deltas leave the zoom unchanged; finite ones are clamped to [-10, 10].
    public static float zoomLog(float viewMult, double logDelta, float min, float max) {
        if (!Double.isFinite(logDelta)) {
            return viewMult;
        }
        // A delta of 1.0 divides viewMult by e, giving about 0.368 times.
        return (float) Math.max(min, Math.min(max, viewMult * Math.exp(-Math.max(-10.0d, Math.min(10.0d, logDelta)))));
    }
}
