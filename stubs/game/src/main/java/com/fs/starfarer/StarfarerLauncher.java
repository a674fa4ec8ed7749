// Stand-in for the game's main class, which Bootstrap starts by name. It reads the start
// properties Bootstrap sets and keeps the game's own licence check in force: the game goes on
// only when the licence store reports itself registered, which the stand-in store never does.
package com.fs.starfarer;

import com.fs.starfarer.combat.FrameLoop;
import com.fs.starfarer.launcher.ooOO;

import java.io.File;

public final class StarfarerLauncher {
    private StarfarerLauncher() {
    }

    public static void main(String[] args) throws Exception {
        String resolution = System.getProperty("startRes", "1280x768");
        boolean fullscreen = Boolean.parseBoolean(System.getProperty("startFS", "false"));
        boolean sound = Boolean.parseBoolean(System.getProperty("startSound", "true"));
        boolean direct = Boolean.parseBoolean(System.getProperty("launchDirect", "false"));
        System.err.println("[game] resolution=" + resolution + "; fullscreen=" + fullscreen + "; sound=" + sound);
        if (!direct) {
            System.err.println("[game] Launcher mode: the stand-in game has no launcher window; nothing started.");
            return;
        }
        if (!ooOO.\u00d300000().\u00d600000()) {
            System.err.println("[game] No registered licence: the game does not start.");
            return;
        }
        new FrameLoop(new File(System.getProperty("user.dir"))).run();
    }
}
