/*
 * Holds fixed pixel metrics for the combat touch pad, together with a scale factor that fits the
 * deck into the available space.
 */
package org.ixnedex.port;

/** Shared layout metrics for the combat touch pad. */
public final class CombatPadLayout {
    public static final int AIM_Y=104, AIM_X=176, STRAFE_TOP=66,
        STRAFE_LEFT=4, STRAFE_WIDTH=64, STRAFE_HEIGHT=44, STRAFE_RIGHT=76,
        PAD_TOP=82, LEFT_WIDTH=144, STICK=104, MOVE_STICK=STICK+32, SINGLE_BUTTON=72, BUTTON=64, TOOLS_TOP=216, PILOT_CENTER_Y=186,
        HEIGHT=208, SINGLE_TOOLS_TOP=156,
        WIDTH=232, DECK_HEIGHT=342,
        MIN_DECK_WIDTH=432;
    /**
     * The action arrays have three entries each and pair by index.
     */
    public static final int[] ACTION_Y=new int[]{34,104,174};
    public static final int[] ACTION_X=new int[]{112,72,112};
    public static final int[] SINGLE_ACTION_X=new int[]{36,116,196};
    private CombatPadLayout() {}
    /**
     * Takes the smaller of width/432 and height/342, caps it at 1 and floors it at 0.1; non-finite
     * input gives 1. Example: 216 by 342 gives 0.5.
     */
    public static float scale(float available, float height) {
        if (!Float.isFinite(available) || !Float.isFinite(height)) return 1f;
        return Math.max(.1f, Math.min(1f, Math.min(available/MIN_DECK_WIDTH, height/DECK_HEIGHT)));
    }
}
