// Stand-in for the game's type of the element the map input hovers.
package com.fs.starfarer.ui;

public final class O0Oo {
}
