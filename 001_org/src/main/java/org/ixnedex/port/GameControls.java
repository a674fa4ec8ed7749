/*
 * Builds one full-screen overlay on top of the host with several kinds of controls: combat sticks
 * and action buttons, camera and tactical tools, speed and navigation buttons, a column of scene
 * actions, cargo buttons, a shortcut strip, user key buttons, and a docked menu. Each view is
 * registered with EditableControls together with a visibility predicate. refresh recomputes the
 * scene name and calls editable.state, so those predicates read the current game and scene
 * snapshots. Touches become GLFW key and mouse events, either directly or through
 * CustomButtonInput, while game commands leave through callbacks set after construction that
 * default to no-ops. setGameState and setSceneState replace the snapshots and refresh; close
 * undoes the whole setup.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import git.artdeell.dnbootstrap.glfw.GLFW;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

/**
 * The in-game touch controls over the game surface. Every control is registered with
 * EditableControls, which places, hides and remaps it per scene; actions leave through the
 * callbacks MainActivity hands in, keys and mouse buttons through GLFW.
 */
public final class GameControls {
  /**
   * No call in this class uses the long that send returns.
   */
  public interface UiAction { long send(String type, String token, String action, String value); }
  public interface PilotAction { void pilot(String shipId, double moveX, double moveY, double aimX, double aimY); }
  public interface AutoAimAction { void autoAim(String shipId, boolean enabled); }
  public interface FreeLookAction { void freeLook(String shipId, boolean looking, double x, double y); }
  public interface Switch { void set(boolean on); }

  /**
   * Action values passed to GLFW.sendKeyEvent and sendMouseEvent.
   */
  private static final int RELEASE = 0, PRESS = 1;
  /**
   * View tags that applyOpacity reads to choose an alpha group; the ESC menu button also carries
   * the SPEED tag.
   */
  private static final String SPEED = "speed", NAVIGATION = "navigation";

  private final Activity activity;
  private final FrameLayout host;
  private final Runnable openLauncher, back;
  private final Handler ui = new Handler(Looper.getMainLooper());
  private final FrameLayout root;
  private final CustomButtonInput input;
  private final EditableControls editable;
  private final CargoSplitInput cargo;
  private final OneShotRightClick oneShotRight = new OneShotRightClick();
  private final WeaponGroupSelection weaponGroups = new WeaponGroupSelection();
  private final AutopilotRequest autopilot = new AutopilotRequest();
  private final CameraDragState freeLookDrag;
  private final MobileJoystick moveStick;
  private final FireJoystickView fireStick;
  private final DockHandleView handle;
  private final LinearLayout menuBar, shortcutBar, sceneBar, customBar;
  private final Button weaponButton, autoAimButton, centerButton, returnButton, boxButton, pauseButton;
  /**
   * Views whose alpha follows the opacity settings; the weak keys let rebuilt scene and shortcut
   * buttons drop out once they are collected.
   */
  private final Set<View> styled = Collections.newSetFromMap(new WeakHashMap<>());
  private final List<CustomButtonSpec> customButtons = new ArrayList<>();
  /**
   * The custom button list as last persisted; cancelling the editor trims customButtons back to
   * it.
   */
  private List<CustomButtonSpec> savedCustomButtons;
  /**
   * Pixels per combat pad unit, used by pad.
   */
  private final float padScale;

  /**
   * The no-op defaults let the controls work before the callbacks are set; text input defaults to
   * this class's own dialog.
   */
  private UiAction uiAction = (type, token, action, value) -> 0L;
  private Runnable detectedTextInput = this::openTextInput, inputReset = () -> {}, nextShip = () -> {}, recenter = () -> {};
  private PilotAction pilotAction = (ship, x, y, aimX, aimY) -> {};
  private AutoAimAction autoAimAction = (ship, enabled) -> {};
  private FreeLookAction freeLookAction = (ship, looking, x, y) -> {};
  private Switch cameraStyle = on -> {}, cameraReturn = on -> {}, boxSelection = on -> {};

  /**
   * Neither snapshot is ever null, because setGameState and setSceneState substitute unknown() or
   * empty() for null.
   */
  private CombatSnapshot game = CombatSnapshot.unknown();
  private SceneSnapshot scene = SceneSnapshot.empty();
  private boolean visible = true, hardware, menuOpen, firing, autoAim, cameraCentered, autoReturn = true, boxArmed;
  private double moveX, moveY, aimX, aimY;
  private String shortcutScene;
  private AlertDialog textDialog;
  private FrameLayout editor;

