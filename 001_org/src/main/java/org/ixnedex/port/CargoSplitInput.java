/*
 * Connects a CargoSplitState to Android UI and to a sink that sends cargo-split operations. toggle
 * arms split mode. click passes a world point to the state and, on a cargo hit, sends "select" and
 * records the returned sequence as pending. update feeds each scene to the state and reads its
 * offer: it opens a slider dialog for a newly offered selection token, and it closes a dialog
 * whose token is no longer offered. A dialog that opens sends "confirm" with a quantity, or
 * "cancel" when it is closed any other way. dialog and dialogToken are set and cleared together; a
 * non-null dialog means editing.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

/** Shows the cargo split dialog and sends selection, confirm and cancel through the sink. */
final class CargoSplitInput {
    /**
     * The returned sequence is recorded as pending; confirm treats a result of zero or less as not
     * sent.
     */
    interface Sink {
        long send(String token, String operation, String value);
    }

    private final Activity activity;
    private final Runnable releaseInputs;
    private final Sink sink;
    private final CargoSplitState state = new CargoSplitState();
    private AlertDialog dialog;
    /**
     * Empty whenever no dialog is open; dismiss uses it to decide whether state and sink must be
     * told.
     */
    private String dialogToken = "";
    /**
     * Kept so confirm can read the latest selection maximum after the dialog opened.
     */
    private SceneSnapshot scene = SceneSnapshot.empty();

    CargoSplitInput(Activity activity, Runnable releaseInputs, Sink sink) {
        this.activity = activity;
        this.releaseInputs = releaseInputs;
        this.sink = sink;
    }

    boolean available() {
        return state.available();
    }

    boolean armed() {
        return state.armed();
    }

    boolean pending() {
        return state.pending();
    }

    boolean editing() {
        return dialog != null;
    }

    /** Clears only the arm latch; an open dialog stays open. */
    void releaseTouch() {
        state.clearArm();
    }

    /** Arms split mode, or disarms it if already armed. */
    void toggle() {
        // Read before releaseInputs runs. When already armed, state.toggle is skipped, and the
        // toast shows only if the state is still armed afterwards.
        boolean turningOff = state.armed();
        releaseInputs.run();
        if (!turningOff) state.toggle();
        if (state.armed()) {
            Toast.makeText(activity, "\u70b9\u51fb\u4e00\u7ec4\u7269\u54c1\uff0c\u7136\u540e\u62d6\u52a8\u6ed1\u6761\u9009\u62e9\u6570\u91cf", Toast.LENGTH_SHORT).show();
        }
    }

    /** Returns true when a one-shot click was consumed as Cargo input. */
    boolean click(double x, double y) {
        // Returning true here swallows clicks while a send is pending or the dialog is open.
        if (state.pending() || editing()) return true;
        String token = state.select(x, y);
        // An empty token means not armed or no cargo at the point, so the click is left for other
        // input.
        if (token.isEmpty()) return false;
        // The point is sent as "x,y" built with Double.toString, e.g. "12.5,-3.0".
        long sequence = sink.send(token, "select", Double.toString(x) + "," + Double.toString(y));
        state.submitted(sequence, SystemClock.uptimeMillis());
        return true;
    }

    void update(SceneSnapshot next) {
        scene = next == null ? SceneSnapshot.empty() : next;
        state.update(scene, SystemClock.uptimeMillis());
        String token = state.offer();
        // The offer was withdrawn or replaced, so the dialog closes without sending a cancel.
        if (dialog != null && !dialogToken.equals(token)) dismiss(false);
        if (dialog == null && !token.isEmpty()) {
            open(token, scene.cargoSelectionMax, scene.cargoSelectionCount);
        }
    }

    void close() {
        // Deactivating first retires the current selection. dismiss(true) then sends a cancel only
        // if a dialog was open.
        state.deactivate();
        dismiss(true);
    }

