// Stand-in for the game's cargo grid: cells of CELL_SIZE in rows and columns inside a scroll
// panel, one stack a cell in order, and the transfer handler that picks stacks up.
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.campaign.Cargo;
import com.fs.starfarer.campaign.CargoStack;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.g;

public final class CargoDataGridView extends Panel {
    public static final float CELL_SIZE = 64f;
    private final int rows;
    private final int cols;
    private final g scroller;
    private final o manifest;
    private final F transferHandler;

    public CargoDataGridView(Cargo cargo, int rows, int cols, float x, float y) {
        super(x, y, cols * CELL_SIZE, rows * CELL_SIZE);
        this.rows = rows;
        this.cols = cols;
        scroller = add(new g(x, y, cols * CELL_SIZE, rows * CELL_SIZE, cols * CELL_SIZE, rows * CELL_SIZE));
        manifest = new o(cargo);
        transferHandler = new F();
    }

    public int getRows() {
        return rows;
    }

    public int getCols() {
        return cols;
    }

    public F getTransferHandler() {
        return transferHandler;
    }

    /** The grid's view of its cargo: cell i shows stack i. */
    public final class o {
        private final Cargo cargo;

        o(Cargo cargo) {
            this.cargo = cargo;
        }

        public int getCargoStackIndexForCellIndex(int cell) {
            return cell < cargo.getStacks().size() ? cell : -1;
        }

        public Cargo getFilteredCargo() {
            return cargo;
        }

        public boolean preventPickup(CargoStack stack) {
            return false;
        }

        public boolean isInvalidDropTarget(CargoStack stack) {
            return false;
        }

        public g getScroller() {
            return scroller;
        }
    }
}
