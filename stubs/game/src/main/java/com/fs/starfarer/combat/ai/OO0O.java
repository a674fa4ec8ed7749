// Stand-in for the game's combat target helpers: the ship nearest a point, and the ship whose
// collision circle holds the point, among the other ships in play. The build gives both the name
// the target picker looks up (RenameMembers).
package com.fs.starfarer.combat.ai;

import com.fs.starfarer.api.Global;
import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;

import org.lwjgl.util.vector.Vector2f;

public final class OO0O {
    private OO0O() {
    }

    public static ShipAPI nearby(Object from, boolean enemiesOnly, Vector2f point, CollisionClass[] classes) {
        ShipAPI best = null;
        double distance = Double.MAX_VALUE;
        for (ShipAPI ship : Global.getCombatEngine().getShips()) {
            double d = Math.hypot(ship.getLocation().x - point.x, ship.getLocation().y - point.y) - ship.getCollisionRadius();
            if (ship != from && d < distance) {
                best = ship;
                distance = d;
            }
        }
        return best;
    }

    public static ShipAPI inside(Object from, boolean enemiesOnly, Vector2f point) {
        for (ShipAPI ship : Global.getCombatEngine().getShips()) {
            if (ship != from && Math.hypot(ship.getLocation().x - point.x, ship.getLocation().y - point.y) <= ship.getCollisionRadius()) return ship;
        }
        return null;
    }
}
