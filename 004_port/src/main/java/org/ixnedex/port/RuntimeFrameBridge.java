/*
 * Caps and paces the frame rate against a ceiling that an external control file can lower, and
 * periodically writes runtime measurements to files. start reads the configured rate, session and
 * thermal policy from system properties, then launches a daemon thread. Each second that thread
 * polls the control file and expires a stale background limit, and every five seconds it writes a
 * report. Callers feed framePresented into the shared timing stats and call afterDisplayUpdate,
 * which waits out the rest of each frame slot while the ceiling is below the configured rate.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.locks.LockSupport;

public final class RuntimeFrameBridge {
	private static final FrameTimingStats timing = new FrameTimingStats(1200);
	/**
	 * Current cap in frames per second. It starts at the configured rate, is replaced by each
	 * accepted control, and falls back to thermalCeiling when a background lease lapses.
	 */
	private static volatile int ceiling;
	private static volatile boolean started;
	/**
	 * Clamped to 15..120, and the upper bound every control request must stay within.
	 */
	private static int configured;
	private static String session;
	private static volatile String reason = "configured";
	private static volatile String thermalPolicy = "standard";
	/**
	 * Highest accepted sequence. The monitor re-reads the same file every second, so this check
	 * turns repeat reads into no-ops.
	 */
	private static long lastSequence = -1L;
	private static long controlTimestamp;
	/**
	 * nanoTime of the last accepted control, or zero if none yet. It drives the 15 second
	 * background lease and the "unknown" background metric.
	 */
	private static volatile long lastReceivedNanos;
	private static int thermalCeiling;
	/**
	 * Pacing needs both values: the cap must match the one in force at the previous swap, so the
	 * first swap after a cap change is not delayed.
	 */
	private static long lastSwapNanos;
	private static int lastSwapCap;

	private RuntimeFrameBridge() {
	}

	/**
	 * The started guard makes repeat calls return early, so only one monitor thread ever runs.
	 */
	public static synchronized void start() {
		if (started) return;
		// A missing or unparsable property gives 60, and the clamp turns 200 into 120 and 10 into
		// 15.
		configured = integer(System.getProperty("ixnedex.port.fps"), 60);
		configured = Math.max(15, Math.min(120, configured));
		ceiling = thermalCeiling = configured;
		session = System.getProperty("ixnedex.port.session", "");
		thermalPolicy = policyName(System.getProperty("ixnedex.port.thermalPolicy"));
		// Written after the fields above, so a thread that reads this volatile as true also sees
		// them.
		started = true;
		Thread thread = new Thread(() -> {
			long nextReport = 0L;
			while (true) {
				try {
					// Failures are swallowed so that a missing or malformed file cannot end the
					// loop.
					readControl();
				} catch (Exception ignored) {
				}
				long now = System.nanoTime();
				expireBackgroundLease(now);
				// nextReport starts at zero, so the first pass reports at once.
				if (now >= nextReport) {
					nextReport = now + 5_000_000_000L;
					try {
						report();
					} catch (Exception ignored) {
					}
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "Mobile runtime monitor");
		// As a daemon, the thread does not keep the JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	public static void framePresented() {
		if (!started) return;
		timing.frame(System.nanoTime());
		JvmAnalysisTrace.framePresented();
	}

	static void analysisMetrics(Properties properties, long now) {
		long[] heartbeat = timing.heartbeat();
		properties.setProperty("frame_nanos", Long.toString(heartbeat[0]));
		properties.setProperty("frame_count", Long.toString(heartbeat[1]));
		properties.setProperty("fps_ceiling", Integer.toString(ceiling));
		properties.setProperty("limit_reason", reason);
		properties.setProperty("thermal_policy", thermalPolicy);
		long received = lastReceivedNanos;
		// Reports "unknown" when no control has been accepted or the last one is older than 15
		// seconds; otherwise reports whether the reason is background.
		properties.setProperty("background", received == 0L || now - received > 15_000_000_000L
				? "unknown" : Boolean.toString("background".equals(reason)));
	}

	public static void afterDisplayUpdate() {
		if (!started) return;
		long now = System.nanoTime();
		int cap = ceiling;
		// Example: cap 30 gives a 33,333,333 ns slot; a call 20 ms after the last swap parks about
		// 13.3 ms. The loop repeats because parkNanos may return early.
		if (cap > 0 && cap < configured && lastSwapCap == cap && lastSwapNanos != 0L) {
			long deadline = lastSwapNanos + 1_000_000_000L / cap;
			while (deadline > now) {
				LockSupport.parkNanos(deadline - now);
				if (Thread.currentThread().isInterrupted()) break;
				now = System.nanoTime();
			}
		}
		// Read again after parking so that the next slot is measured from when this swap actually
		// finished.
		lastSwapNanos = System.nanoTime();
		lastSwapCap = cap;
	}

	public static int limitFps(int requested) {
		int cap = ceiling;
		// A requested value of zero or below becomes the cap. With ceiling 30, requests of 60 and
		// 0 both give 30. Before start, the request passes through unchanged.
		return started && cap > 0 ? requested <= 0 ? cap : Math.min(requested, cap) : requested;
	}

	/**
	 * Returns whether the control was applied. Missing fields fail on their own: sequence -1 is
	 * not above the initial -1, timestamp 0 is far older than 15 seconds, and fps 0 is below 15.
	 */
	static boolean applyControl(Properties control, long receivedMillis) {
		if (!session.equals(control.getProperty("session"))) return false;
		long issuedAtMillis = number(control.getProperty("timestamp"), 0L);
		long sequence = number(control.getProperty("sequence"), -1L);
		int requestedCeiling = integer(control.getProperty("fps"), 0);
		int requestedThermalCeiling = integer(control.getProperty("thermal_fps"), 0);
		// Example with configured 60: fps 30 with thermal_fps 45 passes, but fps 30 with
		// thermal_fps 20 is rejected. The issue time must be within 5 seconds ahead of receipt and
		// 15 seconds behind it.
		if (sequence <= lastSequence || issuedAtMillis > receivedMillis + 5000L
				|| receivedMillis - issuedAtMillis > 15000L || requestedCeiling < 15
				|| requestedCeiling > configured || requestedThermalCeiling < requestedCeiling
				|| requestedThermalCeiling > configured) {
			return false;
		}
		String requestedReason = control.getProperty("reason", "");
		// A missing reason reads as "" and is rejected like any unlisted value.
		if (!Arrays.asList("configured", "thermal", "background", "cooldown")
				.contains(requestedReason)) return false;
		ceiling = requestedCeiling;
		thermalCeiling = requestedThermalCeiling;
		reason = requestedReason;
		lastSequence = sequence;
		controlTimestamp = issuedAtMillis;
		thermalPolicy = policyName(control.getProperty("thermal_policy"));
		// The lease is timed from local acceptance, not from the issue timestamp.
		lastReceivedNanos = System.nanoTime();
		return true;
	}

	static void expireBackgroundLease(long now) {
		// A background limit lasts only while fresh controls arrive. After 15 seconds the thermal
		// ceiling returns, and the reason becomes thermal if that ceiling is below the configured
		// rate.
		if ("background".equals(reason) && now - lastReceivedNanos > 15_000_000_000L) {
			ceiling = thermalCeiling;
			reason = ceiling < configured ? "thermal" : "configured";
		}
	}

	private static long number(String value, long fallback) {
		try {
			return Long.parseLong(value);
		} catch (Exception ignored) {
			// parseLong throws on null or malformed text, so either case yields the fallback.
			return fallback;
		}
	}

	private static void readControl() throws IOException {
		String path = System.getProperty("ixnedex.port.runtimeControl");
		if (path == null) return;
		File source = new File(path);
		// A file that does not exist has length 0, so it passes this check and then makes
		// FileInputStream throw, which the monitor loop swallows.
		if (source.length() > 4096) return;
		Properties control = new Properties();
		try (InputStream input = new FileInputStream(source)) {
			control.load(input);
		}
		applyControl(control, System.currentTimeMillis());
	}

	private static void report() throws IOException {
		String path = System.getProperty("ixnedex.port.performance");
		if (path == null) return;
		FrameTimingStats.Snapshot snapshot = timing.take();
		Runtime runtime = Runtime.getRuntime();
		Properties values = new Properties();
		values.setProperty("session", session);
		values.setProperty("timestamp", Long.toString(System.currentTimeMillis()));
		values.setProperty("metric", "successful_buffer_swap_intervals");
		values.setProperty("samples", Integer.toString(snapshot.samples));
		values.setProperty("swaps_per_second", String.format(Locale.ROOT, "%.2f", snapshot.swapsPerSecond));
		values.setProperty("p95_swap_interval_ms", String.format(Locale.ROOT, "%.3f", snapshot.p95Millis));
		values.setProperty("max_swap_interval_ms", String.format(Locale.ROOT, "%.3f", snapshot.maxMillis));
		values.setProperty("excluded_long_gaps", Integer.toString(snapshot.excludedLongGaps));
		values.setProperty("max_long_gap_ms", String.format(Locale.ROOT, "%.3f", snapshot.maxLongGapMillis));
		values.setProperty("fps_ceiling", Integer.toString(ceiling));
		values.setProperty("limit_reason", reason);
		values.setProperty("thermal_policy", thermalPolicy);
		// The scene the UI bridge last sampled, which the diagnostics screen reads as "scene".
		GameUiBridge.analysisContext(values);
		values.setProperty("control_timestamp", Long.toString(controlTimestamp));
		values.setProperty("heap_used_bytes", Long.toString(runtime.totalMemory() - runtime.freeMemory()));
		values.setProperty("heap_committed_bytes", Long.toString(runtime.totalMemory()));
		values.setProperty("heap_max_bytes", Long.toString(runtime.maxMemory()));
		long gcCount = 0L;
		long gcTimeMillis = 0L;
		for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
			// A collector that cannot report returns -1, and the clamp keeps that from lowering
			// the totals.
			gcCount += Math.max(0L, collector.getCollectionCount());
			gcTimeMillis += Math.max(0L, collector.getCollectionTime());
		}
		values.setProperty("gc_count", Long.toString(gcCount));
		values.setProperty("gc_time_ms", Long.toString(gcTimeMillis));
		Path destination = Paths.get(path);
		Path temporary = Paths.get(path + ".tmp");
		// The properties are written to a temporary file and then moved over the destination, so a
		// reader finds either the old file or the complete new one.
		try (OutputStream output = Files.newOutputStream(temporary)) {
			values.store(output, "Local runtime measurements; no gameplay data");
		}
		try {
			Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING,
					StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException fallback) {
			Files.move(temporary, destination, StandardCopyOption.REPLACE_EXISTING);
		}
		File csv = new File(path + ".csv");
		// Rotation keeps a single older generation in .csv.1. The emptied log then has length 0
		// and gets a fresh header.
		if (csv.length() >= 512L * 1024L) {
			Files.move(csv.toPath(), Paths.get(path + ".csv.1"), StandardCopyOption.REPLACE_EXISTING);
		}
		boolean needsHeader = csv.length() == 0L;
		try (PrintWriter writer = new PrintWriter(new FileOutputStream(csv, true))) {
			if (needsHeader) {
				writer.println("timestamp,swap_samples,swaps_per_second,p95_ms,max_ms,long_gaps,max_long_gap_ms,fps_ceiling,reason,heap_used_bytes,heap_max_bytes,gc_count,gc_time_ms");
			}
			writer.println(String.join(",", values.getProperty("timestamp"), values.getProperty("samples"),
					values.getProperty("swaps_per_second"), values.getProperty("p95_swap_interval_ms"),
					values.getProperty("max_swap_interval_ms"), values.getProperty("excluded_long_gaps"),
					values.getProperty("max_long_gap_ms"), values.getProperty("fps_ceiling"), reason,
					values.getProperty("heap_used_bytes"), values.getProperty("heap_max_bytes"),
					values.getProperty("gc_count"), values.getProperty("gc_time_ms")));
		}
	}

	private static int integer(String value, int fallback) {
		try {
			return Integer.parseInt(value);
		} catch (Exception ignored) {
			return fallback;
		}
	}

	/**
	 * Null or any unlisted name becomes "standard".
	 */
	private static String policyName(String value) {
		return "performance".equals(value) || "balanced".equals(value) ? value : "standard";
	}
}
