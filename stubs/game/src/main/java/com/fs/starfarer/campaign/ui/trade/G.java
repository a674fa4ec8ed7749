// Stand-in for the game's quantity widget: a slider over the QUANTITIES steps up to a maximum
// (the stack size, at most 5000); its last position means the maximum itself. Field names keep
// the escaped form the bridges use.
package com.fs.starfarer.campaign.ui.trade;

import com.fs.starfarer.api.input.InputEventType;
import com.fs.starfarer.campaign.ui.N;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.util.A.C;
import com.fs.starfarer.util.A.EventList;

public final class G extends Panel {
    public static final int[] QUANTITIES = {1, 2, 5, 10, 25, 50, 100, 250, 500, 1000, 2500, 5000};
    private int \u00f8\u00f4\u00f8O00;
    private int \u00d3\u00f5\u00f8O00;
    private final N slider;
    private int value = 1;

    G(int maximum) {
        super(300f, 300f, 400f, 100f);
        \u00f8\u00f4\u00f8O00 = maximum;
        int endpoint = 0;
        while (endpoint < QUANTITIES.length - 1 && QUANTITIES[endpoint] < maximum) endpoint++;
        \u00d3\u00f5\u00f8O00 = endpoint;
        slider = add(new N(endpoint, 320f, 320f, 360f, 20f));
    }

    public void processInput(EventList events) {
        for (C event : events) {
            if (event.getEventType() != InputEventType.MOUSE_MOVE) continue;
            int range = (int) slider.getRangeMax();
            float fraction = (event.getX() - slider.getX()) / slider.getWidth();
            int step = Math.max(0, Math.min(range, Math.round(fraction * range)));
            value = step >= range ? \u00f8\u00f4\u00f8O00 : Math.min(\u00f8\u00f4\u00f8O00, QUANTITIES[step]);
        }
    }

    public int getValue() {
        return value;
    }
}
