// Stand-in for an entity on the campaign map: a name, tags and the location holding it.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.SectorEntityToken;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Name, location and tag lookup; isAlive and isInCurrentLocation return true here whatever the
 * entity's state or where the player is.
 */
public final class Entity implements SectorEntityToken {
    private final String name;
    private final Location location;
    private final Set<String> tags;

    public Entity(String name, Location location, String... tags) {
        this.name = name;
        this.location = location;
        this.tags = new HashSet<>(Arrays.asList(tags));
    }

    public String getName() {
        return name;
    }

    @Override
    public Location getContainingLocation() {
        return location;
    }

    @Override
    public boolean isAlive() {
        return true;
    }

    @Override
    public boolean isInCurrentLocation() {
        return true;
    }

    @Override
    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }
}
