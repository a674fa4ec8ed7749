// Stand-in for the game's cargo transfer handler. A click picks up a whole stack; a shift-click
// opens the quantity widget, and the release then picks up the quantity it shows; a shift-click
// while holding part of a stack picks up one more unit. A key press puts back what is held.
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.CargoStack;
import com.fs.starfarer.util.A.C;
import com.fs.starfarer.util.A.EventList;

public final class F {
    private G widget;
    private Cargo cargo;
    private CargoStack source;
    private CargoStack picked;

    public CargoStack getPickedUpStack() {
        return picked;
    }

    public void cargoCellClicked(C event, CargoDataGridView.o manifest, int index) {
        CargoStack stack = manifest.getFilteredCargo().getStackAtIndex(index);
        if (stack == null) return;
        if (picked != null) {
            if (event.isShiftDown() && stack == source) {
                picked.setSize(picked.getSize() + 1f);
                cargo.take(stack, 1f);
            }
            return;
        }
        cargo = manifest.getFilteredCargo();
        source = stack;
        if (event.isShiftDown()) {
            widget = new G((int) Math.min(5000f, stack.getSize()));
        } else {
            picked = new CargoStack(stack.getSize());
            cargo.take(stack, stack.getSize());
        }
    }

    public void processInput(EventList events) {
        for (C event : events) {
            if (event.getEventType() == InputEventType.MOUSE_UP && widget != null) {
                int quantity = widget.getValue();
                widget = null;
                picked = new CargoStack(quantity);
                cargo.take(source, quantity);
            } else if (event.getEventType() == InputEventType.KEY_DOWN) {
                widget = null;
                if (picked != null && source != null) {
                    if (!cargo.getStacks().contains(source)) cargo.getStacks().add(source);
                    source.setSize(source.getSize() + picked.getSize());
                }
                picked = null;
            }
        }
    }
}
