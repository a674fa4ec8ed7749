// Stand-in for the game's input event: its type, x, y, value (mouse button or key code) and
// whether shift is down; the other modifiers are not kept.
package com.fs.starfarer.util.A;

import com.fs.starfarer.api.input.InputEventClass;
import com.fs.starfarer.api.input.InputEventType;

public final class C {
    private final InputEventType type;
    private final int value;
    private int x;
    private int y;
    private boolean shift;

    public C(InputEventClass eventClass, InputEventType type, int x, int y, int value, char character) {
        this.type = type;
        this.x = x;
        this.y = y;
        this.value = value;
    }

    public InputEventType getEventType() {
        return type;
    }

    public int getEventValue() {
        return value;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isShiftDown() {
        return shift;
    }

    public void setX(int value) {
        x = value;
    }

    public void setY(int value) {
        y = value;
    }

    public void setShiftDown(boolean value) {
        shift = value;
    }

    public void setCtrlDown(boolean value) {
    }

    public void setAltDown(boolean value) {
    }

    public void setDoubleClick(boolean value) {
    }
}
