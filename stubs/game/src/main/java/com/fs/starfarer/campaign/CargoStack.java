// Stand-in for a stack of one commodity in a cargo: its size.
package com.fs.starfarer.campaign;

public final class CargoStack {
    private float size;

    public CargoStack(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    public void setSize(float value) {
        size = value;
    }
}
