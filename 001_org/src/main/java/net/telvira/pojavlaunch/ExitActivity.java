/*
 * Records a native JVM exit code and signal flag in the launcher log and in exit-status.txt, then
 * kills the current process. The process is killed whether recording succeeds or fails. On failure
 * the finally block ensures the kill still happens even if the logcat report throws.
 */
package net.telvira.pojavlaunch;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public final class ExitActivity {
    private ExitActivity() {
    }

    public static void showExitMessage(Context context, int code, boolean isSignal) {
        final String message = "Native JVM exit: code=" + code + ", signal=" + isSignal;
        try {
            BridgeHost.log(message);
            File root = context.getExternalFilesDir(null);
            if (root == null) root = context.getFilesDir();
            // Opened without append, so the file holds only the most recent exit.
            try (FileOutputStream out = new FileOutputStream(new File(root, "exit-status.txt"))) {
                out.write((System.currentTimeMillis() + " " + message + "\n").getBytes(StandardCharsets.UTF_8));
                out.getFD().sync();
            }
        } catch (Throwable error) {
            try {
                Log.e("IxnedexPort", "Could not persist native exit reason", error);
            } finally {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            return;
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
