// Stand-in for the game's API type of this name: only the members this project's code calls.
// Declares the three hooks MobileCombatPlugin overrides; each does nothing here.
package com.fs.starfarer.api.combat;

import com.fs.starfarer.api.input.InputEventAPI;

import java.util.List;

public class BaseEveryFrameCombatPlugin {
    public void init(CombatEngineAPI engine) {
    }

    public void processInputPreCoreControls(float amount, List<InputEventAPI> events) {
    }

    public void advance(float amount, List<InputEventAPI> events) {
    }
}
