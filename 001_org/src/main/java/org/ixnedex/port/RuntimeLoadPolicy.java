/*
 * Turns a thermal status level and a headroom reading into a frame-rate cap that falls at once and
 * rises only after a hold time. In "standard" mode the cap drops to 15 only at status 5 or above,
 * "balanced" steps through 45, 30, 20 and 15, and "performance" resets the cap to the configured
 * rate on each call. update is synchronized because the cap and the recovery timer persist between
 * calls; background callers get at most 15.
 */
package org.ixnedex.port;

/** Applies different thermal protection rules to foreground play and background deferral. */
final class RuntimeLoadPolicy {

	private final int configured;
	private final String mode;
	private int thermalCap;
	private long recoveringSince = -1L;
	private int recoveryCandidate;

	RuntimeLoadPolicy(int targetFps) {
		this(targetFps, "standard");
	}

	RuntimeLoadPolicy(int targetFps, String thermalPolicy) {
		configured = targetFps;
		thermalCap = targetFps;
		// Any unknown policy name falls back to "standard".
		mode = "balanced".equals(thermalPolicy) || "performance".equals(thermalPolicy) ? thermalPolicy : "standard";
	}

	String name() {
		return mode;
	}

	synchronized Decision update(boolean foreground, int thermalStatus, float headroom, long now) {
		int desired = configured;
		if ("balanced".equals(mode)) {
			// For example, with 60 configured: status 2 gives 45, and status 0 with headroom 1.0
			// gives 30.
			if (thermalStatus >= 5) desired = Math.min(desired, 15);
			else if (thermalStatus >= 4) desired = Math.min(desired, 20);
			else if (thermalStatus >= 3 || validHeadroom(headroom) && headroom >= 1f) desired = Math.min(desired, 30);
			else if (thermalStatus >= 2 || validHeadroom(headroom) && headroom >= .8f) desired = Math.min(desired, 45);
		} else if ("standard".equals(mode) && thermalStatus >= 5) {
			desired = Math.min(desired, 15);
		}
		// Recovery needs a non-negative status or, in balanced mode only, a valid headroom;
		// otherwise the cap stays where it is.
		boolean coolLevel = thermalStatus >= 0 || "balanced".equals(mode) && validHeadroom(headroom);
		if ("performance".equals(mode)) {
			thermalCap = configured;
			recoveringSince = -1L;
		}
		if (desired < thermalCap) {
			thermalCap = desired;
			recoveringSince = -1L;
		} else if (desired > thermalCap && coolLevel) {
			// The timer restarts when the target changes; for example, in standard mode with cap
			// 30 and 45 desired from t=0, the cap rises at t≥5000.
			if (recoveringSince < 0L || recoveryCandidate != desired) {
				recoveringSince = now;
				recoveryCandidate = desired;
			}
			// Balanced mode waits longer before raising the cap again.
			long required = "balanced".equals(mode) ? 30_000L : 5_000L;
			if (now - recoveringSince >= required) {
				thermalCap = desired;
				recoveringSince = -1L;
			}
		} else {
			// No recovery in progress.
			recoveringSince = -1L;
		}
		if (!foreground) {
			// thermalFps still reports the thermal cap, while fps is limited to 15.
			return new Decision(Math.min(thermalCap, 15), thermalCap, "background");
		}
		String reason = thermalCap == configured ? "configured" : desired > thermalCap ? "cooldown" : "thermal";
		return new Decision(thermalCap, thermalCap, reason);
	}

	private static boolean validHeadroom(float value) {
		// NaN, infinite or negative headroom is ignored.
		return !Float.isNaN(value) && !Float.isInfinite(value) && value >= 0f;
	}

	static final class Decision {
		final int fps;
		final int thermalFps;
		final String reason;

		Decision(int fps, int thermalFps, String reason) {
			this.fps = fps;
			this.thermalFps = thermalFps;
			this.reason = reason;
		}
	}
}
