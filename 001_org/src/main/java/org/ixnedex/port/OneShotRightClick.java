package org.ixnedex.port;

/** One-shot right-click tied to the cargo split shown by a scene snapshot. */
final class OneShotRightClick {
  private String cargoToken = "";

  /**
   * An empty token means disarmed.
   */
  boolean armed() { return !cargoToken.isEmpty(); }

  void clear() { cargoToken = ""; }

  void arm(SceneSnapshot snapshot) {
    // A snapshot without a cargo split disarms rather than arming.
    cargoToken = snapshot != null && snapshot.showCargoSplit() ? snapshot.cargoToken : "";
  }

  /** Disarms unless the snapshot still shows the same cargo split. */
  void update(SceneSnapshot snapshot) {
    // Any change of token, including a null snapshot, disarms.
    if (snapshot == null || !snapshot.showCargoSplit() || !cargoToken.equals(snapshot.cargoToken)) {
      clear();
    }
  }

  /** Returns whether it was armed and disarms it. */
  boolean consume() {
    boolean active = armed();
    clear();
    return active;
  }
}
