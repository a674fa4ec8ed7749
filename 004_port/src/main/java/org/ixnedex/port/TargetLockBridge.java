/*
 * Carries one target-lock tap from a command call to the game through a poll window. beginPoll
 * opens the window on the current thread, and command validates and stores the request. flush then
 * hands the request to a static targetTap method found by reflection, and endPoll closes the
 * window. Only the most recent request survives, and anything left unflushed is discarded when the
 * window opens or closes.
 */
package org.ixnedex.port;

import java.lang.reflect.Method;

/** Queues one tap and invokes its lock only on the game poll thread. */
public final class TargetLockBridge {
  private static final class Pending {
    final String battle;
    final String ship;
    final float x;
    final float y;

    Pending(String battle, String ship, float x, float y) {
      this.battle = battle;
      this.ship = ship;
      this.x = x;
      this.y = y;
    }
  }

  private static Method tap;
  private static Thread pollThread;
  private static Pending pending;

  private TargetLockBridge() {}

  /** Opens the only interval when a pending tap may be consumed. */
  public static void beginPoll() {
    // The window cannot be reopened until endPoll clears pollThread.
    if (pollThread != null) throw new IllegalStateException("Nested target poll");
    pending = null;
    pollThread = Thread.currentThread();
  }

  public static void endPoll() {
    pending = null;
    pollThread = null;
  }

  public static void command(String id, String action, String payload)
      throws ReflectiveOperationException {
    assertPollThread();
    if (!"lock".equals(action) || id == null || id.isEmpty()) {
      throw new IllegalArgumentException("Target action");
    }
    // The limit of -1 keeps trailing empty parts, so "s1,0.5," yields three parts and the empty y
    // then fails in Float.parseFloat.
    String[] parts = payload.split(",", -1);
    if (parts.length != 3 || parts[0].isEmpty()) {
      throw new IllegalArgumentException("Target coordinates");
    }
    float x = Float.parseFloat(parts[1]);
    float y = Float.parseFloat(parts[2]);
    // Coordinates are fractions, so "s1,0.25,1" passes while "s1,1.5,0" or a NaN is rejected.
    if (!Float.isFinite(x) || !Float.isFinite(y) || x < 0f || x > 1f || y < 0f || y > 1f) {
      throw new IllegalArgumentException("Target coordinates");
    }
    // Replaces any earlier request from the same window.
    pending = new Pending(id, parts[0], x, y);
  }

  /**
   * Invokes the pending tap, if any, within {@link #beginPoll()} and {@link #endPoll()}.
   */
  public static void flush() throws ReflectiveOperationException {
    assertPollThread();
    Pending request = pending;
    // Cleared before invoking, so a failing invoke is not repeated on the next flush.
    pending = null;
    if (request == null) return;
    // The method is looked up once, then cached and invoked statically with a null receiver.
    if (tap == null) {
      Class<?> api =
          Class.forName(
              "org.ixnedex.port.MobileCombatPlugin",
              false,
              Thread.currentThread().getContextClassLoader());
      tap = api.getMethod("targetTap", String.class, String.class, float.class, float.class);
    }
    tap.invoke(null, request.battle, request.ship, request.x, request.y);
  }

  private static void assertPollThread() {
    if (pollThread != Thread.currentThread()) {
      throw new IllegalStateException("Target poll unavailable");
    }
  }
}
