/*
 * Records sanitized, tab-separated event rows for one process role into a small set of
 * size-rotated text files, and exports the files of all roles as one text report. Callers on any
 * thread format rows and put them on a bounded in-memory queue under this object's monitor. One
 * daemon worker thread drains the queue in batches, appends to the active segment, rotates
 * segments by size and forces data to disk. A per-role state properties file keeps the recording
 * state, drop count and rotation count, so the next instance can report a run that did not end
 * normally. A per-role owner lock allows one writer per role, and a per-role io lock keeps export
 * and writing from overlapping.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Properties;

/**
 * The instance monitor guards the queue, counters and flags; file work runs on the worker thread
 * outside it, apart from short snapshot blocks.
 */
public final class AnalysisLog implements AutoCloseable {
    /**
     * Priority 0 rows are refused once the queue holds 512 - 64 = 448 entries, which keeps 64
     * slots for rows of priority 1 or more.
     */
    public static final int QUEUE_CAPACITY = 512, FILE_COUNT = 4;
    public static final long FILE_BYTES = 4_000_000L, TOTAL_BUDGET_BYTES = 50_000_000L;
    /**
     * MAX_FIELDS caps key/value pairs per row and stack frames per throwable; BATCH is how many
     * entries the worker takes per pass.
     */
    private static final int CRITICAL_RESERVE = 64, MAX_FIELDS = 24, BATCH = 32;
    /**
     * Roles that export walks, in this order.
     */
    private static final String[] ROLES = {"launcher", "game", "jvm"};
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("uuuu-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private final File directory;
    private final String role;
    private final ArrayDeque<Entry> queue = new ArrayDeque<>();
    private final Thread worker;
    /**
     * closing is set by close or a worker interrupt and is never cleared; finished is set when the
     * worker exits.
     */
    private boolean enabled, closing, finished;
    private String generation = "";
    /**
     * accepted is the sequence of the last queued entry, completed the last one the worker handled
     * (written or dropped), synced the last one forced to disk; flush compares them. nextIoAttempt
     * and lastSync are System.nanoTime values.
     */
    private long accepted, completed, synced, dropped, lastDropReport, nextIoAttempt, rotations, lastSync, lastWritten;
    /**
     * dirty means rows were appended since the last forced sync; ioHealthy turns false when a
     * batch could not be written.
     */
    private boolean dirty, syncRequested, previousChecked, ioHealthy = true;
    /**
     * Held for the worker's whole lifetime once the first write claims the role.
     */
    private FileChannel ownerChannel;
    private FileLock ownerLock;

    /**
     * sequence comes from accepted; priority runs from 0 to 3, and higher priority can evict
     * lower.
     */
    private static final class Entry { final long sequence; final String text; final int priority; Entry(long s, String t, int p){ sequence=s; text=t; priority=p; } }

    /**
     * If the directory is null, the role check fails or the thread cannot start, worker stays null
     * and every recording method returns without queueing.
     */
    public AnalysisLog(File directory, String role) {
        this.directory = directory;
        this.role = role;
        Thread created = null;
        try {
            if (directory != null && AnalysisSanitizer.role(role)) {
                created = new Thread(this::run, "Analysis writer " + role);
                created.setDaemon(true);
                created.start();
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { created = null; }
        worker = created;
    }

    /**
     * Switching generation while enabled closes the old segment with segment_end before opening
     * the new one with segment_start, both at priority 1 so they can use the reserved slots.
     */
    public synchronized void configure(boolean enable, String requestedGeneration) {
        try {
            if (closing || worker == null) return;
            boolean next = enable && AnalysisControl.validGeneration(requestedGeneration);
            // Nothing changes when the log stays disabled, or stays enabled with the same
            // generation.
            if (enabled == next && (!next || generation.equals(requestedGeneration))) return;
            if (enabled) enqueue(format(generation, "segment_end", "state", "disabled"), 1);
            enabled = next;
            if (next) {
                generation = requestedGeneration;
                enqueue(format(generation, "segment_start", "state", "enabled"), 1);
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { enabled = false; }
    }
    public synchronized boolean isEnabled() { return enabled && !closing; }
    public synchronized long droppedLines() { return dropped; }

    /**
     * The listed events get priority 1; all others get priority 0 and are the first refused when
     * the queue fills. A failure while formatting is counted as a dropped line instead of thrown.
     */
    public void record(String event, Object... fields) {
        try {
            synchronized (this) {
                if (!enabled || closing || worker == null) return;
                int priority = "ui_stall".equals(event) || "process_exit_history".equals(event) ||
                    "launch_failure".equals(event) || "jvm_frame_gap".equals(event) ||
                    "jvm_thread".equals(event) || "jvm_shutdown_intent".equals(event) ? 1 : 0;
                enqueue(format(generation, event, fields), priority);
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { noteDrop(); }
    }

    /**
     * Writes one header row per throwable in the cause chain, then one row per stack frame. For
     * the two uncaught-exception events the header and first four frames get priority 3; otherwise
     * headers get 2 and frames 1.
     */
    public void error(String event, Throwable error) {
        if (!isEnabled() || error == null) return;
        try {
            IdentityHashMap<Throwable, Boolean> seen = new IdentityHashMap<>();
            int chain = 0;
            boolean critical = "uncaught_exception".equals(event) || "jvm_uncaught_exception".equals(event);
            // The walk stops after 8 throwables or at a repeated cause, compared by identity, so a
            // cause cycle ends it; chain is incremented in the test, so count runs from 1 to 8.
            for (Throwable current = error; current != null && chain++ < 8 && seen.put(current, Boolean.TRUE)==null; current = current.getCause()) {
                critical(event, critical ? 3 : 2, "exception_class", current.getClass().getName(), "count", chain);
                StackTraceElement[] frames = current.getStackTrace();
                int limit = Math.min(MAX_FIELDS, frames.length);
                for (int i = 0; i < limit; i++) {
                    StackTraceElement frame = frames[i];
                    String location = frame.isNativeMethod() ? "Native Method" :
                        frame.getFileName()==null ? "Unknown Source" :
                        frame.getFileName()+(frame.getLineNumber()<0 ? "" : ":"+frame.getLineNumber());
                    critical(event, critical && i < 4 ? 3 : 1, "frame", frame.getClassName()+'.'+frame.getMethodName()+'('+location+')');
                }
                // Example: 30 frames gives 24 frame rows and one remaining_frames=6 row.
                if (frames.length > limit) critical(event, 1, "remaining_frames", Integer.toString(frames.length-limit));
            }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { noteDrop(); }
    }

    /**
     * Splits the sanitized line at its first '=' into one key and value; a line that sanitizes to
     * null is ignored, and one without '=' makes substring throw, which the catch counts as a
     * drop.
     */
    public void diagnostic(String stream, String line) {
        if (!isEnabled()) return;
        try {
            String safe = AnalysisSanitizer.diagnosticLine(line);
            if (safe == null) return;
            int split = safe.indexOf('=');
            critical("runtime_error", safe.startsWith("exception_class=") ? 2 : 1, "source", stream, safe.substring(0, split), safe.substring(split+1));
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) { noteDrop(); }
    }

    private String format(String generation, String event, Object... fields) { return format(Instant.now(), role, generation, event, fields); }
    /**
     * Builds time, role, generation and sanitized event separated by tabs, then key=value pairs
     * read two at a time, up to MAX_FIELDS pairs. A trailing unpaired value, a non-String key or a
     * null sanitized value is skipped. A pair that would push the line past MAX_LINE_CHARS is
     * skipped while later shorter pairs may still fit; the +2 covers the tab and '='.
     */
    static String format(Instant time, String role, String generation, String event, Object... fields) {
        StringBuilder line = new StringBuilder(256).append(TIME.format(time)).append('\t').append(role).append('\t').append(generation).append('\t').append(AnalysisSanitizer.event(event));
        if (fields != null) {
            for (int i = 0; i + 1 < fields.length && i < MAX_FIELDS * 2; i += 2) {
                if (!(fields[i] instanceof String)) continue;
                String key = (String) fields[i];
                String value = AnalysisSanitizer.value(key, fields[i + 1]);
                if (value != null && line.length() + key.length() + value.length() + 2 <= AnalysisSanitizer.MAX_LINE_CHARS) line.append('\t').append(key).append('=').append(value);
            }
        }
        return line.toString();
    }
    /**
     * Rechecks the state under the lock, because error and diagnostic test isEnabled without
     * holding it across the whole call.
     */
    private void critical(String event, int priority, Object... fields) { synchronized(this){ if(enabled && !closing && worker != null) enqueue(format(generation,event,fields), priority); } }
    /**
     * Saturates at Long.MAX_VALUE instead of wrapping.
     */
    private synchronized void noteDrop() { if(dropped != Long.MAX_VALUE) dropped++; }
    /**
     * Needs the monitor held, which every caller has. Example: with 448 entries a priority 0 row
     * is dropped but a priority 1 row is added. At 512 entries a new row evicts the oldest entry
     * of strictly lower priority, or is itself dropped if none exists; either way one drop is
     * counted.
     */
    private void enqueue(String line, int priority) {
        if (priority == 0 && queue.size() >= QUEUE_CAPACITY - CRITICAL_RESERVE) {
            noteDrop();
            return;
        }
        if (queue.size() >= QUEUE_CAPACITY) {
            Entry victim = null;
            for (Entry candidate : queue) if (candidate.priority < priority) { victim = candidate; break; }
            if (victim == null) { noteDrop(); return; }
            queue.remove(victim);
            noteDrop();
        }
        queue.addLast(new Entry(++accepted, line, priority));
        notifyAll();
    }
    /**
     * Waits until every entry accepted before the call is forced to disk, the worker has exited,
     * or the deadline passes; the timeout is clamped to 0 to 2000 ms, so flush(5000) waits at most
     * two seconds. Once the worker has handled the target with a failed write, it returns false at
     * once.
     */
    public boolean flush(long timeout) {
        long deadline = System.nanoTime() + Math.max(0L, Math.min(2_000L, timeout)) * 1_000_000L;
        synchronized(this){
            // syncRequested makes the worker force data even when the target rows were already
            // written.
            long target = accepted; syncRequested = true; notifyAll();
            while ((synced < target) && !finished) {
                if (completed >= target && !ioHealthy) return false;
                long remaining = deadline - System.nanoTime();
                if (remaining <= 0L) return false;
                // At least 1 ms, because a rounded-down wait(0) would wait with no limit.
                try { wait(Math.max(1L, remaining/1_000_000L)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
            }
            return synced >= target && ioHealthy;
        }
    }
    /**
     * Only the first call acts: it queues a closing segment_end, stops new records and wakes the
     * worker so it drains and exits, then flushes outside the lock so the worker can take the
     * monitor.
     */
    @Override public void close() {
        try {
            synchronized(this){
                if(closing) return;
                if(enabled) enqueue(format(generation,"segment_end","state","closed"), 1);
                enabled=false; closing=true; notifyAll();
            }
            flush(500);
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {}
    }

    /**
     * Takes up to BATCH entries under the lock, writes them without it, then publishes the result
     * under the lock. With nothing unsynced it waits with no timeout; with dirty rows it waits
     * only until a second has passed since lastSync, then runs a pass that forces them.
     */
    private void run() {
        try {
        while (true) {
            List<Entry> batch = new ArrayList<>(BATCH); String snapshotGeneration; long snapshotDropped; boolean sync;
            synchronized(this){
                while(queue.isEmpty() && !closing && !syncRequested){
                    // An interrupt is treated as a close request, so the loop drains and exits.
                    try {
                        if(!dirty) wait(); else { long waitNanos=1_000_000_000L - (System.nanoTime()-lastSync); if(waitNanos>0) wait(Math.max(1L,waitNanos/1_000_000L)); else break; }
                    } catch(InterruptedException ignored){ closing=true; }
                }
                // The worker exits only when the queue is empty, closing is set and nothing
                // written remains unforced.
                if(queue.isEmpty() && closing && !dirty) return;
                while(batch.size()<BATCH && !queue.isEmpty()) batch.add(queue.removeFirst());
                // Snapshots taken now keep the status row written outside the lock consistent with
                // this pass.
                snapshotDropped=dropped; snapshotGeneration=generation;
                // A sync is needed when flush asked for one, on close, once a second for dirty
                // data, or when the batch holds any entry of priority above 0.
                sync = syncRequested || closing || dirty && System.nanoTime()-lastSync>=1_000_000_000L;
                syncRequested=false;
                for(Entry entry:batch) if(entry.priority > 0) sync=true;
                // A pass with nothing to write and nothing to force only wakes flush waiters.
                if(batch.isEmpty() && !dirty){
                    notifyAll();
                    continue;
                }
            }
            boolean wrote=false;
            boolean retry;
            do {
                retry=false;
            try {
                // During the one-second backoff after a failed write the batch is not written and
                // is counted as dropped below.
                if(System.nanoTime() >= nextIoAttempt) {
                    // A log_capture_status row with the total drop count is added only when that
                    // count grew since it was last written.
                    write(batch, snapshotDropped>lastDropReport && AnalysisControl.validGeneration(snapshotGeneration) ? format(snapshotGeneration,"log_capture_status","dropped_lines",snapshotDropped) : null, sync);
                    wrote=true; lastDropReport=snapshotDropped;
                }
            } catch(SnapshotBusy ignored) {
                // SnapshotBusy means the io lock is held elsewhere, as export does; the same batch
                // is retried every 20 ms until it is written, another failure occurs, or the
                // thread is interrupted.
                retry=true;
                try { Thread.sleep(20); } catch(InterruptedException interrupted){ Thread.currentThread().interrupt(); retry=false; }
            } catch(Exception | LinkageError | OutOfMemoryError ignored) {
                nextIoAttempt = System.nanoTime()+1_000_000_000L;
            }
            } while(retry);
            synchronized(this){
                // An unwritten batch counts as dropped and marks I/O unhealthy so flush can report
                // failure; clearing dirty lets the loop return to an untimed wait.
                if(!wrote) { for(int i=0;i<batch.size();i++) noteDrop(); ioHealthy=false; dirty=false; }
                else ioHealthy=true;
                // completed advances even for a dropped batch; flush checks it together with
                // ioHealthy.
                if(!batch.isEmpty()) completed=batch.get(batch.size()-1).sequence;
                notifyAll();
            }
        }
        } catch (RuntimeException | LinkageError | OutOfMemoryError ignored) {
            // An unexpected failure disables recording and discards queued rows.
            synchronized(this){ enabled=false; queue.clear(); ioHealthy=false; }
        } finally {
            try { if(ownerLock != null) ownerLock.release(); } catch(Exception ignored) {}
            try { if(ownerChannel != null) ownerChannel.close(); } catch(Exception ignored) {}
            // finished lets flush return instead of waiting for a worker that is gone.
            synchronized(this){finished=true;notifyAll();}
        }
    }

    /**
     * Rejects a symbolic-link directory and anything that is not a directory without following
     * links; create makes missing parents.
     */
    private Path root(boolean create) throws IOException {
        Path path = directory.toPath().toAbsolutePath().normalize();
        if(Files.isSymbolicLink(path)) throw new IOException("Invalid analysis directory");
        if(create) Files.createDirectories(path);
        if(!Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) throw new IOException("Analysis directory unavailable");
        return path;
    }
    /**
     * Writes one batch under the role's io lock after claiming the owner lock once per instance.
     * The first successful pass also reads the previous marker to restore counters and report an
     * unclean end, then marks the state as recording.
     */
    private void write(List<Entry> entries, String status, boolean sync) throws IOException {
        Path base=root(true);
        if(ownerLock == null) {
            FileChannel chosen = openLock(base.resolve(role + ".owner.lock"));
            try {
                FileLock lock = null;
                // tryLock returns null when another process holds the lock and throws
                // OverlappingFileLockException when this JVM does; both fail the write as already
                // owned.
                try { lock = chosen.tryLock(); } catch(OverlappingFileLockException ignored) {}
                if(lock == null) throw new IOException("Analysis role already owned");
                ownerChannel = chosen;
                ownerLock = lock;
            } finally { if(ownerChannel != chosen) chosen.close(); }
        }
        try(FileChannel ioChannel=openLock(base.resolve(role+".io.lock"))) {
        FileLock ioLock=null; try{ioLock=ioChannel.tryLock();}catch(OverlappingFileLockException ignored){}
        // SnapshotBusy is an IOException subtype that run catches first so it retries instead of
        // backing off.
        if(ioLock==null)throw new SnapshotBusy(); try{
        if(!previousChecked){
            Properties marker;
            try { marker = readMarker(base, role); }
            catch(IOException|IllegalArgumentException ignored) {
                // An unreadable marker path is still checked, so a symbolic link or non-regular
                // file fails the write instead of being overwritten.
                verifyFile(base.resolve(role + ".state.properties"));
                marker = new Properties();
                append(base, format(generation,"previous_recording_state_unavailable","state","unknown"));
            }
            // Set only here, so a failure before this point repeats the whole check on the next
            // pass.
            previousChecked=true; rotations=nonnegative(marker.getProperty("rotation_count"));
            synchronized(this){
                long recovered=nonnegative(marker.getProperty("dropped_lines"));
                // Drops recorded by the previous instance are added to this one, saturating at
                // Long.MAX_VALUE, so the count carries across runs.
                dropped=recovered>Long.MAX_VALUE-dropped?Long.MAX_VALUE:dropped+recovered;
            }
            String priorGeneration = marker.getProperty("generation", "");
            // A marker still saying recording means the previous instance never wrote ended; its
            // last update time goes into the row.
            if("recording".equals(marker.getProperty("state")) && AnalysisControl.validGeneration(priorGeneration))
                append(base,format(priorGeneration,"previous_recording_interrupted","state","unclean_end","timestamp",nonnegative(marker.getProperty("updated_ms"))));
            writeMarker(base,"recording");
        }
        if(status != null) append(base, status);
        // lastWritten becomes synced at the next forced sync.
        for(Entry entry:entries){append(base, entry.text); lastWritten=entry.sequence;}
        // Example: with sync false but lastSync 1.2 s ago, the segment is still forced and the
        // marker rewritten.
        if(sync || System.nanoTime()-lastSync>=1_000_000_000L){
            // Only segment 0 is forced here; append forces it before rotation moves it.
            Path file=segment(base,0);
            if(Files.exists(file,LinkOption.NOFOLLOW_LINKS))
                try(FileChannel channel=FileChannel.open(file,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){channel.force(true);}
            // The marker says ended once the log is closing or disabled.
            String state; synchronized(this){state=enabled&&!closing?"recording":"ended";}
            writeMarker(base,state);
            synchronized(this){synced=Math.max(synced,lastWritten);dirty=false;lastSync=System.nanoTime();notifyAll();}
        }
        } finally { ioLock.release(); }
        }
    }
    private static final class SnapshotBusy extends IOException {}
    /**
     * Lock files are created if missing, so export also creates them.
     */
    private static FileChannel openLock(Path path) throws IOException {
        if(Files.isSymbolicLink(path))throw new IOException("Invalid analysis lock");
        return FileChannel.open(path,StandardOpenOption.CREATE,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS);
    }
    /**
     * Index 0 is the active file; higher indexes are older.
     */
    private Path segment(Path base,int index){ return base.resolve(role+'.'+index+".txt"); }
    /**
     * A row may be at most 8192 encoded bytes with its newline. If it would push segment 0 past
     * FILE_BYTES, segment 0 is forced, the oldest is deleted and each other moves up one index.
     * Example: 3,999,950 bytes plus a 100-byte row gives 4,000,050, so rotation runs first.
     */
    private void append(Path base,String line) throws IOException {
        byte[] encoded=(line+'\n').getBytes(StandardCharsets.UTF_8); if(encoded.length>8192)throw new IOException("Analysis row too large");
        Path active=segment(base,0);
        verifyFile(active);
        if(Files.exists(active,LinkOption.NOFOLLOW_LINKS)&&Files.size(active)+encoded.length>FILE_BYTES){
            try(FileChannel channel=FileChannel.open(active,StandardOpenOption.WRITE,LinkOption.NOFOLLOW_LINKS)){channel.force(true);}
            // Every segment path is checked before any is deleted or moved.
            for(int index=FILE_COUNT-1;index>=0;index--)verifyFile(segment(base,index));
            Files.deleteIfExists(segment(base,FILE_COUNT-1));
            for(int index=FILE_COUNT-2;index>=0;index--)if(Files.exists(segment(base,index),LinkOption.NOFOLLOW_LINKS))Files.move(segment(base,index),segment(base,index+1),StandardCopyOption.REPLACE_EXISTING);
            rotations++;
        }
        // Opened per row in append mode, creating a new segment 0 after rotation; each completed
        // append sets dirty.
        try(FileChannel channel=FileChannel.open(active,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.APPEND,LinkOption.NOFOLLOW_LINKS)){
            ByteBuffer buffer=ByteBuffer.wrap(encoded); while(buffer.hasRemaining()) channel.write(buffer);
        } dirty=true;
    }
    /**
     * Missing, malformed or negative values read as 0.
     */
    private static long nonnegative(String value){ try{return Math.max(0L,Long.parseLong(value));}catch(RuntimeException ignored){return 0L;} }
    /**
     * A missing marker yields empty properties. Files over 2048 bytes are rejected; the 2049-byte
     * buffer also catches a file that grew after the size check.
     */
    private static Properties readMarker(Path base,String role)throws IOException{
        Path marker=base.resolve(role+".state.properties"); verifyFile(marker); Properties result=new Properties();
        if(!Files.exists(marker,LinkOption.NOFOLLOW_LINKS))return result; if(Files.size(marker)>2048)throw new IOException("Invalid analysis state");
        try(FileChannel channel=FileChannel.open(marker,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS)){
            ByteBuffer buffer=ByteBuffer.allocate(2049); while(buffer.hasRemaining()&&channel.read(buffer)>0);
            if(buffer.position()>2048)throw new IOException("Invalid analysis state"); result.load(new ByteArrayInputStream(buffer.array(),0,buffer.position()));
        }
        return result;
    }
    /**
     * Writes the whole marker to a temporary file, forces it, then moves it over the marker,
     * atomically where the file system supports it.
     */
    private void writeMarker(Path base,String state)throws IOException{
        // generation and dropped are read under the monitor because other threads change them.
        Properties values=new Properties(); synchronized(this){values.setProperty("generation",generation); values.setProperty("dropped_lines",Long.toString(dropped));}
        values.setProperty("state",state); values.setProperty("updated_ms",Long.toString(System.currentTimeMillis())); values.setProperty("rotation_count",Long.toString(rotations));
        ByteArrayOutputStream bytes=new ByteArrayOutputStream(); values.store(bytes,null);
        Path marker=base.resolve(role+".state.properties"), temp=base.resolve(role+".state.tmp");
        verifyFile(marker); verifyFile(temp);
        try(FileChannel channel=FileChannel.open(temp,StandardOpenOption.CREATE,StandardOpenOption.WRITE,StandardOpenOption.TRUNCATE_EXISTING,LinkOption.NOFOLLOW_LINKS)){
            ByteBuffer buffer=ByteBuffer.wrap(bytes.toByteArray()); while(buffer.hasRemaining())channel.write(buffer); channel.force(true);
        }
        try{Files.move(temp,marker,StandardCopyOption.ATOMIC_MOVE,StandardCopyOption.REPLACE_EXISTING);}catch(AtomicMoveNotSupportedException ignored){Files.move(temp,marker,StandardCopyOption.REPLACE_EXISTING);}
    }
    /**
     * A missing path passes; a symbolic link or an existing non-regular file throws.
     */
    private static void verifyFile(Path path) throws IOException{ if(Files.isSymbolicLink(path)||Files.exists(path,LinkOption.NOFOLLOW_LINKS)&&!Files.isRegularFile(path,LinkOption.NOFOLLOW_LINKS))throw new IOException("Invalid analysis segment"); }

    /**
     * Writes a fixed header, then for each role a state summary and its segments from oldest
     * (index 3) to newest (0). Each role is read while holding its io lock, so its writer cannot
     * append or rotate during the copy. A segment that fails checks or exceeds FILE_BYTES becomes
     * a skipped_invalid_segment row. A missing directory yields only the header.
     */
    public static void export(File source, OutputStream destination) throws IOException {
        if(source==null || destination==null) throw new IOException("Analysis export unavailable");
        Path directory=source.toPath().toAbsolutePath().normalize();
        if(Files.isSymbolicLink(directory)) throw new IOException("Invalid analysis directory");
        destination.write(("SS Mobile analysis TXT\nExport UTC: "+TIME.format(Instant.now())+
                "\nColumns: UTC / process / run generation / event / whitelisted fields\nStorage cap: 50,000,000 bytes; role segments: 48,000,000 bytes plus bounded incident metadata."+
                "\nContains retained runs only. Rotation removes old rows; queue overflow drops rows; partial trailing rows are omitted.\nRoles are copied in sequence, not one simultaneous snapshot. Recording queues remain bounded during export.\nRecording without a normal end can mean crash, kill, power loss, or an unfinished recording; it is not proof of a crash.\nOnly already-synced data is durable; sudden termination can lose the tail. Review structured diagnostics before sharing.\n\n")
                .getBytes(StandardCharsets.UTF_8));
        if(!Files.isDirectory(directory,LinkOption.NOFOLLOW_LINKS)) return;
        for(String role:ROLES){
            try(FileChannel ioChannel=openLock(directory.resolve(role+".io.lock"))){
            FileLock ioLock=exportLock(ioChannel); try{
            Properties marker; try{marker=readMarker(directory,role);}catch(IOException|IllegalArgumentException ignored){marker=new Properties();exportRow(destination,role+": state_metadata_unavailable=true");}
            // Any state other than recording or ended is shown as unknown.
            String state=marker.getProperty("state",""); if(!"recording".equals(state)&&!"ended".equals(state))state="unknown";
            exportRow(destination,role+": state="+state+", dropped_lines="+nonnegative(marker.getProperty("dropped_lines"))+", rotated_segments="+nonnegative(marker.getProperty("rotation_count")));
            for(int index=FILE_COUNT-1;index>=0;index--){
                Path path=directory.resolve(role+'.'+index+".txt"); FileChannel channel=null; final long bytes;
                try{
                    verifyFile(path); if(!Files.exists(path,LinkOption.NOFOLLOW_LINKS))continue;
                    channel=FileChannel.open(path,StandardOpenOption.READ,LinkOption.NOFOLLOW_LINKS); bytes=channel.size();
                    if(bytes>FILE_BYTES)throw new IOException("Analysis segment exceeds limit");
                }catch(IOException ignored){if(channel!=null)channel.close();exportRow(destination,role+": skipped_invalid_segment="+index);continue;}
                try{exportRow(destination,"--- "+role+" retained segment "+index+" ---"); new Segment(role,channel,bytes).copy(destination);}finally{channel.close();}
            }
            } finally { ioLock.release(); }
            }
        }
        destination.flush();
    }
    private static void exportRow(OutputStream destination,String line)throws IOException{destination.write((line+'\n').getBytes(StandardCharsets.UTF_8));}
    /**
     * Polls tryLock every 2 ms for up to 200 ms; the overlap exception raised when this JVM's
     * writer holds the lock counts as busy.
     */
    private static FileLock exportLock(FileChannel channel)throws IOException{
        long deadline=System.nanoTime()+200_000_000L;
        do{try{FileLock lock=channel.tryLock();if(lock!=null)return lock;}catch(OverlappingFileLockException ignored){} try{Thread.sleep(2);}catch(InterruptedException error){Thread.currentThread().interrupt();throw new IOException("Analysis export interrupted");}}while(System.nanoTime()<deadline);
        throw new IOException("Analysis snapshot busy; retry after a moment");
    }

    /**
     * Copies the first bytes bytes of the channel line by line through the export sanitizer.
     */
    private static final class Segment {
        final String role; final FileChannel input; final long bytes;
        Segment(String role,FileChannel input,long bytes){this.role=role;this.input=input;this.bytes=bytes;}
        void copy(OutputStream destination)throws IOException{
            ByteBuffer input=ByteBuffer.allocate(8192);
            // overflow marks a line longer than 8192 bytes, which is dropped whole up to its
            // newline.
            ByteArrayOutputStream line=new ByteArrayOutputStream(256); long remaining=bytes; boolean overflow=false;
                while(remaining>0){
                    // Each read is limited so the copy never passes the size taken when the
                    // channel was opened.
                    input.clear(); input.limit((int)Math.min(input.capacity(),remaining));
                    int read=this.input.read(input); if(read<0)break; if(read==0)continue; remaining-=read; input.flip();
                    while(input.hasRemaining()){
                        byte value=input.get();
                        if(value=='\n'){
                            // Bytes are decoded per complete line, so a multi-byte character split
                            // across reads stays intact; a final line with no newline is never
                            // written.
                            if(!overflow){String safe=AnalysisSanitizer.exportLine(new String(line.toByteArray(),StandardCharsets.UTF_8),role); if(safe!=null)destination.write((safe+'\n').getBytes(StandardCharsets.UTF_8));}
                            line.reset(); overflow=false;
                        } else if(line.size()<8192&&!overflow) line.write(value); else overflow=true;
                    }
                }
        }
    }
}
