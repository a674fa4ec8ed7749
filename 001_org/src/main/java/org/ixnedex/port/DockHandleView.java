/*
 * Draws a round menu handle. When docked it is a circle centred on the left or right view edge so
 * only half of it shows; otherwise it is a centred circle. It shows a chevron when docked or
 * expanded and three bars when collapsed. setPresentation stores the mode and swaps the
 * accessibility label, and the colours follow the pressed, focused and enabled states.
 */
package org.ixnedex.port;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public final class DockHandleView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path icon = new Path();
    private boolean docked;
    private boolean leftEdge;
    private boolean expanded;

    public DockHandleView(Context context) { this(context, null); }

    public DockHandleView(Context context, AttributeSet attrs) { this(context, attrs, 0); }

    public DockHandleView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
        setContentDescription("展开控制菜单");
    }

    public void setPresentation(boolean docked, boolean leftEdge, boolean expanded) {
        // Unchanged input returns early, skipping the label update and the redraw.
        if (this.docked == docked && this.leftEdge == leftEdge && this.expanded == expanded) return;
        this.docked = docked;
        this.leftEdge = leftEdge;
        this.expanded = expanded;
        setContentDescription(expanded ? "收起控制菜单" : "展开控制菜单");
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw reads the pressed, focused and enabled states, so any state change must redraw.
        invalidate();
    }

    @Override
    public boolean performClick() { return super.performClick(); }

    @Override
    public CharSequence getAccessibilityClassName() { return "android.widget.Button"; }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth(), height = getHeight();
        if (width <= 0f || height <= 0f) return;
        float density = getResources().getDisplayMetrics().density;
        float inset = Math.max(1f, density);
        // Example: docked, 24 px wide and 48 px tall at density 2 gives inset 2 and radius 22,
        // with the centre at x 0 on the left edge, so the visible half-circle fits inside the 24
        // px width.
        float radius = Math.max(0f, (docked ? height : Math.min(width, height)) * 0.5f - inset);
        float center = docked ? (leftEdge ? 0f : width) : width * 0.5f;
        float middle = height * 0.5f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isPressed() ? 0xE84B7292 : docked ? 0xA6294155 : 0xCB22384C);
        // setAlpha after setColor overrides the colour's own alpha for the disabled look.
        if (!isEnabled()) paint.setAlpha(80);
        canvas.drawCircle(center, middle, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(isFocused() ? density * 2f : density);
        paint.setColor(isFocused() ? 0xE5C1E1F5 : 0xAC90AEC4);
        if (!isEnabled()) paint.setAlpha(70);
        canvas.drawCircle(center, middle, radius, paint);
        paint.setColor(isEnabled() ? 0xF5EFF7FC : 0x85EFF7FC);
        paint.setStrokeWidth(2f * density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        float iconX = docked ? width * (leftEdge ? 0.43f : 0.57f) : width * 0.5f;
        float vertical = Math.min(5.5f * density, height * 0.16f);
        if (docked || expanded) {
            // left is true only when docked on the left edge. The tip then lies right of the back,
            // pointing away from that edge; in every other chevron case it points left.
            boolean left = docked && leftEdge;
            float distance = Math.min(3.5f * density, width * 0.19f);
            float backX = iconX + (left ? -distance : distance);
            float tipX = iconX + (left ? distance : -distance);
            icon.reset();
            icon.moveTo(backX, middle - vertical);
            icon.lineTo(tipX, middle);
            icon.lineTo(backX, middle + vertical);
            canvas.drawPath(icon, paint);
        } else {
            // Three horizontal bars spaced by vertical above, on and below the centre line.
            float half = Math.min(6.5f * density, width * 0.2f);
            canvas.drawLine(iconX - half, middle - vertical, iconX + half, middle - vertical, paint);
            canvas.drawLine(iconX - half, middle, iconX + half, middle, paint);
            canvas.drawLine(iconX - half, middle + vertical, iconX + half, middle + vertical, paint);
        }
    }
}
