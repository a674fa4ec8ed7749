/*
 * Accepts only the first pointer that goes down inside the control and ignores others until up or
 * cancel. Once the pointer leaves, the touch stays disarmed, so moving back inside does not re-arm
 * it.
 */
package org.ixnedex.port;

/** Tracks one pointer on a custom control; it activates when released while still inside. */
public final class CustomButtonTouch {
    private int pointer = -1;
    private boolean armed;

    public boolean down(int id, boolean inside) {
        if (pointer != -1 || !inside) return false;
        pointer = id;
        armed = true;
        return true;
    }

    public void move(int id, boolean inside) {
        if (pointer == id && !inside) armed = false;
    }

    public boolean up(int id, boolean inside) {
        if (pointer != id) return false;
        boolean activates = armed && inside;
        cancel();
        return activates;
    }

    public void cancel() {
        pointer = -1;
        armed = false;
    }

    public boolean pressed() {
        return armed;
    }
}
