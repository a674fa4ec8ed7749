/*
 * Button that rejects any touch sequence whose first finger lands outside the ellipse inscribed in
 * its bounds, so the corners of the square view never trigger it.
 */
package org.ixnedex.port;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.Button;

/** Button that does not accept touches starting outside the drawn disk. */
final class MobileCircleButton extends Button {
    MobileCircleButton(Context context) {
        super(context);
    }

    boolean containsPoint(float x, float y) {
        // Offsets are divided by the half-size, so the edge lies at 1; with width 100, x = 100
        // gives dx = 1, which is still inside. Math.max keeps the divisor positive before layout.
        double dx = (x - getWidth() * 0.5d) / Math.max(1, getWidth() * 0.5d);
        double dy = (y - getHeight() * 0.5d) / Math.max(1, getHeight() * 0.5d);
        return dx * dx + dy * dy <= 1d;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Returning false on ACTION_DOWN means this view receives none of that gesture's later
        // events.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN
                && !containsPoint(event.getX(), event.getY())
                ? false : super.dispatchTouchEvent(event);
    }
}
