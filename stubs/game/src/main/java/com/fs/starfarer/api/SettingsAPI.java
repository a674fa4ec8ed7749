// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api;

public interface SettingsAPI {
    float getFloat(String key);

    void setFloat(String key, Float value);

    float getScreenWidth();

    float getScreenHeight();

    boolean isShowingCodex();
}