    private void open(String token, int maximum, int current) {
        // Nothing is recorded when skipped, so a later update can try again.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        releaseInputs.run();
        int pad = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad / 2, pad, 0);
        TextView amount = new TextView(activity);
        amount.setTextSize(18);
        amount.setGravity(Gravity.CENTER);
        layout.addView(amount, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout sliderRow = new LinearLayout(activity);
        sliderRow.setGravity(Gravity.CENTER_VERTICAL);
        Button fewer = new Button(activity);
        fewer.setText("\u2212");
        fewer.setContentDescription("\u5c11\u4e00\u4e2a");
        Button more = new Button(activity);
        more.setText("+");
        more.setContentDescription("\u591a\u4e00\u4e2a");
        for (Button button : new Button[] {fewer, more}) {
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(0, 0, 0, 0);
        }
        SeekBar slider = new SeekBar(activity);
        // Progress 0..maximum-1 maps to quantity 1..maximum. With maximum 5 and current 7,
        // progress starts at 4, which is quantity 5; a current of 0 starts at progress 0, which is
        // quantity 1.
        slider.setMax(maximum - 1);
        slider.setProgress(Math.max(1, Math.min(maximum, current)) - 1);
        slider.setContentDescription("\u62c6\u5206\u6570\u91cf\u6ed1\u6761");
        int rectangularTarget = pad * 3;
        sliderRow.addView(fewer, new LinearLayout.LayoutParams(rectangularTarget, rectangularTarget));
        sliderRow.addView(slider, new LinearLayout.LayoutParams(0, rectangularTarget, 1f));
        sliderRow.addView(more, new LinearLayout.LayoutParams(rectangularTarget, rectangularTarget));
        layout.addView(sliderRow, new LinearLayout.LayoutParams(-1, -2));
        // Called on every progress change, including those from the buttons. It disables each
        // button at its end of the range.
        Runnable refresh = () -> {
            int quantity = CargoSplitState.quantity(slider.getProgress(), maximum);
            amount.setText(quantity + " / " + maximum);
            fewer.setEnabled(quantity > 1);
            more.setEnabled(quantity < maximum);
        };
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { refresh.run(); }
            public void onStartTrackingTouch(SeekBar bar) {}
            public void onStopTrackingTouch(SeekBar bar) {}
        });
        fewer.setOnClickListener(v -> slider.setProgress(Math.max(0, slider.getProgress() - 1)));
        more.setOnClickListener(v -> slider.setProgress(Math.min(maximum - 1, slider.getProgress() + 1)));
        refresh.run();
        AlertDialog created = new AlertDialog.Builder(activity)
                .setTitle("\u62c6\u5206\u7269\u54c1")
                .setView(layout)
                .setPositiveButton("\u786e\u5b9a", null)
                .setNegativeButton("\u53d6\u6d88", null)
                .create();
        // Recorded before show, so the dismiss listener can compare against it.
        dialog = created;
        dialogToken = token;
        // Any outside close of the current dialog counts as a cancel.
        created.setOnDismissListener(done -> {
            // dismiss clears dialog before closing it, so this guard stops a second cancel when
            // the close came from dismiss.
            if (dialog == created) dismiss(true);
        });
        Runnable confirm = () -> {
            // Ignored if a newer dialog replaced this one or the state no longer offers this
            // token.
            if (dialog != created || !token.equals(state.offer())) return;
            // Capped by the latest scene maximum. With maximum 5, progress 4 and a scene maximum
            // now 3, quantity(4,3) is 0, and the dialog closes as a cancel.
            int quantity = CargoSplitState.quantity(slider.getProgress(), Math.min(maximum, scene.cargoSelectionMax));
            if (quantity == 0) {
                dismiss(true);
                return;
            }
            long sequence = sink.send(token, "confirm", Integer.toString(quantity));
            if (sequence <= 0L) {
                Toast.makeText(activity, "\u6682\u65f6\u65e0\u6cd5\u53d1\u9001\uff0c\u8bf7\u91cd\u8bd5", Toast.LENGTH_SHORT).show();
                return;
            }
            state.submitted(sequence, SystemClock.uptimeMillis());
            // A confirmed selection closes without sending a cancel.
            dismiss(false);
        };
        // Replaces the default handler so the dialog stays open when sending fails.
        created.setOnShowListener(done -> created.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(ignored -> confirm.run()));
        try {
            created.show();
        } catch (RuntimeException ignored) {
            // A dialog that cannot be shown is treated as cancelled.
            dismiss(true);
        }
    }

    /**
     * Fields are cleared before the dialog is closed, so the dismiss listener sees a mismatch.
     * state.dismiss marks the token so offer will not reopen it.
     */
    private void dismiss(boolean sendCancel) {
        AlertDialog closing = dialog;
        String token = dialogToken;
        dialog = null;
        dialogToken = "";
        if (!token.isEmpty()) {
            state.dismiss(token);
            if (sendCancel) sink.send(token, "cancel", "");
        }
        if (closing != null) closing.dismiss();
    }
}
