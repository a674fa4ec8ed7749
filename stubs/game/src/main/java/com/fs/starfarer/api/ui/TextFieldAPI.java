// Stand-in for the game's API type of this name: only the members this project's code calls.
package com.fs.starfarer.api.ui;

public interface TextFieldAPI {
    boolean hasFocus();

    String getText();

    int getMaxChars();

    void deleteAll(boolean sound);

    boolean appendCharIfPossible(char character, boolean sound);
}
