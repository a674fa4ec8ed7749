/*
 * Stores the analysis on/off choice as control.properties in the given directory. It first reads
 * the current state through AnalysisControl.read and returns without writing if the state already
 * matches. The properties go to a temporary file, which is fsynced and then renamed over the
 * target, atomically where the file system supports that. Because the method is synchronized on
 * the class, calls within the process run one at a time.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;
import java.util.UUID;

/** Atomic consent writer. */
public final class AnalysisConsent {
    private AnalysisConsent() {}

    public static synchronized void set(File directory, boolean wanted) throws IOException {
        AnalysisControl.State current = AnalysisControl.read(directory);
        if (current.enabled == wanted) return;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("无法建立分析目录");
        }
        long now = System.currentTimeMillis();
        Properties properties = new Properties();
        properties.setProperty("enabled", Boolean.toString(wanted));
        // Turning recording on starts a new generation, "<now>-<random UUID>", with started_ms
        // equal to that same now, which AnalysisControl.read requires. Turning it off keeps the
        // current generation and start time.
        properties.setProperty("generation", wanted
                ? now + "-" + UUID.randomUUID() : current.generation);
        properties.setProperty("started_ms", Long.toString(
                wanted ? now : current.startedMs));
        Path target = new File(directory, "control.properties").toPath();
        Path temporary = new File(directory, "control.properties.tmp").toPath();
        try (FileOutputStream output = new FileOutputStream(temporary.toFile())) {
            properties.store(output, "Local analysis consent");
            output.getFD().sync();
        }
        try {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
