// Stand-in for a ship's weapon group: the weapons it holds.
package com.fs.starfarer.combat;

import com.fs.starfarer.api.combat.WeaponGroupAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class WeaponGroup implements WeaponGroupAPI {
    private final List<Object> weapons;

    public WeaponGroup(Object... weapons) {
        this.weapons = Arrays.asList(weapons);
    }

    @Override
    public List<Object> getWeaponsCopy() {
        return new ArrayList<>(weapons);
    }
}
