// Stand-in for the game's API type of this name: a base value times the multipliers set by id.
package com.fs.starfarer.api.combat;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableStat {
    private final float base;
    private final Map<String, Float> mults = new LinkedHashMap<>();

    public MutableStat(float base) {
        this.base = base;
    }

    public float getModifiedValue() {
        float value = base;
        for (float mult : mults.values()) value *= mult;
        return value;
    }

    public void modifyMult(String id, float mult) {
        mults.put(id, mult);
    }

    public void unmodifyMult(String id) {
        mults.remove(id);
    }
}
