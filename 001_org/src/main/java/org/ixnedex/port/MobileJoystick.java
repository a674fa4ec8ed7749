/*
 * Draws a circular joystick base with a movable cap and turns touches into offsets measured in
 * units of the cap's travel radius, which a JoystickState uses to track activation, position and
 * pointer id. onSizeChanged computes geometry and gradients once per size, and onDraw reads the
 * state's position and active flag every frame. Only the pointer whose id the state holds is
 * followed. Lifting, cancelling, losing focus, hiding, detaching or disabling the view all lead to
 * release(), which resets the state and lets the parent intercept touches again.
 */
package org.ixnedex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/** Circular on-screen joystick that drives a JoystickState. */
public final class MobileJoystick extends View {
    @FunctionalInterface
    public interface Directions extends JoystickState.Directions {
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final JoystickState state;
    /**
     * Reused each frame to move the cap gradient to the cap position without allocating.
     */
    private final Matrix capMatrix = new Matrix();
    private final RectF highlight = new RectF();
    private Shader baseFill;
    private Shader capFill;
    private Shader activeCapFill;
    private float centerX;
    private float centerY;
    private float baseRadius;
    private float capRadius;
    private float travelRadius;

    public MobileJoystick(Context context, Directions directions) {
        this(context, new JoystickState(directions));
    }

    public MobileJoystick(Context context, JoystickState.Vector output) {
        this(context, new JoystickState(output));
    }

    private MobileJoystick(Context context, JoystickState state) {
        super(context);
        this.state = state;
        setFocusable(false);
        setClickable(true);
        setSoundEffectsEnabled(false);
        setContentDescription("移动摇杆：向上前进，向下后退，左右横移");
    }

    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        release();
        int horizontalArea = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        int verticalArea = Math.max(0, height - getPaddingTop() - getPaddingBottom());
        centerX = getPaddingLeft() + horizontalArea / 2f;
        centerY = getPaddingTop() + verticalArea / 2f;
        // Base radius is half the smaller padded side minus 2 dp; a 200 by 160 view at density 1
        // gives center (100, 80), base 78, cap 26.52 and travel 51.48.
        baseRadius = Math.max(0f, Math.min(horizontalArea, verticalArea) / 2f - dp(2f));
        capRadius = baseRadius * 0.34f;
        travelRadius = baseRadius - capRadius;

