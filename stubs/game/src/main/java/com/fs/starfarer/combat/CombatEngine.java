// Stand-in for the combat engine: the ships in play, the player ship (held by the combat state),
// the viewport and the combat UI. The HUD shows and no dialog opens.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.CombatEngineAPI;
import com.fs.starfarer.api.combat.CombatUIAPI;
import com.fs.starfarer.api.combat.MutableStat;
import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ViewportAPI;

import java.util.ArrayList;
import java.util.List;

public final class CombatEngine implements CombatEngineAPI {
    private final List<Ship> ships = new ArrayList<>();
    private final CombatState state;
    private final Viewport viewport;
    private final MutableStat timeMult = new MutableStat(1f);
    private volatile boolean paused;

    public CombatEngine(CombatState state, Viewport viewport) {
        this.state = state;
        this.viewport = viewport;
    }

    void addShip(Ship ship) {
        ships.add(ship);
    }

    /** Unless paused, moves every ship by the commands it was given (time runs at the time multiplier), then, unless a plugin drives the viewport, centres the camera on the player ship. */
    void advance(float amount) {
        if (paused) return;
        for (Ship ship : ships) ship.advance(amount * timeMult.getModifiedValue());
        ShipAPI player = getPlayerShip();
        if (!viewport.isExternalControl() && player != null) viewport.setCenter(player.getLocation());
    }

    @Override
    public ViewportAPI getViewport() {
        return viewport;
    }

    @Override
    public ShipAPI getPlayerShip() {
        return state.playerShip;
    }

    @Override
    public CombatUIAPI getCombatUI() {
        return state;
    }

    @Override
    public List<ShipAPI> getShips() {
        return new ArrayList<>(ships);
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean value) {
        paused = value;
    }

    @Override
    public MutableStat getTimeMult() {
        return timeMult;
    }

    @Override
    public boolean isUIShowingDialog() {
        return false;
    }

    @Override
    public boolean isUIShowingHUD() {
        return true;
    }

    @Override
    public boolean isEntityInPlay(ShipAPI ship) {
        return ships.contains(ship);
    }

    @Override
    public boolean isAwareOf(int owner, ShipAPI ship) {
        return true;
    }
}
