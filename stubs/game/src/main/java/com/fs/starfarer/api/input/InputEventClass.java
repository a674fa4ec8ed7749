// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.input;

public enum InputEventClass {
    MOUSE_EVENT,
    KEYBOARD_EVENT
}
