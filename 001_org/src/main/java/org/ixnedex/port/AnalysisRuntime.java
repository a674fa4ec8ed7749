/*
 * Records diagnostic telemetry for the app's processes while analysis is enabled in the on-disk
 * control state. One daemon worker thread polls that state every two seconds. When polling is
 * switched on, or the generation changes, it resets its tracking and logs a process start and an
 * environment snapshot. On each poll it pings the main thread to detect UI stalls, and about every
 * ten seconds it records memory and thermal samples. In the launcher role it also records process
 * exit history and native crash reports. Static entry points reach the single instance created by
 * start, and event and failure do nothing while analysis is disabled.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.system.Os;
import android.system.OsConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Fields changed by poll (generation, nextSample, lastExit, nativeReports) are written only on the
 * worker thread. The volatile fields are also read or set from the main thread and from callers of
 * the static methods.
 */
final class AnalysisRuntime implements Application.ActivityLifecycleCallbacks {
    private static volatile AnalysisRuntime instance;
    private final Application application; private final File directory; private final String role;
    private final AnalysisLog log; private final ScheduledExecutorService worker;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final AtomicBoolean pingPending = new AtomicBoolean();
    private final AnalysisHealth health = new AnalysisHealth();
    /**
     * Activities are weak keys, so an activity that is never removed does not stay pinned in
     * memory; foreground mirrors whether this set is non-empty.
     */
    private final Set<Activity> resumed = Collections.newSetFromMap(new WeakHashMap<>());
    private volatile boolean enabled, foreground, graphicsCompatibility;
    private volatile LaunchSettings launchConfig; private volatile long lastUiAck; private long nextSample, lastExit;
    private String generation = ""; private final Map<String, String> nativeReports = new HashMap<>();

