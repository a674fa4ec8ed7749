/*
 * Renders a round fire button and feeds its touches to a FireJoystickState. Touch positions become
 * offsets from the centre divided by travelRadius; the state clamps them to the unit disc, and
 * onDraw multiplies them back to place the cap, so the cap never leaves the travel ring. While
 * idle it shows a label, and while held it draws the ring, a line to the cap and the cap. Size
 * change, disabling, hiding, detaching, focus loss and cancel all call release, so a held stick is
 * reported unpressed.
 */
package org.ixnedex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

public final class FireJoystickView extends View {
    private final FireJoystickState state;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix capMatrix = new Matrix();
    private float centerX;
    private float centerY;
    private float baseRadius;
    private float travelRadius;
    private float capRadius;
    private Shader capFill;

    public FireJoystickView(Context context, FireJoystickState.Listener listener) {
        super(context);
        state = new FireJoystickState(listener);
        setBackground(new CombatActionDrawable(
                0xFFEF6870,
                getResources().getDisplayMetrics().density));
        setFocusable(false);
        setClickable(true);
        setSoundEffectsEnabled(false);
        setContentDescription("开火：按住开火，拖动调整朝向");
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int size = Math.round(dp(64f));
        setMeasuredDimension(resolveSize(size, widthSpec), resolveSize(size, heightSpec));
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Releases any held touch, since its coordinates were normalised against the old geometry.
        release();
        centerX = width * 0.5f;
        centerY = height * 0.5f;
        baseRadius = Math.max(0f, Math.min(width, height) * 0.5f);
        capRadius = baseRadius * 0.29f;
        // Example at density 2 with a 128 px view: base 64, cap 18.56, travel 64 - 18.56 - 7 =
        // 38.44 px, so the cap at full travel stays 7 px inside the base.
        travelRadius = Math.max(0f, baseRadius - capRadius - dp(3.5f));
        // The gradient is built around the origin and moved onto the cap each frame through its
        // local matrix, so it is created only once per size.
        capFill = capRadius <= 0f ? null : new LinearGradient(
                0f, -capRadius, 0f, capRadius,
                new int[] { 0xFFF4A8AF, 0xFFCA5766, 0xFF6F293C }, null, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseRadius <= 0f) return;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        if (!state.isActive()) {
            paint.setColor(isEnabled() ? 0xFFFFE7E9 : 0x70FFE7E9);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setTextSize(baseRadius * 0.48f);
            paint.setTextAlign(Paint.Align.CENTER);
            // Offsets the baseline by half of ascent plus descent to centre the text vertically.
            float baseline = centerY - (paint.ascent() + paint.descent()) * 0.5f;
            canvas.drawText("开火", centerX, baseline, paint);
            return;
        }
        float tipX = centerX + (float) state.getX() * travelRadius;
        float tipY = centerY + (float) state.getY() * travelRadius;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(0.8f));
        paint.setColor(0x805F2337);
        canvas.drawCircle(centerX, centerY, travelRadius, paint);
        paint.setStrokeWidth(dp(1.5f));
        paint.setColor(0xB0FFC2C8);
        canvas.drawLine(centerX, centerY, tipX, tipY, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xA0100710);
        canvas.drawCircle(tipX, tipY + dp(0.5f), capRadius + dp(0.6f), paint);
        if (capFill != null) {
            capMatrix.setTranslate(tipX, tipY);
            capFill.setLocalMatrix(capMatrix);
        }
        paint.setColor(0xFFFFFFFF);
        paint.setShader(capFill);
        canvas.drawCircle(tipX, tipY, capRadius, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(1f));
        paint.setColor(0xFFFFD6DC);
        canvas.drawCircle(tipX, tipY, capRadius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFFFE8EC);
        canvas.drawCircle(tipX, tipY, Math.min(dp(1.4f), capRadius * 0.15f), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            release();
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            release();
            // A zero travel radius would make the normalised coordinates infinite or NaN, and
            // touches outside the base circle are left to other views.
            if (travelRadius <= 0f || Math.hypot(event.getX() - centerX, event.getY() - centerY) > baseRadius) {
                return false;
            }
            if (!state.begin(event.getPointerId(0), normalizedX(event.getX()), normalizedY(event.getY()))) {
                // begin 失败时仍消费本次手势。
                release();
                return true;
            }
            setPressed(true);
            ViewParent parent = getParent();
            // Stops ancestors from intercepting the drag so a parent cannot take over the gesture.
            if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (state.isActive()) {
                int index = event.findPointerIndex(state.getPointerId());
                // The tracked pointer can be missing from this event; in that case the gesture is
                // dropped.
                if (index < 0) release();
                else {
                    state.move(state.getPointerId(), normalizedX(event.getX(index)), normalizedY(event.getY(index)));
                    // move releases the state itself on non-finite input, so the view then clears
                    // its pressed flag and its parent request too.
                    if (!state.isActive()) release();
                }
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP) {
            // Only the tracked finger lifting ends the fire; other fingers are ignored.
            if (event.getPointerId(event.getActionIndex()) == state.getPointerId()) release();
        } else if (action == MotionEvent.ACTION_UP) {
            boolean active = state.isActive();
            release();
            // performClick runs only for a gesture that was actually firing, not for a rejected
            // one.
            if (active) performClick();
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_OUTSIDE) {
            release();
        }
        invalidate();
        return true;
    }

    public void release() {
        // state may still be null if a View callback reaches release before the constructor
        // assigns it.
        if (state != null) state.release();
        setPressed(false);
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(false);
        invalidate();
    }

    @Override public boolean performClick() { super.performClick(); return true; }

    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (!hasWindowFocus) release();
    }

    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != VISIBLE) release();
    }

    @Override protected void onDetachedFromWindow() {
        release();
        super.onDetachedFromWindow();
    }

    @Override public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) release();
    }

    /**
     * Divides by travelRadius, so 1 is full travel. For example, a touch 19.22 px right of centre
     * with travel 38.44 gives 0.5.
     */
    private double normalizedX(float x) { return ((double) x - centerX) / travelRadius; }
    private double normalizedY(float y) { return ((double) y - centerY) / travelRadius; }
    private float dp(float value) { return value * getResources().getDisplayMetrics().density; }
}
