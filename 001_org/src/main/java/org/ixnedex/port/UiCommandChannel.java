/*
 * Queues UI commands and accumulates gesture totals under this object's lock, and a
 * DemandCommandWriter runs flush to write the whole state to a file as one Properties snapshot.
 * Each change calls scheduling.changed(). Queued commands stay in every snapshot until an
 * acknowledge call covers their sequence number. Zoom and scroll totals belong to the current
 * gesture token, and region scroll totals to a token and target pair; a new token or target starts
 * its totals at zero and increments a generation counter, which lets a reader tell a reset from a
 * change. While inactive, nothing is queued or accumulated.
 */
package org.ixnedex.port;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Properties;
import java.util.concurrent.ScheduledExecutorService;

/** Builds and serializes touch commands without letting file I/O block the game thread. */
public final class UiCommandChannel {
    private final File file;
    private final String session;
    private final ScheduledExecutorService writer;
    private final DemandCommandWriter scheduling;
    /**
     * Holds at most 32 unacknowledged commands, in increasing sequence order.
     */
    private final ArrayDeque<Properties> pending = new ArrayDeque<>();
    /**
     * The first command gets sequence 1, so a send returning 0 means nothing was queued.
     */
    private long sequence, gestureGeneration, scrollGeneration;
    private boolean active, closed;
    private String gestureToken = "", scrollToken = "", scrollTarget = "";
    private double gestureZoom, gestureX, gestureY, gestureScroll, scrollX, scrollY;

    public UiCommandChannel(File file, String session) {
        this.file = file;
        this.session = session;
        this.scheduling = new DemandCommandWriter("Mobile UI commands", this::flush);
        this.writer = scheduling.executor;
        // Requests a first snapshot right away, before any command exists.
        scheduling.changed();
    }

    public synchronized void active(boolean value) {
        if (closed || active==value) return;
        active=value;
        // Deactivating drops the queue and zeroes the totals, and it increments both generations
        // so a reader sees the reset; the gesture position is kept.
        if (!value) { pending.clear(); scrollTarget=""; scrollToken=""; gestureToken=""; scrollY=0; scrollX=0; gestureScroll=0; gestureZoom=0; gestureGeneration++; scrollGeneration++; }
        scheduling.changed();
    }

    public synchronized void acknowledge(long sequenceNumber) {
        if (closed) return;
        boolean changed=false;
        // Acknowledgement is cumulative and relies on increasing order: acknowledging 5 removes
        // every queued command with sequence 1 through 5 from the front.
        while(!pending.isEmpty() && Long.parseLong(pending.peek().getProperty("seq"))<=sequenceNumber){ pending.remove(); changed=true; }
        if(changed) scheduling.changed();
    }

    public synchronized long send(String type,String token,String action,String value) {
        if(closed || !active) return 0L;
        if(pending.size()>=32){
            // The queue is full: nudge a stalled writer and drop this command.
            scheduling.retryIfFailed();
            return 0L;
        }
        Properties command=new Properties();
        command.setProperty("seq", Long.toString(++sequence));
        command.setProperty("time", Long.toString(System.currentTimeMillis()));
        command.setProperty("type",type);
        command.setProperty("token",token);
        command.setProperty("action",action);
        // A null value is stored as an empty string, because Properties rejects null values.
        command.setProperty("value", value==null?"":value);
        pending.add(command);
        scheduling.changed();
        return sequence;
    }

    public synchronized void beginGesture(double x,double y) {
        if(closed || !active || !Double.isFinite(x) || !Double.isFinite(y)) return;
        // Positions are clamped to [0,1]; for example, 1.3 becomes 1 and -0.2 becomes 0.
        gestureX=Math.max(0,Math.min(1,x));
        gestureY=Math.max(0,Math.min(1,y));
        // A new gesture resets both the gesture and region totals and increments both generations,
        // even if the tokens stay the same.
        gestureToken=""; gestureZoom=0; gestureScroll=0; gestureGeneration++;
        scrollTarget=""; scrollToken=""; scrollX=0; scrollY=0; scrollGeneration++;
        scheduling.changed();
    }

