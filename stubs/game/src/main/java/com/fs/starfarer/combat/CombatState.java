// Stand-in for the game's combat state, which is also the combat UI: the player ship and whether
// the autopilot flies it. No command UI or deployment dialog is ever shown.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.ShipAPI;

public final class CombatState implements CombatUIAPI {
    volatile ShipAPI playerShip;
    private volatile boolean autopilot;

    @Override
    public boolean isAutopilotOn() {
        return autopilot;
    }

    public void setAutopilot(boolean on) {
        autopilot = on;
    }

    @Override
    public boolean isShowingCommandUI() {
        return false;
    }

    @Override
    public boolean isShowingDeploymentDialog() {
        return false;
    }
}
