/*
 * Routes each touch pointer to the child view that first accepted it, so separate children can
 * follow separate fingers at the same time. dispatchTouchEvent hit-tests each new pointer front to
 * back with local and occupied. It records the claiming child and its pointer-id bitmask in
 * owners, then forwards to each owner a copy that subset cuts down to that owner's pointers and
 * deliver shifts into the child's coordinates. A copy of the latest event is kept in last so
 * cancelTouches can send cancels to every owner. The epoch counter lets a running dispatch stop
 * when a cancel happens during delivery.
 */
package org.ixnedex.port;

import android.content.Context;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Dispatches each pointer to the child it went down on, so several children can be touched at once. */
public final class MultiTouchLayout extends FrameLayout {
  /**
   * Maps each child to a bitmask of the pointer ids it owns, where bit n means id n; insertion
   * order decides the order in which owners receive events.
   */
  private final Map<View, Integer> owners = new LinkedHashMap<>();
  /**
   * This class owns this copy of the most recent event and recycles it when it is replaced or
   * cleared; cancelTouches builds its cancel events from it.
   */
  private MotionEvent last;
  /**
   * Bumped by each cancelTouches call; dispatch compares it with a saved value to notice a cancel
   * that ran while a child was handling an event.
   */
  private long epoch;

  public MultiTouchLayout(Context context) {
    super(context);
    setMotionEventSplittingEnabled(true);
  }

  /**
   * Always returns true, so this layout keeps getting the whole gesture even when no child takes
   * it.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent event) {
    int action = event.getActionMasked();
    // A new first pointer starts a fresh gesture, so anything still owned from an unfinished one
    // is cancelled before routing.
    if (action == MotionEvent.ACTION_DOWN) cancelTouches();
    if (action == MotionEvent.ACTION_CANCEL) {
      cancelTouches();
      return true;
    }
    // A nested cancelTouches() during delivery changes epoch and ends this dispatch.
    long seen = epoch;
    // Kept as a copy so cancelTouches can still build cancels from it after this dispatch has
    // returned.
    if (last != null) last.recycle();
    last = MotionEvent.obtain(event);

    // Bitmask of every pointer id present in this event; for example, ids 0 and 2 give 0b101.
    int live = 0;
    for (int index = 0; index < event.getPointerCount(); index++) {
      live |= 1 << event.getPointerId(index);
    }
    // Iterates over a copy because cancel removes entries. Children that left this layout, were
    // hidden, or hold no pointer still present in the event get a cancel and lose ownership.
    for (View view : new ArrayList<>(owners.keySet())) {
      if (view.getParent() != this || view.getVisibility() != VISIBLE) {
        cancel(view, event);
        continue;
      }
      Integer owned = owners.get(view);
      if (owned != null && (owned & live) == 0) cancel(view, event);
    }
    if (epoch != seen) return true;

    View primary = null;
    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
      // The pointer going down is first removed from every owner, so a reused id is not still
      // credited to a child that held it earlier.
      int changed = 1 << event.getPointerId(event.getActionIndex());
      for (View view : new ArrayList<>(owners.keySet())) {
        Integer owned = owners.get(view);
        if (owned == null) continue;
        int remaining = owned & ~changed;
        if (remaining == 0) owners.remove(view); else owners.put(view, remaining);
      }
      // The topmost child under the new pointer that occupied accepts takes it. An existing owner
      // just adds the pointer to its mask and gets the event in the loop below. Otherwise the
      // child is offered that pointer alone, as a DOWN made by subset, and becomes its owner if it
      // accepts. If it declines, the search moves on to the child behind it.
      for (View view : frontToBack(this)) {
        float[] local = local(this, view, event.getX(event.getActionIndex()), event.getY(event.getActionIndex()));
        if (local == null || !occupied(view, local[0], local[1])) continue;
        Integer owned = owners.get(view);
        if (owned != null) {
          owners.put(view, owned | changed);
          break;
        }
        boolean active = deliver(view, event, changed, false);
        // If handling the event triggered cancelTouches, owners was cleared before this child was
        // added, so a child that accepted still needs its own cancel here.
        if (epoch != seen) {
          if (active) deliver(view, event, changed, true);
          return true;
        }
        if (active) {
          owners.put(view, changed);
          // The primary child has already received this event, so the loop below skips it to avoid
          // a second delivery.
          primary = view;
          break;
        }
      }
    }

    // Every other owner gets the event cut down to its own live pointers; an owner with none of
    // its pointers in the event is skipped.
    for (View view : new ArrayList<>(owners.keySet())) {
      Integer owned = owners.get(view);
      if (owned == null || view == primary) continue;
      int movement = owned & live;
      if (movement != 0) {
        deliver(view, event, movement, false);
      }
      if (epoch != seen) return true;
    }

    // Lifted pointers are released only after the loop above has delivered them, so each owner
    // sees its own UP or POINTER_UP before losing the pointer.
    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      int changed = 1 << event.getPointerId(event.getActionIndex());
      for (View view : new ArrayList<>(owners.keySet())) {
        Integer owned = owners.get(view);
        if (owned == null) continue;
        int remaining = owned & ~changed;
        if (remaining == 0) owners.remove(view); else owners.put(view, remaining);
      }
      // The last pointer lifting ends the gesture: all ownership is dropped and the stored copy is
      // freed.
      if (action == MotionEvent.ACTION_UP) {
        owners.clear();
        if (last != null) {
          last.recycle();
          last = null;
        }
      }
    }
    return true;
  }

  /**
   * Sends the pointers in the mask to view as a fresh event, optionally turned into a cancel, in
   * the child's local coordinates. Returns the child's answer, or false without dispatching when
   * the child's transform cannot be inverted; the copy is recycled in either case.
   */
  private boolean deliver(View view, MotionEvent source, int pointers, boolean cancel) {
    MotionEvent event = subset(source, pointers);
    try {
      if (cancel) {
        event.setAction(MotionEvent.ACTION_CANCEL);
      }
      // Translate into the child's local coordinates.
      event.offsetLocation(getScrollX() - view.getLeft(), getScrollY() - view.getTop());
      Matrix matrix = view.getMatrix();
      if (!matrix.isIdentity()) {
        Matrix inverse = new Matrix();
        if (!matrix.invert(inverse)) return false;
        event.transform(inverse);
      }
      return view.dispatchTouchEvent(event);
    } finally {
      event.recycle();
    }
  }

