/*
 * Prepares game storage and mods, sets the process environment and renderer, then starts an
 * embedded Java 17 VM inside the app process through JavaRunner.nativeLoadJVM. runJvm goes in a
 * fixed order: storage and mod recovery, an optional settings.json patch for GraphicsLib mode,
 * environment variables, renderer setup, working directory, JVM options and classpath, then the
 * native VM load. The one requestedGraphicsLib flag picks the GL4ES library, the log message and
 * whether anti-aliasing is turned off. Any Throwable, including the exception thrown when the VM
 * entry point returns, is handed to MainActivity.vmFailed.
 */
package org.ixnedex.port;

import android.content.Context;
import android.os.Build;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.telvira.pojavlaunch.BridgeHost;
import net.telvira.pojavlaunch.Logger;
import net.telvira.pojavlaunch.utils.JREUtils;
import net.telvira.pojavlaunch.utils.jre.JavaRunner;

/**
 * Each run changes process-wide state (environment variables, the renderer library path, the
 * working directory) and then loads a VM into this process.
 */
final class JvmLaunchTask implements Runnable {
    private final Context context;
    private final LaunchSettings config;

    private final int width, height;
    private final String mode;
    private final String session;
    private final File game, external, runtime, jars, core;
    /**
     * Shared counter that is read only once, when the display is configured, so changes made after
     * that point do not reach the running game.
     */
    private final AtomicInteger displayRefreshRate;

    JvmLaunchTask(Context ctx, LaunchSettings config, File external, File game, File core, File runtime,
                  File jars, AtomicInteger refresh, String mode, String session) {
        // Keeps the application context instead of the passed one, so a long-running launch thread
        // does not hold a shorter-lived context.
        context = ctx.getApplicationContext();
        this.config = config;
        this.external = external;
        this.game = game;
        this.core = core;
        this.runtime = runtime;
        this.jars = jars;
        displayRefreshRate = refresh;
        // Copied once from config and used for the display, the Cacio screen size and -DstartRes,
        // so these three always agree.
        width = config.width; height = config.height;
        this.mode = mode; this.session = session;
    }

    /**
     * run itself never throws; both errors and the deliberate final IOException end up in
     * vmFailed.
     */
    @Override public void run() { try { runJvm(); } catch (Throwable e) { MainActivity.vmFailed(e); } }

