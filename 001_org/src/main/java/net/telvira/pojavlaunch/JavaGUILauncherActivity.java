/*
 * Moves clipboard data between Android's ClipboardManager and AWTInputBridge, always on the UI
 * thread. A query reads only the first clip item as text. It always replies through
 * nativeClipboardReceived, with null text and mime when the clipboard is empty, non-text or
 * unreadable. Writes accept HTML or plain text, and any other MIME type is logged and dropped.
 */
package net.telvira.pojavlaunch;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public final class JavaGUILauncherActivity {
    private JavaGUILauncherActivity() {
    }

    private static ClipboardManager clipboard() {
        Context context = BridgeHost.context();
        return (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static void querySystemClipboard() {
        BridgeHost.runOnUiThread(() -> {
            String text = null;
            String mime = null;
            try {
                ClipboardManager manager = clipboard();
                ClipData clip = manager == null ? null : manager.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // getText is null for items without text, such as a URI-only clip, which
                    // leaves both reply values null.
                    CharSequence value = clip.getItemAt(0).getText();
                    if (value != null) {
                        text = value.toString();
                        mime = "plain";
                    }
                }
            } catch (Throwable error) {
                BridgeHost.error("Cannot query Android clipboard", error);
            }
            // A separate try block, so a failed clipboard read still sends a null reply to the
            // native side.
            try {
                AWTInputBridge.nativeClipboardReceived(text, mime);
            } catch (Throwable error) {
                BridgeHost.error("Cannot return clipboard data to Cacio", error);
            }
        });
    }

    public static void putClipboardData(String data, String mime) {
        BridgeHost.runOnUiThread(() -> {
            try {
                ClipboardManager manager = clipboard();
                if (manager == null || data == null) return;
                if ("text/html".equals(mime)) {
                    // The same string serves as both the HTML content and its plain-text fallback.
                    manager.setPrimaryClip(ClipData.newHtmlText("Ixnedex", data, data));
                } else if ("text/plain".equals(mime) || "plain".equals(mime)) {
                    manager.setPrimaryClip(ClipData.newPlainText("Ixnedex", data));
                } else {
                    BridgeHost.log("Cacio clipboard MIME not implemented: " + mime);
                }
            } catch (Throwable error) {
                BridgeHost.error("Cannot set Android clipboard", error);
            }
        });
    }
}
