/*
 * Paints a round button background in layers: a dark disc, a gradient rim stroke, a gradient face
 * that switches with the pressed state, a face outline, a highlight arc, a shadow arc and a short
 * bottom tick. onBoundsChange must run before draw, because it computes the centre, radius, arc
 * rectangle and the three gradients that draw reads. A zero radius makes draw paint nothing.
 * onStateChange and setAlpha update the pressed, enabled and alpha fields, and every colour is set
 * through color(), which scales its alpha by the drawable alpha and dims a disabled button.
 */
package org.ixnedex.port;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Round combat action button background with pressed and disabled states. */
public final class CombatActionDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rim = new RectF();
    private final int accent;
    private final float density;
    private float cx;
    private float cy;
    private float radius;
    private Shader edge;
    private Shader pressedFace;
    private Shader normalFace;
    private boolean pressed;
    private boolean enabled = true;
    private int alpha = 0xff;
    private ColorFilter filter;

    public CombatActionDrawable(int accent, float density) {
        // The top byte is forced opaque; the accent is only ever used through blend, which builds
        // opaque colours from RGB alone.
        this.accent = accent | 0xff000000;
        // Non-finite, zero or negative densities fall back to 1, so dp() never yields NaN or
        // negative sizes.
        this.density = !Float.isFinite(density) || density <= 0f ? 1f : density;
    }

    @Override protected void onBoundsChange(Rect bounds) {
        cx = bounds.exactCenterX();
        cy = bounds.exactCenterY();
        // Draw inside Rect.exactCenterX() coordinates; this preserves the odd-pixel center.
        radius = Math.max(0f, Math.min(bounds.width(), bounds.height()) * .5f - dp(.6f));
        // Example: 100 by 80 bounds at density 2 give radius 40 - 1.2 = 38.8. Bounds under 1.2dp
        // across leave radius 0, so the shaders are dropped and the early return in draw paints
        // nothing.
        if (radius <= 0f) { edge = pressedFace = normalFace = null; return; }
        // Each gradient mixes a fixed base colour with a share of the accent and spans the circle
        // vertically, so all of them must be rebuilt whenever the centre or radius changes.
        normalFace = gradient(blend(0xff2c4358, accent, .35f), blend(0xff101e30, accent, .18f));
        pressedFace = gradient(blend(0xff244259, accent, .52f), blend(0xff1a3045, accent, .35f));
        edge = gradient(blend(accent, 0xffddf2ff, .32f), blend(accent, 0xff142a3f, .22f));
        // rim is the circle inset by 1.5dp on every side and is the path for both arcs in draw.
        rim.set(cx - radius + dp(1.5f), cy - radius + dp(1.5f), cx + radius - dp(1.5f), cy + radius - dp(1.5f));
    }

    /**
     * Reads cx, cy and radius, so it must be called after they are set; CLAMP holds the end
     * colours outside the diameter.
     */
    private Shader gradient(int top, int bottom) {
        return new LinearGradient(cx, cy - radius, cx, cy + radius, top, bottom, Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
        if (radius <= 0f) return;
        paint.setColorFilter(filter);
        // The shader is cleared first because a Paint shader takes precedence over the solid
        // colour.
        paint.setShader(null); paint.setStyle(Paint.Style.FILL); color(0xff07121e);
        canvas.drawCircle(cx, cy, radius, paint);

        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(dp(2.2f));
        // White is passed so that color() still applies the combined alpha to the gradient stroke.
        paint.setShader(edge); color(0xffffffff);
        canvas.drawCircle(cx, cy, Math.max(0f, radius - dp(1.7f)), paint);

        paint.setShader(pressed ? pressedFace : normalFace); paint.setStyle(Paint.Style.FILL);
        // The face sits 3.4dp inside the outer radius and is floored at 0 for very small buttons.
        color(0xffffffff); float face = Math.max(0f, radius - dp(3.4f));
        canvas.drawCircle(cx, cy, face, paint);

        paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(.85f));
        color(pressed ? blend(accent, 0xffe2f4ff, .65f) : 0xff526c82);
        canvas.drawCircle(cx, cy, face, paint);

        paint.setStrokeWidth(dp(.85f)); color(pressed ? 0xe2f2fbff : 0x808facbe);
        // Angles start at the right and run clockwise on screen, so 207 to 317 degrees spans the
        // top and 24 to 150 degrees spans the bottom.
        canvas.drawArc(rim, 207f, 110f, false, paint);
        // Slightly sharpen relief keys when pressed.
        paint.setStrokeWidth(dp(pressed ? 1.8f : 1.1f));
        color(pressed ? 0xb0030a11 : 0x5e050b14);
        canvas.drawArc(rim, 24f, 126f, false, paint);

        paint.setStrokeWidth(dp(1.3f)); color(pressed ? 0xffeaf8ff : blend(accent, 0xffcdeaff, .25f));
        // A 6dp tick, centred horizontally and 1.5dp above the bottom of the circle.
        canvas.drawLine(cx - dp(3f), cy + radius - dp(1.5f), cx + dp(3f), cy + radius - dp(1.5f), paint);
        // Leaves the shared paint without a shader after drawing.
        paint.setShader(null);
    }

    @Override public boolean isStateful() { return true; }
    /**
     * Pressed counts only while enabled, so a disabled button never shows the pressed face.
     * Returning false when nothing changed avoids a redraw.
     */
    @Override protected boolean onStateChange(int[] states) {
        boolean p = false, e = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed) p = true;
            if (state == android.R.attr.state_enabled) e = true;
        }
        p &= e; if (pressed == p && enabled == e) return false;
        pressed = p; enabled = e; invalidateSelf(); return true;
    }

    @Override public void setAlpha(int value) {
        int clamped = Math.max(0, Math.min(255, value));
        // Out-of-range values are clamped, so 300 becomes 255; equal values skip the invalidate.
        if (alpha != clamped) { alpha = clamped; invalidateSelf(); }
    }
    @Override public int getAlpha() { return alpha; }
    @Override public void setColorFilter(ColorFilter value) { filter = value; invalidateSelf(); }
    @Override public ColorFilter getColorFilter() { return filter; }
    /**
     * Reported as translucent because the area outside the circle is left unpainted and colours
     * carry alpha.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }

    private void color(int color) {
        paint.setColor(color);
        // Example: colour alpha 128, drawable alpha 255, disabled: round(128 * 1 * 0.42) = 54.
        paint.setAlpha(Math.round(Color.alpha(color) * (alpha / 255f) * (enabled ? 1f : .42f)));
    }
    private float dp(float value) { return value * density; }
    /**
     * Per-channel linear mix: amount 0 gives from and 1 gives to, so red 100 toward 200 at 0.25
     * gives 125. Both inputs' alpha is dropped.
     */
    private static int blend(int from, int to, float amount) {
        float n = 1f - amount;
        return Color.rgb(Math.round(Color.red(from) * n + Color.red(to) * amount),
                Math.round(Color.green(from) * n + Color.green(to) * amount),
                Math.round(Color.blue(from) * n + Color.blue(to) * amount));
    }
}
