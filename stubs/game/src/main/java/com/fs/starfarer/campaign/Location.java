// Stand-in for a star system of the campaign: the place the player fleet and the map entities are in.
package com.fs.starfarer.campaign;

public final class Location {
}