    private void runJvm() throws Exception {
        // The archive, mod repository and enabled-mod recovery calls all run before
        // GraphicsLibCompatibility inspects the mods, so it sees the recovered state.
        GameArchive archive = new GameArchive(external, new File(context.getFilesDir(), "game-storage.lock"));
        archive.recoverLocked();
        ModRepository modRepository = new ModRepository(new File(game, "mods"),
                new File(game, ".mobile-mod-staging"));
        modRepository.recover();
        ModBulkActivation.recoverEnabled(modRepository, game);
        boolean requestedGraphicsLib = GraphicsLibCompatibility.prepareEnabled(modRepository, game);
        if (requestedGraphicsLib) {
            File settings = new File(core, "data/config/settings.json");
            String original = ModMetadata.Json.read(settings);
            String patched = RuntimeGraphicsSettings.disableAntialiasing(original);
            // The file is rewritten only when disableAntialiasing changed the text, so an
            // already-patched settings file is left untouched.
            if (!original.equals(patched)) Files.write(settings.toPath(), patched.getBytes(StandardCharsets.UTF_8));
        }
        // Failures while recording the analysis context must not block the launch.
        try { AnalysisRuntime.launchContext(config, requestedGraphicsLib); } catch (Throwable ignored) { }
        // The search path lists runtime lib first, then the app's native libraries, then
        // lib/server (where libjvm.so sits); for example "/rt/lib:/app/lib/arm64:/rt/lib/server".
        String nativeDir = context.getApplicationInfo().nativeLibraryDir,
                javaDir = runtime.getAbsolutePath(), path = javaDir + "/lib:" + nativeDir + ':' + javaDir + "/lib/server";

        // These variables are set before the renderer is configured and the VM is loaded, so code
        // loaded into this process later can read them.
        Os.setenv("JAVA_HOME", javaDir, true); Os.setenv("HOME", game.getAbsolutePath(), true);
        Os.setenv("TMPDIR", context.getCacheDir().getAbsolutePath(), true);
        Os.setenv("POJAV_NATIVEDIR", nativeDir, true); Os.setenv("LD_LIBRARY_PATH", path, true);
        // GL4ES configuration: GLES2 backend.
        Os.setenv("LIBGL_ES", "2", true); Os.setenv("LIBGL_MIPMAP", "3", true); Os.setenv("LIBGL_NOINTOVLHACK", "1", true);
        Os.setenv("LIBGL_NORMALIZE", "1", true);
        Os.setenv("LIBGL_BEGINEND", "0", true);
        Os.setenv("FORCE_VSYNC", "false", true);

        JREUtils.setLdLibraryPath(path); JREUtils.setRendererLibraryPath(nativeDir, null);

        // createNewFile does nothing if the log already exists; it only makes sure the path exists
        // before Logger.begin receives it.
        File log = new File(external, "jvm-native.log"); log.createNewFile(); Logger.begin(log.getAbsolutePath());
        // GraphicsLib mode uses its own GL4ES build; otherwise the standard 1.1.4 build.
        String preferredRenderer = requestedGraphicsLib
                ? "libgl4es_graphicslib.so"
                : "libgl4es_114.so";
        BridgeHost.log(requestedGraphicsLib
                ? "GraphicsLib compatibility: safe shaders, AA off, texture-state renderer"
                : "Standard renderer");
        // A false result stops the launch here, before any JVM options or classpath are built.
        if (!JREUtils.configureRenderspec(preferredRenderer, false, true, 2)) {
            throw new IOException("GL4ES 初始化失败");
        }
        JREUtils.configureRenderspecDisplay(width, height, displayRefreshRate.get());
        // Matches -Duser.dir below, so relative paths in the game resolve against the core
        // directory.
        JREUtils.chdir(core.getAbsolutePath());

        List<String> vm = new ArrayList<>();
        // The heap comes from config.heapMB (6144 gives "-Xmx6144m") on top of a fixed 256m start
        // size. The JVM expands %p in the crash-log name to the process id. The GC log rotates
        // through 3 files of 2 MB.
        Collections.addAll(vm, "-Xverify:none", "-Xms256m", "-Xmx" + config.heapMB + 'm', "-Xss4m", "-XX:+UseG1GC",
                "-XX:ErrorFile=" + new File(external, "hs_err_pid%p.log"),
                "-Xlog:gc,safepoint:file=" + new File(external, "runtime-gc.log") + ":time,uptime,level,tags:filecount=3,filesize=2M",
                "-Djava.home=" + javaDir, "-Djava.io.tmpdir=" + context.getCacheDir(),
                "-Duser.home=" + game, "-Duser.dir=" + core, "-Dos.name=Linux", "-Dos.version=Android-" + Build.VERSION.RELEASE,
                "-Djava.library.path=" + nativeDir + ':' + javaDir + "/lib", "-Dorg.lwjgl.librarypath=" + nativeDir,
                "-Dorg.lwjgl.opengl.libname=libGLMojo.so", "-Dorg.lwjgl.freetype.libname=" + nativeDir + "/libfreetype.so",
                "-Djava.util.prefs.userRoot=" + new File(game, "preferences"), "-Djava.awt.headless=false",
                "-Dcacio.managed.screensize=" + width + 'x' + height, "-Dcacio.font.fontmanager=sun.awt.X11FontManager",
                "-Dcacio.font.fontscaler=sun.font.FreetypeFontScaler", "-Dswing.defaultlaf=javax.swing.plaf.metal.MetalLookAndFeel",
                "-Dawt.toolkit=com.github.caciocavallosilano.cacio.ctc.CTCToolkit",
                "-Djava.awt.graphicsenv=com.github.caciocavallosilano.cacio.ctc.CTCGraphicsEnvironment",
                "-javaagent:" + new File(jars, "cacio17.jar"), "-Djdk.lang.Process.launchMechanism=FORK",
                "-Djava.util.Arrays.useLegacyMergeSort=true", "-Dfile.encoding=UTF-8", "-Dfossic.ime.enabled=false",
                "-Dstarsector.optimization.disableTextureCache=true",
                "-Dstarsector.optimization.disablePcmCache=true",
                "-Dcom.fs.starfarer.settings.paths.saves=" + new File(game, "saves"),
                "-Dcom.fs.starfarer.settings.paths.screenshots=" + new File(game, "screenshots"),
                "-Dcom.fs.starfarer.settings.paths.mods=" + new File(game, "mods"),
                "-Dcom.fs.starfarer.settings.paths.logs=" + new File(game, "logs"),
                "-Dixnedex.port.log=" + new File(external, "bootstrap.log"),
                "-Dixnedex.port.analysis=" + new File(context.getFilesDir(), "analysis"),
                "-Dixnedex.port.session=" + session, "-Dixnedex.port.fps=" + config.fps,
                "-Dixnedex.port.thermalPolicy=" + config.thermalPolicy,
                "-Dixnedex.port.runtimeControl=" + new File(context.getFilesDir(), "runtime-control.properties"),
                "-Dixnedex.port.performance=" + new File(external, "runtime-performance.properties"),
                "-Dixnedex.port.state=" + new File(context.getFilesDir(), "mobile-state.properties"),
                "-Dixnedex.port.camera=" + new File(context.getFilesDir(), "mobile-camera.properties"),
                "-Dixnedex.port.ui=" + new File(context.getFilesDir(), "mobile-ui-commands.properties"),
                "-Dixnedex.port.licenseDir=" + new File(context.getFilesDir(), "license"),
                "-DstartRes=" + width + 'x' + height, "-DstartFS=false", "-DstartSound=" + config.sound);

        // Classpath code runs in the unnamed module, so these exports and the opens below give it
        // access to the JDK-internal AWT, font, NIO and reflection packages that Cacio and the
        // game reach into.
        for (String export : new String[]{"java.desktop/java.awt", "java.desktop/java.awt.peer",
                "java.desktop/sun.awt.image", "java.desktop/sun.java2d", "java.desktop/java.awt.dnd.peer",
                "java.desktop/sun.awt", "java.desktop/sun.awt.event", "java.desktop/sun.awt.datatransfer",
                "java.desktop/sun.font", "java.base/sun.security.action", "java.base/sun.nio.ch",
                "java.base/jdk.internal.ref", "java.base/jdk.internal.misc"}) vm.add("--add-exports=" + export + "=ALL-UNNAMED");
        for (String open : new String[]{"java.base/java.lang", "java.base/java.util", "java.base/java.util.concurrent",
                "java.base/java.util.concurrent.locks", "java.base/java.lang.reflect", "java.base/java.lang.ref",
                "java.base/java.text", "java.base/java.nio", "java.base/sun.nio.ch", "java.base/jdk.internal.ref",
                "java.desktop/java.awt", "java.desktop/java.awt.font", "java.desktop/sun.font", "java.desktop/sun.java2d"})
            vm.add("--add-opens=" + open + "=ALL-UNNAMED");

        List<String> cp = new ArrayList<>();
        for (String name : new String[]{"bootstrap.jar", "mobile-combat.jar", "lwjgl-android.jar", "lwjgl_util-android.jar",
                "compatibility-probe.jar", "common-lang-3.14.0.jar", "common-io-3.14.0.jar", "common-image-3.14.0.jar", "imageio-core-3.14.0.jar",
                "imageio-metadata-3.14.0.jar", "imageio-webp-3.14.0.jar"}) {
            // Every fixed jar must exist; the first missing one aborts the launch with its name in
            // the message. These jars come before the game jars on the classpath.
            File f = new File(jars, name); if (!f.isFile()) throw new IOException("启动依赖缺失：" + name); cp.add(f.getAbsolutePath());
        }
        // Game jars, excluding the desktop LWJGL jars replaced by the Android builds above.
        File[] files = core.listFiles((d, n) -> n.endsWith(".jar") && !n.equals("lwjgl.jar") && !n.equals("lwjgl_util.jar")
                && !n.startsWith("webp-imageio-") && !n.endsWith("-sources.jar"));
        // listFiles returns null when core is not a readable directory. Sorting by name keeps the
        // game jar order the same on every launch.
        if (files == null) throw new IOException("游戏依赖目录不存在"); Arrays.sort(files);
        for (File f : files) cp.add(f.getAbsolutePath());
        // The classpath is passed as a system property joined with ':', not as a -cp option.
        vm.add("-Djava.class.path=" + String.join(":", cp));
        JavaRunner.nativeSetupExit(context);

        String vmListener = "org.ixnedex.port.LicenseBootstrap", main;
        // "probe" maps to "--probe" and "launcher" to "--launcher"; any other mode, including
        // null, starts LicenseBootstrap with no arguments.
        main = "probe".equals(mode) ? "--probe" : "launcher".equals(mode) ? "--launcher" : null;

        BridgeHost.log("Launching ARM64 Java 17, mode=" + mode + ", surface=" + width + 'x' + height
                + ", heapMB=" + config.heapMB + ", fps=" + config.fps);
        // The result of nativeLoadJVM only ends up in the error message below; it does not change
        // the control flow.
        boolean started = JavaRunner.nativeLoadJVM(javaDir + "/lib/server/libjvm.so", vm.toArray(new String[0]),
                vmListener, main == null ? new String[0] : new String[]{main}, true);
        // Returning from the JVM entry point is always reported as a failure.
        throw new IOException("Java 入口已返回（" + started + "），这不表示游戏已启动；请检查 bootstrap.log 和游戏日志");
    }
}