    private AnalysisRuntime(Application application) {
        this.application = application; directory = directory(application);
        // From API level P the process name comes from Application.getProcessName; older versions
        // scan running processes for this pid. If no match is found the name stays empty and the
        // role falls back to launcher.
        String process = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Application.getProcessName() : "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null) {
                List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
                if (processes != null) for (ActivityManager.RunningAppProcessInfo item : processes)
                    if (item.pid == android.os.Process.myPid()) process = item.processName;
            }
        }
        // Only the process named after the package plus ":game" gets the game role; any other
        // name, including an empty one, is treated as the launcher.
        role = (application.getPackageName() + ":game").equals(process) ? "game" : "launcher";
        log = new AnalysisLog(directory, role);
        // A single daemon thread keeps poll, environment snapshots and flush-triggered polls
        // serialized, and it does not keep the process alive on its own.
        worker = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "Analysis ART observer"); thread.setDaemon(true); return thread;
        });
        application.registerActivityLifecycleCallbacks(this);
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // The handler reads the control state from disk rather than the enabled flag, so a crash
        // before the first poll is still logged. Logging failures are swallowed so the previous
        // handler always runs afterwards and normal crash handling proceeds.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                AnalysisControl.State state = AnalysisControl.read(directory);
                if (state.enabled) { log.configure(true, state.generation); log.error("uncaught_exception", error); log.flush(200L); }
            } catch (Throwable ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
        });
        // The first poll runs at once, then two seconds after each poll finishes.
        worker.scheduleWithFixedDelay(this::poll, 0L, 2L, TimeUnit.SECONDS);
    }

    /**
     * Idempotent: only the first call creates the instance, and later calls with another
     * Application are ignored.
     */
    static synchronized void start(Application application) {
        if (instance == null) instance = new AnalysisRuntime(application);
    }
    static File directory(Context context) { return new File(context.getFilesDir(), "analysis"); }

    /**
     * After persisting consent, an immediate poll is queued so the new state takes effect without
     * waiting for the next tick; a rejected submission is ignored.
     */
    static synchronized void setEnabled(Context context, boolean value) throws IOException {
        AnalysisConsent.set(directory(context), value);
        AnalysisRuntime current = instance;
        if (current != null) try { current.worker.execute(current::poll); } catch (RejectedExecutionException ignored) {}
    }
    static void event(String type, Object... fields) {
        AnalysisRuntime current = instance;
        if (current != null && current.enabled) current.log.record(type, fields);
    }
    static void failure(Throwable error) { failure("launch_failure", error); }
    static void failure(String type, Throwable error) {
        AnalysisRuntime current = instance;
        if (current != null && current.enabled) current.log.error(type, error);
    }
    /**
     * Settings are stored even while disabled, so a later "start" snapshot can report them as the
     * current launch. The immediate "launch" snapshot runs on the worker only if analysis is
     * enabled when it executes.
     */
    static void launchContext(LaunchSettings settings, boolean compatibility) {
        AnalysisRuntime current = instance;
        if (current == null) return;
        current.launchConfig = settings; current.graphicsCompatibility = compatibility;
        current.worker.execute(() -> {
            if (current.enabled) current.environment("launch");
        });
    }
    static void finishingGame() {
        AnalysisRuntime current = instance;
        if (current != null && current.enabled) {
            current.log.record("game_close_requested");
            current.log.close();
        }
    }
    /**
     * Runs a poll on the worker and waits up to three seconds, so the log holds a fresh sample
     * before flushing. Because poll catches everything, captured is false only on timeout,
     * interruption or rejection.
     */
    static AnalysisExport.Prepared flush() {
        AnalysisRuntime current = instance;
        if (current == null) return new AnalysisExport.Prepared(false, false);
        boolean captured = false;
        try {
            current.worker.submit(current::poll).get(3L, TimeUnit.SECONDS);
            captured = true;
        } catch (Exception ignored) { current.log.record("export_capture_incomplete"); }
        return new AnalysisExport.Prepared(captured, current.log.flush(1000L));
    }
    /**
     * The exported environment uses saved settings with currentLaunch false, so it appears as
     * saved_launch_config without launch_renderer. Incidents pass advance false, so they repeat
     * entries already logged without moving the dedupe state.
     */
    static void export(Context context, OutputStream target) throws IOException {
        AnalysisExport.write(directory(context), target, System.currentTimeMillis(), new AnalysisExport.Source() {
            @Override public AnalysisExport.Prepared flush() { return AnalysisRuntime.flush(); }
            @Override public void environment(AnalysisSnapshot.Reporter reporter) {
                collectEnvironment(context, reporter, LaunchSettings.load(context), false, false);
            }
            @Override public void incidents(long since, AnalysisSnapshot.Reporter reporter) {
                AnalysisRuntime current = instance;
                if (current != null) {
                    current.exitHistory(since, reporter, false);
                    current.nativeReports(since, reporter, false);
                } else reporter.record("export_capture_unavailable");
            }
        });
    }
    /**
     * Non-recursive; counts any file whose name contains ".txt" anywhere, such as "x.txt.1", and
     * returns 0 if the directory is missing or unreadable.
     */
    static long storedBytes(Context context) {
        long total = 0L; File[] children = directory(context).listFiles();
        if (children != null) for (File child : children)
            if (child.isFile() && child.getName().contains(".txt")) total += child.length();
        return total;
    }
    private void poll() {
        try {
            AnalysisControl.State state = AnalysisControl.read(directory);
            // started is true on a switch from disabled to enabled, or when the generation changes
            // while enabled (for example "a" then "b"), which reruns the start block.
            boolean started = state.enabled && (!enabled || !state.generation.equals(generation));
            // This is recorded before configure, while the log is still enabled, so the disable
            // marker is written.
            if (!state.enabled && enabled) log.record("analysis_disabled");
            log.configure(state.enabled, state.generation); enabled = state.enabled;
            if (!enabled) { health.reset(); return; }
            if (started) {
                // lastExit is set one below startedMs so an exit stamped exactly at startedMs
                // still passes the "<= lastExit" filter. nextSample 0 forces a sample on this
                // poll, and resetting lastUiAck avoids a false stall.
                generation = state.generation; health.reset(); nextSample = 0L; lastExit = state.startedMs - 1L;
                lastUiAck = SystemClock.uptimeMillis();
                log.record("process_start", "sdk", Build.VERSION.SDK_INT, "model", Build.MODEL,
                        "abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown",
                        "pid", android.os.Process.myPid(), "page_bytes", Os.sysconf(OsConstants._SC_PAGESIZE));
                try { log.record("app_version", "version", application.getPackageManager()
                        .getPackageInfo(application.getPackageName(), 0).versionName); } catch (Exception ignored) {}
                environment("start");
            }
            long now = SystemClock.uptimeMillis();
            // At most one ping is outstanding. lastUiAck advances only when the main looper runs
            // the posted task, so a blocked main thread lets now - lastUiAck grow until health
            // reports a stall.
            if (foreground && pingPending.compareAndSet(false, true))
                main.post(() -> { lastUiAck = SystemClock.uptimeMillis(); pingPending.set(false); });
            // 1 marks a new UI stall, 2 marks recovery from one.
            int transition = health.sample(foreground, now, lastUiAck);
            // A Throwable carrying the main thread's current stack records where the UI thread is
            // stuck, through the normal error logging path.
            if (transition == 1) {
                log.record("ui_stall", "ui_delay_ms", Math.max(0L, now - lastUiAck), "foreground", true);
                Throwable evidence = new Throwable();
                evidence.setStackTrace(Looper.getMainLooper().getThread().getStackTrace());
                log.error("ui_stall_stack", evidence);
            } else if (transition == 2) log.record("ui_recovered");
            // Sampling is paced by uptime: with nextSample 20000 and now 25000 it samples and sets
            // nextSample to 35000. With two-second polls, the real spacing is between 10 and 12
            // seconds.
            if (now >= nextSample) { nextSample = now + 10_000L; sample(now); exitHistory(state.startedMs); nativeReports(state.startedMs); }
        } catch (Throwable ignored) {}
    }
    private void sample(long uptime) {
        Runtime runtime = Runtime.getRuntime();
        // Heap used is total minus free memory of this runtime; rss comes from /proc and is -1
        // when unavailable.
        log.record("heartbeat", "foreground", foreground, "uptime_ms", uptime,
                "ui_delay_ms", Math.max(0L, uptime - lastUiAck),
                "heap_used_bytes", runtime.totalMemory() - runtime.freeMemory(),
                "heap_max_bytes", runtime.maxMemory(), "rss_kib", rss());
        // The memory line records system-wide availability from ActivityManager, not this
        // process's usage.
        ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            manager.getMemoryInfo(info);
            log.record("memory", "system_available_bytes", info.availMem,
                    "system_total_bytes", info.totalMem, "low_memory", info.lowMemory);
        }
        PowerManager power = (PowerManager) application.getSystemService(Context.POWER_SERVICE);
        // getCurrentThermalStatus exists only from API level Q.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && power != null)
            log.record("thermal", "thermal_status", power.getCurrentThermalStatus());
    }
    /**
     * Parses a line such as "VmRSS:   12345 kB" into 12345. It returns -1 if the line is absent or
     * the file cannot be read or parsed.
     */
    static long rss() {
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/status"))) {
            for (String line; (line = reader.readLine()) != null;)
                if (line.startsWith("VmRSS:"))
                    return Long.parseLong(line.substring(6).replace("kB", "").trim());
        } catch (Exception ignored) {}
        return -1L;
    }
    private void environment(String phase) {
        // The generation is captured first, so the snapshot is saved only if the control state is
        // still enabled with that generation after collection; otherwise only the log lines
        // remain.
        String session = generation;
        AnalysisSnapshot.Buffer snapshot = new AnalysisSnapshot.Buffer(role, session,
                System.currentTimeMillis(), phase);
        // Each record goes both to the live log and to the snapshot buffer.
        AnalysisSnapshot.Reporter reporter = (kind, fields) -> {
            log.record(kind, fields);
            snapshot.record(kind, fields);
        };
        LaunchSettings launch = launchConfig;
        // current is true only when launchContext supplied settings. The launcher falls back to
        // saved settings, while a game process without them reports no launch configuration.
        boolean current = launch != null;
        if (launch == null && "launcher".equals(role)) launch = LaunchSettings.load(application);
        collectEnvironment(application, reporter, launch, graphicsCompatibility, current);
        try {
            AnalysisControl.State state = AnalysisControl.read(directory);
            if (state.enabled && session.equals(state.generation)) AnalysisSnapshot.save(directory, role, phase, snapshot);
        } catch (IOException exception) {
            log.record("environment_snapshot_unavailable");
        }
    }
    private static void collectEnvironment(Context context, AnalysisSnapshot.Reporter reporter,
                                           LaunchSettings launch, boolean compatibility,
                                           boolean currentLaunch) {
        try {
            reporter.record("device_environment", "sdk", Build.VERSION.SDK_INT, "model", Build.MODEL,
                    "abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "unknown",
                    "page_bytes", Os.sysconf(OsConstants._SC_PAGESIZE));
            try {
                reporter.record("app_version", "version", context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName);
            } catch (Exception ignored) {}
            // heapMB is widened to bytes, for example 512 becomes 536870912.
            if (launch != null) reporter.record(currentLaunch ? "launch_config" : "saved_launch_config",
                    "width", launch.width, "height", launch.height, "fps", launch.fps,
                    "heap_max_bytes", launch.heapMB * 1048576L,
                    "thermal_policy", launch.thermalPolicy);
            if (currentLaunch) reporter.record("launch_renderer", "graphics_compatibility", compatibility);
            File root = context.getExternalFilesDir(null);
            if (root == null) { reporter.record("environment_unavailable"); return; }
            File game = new File(root, "game"); File mods = new File(game, "mods");
            File runtime = null;
            // The runtime directory depends on the page size; if forPageSize throws, versions are
            // read with a null runtime.
            try { runtime = new File(context.getFilesDir(), RuntimeEnvironment.forPageSize(
                    Os.sysconf(OsConstants._SC_PAGESIZE)).directory); } catch (RuntimeException ignored) {}
            LauncherVersions versions = LauncherVersions.read(new File(game, "ixnedex-core"), runtime, null);
            reporter.record("game_version", "game_version", versions.game, "java_version", versions.java);
            File registry = new File(mods, "enabled_mods.json");
            // A symlinked registry or one over 256 KiB is skipped. A missing file has length 0 and
            // is passed on to ModRegistry.read.
            if (Files.isSymbolicLink(registry.toPath()) || registry.length() > 262_144L) {
                reporter.record("mod_snapshot_unavailable"); return;
            }
            List<String> enabled = ModRegistry.read(registry).enabledIds();
            Set<String> unresolved = new LinkedHashSet<>();
            int enabledScan = 0;
            // At most the first 256 enabled ids are tracked; any beyond that are marked only
            // through the truncated flag.
            for (String id : enabled) { if (unresolved.size() >= 256) break; unresolved.add(id); }
            if (mods.isDirectory()) try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods.toPath())) {
                for (Path item : stream) {
                    // The scan stops after 1024 entries or once every tracked id is resolved. The
                    // counter increments before the check, so reaching 1025 marks truncation.
                    if (++enabledScan > 1024 || unresolved.isEmpty()) break;
                    // Symlinks are not followed; only real directories with a regular
                    // mod_info.json of at most 256 KiB are read.
                    if (!Files.isDirectory(item, LinkOption.NOFOLLOW_LINKS)) continue;
                    Path metadata = item.resolve("mod_info.json");
                    if (!Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)
                            || Files.size(metadata) > 262_144L) continue;
                    try { ModMetadata info = ModMetadata.read(metadata.toFile());
                        // remove succeeds only on the first match, so a duplicated id in several
                        // folders is reported once.
                        if (unresolved.remove(info.id)) reporter.record("enabled_mod",
                                "mod_id", info.id, "mod_version", info.version);
                    } catch (IOException ignored) {}
                }
            }
            for (String missing : unresolved) reporter.record("enabled_mod_unresolved", "mod_id", missing);
            // count is the full enabled list, not the tracked subset; truncated is true when there
            // are over 256 ids or the directory scan hit its cap.
            reporter.record("mod_snapshot", "count", enabled.size(),
                    "truncated", enabled.size() > 256 || enabledScan > 1024);
        } catch (Exception ignored) {
            reporter.record("mod_snapshot_unavailable");
        }
    }
    /**
     * The live variant writes to the log and advances the watermark so each exit is logged once.
     */
    private void exitHistory(long startedMs) { exitHistory(startedMs, log::record, true); }
    private void exitHistory(long startedMs, AnalysisSnapshot.Reporter reporter, boolean advance) {
        // Exit reasons need API level R and are gathered only in the launcher process; the game
        // process reports none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !"launcher".equals(role)) return;
        try {
            ActivityManager manager = (ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager == null) return;
            long last = lastExit;
            for (ApplicationExitInfo info : manager.getHistoricalProcessExitReasons(application.getPackageName(), 0, 16)) {
                // With advance, entries at or below the watermark are skipped: with lastExit 1000
                // and exits at 1000 and 1500, only 1500 is logged and lastExit becomes 1500.
                if (info.getTimestamp() < startedMs || (advance && info.getTimestamp() <= lastExit)) continue;
                String process = info.getProcessName();
                // Only exits of the main process and the ":game" process are reported.
                if (!application.getPackageName().equals(process)
                        && !(application.getPackageName() + ":game").equals(process)) continue;
                last = Math.max(last, info.getTimestamp());
                reporter.record("process_exit_history", "state", process.endsWith(":game") ? "game" : "launcher",
                        "timestamp", info.getTimestamp(), "reason", info.getReason(),
                        "status", info.getStatus(), "rss_kib", info.getRss(), "pss_kib", info.getPss());
            }
            // The watermark moves only after the loop completes; an exception leaves it unchanged
            // so those exits are retried.
            if (advance) lastExit = last;
        } catch (RuntimeException exception) {
            reporter.record("exit_history_unavailable");
        }
    }
    private void nativeReports(long startedMs) { nativeReports(startedMs, log::record, true); }
    private void nativeReports(long startedMs, AnalysisSnapshot.Reporter reporter, boolean advance) {
        // Native crash reports are scanned only from the launcher process.
        if (!"launcher".equals(role)) return;
        try {
            File root = application.getExternalFilesDir(null);
            if (root == null) return;
            AnalysisNativeCrash.Recent recent = AnalysisNativeCrash.recent(root.toPath(), startedMs);
            Set<String> current = new HashSet<>();
            for (AnalysisNativeCrash.Report report : recent.reports) current.add(report.name);
            // Dedupe entries for reports that no longer appear are dropped, keeping the map no
            // larger than the current report set.
            if (advance) nativeReports.keySet().retainAll(current);
            if (recent.truncated) reporter.record("native_failure_scan", "truncated", true);
            for (AnalysisNativeCrash.Report report : recent.reports) {
                try {
                    // A report already logged with the same stamp is skipped; a changed stamp logs
                    // it again.
                    if (advance && report.stamp.equals(nativeReports.get(report.name))) continue;
                    AnalysisNativeCrash.Headers headers = AnalysisNativeCrash.read(report.path);
                    for (String[] row : headers.values) reporter.record("native_failure_header",
                            (Object[]) row);
                    reporter.record("native_failure_report", "timestamp", report.modified,
                            "count", headers.values.size(), "truncated", headers.truncated);
                    // A report is marked as logged only after a successful read, so one that fails
                    // to read is retried on the next poll.
                    if (advance) nativeReports.put(report.name, report.stamp);
                } catch (IOException exception) { reporter.record("native_failure_unavailable"); }
            }
        } catch (Exception ignored) {
            reporter.record("native_failure_unavailable");
        }
    }
    private void lifecycle(Activity activity, String state) {
        // Lifecycle events pass through event, so they are dropped while analysis is disabled.
        event("lifecycle", "activity", activity.getClass().getSimpleName(), "state", state);
    }
    @Override public void onActivityCreated(Activity activity, Bundle bundle) { lifecycle(activity, "created"); }
    @Override public void onActivityStarted(Activity activity) { lifecycle(activity, "started"); }
    /**
     * Resuming resets lastUiAck so time spent in the background is not counted as a UI stall.
     */
    @Override public void onActivityResumed(Activity activity) { resumed.add(activity); foreground = true;
        lastUiAck = SystemClock.uptimeMillis(); lifecycle(activity, "resumed"); }
    /**
     * foreground stays true while any other tracked activity is still resumed.
     */
    @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); foreground = !resumed.isEmpty();
        lifecycle(activity, "paused"); }
    @Override public void onActivityStopped(Activity activity) { lifecycle(activity, "stopped"); }
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}
    @Override public void onActivityDestroyed(Activity activity) { resumed.remove(activity); foreground = !resumed.isEmpty();
        lifecycle(activity, "destroyed"); }
}
