/*
 * Entry point that can mirror stdout and stderr into a rolling log file, starts JVM analysis
 * tracing, then runs either a dependency probe or the game's launcher class by reflection. Capture
 * and tracing are set up before the arguments are checked, so usage errors are recorded as well.
 * Direct mode starts the frame, UI and game-state bridges before calling the launcher's main,
 * while launcher mode clears launchDirect so the launcher's own UI runs. Startup properties get
 * defaults only when they are unset, and any failure is passed to the trace, printed and rethrown.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Small, separately named entry point for the port work.
 */
public final class Bootstrap {
	private Bootstrap() {}

	/** Mirrors stdout/stderr into a rolling log file when ixnedex.port.log is set. */
	private static void installLogCapture() {
		// Capture stays off unless the property names a non-blank path.
		String path = System.getProperty("ixnedex.port.log");
		if (path == null || path.trim().isEmpty()) return;
		// The original streams are kept so output still reaches the host console and setup
		// failures can still be reported.
		PrintStream originalOut = System.out, originalErr = System.err;
		try {
			File file = new File(path).getAbsoluteFile();
			// One log stream is shared by both tees, so stdout and stderr bytes interleave in a
			// single file.
			final PrintStream log = new PrintStream(
					new BoundedRollingLogOutputStream(file),
					true,
					"UTF-8"
			);
			System.setOut(new PrintStream(new Tee(originalOut, log, "stdout"), true, "UTF-8"));
			System.setErr(new PrintStream(new Tee(originalErr, log, "stderr"), true, "UTF-8"));
			try {
				// The hook closes the shared log at exit; registration is skipped if the JVM is
				// already shutting down or hooks are not permitted.
				Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
					@Override
					public void run() {
						log.close();
					}
				}, "port-log-flush"));
			} catch (IllegalStateException | SecurityException ignored) {
			}
			System.err.println(
					"[port] stdout/stderr capture=" + file
							+ "; limit=2 MiB x 3 files"
			);
		} catch (IOException | SecurityException failure) {
			// Reports through the original stderr, since the failure may come before System.err is
			// replaced.
			originalErr.println("[port] File log capture unavailable; continuing with host output.");
		}
	}

	/**
	 * Copies each write to the original stream, then the log, then the analysis trace tagged with
	 * the stream name.
	 */
	private static final class Tee extends OutputStream {
		private final PrintStream original, log;
		private final String source;

		Tee(PrintStream original, PrintStream log, String source) {
			this.original = original;
			this.log = log;
			this.source = source;
		}

		@Override
		public void write(int value) {
			original.write(value);
			log.write(value);
			JvmAnalysisTrace.capture(source, value);
		}

		@Override
		public void write(byte[] bytes, int offset, int length) {
			original.write(bytes, offset, length);
			log.write(bytes, offset, length);
			JvmAnalysisTrace.capture(source, bytes, offset, length);
		}

		@Override
		public void flush() {
			original.flush();
			log.flush();
		}

		/**
		 * Closing only flushes, so closing System.out or System.err leaves the console and the
		 * shared log open; the shutdown hook closes the log.
		 */
		@Override
		public void close() {
			flush();
		}
	}

	public static void main(String[] args) throws Throwable {
		installLogCapture();
		JvmAnalysisTrace.start();
		String mode = args.length == 0 ? "direct" : args[0];
		// At most one argument is allowed, and no argument means direct mode.
		if (args.length > 1 || !(mode.equals("direct") || mode.equals("--launcher")
				|| mode.equals("--probe"))) {
			System.err.println("[port] Usage: Bootstrap [--launcher | --probe]");
			throw new IllegalArgumentException("Unsupported bootstrap arguments: " + Arrays.toString(args));
		}

		System.err.println("[port] Bootstrap starting; mode=" + mode);
		System.err.println("[port] Java=" + System.getProperty("java.version")
				+ "; VM=" + System.getProperty("java.vm.name")
				+ "; architecture=" + System.getProperty("os.arch"));
		System.err.println("[port] Working directory=" + System.getProperty("user.dir"));
		System.err.println("[port] Heap maximum=" + Runtime.getRuntime().maxMemory() + " bytes");

		try {
			// Installed before both the probe and the game, so each runs with the ImageIO
			// adjustments in place.
			ImageIoCompatibility.install();
			if (mode.equals("--probe")) {
				System.err.println("[port] Running dependency probe only; this does not start the game.");
				// The probe returns right after its main and never sets or reads the game
				// properties.
				invokeMain(
						"RuntimeCompatibilityProbe",
						new String[] {"--graphics", "--audio"}
				);
				System.err.println("[port] Probe main returned. Read individual results; no game result is implied.");
				return;
			}

			// Keep inherited values; otherwise default to 1280x768, windowed, with sound.
			setDefault("startRes", "1280x768");
			setDefault("startFS", "false");
			setDefault("startSound", "true");
			if (mode.equals("--launcher")) {
				// Clearing launchDirect keeps an inherited value from sending launcher mode down
				// the direct branch.
				System.clearProperty("launchDirect");
				System.err.println("[port] Original launcher selected. Its desktop UI requires the configured AWT/graphics bridge.");
			} else {
				setDefault("launchDirect", "true");
				System.err.println("[port] Original direct-launch branch selected; the game's license checks remain active.");
			}
			System.err.println("[port] Requested resolution=" + System.getProperty("startRes")
					+ "; fullscreen=" + System.getProperty("startFS")
					+ "; sound=" + System.getProperty("startSound"));
			// Runs after the defaults, so a malformed inherited startRes throws here and is
			// reported by the catch below.
			validateResolution(System.getProperty("startRes"));

			if (mode.equals("direct")) {
				// The bridges start only in direct mode and before the launcher main is called.
				RuntimeFrameBridge.start();
				GameUiBridge.start();
				GameStateMonitor.start();
			}
			invokeMain("com.fs.starfarer.StarfarerLauncher", new String[0]);
			System.err.println("[port] Original launcher main returned. This is NOT evidence that the game booted successfully.");
			System.err.println("[port] A launcher thread may still be active, or the original direct branch may have declined to launch.");
			System.err.println("[port] If normal license setup is needed, use --launcher and complete the original UI; inspect the game log for other failures.");
		} catch (Throwable failure) {
			// The failure goes to the trace and stderr, then is rethrown so the process ends with
			// the original throwable.
			JvmAnalysisTrace.failure(failure);
			System.err.println("[port] Bootstrap failed: " + failure.getClass().getName()
					+ ": " + failure.getMessage());
			failure.printStackTrace(System.err);
			throw failure;
		}
	}

	private static void setDefault(String key, String value) {
		if (System.getProperty(key) == null) {
			System.setProperty(key, value);
		}
	}

	/** Rejects a malformed startRes and warns when it is below 1280x768. */
	private static void validateResolution(String resolution) {
		if (resolution == null || !resolution.matches("[1-9][0-9]*x[1-9][0-9]*")) {
			throw new IllegalArgumentException(
					"startRes must use positive WIDTHxHEIGHT, for example 1280x768"
			);
		}
		// The regex guarantees two positive digit runs, but a value past the int range still
		// throws here; "1024x600" passes the format and only prints the warning.
		String[] parts = resolution.split("x", -1);
		int width = Integer.parseInt(parts[0]);
		int height = Integer.parseInt(parts[1]);
		if (width < 1280 || height < 768) {
			System.err.println("[port] WARNING: requested resolution is below the "
					+ "original launcher's stated 1280x768 minimum.");
		}
	}

	private static void invokeMain(String className, String[] args) throws Throwable {
		// The class is loaded and initialized through the context class loader, so its static
		// initializers run before main.
		Method main = Class.forName(className, true, Thread.currentThread().getContextClassLoader())
				.getMethod("main", String[].class);
		try {
			main.invoke(null, new Object[] {args});
		} catch (InvocationTargetException failure) {
			// Unwraps the reflection wrapper so callers see the target's own throwable.
			throw failure.getCause() == null ? failure : failure.getCause();
		}
	}
}
