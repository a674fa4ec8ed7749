// Stand-in for a ship in combat: position, facing and simple motion driven by the ship commands
// given during a frame, and its ship target (FrameLoop sets the player ship's).
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.ShipAPI;
import com.fs.starfarer.api.combat.ShipCommand;
import com.fs.starfarer.api.combat.WeaponGroupAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * Commands queue in given until CombatEngine.advance applies them. Each thrust command adds
 * ACCELERATION times amount along or across facing. Each turn command adds TURN_ACCELERATION times
 * amount to the spin, which is capped at MAX_TURN_RATE and decays when no turn command was given.
 */
public final class Ship implements ShipAPI {
    private static final float ACCELERATION = 100f;
    private static final float TURN_ACCELERATION = 60f;
    private static final float MAX_TURN_RATE = 45f;

    private final int owner;
    private final boolean fighter;
    private final float radius;
    private final Vector2f location;
    private final Vector2f velocity = new Vector2f();
    private final Vector2f mouseTarget = new Vector2f();
    private final List<WeaponGroupAPI> groups;
    private final List<ShipCommand> given = new ArrayList<>();
    private volatile List<ShipCommand> applied = Collections.emptyList();
    private volatile float facing;
    private volatile float angularVelocity;
    volatile ShipAPI shipTarget;

    public Ship(int owner, boolean fighter, float x, float y, float facing, float radius, WeaponGroupAPI... groups) {
        this.owner = owner;
        this.fighter = fighter;
        this.radius = radius;
        this.facing = facing;
        this.groups = Arrays.asList(groups);
        location = new Vector2f(x, y);
    }

    /** Applies the commands given since the last frame, then moves and turns the ship. */
    void advance(float amount) {
        boolean turning = false;
        for (ShipCommand command : given) {
            double radians = Math.toRadians(facing);
            float cos = (float) Math.cos(radians) * ACCELERATION * amount;
            float sin = (float) Math.sin(radians) * ACCELERATION * amount;
            switch (command) {
                case ACCELERATE: velocity.x += cos; velocity.y += sin; break;
                case ACCELERATE_BACKWARDS: velocity.x -= cos; velocity.y -= sin; break;
                case STRAFE_LEFT: velocity.x -= sin; velocity.y += cos; break;
                case STRAFE_RIGHT: velocity.x += sin; velocity.y -= cos; break;
                case TURN_LEFT: angularVelocity += TURN_ACCELERATION * amount; turning = true; break;
                case TURN_RIGHT: angularVelocity -= TURN_ACCELERATION * amount; turning = true; break;
                default: break;
            }
        }
        applied = new ArrayList<>(given);
        given.clear();
        if (!turning) angularVelocity -= Math.signum(angularVelocity) * Math.min(Math.abs(angularVelocity), TURN_ACCELERATION * amount);
        angularVelocity = Math.max(-MAX_TURN_RATE, Math.min(MAX_TURN_RATE, angularVelocity));
        facing = ((facing + angularVelocity * amount) % 360f + 360f) % 360f;
        location.x += velocity.x * amount;
        location.y += velocity.y * amount;
    }

    /** The commands the last frame applied. */
    public List<ShipCommand> getAppliedCommands() {
        return applied;
    }

    @Override
    public void giveCommand(ShipCommand command, Object param, int index) {
        // param and index are ignored here; only the command itself is queued.
        given.add(command);
    }

    @Override
    public int getOwner() {
        return owner;
    }

    @Override
    public boolean isAlive() {
        // Fixed values: ships here never die, become hulks, stations or pods, or have locked
        // controls.
        return true;
    }

    @Override
    public boolean isHulk() {
        return false;
    }

    @Override
    public boolean isFighter() {
        return fighter;
    }

    @Override
    public boolean isTargetable() {
        return true;
    }

    @Override
    public boolean controlsLocked() {
        return false;
    }

    @Override
    public boolean isStation() {
        return false;
    }

    @Override
    public boolean isShuttlePod() {
        return false;
    }

    @Override
    public Vector2f getLocation() {
        return location;
    }

    @Override
    public Vector2f getMouseTarget() {
        return mouseTarget;
    }

    @Override
    public ShipAPI getShipTarget() {
        return shipTarget;
    }

    @Override
    public float getFacing() {
        return facing;
    }

    @Override
    public float getAngularVelocity() {
        return angularVelocity;
    }

    @Override
    public float getTurnAcceleration() {
        return TURN_ACCELERATION;
    }

    @Override
    public float getTurnDeceleration() {
        return TURN_ACCELERATION;
    }

    @Override
    public float getCollisionRadius() {
        return radius;
    }

    @Override
    public List<WeaponGroupAPI> getWeaponGroupsCopy() {
        return new ArrayList<>(groups);
    }

    @Override
    public WeaponGroupAPI getSelectedGroupAPI() {
        return groups.isEmpty() ? null : groups.get(0);
    }
}