  /**
   * Builds an event that holds only the pointers whose id bits are set in requested, in their
   * original order. Pointer-down and pointer-up actions are rewritten. If the acting pointer is
   * left out, the action becomes MOVE. If it is the only pointer, it becomes DOWN or UP. Otherwise
   * it keeps its kind, with its new index. Example: ids 0, 2 and 3 with id 3 going down and
   * requested 0b1100 give two pointers and POINTER_DOWN at index 1. Requested 0b1 gives MOVE.
   * Throws when no pointer matches.
   */
  static MotionEvent subset(MotionEvent source, int requested) {
    int count = 0;
    for (int index = 0; index < source.getPointerCount(); index++) {
      if ((requested & (1 << source.getPointerId(index))) != 0) count++;
    }
    if (count == 0) throw new IllegalArgumentException("Empty pointer set");
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
    MotionEvent.PointerCoords[] coordinates = new MotionEvent.PointerCoords[count];
    int destination = 0;
    int actionDestination = -1;
    for (int sourceIndex = 0; sourceIndex < source.getPointerCount(); sourceIndex++) {
      if ((requested & (1 << source.getPointerId(sourceIndex))) == 0) continue;
      properties[destination] = new MotionEvent.PointerProperties();
      coordinates[destination] = new MotionEvent.PointerCoords();
      source.getPointerProperties(sourceIndex, properties[destination]);
      source.getPointerCoords(sourceIndex, coordinates[destination]);
      if (sourceIndex == source.getActionIndex()) actionDestination = destination;
      destination++;
    }
    int action = source.getActionMasked();
    if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
      action = actionDestination < 0
          ? MotionEvent.ACTION_MOVE
          : count == 1
              ? (action == MotionEvent.ACTION_POINTER_DOWN
                  ? MotionEvent.ACTION_DOWN
                  : MotionEvent.ACTION_UP)
              : action | (actionDestination << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }
    return MotionEvent.obtain(source.getDownTime(), source.getEventTime(), action, count,
        properties, coordinates, source.getMetaState(), source.getButtonState(),
        source.getXPrecision(), source.getYPrecision(), source.getDeviceId(),
        source.getEdgeFlags(), source.getSource(), source.getFlags());
  }

