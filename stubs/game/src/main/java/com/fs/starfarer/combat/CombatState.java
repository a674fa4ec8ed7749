// Stand-in for the game's combat state, which is also the combat UI: the player ship, whether the
// autopilot flies it, the screen's panel tree and the command UI (the war room with its tactical
// map and a button that closes it). No dialog is ever shown and no next state is pending.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.ui.Panel;

public final class CombatState implements CombatUIAPI {
    volatile ShipAPI playerShip;
    private volatile boolean autopilot;
    private volatile boolean commandUi;
    /** A state still to switch to; none in the stand-in. */
    private String nextState;
    private final Panel screen;
    private final Warroom warroom;

    public CombatState(float width, float height) {
        screen = new Panel(0f, 0f, width, height);
        warroom = new Warroom(this, width, height);
    }

    @Override
    public boolean isAutopilotOn() {
        return autopilot;
    }

    public void setAutopilot(boolean on) {
        autopilot = on;
    }

    @Override
    public boolean isShowingCommandUI() {
        return commandUi;
    }

    /** Opens or closes the command UI (the war room) over the screen. */
    public void setShowingCommandUI(boolean showing) {
        if (showing && !commandUi) screen.add(warroom);
        if (!showing) screen.remove(warroom);
        commandUi = showing;
    }

    @Override
    public boolean isShowingDeploymentDialog() {
        return false;
    }

    public boolean isShowingDialog() {
        return false;
    }

    public Panel getScreenPanel() {
        return screen;
    }

    public Warroom getWarroom() {
        return warroom;
    }
}
