// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.input;

public enum InputEventType {
    MOUSE_DOWN,
    MOUSE_UP,
    MOUSE_MOVE,
    KEY_DOWN
}
