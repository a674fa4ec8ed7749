// Stand-in for the game's settings: numbers from core data/config/settings.json and the screen
// size from startRes.
package com.fs.starfarer.settings;

import com.fs.starfarer.api.SettingsAPI;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StarfarerSettings implements SettingsAPI {
    /** Whether fast forward toggles (rather than holds); the build renames it (RenameMembers). */
    private static boolean toggle;
    private final Map<String, Float> changed = new java.util.concurrent.ConcurrentHashMap<>();
    private final String json;
    private final float width;
    private final float height;

    public StarfarerSettings(String json, String resolution) {
        this.json = json;
        String[] size = resolution.split("x");
        width = Float.parseFloat(size[0]);
        height = Float.parseFloat(size[1]);
    }

    @Override
    public float getFloat(String key) {
        Float value = changed.get(key);
        if (value != null) return value;
        Matcher number = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*(-?[0-9][0-9.eE+-]*)").matcher(json);
        if (!number.find()) throw new RuntimeException("No setting " + key);
        return Float.parseFloat(number.group(1));
    }

    @Override
    public void setFloat(String key, Float value) {
        changed.put(key, value);
    }

    public static boolean Oo0000() {
        return toggle;
    }

    /** The "plugins" map: id to class name, in file order. */
    public Map<String, String> getPlugins() {
        Map<String, String> plugins = new LinkedHashMap<>();
        Matcher map = Pattern.compile("\"plugins\"\\s*:\\s*\\{([^}]*)\\}").matcher(json);
        if (!map.find()) return plugins;
        Matcher entry = Pattern.compile("\"([^\"]+)\"\\s*:\\s*\"([^\"]+)\"").matcher(map.group(1));
        while (entry.find()) plugins.put(entry.group(1), entry.group(2));
        return plugins;
    }

    @Override
    public float getScreenWidth() {
        return width;
    }

    @Override
    public float getScreenHeight() {
        return height;
    }

    @Override
    public boolean isShowingCodex() {
        // The codex is never reported open in this stub, while the game's settings report it
        // whenever the codex is shown.
        return false;
    }
}
