package org.ixnedex.port.stubs.device;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import javax.imageio.ImageIO;

/**
 * Stand-in for the phone's screen capture: Robolectric lays views out but does not paint them,
 * so the picture is drawn from the laid-out views: boxes for buttons, fields and images, sliders,
 * and their texts.
 */
final class Screenshot {
    private Screenshot() {}

    /** Draws each window at its place on the screen (as the phone puts it), clipped to it. */
    static void write(List<View> roots, List<Rect> places, File png) {
        View base = roots.get(0);
        int width = Math.max(1, base.getWidth()), height = Math.max(1, base.getHeight());
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < roots.size(); i++) {
            if (i > 0) {
                g.setColor(new Color(0, 0, 0, 96));
                g.fillRect(0, 0, width, height);
            }
            Rect place = places.get(i);
            g.setClip(place.left, place.top, place.width(), place.height());
            g.setColor(new Color(250, 250, 250));
            g.fillRect(place.left, place.top, place.width(), place.height());
            draw(g, roots.get(i), place);
            g.setClip(null);
        }
        g.dispose();
        try {
            File parent = png.getAbsoluteFile().getParentFile();
            if (parent != null) parent.mkdirs();
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Draws the view of the window placed at window; what a scrolling view holds is clipped to it. */
    private static void draw(Graphics2D g, View view, Rect window) {
        if (view.getVisibility() != View.VISIBLE) return;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        at[0] += window.left;
        at[1] += window.top;
        int w = view.getWidth(), h = view.getHeight();
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            ViewGroup group = (ViewGroup) view;
            Shape clip = g.getClip();
            boolean scrolls = group.canScrollVertically(1) || group.canScrollVertically(-1) || group.canScrollHorizontally(1) || group.canScrollHorizontally(-1);
            if (scrolls) g.clipRect(at[0], at[1], w, h);
            for (int i = 0; i < group.getChildCount(); i++) draw(g, group.getChildAt(i), window);
            g.setClip(clip);
            return;
        }
        if (view instanceof SeekBar) {
            // The track, filled up to the value, and the thumb where a touch sets the value.
            SeekBar slider = (SeekBar) view;
            int left = at[0] + slider.getPaddingLeft(), width = w - slider.getPaddingLeft() - slider.getPaddingRight(), y = at[1] + h / 2;
            int thumb = left + Math.round(width * (slider.getProgress() - slider.getMin()) / (float) Math.max(1, slider.getMax() - slider.getMin()));
            int radius = Math.max(6, Math.min(h / 2, 24));
            g.setColor(new Color(190, 190, 190));
            g.fillRect(left, y - 3, width, 6);
            g.setColor(new Color(60, 110, 170));
            g.fillRect(left, y - 3, thumb - left, 6);
            g.fillOval(thumb - radius, y - radius, 2 * radius, 2 * radius);
            return;
        }
        String text = null;
        if (view instanceof Spinner) {
            Object item = ((Spinner) view).getSelectedItem();
            text = item == null ? "" : item + " ▾";
            box(g, at, w, h, new Color(235, 235, 235));
        } else if (view instanceof EditText) {
            g.setColor(new Color(120, 120, 120));
            g.drawLine(at[0], at[1] + h - 2, at[0] + w, at[1] + h - 2);
        } else if (view instanceof CompoundButton) {
            int side = Math.max(8, h / 2);
            g.setColor(new Color(60, 110, 170));
            if (((CompoundButton) view).isChecked()) g.fillRect(at[0], at[1] + (h - side) / 2, side, side);
            else g.drawRect(at[0], at[1] + (h - side) / 2, side, side);
        } else if (view instanceof Button) {
            box(g, at, w, h, view.isEnabled() ? new Color(214, 222, 235) : new Color(235, 235, 235));
        } else if (view instanceof ImageView) {
            // An image view comes out as a flat filled box. The picture it holds is not painted,
            // unlike a capture on the phone, which shows the image itself.
            box(g, at, w, h, new Color(58, 110, 165));
        }
        if (view instanceof TextView) {
            TextView label = (TextView) view;
            text = String.valueOf(label.getText());
            int color = label.getCurrentTextColor();
            // The alpha byte of the text colour is dropped, so half-transparent text comes out
            // opaque, unlike Android, which blends it.
            g.setColor(new Color(color, false));
        } else {
            g.setColor(Color.DARK_GRAY);
        }
        if (text == null || text.isEmpty()) return;
        float size = view instanceof TextView ? ((TextView) view).getTextSize() : 40f;
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, Math.max(8, Math.round(size))));
        int offset = view instanceof CompoundButton ? Math.max(8, h / 2) + 8 : 8;
        int y = at[1] + g.getFontMetrics().getAscent() + Math.max(0, (h - g.getFontMetrics().getHeight()) / 2);
        // Text breaks only at newline characters and is never wrapped to the view's width, unlike
        // a TextView on the phone, which wraps long lines by default.
        for (String line : text.split("\n")) {
            g.drawString(line, at[0] + offset, y);
            y += g.getFontMetrics().getHeight();
        }
    }

    private static void box(Graphics2D g, int[] at, int w, int h, Color fill) {
        g.setColor(fill);
        g.fillRoundRect(at[0], at[1], w, h, 12, 12);
        g.setColor(new Color(150, 150, 150));
        g.drawRoundRect(at[0], at[1], w, h, 12, 12);
    }
}