  /**
   * Drops the view's ownership and sends it a cancel. The cancel uses the owned pointers still in
   * the event; if none remain, it uses all of the event's pointers, so subset never gets an empty
   * set.
   */
  private void cancel(View view, MotionEvent event) {
    Integer owned = owners.remove(view);
    if (owned == null) return;
    int live = 0;
    for (int index = 0; index < event.getPointerCount(); index++) live |= 1 << event.getPointerId(index);
    deliver(view, event, (owned & live) != 0 ? live & owned : live, true);
  }

  /**
   * May run in the middle of a dispatch. The epoch bump makes that dispatch stop, and last is
   * nulled first so a nested call finds nothing left to cancel.
   */
  public void cancelTouches() {
    epoch++;
    MotionEvent stream = last;
    last = null;
    if (stream != null) {
      for (View view : new ArrayList<>(owners.keySet())) cancel(view, stream);
      stream.recycle();
    }
    owners.clear();
  }

  /**
   * Losing window focus cancels every owned touch before the superclass handles the change.
   */
  @Override public void onWindowFocusChanged(boolean hasFocus) {
    if (!hasFocus) cancelTouches();
    super.onWindowFocusChanged(hasFocus);
  }

  @Override protected void onDetachedFromWindow() {
    cancelTouches();
    super.onDetachedFromWindow();
  }

  private static List<View> frontToBack(ViewGroup group) {
    ArrayList<View> views = new ArrayList<>();
    for (int index = group.getChildCount() - 1; index >= 0; index--) {
      views.add(group.getChildAt(index));
    }
    // Highest Z first; equal Z keeps the reverse child order.
    views.sort((left, right) -> Float.compare(right.getZ(), left.getZ()));
    return views;
  }

  /**
   * Maps a point in parent space into the child's space the same way deliver shifts events: add
   * the parent's scroll, subtract the child's position, and undo the child's transform. Returns
   * null for an invisible child, a transform that cannot be inverted, or a point outside [0,width)
   * by [0,height).
   */
  private static float[] local(ViewGroup parent, View child, float x, float y) {
    if (child.getVisibility() != VISIBLE) return null;
    float[] point = {x + parent.getScrollX() - child.getLeft(), y + parent.getScrollY() - child.getTop()};
    Matrix matrix = child.getMatrix();
    if (!matrix.isIdentity()) {
      Matrix inverse = new Matrix();
      if (!matrix.invert(inverse)) return null;
      inverse.mapPoints(point);
    }
    return point[0] >= 0 && point[1] >= 0 && point[0] < child.getWidth() && point[1] < child.getHeight()
        ? point : null;
  }

  /**
   * Recurses through visible children front to back, so an empty area of a plain container lets
   * the touch fall through to the children behind it.
   */
  private static boolean occupied(View view, float x, float y) {
    if (!(view instanceof ViewGroup)) return true;
    // Scroll containers and clickable groups take the touch themselves; other groups only
    // where one of their visible descendants does.
    if (view instanceof ScrollView || view instanceof HorizontalScrollView) return true;
    if (view.isClickable() || view.isLongClickable()) return true;
    ViewGroup group = (ViewGroup) view;
    for (View child : frontToBack(group)) {
      float[] local = local(group, child, x, y);
      if (local != null && occupied(child, local[0], local[1])) return true;
    }
    return false;
  }
}
