// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.combat;

public enum ShipCommand {
    ACCELERATE,
    ACCELERATE_BACKWARDS,
    STRAFE_LEFT,
    STRAFE_RIGHT,
    TURN_LEFT,
    TURN_RIGHT
}
