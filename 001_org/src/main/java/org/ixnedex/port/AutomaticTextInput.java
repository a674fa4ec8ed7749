/*
 * Shows a text-entry dialog whenever scene updates report an active, non-secret text field, and
 * hands the typed text back through Sink along with the field's token. update feeds Policy, which
 * tracks the current token and the one last dismissed, and opens a Session when one is due.
 * dismissedIdentity keeps a closed field from reopening until a different field appears or reopen
 * is called. suspend and resume hide and rebuild the dialog while the session and its draft are
 * kept.
 */
package org.ixnedex.port;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

public final class AutomaticTextInput {
    /**
     * Receives the token held by the session when the user confirmed, and the text typed.
     */
    public interface Sink { void commit(String token, String value); }

    /**
     * Carried across suspend and resume: the draft and cursor are saved into it so the dialog can
     * be rebuilt.
     */
    private static final class Session {
        String token; String identity; String draft; int maxChars; int selection;
        Session(SceneSnapshot scene) {
            token = scene.textToken; identity = AutomaticTextInput.identity(scene); draft = scene.textValue;
            maxChars = scene.textMaxChars; selection = draft.length();
        }
    }
    private final Activity activity; private final Runnable releaseInputs; private final Sink sink;
    private final Policy policy = new Policy();
    private AlertDialog dialog; private EditText editor; private Session session;
    private boolean suspended; private String dismissedIdentity = "";

    public AutomaticTextInput(Activity activity, Runnable releaseInputs, Sink sink) {
        this.activity = activity; this.releaseInputs = releaseInputs; this.sink = sink;
    }
    /**
     * Falls back to the token when the scene gives no identity, so dismissals are remembered by
     * identity where one exists.
     */
    private static String identity(SceneSnapshot scene) { return scene.textIdentity.isEmpty() ? scene.textToken : scene.textIdentity; }
    public boolean isActive() { return session != null; }

    /**
     * A null scene counts as no active field. While a session is open, update only refreshes its
     * token if the identity still matches and never closes the dialog; commit instead refuses when
     * the token is no longer current.
     */
    public void update(SceneSnapshot scene) {
        if (scene == null) scene = SceneSnapshot.empty();
        boolean active = scene.textActive && !scene.textSecret;
        policy.update(scene.textActive, scene.textSecret, scene.textToken);
        String value = active ? identity(scene) : "";
        // Seeing a different non-empty field forgets the earlier dismissal, so coming back to the
        // old field later can open it again.
        if (!value.isEmpty() && !value.equals(dismissedIdentity)) dismissedIdentity = "";
        if (session != null) {
            if (!value.isEmpty() && session.identity.equals(value)) session.token = scene.textToken;
            return;
        }
        if (!suspended && policy.shouldOpen() && !value.equals(dismissedIdentity)) { session = new Session(scene); open(); }
    }
    /**
     * Clears both dismissal records, so the current field opens again if update finds it active.
     */
    public void reopen(SceneSnapshot scene) { dismissedIdentity = ""; policy.reopen(); update(scene); }
    public void close() {
        policy.dismiss(policy.current); if (session != null) dismissedIdentity = session.identity; session = null; dismissWindow();
    }
    /**
     * Keeps the session and saves the editor's text and cursor, so resume rebuilds the dialog
     * where the user left off.
     */
    public void suspend() {
        suspended = true;
        if (session != null && editor != null) { session.draft = editor.getText().toString(); session.selection = editor.getSelectionStart(); }
        dismissWindow();
    }
    public void resume() { suspended = false; if (session != null && dialog == null) open(); }

