// Stand-in for the game's list of input events handed to processInput. The build renames this
// class (RenameMembers).
package com.fs.starfarer.util.A;

import java.util.ArrayList;

public final class EventList extends ArrayList<C> {
    public EventList() {
    }
}
