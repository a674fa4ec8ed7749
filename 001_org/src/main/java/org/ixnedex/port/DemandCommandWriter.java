/*
 * Turns change notifications into Publisher calls on one daemon thread: a burst of changed() calls
 * becomes one publish 33 ms later, an ACTIVE result is republished every second, and failures
 * retry after 250, 1000 and 2000 ms. Scheduling state is guarded by the monitor while publish runs
 * outside it. run compares revision with a snapshot to detect changes made during a publish, and
 * close() forces a last publish before shutting the executor down.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class DemandCommandWriter {
    private static final long MERGE_MS = 33L;
    private static final long HEARTBEAT_MS = 1_000L;
    private static final long[] RETRY_MS = new long[] { 250L, 1_000L, 2_000L };

    enum Result {
        ACTIVE,
        INACTIVE,
        FAILED;

        static Result success(boolean active) {
            return active ? ACTIVE : INACTIVE;
        }
    }

    interface Publisher {
        Result publish();
    }

    final ScheduledThreadPoolExecutor executor;
    private final Publisher publisher;
    private ScheduledFuture<?> pending;
    private long pendingAt;
    /**
     * Incremented for every scheduled task; run ignores any task whose token is no longer the
     * latest, so a replaced timer that already started does nothing.
     */
    private long timerToken;
    private long revision;
    private int failures;
    private boolean running;
    private boolean closing;
    private boolean closed;

    DemandCommandWriter(String thread, Publisher publisher) {
        this.publisher = publisher;
        executor = new ScheduledThreadPoolExecutor(1, task -> {
            Thread result = new Thread(task, thread);
            result.setDaemon(true);
            return result;
        });
        // Cancelled timers leave the queue, and shutdown discards delayed tasks such as a pending
        // heartbeat.
        executor.setRemoveOnCancelPolicy(true);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
    }

    synchronized void changed() {
        if (closed || closing) return;
        revision++;
        // A failures count above 3 means retries are exhausted and nothing is scheduled, so a new
        // change restarts the backoff; counts 1 to 3 leave the pending retry to pick up the new
        // revision.
        if (failures > RETRY_MS.length) {
            failures = 0;
            schedule(RETRY_MS[0]);
        } else if (failures == 0) {
            schedule(MERGE_MS);
        }
    }

    synchronized void retryIfFailed() {
        if (failures > 0) changed();
    }

    synchronized void close() {
        if (closing || closed) return;
        closing = true;
        revision++;
        // Bumping revision makes an in-flight run republish at 0 ms, and clearing failures gives
        // the final publish a full set of retries.
        failures = 0;
        schedule(0L);
    }

    private void schedule(long delayMs) {
        if (running || closed || executor.isShutdown()) return;
        long dueTime = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(delayMs);
        // Keeps whichever timer fires first: a 1000 ms heartbeat is replaced by a 33 ms merge, but
        // a 33 ms merge is not pushed back by another change.
        if (pending != null && !pending.isDone()) {
            if (pendingAt <= dueTime) return;
            pending.cancel(false);
        }
        pendingAt = dueTime;
        long token = ++timerToken;
        pending = executor.schedule(() -> run(token), delayMs, TimeUnit.MILLISECONDS);
    }

    private void run(long token) {
        long generation;
        synchronized (this) {
            if (closed || token != timerToken) return;
            pending = null;
            running = true;
            generation = revision;
        }
        Result result;
        try {
            result = publisher.publish();
        } catch (RuntimeException error) {
            result = Result.FAILED;
        }
        synchronized (this) {
            running = false;
            if (result == Result.FAILED) {
                // Failures 1, 2 and 3 wait 250, 1000 and 2000 ms. After the fourth, a closing
                // writer gives up and finishes, and otherwise it retries only if a change arrived
                // during the attempt.
                if (++failures <= RETRY_MS.length) {
                    schedule(RETRY_MS[failures - 1]);
                } else if (closing) {
                    finish();
                } else if (revision != generation) {
                    failures = 0;
                    schedule(RETRY_MS[0]);
                }
            } else {
                failures = 0;
                if (revision != generation) {
                    schedule(closing ? 0L : MERGE_MS);
                } else if (closing) {
                    finish();
                } else if (result == Result.ACTIVE) {
                    schedule(HEARTBEAT_MS);
                }
            }
        }
    }

    private void finish() {
        closed = true;
        executor.shutdown();
    }

    /**
     * Stores into a sibling .tmp file and atomically renames it over the target, so the target
     * holds either the old or the new contents; any exception yields false.
     */
    static boolean write(File file, Properties properties) {
        try {
            File temp = new File(file.getPath() + ".tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                properties.store(output, null);
            }
            Files.move(temp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (Exception error) {
            return false;
        }
    }
}
