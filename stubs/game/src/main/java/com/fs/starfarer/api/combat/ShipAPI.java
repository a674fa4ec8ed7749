// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.combat;

import java.util.List;

import org.lwjgl.util.vector.Vector2f;

public interface ShipAPI {
    int getOwner();

    boolean isAlive();

    boolean isHulk();

    boolean isFighter();

    boolean isTargetable();

    boolean controlsLocked();

    boolean isStation();

    boolean isShuttlePod();

    Vector2f getLocation();

    Vector2f getMouseTarget();

    ShipAPI getShipTarget();

    float getFacing();

    float getAngularVelocity();

    float getTurnAcceleration();

    float getTurnDeceleration();

    float getCollisionRadius();

    void giveCommand(ShipCommand command, Object param, int index);

    List<WeaponGroupAPI> getWeaponGroupsCopy();

    WeaponGroupAPI getSelectedGroupAPI();
}
