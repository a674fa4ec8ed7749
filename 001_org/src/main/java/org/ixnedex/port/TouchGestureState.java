/*
 * Turns one primary touch contact into desktop mouse, scroll, pan, zoom and map actions sent
 * through Output, choosing the action by the current Mode. A down records the start point, and the
 * first move past the drag slop picks what the drag does: a button press, scroll-target scrolling,
 * inventory scrolling or camera panning. A second pointer turns the contact into a pinch that
 * emits zoom steps, and a hold polled after the hold delay emits a right-click. A lift that never
 * dragged becomes a click, a target or a map action. Every sample is also fed to a
 * TwoFingerHoverState, which may emit a hover instead.
 */
package org.ixnedex.port;

/** Pure touch-to-desktop state machine. */
public final class TouchGestureState {
    public interface Output {
        void move(float x, float y);
        void left(boolean down);
        void right(boolean down);
        void click();
        default void rightClick() { right(true); right(false); }
        void scroll(float delta);
        /**
         * Drops the horizontal delta and forwards only dy to the one-axis scroll.
         */
        default void scroll(float dx, float dy) { scroll(dy); }
        default void target(float x, float y) {}
        void pan(float dx, float dy);
        void endPan();
        void zoom(double detents);
        default void boxSelectionChanged(boolean armed) {}
        void mapAction(boolean secondary, float x, float y);
        default void hover(float x, float y) { move(x, y); }
    }

    public enum Mode { INTERFACE, MAP, MAP_PICKER, REFIT, INVENTORY, TACTICAL, CAMPAIGN, PILOT, OBSERVE }

    public static final long RIGHT_CLICK_HOLD_MS = 650L;

    private final Output out;
    private final float slop;
    private final TwoFingerHoverState hover;
    private Mode mode = Mode.INTERFACE;
    /**
     * A pointer of -1 means no tracked contact; in scrollAxes, bit value 2 passes dx and bit value
     * 1 passes dy.
     */
    private int pointer = -1, scrollAxes;
    private boolean scrollTarget, mapPoint;
    private float lastX, lastY, pinchDistance, startX, startY;
    private long downTime;
    /**
     * suppressUntilUp is set after a hold right-click or a pinch, so later moves and the final
     * lift of that contact produce nothing.
     */
    private boolean dragging, pinching, suppressUntilUp, boxGesture, boxSelecting, leftDown, rightDown, boxArmed;
    private boolean pinchAllowed = true;
    private boolean adaptiveHitTest;

    public TouchGestureState(Output output, float dragSlop) {
        // The slop is at least 1 pixel, and the hover detector shares it and reports through
        // out.hover, which by default only moves the cursor.
        this.out=output; this.slop=Math.max(1f,dragSlop); hover=new TwoFingerHoverState(out::hover,this.slop);
    }
    public boolean isHovering() { return hover.hovering(); }
    public void clearHover() { hover.clearHover(); }
    public boolean consumesUntilUp() { return suppressUntilUp; }
    public void pointerPosition(int pointer,float x,float y) {
        hover.position(pointer,x,y);
    }
    public void extraPointer() { hover.cancel(); }
    /**
     * Changing mode first cancels any gesture in progress, so a button held for the old mode is
     * released.
     */
    public void mode(Mode value) { if(mode!=value){ cancel(); mode=value; } }
    public boolean isBoxSelectionArmed() { return boxArmed; }
    /**
     * Arming only takes effect in TACTICAL; cancel runs first, so a drag in progress cannot turn
     * into a box selection.
     */
    public void armBoxSelection(boolean enabled) { cancel(); setBoxArmed(enabled && mode==Mode.TACTICAL); }
    private void setBoxArmed(boolean value) { if(boxArmed!=value){ boxArmed=value; out.boxSelectionChanged(value); } }

    public void down(int id, float x, float y) { down(id, x, y, 0L); }
    public void down(int id, float x, float y, long time) { down(id, x, y, time, true); }
    public void down(int id, float x, float y, long time, boolean mapPoint) { begin(id, x, y, time, mapPoint, 0, false, false); }
    /**
     * This overload always enables adaptive hit testing and makes the contact a scroll target
     * exactly when scrollAxes is nonzero.
     */
    public void down(int id, float x, float y, long time, boolean mapPoint, int scrollAxes) { begin(id, x, y, time, mapPoint, scrollAxes, true, scrollAxes != 0); }
    public void down(int id, float x, float y, long time, boolean mapPoint, int scrollAxes, boolean adaptiveHitTest) {
        begin(id, x, y, time, mapPoint, scrollAxes, adaptiveHitTest, scrollAxes != 0);
    }

