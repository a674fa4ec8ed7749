/*
 * Tracks one pointer driving an on-screen stick, clamps its position, and turns it into a movement
 * vector and four direction flags, each switched with press/release hysteresis. begin claims a
 * pointer, move updates it, and end or release resets everything to zero; listeners hear only
 * changes. The direction listener is required; the vector listener is set only through the Vector
 * constructor, which passes a no-op direction listener.
 */
package org.ixnedex.port;

/** Deterministic same-pointer analog joystick normalization with hysteresis. */
public final class JoystickState {
	public static final int NO_POINTER = -1;
	public static final double DEFAULT_PRESS_THRESHOLD = 0.30;
	public static final double DEFAULT_RELEASE_THRESHOLD = 0.20;

	/** Receives only logical level changes in W, S, A, D order. */
	@FunctionalInterface public interface Directions {
		void accept(boolean w, boolean s, boolean a, boolean d);
	}

	/** Receives only changes to the held analog movement vector. */
	@FunctionalInterface public interface Vector {
		void accept(double moveX, double moveY);
	}

	private final double pressThreshold, releaseThreshold;
	private final Directions listener;
	private final Vector vectorListener;
	private int pointerId = NO_POINTER;
	private double x, y;
	/**
	 * Last vector sent; starting at 0,0 means a first zero vector is not reported.
	 */
	private double vectorX, vectorY;
	private boolean vectorActive;
	private boolean forward, backward, left, right;

	public JoystickState(Directions listener) {
		this(DEFAULT_PRESS_THRESHOLD, DEFAULT_RELEASE_THRESHOLD, listener);
	}

	public JoystickState(Vector listener) {
		this(DEFAULT_PRESS_THRESHOLD, DEFAULT_RELEASE_THRESHOLD,
				(w, s, a, d) -> {}, listener);
	}

	public JoystickState(double pressThreshold, double releaseThreshold,
											 Directions listener) {
		this(pressThreshold, releaseThreshold, listener, null);
	}

	private JoystickState(double pressThreshold, double releaseThreshold,
											 Directions listener, Vector vectorListener) {
		// Requires 0 <= releaseThreshold < pressThreshold <= 1, which gives every switch a gap
		// between turning on and turning off.
		if (!Double.isFinite(pressThreshold) || !Double.isFinite(releaseThreshold)
				|| releaseThreshold < 0 || pressThreshold <= releaseThreshold
				|| pressThreshold > 1) {
			throw new IllegalArgumentException(
					"Require 0 <= releaseThreshold < pressThreshold <= 1");
		}
		if (listener == null) throw new NullPointerException("listener");
		this.pressThreshold = pressThreshold;
		this.releaseThreshold = releaseThreshold;
		this.listener = listener;
		this.vectorListener = vectorListener;
	}

	/** Claims the pointer if none is active and applies its first position. */
	public boolean begin(int id, double nextX, double nextY) {
		if (id < 0 || pointerId != NO_POINTER) return false;
		pointerId = id;
		move(id, nextX, nextY);
		// False if move released the pointer because the first position was not finite.
		return pointerId == id;
	}

	/** Target is clamped to the unit square and then to the unit circle. */
	public void move(int id, double nextX, double nextY) {
		if (pointerId == NO_POINTER || pointerId != id) return;
		if (!Double.isFinite(nextX) || !Double.isFinite(nextY)) {
			release();
			return;
		}
		// Example: (3, 1.5) scales by 3 to (1, 0.5), whose length 1.118 then scales it to about
		// (0.894, 0.447).
		double inf = Math.max(Math.abs(nextX), Math.abs(nextY));
		if (inf > 1) { nextX /= inf; nextY /= inf; }
		double length = Math.hypot(nextX, nextY);
		if (length > 1) { nextX /= length; nextY /= length; }
		x = nextX;
		y = nextY;
		double gateLength = Math.hypot(x, y);
		// With the defaults the vector turns on at length 0.30 or more and stays on until the
		// length drops to 0.20 or less; while off it is reported as 0,0.
		vectorActive = vectorActive ? gateLength > releaseThreshold
				: gateLength >= pressThreshold;
		publishVector(vectorActive ? x : 0, vectorActive ? y : 0);
		// At or below the release threshold all four directions clear, whatever was held before.
		if (Math.hypot(x, y) <= releaseThreshold) {
			publish(false, false, false, false);
		} else {
			// Negative y is forward. Each axis keeps its own hysteresis: at (0.25, -0.25) W turns
			// on only if it was already held, since 0.25 is above 0.20 but below 0.30.
			publish(held(-y, forward), held(y, backward),
					held(-x, left), held(x, right));
		}
	}

	public void end(int id) {
		if (pointerId == id) release();
	}

	/**
	 * Also reached from end for the owning pointer and from move on a non-finite position.
	 */
	public void release() {
		pointerId = NO_POINTER;
		x = y = 0;
		vectorActive = false;
		publishVector(0, 0);
		publish(false, false, false, false);
	}

	public int getPointerId() { return pointerId; }
	public boolean isActive() { return pointerId != NO_POINTER; }
	public double getX() { return x; }
	public double getY() { return y; }
	public double getReleaseThreshold() { return releaseThreshold; }

	private boolean held(double component, boolean previous) {
		return previous ? component > releaseThreshold : component >= pressThreshold;
	}

	private void publishVector(double nextX, double nextY) {
		// Exact comparison, so any change in the vector is reported.
		if (vectorX == nextX && vectorY == nextY) return;
		vectorX = nextX;
		vectorY = nextY;
		if (vectorListener != null) vectorListener.accept(nextX, nextY);
	}

	private void publish(boolean w, boolean s, boolean a, boolean d) {
		if (forward == w && backward == s && left == a && right == d) return;
		forward = w;
		backward = s;
		left = a;
		right = d;
		listener.accept(forward, backward, left, right);
	}
}
