// Stand-in for the campaign's course widget: the resume and stop buttons of the course laid in.
// Resume gives up the direct command and follows the course again; stop cancels the course. The
// build renames the two button fields (RenameMembers).
package com.fs.starfarer.coreui.A;

import com.fs.starfarer.campaign.CampaignState;
import com.fs.starfarer.ui.Fader;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.n;

public final class O0Oo extends Panel {
    private final CampaignState state;
    private final Fader inner = new Fader();
    private final n resumeButton;
    private final n stopButton;

    public O0Oo(CampaignState state, float x, float y) {
        super(x, y, 220f, 40f);
        this.state = state;
        resumeButton = add(new n("Resume", null, x, y, 100f, 40f));
        stopButton = add(new n("Stop", null, x + 110f, y, 100f, 40f));
    }

    public Fader getInner() {
        return inner;
    }

    public void actionPerformed(Object event, Object source) {
        if (source == resumeButton) state.followCourse();
        else if (source == stopButton) state.cancelCourse();
    }
}
