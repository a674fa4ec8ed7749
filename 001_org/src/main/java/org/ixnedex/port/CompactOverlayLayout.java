/*
 * Computes integer rectangles for a circular handle and its toolbar inside a safe rectangle, using
 * its own Rect type. expanded places the circle with a toolbar to its right, shrinking the gap and
 * the toolbar to fit. collapsed clamps the circle and can tuck half of it against the nearer edge.
 * options places a panel on an edge or in the centre. Both placements report whether the circle is
 * nearer the left edge.
 */
package org.ixnedex.port;

/** Pure snapping and placement for the compact touch overlay. */
public final class CompactOverlayLayout {
    /**
     * LEFT, RIGHT and CENTER select the side for options; HIDDEN or any other value gives an empty
     * rectangle there.
     */
    public static final int LEFT = 0, RIGHT = 1, CENTER = 2, HIDDEN = 3;

    private CompactOverlayLayout() {}

    public static Placement expanded(Rect safe, int desiredX, int desiredTop, int diameter,
                                     int toolbarWidth, int toolbarHeight, int gap) {
        int circle = circleSize(safe, diameter);
        // room is the width beside the circle; the gap is capped by it and the toolbar gets what
        // the gap leaves. Example: safe width 300, circle 60, gap 12, toolbar 400 give room 240
        // and toolbar width 228.
        int room = safe.width() - circle;
        int height = Math.min(Math.max(0, toolbarHeight), safe.height());
        int adaptiveGap = toolbarWidth <= 0 || height <= 0 ? 0 : Math.min(Math.max(0, gap), room);
        int width = height <= 0 ? 0 : Math.min(Math.max(0, toolbarWidth), room - adaptiveGap);
        // A toolbar with no width also drops its height and gap, so the content is the circle
        // alone.
        if (width == 0) height = adaptiveGap = 0;
        int contentWidth = circle + adaptiveGap + width;
        int contentHeight = Math.max(circle, height);
        // Content wider than the safe area makes clamp return safe.left.
        int x = clamp(desiredX, safe.left, safe.right - contentWidth);
        // The desired top refers to the circle, which is centred in the content height.
        int circleOffset = (contentHeight - circle) / 2;
        // Example: content height 80 and circle 60 give offset 10, so desiredTop 100 puts y at 90
        // before clamping. The long cast keeps the subtraction from overflowing.
        int y = clamp((long) desiredTop - circleOffset, safe.top, safe.bottom - contentHeight);
        Rect circleRect = new Rect(x, y + circleOffset, x + circle,
                y + circleOffset + circle);
        // The toolbar is centred in the content height; with zero width it is an empty rectangle
        // at the circle's right edge.
        Rect toolbar = new Rect(circleRect.right + adaptiveGap,
                y + (contentHeight - height) / 2, circleRect.right + adaptiveGap + width,
                y + (contentHeight - height) / 2 + height);
        return new Placement(circleRect, toolbar,
                nearestLeft(safe, circleRect.left, circle));
    }

    public static Placement collapsed(Rect safe, int desiredX, int desiredTop,
                                      int diameter, boolean tucked) {
        int circle = circleSize(safe, diameter);
        int x = clamp(desiredX, safe.left, safe.right - circle);
        int y = clamp(desiredTop, safe.top, safe.bottom - circle);
        // The side is chosen from the clamped, untucked position.
        boolean left = nearestLeft(safe, x, circle);
        // Tucking shows half the circle rounded up, so a diameter of 61 shows 31.
        int visible = tucked ? circle / 2 + circle % 2 : circle;
        // A tucked handle sits flush with the nearer edge; its rectangle covers only the visible
        // part at full height.
        int visibleX = tucked ? (left ? safe.left : safe.right - visible) : x;
        Rect circleRect = new Rect(visibleX, y, visibleX + visible, y + circle);
        // Collapsed placements have no toolbar, only an empty rectangle at the handle's right
        // edge.
        return new Placement(circleRect, new Rect(circleRect.right, y,
                circleRect.right, y), left);
    }

    /** Options panel on the given edge, vertically centred and at most two fifths of the reference height. */
    public static Rect options(Rect base, int rulerHeight, int requestedWidth,
                               int requestedHeight, int edge) {
        if (edge != LEFT && edge != RIGHT && edge != CENTER) return new Rect(base.left, base.top, base.left, base.top);
        int width = Math.min(Math.max(0, requestedWidth), base.width());
        // Two fifths is computed in long arithmetic so a large ruler height cannot overflow; 1000
        // allows 400.
        long tallLimit = Math.max(0, rulerHeight) * 2L / 5L;
        // The height is also bounded by the base, and a zero width or height gives an empty
        // rectangle below.
        int height = Math.min(Math.min(Math.max(0, requestedHeight), (int) tallLimit), base.height());
        if (width == 0 || height == 0) {
            return new Rect(base.left, base.top, base.left, base.top);
        }
        int x;
        if (edge == LEFT) x = base.left;
        else if (edge == RIGHT) x = base.right - width;
        else x = base.left + (base.width() - width) / 2;
        int y = base.top + (base.height() - height) / 2;
        return new Rect(x, y, x + width, y + height);
    }

    private static int circleSize(Rect safe, int requested) {
        if (safe == null) throw new IllegalArgumentException("A safe rectangle is required");
        // The diameter fits within both sides of safe and is never negative.
        return Math.min(Math.max(0, requested), Math.min(safe.width(), safe.height()));
    }

    private static boolean nearestLeft(Rect safe, int x, int circle) {
        // Compares the space left of the circle with the space right of it; ties count as left.
        // Long arithmetic avoids overflow at extreme coordinates.
        return (long) x - safe.left <= (long) safe.right - x - circle;
    }

    private static int clamp(long value, int min, int max) {
        // When max is below min, min wins.
        return (int) Math.max(min, Math.min(max, value));
    }

    public static final class Rect {
        public final int left, top, right, bottom;
        public Rect(int left, int top, int right, int bottom) {
            this.left = left;
            this.top = top;
            // Right and bottom are raised to at least left and top, so width and height are never
            // negative.
            this.right = Math.max(left, right);
            this.bottom = Math.max(top, bottom);
        }
        /**
         * Computed in long and capped at Integer.MAX_VALUE, so spans wider than an int report the
         * cap.
         */
        public int width() { return (int) Math.min(Integer.MAX_VALUE, (long) right - left); }
        public int height() { return (int) Math.min(Integer.MAX_VALUE, (long) bottom - top); }
        public boolean isEmpty() { return width() == 0 || height() == 0; }
        public Rect inset(int amount) {
            // Each side shrinks by at most half the size, so the rectangle is never inverted;
            // negative amounts count as 0.
            int dx = Math.min(Math.max(0, amount), width() / 2);
            int dy = Math.min(Math.max(0, amount), height() / 2);
            return new Rect(left + dx, top + dy, right - dx, bottom - dy);
        }
        @Override public String toString() { return "Rect(" + left + "," + top + "," + right + "," + bottom + ")"; }
    }

    public static final class Placement {
        public final Rect handle, toolbar;
        public final boolean leftEdge;
        private Placement(Rect handle, Rect toolbar, boolean leftEdge) {
            this.handle = handle;
            this.toolbar = toolbar;
            this.leftEdge = leftEdge;
        }
    }
}
