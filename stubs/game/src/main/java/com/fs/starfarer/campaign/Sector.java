// Stand-in for the campaign's sector: the campaign UI (the campaign state), the player fleet and
// whether time is paused.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.api.campaign.SectorAPI;
import com.fs.starfarer.api.campaign.SectorEntityToken;

public final class Sector implements SectorAPI {
    private final CampaignState state;
    private volatile boolean paused;

    public Sector(CampaignState state) {
        this.state = state;
    }

    @Override
    public CampaignUIAPI getCampaignUI() {
        return state;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setPaused(boolean value) {
        paused = value;
    }

    @Override
    public SectorEntityToken getPlayerFleet() {
        return state.getPlayerFleet();
    }
}
