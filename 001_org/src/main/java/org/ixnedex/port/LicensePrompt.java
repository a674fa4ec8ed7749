/*
 * Shows a modal serial-number dialog and polls a LicenseChannel every 250 ms on the main thread
 * for a status made of a state and an attempt number. LicensePromptState decides whether each new
 * status may drive the UI. start() restores the attempt the channel still has pending and posts
 * the poll loop. update() turns an accepted status into stop(), a cancelled one into stop() plus
 * finishing the activity, and other states into dialog text and enabled flags. submit() and
 * cancel() write through the channel with attempt numbers taken from progress, and stop() ends
 * polling and drops the views so show() rebuilds them.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public final class LicensePrompt {
    private final Activity activity;
    /**
     * Bound to the main looper, so the poll loop and every view change it makes run on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LicenseChannel channel;
    private final LicensePromptState progress = new LicensePromptState();

    /**
     * dialog, input and message stay null until show() builds them, and dismiss() sets them back
     * to null.
     */
    private AlertDialog dialog;
    private EditText input;
    private TextView message;
    /**
     * Gates the poll loop; start() returns early while it is set, so only one loop is ever posted.
     */
    private boolean running;
    /**
     * Blocks submit() while an attempt is being validated or the status could not be read.
     */
    private boolean busy;
    /**
     * Last handled "state:attempt" key, so identical statuses read every 250 ms do not re-run
     * update(); start() clears it so the first status after a restart is applied.
     */
    private String last = "";

    public LicensePrompt(Activity activity, File directory, String token) throws IOException {
        this.activity = activity;
        channel = new LicenseChannel(directory, token);
    }

    public void start() {
        if (running) return;
        // Restoring the persisted attempt keeps an in-flight submission across restarts; with
        // persisted attempt 3, sequence and pending become at least 3 and busy starts true.
        last = "";

        try {
            progress.restore(channel.pendingAttempt());
        } catch (IOException ignored) {
            // The first poll reads the status again and reports I/O errors.
        }

        busy = progress.isPending();
        running = true;
        // Posted rather than run inline, so the first poll happens on a later turn of the main
        // loop.
        handler.post(poll);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(poll);
        dismiss();
    }

    private final Runnable poll = new Runnable() {
        @Override public void run() {
            // Returning here without rescheduling ends the loop for good.
            if (!running || activity.isFinishing() || activity.isDestroyed()) return;
            try {
                Properties status = channel.readStatus();
                if (status != null) {
                    String state = status.getProperty("state", "");
                    // A missing, negative or unparsable attempt becomes 0.
                    long attempt = parseAttempt(status.getProperty("attempt", "0"));
                    String key = state + ":" + attempt;
                    if (!key.equals(last)) {
                        // Captured before observe(), because observe() can zero the pending
                        // attempt.
                        long previousPending = progress.pendingAttempt();
                        boolean enabled = progress.observe(state, attempt);
                        last = key;

                        if (enabled) {
                            // When a pending attempt is resolved, e.g. pending 4 and status
                            // "invalid:4" makes observe() clear it, the channel is told to clear
                            // attempt 4 before the UI updates.
                            if (previousPending > 0L && !progress.isPending()) {
                                channel.clearPending(previousPending);
                            }
                            update(state);
                        } else {
                            // A status older than the pending attempt is shown as still validating.
                            update("validating");
                        }
                    }
                }
            } catch (IOException e) {
                // Fail closed: lock the prompt when the status can't be read.
                show();
                busy = true;
                message.setText("无法读取认证状态，请返回启动器后重试。");
                input.setEnabled(false);
                if (dialog != null) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            }
            // Rescheduling only while running lets update() end the loop through stop() on
            // accepted or cancelled states.
            if (running) handler.postDelayed(this, 250L);
        }
    };

    private void update(String state) {
        if ("accepted".equals(state)) {
            stop();
            return;
        }
        if ("cancelled".equals(state)) {
            stop();
            activity.finish();
            return;
        }
        // An empty state comes from a status with no "state" property and leaves the UI as it is.
        if ("checking".equals(state) || state.isEmpty()) {
            return;
        }

        show();
        busy = "validating".equals(state);
        if ("invalid".equals(state)) {
            message.setText("序列号未通过原游戏验证，请检查购买邮件中的序列号后重试。");
        } else if ("error".equals(state)) {
            message.setText("认证暂未完成。请重新输入并重试；若仍失败，请检查游戏文件与可用存储空间。");
        } else if ("unavailable".equals(state)) {
            message.setText("当前游戏的认证接口无法使用，请返回启动器检查游戏文件后重试。");
        } else if (busy) {
            message.setText("正在由原游戏验证……");
        } else {
            message.setText("首次运行前，请输入购买游戏时获得的序列号。可直接粘贴，连字符和空格可省略。");
        }

        // "unavailable" is not busy but still keeps the field and button disabled, so nothing can
        // be submitted until another state arrives.
        input.setEnabled(!busy && !"unavailable".equals(state));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!busy && !"unavailable".equals(state));
    }

    private void show() {
        if (dialog != null || activity.isFinishing() || activity.isDestroyed()) return;

        // Padding is 18 dp in pixels; at density 2.0 that is 36 px on the sides and 18 px on top.
        int pad = Math.round(18 * activity.getResources().getDisplayMetrics().density);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, pad / 2, pad, 0);

        message = new TextView(activity);
        message.setText("请输入购买游戏时获得的序列号。");
        content.addView(message);

        input = new EditText(activity);
        input.setHint("购买序列号");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setTransformationMethod(null);
        input.setLongClickable(true);
        input.setSelectAllOnFocus(false);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(512)});
        // Keeping the serial out of saved instance state, autofill, keyboard learning and content
        // capture stops it being stored or restored elsewhere.
        input.setSaveEnabled(false);
        input.setFreezesText(false);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            input.setImportantForContentCapture(View.IMPORTANT_FOR_CONTENT_CAPTURE_NO_EXCLUDE_DESCENDANTS);
        }
        content.addView(input, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog = new AlertDialog.Builder(activity)
                .setTitle("正版认证")
                .setView(content)
                .setPositiveButton("验证并继续", null)
                .setNegativeButton("返回", null)
                .setCancelable(false)
                .create();

        // The buttons exist only once the dialog is shown; attaching click listeners to them
        // directly, instead of through the builder, keeps the dialog open after a click.
        dialog.setOnShowListener(ignored -> {
            if (dialog.getWindow() != null) {
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                        | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> submit());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> cancel());
            input.requestFocus();
        });
        input.setOnEditorActionListener((field, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        dialog.show();
    }

    private void submit() {
        if (busy || input == null) return;
        // A null or empty result only flags the field and consumes no attempt number.
        String token = LicenseChannel.normalize(input.getText());
        if (token == null || token.isEmpty()) {
            input.setError("请输入购买序列号");
            return;
        }

        // Marks the new attempt pending before writing it; with sequence 5 this returns 6 and
        // pending becomes 6.
        long attempt = progress.submit();
        try {
            channel.submit(token, attempt);
            input.getText().clear();
            input.setEnabled(false);
            busy = true;
            message.setText("正在由原游戏验证……");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        } catch (IOException e) {
            // Pending is cleared if it is still this attempt, but the sequence stays advanced so
            // the number is never reused; busy stays false, allowing a retry.
            progress.submissionFailed(attempt);
            input.getText().clear();
            message.setText("无法提交认证，请检查可用存储空间后重试。");
        }
    }

    private void cancel() {
        try {
            // A cancel takes a fresh attempt number without marking it pending; the prompt closes
            // only after the channel write succeeds.
            long attempt = progress.nextCancel();
            channel.cancel(attempt);
            if (input != null) input.getText().clear();
            stop();
            activity.finish();
        } catch (IOException e) {
            if (message != null) message.setText("无法结束认证，请返回启动器后重试。");
        }
    }

    private void dismiss() {
        // Text is cleared before the dialog goes away, and the fields are nulled so the next
        // show() builds new views.
        if (input != null) input.getText().clear();
        if (dialog != null) dialog.dismiss();
        dialog = null;
        input = null;
        message = null;
    }

    private static long parseAttempt(String value) {
        try {
            // For example "-3" gives 0 and "abc" gives 0 through the catch below.
            return Math.max(0L, Long.parseLong(value));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