    private void begin(int id, float x, float y, long time, boolean mapPoint, int scrollAxes,
            boolean adaptiveHitTest, boolean scrollTarget) {
        // A down that arrives while a contact is still tracked cancels the whole gesture, hover
        // included, before the new contact starts.
        if(pointer>=0){ cancel(); }
        else resetGesture();
        pointer=id; lastX=startX=x; lastY=startY=y; boxGesture=boxArmed&&mode==Mode.TACTICAL;
        // Only the two axis bits are kept; for example, 7 becomes 3.
        this.scrollAxes=scrollAxes&3;
        this.adaptiveHitTest=adaptiveHitTest;
        this.scrollTarget=scrollTarget; downTime=time;
        // In OBSERVE the cursor is not moved, because touch there only drives the camera.
        this.mapPoint=mapPoint; hover.begin(id,x,y,time); if(mode!=Mode.OBSERVE) out.move(x,y);
    }

    public long holdDelayMillis() {
        // A selection-box candidate never turns into a right-click.
        return pointer >= 0 && !boxGesture ? RIGHT_CLICK_HOLD_MS : 0L;
    }

    /** Promotes one clean contact to right-click without ever committing both buttons together. */
    public boolean hold(long time) {
        long delay=holdDelayMillis();
        // For example, with a down at 1000 ms, hold(1649) returns false and hold(1650) fires; box
        // candidates get a delay of 0 and never fire.
        if(delay==0L || pointer<0 || dragging || pinching || suppressUntilUp || boxSelecting || time-downTime<delay) return false;
        // Setting this before the click makes the later lift skip its own tap click.
        suppressUntilUp=true;
        hover.cancel();
        out.move(lastX,lastY);
        out.rightClick();
        return true;
    }

    public void secondPointer(float distance) {
        // No position of the second contact is known here, so no hover can form.
        hover.cancel();
        startPinch(distance,true);
    }

    public void secondPointer(int id, float x, float y, float distance, long time, boolean mapPoint) {
        // A hover can only form from a clean single contact that has not dragged, pinched, held or
        // started a box selection.
        boolean joinable = pointer>=0 && !dragging && !pinching && !suppressUntilUp && !boxGesture;
        hover.join(id,x,y,time,joinable);
        startPinch(distance,mapPoint);
    }

    private void startPinch(float distance, boolean allowed) {
        if(pointer<0 || suppressUntilUp) return;
        // Any button pressed by a drag is released before zooming starts, so no drag stays held
        // during the pinch.
        pinchAllowed=allowed; releaseButtons(); out.endPan(); boxSelecting=false; dragging=false; pinching=true;
        // Flooring at 1 keeps the first pinch ratio from dividing by zero.
        boxGesture=false; setBoxArmed(false); pinchDistance=Math.max(1f,distance);
    }

    public void pinch(float distance) {
        // In map and refit modes, a pinch zooms only when the contact began on a map point.
        if(!pinching || !pinchAllowed || suppressUntilUp || scrollTarget || distance<=0f || (isMap() || mode==Mode.REFIT) && !mapPoint) return;
        double ratio=distance/pinchDistance; pinchDistance=distance;
        if(ratio<=0 || Double.isNaN(ratio) || Double.isInfinite(ratio)) return;
        // The natural log of the ratio is clamped to ±0.7 and then scaled by 0.65. Going from 100
        // to 200 gives ln 2 ≈ 0.693, so about 0.45 detents; a ratio of 3 clamps to 0.7, giving
        // 0.455.
        double movement=Math.max(-.7,Math.min(.7,Math.log(ratio)))*.65;
        if(movement!=0) out.zoom(movement);
    }

