// Stand-in for the game's title screen state (the headless stand-in never shows it).
package com.fs.starfarer.title;

public final class TitleScreenState {
}
