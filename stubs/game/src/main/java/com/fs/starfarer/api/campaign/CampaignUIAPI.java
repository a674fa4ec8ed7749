// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.campaign;

public interface CampaignUIAPI {
    boolean isShowingDialog();

    boolean isShowingMenu();

    Object getCurrentCoreTab();

    boolean isFastForward();
}
