package org.ixnedex.port.stubs.device;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The app's start on this machine: java ... org.ixnedex.port.stubs.device.Main [script], with the
 * app (001_org's classes, resources and Robolectric config) on the class path. Reads actions, one
 * a line, from the script file or stdin, and prints the screen after each.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty(Session.SCRIPT, args[0]);
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
