/*
 * Picks a ship to target from the cursor position by calling two static methods named "super" on
 * the helper class OO0O, loaded through the ship's class loader. Both methods are found and
 * checked once, then cached. One returns a nearby candidate among the NONE, SHIP and FIGHTER
 * collision classes, and the other returns the ship under the cursor. Each result is then checked
 * against its distance limit, and a hovered ship other than the current target takes precedence
 * over the nearby one.
 */
package org.ixnedex.port;

import com.fs.starfarer.api.combat.CollisionClass;
import com.fs.starfarer.api.combat.ShipAPI;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.lwjgl.util.vector.Vector2f;

final class NativeTargetPicker {
    /**
     * Both fields are assigned together only after validation, so a null nearby means neither
     * method has been resolved yet.
     */
    private static Method nearby;
    private static Method inside;

    private NativeTargetPicker() {
    }

    static ShipAPI pick(ShipAPI ship, Vector2f cursor) throws ReflectiveOperationException {
        if (nearby == null) {
            Class<?> helper = Class.forName(
                    "com.fs.starfarer.combat.ai.OO0O",
                    false,
                    ship.getClass().getClassLoader()
            );
            Method nextNearby = helper.getMethod(
                    "super",
                    Object.class,
                    boolean.class,
                    Vector2f.class,
                    CollisionClass[].class
            );
            Method nextInside = helper.getMethod(
                    "super",
                    Object.class,
                    boolean.class,
                    Vector2f.class
            );
            // The calls pass a null receiver, so both methods must be static; inside's result is
            // cast directly, so its return type must be a ShipAPI, while nearby's result is tested
            // with instanceof instead.
            if (
                    !Modifier.isStatic(nextNearby.getModifiers())
                            || !Modifier.isStatic(nextInside.getModifiers())
                            || !ShipAPI.class.isAssignableFrom(nextInside.getReturnType())
            ) {
                throw new NoSuchMethodException("Native target selection");
            }
            nearby = nextNearby;
            inside = nextInside;
        }

        Object nearbyResult = nearby.invoke(
                null,
                ship,
                true,
                cursor,
                new CollisionClass[] {
                        CollisionClass.NONE,
                        CollisionClass.SHIP,
                        CollisionClass.FIGHTER
                }
        );
        ShipAPI target = nearbyResult instanceof ShipAPI ? (ShipAPI) nearbyResult : null;
        ShipAPI hovered = (ShipAPI) inside.invoke(null, ship, true, cursor);
        // Example with collision radius 100 and the cursor 200 away: the nearby pick stays (200 <=
        // 220) but the hovered ship is dropped (200 > 100).
        if (!within(target, cursor, 120f)) {
            target = null;
        }
        if (!within(hovered, cursor, 0f)) {
            hovered = null;
        }
        ShipAPI current = ship.getShipTarget();
        // A hovered ship equal to the current target does not replace the nearby pick, which may
        // itself be null.
        if (hovered != null && hovered != current) {
            target = hovered;
        }
        return target;
    }

    /**
     * Returns false for a null or untargetable ship, a missing location, or a non-finite or
     * negative limit; otherwise it compares the Euclidean cursor distance with the collision
     * radius plus the margin.
     */
    private static boolean within(ShipAPI target, Vector2f cursor, float margin) {
        if (target == null || !target.isTargetable()) {
            return false;
        }
        Vector2f location = target.getLocation();
        float limit = target.getCollisionRadius() + margin;
        return location != null
                && Float.isFinite(limit)
                && limit >= 0f
                && Math.hypot(cursor.x - location.x, cursor.y - location.y) <= limit;
    }
}
