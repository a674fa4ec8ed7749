// Stand-in for the campaign's entity picker dialog: a hologram showing an inner panel with a map.
package com.fs.starfarer.ui.newui;

import com.fs.starfarer.holo.I;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.oo0O;

public final class CampaignEntityPickerDialog extends oo0O {
    private final I holo;
    private final Panel inner;

    public CampaignEntityPickerDialog(Panel content, float x, float y, float width, float height) {
        super(x, y, width, height);
        inner = new Panel(x, y, width, height);
        inner.add(content);
        holo = add(new I(inner, x, y, width, height));
    }

    public Panel getInnerPanel() {
        return inner;
    }

    public I getHolo() {
        return holo;
    }
}