    private void open() {
        if (activity.isFinishing() || activity.isDestroyed() || suspended || session == null) return;
        if (releaseInputs != null) releaseInputs.run();
        final Session current = session; final EditText box = new EditText(activity);
        box.setSingleLine(true); box.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        box.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI); box.setTextSize(18f);
        // A maxChars of zero or less gives a limit of 0, and values over 4096 are capped; the
        // filter also applies to setText, so a longer draft is cut to the limit.
        final int limit = Math.max(0, Math.min(4096, current.maxChars));
        box.setFilters(new InputFilter[] {new InputFilter.LengthFilter(limit)});
        box.setText(current.draft); box.setSelection(Math.max(0, Math.min(box.length(), current.selection)));
        LinearLayout container = new LinearLayout(activity); int padding = Math.round(activity.getResources().getDisplayMetrics().density * 16f);
        container.setPadding(padding, padding / 2, padding, 0); container.addView(box, new LinearLayout.LayoutParams(-1, -2));
        final AlertDialog created = new AlertDialog.Builder(activity).setTitle("输入文字").setView(container)
                .setPositiveButton("确定", null).setNegativeButton("取消", null).create();
        dialog = created; editor = box; created.setCanceledOnTouchOutside(true);
        // dismissWindow clears dialog before dismissing, so this listener acts only when the user
        // ends the dialog by cancel, back or an outside touch. Those mark the field dismissed and
        // end the session.
        created.setOnDismissListener(ignored -> {
            if (dialog != created) return;                // this dialog is no longer the current one
            policy.dismiss(policy.current); dismissedIdentity = current.identity;
            hideIme(box); dialog = null; editor = null; session = null;
        });
        // Hardware Enter commits only on key down, so the matching key up does not commit a second
        // time; the event is consumed either way.
        box.setOnEditorActionListener((view, action, event) -> {
            boolean imeAction = action == EditorInfo.IME_ACTION_DONE || action == EditorInfo.IME_ACTION_GO || action == EditorInfo.IME_ACTION_SEND;
            boolean enterKey = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
            if (!imeAction && !enterKey) return false;
            if (imeAction || event.getAction() == KeyEvent.ACTION_DOWN) commit(created, box);
            return true;
        });
        created.setOnShowListener(ignored -> {
            // Replacing the positive button's listener after show stops the default auto-dismiss,
            // so commit can refuse and leave the dialog open.
            created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> commit(created, box));
            box.requestFocus(); if (created.getWindow() != null) created.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // Posted so the keyboard request runs after the dialog is laid out. It is skipped if
            // this dialog or session has been replaced in the meantime.
            box.post(() -> {
                if (dialog != created || session != current) return;
                InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                if (manager != null) manager.showSoftInput(box, InputMethodManager.SHOW_IMPLICIT);
            });
        });
        // If show fails, the window references are cleared but the session stays, so resume can
        // try again.
        try { created.show(); } catch (RuntimeException failure) { dismissWindow(); }
    }

    /**
     * Ignores clicks from a dialog that is no longer current. When the scene's current token
     * differs from the session token, the text is kept and the dialog stays open.
     */
    private void commit(AlertDialog source, EditText box) {
        if (dialog != source || session == null) return;
        if (!policy.matches(session.token)) { Toast.makeText(activity, "原输入框暂时不可用，已保留文字；返回原输入框后再点确定。", Toast.LENGTH_LONG).show(); return; }
        final String token = session.token; final String value = box.getText().toString();
        // State is cleared before sink.commit runs, so a sink that calls update or reopen sees no
        // open session.
        policy.dismiss(token); dismissedIdentity = session.identity; session = null; dismissWindow(); if (sink != null) sink.commit(token, value);
    }
    private void dismissWindow() {
        AlertDialog current = dialog; EditText box = editor; dialog = null; editor = null; if (box != null) hideIme(box); if (current != null) current.dismiss();
    }
    private void hideIme(EditText box) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null && box.getWindowToken() != null) manager.hideSoftInputFromWindow(box.getWindowToken(), 0);
    }

    /** Tracks the current text token and which one the user has dismissed. */
    static final class Policy {
        String current = ""; String dismissed = "";
        /**
         * Inactive, secret or null fields all map to an empty token. Example: after token a is
         * dismissed, more updates with a keep shouldOpen false, while an update with b, or an
         * inactive one, clears the dismissal.
         */
        void update(boolean active, boolean secret, String token) {
            String clean = active && !secret && token != null ? token : "";
            if (!clean.equals(current)) dismissed = "";
            current = clean; if (!active) dismissed = "";
        }
        boolean matches(String token) { return !current.isEmpty() && current.equals(token); }
        boolean shouldOpen() { return !current.isEmpty() && !current.equals(dismissed); }
        /**
         * Only the current token can be recorded as dismissed; a stale token is ignored.
         */
        void dismiss(String token) { if (matches(token)) dismissed = token; }
        void reopen() { if (!current.isEmpty()) dismissed = ""; }
    }
}
