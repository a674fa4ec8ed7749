/*
 * Wraps each registered native view in a touch-intercepting slot so it can be relabelled, remapped
 * to key input, hidden, faded, or lifted into an overlay layer above the host. Per-id layout specs
 * are decoded from shared preferences into `saved`, and a refresh pass applies them. `register`
 * builds an `Entry` that swaps the view for its slot in the original parent. `refresh` picks each
 * control's spec, decides whether it is shown, moves the slot between its home parent and the
 * overlay (leaving a marker behind), places it, and restores labels. Editing runs from `begin` to
 * `finish`: `begin` copies `saved` into `draft`, drag previews and the edit dialog change only
 * `draft`, and `finish` commits or discards it, so `writeDraft`, `previews` and `edit` belong
 * between those two calls.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Space;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

public final class EditableControls {
    /**
     * Callbacks from the owning screen: `safe` gives the rectangle overlay controls are fitted
     * into, and `refresh` does nothing while it is empty; `scene` is compared with each spec's
     * scene.
     */
    public interface Environment {
        CompactOverlayLayout.Rect safe();

        String scene();

        void changed();

        void resetInput();
    }

    /**
     * Per-control state for one registered id. The constructor reparents the view at once, so the
     * view must already sit in a `ViewGroup` parent when it is registered.
     */
    private final class Entry {
        final String id;
        final String name;
        final View view;
        final ViewGroup home;
        final Slot slot;
        /**
         * A `Space` with the control's default size that holds the control's native position while
         * the slot lives in the overlay layer.
         */
        final View marker;
        final BooleanSupplier nativeVisible;
        final BooleanSupplier actionAvailable;
        final boolean immuneHidden;
        final ControlLayoutSpec defaults;
        final boolean remappable;
        /**
         * Default size: a positive layout-param size wins; otherwise the measured size is used,
         * with a floor of 32dp either way.
         */
        final int defaultWidth;
        final int defaultHeight;
        /**
         * `nativeText` is the last text native code put on the view; `lastLabel` is what `refresh`
         * last chose, so a mismatch shows that native code changed the text since then.
         */
        CharSequence nativeText;
        CharSequence lastLabel;
        /**
         * Set only by `refresh`; it gates slot touch handling and `inputVisible`.
         */
        boolean shown;

        Entry(String id, String name, View view, int scene, boolean always, boolean immuneHidden,
              BooleanSupplier nativeVisible, BooleanSupplier actionAvailable) {
            this.id = id;
            this.name = name;
            this.view = view;
            this.nativeVisible = nativeVisible;
            this.actionAvailable = actionAvailable;
            this.immuneHidden = immuneHidden;
            // Fallback spec used whenever neither `draft` nor `saved` holds this id.
            defaults = ControlLayoutSpec.defaults(id, 100, always);
            // Only `Button`s may be remapped to key input; the edit dialog disables and hides
            // mapping choices otherwise.
            remappable = view instanceof Button;
            if (view instanceof TextView) {
                nativeText = ((TextView) view).getText();
            }
            home = (ViewGroup) view.getParent();
            int index = home.indexOfChild(view);
            ViewGroup.LayoutParams parameters = view.getLayoutParams();
            // Measures with an AT_MOST bound of the host size, floored at 32dp, so wrap-content
            // views get a size even before the host is laid out; with a host width of 0 and
            // density 2, the bound is 64px.
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(
                            Math.max(dp(32), host.getWidth()), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(
                            Math.max(dp(32), host.getHeight()), View.MeasureSpec.AT_MOST));
            defaultWidth =
                    parameters.width > 0
                            ? parameters.width
                            : Math.max(dp(32), view.getMeasuredWidth());
            defaultHeight =
                    parameters.height > 0
                            ? parameters.height
                            : Math.max(dp(32), view.getMeasuredHeight());
            // Wrap the native view in a slot that takes its place in the original parent.
            home.removeViewAt(index);
            slot = new Slot(this);
            slot.addView(view, new FrameLayout.LayoutParams(-1, -1));
            // Reusing the old index and layout params keeps the slot in exactly the view's former
            // place in the native layout.
            home.addView(slot, index, parameters);
            marker = new Space(activity);
            marker.setMinimumWidth(defaultWidth);
            marker.setMinimumHeight(defaultHeight);
            // Refresh is posted only when the bounds actually change, which runs it after the
            // current layout pass. Both wrappers listen because either one may be the anchor
            // `base` measures.
            View.OnLayoutChangeListener relayout =
                    (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                        if (left != oldLeft
                                || top != oldTop
                                || right != oldRight
                                || bottom != oldBottom) {
                            host.post(EditableControls.this::refresh);
                        }
                    };
            marker.addOnLayoutChangeListener(relayout);
            slot.addOnLayoutChangeListener(relayout);
        }
    }

    /**
     * Frame around the native view. Splitting lets several fingers act on different controls at
     * once.
     */
    private final class Slot extends FrameLayout {
        final Entry entry;
        final CustomButtonTouch touch = new CustomButtonTouch();

        Slot(Entry entry) {
            super(activity);
            this.entry = entry;
            setMotionEventSplittingEnabled(true);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Takes the whole gesture away from the native view when the control is remapped, or
            // when its native action is currently unavailable.
            return spec(entry).mapping != null || !entry.actionAvailable.getAsBoolean();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            ControlLayoutSpec spec = spec(entry);
            // Not remapped: touches are swallowed while the action is unavailable; otherwise
            // returning false lets them fall through.
            if (spec.mapping == null) return !entry.actionAvailable.getAsBoolean();
            // A remapped control that is hidden, being edited, or in hardware mode still consumes
            // touches but sends no input.
            if (!entry.shown || editing || hardware) return true;
            int action = event.getActionMasked();
            int index = event.getActionIndex();
            int pointer = event.getPointerId(index);
            boolean inside =
                    event.getX(index) >= 0
                            && event.getY(index) >= 0
                            && event.getX(index) < getWidth()
                            && event.getY(index) < getHeight();
            // Toggle mappings fire when `touch.down` accepts the press, while tap mappings fire on
            // release. Each action fires once per gesture through `input.activate`.
            if (action == MotionEvent.ACTION_DOWN) {
                if (touch.down(pointer, inside) && spec.mapping.toggle)
                    input.activate(spec.mapping);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // A move event carries every pointer, so each one's inside/outside state is
                // updated, not just the acting pointer's.
                for (int i = 0; i < event.getPointerCount(); i++)
                    touch.move(
                            event.getPointerId(i),
                            event.getX(i) >= 0
                                    && event.getY(i) >= 0
                                    && event.getX(i) < getWidth()
                                    && event.getY(i) < getHeight());
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                if (touch.up(pointer, inside) && !spec.mapping.toggle)
                    input.activate(spec.mapping);
            } else if (action == MotionEvent.ACTION_CANCEL) {
                touch.cancel();
            }
            // Pressed mirrors the touch tracker; selected mirrors whether `input` still holds this
            // id, which for a toggle outlasts the touch.
            entry.view.setPressed(touch.pressed());
            entry.view.setSelected(input.held(entry.id));
            return true;
        }
    }

    private final Activity activity;
    private final FrameLayout host;
    private final CustomButtonInput input;
    private final Environment environment;
    /**
     * Overlay that hosts detached slots; it is added to the host last and brought to the front on
     * each refresh.
     */
    private final FrameLayout layer;
    /**
     * Insertion-ordered, so refresh, preview and `ids` order follow registration order.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();
    /**
     * Last measured anchor rectangle per id, a fallback for `base` when the anchor has no size
     * yet.
     */
    private final Map<String, CompactOverlayLayout.Rect> lastBounds = new HashMap<>();
    /**
     * Ids whose held input the next `refresh` must release.
     */
    private final Set<String> removedMappings = new HashSet<>();
    private boolean foreground = true;
    private boolean hardware;
    private boolean uiHidden;
    private boolean editing;
    private Map<String, ControlLayoutSpec> saved;
    private Map<String, ControlLayoutSpec> draft;
    /**
     * Set when the stored layout failed to decode; cleared only by a committed `finish`.
     */
    private boolean damaged;
    private final Map<String, Button> previews = new LinkedHashMap<>();
    /**
     * Non-null while an edit dialog is open; `edit` refuses to open a second one.
     */
    private AlertDialog dialog;
    private FrameLayout canvas;
    private Runnable previewChanged;

    public EditableControls(Activity activity, FrameLayout host, CustomButtonInput input, Environment environment) {
        this.activity = activity;
        this.host = host;
        this.input = input;
        this.environment = environment;
        layer = new FrameLayout(activity);
        layer.setMotionEventSplittingEnabled(true);
        // Layer fills the host; full-size params let overlay margins be measured from the host's
        // top-left.
        host.addView(layer, new FrameLayout.LayoutParams(-1, -1));
        Map<String, ControlLayoutSpec> loaded;
        // A decode failure falls back to an empty layout and flags `damaged`; nothing here writes
        // preferences, so the stored string survives until a draft is written.
        try {
            loaded =
                    ControlLayoutSpec.decode(
                            activity.getSharedPreferences("mobile_ui", Activity.MODE_PRIVATE)
                                    .getString(ControlLayoutSpec.PREFERENCE, ""));
        } catch (RuntimeException exception) {
            loaded = new LinkedHashMap<>();
            damaged = true;
        }
        saved = loaded;
        host.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
                    // Reacts only to size changes of the host, not to moves.
                    if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop)
                        host.post(this::refresh);
                });
    }

    public void register(
            String id,
            String name,
            View view,
            int defaultScene,
            boolean always,
            boolean immuneHidden,
            BooleanSupplier nativeVisible) {
        // Uses `nativeVisible` for `actionAvailable` as well, so such a control's action counts as
        // available exactly when the native view would be visible.
        register(
                id,
                name,
                view,
                defaultScene,
                always,
                immuneHidden,
                nativeVisible,
                nativeVisible);
    }

    public void register(
            String id,
            String name,
            View view,
            int defaultScene,
            boolean always,
            boolean immuneHidden,
            BooleanSupplier nativeVisible,
            BooleanSupplier actionAvailable) {
        // Re-registering an id replaces the old wrapper; the same view first goes back where the
        // old slot or marker stands. The id is then taken back out of removedMappings so the next
        // refresh does not release its held input.
        Entry old = entries.get(id);
        if (old != null && old.view == view) {
            View place = layoutView(view);
            int index = old.home.indexOfChild(place);
            old.slot.removeView(view);
            // `Math.max` guards an index of -1 when the wrapper is not in `home`, inserting at the
            // front.
            old.home.addView(view, Math.max(0, index), place.getLayoutParams());
        }
        // Detaches the old wrappers and queues the id for release; both are undone for the fresh
        // entry just below.
        remove(id);
        removedMappings.remove(id);
        entries.put(
                id,
                new Entry(
                        id,
                        name,
                        view,
                        defaultScene,
                        always,
                        immuneHidden,
                        nativeVisible,
                        actionAvailable));
        // Posted so placement happens after the new slot has been laid out.
        host.post(this::refresh);
    }

    public boolean owns(View view) {
        for (Entry entry : entries.values()) if (entry.view == view) return true;
        return false;
    }

    /**
     * Returns whichever wrapper now occupies the view's native position; an unregistered view is
     * returned unchanged.
     */
    public View layoutView(View view) {
        for (Entry entry : entries.values()) {
            if (entry.view == view)
                return entry.slot.getParent() == entry.home ? entry.slot : entry.marker;
        }
        return view;
    }

    /**
     * Drops every id with the prefix, except ids starting with "scene_" whose spec is
     * always-on-top or pinned to a scene other than "AUTO". For example, "scene_x" with scene
     * "AUTO" and not always-on-top is removed.
     */
    public void removePrefix(String prefix) {
        for (String id : new ArrayList<>(entries.keySet())) {
            if (id.startsWith(prefix)) {
                ControlLayoutSpec spec = spec(entries.get(id));
                if (id.startsWith("scene_")
                        && (spec.always || !"AUTO".equals(spec.scene)))
                    continue;
                remove(id);
            }
        }
    }

    public void refreshPreviews() {
        if (editing) rebuildPreviews();
    }

    /**
     * A saved control keeps its cached bounds so that, if registered again, it can be placed
     * before its anchor is measured.
     */
    private void remove(String id) {
        Entry entry = entries.remove(id);
        if (entry == null) return;
        removedMappings.add(id);
        detach(entry.slot);
        detach(entry.marker);
        if (!saved.containsKey(id)) lastBounds.remove(id);
    }

    private static void detach(View view) {
        if (view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    /**
     * Spec lookup order: `draft` while editing, else `saved`, else the entry's defaults.
     */
    private ControlLayoutSpec spec(Entry entry) {
        ControlLayoutSpec spec = (editing ? draft : saved).get(entry.id);
        return spec != null ? spec : entry.defaults;
    }

    public boolean inputVisible(String id) {
        Entry entry = entries.get(id);
        return entry != null && entry.shown && !editing && !hardware && foreground;
    }

    /**
     * Stores the host mode flags and reapplies every control at once.
     */
    public void state(boolean foreground, boolean hardware, boolean uiHidden) {
        this.foreground = foreground;
        this.hardware = hardware;
        this.uiHidden = uiHidden;
        refresh();
    }

    /**
     * Releases all held input, then clears every touch tracker and resets pressed/selected state.
     */
    public void releaseAll() {
        input.releaseAll();
        cancelTouches();
    }

    /**
     * Selected is recomputed rather than cleared, because toggled input may still be held.
     */
    public void cancelTouches() {
        for (Entry entry : entries.values()) {
            entry.slot.touch.cancel();
            entry.view.setPressed(false);
            entry.view.setSelected(input.held(entry.id));
        }
    }

    public void refresh() {
        // Releases ids queued by `remove` before anything else, so their held input is let go even
        // if the early return below is taken.
        for (String id : removedMappings) input.release(id);
        removedMappings.clear();
        CompactOverlayLayout.Rect safe = environment.safe();
        // With no safe area yet, nothing is moved or placed; a later host resize or posted refresh
        // retries.
        if (safe.isEmpty()) return;
        // While editing, the overlay is hidden and previews on the edit canvas stand in for it.
        layer.setVisibility(foreground && !hardware && !editing ? View.VISIBLE : View.GONE);
        for (Entry entry : entries.values()) {
            ControlLayoutSpec spec = spec(entry);
            boolean nativeVisible = entry.nativeVisible.getAsBoolean();
            // Hiding the UI spares only immune controls that have no stored spec. An immune
            // control gets hidden like the rest once the user stores any spec for it.
            boolean overlayHidden =
                    uiHidden
                            && !(entry.immuneHidden
                                    && !(editing ? draft : saved).containsKey(entry.id));
            // No control counts as shown while editing, so remapped slots send no input then.
            entry.shown =
                    !editing
                            && spec.shown(
                                    foreground,
                                    hardware,
                                    overlayHidden,
                                    nativeVisible,
                                    environment.scene());
            // Lets go of held input for any control that is not shown, so a key cannot stay down
            // behind a hidden control.
            if (!entry.shown) input.release(entry.id);
            boolean detached = spec.detached();
            // Move the slot between its native parent and the overlay layer, leaving a marker behind.
            if (detached && entry.slot.getParent() == entry.home) {
                int index = entry.home.indexOfChild(entry.slot);
                ViewGroup.LayoutParams parameters = entry.slot.getLayoutParams();
                entry.home.removeViewAt(index);
                entry.home.addView(entry.marker, index, parameters);
                layer.addView(
                        entry.slot,
                        new FrameLayout.LayoutParams(entry.defaultWidth, entry.defaultHeight));
            } else if (!detached && entry.slot.getParent() == layer) {
                int index = entry.home.indexOfChild(entry.marker);
                ViewGroup.LayoutParams parameters = entry.marker.getLayoutParams();
                layer.removeView(entry.slot);
                entry.home.removeView(entry.marker);
                entry.home.addView(entry.slot, Math.max(0, index), parameters);
            }
            if (detached)
                place(
                        entry.slot,
                        ControlLayoutSpec.bounds(spec, base(entry), safe));
            // While the native view would be visible, the marker stays INVISIBLE to keep its space
            // in the native layout; otherwise it collapses.
            if (detached) entry.marker.setVisibility(nativeVisible ? View.INVISIBLE : View.GONE);
            // While editing, natively visible controls stay INVISIBLE rather than GONE, so the
            // native layout does not shift under the editor.
            entry.slot.setVisibility(
                    entry.shown
                            ? View.VISIBLE
                            : editing && nativeVisible ? View.INVISIBLE : View.GONE);
            if (entry.view instanceof TextView) {
                TextView text = (TextView) entry.view;
                CharSequence nativeLabel = text.getText();
                // If the text differs from what refresh last set, native code changed it, so it
                // becomes the new native text. For example, native "A" with label "Jump" shows
                // "Jump"; if native then sets "B", `nativeText` becomes "B" and "Jump" is set
                // again.
                if (entry.lastLabel == null
                        || !nativeLabel.toString().equals(entry.lastLabel.toString()))
                    entry.nativeText = nativeLabel;
                CharSequence desired =
                        spec.label.isEmpty() ? entry.nativeText : spec.label;
                if (desired != null && !desired.toString().equals(nativeLabel.toString()))
                    text.setText(desired);
                entry.lastLabel = desired;
            }
            // Visibility is carried by the slot, so the wrapped view is kept visible even if
            // native code hid it; `nativeVisible` reports the native intent instead.
            entry.view.setVisibility(View.VISIBLE);
            // Opacity is a percentage: 40 gives alpha 0.4.
            entry.slot.setAlpha(spec.opacity / 100f);
            if (spec.mapping != null) entry.view.setSelected(input.held(entry.id));
            // Clears a press left over from a control that just became hidden.
            if (!entry.shown && entry.slot.touch.pressed()) {
                entry.slot.touch.cancel();
                entry.view.setPressed(false);
            }
        }
        // Keeps the overlay above any host children added after it.
        layer.bringToFront();
        layoutPreviews();
    }

    /**
     * Anchor rectangle in host coordinates: the window positions of anchor and host are
     * subtracted. An anchor at (300, 500) in a host at (0, 100) gives a top of 400. Without a
     * size, the cached rectangle is used, then a default-sized box at the safe area's top-left.
     */
    private CompactOverlayLayout.Rect base(Entry entry) {
        View anchor = entry.slot.getParent() == entry.home ? entry.slot : entry.marker;
        if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
            int[] location = new int[2];
            int[] hostLocation = new int[2];
            anchor.getLocationInWindow(location);
            host.getLocationInWindow(hostLocation);
            CompactOverlayLayout.Rect rect =
                    new CompactOverlayLayout.Rect(
                            location[0] - hostLocation[0],
                            location[1] - hostLocation[1],
                            location[0] - hostLocation[0] + anchor.getWidth(),
                            location[1] - hostLocation[1] + anchor.getHeight());
            lastBounds.put(entry.id, rect);
            return rect;
        }
        CompactOverlayLayout.Rect cached = lastBounds.get(entry.id);
        if (cached != null) return cached;
        CompactOverlayLayout.Rect safe = environment.safe();
        return new CompactOverlayLayout.Rect(
                safe.left,
                safe.top,
                safe.left + entry.defaultWidth,
                safe.top + entry.defaultHeight);
    }

    /**
     * Writes layout params only when something differs, so an unchanged control requests no new
     * layout pass.
     */
    private static void place(View view, CompactOverlayLayout.Rect bounds) {
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) view.getLayoutParams();
        if (p.width == bounds.width()
                && p.height == bounds.height()
                && p.leftMargin == bounds.left
                && p.topMargin == bounds.top
                && p.gravity == (Gravity.LEFT | Gravity.TOP)) return;
        p.width = bounds.width();
        p.height = bounds.height();
        p.leftMargin = bounds.left;
        p.topMargin = bounds.top;
        p.gravity = Gravity.LEFT | Gravity.TOP;
        view.setLayoutParams(p);
    }

    /**
     * Releases input before entering edit mode so nothing stays held while touches are ignored.
     * The draft is a copy, so cancelling leaves `saved` intact. It always returns true.
     */
    public boolean begin() {
        if (damaged)
            Toast.makeText(
                            activity,
                            "部分布局记录无法读取；原记录会保留到你保存新布局。",
                            Toast.LENGTH_LONG)
                    .show();
        releaseAll();
        editing = true;
        draft = new LinkedHashMap<>(saved);
        refresh();
        return true;
    }

    /**
     * Needs an active edit session, since `draft` is null outside one; the caller applies or
     * commits the editor.
     */
    public void writeDraft(SharedPreferences.Editor editor) {
        editor.putString(ControlLayoutSpec.PREFERENCE, ControlLayoutSpec.encode(draft));
    }

    /**
     * Commit copies the draft into `saved` and clears `damaged`; either way the draft, canvas and
     * preview map are dropped, then input is released and controls are reapplied.
     */
    public void finish(boolean commit) {
        if (dialog != null) dialog.dismiss();
        if (commit) {
            saved = new LinkedHashMap<>(draft);
            damaged = false;
        }
        editing = false;
        draft = null;
        canvas = null;
        previews.clear();
        releaseAll();
        refresh();
    }

    /**
     * Returns true only when it closed an open edit dialog.
     */
    public boolean back() {
        if (dialog != null) {
            dialog.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Clears every override in the draft; `saved` changes only if `finish(true)` follows.
     */
    public void resetDefaults() {
        if (!editing) return;
        draft.clear();
        rebuildPreviews();
    }

    /**
     * The canvas receives the preview buttons; `changed` runs after each rebuild.
     */
    public void previews(FrameLayout canvas, Runnable changed) {
        this.canvas = canvas;
        previewChanged = changed;
        rebuildPreviews();
    }

    private void rebuildPreviews() {
        if (!editing || canvas == null) return;
        for (Button stale : previews.values()) canvas.removeView(stale);
        previews.clear();
        for (Entry entry : entries.values()) {
            ControlLayoutSpec spec = spec(entry);
            // Lists a control only if its native view is visible, it is always-on-top, its scene
            // matches the current one, or its scene is "ANY".
            if (!entry.nativeVisible.getAsBoolean()
                    && !spec.always
                    && !spec.scene.equals(environment.scene())
                    && !"ANY".equals(spec.scene)) continue;
            Button button = new Button(activity);
            button.setAllCaps(false);
            button.setText(spec.label.isEmpty() ? entry.name : spec.label);
            button.setTextSize(11);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setMinHeight(0);
            button.setMinimumHeight(0);
            button.setPadding(dp(2), 0, dp(2), 0);
            // Previews are never fainter than 0.45 alpha, so a control with opacity 20 is still
            // visible and draggable in the editor.
            button.setAlpha(Math.max(0.45f, spec.opacity / 100f));
            button.setTextColor(0xffffffff);
            button.setBackgroundColor(0xcc34536b);
            // Starts at 1x1; `layoutPreviews` gives it the real bounds right after.
            canvas.addView(button, new FrameLayout.LayoutParams(1, 1));
            previews.put(entry.id, button);
            bindDrag(button, entry);
        }
        layoutPreviews();
        if (previewChanged != null) previewChanged.run();
    }

    private void layoutPreviews() {
        if (!editing || canvas == null) return;
        for (Map.Entry<String, Button> item : previews.entrySet()) {
            Entry entry = entries.get(item.getKey());
            if (entry == null) continue;
            place(
                    item.getValue(),
                    ControlLayoutSpec.bounds(
                            spec(entry),
                            base(entry),
                            environment.safe()));
        }
    }

    /**
     * Drag state is kept per gesture. A press without movement beyond the threshold counts as a
     * click that opens the edit dialog; cancelling a drag restores the spec held before it.
     */
    private void bindDrag(Button button, Entry entry) {
        button.setOnClickListener(v -> edit(entry.id));
        button.setOnTouchListener(
                new View.OnTouchListener() {
                    int pointer = -1;
                    float sx;
                    float sy;
                    float left;
                    float top;
                    boolean moved;
                    ControlLayoutSpec original;
                    boolean hadOverride;

                    @Override
                    public boolean onTouch(View view, MotionEvent e) {
                        int action = e.getActionMasked();
                        int index = e.getActionIndex();
                        if (action == MotionEvent.ACTION_DOWN) {
                            // A control without an override cannot gain one once the draft is
                            // full; a pointer of -1 makes the rest of the gesture, including the
                            // click, do nothing.
                            if (!draft.containsKey(entry.id)
                                    && draft.size() >= ControlLayoutSpec.MAX_ENTRIES) {
                                pointer = -1;
                                Toast.makeText(
                                                activity,
                                                "已达到可保存的控件数量，请先恢复部分控件的默认设置。",
                                                Toast.LENGTH_LONG)
                                        .show();
                                return true;
                            }
                            pointer = e.getPointerId(0);
                            sx = e.getRawX();
                            sy = e.getRawY();
                            left = view.getX();
                            top = view.getY();
                            original = spec(entry);
                            hadOverride = draft.containsKey(entry.id);
                            moved = false;
                            return true;
                        }
                        if (pointer >= 0 && action == MotionEvent.ACTION_MOVE) {
                            int sample = e.findPointerIndex(pointer);
                            if (sample < 0) return true;
                            // `getRawX` refers to the first pointer, so adding the tracked
                            // pointer's local offset from pointer 0 gives the tracked pointer's
                            // screen position. Screen coordinates are needed because the button
                            // itself moves during the drag.
                            float dx =
                                    e.getRawX() + e.getX(sample) - e.getX(0) - sx;
                            float dy =
                                    e.getRawY() + e.getY(sample) - e.getY(0) - sy;
                            // Movement must exceed 5dp before dragging starts, and it stays true
                            // for the rest of the gesture.
                            moved |= Math.hypot(dx, dy) > dp(5);
                            if (moved) {
                                CompactOverlayLayout.Rect safe =
                                        environment.safe();
                                // Position is stored as a fraction of the free range. With safe
                                // left 0 and width 1000, a view width of 200 and a new left of
                                // 400, x is 400/800 = 0.5. The `Math.max(1, …)` avoids dividing by
                                // zero when the view fills the safe area.
                                draft.put(
                                        entry.id,
                                        original.move(
                                                (left + dx - safe.left)
                                                        / Math.max(1, safe.width() - view.getWidth()),
                                                (top + dy - safe.top)
                                                        / Math.max(1, safe.height() - view.getHeight())));
                                layoutPreviews();
                            }
                        } else if ((action == MotionEvent.ACTION_UP
                                        || action == MotionEvent.ACTION_POINTER_UP)
                                && e.getPointerId(index) == pointer) {
                            pointer = -1;
                            if (!moved) button.performClick();
                        } else if (action == MotionEvent.ACTION_CANCEL && pointer >= 0) {
                            pointer = -1;
                            if (hadOverride) draft.put(entry.id, original);
                            else draft.remove(entry.id);
                            layoutPreviews();
                        }
                        return true;
                    }
                });
    }

    /**
     * A copy, so callers cannot change the registration order.
     */
    public List<String> ids() {
        return new ArrayList<>(entries.keySet());
    }

    /**
     * Shows the custom label when set, else the registered name; an unknown id is returned as-is.
     */
    public String name(String id) {
        Entry entry = entries.get(id);
        return entry == null
                ? id
                : (spec(entry).label.isEmpty() ? entry.name : spec(entry).label);
    }

    public void edit(String id) {
        Entry entry = entries.get(id);
        if (!editing || dialog != null || entry == null) return;
        // Like dragging, editing cannot add a new override beyond the draft limit.
        if (!draft.containsKey(id) && draft.size() >= ControlLayoutSpec.MAX_ENTRIES) {
            Toast.makeText(activity, "已达到可保存的控件数量，请先恢复部分控件的默认设置。", Toast.LENGTH_LONG)
                    .show();
            return;
        }
        ControlLayoutSpec spec = spec(entry);
        // Current bounds, used only to seed the position sliders.
        CompactOverlayLayout.Rect rect =
                ControlLayoutSpec.bounds(spec, base(entry), environment.safe());
        CompactOverlayLayout.Rect safe = environment.safe();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16), 0, dp(16), 0);
        EditText label = new EditText(activity);
        label.setSingleLine(true);
        label.setText(spec.label);
        label.setHint(entry.name + "（默认名称）");
        label.setFilters(new InputFilter[] {new InputFilter.LengthFilter(32)});
        root.addView(label);
        TextView note = new TextView(activity);
        note.setText(
                "拖动只改变摆放位置。始终置顶会跨场景显示；无可用游戏对象时原动作仍不可用。键鼠模式会隐藏全部触控界面。");
        note.setTextSize(12);
        root.addView(note);
        CheckBox always = check(root, "始终置顶", spec.always);
        CheckBox sceneOnly =
                check(
                        root,
                        "仅在该场景显示",
                        !"AUTO".equals(spec.scene)
                                && !"ANY".equals(spec.scene));
        // The scene spinner skips the first two scene entries, so spinner position p corresponds
        // to `SCENES[p + 2]`; this assumes `SCENES` and `SCENE_NAMES` line up. It preselects the
        // pinned scene, or the current scene when none is pinned.
        Spinner scene =
                spinner(
                        root,
                        Arrays.copyOfRange(
                                ControlLayoutSpec.SCENE_NAMES,
                                2,
                                ControlLayoutSpec.SCENE_NAMES.length));
        String selectedScene =
                sceneOnly.isChecked() ? spec.scene : environment.scene();
        for (int i = 2; i < ControlLayoutSpec.SCENES.length; i++) {
            if (ControlLayoutSpec.SCENES[i].equals(selectedScene)) scene.setSelection(i - 2);
        }
        // Always-on-top and scene-only exclude each other; checking one unchecks the other.
        always.setOnCheckedChangeListener(
                (b, checked) -> {
                    if (checked) sceneOnly.setChecked(false);
                });
        sceneOnly.setOnCheckedChangeListener(
                (b, checked) -> {
                    if (checked) always.setChecked(false);
                });
        CheckBox hidden = check(root, "隐藏该控件（可从列表找回）", spec.hidden);
        CheckBox original = check(root, "使用原有功能", spec.mapping == null);
        original.setEnabled(entry.remappable);
        String[] keyLabels = new String[CustomButtonSpec.KEYS.size()];
        for (int i = 0; i < keyLabels.length; i++) keyLabels[i] = CustomButtonSpec.KEYS.get(i).label;
        Spinner key = spinner(root, keyLabels);
        Spinner mode = spinner(root, new String[] {"点按模式", "切换模式"});
        CustomButtonSpec mapping = spec.mapping;
        if (mapping != null) {
            for (int i = 0; i < CustomButtonSpec.KEYS.size(); i++)
                if (CustomButtonSpec.KEYS.get(i).code == mapping.key) key.setSelection(i);
            mode.setSelection(mapping.toggle ? 1 : 0);
        }
        // Modifier bits: 2 = Ctrl, 1 = Shift, 4 = Alt.
        CheckBox ctrl = check(root, "Ctrl", mapping != null && (mapping.modifiers & 2) != 0);
        CheckBox shift =
                check(
                        root,
                        "Shift",
                        mapping != null && (mapping.modifiers & 1) != 0);
        CheckBox alt = check(root, "Alt", mapping != null && (mapping.modifiers & 4) != 0);
        // Mapping choices are enabled only for remappable controls while "use original function"
        // is unchecked.
        Runnable updateMapping =
                () -> {
                    boolean enabled = entry.remappable && !original.isChecked();
                    key.setEnabled(enabled);
                    mode.setEnabled(enabled);
                    ctrl.setEnabled(enabled);
                    shift.setEnabled(enabled);
                    alt.setEnabled(enabled);
                };
        original.setOnCheckedChangeListener((b, checked) -> updateMapping.run());
        updateMapping.run();
        if (!entry.remappable) {
            key.setVisibility(View.GONE);
            mode.setVisibility(View.GONE);
            ctrl.setVisibility(View.GONE);
            shift.setVisibility(View.GONE);
            alt.setVisibility(View.GONE);
        }
        // SeekBar progress starts at 0, so a scale of 120 is stored as progress 70; "apply" adds
        // the 50 back.
        SeekBar sSize = slider(root, "大小", 50, 200, spec.scale);
        SeekBar sOpacity = slider(root, "不透明度", 0, 100, spec.opacity);
        // Slider percent within the free range. With safe left 0 and width 1000, a rect left of
        // 400 and width of 200 give 400*100/800 = 50.
        int currentX = Math.round((rect.left - safe.left) * 100f / Math.max(1, safe.width() - rect.width()));
        int currentY =
                Math.round((rect.top - safe.top) * 100f / Math.max(1, safe.height() - rect.height()));
        SeekBar sx = slider(root, "水平位置", 0, 100, currentX);
        SeekBar sy = slider(root, "垂直位置", 0, 100, currentY);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog =
                new AlertDialog.Builder(activity)
                        .setTitle("编辑 · " + entry.name)
                        .setView(scroll)
                        .setNegativeButton("取消", null)
                        .setNeutralButton(
                                "恢复此项默认",
                                (d, w) -> {
                                    draft.remove(entry.id);
                                    rebuildPreviews();
                                })
                        .setPositiveButton(
                                "应用",
                                (d, w) -> {
                                    // The control counts as placed if it was already placed or
                                    // either position slider moved.
                                    boolean movedControl =
                                            spec.placed
                                                    || sx.getProgress() != currentX
                                                    || sy.getProgress() != currentY;
                                    CustomButtonSpec nextMapping = null;
                                    // A key mapping is built only for remappable controls with
                                    // "use original function" unchecked; otherwise the spec stores
                                    // none and the native action is used.
                                    if (!original.isChecked() && entry.remappable) {
                                        nextMapping =
                                                new CustomButtonSpec(
                                                        entry.id,
                                                        label.getText().toString(),
                                                        CustomButtonSpec.KEYS.get(key.getSelectedItemPosition())
                                                                .code,
                                                        (ctrl.isChecked() ? 2 : 0)
                                                                | (shift.isChecked() ? 1 : 0)
                                                                | (alt.isChecked() ? 4 : 0),
                                                        56,
                                                        sOpacity.getProgress(),
                                                        0,
                                                        0,
                                                        mode.getSelectedItemPosition() == 1);
                                    }
                                    draft.put(
                                            entry.id,
                                            new ControlLayoutSpec(
                                                    entry.id,
                                                    label.getText().toString(),
                                                    50
                                                            + sSize.getProgress(),
                                                    sOpacity.getProgress(),
                                                    (sx.getProgress() == currentX && spec.placed)
                                                            ? spec.x
                                                            : sx.getProgress() / 100f,
                                                    (sy.getProgress() == currentY && spec.placed)
                                                            ? spec.y
                                                            : sy.getProgress() / 100f,
                                                    movedControl,
                                                    always.isChecked(),
                                                    hidden.isChecked(),
                                                    sceneOnly.isChecked()
                                                            ? ControlLayoutSpec.SCENES[
                                                                    scene.getSelectedItemPosition()
                                                                            + 2]
                                                            : "AUTO",
                                                    nextMapping));
                                    rebuildPreviews();
                                })
                        .create();
        // Clearing the field on dismiss lets `edit` open again and makes `back` return false.
        dialog.setOnDismissListener(d -> dialog = null);
        dialog.show();
        // The window is capped at 460x560dp, and at the display size minus a margin.
        if (dialog.getWindow() != null)
            dialog.getWindow()
                    .setLayout(
                            Math.min(
                                    dp(460),
                                    activity.getResources().getDisplayMetrics().widthPixels
                                            - dp(24)),
                            Math.min(
                                    dp(560),
                                    activity.getResources().getDisplayMetrics().heightPixels
                                            - dp(32)));
    }

    private CheckBox check(LinearLayout root, String text, boolean value) {
        CheckBox box = new CheckBox(activity);
        box.setText(text);
        box.setChecked(value);
        root.addView(box);
        return box;
    }

    private Spinner spinner(LinearLayout root, String[] values) {
        Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
        spinner.setAdapter(
                new ArrayAdapter<>(
                        activity,
                        android.R.layout.simple_spinner_dropdown_item,
                        values));
        root.addView(spinner);
        return spinner;
    }

    /**
     * SeekBars start at 0, so progress is offset by `min`; the label shows the offset value as a
     * percent.
     */
    private SeekBar slider(LinearLayout root, String name, int min, int max, int value) {
        TextView label = new TextView(activity);
        label.setText(name + " · " + value + "%");
        root.addView(label);
        SeekBar bar = new SeekBar(activity);
        bar.setMax(max - min);
        bar.setProgress(value - min);
        root.addView(bar);
        bar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar b, int p, boolean u) {
                        label.setText(name + " · " + (p + min) + "%");
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar b) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar b) {}
                });
        return bar;
    }

    /**
     * Dismisses the dialog, releases input and removes the overlay from the host; the registered
     * entries stay.
     */
    public void close() {
        if (dialog != null) dialog.dismiss();
        releaseAll();
        detach(layer);
    }

    /**
     * Converts dp to pixels with the current display density, rounded to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
