package org.ixnedex.port.stubs.pojav;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the JVM launcher of the native library pojavexec (JavaRunner's native methods).
 * nativeLoadJVM starts a child {@code java} of this machine (the JDK running Robolectric) with the
 * JVM options, main class and arguments JvmLaunchTask built, in the working directory the options
 * name ({@code -Duser.dir}), writes the child's output to {@code jvm-child.log} in the app's files
 * dir and returns when the child exits. Only what this machine's JVM cannot take is changed:
 * <ul>
 * <li>{@code -Djava.home=...} is dropped: it names the Android runtime directory, which holds no
 * JDK here; the child keeps this machine's own java.home.</li>
 * <li>{@code -javaagent:<jar>} is dropped when the jar has no Premain-Class (the cacio jar from
 * Maven Central is a plain library), since this machine's JVM refuses to start with it.</li>
 * </ul>
 * The child also ends with this process, as the in-process JVM would on a device.
 */
@Implements(className = "net.telvira.pojavlaunch.utils.jre.JavaRunner", isInAndroidSdk = false)
public class ShadowJavaRunner {
    private static volatile List<String> command = Collections.emptyList();
    private static volatile File workingDirectory;
    private static volatile Process child;
    private static volatile Context exitContext;

    @Implementation
    protected static void __staticInitializer__() {
        // The real class loads pojavexec here; this stand-in needs no native library.
    }

    @Implementation
    protected static boolean nativeLoadJVM(String libjvm, String[] vmArgs, String mainClass, String[] args,
                                           boolean server) throws Exception {
        File java = new File(System.getProperty("java.home"), "bin/java");
        List<String> line = new ArrayList<>();
        line.add(java.getAbsolutePath());
        File directory = new File(".").getAbsoluteFile();
        for (String arg : vmArgs) {
            if (arg.startsWith("-Djava.home=")) continue;
            if (arg.startsWith("-javaagent:") && !isAgent(new File(arg.substring("-javaagent:".length())))) continue;
            if (arg.startsWith("-Duser.dir=")) directory = new File(arg.substring("-Duser.dir=".length()));
            line.add(arg);
        }
        line.add(mainClass);
        Collections.addAll(line, args);
        File log = new File(RuntimeEnvironment.getApplication().getFilesDir(), "jvm-child.log");
        log.getParentFile().mkdirs();
        ProcessBuilder builder = new ProcessBuilder(line).directory(directory).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        Process started;
        synchronized (ShadowJavaRunner.class) {
            command = Collections.unmodifiableList(line);
            workingDirectory = directory;
            try {
                started = builder.start();
            } catch (IOException failure) {
                throw newVmLoadException("Cannot start " + java + ": " + failure.getMessage());
            }
            child = started;
        }
        try {
            return started.waitFor() == 0;
        } catch (InterruptedException interrupted) {
            started.destroyForcibly();
            Thread.currentThread().interrupt();
            throw newVmLoadException("JVM launch interrupted");
        }
    }

    @Implementation
    protected static void nativeSetupExit(Context context) {
        exitContext = context;
    }

    /** The command line of the last child JVM, as started. */
    public static List<String> command() {
        return command;
    }

    public static File workingDirectory() {
        return workingDirectory;
    }

    /** The last child JVM, or null before the first launch. */
    public static Process child() {
        return child;
    }

    /** The context handed to nativeSetupExit. */
    public static Context exitContext() {
        return exitContext;
    }

    /** Ends a child still running and forgets the last launch; tests call it when they end. */
    public static synchronized void reset() {
        if (child != null) child.destroyForcibly();
        child = null;
        command = Collections.emptyList();
        workingDirectory = null;
        exitContext = null;
    }

    private static boolean isAgent(File jar) {
        try (JarFile file = new JarFile(jar)) {
            Manifest manifest = file.getManifest();
            return manifest != null && manifest.getMainAttributes().getValue("Premain-Class") != null;
        } catch (IOException unreadable) {
            return false;
        }
    }

    /** VMLoadException belongs to the app, which this module does not compile against. */
    private static Exception newVmLoadException(String message) {
        try {
            return (Exception) Class.forName("net.telvira.pojavlaunch.utils.jre.VMLoadException", true,
                    ShadowJavaRunner.class.getClassLoader()).getConstructor(String.class).newInstance(message);
        } catch (ReflectiveOperationException missing) {
            return new IOException(message);
        }
    }

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            Process running = child;
            if (running != null) running.destroyForcibly();
        }, "Child JVM cleanup"));
    }
}
