/*
 * Checks after packaging that the built mobile-combat jar under target contains the compiled
 * MobileCombatPlugin class.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertNotNull;

import java.io.File;
import java.util.jar.JarFile;

import org.junit.Test;

public class MobileCombatJarIT {
    @Test
    public void jarHoldsThePlugin() throws Exception {
        try (JarFile jar = new JarFile(new File("target/mobile-combat.jar"))) {
            assertNotNull(jar.getEntry("org/ixnedex/port/MobileCombatPlugin.class"));
        }
    }
}
