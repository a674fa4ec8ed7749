/*
 * Each native call only appends a line to PojavCalls, with chars as int codes; nothing reaches a
 * native library.
 */
package org.ixnedex.port.stubs.pojav;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for pojavexec's AWTInputBridge natives: records each mouse, key, char and clipboard event. */
@Implements(className = "net.telvira.pojavlaunch.AWTInputBridge", isInAndroidSdk = false)
public class ShadowAWTInputBridge {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void sendMousePress(int mask, boolean pressed) {
        PojavCalls.record("AWTInputBridge.sendMousePress", mask, pressed);
    }

    @Implementation
    protected static void sendMousePos(int x, int y) {
        PojavCalls.record("AWTInputBridge.sendMousePos", x, y);
    }

    @Implementation
    protected static void sendChar(char character) {
        PojavCalls.record("AWTInputBridge.sendChar", (int) character);
    }

    @Implementation
    protected static void sendKey(char character, int keyCode) {
        PojavCalls.record("AWTInputBridge.sendKey", (int) character, keyCode);
    }

    @Implementation
    protected static void nativeClipboardReceived(String data, String mime) {
        PojavCalls.record("AWTInputBridge.nativeClipboardReceived", data, mime);
    }
}
