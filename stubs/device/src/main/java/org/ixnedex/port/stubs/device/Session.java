package org.ixnedex.port.stubs.device;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Main's run inside a Robolectric sandbox (sdk and shadows come from the app's
 * robolectric.properties): starts the phone, then performs each action line and prints the
 * screen. A failed action prints its reason and the session goes on.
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
                System.out.flush();
                if (device.activity() == null) break;
            }
        }
    }
}
