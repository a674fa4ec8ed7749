package org.ixnedex.port;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.PowerManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** RuntimeSupervisor's leases, read back by the game's own RuntimeFrameBridge. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeSupervisorTest {
    private static final String SESSION = "supervisor-test";
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private final List<Integer> fps = new CopyOnWriteArrayList<>();
    private RuntimeSupervisor supervisor;

    private RuntimeSupervisor start(String policy) {
        System.setProperty("ixnedex.port.session", SESSION);
        System.setProperty("ixnedex.port.fps", "60");
        RuntimeFrameBridge.start();
        System.clearProperty("ixnedex.port.session");
        System.clearProperty("ixnedex.port.fps");
        supervisor = new RuntimeSupervisor(RuntimeEnvironment.getApplication(), new File(temp.getRoot(), "runtime-control.properties"),
                new File(temp.getRoot(), "runtime-android.properties"), SESSION, 60, policy, fps::add);
        return supervisor;
    }

    @After public void close() {
        if (supervisor != null) supervisor.close();
    }

    @Test public void leasesAreAcceptedByTheGameAndBackgroundLowersTheCap() throws Exception {
        start("standard");
        Properties lease = await("runtime-control.properties", p -> "configured".equals(p.getProperty("reason")));
        assertEquals(SESSION, lease.getProperty("session"));
        assertEquals("60", lease.getProperty("fps"));
        assertEquals("standard", lease.getProperty("thermal_policy"));
        assertTrue(RuntimeFrameBridge.applyControl(lease, System.currentTimeMillis()));

        supervisor.foreground(false);
        Properties background = await("runtime-control.properties", p -> "background".equals(p.getProperty("reason")));
        assertEquals("15", background.getProperty("fps"));
        assertEquals("60", background.getProperty("thermal_fps"));
        assertTrue(RuntimeFrameBridge.applyControl(background, System.currentTimeMillis()));
        assertEquals(15, RuntimeFrameBridge.limitFps(60));

        Properties android = await("runtime-android.properties", p -> "false".equals(p.getProperty("foreground")));
        // The pass writes this report after it hands the new cap on, so both caps have arrived.
        assertEquals(List.of(60, 15), fps.subList(0, 2));
        assertEquals(SESSION, android.getProperty("session"));
        assertEquals("standard", android.getProperty("thermal_policy"));
        assertTrue(Long.parseLong(android.getProperty("process_rss_kib")) > 0);

        // A recreated activity's supervisor continues the sequence, so the game takes its lease.
        supervisor.close();
        start("standard");
        Properties renewed = await("runtime-control.properties",
                p -> Long.parseLong(p.getProperty("sequence")) > Long.parseLong(background.getProperty("sequence")));
        assertTrue(RuntimeFrameBridge.applyControl(renewed, System.currentTimeMillis()));
        assertEquals(60, RuntimeFrameBridge.limitFps(60));
    }

    @Test public void deviceThermalStatusAndTrimLevelReachTheRecords() throws Exception {
        PowerManager power = (PowerManager) RuntimeEnvironment.getApplication().getSystemService(Context.POWER_SERVICE);
        Shadows.shadowOf(power).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_EMERGENCY);
        start("standard");
        Properties lease = await("runtime-control.properties", p -> "thermal".equals(p.getProperty("reason")));
        assertEquals("15", lease.getProperty("fps"));
        assertEquals("15", lease.getProperty("thermal_fps"));

        supervisor.trimMemory(15);
        Properties android = await("runtime-android.properties", p -> "15".equals(p.getProperty("last_trim_level")));
        assertEquals("5", android.getProperty("thermal_status"));
    }

    private Properties await(String name, Predicate<Properties> ready) throws Exception {
        File file = new File(temp.getRoot(), name);
        long deadline = System.currentTimeMillis() + 10_000L;
        Properties values = new Properties();
        while (System.currentTimeMillis() < deadline) {
            values = new Properties();
            if (file.isFile()) try (InputStream input = new FileInputStream(file)) { values.load(input); }
            if (ready.test(values)) return values;
            Thread.sleep(20L);
        }
        throw new AssertionError(name + " never matched: " + values);
    }
}
