package org.ixnedex.port;

/** Pure UI scale policy for the desktop HD path. */
public final class UiScalePolicy {
    public static final int DEFAULT_PERCENT = 150;
    public static final int[] CHOICES = {100,110,125,150,175,200};

    private static final int MIN_LOGICAL_WIDTH = 1280;
    private static final int MIN_LOGICAL_HEIGHT = 768;

    private UiScalePolicy() {}

    public static boolean isChoice(int value) {
        for(int choice:CHOICES) if(choice==value) return true;
        return false;
    }

    /** Finds the largest HD percentage that still fits both supported axes of the vanilla layout. */
    public static int maximumPercent(int width,int height) {
        // The exception message is user-facing.
        if(width<MIN_LOGICAL_WIDTH||height<MIN_LOGICAL_HEIGHT)
            throw new IllegalArgumentException("当前分辨率不足以完整显示游戏界面，请选择至少 1280 × 768。");
        // Example: 1920×1080 gives 150 and 140 (from 140.6), so the result is 140. 2560×1440 gives
        // 200 and 187, so the result is 185.
        long fitWidth=width*100L/MIN_LOGICAL_WIDTH, fitHeight=height*100L/MIN_LOGICAL_HEIGHT;
        // The result is rounded down to a multiple of 5 and never exceeds 200. It may not be one
        // of CHOICES.
        long snapped=Math.min(200L,Math.min(fitWidth,fitHeight)/5*5);
        return (int)snapped;
    }

    /** Returns the user request, capped only when the selected resolution cannot contain this layout. */
    public static int effectivePercent(int requested,int width,int height) {
        if(!isChoice(requested)) throw new IllegalArgumentException("请选择列表中的字体与界面大小。");
        // The capped value can fall outside CHOICES, for example 140.
        return Math.min(requested,maximumPercent(width,height));
    }

    /** Converts the effective percentage to a scale factor string. */
    public static String overrideValue(int requested,int width,int height) {
        // Example: 150 yields "1.5".
        return Float.toString(effectivePercent(requested,width,height)/100f);
    }
}
