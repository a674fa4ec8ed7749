// Stand-in for the combat command UI: the tactical map, the selected ships and a button that
// closes the command UI.
package com.fs.starfarer.combat;

import com.fs.starfarer.combat.tactical.b;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.n;

import java.util.ArrayList;
import java.util.List;

public final class Warroom extends Panel {
    /** The ships selected on the tactical map. The build renames its getter (RenameMembers). */
    public static final class Selection {
        private final List<Object> ships = new ArrayList<>();

        public List<Object> selected() {
            return new ArrayList<>(ships);
        }
    }

    private final b map;
    private final Selection selection = new Selection();

    Warroom(CombatState state, float width, float height) {
        super(0f, 0f, width, height);
        map = add(new b(0f, 40f, width, height - 40f));
        add(new n("Done", () -> state.setShowingCommandUI(false), 0f, 0f, 100f, 40f));
    }

    public b getMapDisplay() {
        return map;
    }

    public Selection getSelectionManager() {
        return selection;
    }
}