    public void move(int id, float x, float y) {
        hover.position(id,x,y);
        if(id!=pointer || pinching || suppressUntilUp) return;
        float dx=x-lastX, dy=y-lastY;
        // Slop is measured from the start point, not the last one. With a slop of 10, moving from
        // (0,0) to (6,8) gives exactly 10, which is not a drag yet.
        if(!dragging && Math.hypot(x-startX,y-startY)>slop){
            // A dragging contact can no longer form a hover tap.
            hover.cancel();
            dragging=true;
            if(scrollTarget) {
                // A scroll target receives the full travel, including the frame that crosses slop.
                dx=x-startX; dy=y-startY;
            }
            else if(mode==Mode.TACTICAL&&boxGesture){ boxSelecting=true; out.move(startX,startY); out.left(true); leftDown=true; }
            else if(isMap()&&mapPoint||mode==Mode.TACTICAL&&!boxSelecting){ out.move(startX,startY); out.right(true); rightDown=true; }
            else if(mode==Mode.INTERFACE||mode==Mode.REFIT||mode==Mode.CAMPAIGN||isMap()&&!mapPoint||mode==Mode.INVENTORY&&adaptiveHitTest) { out.move(startX,startY); out.left(true); leftDown=true; }
            // Inventory scrolls by the total vertical travel on the frame that crosses slop.
            if(mode==Mode.INVENTORY) { dy=y-startY; }
        }
        // The cursor is pinned to the start point while scrolling. With scrollAxes=1 this sends
        // scroll(0, dy).
        if(scrollTarget && dragging) { out.move(startX,startY); if(scrollAxes!=0) out.scroll((scrollAxes&2)==0?0:dx,(scrollAxes&1)==0?0:dy); }
        else if(mode==Mode.OBSERVE){ if(dragging) out.pan(dx,dy); }
        else if(mode==Mode.INVENTORY && !adaptiveHitTest && dragging){ out.move(startX,startY); out.scroll(dy); }
        else out.move(x,y);
        // Updating these last keeps dx and dy as per-frame deltas on later moves.
        lastX=x; lastY=y;
    }

    /**
     * Using downTime as the lift time makes the elapsed time zero for the hover tap timing.
     */
    public void pointerUp(int id, boolean last) { pointerUp(id,last,downTime); }

    public void pointerUp(int id, boolean last, long timeMillis) {
        // A finished pinch suppresses the rest of the contact, so the remaining finger's lift does
        // not click.
        if(pinching){ pinching=false; suppressUntilUp=true; out.endPan(); }
        if(id==pointer||last){
            if(!suppressUntilUp&&!dragging&&!boxSelecting&&!boxGesture&&pointer>=0){
                // For a tap, PILOT sends target and OBSERVE does nothing. A map point in MAP sends
                // mapAction(false); every other case, scroll targets included, clicks at the last
                // position.
                if(!scrollTarget&&mode==Mode.PILOT) out.target(lastX,lastY);
                else if(!scrollTarget&&mode==Mode.OBSERVE) { /* Touch remains a camera look surface, not a desktop click. */ }
                else { out.move(lastX,lastY); if(!scrollTarget&&mode==Mode.MAP&&mapPoint) out.mapAction(false,lastX,lastY); else out.click(); }
            }
            // Releases any button left held by a drag and disarms box selection once the primary
            // contact lifts.
            releaseButtons(); out.endPan(); pointer=-1; boxGesture=false; setBoxArmed(false);
        }
        // Hover sees the lift after the click logic and may then emit its own hover.
        hover.up(id,last,timeMillis);
        // Only the final lift clears suppressUntilUp, so a new contact starts clean.
        if(last) { resetGesture(); setBoxArmed(false); }
    }

    public void cancel() {
        hover.cancel();
        resetGesture(); setBoxArmed(false);
    }
    private boolean isMap() { return mode==Mode.MAP||mode==Mode.MAP_PICKER; }
    /**
     * Clears the gesture flags but leaves mode and hover untouched; endPan is sent even when no
     * pan was in progress.
     */
    private void resetGesture() { releaseButtons(); out.endPan(); pointer=-1; scrollAxes=0; scrollTarget=false; boxGesture=false; boxSelecting=false; suppressUntilUp=false; pinching=false; dragging=false; }
    /**
     * Sends a button-up only for a button this class pressed, so no unmatched release reaches
     * Output.
     */
    private void releaseButtons() { if(leftDown){ leftDown=false; out.left(false); } if(rightDown){ rightDown=false; out.right(false); } }
}