  public GameControls(Activity activity, FrameLayout host, Runnable openLauncher, Runnable back) {
    this.activity = activity;
    this.host = host;
    this.openLauncher = openLauncher;
    this.back = back;
    root = new FrameLayout(activity);
    // Splitting lets each finger go to its own control, so the move and fire sticks can be held
    // together.
    root.setMotionEventSplittingEnabled(true);
    host.addView(root, new FrameLayout.LayoutParams(-1, -1));
    // CustomButtonInput emits through key and schedules delayed work on the main-thread handler;
    // cancel removes the same Runnable instance it was given.
    input = new CustomButtonInput(this::key, new CustomButtonInput.Scheduler() {
      @Override public void later(Runnable work, long delayMs) { ui.postDelayed(work, delayMs); }
      @Override public void cancel(Runnable work) { ui.removeCallbacks(work); }
    });
    editable = new EditableControls(activity, host, input, new EditableControls.Environment() {
      // The safe area is the whole host in host pixels, which is 0 by 0 until the host has been
      // laid out.
      @Override public CompactOverlayLayout.Rect safe() { return new CompactOverlayLayout.Rect(0, 0, host.getWidth(), host.getHeight()); }
      @Override public String scene() { return sceneName(); }
      @Override public void changed() { refresh(); }
      @Override public void resetInput() { inputReset.run(); }
    });
    cargo = new CargoSplitInput(activity, () -> inputReset.run(), (token, operation, value) -> uiAction.send("cargo", token, operation, value));
    DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
    // padScale is density times CombatPadLayout.scale of the screen size in dp; for example,
    // density 2 with a scale of 1.25 gives 2.5 pixels per pad unit.
    padScale = metrics.density * CombatPadLayout.scale(metrics.widthPixels / metrics.density, metrics.heightPixels / metrics.density);

    // Combat: move stick bottom left, fire stick with its action buttons bottom right, camera tools above them.
    moveStick = new MobileJoystick(activity, (x, y) -> { moveX = x; moveY = y; sendPilot(); });
    root.addView(moveStick, frame(pad(CombatPadLayout.MOVE_STICK), pad(CombatPadLayout.MOVE_STICK), Gravity.LEFT | Gravity.BOTTOM, dp(24), dp(16)));
    register("move_stick", "移动摇杆", moveStick, this::piloting);
    FrameLayout deck = new FrameLayout(activity);
    root.addView(deck, frame(pad(CombatPadLayout.WIDTH), pad(CombatPadLayout.HEIGHT), Gravity.RIGHT | Gravity.BOTTOM, dp(16), dp(8)));
    fireStick = new FireJoystickView(activity, (pressed, x, y) -> {
      // Only a change in pressed sends a left-button press or release, so dragging a held fire
      // stick does not repeat the press.
      if (pressed != firing) { firing = pressed; pointerButton(0, pressed); }
      aimX = x; aimY = y; sendPilot();
    });
    deck.addView(fireStick, centered(CombatPadLayout.AIM_X, CombatPadLayout.AIM_Y, CombatPadLayout.STICK));
    register("fire_stick", "开火摇杆", fireStick, this::piloting);
    weaponButton = action(deck, 0, "combat_weapon", "武器组", 0xFFE2B65A, () -> {
      // next returns a negative value when there is no group; group n is sent as the digit key '1'
      // + n, so group 2 presses and releases GLFW key 51, the '3' key.
      int group = weaponGroups.next(game, 1, SystemClock.uptimeMillis());
      if (group >= 0) { GLFW.sendKeyEvent('1' + group, PRESS, 0); GLFW.sendKeyEvent('1' + group, RELEASE, 0); }
      updateStates();
    });
    autoAimButton = action(deck, 1, "combat_auto_aim", "自动瞄准", 0xFF6FC3E8, () -> {
      // Toggles auto-aim locally and reports it for the current pilot ship.
      autoAim = !autoAim; autoAimAction.autoAim(game.pilotShipId, autoAim); updateStates();
    });
    freeLookDrag = new CameraDragState(new CameraDragState.Output() {
      @Override public void move(boolean active, double x, double y) { freeLookAction.freeLook(game.pilotShipId, active, x, y); }
      @Override public void center() { recenter.run(); }
    }, dp(6));
    // This button has no click action; its touch listener takes every event so drags reach
    // freeLookDrag.
    action(deck, 2, "combat_free_look", "自由视角", 0xFF9BE07A, null).setOnTouchListener(this::freeLookTouch);
    LinearLayout tools = column(root, Gravity.RIGHT | Gravity.BOTTOM, pad(CombatPadLayout.HEIGHT) + dp(8));
    register("combat_next_ship", "下一艘", button(tools, "下一艘", () -> nextShip.run()), this::combat);
    centerButton = button(tools, "居中镜头", () -> { cameraCentered = !cameraCentered; cameraStyle.set(cameraCentered); updateStates(); });
    register("combat_camera_center", "居中镜头", centerButton, this::combat);
    returnButton = button(tools, "镜头回正", () -> { autoReturn = !autoReturn; cameraReturn.set(autoReturn); updateStates(); });
    register("combat_camera_return", "镜头回正", returnButton, this::combat);
    register("tactical_autopilot", "自动驾驶", button(tools, "自动驾驶", () -> {
      // autopilot.begin decides whether a request may start now; the request asks for the opposite
      // of the game's current autopilot flag.
      if (autopilot.begin(game, SystemClock.uptimeMillis()))
        uiAction.send("tactical", scene.tacticalAutopilotToken, "autopilot", Boolean.toString(!game.autopilot));
    }), () -> scene.tacticalAutopilotAvailable);
    // The button does not flip boxArmed itself; it asks for the opposite state, and boxArmed
    // changes only when setBoxSelectionArmed reports back.
    boxButton = button(tools, "框选", () -> boxSelection.set(!boxArmed));
    register("tactical_box", "框选", boxButton, () -> "TACTICAL".equals(sceneName()));

    // Speed and navigation along the bottom centre; scene menu actions on the right; cargo bottom left.
    LinearLayout bottom = new LinearLayout(activity);
    root.addView(bottom, frame(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, dp(8)));
    // The pause button uses this one predicate both for being shown and for being enabled.
    BooleanSupplier speed = () -> scene.showSimulationControls() && scene.speedAvailable;
    pauseButton = speedButton(bottom, "speed_pause", "暂停", "pauseToggle", speed, speed);
    speedButton(bottom, "speed_down", "减速", "speedDown", speed, () -> scene.speedCanDown);
    speedButton(bottom, "speed_up", "加速", "speedUp", speed, () -> scene.speedCanUp);
    navigationButton(bottom, "nav_resume", "继续航行", "resume", () -> scene.navResumeEnabled);
    navigationButton(bottom, "nav_stop", "停止航行", "cancel", () -> scene.navStopEnabled);
    ScrollView sceneScroll = new ScrollView(activity);
    sceneBar = new LinearLayout(activity);
    sceneBar.setOrientation(LinearLayout.VERTICAL);
    sceneScroll.addView(sceneBar);
    root.addView(sceneScroll, frame(-2, -2, Gravity.RIGHT | Gravity.CENTER_VERTICAL, dp(8), 0));
    LinearLayout cargoBar = column(root, Gravity.LEFT | Gravity.BOTTOM, dp(16));
    register("cargo_split", "拆分", button(cargoBar, "拆分", () -> { cargo.toggle(); updateStates(); }), () -> cargo.available());
    register("cargo_right_click", "右键", button(cargoBar, "右键", () -> { oneShotRight.arm(scene); updateStates(); }), () -> scene.showCargoSplit());

    // Scene shortcuts along the top, the user's own key buttons below them.
    HorizontalScrollView shortcutScroll = new HorizontalScrollView(activity);
    shortcutBar = new LinearLayout(activity);
    shortcutScroll.addView(shortcutBar);
    root.addView(shortcutScroll, frame(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, dp(4)));
    // The shortcut strip shows only when the current scene produced at least one shortcut button.
    register("shortcuts", "快捷键栏", shortcutScroll, () -> shortcutBar.getChildCount() > 0);
    customBar = new LinearLayout(activity);
    root.addView(customBar, frame(-2, -2, Gravity.TOP | Gravity.RIGHT, dp(8), dp(52)));
    SharedPreferences preferences = preferences();
    // A stored list that fails to decode is discarded entirely, and the session starts with no
    // custom buttons.
    try { customButtons.addAll(CustomButtonSpec.decode(preferences.getString(CustomButtonSpec.PREFERENCE, ""))); }
    catch (IllegalArgumentException damaged) { customButtons.clear(); }
    // A separate copy, so editing customButtons leaves the saved list unchanged.
    savedCustomButtons = new ArrayList<>(customButtons);
    for (CustomButtonSpec spec : customButtons) addCustomView(spec);

    // The menu handle docks on the screen edge and opens the tool bar; it stays while basic touch is off.
    handle = new DockHandleView(activity);
    handle.setOnClickListener(v -> { menuOpen = !menuOpen; refresh(); });
    root.addView(handle, frame(dp(44), dp(44), Gravity.LEFT | Gravity.TOP, 0, 0));
    // The handle is registered directly rather than through register so it gets its own flags; its
    // predicate always returns true.
    editable.register("menu", "菜单", handle, 0, false, true, () -> true);
    menuBar = new LinearLayout(activity);
    styled.add(button(menuBar, "ESC", () -> back.run()));
    // Buttons in menuBar are kept out of styled, so ESC is added by hand and tagged SPEED; it
    // follows the speed opacity while the other menu buttons keep full alpha.
    menuBar.getChildAt(0).setTag(SPEED);
    button(menuBar, "键盘", () -> { menuOpen = false; refresh(); detectedTextInput.run(); });
    button(menuBar, "快捷键", () -> ShortcutSettings.show(activity, sceneName(), () -> { shortcutScene = null; refresh(); }));
    button(menuBar, "不透明度", () -> OverlayAppearance.show(activity, this::applyOpacity));
    button(menuBar, "编辑布局", this::openLayoutEditor);
    button(menuBar, "启动器", () -> openLauncher.run());
    root.addView(menuBar, frame(-2, dp(44), Gravity.LEFT | Gravity.TOP, 0, 0));
    editable.register("menu_bar", "菜单栏", menuBar, 0, false, true, () -> menuOpen);
    // Refreshes only when the host size changes, and posts the refresh so it runs after the layout
    // pass that placeMenu depends on.
    host.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (r - l != or - ol || b - t != ob - ot) host.post(this::refresh); });
    applyOpacity();
    refresh();
  }

  public void setVisible(boolean value) { visible = value; refresh(); }
  public boolean hardwareMode() { return hardware; }
  public boolean isEditingCustomButtons() { return editor != null; }
  public boolean isTextInputActive() { return textDialog != null; }
  /** Key downs from a keyboard wait while the controls are switching autopilot. */
  public boolean isDrivingTransition() { return autopilot.isPending(); }

  public void setUiAction(UiAction action) { uiAction = action; }
  public void setDetectedTextInput(Runnable action) { detectedTextInput = action; }
  public void setInputReset(Runnable action) { inputReset = action; }
  public void setNextShipAction(Runnable action) { nextShip = action; }
  public void setPilotAction(PilotAction action) { pilotAction = action; }
  public void setAutoAimAction(AutoAimAction action) { autoAimAction = action; }
  public void setFreeLookAction(FreeLookAction action) { freeLookAction = action; }
  public void setCameraStyleAction(Switch action) { cameraStyle = action; }
  public void setCameraReturnAction(Switch autoReturn, Runnable recenter) { cameraReturn = autoReturn; this.recenter = recenter; }
  public void setBoxSelectionAction(Switch action) { boxSelection = action; }

  public TouchGestureState.Mode getGestureMode() {
    // A valid scene that names a known Mode wins; otherwise the mode comes from game state:
    // unknown, non-combat or an open interface gives INTERFACE, piloting without autopilot gives
    // PILOT, and anything else gives OBSERVE.
    if (scene.valid) {
      try { return TouchGestureState.Mode.valueOf(scene.gestureMode); } catch (IllegalArgumentException ignored) {}
    }
    if (!game.known || !game.combat || game.interfaceOpen) return TouchGestureState.Mode.INTERFACE;
    return game.pilot && !game.autopilot ? TouchGestureState.Mode.PILOT : TouchGestureState.Mode.OBSERVE;
  }

  public void setGameState(CombatSnapshot state) {
    game = state == null ? CombatSnapshot.unknown() : state;
    // The new state and current time go to autopilot so a pending request can complete or expire.
    autopilot.update(game, SystemClock.uptimeMillis());
    // The camera channel drops auto-aim when it re-activates or the ship changes; repeats are ignored there.
    if (autoAim) autoAimAction.autoAim(game.pilotShipId, true);
    refresh();
  }

  public void setSceneState(SceneSnapshot state) {
    SceneSnapshot next = state == null ? SceneSnapshot.empty() : state;
    // Compared before scene is replaced; the scene buttons are rebuilt only when the panel
    // differs, so unchanged buttons and their registrations stay.
    boolean samePanel = next.samePanel(scene);
    scene = next;
    if (!samePanel) rebuildSceneActions();
    oneShotRight.update(scene);
    cargo.update(scene);
    refresh();
  }

  public void pointerButton(boolean down) { pointerButton(0, down); }
  public void pointerButton(int button, boolean down) { GLFW.sendMouseEvent(button, down ? PRESS : RELEASE, 0); }

  /** A tap: cargo split selection first, then an armed one-shot right click, else a left click. */
  public void clickSurface() {
    // The cargo split gets the first chance at the tap, at the cursor position as a surface
    // fraction.
    if (cargo.click(GLFW.cursorX, GLFW.cursorY)) return;
    if (oneShotRight.consume()) rightClickSurface();
    else { pointerButton(0, true); pointerButton(0, false); }
    updateStates();
  }

  public void rightClickSurface() { pointerButton(1, true); pointerButton(1, false); }

  /** A tap while piloting locks the target under it. */
  public void targetSurface(double x, double y) {
    // Nothing is sent without both a battle and a pilot ship; coordinates are clamped, so x 1.2
    // and y -0.1 give the value "ship,1.0,0.0".
    if (game.battleId.isEmpty() || game.pilotShipId.isEmpty()) return;
    uiAction.send("target", game.battleId, "lock", game.pilotShipId + "," + Math.max(0, Math.min(1, x)) + "," + Math.max(0, Math.min(1, y)));
  }

  public void setBoxSelectionArmed(boolean armed) { boxArmed = armed; updateStates(); }

  public void setHardwareMode(boolean value) {
    // Entering hardware mode closes the editor without saving and releases every held touch
    // control; refresh then hides root.
    if (value && editor != null) closeEditor(false);
    if (value) releaseAll();
    hardware = value;
    refresh();
  }

  /** A dialog of the editor closes first, then the editor itself without saving. */
  public boolean handleEditorBack() {
    if (editor == null) return false;
    // editable.back returns true when it handled the back press itself; otherwise the editor
    // closes unsaved.
    if (!editable.back()) closeEditor(false);
    return true;
  }

  /**
   * Releases the sticks, the drag, the cargo touch and the editable controls, so no key or button
   * stays held.
   */
  public void releaseAll() {
    editable.releaseAll();
    moveStick.release();
    fireStick.release();
    freeLookDrag.cancel();
    cargo.releaseTouch();
    updateStates();
  }

  public void closeCargoSplit() { cargo.close(); }

  public void close() {
    // Tears down in order: dialogs and the editor, then held input, then the delayed handler work,
    // so no scheduled key event fires after the views are gone.
    if (editor != null) closeEditor(false);
    if (textDialog != null) textDialog.dismiss();
    cargo.close();
    releaseAll();
    editable.close();
    ui.removeCallbacksAndMessages(null);
    host.removeView(root);
  }

  /** Types into whatever game field has focus, one key press per character. */
  public void openTextInput() {
    // Only one dialog at a time, and none while the activity is finishing.
    if (textDialog != null || activity.isFinishing()) return;
    // Held touch input is reset before the dialog takes focus.
    inputReset.run();
    EditText text = new EditText(activity);
    text.setSingleLine(true);
    textDialog = new AlertDialog.Builder(activity).setTitle("输入文字").setView(text)
        .setPositiveButton("确定", (dialog, which) -> {
          for (char character : text.getText().toString().toCharArray()) {
            // Key code 0 with the character; GLFW documents that the native side types the
            // character on the press.
            GLFW.sendRawKeyEvent(0, PRESS, 0, character);
            GLFW.sendRawKeyEvent(0, RELEASE, 0, character);
          }
        }).setNegativeButton("取消", null).create();
    // Clearing the field on dismiss makes isTextInputActive false and lets a new dialog open.
    textDialog.setOnDismissListener(dialog -> textDialog = null);
    textDialog.show();
  }

  public void openLayoutEditor() {
    // Refused while already editing or in hardware mode.
    if (editor != null || hardware) return;
    menuOpen = false;
    inputReset.run();
    editable.begin();
    editor = new FrameLayout(activity);
    editor.setBackgroundColor(0x66000000);
    editor.setClickable(true);
    // The clickable dimmed layer keeps touches from reaching the game surface under the editor.
    host.addView(editor, new FrameLayout.LayoutParams(-1, -1));
    LinearLayout bar = new LinearLayout(activity);
    bar.setBackgroundColor(0xcc101e30);
    // Above the previews: Buttons are raised (more so when pressed), and the higher view is drawn and touched first.
    bar.setElevation(dp(8));
    TextView title = new TextView(activity);
    title.setText("编辑游戏控件：拖动移动，点按调整");
    title.setTextColor(0xffffffff);
    bar.addView(title);
    button(bar, "添加按键", this::addCustomButton);
    button(bar, "恢复默认", editable::resetDefaults);
    button(bar, "取消", () -> closeEditor(false));
    button(bar, "保存", () -> closeEditor(true));
    editor.addView(bar, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    // Previews receive a callback that brings the bar to the front, keeping it above them.
    editable.previews(editor, bar::bringToFront);
  }

  private void closeEditor(boolean save) {
    if (save) {
      SharedPreferences.Editor edit = preferences().edit();
      editable.writeDraft(edit);
      // The layout draft and the encoded button list are written in one apply.
      edit.putString(CustomButtonSpec.PREFERENCE, CustomButtonSpec.encode(customButtons)).apply();
      savedCustomButtons = new ArrayList<>(customButtons);
    } else {
      // Key buttons added in this session go away again.
      for (CustomButtonSpec spec : customButtons) if (!savedCustomButtons.contains(spec)) editable.removePrefix(spec.id);
      // Membership uses CustomButtonSpec equality against the saved copy.
      customButtons.retainAll(savedCustomButtons);
    }
    editable.finish(save);
    host.removeView(editor);
    editor = null;
    refresh();
  }

  private void addCustomButton() {
    // No form is shown once the list holds MAX_BUTTONS.
    if (customButtons.size() >= CustomButtonSpec.MAX_BUTTONS) return;
    LinearLayout form = new LinearLayout(activity);
    form.setOrientation(LinearLayout.VERTICAL);
    EditText label = new EditText(activity);
    label.setSingleLine(true);
    label.setHint("名称（可留空）");
    form.addView(label);
    Spinner key = new Spinner(activity, Spinner.MODE_DIALOG);
    key.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, CustomButtonSpec.KEYS));
    form.addView(key);
    CheckBox toggle = new CheckBox(activity);
    toggle.setText("切换模式");
    form.addView(toggle);
    new AlertDialog.Builder(activity).setTitle("添加按键").setView(form)
        .setPositiveButton("添加", (dialog, which) -> {
          // Ids are two-digit so that removePrefix of one never matches another.
          String id = null;
          // Takes the lowest free index: with custom_00 and custom_02 in use, the new button gets
          // custom_01.
          for (int n = 0; id == null; n++) {
            String candidate = String.format(java.util.Locale.ROOT, "custom_%02d", n);
            boolean used = false;
            for (CustomButtonSpec spec : customButtons) used |= spec.id.equals(candidate);
            if (!used) id = candidate;
          }
          CustomButtonSpec spec = new CustomButtonSpec(id, label.getText().toString(),
              CustomButtonSpec.KEYS.get(key.getSelectedItemPosition()).code, 56, 100, .5f, .5f, toggle.isChecked());
          customButtons.add(spec);
          addCustomView(spec);
          applyOpacity();
          editable.refreshPreviews();
        }).setNegativeButton("取消", null).show();
  }

  private void addCustomView(CustomButtonSpec spec) {
    // The id tag lets updateStates mark the button while its key is held.
    Button view = button(customBar, spec.label, () -> { input.activate(spec); updateStates(); });
    view.setTag(spec.id);
    // Shown according to spec.shown for the scene name current at each refresh.
    register(spec.id, spec.label, view, () -> spec.shown(true, false, false, sceneName()));
  }

  private void rebuildSceneActions() {
    // The old scene buttons' registrations are removed by their common prefix before the views are
    // cleared.
    editable.removePrefix("scene_");
    sceneBar.removeAllViews();
    for (SceneSnapshot.Action action : scene.actions) {
      // scene.token is read at click time, so a click uses the latest token even if the panel was
      // not rebuilt.
      Button view = button(sceneBar, action.label, () -> uiAction.send("scene", scene.token, action.id, ""));
      view.setSelected(action.selected);
      editable.register("scene_" + action.id, action.label, view, 0, false, false, () -> true, () -> action.enabled);
    }
    applyOpacity();
  }

  private void rebuildShortcuts(String name) {
    // Any held shortcut key is released before its view goes, so no key is left down.
    for (int index = 0; index < shortcutBar.getChildCount(); index++) input.release((String) shortcutBar.getChildAt(index).getTag());
    shortcutBar.removeAllViews();
    for (ShortcutSettings.Key key : ShortcutSettings.load(activity, name)) {
      // The id is built from the key code, so two shortcuts with the same code share one held
      // state.
      CustomButtonSpec spec = new CustomButtonSpec("shortcut_" + key.code, key.label, key.code, 56, 100, 0, 0, key.hold);
      button(shortcutBar, key.label, () -> { input.activate(spec); updateStates(); }).setTag(spec.id);
    }
    // Remembering the scene lets refresh rebuild only on a scene change; the settings callback
    // sets it to null to force a reload.
    shortcutScene = name;
    applyOpacity();
  }

  /** The ControlLayoutSpec scene the game shows now. */
  private String sceneName() {
    // Checks run in priority order, so a tactical view wins over combat, combat over flight, and
    // anything unmatched is INTERFACE.
    TouchGestureState.Mode mode = getGestureMode();
    if (scene.tacticalView || mode == TouchGestureState.Mode.TACTICAL || game.tactical) return "TACTICAL";
    if (mode == TouchGestureState.Mode.PILOT || mode == TouchGestureState.Mode.OBSERVE) return "COMBAT";
    if (scene.isFlight()) return "FLIGHT";
    if (mode == TouchGestureState.Mode.MAP || mode == TouchGestureState.Mode.MAP_PICKER) return "MAP";
    if (mode == TouchGestureState.Mode.INVENTORY || mode == TouchGestureState.Mode.REFIT) return "INVENTORY";
    if ("DIALOG".equals(scene.scene)) return "DIALOG";
    if ("TITLE".equals(scene.scene)) return "MENU";
    return "INTERFACE";
  }

  private boolean combat() { return "COMBAT".equals(sceneName()); }
  private boolean piloting() { return combat() && getGestureMode() == TouchGestureState.Mode.PILOT; }

  /**
   * The shortcuts are rebuilt before updateStates so their held marks refer to the new buttons.
   */
  private void refresh() {
    String name = sceneName();
    if (!name.equals(shortcutScene)) rebuildShortcuts(name);
    root.setVisibility(hardware ? View.GONE : View.VISIBLE);
    placeMenu();
    updateStates();
    editable.state(true, hardware, !visible);
  }

  private void updateStates() {
    // The selection is evaluated against the current time, so the label can change between game
    // updates.
    int group = weaponGroups.selected(game, SystemClock.uptimeMillis());
    weaponButton.setText(group >= 0 ? "武器组 " + (group + 1) : "武器组");
    autoAimButton.setSelected(autoAim);
    centerButton.setSelected(cameraCentered);
    returnButton.setSelected(autoReturn);
    boxButton.setSelected(boxArmed);
    pauseButton.setText(scene.paused ? "继续" : "暂停");
    for (int index = 0; index < shortcutBar.getChildCount(); index++) {
      View view = shortcutBar.getChildAt(index);
      view.setSelected(input.held((String) view.getTag()));
    }
    for (int index = 0; index < customBar.getChildCount(); index++) {
      View view = customBar.getChildAt(index);
      // A child that is a ViewGroup is checked through its first child.
      if (view instanceof ViewGroup) view = ((ViewGroup) view).getChildAt(0);
      if (view != null && view.getTag() instanceof String) view.setSelected(input.held((String) view.getTag()));
    }
  }

  /** Docked half-circle on the left edge; opened, the tool bar sits beside it. */
  private void placeMenu() {
    CompactOverlayLayout.Rect safe = new CompactOverlayLayout.Rect(0, 0, host.getWidth(), host.getHeight());
    // Before the first layout the host is 0 by 0, so nothing is placed; the layout listener
    // refreshes once a size arrives.
    if (safe.isEmpty()) return;
    // The handle sits one third of the way down the safe area.
    int top = safe.height() / 3;
    // Measured without limits to get the bar's natural width for the expanded placement.
    menuBar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    CompactOverlayLayout.Placement placement = menuOpen
        ? CompactOverlayLayout.expanded(safe, 0, top, dp(44), menuBar.getMeasuredWidth(), dp(44), dp(6))
        : CompactOverlayLayout.collapsed(safe, 0, top, dp(44), true);
    handle.setPresentation(!menuOpen, placement.leftEdge, menuOpen);
    // Positions whatever view layoutView returns for the handle and bar, not necessarily the views
    // themselves.
    place(editable.layoutView(handle), placement.handle);
    if (menuOpen) place(editable.layoutView(menuBar), placement.toolbar);
  }

  private static void place(View view, CompactOverlayLayout.Rect rect) {
    if (!(view.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
    // Unchanged params are left alone so refresh does not request a new layout each time.
    if (params.leftMargin == rect.left && params.topMargin == rect.top && params.width == rect.width() && params.height == rect.height()) return;
    params.leftMargin = rect.left;
    params.topMargin = rect.top;
    params.width = rect.width();
    params.height = rect.height();
    view.setLayoutParams(params);
  }

  private boolean freeLookTouch(View view, MotionEvent event) {
    int action = event.getActionMasked();
    // The id of the pointer this event is about, which matters for POINTER_UP in a multi-touch
    // event.
    int pointer = event.getPointerId(event.getActionIndex());
    if (action == MotionEvent.ACTION_DOWN) {
      freeLookDrag.down(pointer, event.getX(), event.getY(), event.getEventTime(), view.getWidth(), view.getHeight());
    } else if (action == MotionEvent.ACTION_MOVE) {
      // Moves follow only the pointer the drag tracks, looked up by id because pointer indexes
      // shift as fingers lift.
      int index = event.findPointerIndex(freeLookDrag.pointer());
      if (index >= 0) freeLookDrag.move(freeLookDrag.pointer(), event.getX(index), event.getY(index));
    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
      // Both kinds of up pass the lifted pointer; freeLookDrag decides whether it is the tracked
      // one.
      freeLookDrag.up(pointer, event.getEventTime());
    } else if (action == MotionEvent.ACTION_CANCEL) {
      freeLookDrag.cancel();
    }
    view.setPressed(freeLookDrag.active());
    return true;
  }

  private void sendPilot() { pilotAction.pilot(game.pilotShipId, moveX, moveY, aimX, aimY); }

  /** CustomButtonInput codes: GLFW keys, and -1/-2/-3 for the left, right and middle mouse buttons. */
  private void key(int code, boolean down) {
    // Negative codes map to mouse buttons: -1 to 0, -2 to 1, -3 to 2.
    if (code < 0) pointerButton(-code - 1, down);
    else GLFW.sendKeyEvent(code, down ? PRESS : RELEASE, 0);
  }

  private void applyOpacity() {
    float buttons = OverlayAppearance.opacity(OverlayAppearance.load(activity));
    float navigation = OverlayAppearance.opacity(OverlayAppearance.loadNavigation(activity));
    float speed = OverlayAppearance.opacity(OverlayAppearance.SPEED_OPACITY);
    // SPEED-tagged views get the fixed speed opacity, NAVIGATION-tagged views the navigation
    // setting, and all others the button setting.
    for (View view : styled) view.setAlpha(SPEED.equals(view.getTag()) ? speed : NAVIGATION.equals(view.getTag()) ? navigation : buttons);
  }

  private void register(String id, String name, View view, BooleanSupplier shown) {
    editable.register(id, name, view, 0, false, false, shown);
  }

  private Button speedButton(ViewGroup parent, String id, String label, String command, BooleanSupplier shown, BooleanSupplier enabled) {
    // scene.speedToken is read at click time rather than when the button is built.
    Button view = button(parent, label, () -> uiAction.send("speed", scene.speedToken, command, ""));
    view.setTag(SPEED);
    editable.register(id, label, view, 0, false, false, shown, enabled);
    return view;
  }

  private void navigationButton(ViewGroup parent, String id, String label, String command, BooleanSupplier enabled) {
    Button view = button(parent, label, () -> uiAction.send("navigation", scene.navToken, command, ""));
    view.setTag(NAVIGATION);
    editable.register(id, label, view, 0, false, false, () -> scene.showNavigation(), enabled);
  }

  private Button action(FrameLayout deck, int slot, String id, String label, int accent, Runnable click) {
    MobileCircleButton view = new MobileCircleButton(activity);
    view.setText(label);
    view.setTextSize(11);
    view.setTextColor(0xffffffff);
    view.setAllCaps(false);
    view.setPadding(0, 0, 0, 0);
    view.setBackground(new CombatActionDrawable(accent, activity.getResources().getDisplayMetrics().density));
    if (click != null) view.setOnClickListener(v -> click.run());
    // slot indexes the deck's action positions; each button is sized in pad units.
    deck.addView(view, centered(CombatPadLayout.ACTION_X[slot], CombatPadLayout.ACTION_Y[slot], CombatPadLayout.BUTTON));
    styled.add(view);
    register(id, label, view, this::piloting);
    return view;
  }

  private Button button(ViewGroup parent, String label, Runnable click) {
    Button view = new Button(activity);
    view.setText(label);
    view.setAllCaps(false);
    view.setTextSize(12);
    view.setTextColor(0xffffffff);
    view.setBackgroundColor(0xb022384c);
    view.setMinWidth(0);
    view.setMinimumWidth(0);
    view.setMinHeight(0);
    view.setMinimumHeight(0);
    view.setPadding(dp(10), 0, dp(10), 0);
    view.setOnClickListener(v -> click.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(40));
    params.setMargins(dp(2), dp(2), dp(2), dp(2));
    parent.addView(view, params);
    // Menu bar buttons keep full alpha, because only views in styled are changed.
    if (parent != menuBar) styled.add(view);
    return view;
  }

  private LinearLayout column(FrameLayout parent, int gravity, int bottom) {
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    parent.addView(column, frame(-2, -2, gravity, dp(16), bottom));
    return column;
  }

  /** horizontal and vertical are margins on the sides the gravity names. */
  private static FrameLayout.LayoutParams frame(int width, int height, int gravity, int horizontal, int vertical) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height, gravity);
    // For example, RIGHT | BOTTOM with 16 and 8 gives a right margin of 16 and a bottom margin of
    // 8; centred axes get no margin.
    int side = gravity & Gravity.HORIZONTAL_GRAVITY_MASK, edge = gravity & Gravity.VERTICAL_GRAVITY_MASK;
    params.setMargins(side == Gravity.LEFT ? horizontal : 0, edge == Gravity.TOP ? vertical : 0,
        side == Gravity.RIGHT ? horizontal : 0, edge == Gravity.BOTTOM ? vertical : 0);
    return params;
  }

  /** A square of side size (pad units) centred on (x, y) of the combat deck. */
  private FrameLayout.LayoutParams centered(int x, int y, int size) {
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(pad(size), pad(size), Gravity.LEFT | Gravity.TOP);
    // Integer halving: a size of 41 centred at x 100 gives a left margin of pad(80).
    params.leftMargin = pad(x - size / 2);
    params.topMargin = pad(y - size / 2);
    return params;
  }

  private int pad(int units) { return Math.round(units * padScale); }
  private int dp(float value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
  /**
   * Holds the layout draft and the encoded custom button list.
   */
  private SharedPreferences preferences() { return activity.getSharedPreferences("mobile_ui", Activity.MODE_PRIVATE); }
}
