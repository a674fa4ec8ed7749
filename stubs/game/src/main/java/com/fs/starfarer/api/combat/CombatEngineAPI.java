// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.combat;

import java.util.List;

public interface CombatEngineAPI {
    ViewportAPI getViewport();

    ShipAPI getPlayerShip();

    CombatUIAPI getCombatUI();

    List<ShipAPI> getShips();

    boolean isPaused();

    void setPaused(boolean paused);

    MutableStat getTimeMult();

    boolean isUIShowingDialog();

    boolean isUIShowingHUD();

    boolean isEntityInPlay(ShipAPI ship);

    boolean isAwareOf(int owner, ShipAPI ship);
}
