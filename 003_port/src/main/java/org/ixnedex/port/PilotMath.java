package org.ixnedex.port;

/** Geometry shared by the player pilots, kept free of engine types. */
public final class PilotMath {
    private PilotMath() {
    }

    /**
     * Converts the stick's screen vector (x to the right, y pointing down) to the
     * ship's own axes at this facing: {forward thrust, left strafe}.
     */
    public static double[] movement(double x, double y, double facing) {
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(facing)) {
            return new double[] {0d, 0d};
        }
        double radians = Math.toRadians(facing);
        double sine = Math.sin(radians);
        double cosine = Math.cos(radians);
        return new double[] {
                x * cosine - y * sine,
                -x * sine - y * cosine
        };
    }

    /**
     * Returns the turn direction (1, -1, or 0 for none) toward the target
     * heading, allowing for the braking needed to stop on it.
     */
    public static int turn(double targetX, double targetY, double facing,
            double angularVelocity, double turnAcceleration,
            double turnDeceleration, double timeStep) {
        // A target vector shorter than 0.15 counts as no heading request.
        if (!Double.isFinite(targetX) || !Double.isFinite(targetY)
                || Math.hypot(targetX, targetY) < 0.15) {
            return 0;
        }
        if (!Double.isFinite(facing) || !Double.isFinite(angularVelocity)
                || !Double.isFinite(turnAcceleration)
                || !Double.isFinite(turnDeceleration)
                || !Double.isFinite(timeStep)) {
            return 0;
        }
        double desired = Math.toDegrees(Math.atan2(-targetY, targetX));
        // The result falls in [-180, 180). For example, 350 becomes -10 and -190 becomes 170.
        double error = normalized(desired - facing);
        if (Math.abs(error) <= 1d && Math.abs(angularVelocity) <= 1d) {
            return 0;
        }
        // The floor of 1 avoids dividing by zero, or by a tiny or negative rate, in the braking
        // term.
        double acceleration = Math.max(1d, Math.max(
                turnAcceleration, turnDeceleration));
        // The step is clamped to [0, 0.1], so a long frame does not exaggerate the lead.
        double interval = Math.max(0d, Math.min(0.1d, timeStep));
        // This is the error left after braking to a stop, where v·|v|/(2a) keeps the sign of v,
        // plus one step of drift. For example, error 30, v 20, a 100 and step 0.05 give 30 - 2 - 1
        // = 27, so the method returns 1.
        double predicted = error - angularVelocity
                * Math.abs(angularVelocity) / (2d * acceleration)
                - angularVelocity * interval;
        // This deadband stops the turn from flipping back and forth around the heading.
        if (Math.abs(predicted) < 0.35d) {
            return 0;
        }
        return predicted > 0d ? 1 : -1;
    }

    /**
     * Moves the aim point by the given offset, shortened so it stays inside
     * the viewport margin, and scales the result to display pixels.
     */
    public static int[] aimCursor(double aimX, double aimY, double dx,
            double dy, double width, double height, int displayWidth,
            int displayHeight) {
        if (!Double.isFinite(aimX) || !Double.isFinite(aimY)
                || !Double.isFinite(dx) || !Double.isFinite(dy)
                || !Double.isFinite(width) || !Double.isFinite(height)) {
            return null;
        }
        double margin = 2d;
        // Returns null when the viewport cannot hold the 2-unit margins, the display is under 2
        // pixels, or the aim point is already outside the margin.
        if (width <= margin * 2d || height <= margin * 2d
                || displayWidth < 2 || displayHeight < 2
                || aimX < margin || aimY < margin
                || aimX > width - margin || aimY > height - margin) {
            return null;
        }
        // A single scale of at most 1 keeps the offset's direction. For example, width 100, aimX
        // 90 and dx 20 give scale 0.4, so x lands at 98.
        double scale = 1d;
        if (dx > 0d) {
            scale = Math.min(scale, (width - margin - aimX) / dx);
        } else if (dx < 0d) {
            scale = Math.min(scale, (margin - aimX) / dx);
        }
        if (dy > 0d) {
            scale = Math.min(scale, (height - margin - aimY) / dy);
        } else if (dy < 0d) {
            scale = Math.min(scale, (margin - aimY) / dy);
        }
        return new int[] {
                clamp((int) Math.round((aimX + dx * scale)
                        * displayWidth / width), 0, displayWidth - 1),
                clamp((int) Math.round((aimY + dy * scale)
                        * displayHeight / height), 0, displayHeight - 1)
        };
    }

    private static int clamp(int value, int lower, int upper) {
        return Math.max(lower, Math.min(upper, value));
    }

    private static double normalized(double angle) {
        return ((angle % 360d) + 540d) % 360d - 180d;
    }
}