        // A view too small to draw has no shaders; onDraw returns early and ACTION_DOWN rejects
        // touches because travel is not positive.
        if (baseRadius <= 0f) {
            baseFill = null;
            capFill = null;
            activeCapFill = null;
            return;
        }
        baseFill = new LinearGradient(centerX, centerY - baseRadius,
                centerX, centerY + baseRadius, new int[]{0xFF22394E, 0xFF132438,
                0xFF091522}, null, Shader.TileMode.CLAMP);
        // Cap gradients are built around the origin and are translated to the cap each frame
        // through capMatrix.
        capFill = new LinearGradient(0f, -capRadius, 0f, capRadius,
                new int[]{0xFF506C85, 0xFF2C465F, 0xFF1B3046}, null,
                Shader.TileMode.CLAMP);
        activeCapFill = new LinearGradient(0f, -capRadius, 0f, capRadius,
                new int[]{0xFF739BB9, 0xFF386581, 0xFF25475F}, null,
                Shader.TileMode.CLAMP);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseRadius <= 0f) return;

        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF08121D);
        canvas.drawCircle(centerX, centerY, baseRadius, paint);

        paint.setColor(0xFFFFFFFF);
        paint.setShader(baseFill);
        // The disks are layered: a dark full disk, a gradient disk 1.5 dp smaller, then a rim
        // whose color shows whether the stick is active.
        canvas.drawCircle(centerX, centerY, Math.max(0f, baseRadius - dp(1.5f)), paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1.2f));
        paint.setColor(state.isActive() ? 0xFF98C7E2 : 0xFF668299);
        canvas.drawCircle(centerX, centerY, Math.max(0f, baseRadius - dp(0.8f)), paint);

        // Reference rings.
        paint.setStrokeWidth(dp(1.0f));
        paint.setColor(0xFF30485E);
        canvas.drawCircle(centerX, centerY, baseRadius * 0.74f, paint);
        paint.setStrokeWidth(dp(0.8f));
        paint.setColor(0xFF293F53);
        // Ring radius is travelRadius scaled by the state's release threshold, in the same units
        // as the cap offset.
        canvas.drawCircle(centerX, centerY, travelRadius * (float) state.getReleaseThreshold(), paint);

        // Eight crosshair ticks around the base.
        paint.setStrokeWidth(dp(1.1f));
        for (int i = 0; i < 8; i++) {
            // Ticks are 45 degrees apart; even indices fall on the axes and start at 0.80 of the
            // radius, diagonals at 0.85.
            double angle = Math.PI * i / 4d;
            float dx = (float) Math.cos(angle);
            float dy = (float) Math.sin(angle);
            float inner = baseRadius * (i % 2 == 0 ? 0.80f : 0.85f);
            float outer = baseRadius * 0.92f;
            paint.setColor(i % 2 == 0 ? 0xFF7898AE : 0xFF405C72);
            canvas.drawLine(centerX + dx * inner, centerY + dy * inner,
                    centerX + dx * outer, centerY + dy * outer, paint);
        }
        highlight.set(centerX - baseRadius + dp(3f), centerY - baseRadius + dp(3f),
                centerX + baseRadius - dp(3f), centerY + baseRadius - dp(3f));
        paint.setColor(0x407AA4C0);
        paint.setStrokeWidth(dp(0.8f));
        // Android measures arc angles clockwise from the positive x axis, so 210 to 305 degrees is
        // a faint upper-left highlight.
        canvas.drawArc(highlight, 210f, 95f, false, paint);

        // The cap sits at center plus state offset times travel; x = 0.5 with travel 51.48 puts it
        // 25.74 px right of center.
        float x = centerX + (float) state.getX() * travelRadius;
        float y = centerY + (float) state.getY() * travelRadius;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xA0040B12);
        canvas.drawCircle(x, y + dp(0.75f), capRadius + dp(0.75f), paint);
        Shader cap = state.isActive() ? activeCapFill : capFill;
        capMatrix.setTranslate(x, y);
        // cap cannot be null here, since the shaders are built whenever baseRadius is positive.
        cap.setLocalMatrix(capMatrix);
        paint.setColor(0xFFFFFFFF);
        paint.setShader(cap);
        canvas.drawCircle(x, y, capRadius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(state.isActive() ? 0xFFD5F1FF : 0xFF9CB6CB);
        paint.setStrokeWidth(dp(1.2f));
        canvas.drawCircle(x, y, capRadius, paint);
        paint.setColor(state.isActive() ? 0x668AC5E9 : 0x505E86A3);
        paint.setStrokeWidth(dp(0.7f));
        canvas.drawCircle(x, y, capRadius * 0.76f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(state.isActive() ? 0xFFCAEFFF : 0xFF84A7C1);
        canvas.drawCircle(x, y, dp(1.25f), paint);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            release();
            return false;
        }

        int actionIndex = event.getActionIndex();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Clearing any state left from an earlier gesture before a new one starts.
                release();
                // Returning false for touches outside the base disk, or with no travel room, hands
                // the rest of the gesture to other views.
                if (travelRadius <= 0f || Math.hypot(event.getX() - centerX,
                        event.getY() - centerY) > baseRadius) {
                    return false;
                }
                // If the state refuses to begin, the gesture is still consumed but the stick stays
                // inactive.
                if (!state.begin(event.getPointerId(0), normalizedX(event.getX()),
                        normalizedY(event.getY()))) {
                    release();
                    return true;
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (!state.isActive()) break;
                // Only the tracked pointer id is followed; if that pointer is no longer in the
                // event the stick releases.
                int index = event.findPointerIndex(state.getPointerId());
                if (index < 0) {
                    release();
                    break;
                }
                state.move(state.getPointerId(), normalizedX(event.getX(index)),
                        normalizedY(event.getY(index)));
                // The state may deactivate itself during a move, and the view then releases its
                // pressed and intercept flags to match.
                if (!state.isActive()) release();
                break;
            }
            case MotionEvent.ACTION_POINTER_UP:
                if (event.getPointerId(actionIndex) == state.getPointerId()) release();
                break;
            case MotionEvent.ACTION_UP:
                // Whether this counts as a click is read before release() clears the active flag.
                boolean click = state.isActive();
                release();
                if (click) performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                release();
                break;
        }
        invalidate();
        return true;
    }

    public void release() {
        // The null check covers a release() that runs before the state field has been assigned.
        if (state != null) state.release();
        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Losing focus, visibility, attachment or enabled status can cut off the pointer stream, so
     * each one releases to avoid a stick left active.
     */
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) release();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Release when the view stops being visible.
        if (visibility != VISIBLE) release();
    }

    @Override protected void onDetachedFromWindow() {
        // Released before super so the parent is still reachable to allow interception again.
        release();
        super.onDetachedFromWindow();
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) release();
    }

    private double normalizedX(float x) {
        // A value of 1 is the edge of cap travel; 25.74 px right of center with travel 51.48 gives
        // 0.5.
        return (x - centerX) / travelRadius;
    }

    private double normalizedY(float y) {
        return (y - centerY) / travelRadius;
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }
}
