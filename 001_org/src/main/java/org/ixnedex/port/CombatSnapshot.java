/*
 * Turns a properties sample into an immutable combat state and picks the next available weapon
 * group from its seven-bit mask. read accepts a sample only when the session matches, the time is
 * within three seconds of now, version is "1" and known is true. Any other case, or any runtime
 * failure while parsing, yields unknown(). A flag counts as true only for the exact string "true".
 */
package org.ixnedex.port;

import java.util.Properties;

/** Combat HUD state read from a timestamped properties sample. */
public final class CombatSnapshot {
    public final boolean known, combat, pilot, autopilot, interfaceOpen, tactical;
    public final int weaponMask, selectedGroup;
    public final String battleId, pilotShipId;

    public CombatSnapshot(boolean known, boolean combat, boolean pilot, boolean autopilot,
                          boolean interfaceOpen, int weaponMask, int selectedGroup) {
        this(known, combat, pilot, autopilot, interfaceOpen, weaponMask, selectedGroup, "");
    }

    public CombatSnapshot(boolean known, boolean combat, boolean pilot, boolean autopilot,
                          boolean interfaceOpen, int weaponMask, int selectedGroup,
                          String battleId) {
        this(known, combat, pilot, autopilot, interfaceOpen, weaponMask, selectedGroup,
                battleId, "");
    }

    public CombatSnapshot(boolean known, boolean combat, boolean pilot, boolean autopilot,
                          boolean interfaceOpen, int weaponMask, int selectedGroup,
                          String battleId, String pilotShipId) {
        this(known, combat, pilot, autopilot, interfaceOpen, weaponMask, selectedGroup,
                battleId, pilotShipId, false);
    }

    public CombatSnapshot(boolean known, boolean combat, boolean pilot, boolean autopilot,
                          boolean interfaceOpen, int weaponMask, int selectedGroup,
                          String battleId, String pilotShipId, boolean tactical) {
        this.known = known;
        this.combat = combat;
        this.pilot = pilot;
        this.autopilot = autopilot;
        this.interfaceOpen = interfaceOpen;
        // Only the low seven bits are kept, one bit for each of groups 0 to 6 scanned by
        // nextGroup.
        this.weaponMask = weaponMask & 0x7F;
        this.selectedGroup = selectedGroup;
        // tactical is forced false unless the state is known, in combat and has the interface
        // open, whatever the caller passes.
        this.tactical = known && combat && interfaceOpen && tactical;
        this.battleId = battleId;
        this.pilotShipId = pilotShipId;
    }

    /** Fail closed when data are missing or stale. */
    public static CombatSnapshot unknown() {
        // interfaceOpen stays true while every other flag is false, the mask is empty and no group
        // is selected.
        return new CombatSnapshot(false, false, false, false, true, 0, -1);
    }

    public static CombatSnapshot read(Properties properties, String session, long now) {
        try {
            // A missing time reads as 0, and a non-numeric one throws NumberFormatException, which
            // the catch below turns into unknown().
            long sample = Long.parseLong(properties.getProperty("time", "0"));
            if (!session.equals(properties.getProperty("session"))
                    || Math.abs(now - sample) > 3_000
                    || !"1".equals(properties.getProperty("version"))
                    || !yes(properties, "known")) return unknown();
            return new CombatSnapshot(true, yes(properties, "combat"), yes(properties, "pilot"),
                    yes(properties, "autopilot"), yes(properties, "interface"),
                    Integer.parseInt(properties.getProperty("weaponMask", "0")),
                    Integer.parseInt(properties.getProperty("selectedGroup", "-1")),
                    properties.getProperty("battleId", ""),
                    properties.getProperty("pilotShipId", ""),
                    yes(properties, "tactical"));
        } catch (RuntimeException unreadableHeartbeat) {
            return unknown();
        }
    }

    private static boolean yes(Properties properties, String key) {
        return "true".equals(properties.getProperty(key));
    }

    public int nextGroup(int currentGroup) { return nextGroup(currentGroup, 1); }

    public int nextGroup(int currentGroup, int direction) {
        // Direction 0 returns -1; otherwise only its sign matters.
        if (direction == 0) return -1;
        int step = direction > 0 ? 1 : -1;
        // An out-of-range current group starts the scan just outside 0..6, so the first candidate
        // is group 0 going forward or group 6 going backward.
        int start = currentGroup < 0 || currentGroup >= 7
                ? (step > 0 ? -1 : 7) : currentGroup;
        // Seven steps reach every group, including the current one last. Example: mask with groups
        // 0, 2 and 5, current 5, forward: 6 is skipped, then 0 is returned.
        for (int offset = 1; offset <= 7; offset++) {
            // Adding 7 before the second modulo keeps negative sums in range, so -1 becomes 6.
            int group = ((start + offset * step) % 7 + 7) % 7;
            if ((weaponMask & (1 << group)) != 0) return group;
        }
        // Reached only when the mask has no bits set.
        return -1;
    }
}
