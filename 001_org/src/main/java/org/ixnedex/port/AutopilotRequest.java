/*
 * Tracks one autopilot toggle from press until snapshots show it settled or it expires. begin
 * records the opposite of the current autopilot state along with the battle and pilot ship. update
 * clears pending once that state appears or the combat, pilot, battle or ship changes, and
 * otherwise after 1500. Example: begin at 10000 allows the next press from 10500.
 */
package org.ixnedex.port;

/** Rate-limited state machine for an autopilot toggle request. */
public final class AutopilotRequest {
    private boolean pending; private boolean expected; private long nextPress; private long expires;
    private String battleId = ""; private String pilotShipId = "";

    public boolean canRequest(CombatSnapshot snapshot, long now) {
        return !pending && now >= nextPress && snapshot.known && snapshot.combat
                && snapshot.pilot && (!snapshot.interfaceOpen || snapshot.tactical);
    }
    public boolean begin(CombatSnapshot snapshot, long now) {
        if (!canRequest(snapshot, now)) return false;
        pending = true; expected = !snapshot.autopilot; battleId = snapshot.battleId;
        pilotShipId = snapshot.pilotShipId; expires = now + 1500L; nextPress = now + 500L;
        return true;
    }
    public void update(CombatSnapshot snapshot, long now) {
        if (!pending) return;
        boolean settled = snapshot.known && (!snapshot.combat || !snapshot.pilot
                || !battleId.equals(snapshot.battleId) || !pilotShipId.equals(snapshot.pilotShipId)
                || snapshot.autopilot == expected);
        if (settled || now >= expires) pending = false;
    }
    public boolean isPending() { return pending; }
    /**
     * Clears pending only, so the nextPress spacing still applies.
     */
    public void cancel() { pending = false; }
}
