// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.campaign;

public interface SectorAPI {
    CampaignUIAPI getCampaignUI();

    boolean isPaused();

    void setPaused(boolean paused);

    SectorEntityToken getPlayerFleet();
}
