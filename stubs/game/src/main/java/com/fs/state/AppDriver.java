// Stand-in for the game's app driver: holds the current app state (here the combat state).
package com.fs.state;

public final class AppDriver {
    private static final AppDriver INSTANCE = new AppDriver();
    private volatile Object currentState;

    private AppDriver() {
    }

    public static AppDriver getInstance() {
        return INSTANCE;
    }

    public Object getCurrentState() {
        return currentState;
    }

    public void setCurrentState(Object state) {
        currentState = state;
    }
}
