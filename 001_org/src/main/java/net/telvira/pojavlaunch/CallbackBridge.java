/*
 * Static entry points whose class initializer loads the pojavexec native library. Link opening
 * runs on the UI thread, and only http or https URIs start a viewing activity; any other scheme is
 * only logged.
 */
package net.telvira.pojavlaunch;

import android.content.Intent;
import android.net.Uri;

public final class CallbackBridge {
    static {
        System.loadLibrary("pojavexec");
    }

    private CallbackBridge() {
    }

    public static native void minibridgeInit();

    public static void openLink(final String link) {
        if (link == null) return;
        BridgeHost.runOnUiThread(() -> {
            try {
                Uri uri = Uri.parse(link);
                String scheme = uri.getScheme();
                if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                    BridgeHost.log("Desktop file/URI opening is unavailable in this prototype: " + link);
                    return;
                }
                // NEW_TASK is required because the activity is started from the application
                // context rather than an activity.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BridgeHost.context().startActivity(intent);
            } catch (Throwable error) {
                BridgeHost.error("Could not open desktop link", error);
            }
        });
    }

    /**
     * Paths pass through the same scheme filter, so a bare file path is logged, not opened.
     */
    public static void openPath(String path) {
        openLink(path);
    }
}
