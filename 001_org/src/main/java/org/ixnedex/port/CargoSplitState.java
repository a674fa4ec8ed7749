package org.ixnedex.port;

/** Arming, pending-send and dialog-offer state for cargo splitting. */
final class CargoSplitState {
    private SceneSnapshot scene = SceneSnapshot.empty();
    private String armed = "";
    private long pending;
    private long deadline;
    private boolean accepting;
    private String dismissed = "";

    void update(SceneSnapshot next, long nowMillis) {
        String previousToken = scene.cargoToken;
        scene = next == null ? SceneSnapshot.empty() : next;
        // The arm latch is dropped when the split view is hidden or the cargo token changes.
        if (!scene.showCargoSplit() || !armed.equals(scene.cargoToken)) armed = "";
        if (!scene.valid || !previousToken.equals(scene.cargoToken)) accepting = false;
        if (pending > 0 && nowMillis >= deadline) accepting = false;
        // A pending send ends on an ack at or past its sequence, on timeout, or on an invalid
        // scene. A timeout also stops accepting offers.
        if (pending > 0 && (scene.ack >= pending || nowMillis >= deadline || !scene.valid)) pending = 0;
    }

    boolean available() {
        return scene.showCargoSplit();
    }

    boolean pending() {
        return pending > 0;
    }

    boolean armed() {
        return !armed.isEmpty();
    }

    /** Does not close the dialog. */
    void clearArm() {
        armed = "";
    }

    void deactivate() {
        armed = "";
        pending = 0;
        accepting = false;
        // The current selection is retired so it is not offered again later.
        dismissed = scene.cargoSelectionToken;
    }

    void toggle() {
        // Arming is not possible while a selection is pending.
        if (!available() || pending()) return;
        // Arming binds the latch to the current cargo token.
        armed = armed() ? "" : scene.cargoToken;
    }

    String select(double worldX, double worldY) {
        // A hit on cargo consumes the arm latch and returns its token.
        if (!armed() || !scene.isCargoPoint(worldX, worldY)) return "";
        String value = armed;
        armed = "";
        accepting = true;
        // The existing selection is marked dismissed, so only a newer selection is offered.
        dismissed = scene.cargoSelectionToken;
        return value;
    }

    void submitted(long sequence, long nowMillis) {
        pending = sequence;
        // For example, a send at 10_000 ms expires at 13_000 ms.
        deadline = nowMillis + 3_000L;
    }

    String offer() {
        if (!accepting || !scene.valid || scene.cargoSelectionMax <= 0
                || scene.cargoSelectionToken.isEmpty()
                || dismissed.equals(scene.cargoSelectionToken)) return "";
        return scene.cargoSelectionToken;
    }

    void dismiss(String token) {
        dismissed = token;
        accepting = false;
    }

    static int quantity(int progress, int maximum) {
        // For example, with maximum 5: progress 0 gives 1, progress 4 gives 5, and progress 5 or
        // -1 gives 0.
        return progress < 0 || maximum <= 0 || progress >= maximum ? 0 : progress + 1;
    }
}
