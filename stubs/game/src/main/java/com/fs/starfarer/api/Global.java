// Stand-in for the game's API type of this name: only the members this project's code calls.
// The stand-in game's frame loop sets the current values through the setters.
package com.fs.starfarer.api;

import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.combat.CombatEngineAPI;

public final class Global {
    private static volatile SettingsAPI settings;
    private static volatile CombatEngineAPI combatEngine;
    private static volatile SectorAPI sector;
    private static volatile GameState currentState = GameState.TITLE;

    private Global() {
    }

    public static SettingsAPI getSettings() {
        return settings;
    }

    public static CombatEngineAPI getCombatEngine() {
        return combatEngine;
    }

    public static SectorAPI getSector() {
        return sector;
    }

    public static void setSector(SectorAPI value) {
        sector = value;
    }

    public static GameState getCurrentState() {
        return currentState;
    }

    public static void setSettings(SettingsAPI value) {
        settings = value;
    }

    public static void setCombatEngine(CombatEngineAPI value) {
        combatEngine = value;
    }

    public static void setCurrentState(GameState value) {
        currentState = value;
    }
}
