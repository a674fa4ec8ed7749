/*
 * Records JVM health into an analysis log while a control file in the configured directory enables
 * it. start creates the single instance, polls once on the caller's thread, then polls every
 * second from a daemon worker, and registers close as a shutdown hook. Each poll reads
 * AnalysisControl, starts or resets a generation, keeps the log4j appender and the default
 * uncaught handler in place, and drains captured stdout/stderr lines into diagnostics. Every five
 * seconds it also writes a Probe sample and reports frame gaps with thread stacks. The static
 * hooks run on any thread and share the line queue, atomic counters and volatile flags; poll and
 * close are synchronized against each other.
 */
package org.ixnedex.port;

import java.io.File;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public final class JvmAnalysisTrace {
    /**
     * SAMPLE_NS is the spacing between samples; REPEAT_NS is the minimum spacing between two
     * frame-gap incidents.
     */
    private static final long SAMPLE_NS = 5_000_000_000L, REPEAT_NS = 60_000_000_000L;
    private static volatile JvmAnalysisTrace instance;
    /**
     * Guarded by the class lock in start, and set before any check, so start is one-shot even when
     * the property is missing or setup fails.
     */
    private static boolean started;

    private final File directory;
    private final AnalysisLog log;
    private final Probe probe;
    private final JvmAnalysisLog4j log4j;
    /**
     * Bounded handoff from capture threads to poll; when it is full, offer fails and the line is
     * counted in dropped instead of blocking the writer.
     */
    private final ArrayBlockingQueue<String> lines = new ArrayBlockingQueue<>(64);
    private final LineCapture stdout = new LineCapture(), stderr = new LineCapture();
    /**
     * Updated from any thread; each sample reads them with getAndSet(0), so every sample reports
     * counts since the previous sample.
     */
    private final AtomicLong dropped = new AtomicLong(), messageOnlyErrors = new AtomicLong();
    private volatile boolean enabled, closed;
    /**
     * Id of the last thread that called framePresented while enabled; the thread dump lists it
     * first.
     */
    private volatile long frameThreadId;
    private String generation = "";
    /**
     * -1 means no previous reading, so the first sample of a generation reports GC deltas as -1.
     */
    private long enabledNanos, nextSample, lastIncident, lastGcCount = -1L, lastGcMillis = -1L;
    private long lastFrameCount;
    /**
     * Each flag keeps its event to at most one record per generation, until a reset clears it.
     */
    private boolean gapReported, appenderReported, appenderUnavailableReported, uncaughtChangedReported;
    private Thread worker;
    private Thread.UncaughtExceptionHandler uncaught, previousUncaught;

    /**
     * Every failure is swallowed so tracing cannot stop the host program; instance is published
     * before the first poll, so hooks called during it already see the trace.
     */
    public static synchronized void start() {
        if (started) return;
        started = true;
        String root = System.getProperty("ixnedex.port.analysis");
        // With no directory, instance stays null and every static hook returns at once.
        if (root == null || root.trim().isEmpty()) return;
        try {
            JvmAnalysisTrace trace = new JvmAnalysisTrace(new File(root), new RuntimeProbe());
            instance = trace;
            try {
                // Polling here enables capture, if the control file allows it, before start
                // returns, instead of waiting for the worker.
                trace.poll(System.nanoTime(), System.currentTimeMillis());
            } catch (Throwable ignored) {
            }
            trace.worker = new Thread(() -> {
                // The loop ends when close sets closed or interrupts the sleep.
                while (!trace.closed) {
                    try {
                        trace.poll(System.nanoTime(), System.currentTimeMillis());
                    } catch (Throwable ignored) {
                    }
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
            }, "Mobile JVM analysis");
            trace.worker.setDaemon(true);
            trace.worker.start();
            try {
                // addShutdownHook throws IllegalStateException once shutdown has begun; the trace
                // is then simply not closed by a hook.
                Runtime.getRuntime().addShutdownHook(new Thread(trace::close, "Mobile JVM analysis close"));
            } catch (IllegalStateException | SecurityException ignored) {
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The appender binds through the constructing thread's context class loader; exception and the
     * counter callback both do nothing while disabled.
     */
    JvmAnalysisTrace(File directory, Probe probe) {
        this.directory = directory;
        this.probe = probe;
        log = new AnalysisLog(directory, "jvm");
        log4j = new JvmAnalysisLog4j(Thread.currentThread().getContextClassLoader(), this::exception,
                () -> {
                    if (enabled) messageOnlyErrors.incrementAndGet();
                });
    }

    public static void framePresented() {
        JvmAnalysisTrace trace = instance;
        // Only the thread id is kept here; frame counts and times come from the probe.
        if (trace != null && trace.enabled) trace.frameThreadId = Thread.currentThread().getId();
    }

    public static void failure(Throwable throwable) {
        JvmAnalysisTrace trace = instance;
        if (trace == null) return;
        trace.exception(throwable);
        // While enabled, a bounded flush follows, so the error record is pushed out before the
        // caller continues.
        if (trace.enabled) {
            try {
                trace.log.flush(250L);
            } catch (Throwable ignored) {
            }
        }
    }

    private void exception(Throwable throwable) {
        if (!enabled || throwable == null) return;
        try {
            log.error("jvm_exception", throwable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * A single byte, as in OutputStream.write(int); LineCapture keeps the low eight bits through
     * its byte cast.
     */
    public static void capture(String stream, int data) {
        JvmAnalysisTrace trace = instance;
        if (trace == null || !trace.enabled) return;
        try {
            trace.line(stream).accept(data);
        } catch (Throwable ignored) {
        }
    }

    public static void capture(String stream, byte[] data, int offset, int length) {
        JvmAnalysisTrace trace = instance;
        if (trace == null || !trace.enabled) return;
        try {
            trace.line(stream).accept(data, offset, length);
        } catch (Throwable ignored) {
        }
    }

    private LineCapture line(String stream) {
        // Any name other than "stderr", null included, goes to the stdout buffer.
        return "stderr".equals(stream) ? stderr : stdout;
    }

    /**
     * LineCapture still checks enabled, so bytes sent while disabled are ignored.
     */
    void acceptForTest(String stream, byte[] bytes) {
        line(stream).accept(bytes, 0, bytes.length);
    }

    /**
     * now is a System.nanoTime reading and currentTime is wall-clock milliseconds; both come from
     * the caller so a Probe can be driven with fixed values.
     */
    synchronized void poll(long now, long currentTime) {
        if (closed) return;
        AnalysisControl.State control = AnalysisControl.read(directory);
        if (!control.enabled) {
            disable();
            return;
        }
        // For a new generation, enabled drops to false first, so capture threads stop appending
        // while buffers and state are reset; it is set true again only after log.configure.
        if (!enabled || !generation.equals(control.generation)) {
            enabled = false;
            clearInput();
            generation = control.generation;
            enabledNanos = now;
            nextSample = 0L;
            lastIncident = 0L;
            lastGcMillis = lastGcCount = -1L;
            lastFrameCount = 0L;
            appenderReported = false;
            gapReported = false;
            appenderUnavailableReported = false;
            uncaughtChangedReported = false;
            log.configure(true, generation);
            enabled = true;
            installUncaught();
            // With the -1 limit, empty parts are kept; "1920x1080" gives width 1920 and height
            // 1080, while "1920" yields one part, so both are recorded as 0.
            String[] resolution = System.getProperty("startRes", "").split("x", -1);
            log.record("jvm_analysis_started", "java_version", System.getProperty("java.version", "unknown"),
                    "width", resolution.length == 2 ? number(resolution[0], 0L) : 0L,
                    "height", resolution.length == 2 ? number(resolution[1], 0L) : 0L,
                    "heap_max_bytes", Runtime.getRuntime().maxMemory(),
                    "fps_ceiling", number(System.getProperty("ixnedex.port.fps"), 0L),
                    "thermal_policy", choice(System.getProperty("ixnedex.port.thermalPolicy"),
                            "standard", "balanced", "performance"));
        }
        // Attaching is retried on every poll; each outcome is recorded once per generation.
        boolean attached = log4j.ensureAttached();
        if (attached && !appenderReported) {
            log.record("jvm_log4j_attached");
            appenderReported = true;
        } else if (!attached && !appenderUnavailableReported) {
            log.record("jvm_log4j_unavailable");
            appenderUnavailableReported = true;
        }
        // Another component replaced the default handler; this is reported once, and
        // installUncaught does not reinstall while uncaught is set.
        if (uncaught != null && Thread.getDefaultUncaughtExceptionHandler() != uncaught
                && !uncaughtChangedReported) {
            log.record("jvm_uncaught_handler_replaced");
            uncaughtChangedReported = true;
        }
        // At most 64 lines per poll, matching the queue's capacity. Lines without '=' or starting
        // with it are skipped; "frame" values get an "at " prefix and "remaining_frames" becomes
        // "... N more".
        for (int index = 0; index < 64; ++index) {
            String line = lines.poll();
            if (line == null) break;
            int split = line.indexOf('=');
            if (split <= 0) continue;
            String key = line.substring(0, split), value = line.substring(split + 1);
            log.diagnostic("jvm_error", key.equals("frame") ? "at " + value
                    : key.equals("remaining_frames") ? "... " + value + " more" : value);
        }
        // nextSample is 0 after a reset, so the first poll of a generation samples at once; later
        // samples come at least SAMPLE_NS apart.
        if (now < nextSample) return;
        nextSample = now + SAMPLE_NS;
        Properties metrics = probe.metrics(now, currentTime);
        long frameAt = number(metrics.getProperty("frame_nanos"), 0L);
        long frames = number(metrics.getProperty("frame_count"), 0L);
        // milliseconds since the last presented frame, or since enabling if none yet
        long age = (frameAt == 0L ? now - enabledNanos : now - frameAt) / 1_000_000L;
        // Clamped in case the reported frame time is later than now.
        if (age < 0L) age = 0L;
        String scene = choice(metrics.getProperty("scene"), "TITLE", "MAIN_MENU",
                "CAMPAIGN", "COMBAT", "DIALOG", "INVENTORY",
                "OPTIONS", "OTHER");
        // The paused flag is trusted only when speed.available is "true"; otherwise it is
        // "unknown".
        String paused = "true".equals(metrics.getProperty("speed.available"))
                ? choice(metrics.getProperty("speed.paused"), "true", "false") : "unknown";
        String background = choice(metrics.getProperty("background"), "true", "false");
        // uiAge is -1 without a ui.time value, otherwise milliseconds since it, clamped at 0.
        long uiAt = number(metrics.getProperty("ui.time"), 0L), uiAge = uiAt > 0L ? Math.max(0L, currentTime - uiAt) : -1L;
        String phase;
        // The first match wins; for example, in the foreground, not paused, with a frame seen and
        // uiAge 5000, the phase is "unknown".
        if ("true".equals(background)) phase = "background";
        else if ("true".equals(paused)) phase = "paused";
        else if (frameAt == 0L) phase = "startup_or_loading";
        else if (uiAge >= 0L && uiAge <= 3000L) phase = "running";
        else phase = "unknown";
        long gcCount = number(metrics.getProperty("gc_count"), -1L);
        long gcMillis = number(metrics.getProperty("gc_time_ms"), -1L);
        // GC deltas compare with the previous sample; for example, counts 10 then 13 give 3, while
        // an unknown or decreasing counter gives -1.
        log.record("jvm_sample", "heap_used_bytes", number(metrics.getProperty("heap_used_bytes"), -1L),
                "heap_committed_bytes", number(metrics.getProperty("heap_committed_bytes"), -1L),
                "heap_max_bytes", number(metrics.getProperty("heap_max_bytes"), -1L),
                "gc_count", gcCount, "gc_time_ms", gcMillis, "gc_delta_count", delta(gcCount, lastGcCount),
                "gc_delta_time_ms", delta(gcMillis, lastGcMillis),
                "thread_count", number(metrics.getProperty("thread_count"), -1L),
                "daemon_thread_count", number(metrics.getProperty("daemon_thread_count"), -1L),
                "peak_thread_count", number(metrics.getProperty("peak_thread_count"), -1L),
                "frame_age_ms", age, "frame_count", frames, "ui_age_ms", uiAge,
                "scene", scene, "paused", paused, "background", background, "phase", phase,
                "fps_ceiling", number(metrics.getProperty("fps_ceiling"), 0L),
                "limit_reason", choice(metrics.getProperty("limit_reason"), "configured", "thermal", "background", "cooldown"),
                "thermal_policy", choice(metrics.getProperty("thermal_policy"), "standard", "balanced", "performance"),
                "dropped_lines", dropped.getAndSet(0L), "error_count", messageOnlyErrors.getAndSet(0L));
        lastGcCount = gcCount;
        lastGcMillis = gcMillis;
        // A gap counts as resumed once the frame count has changed and the last frame is under
        // five seconds old.
        if (gapReported && frames != lastFrameCount && age < 5_000L) {
            log.record("jvm_frame_resumed", "frame_age_ms", age, "phase", phase);
            gapReported = false;
        }
        lastFrameCount = frames;
        // Before any frame, the limit is 60 s, later 30 s; for example, age 45000 is a gap only
        // once a frame has been seen.
        long threshold = frameAt == 0L ? 60_000L : 30_000L;
        // lastIncident 0 means no incident yet in this generation, so the first gap is reported at
        // once.
        if (age >= threshold && (lastIncident == 0L || now - lastIncident >= REPEAT_NS)) {
            lastIncident = now;
            gapReported = true;
            log.record("jvm_frame_gap", "frame_gap_ms", age, "phase", phase,
                    "scene", scene, "paused", paused, "background", background, "ui_age_ms", uiAge);
            // Gaps in the background or paused phases are recorded without a thread dump.
            if (!phase.equals("background") && !phase.equals("paused")) dumpThreads();
        }
    }

    /**
     * Logs up to 16 threads with up to 24 frames each, formatted like Throwable stack lines; a
     * failure anywhere records jvm_stack_unavailable instead.
     */
    private void dumpThreads() {
        try {
            int count = 0;
            for (ThreadRecord thread : probe.threads(frameThreadId)) {
                // Stops at the first null record; the post-increment lets exactly 16 records
                // through.
                if (thread == null || count++ >= 16) break;
                log.record("jvm_thread", "thread_id", thread.id, "thread_state", thread.state.name(),
                        "blocked_count", thread.blocked, "waited_count", thread.waited,
                        "stack_frames", Math.min(24, thread.stack.length));
                for (int index = 0; index < Math.min(24, thread.stack.length); ++index) {
                    StackTraceElement frame = thread.stack[index];
                    log.diagnostic("jvm_stall_stack", "at " + frame.getClassName() + "." + frame.getMethodName()
                            + "(" + (frame.isNativeMethod() ? "Native Method"
                            : frame.getFileName() == null ? "Unknown Source" : frame.getFileName() + ":" + frame.getLineNumber())
                            + ")");
                }
            }
        } catch (Throwable ignored) {
            log.record("jvm_stack_unavailable");
        }
    }

    /**
     * enabled goes false first so capture threads stop before buffers are cleared; the log is
     * switched off last.
     */
    private void disable() {
        if (!enabled) return;
        enabled = false;
        clearInput();
        log4j.detach();
        restoreUncaught();
        log.configure(false, generation);
    }

    /**
     * Installed once per enable; the wrapper records the error, then hands it to the previous
     * handler so its behaviour is kept.
     */
    private void installUncaught() {
        if (uncaught != null) return;
        try {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            previousUncaught = previous;
            uncaught = (thread, throwable) -> {
                try {
                    if (enabled) {
                        log.error("jvm_uncaught_exception", throwable);
                        log.flush(250L);
                    }
                } catch (Throwable ignored) {
                }
                if (previous != null) previous.uncaughtException(thread, throwable);
                else {
                    // With no previous handler, it prints in the same form the JVM's default
                    // handling uses.
                    System.err.print("Exception in thread \"" + thread.getName() + "\" ");
                    throwable.printStackTrace(System.err);
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(uncaught);
        } catch (Throwable ignored) {
            // Leaving uncaught null means later polls do not report the handler as replaced.
            uncaught = null;
            log.record("jvm_uncaught_handler_unavailable");
        }
    }

    private void restoreUncaught() {
        try {
            // The previous handler is put back only if ours is still installed; a handler set
            // later by someone else stays.
            if (uncaught != null && Thread.getDefaultUncaughtExceptionHandler() == uncaught) {
                Thread.setDefaultUncaughtExceptionHandler(previousUncaught);
            }
        } catch (Throwable ignored) {
        }
        // Both are cleared so the next enable captures whatever handler is current then.
        uncaught = previousUncaught = null;
    }

    /**
     * Discards partial lines, queued lines and pending counts, so nothing from an older generation
     * reaches a new one.
     */
    private void clearInput() {
        stdout.clear();
        stderr.clear();
        lines.clear();
        dropped.set(0L);
        messageOnlyErrors.set(0L);
    }

    /**
     * Runs only once, and the shutdown hook also calls it. The shutdown record is written before
     * disable turns the log off, and the worker is interrupted last to end its sleep. It waits
     * for a poll in progress, so no poll enables capture again after it.
     */
    synchronized void close() {
        if (closed) return;
        closed = true;
        try {
            if (enabled) log.record("jvm_shutdown_intent");
            disable();
            log.close();
        } catch (Throwable ignored) {
        }
        if (worker != null) worker.interrupt();
    }

    boolean isEnabled() {
        return enabled;
    }

    /**
     * Long.parseLong throws on null or non-numeric text, so missing or malformed properties yield
     * the fallback.
     */
    private static long number(String value, long fallback) {
        try {
            return Long.parseLong(value);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static long delta(long current, long previous) {
        return current >= 0L && previous >= 0L && current >= previous ? current - previous : -1L;
    }

    /**
     * Whitelists a value; null or anything not listed becomes "unknown".
     */
    private static String choice(String value, String... values) {
        for (String allowed : values) if (allowed.equals(value)) return value;
        return "unknown";
    }

    /**
     * Splits a byte stream into lines at '\n' within a 2048-byte buffer and decodes each line as
     * UTF-8; empty lines are skipped. Methods are synchronized per stream, so concurrent writers
     * to one stream interleave only at call boundaries.
     */
    private final class LineCapture {
        private final byte[] bytes = new byte[2048];
        private int length;
        private boolean overflow;

        synchronized void accept(int data) {
            if (enabled) append((byte) data);
        }

        synchronized void accept(byte[] data, int offset, int count) {
            if (!enabled) return;
            for (int index = offset; index < offset + count; ++index) append(data[index]);
        }

        private void append(byte value) {
            if (value == '\n') {
                // A line longer than the buffer is dropped whole; for example, 3000 bytes fill
                // 2048, set overflow, and the newline adds one to dropped.
                if (!overflow && length > 0) {
                    String line = safeStreamLine(new String(bytes, 0, length, StandardCharsets.UTF_8));
                    // A null from the sanitizer discards the line silently; only a full queue
                    // counts as dropped.
                    if (line != null && !lines.offer(line)) dropped.incrementAndGet();
                } else if (overflow) dropped.incrementAndGet();
                length = 0;
                overflow = false;
            } else if (length < bytes.length) bytes[length++] = value;
            else overflow = true;
        }

        synchronized void clear() {
            // Zeroing the buffer also erases old text, not just the length.
            Arrays.fill(bytes, (byte) 0);
            length = 0;
            overflow = false;
        }
    }

    /**
     * metrics returns string properties under the keys poll reads; threads receives the frame
     * thread's id as the preferred one.
     */
    interface Probe {
        Properties metrics(long nanos, long nowMillis);

        List<ThreadRecord> threads(long preferred);
    }

    /**
     * Removes the 'Exception in thread "name"' prefix, so the thread name is not logged. Index 21
     * is the length of the text up to the opening quote; for example, 'Exception in thread "main"
     * java.lang.Error' becomes 'java.lang.Error'. An unclosed quote returns null, and the line is
     * dropped.
     */
    static String safeStreamLine(String raw) {
        String text = raw.trim();
        if (text.startsWith("Exception in thread \"")) {
            int nameEnd = text.indexOf('"', 21);
            if (nameEnd < 0) return null;
            text = text.substring(nameEnd + 1).trim();
        }
        return AnalysisSanitizer.diagnosticLine(text);
    }

    static final class ThreadRecord {
        final long id, blocked, waited;
        final Thread.State state;
        final StackTraceElement[] stack;

        ThreadRecord(long id, Thread.State state, long blocked, long waited, StackTraceElement[] stack) {
            this.id = id;
            this.state = state;
            this.blocked = blocked;
            this.waited = waited;
            this.stack = stack;
        }
    }

    static final class RuntimeProbe implements Probe {
        /**
         * Captured on the thread that constructs the probe, which in start is the thread that
         * called start.
         */
        final long bootstrapThread = Thread.currentThread().getId();

        @Override
        public Properties metrics(long nanos, long nowMillis) {
            Properties values = new Properties();
            Runtime runtime = Runtime.getRuntime();
            values.setProperty("heap_used_bytes", Long.toString(runtime.totalMemory() - runtime.freeMemory()));
            values.setProperty("heap_committed_bytes", Long.toString(runtime.totalMemory()));
            values.setProperty("heap_max_bytes", Long.toString(runtime.maxMemory()));
            long count = 0L, time = 0L;
            boolean available = false;
            // getCollectionCount and getCollectionTime return -1 when unsupported; only collectors
            // reporting both are summed, and if none do, both values are -1.
            for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                long collected = gc.getCollectionCount(), elapsed = gc.getCollectionTime();
                if (collected >= 0L && elapsed >= 0L) {
                    available = true;
                    count += collected;
                    time += elapsed;
                }
            }
            values.setProperty("gc_count", Long.toString(available ? count : -1L));
            values.setProperty("gc_time_ms", Long.toString(available ? time : -1L));
            ThreadMXBean threads = ManagementFactory.getThreadMXBean();
            values.setProperty("thread_count", Integer.toString(threads.getThreadCount()));
            values.setProperty("daemon_thread_count", Integer.toString(threads.getDaemonThreadCount()));
            values.setProperty("peak_thread_count", Integer.toString(threads.getPeakThreadCount()));
            RuntimeFrameBridge.analysisMetrics(values, nanos);
            GameUiBridge.analysisContext(values);
            return values;
        }

        @Override
        public List<ThreadRecord> threads(long preferred) {
            ThreadMXBean manager = ManagementFactory.getThreadMXBean();
            long[] ids = manager.getAllThreadIds();
            LinkedHashSet<Long> selected = new LinkedHashSet<>();
            if (preferred > 0L) selected.add(preferred);
            selected.add(bootstrapThread);
            for (long id : ids) {
                if (selected.size() >= 128) break;
                selected.add(id);
            }
            long[] requested = new long[selected.size()];
            int index = 0;
            for (long id : selected) requested[index++] = id;
            ThreadInfo[] discovered = manager.getThreadInfo(requested, 0);
            List<ThreadInfo> available = new ArrayList<>(discovered.length);
            // getThreadInfo returns null for threads that ended or do not exist, and those are
            // skipped.
            for (ThreadInfo info : discovered) if (info != null) available.add(info);
            // frame thread first, then bootstrap, blocked, runnable, others
            available.sort(Comparator.comparingInt(info ->
                    info.getThreadId() == preferred ? 0
                            : info.getThreadId() == bootstrapThread ? 1
                            : info.getThreadState() == Thread.State.BLOCKED ? 2
                            : info.getThreadState() == Thread.State.RUNNABLE ? 3 : 4));
            // List.sort is stable, so threads of equal rank keep their selection order.
            long[] sampled = new long[Math.min(16, available.size())];
            for (int i = 0; i < sampled.length; ++i) sampled[i] = available.get(i).getThreadId();
            List<ThreadRecord> results = new ArrayList<>();
            // Threads can end between the two requests, so the result may hold fewer than 16
            // records.
            for (ThreadInfo info : manager.getThreadInfo(sampled, 24)) {
                if (info != null) results.add(new ThreadRecord(info.getThreadId(), info.getThreadState(),
                        info.getBlockedCount(), info.getWaitedCount(), info.getStackTrace()));
            }
            return results;
        }
    }
}
