// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.campaign;

public interface SectorEntityToken {
    Object getContainingLocation();

    boolean isAlive();

    boolean isInCurrentLocation();

    boolean hasTag(String tag);
}
