// Stand-in for the game's campaign state, which is also the campaign UI: the screen's panel tree
// (the core UI shell with its navigation buttons, the course widget, a scroll panel of messages
// and a text field), the player fleet and the map entities in its star system, the course laid in,
// fast forward and the campaign zoom. The navigation buttons open the map, cargo and refit tabs;
// pickDestination opens the entity picker over the screen.
package com.fs.starfarer.campaign;

import com.fs.starfarer.api.campaign.CampaignUIAPI;
import com.fs.starfarer.campaign.ui.trade.CargoDataGridView;
import com.fs.starfarer.coreui.A.G;
import com.fs.starfarer.coreui.A.MapDisplay;
import com.fs.starfarer.coreui.A.O0Oo;
import com.fs.starfarer.coreui.refit.oOOO;
import com.fs.starfarer.ui.Panel;
import com.fs.starfarer.ui.TextField;
import com.fs.starfarer.ui.g;
import com.fs.starfarer.ui.newui.CampaignEntityPickerDialog;
import com.fs.starfarer.ui.newui.L;
import com.fs.starfarer.util.ZoomTracker;

public final class CampaignState implements CampaignUIAPI {
    private final ZoomTracker zoomTracker = new ZoomTracker(1f, 0.5f, 3f);
    private boolean fastForward;
    private final Panel screen;
    private final L core;
    private final O0Oo courseWidget;
    private final g messages;
    private final TextField textField;
    private final Location location = new Location();
    private final Entity playerFleet = new Entity("Fleet", location);
    private final G mapTab;
    private final Panel cargoTab;
    private final CargoDataGridView cargoGrid;
    private final Panel refitTab;
    private final oOOO refit;
    private final MapDisplay pickerMap;
    private final CampaignEntityPickerDialog picker;
    private final Cargo cargo = new Cargo(20f, 1f, 7f);
    private Entity courseTarget;
    private boolean directCommand;
    private volatile Entity intel;

    public CampaignState(float width, float height) {
        screen = new Panel(0f, 0f, width, height);
        core = screen.add(new L(width, height));
        courseWidget = screen.add(new O0Oo(this, 20f, 20f));
        messages = screen.add(new g(width - 320f, 100f, 300f, 200f, 300f, 600f));
        textField = screen.add(new TextField("Fleet", 40, 20f, 80f, 200f, 30f));
        MapDisplay map = new MapDisplay(this, location, 0f, 0f, width, height - 40f);
        map.icon(new Entity("Station", location), width / 2f, height / 2f);
        map.icon(new Entity("Nebula", location, "non_clickable"), width / 4f, height / 2f);
        mapTab = new G(map, 0f, 0f, width, height - 40f);
        cargoTab = new Panel(0f, 0f, width, height - 40f);
        cargoGrid = cargoTab.add(new CargoDataGridView(cargo, 2, 5, 100f, 100f));
        refitTab = new Panel(0f, 0f, width, height - 40f);
        refit = refitTab.add(new oOOO("Frigate", 100f, 100f, width - 200f, height - 240f));
        pickerMap = new MapDisplay(this, location, 200f, 100f, width - 400f, height - 200f);
        picker = new CampaignEntityPickerDialog(new G(pickerMap, 200f, 100f, width - 400f, height - 200f), 200f, 100f, width - 400f, height - 200f);
        core.getButtons().button("map", "Map", () -> core.showTab(L.Tab.MAP, mapTab));
        core.getButtons().button("cargo", "Cargo", () -> core.showTab(L.Tab.CARGO, cargoTab));
        core.getButtons().button("refit", "Refit", () -> core.showTab(L.Tab.REFIT, refitTab));
    }

    public Panel getScreenPanel() {
        return screen;
    }

    public L getCore() {
        return core;
    }

    public Object getCurrentInteractionDialog() {
        return null;
    }

    public boolean isTransitioningToNextState() {
        return false;
    }

    public boolean isShowingCodex() {
        return false;
    }

    @Override
    public boolean isShowingDialog() {
        return false;
    }

    @Override
    public boolean isShowingMenu() {
        return false;
    }

    @Override
    public L.Tab getCurrentCoreTab() {
        return core.getCurrentTabId();
    }

    @Override
    public boolean isFastForward() {
        return fastForward;
    }

    public Entity getPlayerFleet() {
        return playerFleet;
    }

    public O0Oo getCourseWidget() {
        return courseWidget;
    }

    public Entity getUltimateCourseTarget() {
        return courseTarget;
    }

    public Entity getCurrentCourseTarget() {
        return courseTarget;
    }

    public boolean isFollowingDirectCommand() {
        return directCommand;
    }

    /** A course to the entity; the fleet follows it. */
    public void layInCourse(Entity target) {
        courseTarget = target;
        directCommand = false;
    }

    /** The player steers the fleet directly, leaving the course until resumed. */
    public void steerDirectly() {
        directCommand = true;
    }

    public void followCourse() {
        directCommand = false;
    }

    public void cancelCourse() {
        courseTarget = null;
        directCommand = false;
    }

    public void pickDestination() {
        screen.add(picker);
    }

    public void closePicker() {
        screen.remove(picker);
    }

    public oOOO getRefit() {
        return refit;
    }

    public MapDisplay getPickerMap() {
        return pickerMap;
    }

    public void showIntel(Entity entity) {
        intel = entity;
    }

    /** The entity whose intel was last shown, or null. */
    public Entity getIntel() {
        return intel;
    }

    public float getZoom() {
        return zoomTracker.\u00d400000();
    }

    public g getMessages() {
        return messages;
    }

    public TextField getTextField() {
        return textField;
    }

    public Cargo getCargo() {
        return cargo;
    }

    public CargoDataGridView getCargoGrid() {
        return cargoGrid;
    }
}
