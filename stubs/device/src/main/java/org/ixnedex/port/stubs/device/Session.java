package org.ixnedex.port.stubs.device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.ixnedex.port.stubs.pojav.PojavCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Main's run inside a Robolectric sandbox (sdk and shadows come from the app's
 * robolectric.properties): starts the phone, then performs each action line and prints the
 * screen, then the calls the app made to the native library since the action before (as PojavCalls
 * records them, one a line in brackets). A failed action prints its reason and the session goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class Session {
    static final String SCRIPT = "device.script";

    @Test
    public void run() throws IOException {
        String script = System.getProperty(SCRIPT, "-");
        InputStream input = script.equals("-") ? System.in : new FileInputStream(script);
        Device device = Device.start();
        System.out.print(device.screen());
        int calls = printCalls(0);
        System.out.flush();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                System.out.println("> " + line);
                try {
                    System.out.print(device.act(line));
                } catch (RuntimeException failure) {
                    System.out.println("! " + failure.getMessage());
                }
                calls = printCalls(calls);
                System.out.flush();
                if (device.activity() == null) break;
            }
        }
    }

    /** Prints the native library calls after the first seen; returns how many there are now. */
    private static int printCalls(int seen) {
        List<String> calls = PojavCalls.all();
        for (String call : calls.subList(Math.min(seen, calls.size()), calls.size())) System.out.println("(" + call + ")");
        return calls.size();
    }
}
