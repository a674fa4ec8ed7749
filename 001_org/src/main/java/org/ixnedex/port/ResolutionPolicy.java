/*
 * Converts a screen size into a render size, returned as long side then short side. The size is
 * scaled by one of the allowed percentages and then pushed into the range 1280×768 to 8192×4320.
 * An unlisted scale, a non-positive size or an overly elongated shape throws
 * IllegalArgumentException with a user-facing message.
 */
package org.ixnedex.port;

/** Picks a fullscreen render resolution within fixed size limits for the device's screen. */
public final class ResolutionPolicy {
  public static final int MIN_WIDTH = 1280;
  public static final int MIN_HEIGHT = 768;
  public static final int MAX_WIDTH = 8192;
  public static final int MAX_HEIGHT = 4320;
  public static final int DEFAULT_RENDER_SCALE_PERCENT = 100;
  public static final int[] RENDER_SCALE_CHOICES = { 50, 65, 75, 85, 100 };

  private ResolutionPolicy() {}

  public static int[] resolve(int screenWidth, int screenHeight) {
    return resolve(screenWidth, screenHeight, DEFAULT_RENDER_SCALE_PERCENT);
  }

  public static boolean isRenderScaleChoice(int percent) {
    for (int choice : RENDER_SCALE_CHOICES) if (choice == percent) return true;
    return false;
  }

  public static int[] resolve(int screenWidth, int screenHeight, int renderScalePercent) {
    if (!isRenderScaleChoice(renderScalePercent)) {
      throw new IllegalArgumentException("请选择列表中的全屏渲染比例。");
    }
    if (screenWidth <= 0 || screenHeight <= 0) {
      throw new IllegalArgumentException("无法取得有效的屏幕尺寸。");
    }
    int major = Math.max(screenWidth, screenHeight);
    int minor = Math.min(screenWidth, screenHeight);
    // Rejects shapes whose long-to-short ratio exceeds MAX_WIDTH over MIN_HEIGHT; the ratio is
    // compared by cross-multiplying in long to avoid division and overflow.
    long aspect = (long) major * MIN_HEIGHT;
    long limit = (long) minor * MAX_WIDTH;
    if (aspect > limit) {
      throw new IllegalArgumentException("屏幕比例超出手机全屏支持范围，请选择手动分辨率。");
    }

    double minimumScale = Math.max(MIN_WIDTH / (double) major, MIN_HEIGHT / (double) minor);
    double maximumScale =
        Math.min(MAX_WIDTH / (double) major, MAX_HEIGHT / (double) minor);
    // The requested scale is raised to the minimum and then capped by the maximum, so the maximum
    // wins if the two conflict. Example: 2400×1080 at 50% gives a minimum of max(0.533, 0.711) =
    // 0.711 and a maximum of 3.41, producing 1707×768. At 100%, the scale is 1 and the result is
    // 2400×1080.
    double scale = Math.min(maximumScale, Math.max(renderScalePercent / 100.0, minimumScale));
    return new int[] {
        (int) Math.round(major * scale),
        (int) Math.round(minor * scale)
    };
  }
}
