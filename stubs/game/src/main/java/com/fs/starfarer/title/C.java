// Stand-in for the game's title menu panel (the headless stand-in never shows it).
package com.fs.starfarer.title;

public final class C {
}
