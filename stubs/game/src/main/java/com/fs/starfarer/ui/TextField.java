// Stand-in for the game's text field: its text, a length limit, and on Enter the text submitted.
package com.fs.starfarer.ui;

import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.api.ui.TextFieldAPI;
import com.fs.starfarer.util.A.C;
import com.fs.starfarer.util.A.EventList;

public final class TextField extends supersuper implements TextFieldAPI {
    private static final int ENTER = 28;
    private final StringBuilder text;
    private final int maxChars;
    private volatile String submitted;

    public TextField(String text, int maxChars, float x, float y, float width, float height) {
        super(x, y, width, height);
        this.text = new StringBuilder(text);
        this.maxChars = maxChars;
    }

    @Override
    public boolean hasFocus() {
        return W.\u00d300000() == this;
    }

    @Override
    public String getText() {
        return text.toString();
    }

    @Override
    public int getMaxChars() {
        return maxChars;
    }

    @Override
    public void deleteAll(boolean sound) {
        text.setLength(0);
    }

    @Override
    public boolean appendCharIfPossible(char character, boolean sound) {
        if (text.length() >= maxChars) return false;
        text.append(character);
        return true;
    }

    @Override
    public void processInput(EventList events) {
        // Only Enter is acted on here; the game's field also types the characters of key events,
        // which this stub adds only through appendCharIfPossible.
        for (C event : events) {
            if (event.getEventType() == InputEventType.KEY_DOWN && event.getEventValue() == ENTER) submitted = getText();
        }
    }

    /** The text last submitted with Enter, or null. */
    public String getSubmitted() {
        return submitted;
    }
}