    public synchronized void zoom(String token,double detents) {
        if(!active||token==null||token.isEmpty()||!Double.isFinite(detents)) return;
        // Zoom and scroll share one token. For example, zoom("a",0.4) then zoom("a",0.3) gives a
        // zoom total of 0.7; a following scroll("b",1) resets zoom to 0, sets scroll to 1 and
        // increments the generation.
        if(!gestureToken.equals(token)){ gestureToken=token; gestureZoom=0; gestureScroll=0; gestureGeneration++; }
        gestureZoom+=detents;
        scheduling.changed();
    }

    public synchronized void scroll(String token,double detents) {
        if(!active||token==null||token.isEmpty()||!Double.isFinite(detents)) return;
        if(!gestureToken.equals(token)){ gestureToken=token; gestureZoom=0; gestureScroll=0; gestureGeneration++; }
        gestureScroll+=detents;
        scheduling.changed();
    }

    public synchronized void scrollRegion(String token,String target,double dx,double dy) {
        if(!active||token==null||token.isEmpty()||target==null||target.isEmpty()
                ||!Double.isFinite(dx)||!Double.isFinite(dy)) return;
        // Region totals reset when either the token or the target changes.
        if(!scrollToken.equals(token)||!scrollTarget.equals(target)){
            scrollToken=token; scrollTarget=target; scrollX=0; scrollY=0; scrollGeneration++;
        }
        scrollX+=dx; scrollY+=dy;
        scheduling.changed();
    }

    private DemandCommandWriter.Result flush() {
        Properties snapshot=new Properties();
        boolean acceptingCommands;
        // The snapshot is built under the lock and written outside it, so callers are not blocked
        // while the file is written.
        synchronized(this) {
            long published=System.currentTimeMillis();
            acceptingCommands=active;
            snapshot.setProperty("version","1");
            snapshot.setProperty("session",session);
            snapshot.setProperty("time",Long.toString(published));
            snapshot.setProperty("active",Boolean.toString(active));
            snapshot.setProperty("count",Integer.toString(pending.size()));
            snapshot.setProperty("gesture.token",gestureToken);
            snapshot.setProperty("gesture.zoom",Double.toString(gestureZoom));
            snapshot.setProperty("gesture.scroll",Double.toString(gestureScroll));
            snapshot.setProperty("gesture.x",Double.toString(gestureX));
            snapshot.setProperty("gesture.y",Double.toString(gestureY));
            snapshot.setProperty("gesture.generation",Long.toString(gestureGeneration));
            snapshot.setProperty("scroll.token",scrollToken);
            snapshot.setProperty("scroll.target",scrollTarget);
            snapshot.setProperty("scroll.dx",Double.toString(scrollX));
            snapshot.setProperty("scroll.dy",Double.toString(scrollY));
            snapshot.setProperty("scroll.generation",Long.toString(scrollGeneration));
            int index=0;
            // Each queued command is flattened under its index, such as q.0.seq or q.1.action, and
            // "count" gives how many there are.
            for(Properties command:pending){
                for(String key:command.stringPropertyNames()) snapshot.setProperty("q."+index+"."+key,command.getProperty(key));
                index++;
            }
        }
        // A failed write returns FAILED; a successful one reports whether the channel was active
        // when the snapshot was taken.
        return DemandCommandWriter.write(file,snapshot)
                ? DemandCommandWriter.Result.success(acceptingCommands)
                : DemandCommandWriter.Result.FAILED;
    }

    public synchronized void close() {
        if(closed) return;
        // active(false) has to run before closed is set, because active returns early once the
        // channel is closed, and it clears the queue and totals.
        active(false); closed=true; scheduling.close();
    }
}
