// Stand-in for a cargo: its stacks in order; an emptied stack leaves it.
package com.fs.starfarer.campaign;

import java.util.ArrayList;
import java.util.List;

public final class Cargo {
    private final List<CargoStack> stacks = new ArrayList<>();

    public Cargo(float... sizes) {
        for (float size : sizes) stacks.add(new CargoStack(size));
    }

    public List<CargoStack> getStacks() {
        return stacks;
    }

    public CargoStack getStackAtIndex(int index) {
        return index >= 0 && index < stacks.size() ? stacks.get(index) : null;
    }

    /** Takes units from a stack; the stack leaves the cargo when none are left. */
    public void take(CargoStack stack, float units) {
        stack.setSize(stack.getSize() - units);
        if (stack.getSize() <= 0f) stacks.remove(stack);
    }
}
