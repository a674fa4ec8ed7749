/*
 * Process-wide static holder that init must fill first with the launcher activity. It stores the
 * application context, a weak reference to the activity, and a log file in external files, or
 * internal files when external storage is unavailable. context() throws until init has run. log()
 * always writes to logcat but appends to the file only once init has set it.
 */
package net.telvira.pojavlaunch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;

/** Holds the application context, the launcher activity and the launcher log file. */
public final class BridgeHost {
    private static final Handler UI = new Handler(Looper.getMainLooper());
    private static volatile Context context;
    /**
     * Weak, so this holder never keeps a destroyed activity alive; activity() returns null before
     * init or after the activity is collected.
     */
    private static WeakReference<Activity> activity = new WeakReference<>(null);
    private static File logFile;

    private BridgeHost() {
    }

    public static synchronized void init(Activity launcherActivity) {
        context = launcherActivity.getApplicationContext();
        activity = new WeakReference<>(launcherActivity);
        File root = context.getExternalFilesDir(null);
        if (root == null) root = context.getFilesDir();
        logFile = new File(root, "launcher.log");
        log("Launcher host initialized; Android SDK " + Build.VERSION.SDK_INT);
    }

    public static Context context() {
        Context current = context;
        if (current == null) throw new IllegalStateException("BridgeHost.init(Activity) must run first");
        return current;
    }

    public static Activity activity() {
        return activity.get();
    }

    public static void runOnUiThread(Runnable action) {
        // On the main thread the action runs synchronously, before this method returns; from any
        // other thread it is queued and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action.run();
        } else {
            UI.post(action);
        }
    }

    public static synchronized void log(String message) {
        String line = System.currentTimeMillis() + " " + message;
        Log.i("IxnedexPort", line);
        if (logFile == null) return;
        try (FileOutputStream out = new FileOutputStream(logFile, true)) {
            out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
            // Each line is forced to storage before returning, so entries survive an abrupt
            // process kill, at the cost of one disk sync per call.
            out.getFD().sync();
        } catch (Exception error) {
            Log.e("IxnedexPort", "Cannot persist launcher log", error);
        }
    }

    public static void error(String message, Throwable error) {
        log(message + "\n" + Log.getStackTraceString(error));
    }
}
