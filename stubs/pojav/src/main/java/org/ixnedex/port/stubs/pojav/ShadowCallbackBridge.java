/*
 * minibridgeInit only appends a PojavCalls line, nothing more.
 */
package org.ixnedex.port.stubs.pojav;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for pojavexec's CallbackBridge native: records minibridgeInit. */
@Implements(className = "net.telvira.pojavlaunch.CallbackBridge", isInAndroidSdk = false)
public class ShadowCallbackBridge {
    @Implementation
    protected static void __staticInitializer__() {}

    @Implementation
    protected static void minibridgeInit() {
        PojavCalls.record("CallbackBridge.minibridgeInit");
    }
}
