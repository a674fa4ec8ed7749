package org.ixnedex.port;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.IntConsumer;

/**
 * Runs RuntimeLoadPolicy on the device's thermal status, thermal headroom and the game's foreground
 * state while MainActivity lives. Each pass writes the runtime-control.properties lease that
 * RuntimeFrameBridge applies (renewed every 2 s, well within its 15 s limit) and the
 * runtime-android.properties record that RuntimeDiagnosticReport reads.
 */
final class RuntimeSupervisor {
    private static final long PERIOD_MS = 2000L;
    /**
     * The game keeps the highest sequence it accepted for the life of the process, so numbering is
     * per process and continues in the supervisor of a recreated activity.
     */
    private static final AtomicLong SEQUENCE = new AtomicLong();
    private final Context context;
    private final File control, report;
    private final String session;
    private final RuntimeLoadPolicy policy;
    private final IntConsumer onFps;
    private final ScheduledExecutorService worker;
    private volatile boolean foreground = true;
    private volatile int lastTrimLevel;
    private int lastFps = -1;

    RuntimeSupervisor(Context context, File control, File report, String session, int configuredFps,
                      String thermalPolicy, IntConsumer onFps) {
        this.context = context.getApplicationContext();
        this.control = control;
        this.report = report;
        this.session = session;
        this.onFps = onFps;
        policy = new RuntimeLoadPolicy(configuredFps, thermalPolicy);
        worker = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "Runtime supervisor");
            thread.setDaemon(true);
            return thread;
        });
        worker.scheduleWithFixedDelay(this::update, 0L, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    void foreground(boolean value) {
        foreground = value;
        submit();
    }

    void trimMemory(int level) {
        lastTrimLevel = level;
        submit();
    }

    void close() {
        worker.shutdownNow();
    }

    private void submit() {
        try { worker.execute(this::update); } catch (RejectedExecutionException closed) { }
    }

    private void update() {
        try {
            int status = -1;
            float headroom = Float.NaN;
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) status = power.getCurrentThermalStatus();
            // Headroom is only a hint: a device without the thermal service leaves it unknown.
            try {
                if (power != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) headroom = power.getThermalHeadroom(10);
            } catch (RuntimeException unavailable) { }
            boolean visible = foreground;
            RuntimeLoadPolicy.Decision decision = policy.update(visible, status, headroom, SystemClock.elapsedRealtime());
            long now = System.currentTimeMillis();

            Properties lease = new Properties();
            lease.setProperty("session", session);
            lease.setProperty("timestamp", Long.toString(now));
            lease.setProperty("sequence", Long.toString(SEQUENCE.incrementAndGet()));
            lease.setProperty("fps", Integer.toString(decision.fps));
            lease.setProperty("thermal_fps", Integer.toString(decision.thermalFps));
            lease.setProperty("reason", decision.reason);
            lease.setProperty("thermal_policy", policy.name());
            // Replaced by a rename, so the game never reads a half-written lease.
            if (!DemandCommandWriter.write(control, lease)) throw new IOException("Cannot write " + control);
            if (decision.fps != lastFps) {
                lastFps = decision.fps;
                onFps.accept(decision.fps);
            }

            Properties android = new Properties();
            android.setProperty("session", session);
            android.setProperty("timestamp", Long.toString(now));
            android.setProperty("foreground", Boolean.toString(visible));
            long rss = AnalysisRuntime.rss();
            if (rss >= 0L) android.setProperty("process_rss_kib", Long.toString(rss));
            ActivityManager activities = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activities != null) {
                ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
                activities.getMemoryInfo(memory);
                android.setProperty("system_available_bytes", Long.toString(memory.availMem));
                android.setProperty("system_low_memory", Boolean.toString(memory.lowMemory));
            }
            android.setProperty("thermal_status", Integer.toString(status));
            if (!Float.isNaN(headroom) && !Float.isInfinite(headroom) && headroom >= 0f) {
                android.setProperty("thermal_headroom", String.format(Locale.ROOT, "%.3f", headroom));
            }
            android.setProperty("thermal_policy", policy.name());
            android.setProperty("last_trim_level", Integer.toString(lastTrimLevel));
            if (!DemandCommandWriter.write(report, android)) throw new IOException("Cannot write " + report);
        } catch (Exception failure) {
            // A failed pass is retried on the next one; the schedule must keep running.
            Log.w("IxnedexPort", "Runtime supervisor", failure);
        }
    }
}
