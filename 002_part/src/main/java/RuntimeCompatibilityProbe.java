/*
 * Prints runtime facts as name=value lines, then runs a series of independent dependency checks,
 * each passed to check() as a lambda that either returns normally or throws. Anything thrown is
 * caught, counted in the shared failed counter and printed with its cause, so one broken
 * dependency does not stop the rest. The AWT, Janino, XStream, LWJGL and WebP checks always run;
 * the OpenGL and OpenAL checks run only when their flag is given, and otherwise print SKIP without
 * counting as failures. The process exits with 0 when nothing failed, 1 when any check failed and
 * 2 on an unknown argument.
 */
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

import org.codehaus.janino.SimpleCompiler;
import org.lwjgl.BufferUtils;
import org.lwjgl.Sys;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GLContext;

/**
 * Smoke checks: one dependency at a time, no game module boot.
 *
 * Failures are counted and name the failed capability;
 * skipped probes are only reported as skipped.
 */
public final class RuntimeCompatibilityProbe {
    /**
     * Only check's catch block increments this, and main reads it once at the end to choose the
     * exit status.
     */
    private static int failed;

    interface Check { void run() throws Exception; }

    /**
     * In the XStream check a Node points to itself through next, which forms the cycle the round
     * trip must keep.
     */
    public static final class Node { public String name; public Node next; }

    /**
     * The same Node is stored both in ships and in flagship, so the restored graph can be tested
     * for a shared reference as well as for equal values.
     */
    public static final class State {
        public ArrayList<Node> ships = new ArrayList<>();
        public LinkedHashMap<String, Integer> cargo = new LinkedHashMap<>();
        public Node flagship;
    }

    /**
     * Line breaks are turned into spaces so each field stays on one output line, for example an
     * exception message that spans two lines.
     */
    private static void field(final String name, final Object value) {
        System.out.println(name + "=" + String.valueOf(value)
                .replace('\n', ' ').replace('\r', ' '));
    }

    /**
     * Catching Throwable rather than Exception means the AssertionError from require, and errors
     * raised while loading native libraries, are recorded as failures instead of ending main.
     */
    private static void check(final String name, final Check check) {
        try {
            check.run();
            field(name, "PASS");
        } catch (final Throwable thrown) {
            failed++;
            field(name, "FAIL " + thrown.getClass().getName() + ": " + thrown.getMessage());
            final Throwable cause = thrown.getCause();
            if (cause != null) field(name + ".cause", cause.toString());
        }
    }

    /**
     * Throwing AssertionError directly makes the check work whether or not JVM assertions are
     * enabled.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) throw new AssertionError(message);
    }

    public static void main(final String[] args) {
        // Any argument other than the two flags exits with status 2 before anything is printed;
        // repeated flags are accepted.
        for (final String arg : args)
            if (!arg.equals("--graphics") && !arg.equals("--audio")) {
                System.err.println("Usage: RuntimeCompatibilityProbe [--graphics] [--audio]");
                System.exit(2);
            }
        field("java.version", System.getProperty("java.version"));
        field("java.vm.name", System.getProperty("java.vm.name"));
        field("os.name", System.getProperty("os.name"));
        field("os.arch", System.getProperty("os.arch"));
        field("heap.max.bytes", Runtime.getRuntime().maxMemory());
        check("awt.png.roundtrip", () -> {
            final BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB);
            // Alpha 137 is partial, so the exact getRGB comparison below also shows that PNG kept
            // the alpha channel unchanged.
            final int colour = new Color(23, 117, 201, 137).getRGB();
            image.setRGB(2, 2, colour);
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // ImageIO.write returns false, rather than throwing, when no writer exists for the
            // format.
            require(ImageIO.write(image, "png", bytes), "No PNG writer");
            final BufferedImage decoded = ImageIO.read(
                    new ByteArrayInputStream(bytes.toByteArray()));
            require(decoded != null && decoded.getRGB(2, 2) == colour,
                    "PNG pixel mismatch");
        });
        check("janino.dynamic.class", () -> {
            final SimpleCompiler compiler = new SimpleCompiler();
            // The compiled method returns x * 7 + 3, so run(5) gives 5 * 7 + 3 = 38, which is the
            // value the check expects.
            compiler.cook("public class ProbeScript { public static int run(int x) { return x * 7 + 3; } }");
            final Object value = compiler.getClassLoader().loadClass("ProbeScript")
                    .getMethod("run", int.class).invoke(null, 5);
            require(Integer.valueOf(38).equals(value), "Dynamic class returned incorrect result");
        });
        check("xstream.object.graph", () -> {
            final Node node = new Node(); node.name = "probe"; node.next = node;
            final State state = new State(); state.ships.add(node); state.flagship = node;
            state.cargo.put("supplies", 7);
            final XStream xstream = new XStream(new DomDriver("UTF-8"));
            // The default security setup limits which types may be read back, so the probe's own
            // classes and the two collections must be allowed explicitly or fromXML fails.
            XStream.setupDefaultSecurity(xstream);
            xstream.allowTypes(new Class[] { State.class, Node.class,
                    ArrayList.class, LinkedHashMap.class });
            // ID_REFERENCES writes repeated objects as references to an id, so the self-link and
            // the shared flagship come back as single instances; that is why the checks compare
            // with ==.
            xstream.setMode(XStream.ID_REFERENCES);
            xstream.alias("state", State.class); xstream.alias("node", Node.class);
            final State restored = (State) xstream.fromXML(xstream.toXML(state));
            require(restored.flagship == restored.ships.get(0), "Shared reference lost");
            require(restored.flagship.next == restored.flagship, "Cycle lost");
            require(Integer.valueOf(7).equals(restored.cargo.get("supplies")), "Map mismatch");
        });
        check("lwjgl.native.bootstrap", () ->
                field("lwjgl.version", Sys.getVersion()));
        // Only the registration of a reader is checked; no WebP data is decoded.
        check("webp.reader.registration.only", () -> require(
                ImageIO.getImageReadersByFormatName("webp").hasNext(), "No WebP reader"));
        if (Arrays.asList(args).contains("--graphics")) {
            check("opengl.fixed.pipeline.pixel", () -> {
                // Cleanup in finally also runs when a require fails, and it is skipped when
                // Display.create never succeeded.
                try {
                    Display.setDisplayMode(new DisplayMode(320, 240));
                    Display.setTitle("Ixnedex port compatibility probe");
                    Display.create();
                    field("gl.vendor", GL11.glGetString(GL11.GL_VENDOR));
                    field("gl.renderer", GL11.glGetString(GL11.GL_RENDERER));
                    field("gl.version", GL11.glGetString(GL11.GL_VERSION));
                    field("gl.maxTextureSize", GL11.glGetInteger(GL11.GL_MAX_TEXTURE_SIZE));
                    field("gl.extFramebufferObject", GLContext.getCapabilities().GL_EXT_framebuffer_object);
                    GL11.glViewport(0, 0, 320, 240);
                    GL11.glClearColor(0f, 0f, 0f, 1f);
                    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT);
                    GL11.glMatrixMode(GL11.GL_PROJECTION); GL11.glLoadIdentity();
                    // With this projection one unit is one pixel and the origin is at the bottom
                    // left, so the quad spanning 80..240 by 60..180 covers the centre pixel (160,
                    // 120) that is read back.
                    GL11.glOrtho(0, 320, 0, 240, -1, 1); GL11.glMatrixMode(GL11.GL_MODELVIEW);
                    GL11.glLoadIdentity(); GL11.glEnable(GL11.GL_ALPHA_TEST);
                    // The quad's alpha is 1, which is greater than 0.1, so the alpha test lets it
                    // through.
                    GL11.glAlphaFunc(GL11.GL_GREATER, 0.1f);
                    GL11.glColor4f(0f, 1f, 0f, 1f);
                    GL11.glBegin(GL11.GL_QUADS); GL11.glVertex2f(80, 60); GL11.glVertex2f(240, 60);
                    GL11.glVertex2f(240, 180); GL11.glVertex2f(80, 180); GL11.glEnd();
                    GL11.glFinish();
                    final ByteBuffer pixel = BufferUtils.createByteBuffer(4);
                    GL11.glReadPixels(160, 120, 1, 1, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, pixel);
                    // Java bytes are signed, so & 0xff gives values from 0 to 255; the margin of
                    // 10 on each side accepts near-pure green.
                    require((pixel.get(0) & 0xff) < 10 && (pixel.get(1) & 0xff) > 245
                            && (pixel.get(2) & 0xff) < 10, "Fixed pipeline pixel mismatch");
                    require(GL11.glGetError() == GL11.GL_NO_ERROR, "OpenGL reported an error");
                    Display.update();
                } finally { if (Display.isCreated()) Display.destroy(); }
            });
        } else field("opengl.fixed.pipeline.pixel", "SKIP: --graphics required");
        if (Arrays.asList(args).contains("--audio")) {
            check("openal.context.only", () -> {
                // As with the display, the OpenAL context is destroyed only if it was created,
                // including when a require fails.
                try {
                    AL.create(); field("al.vendor", AL10.alGetString(AL10.AL_VENDOR));
                    field("al.version", AL10.alGetString(AL10.AL_VERSION));
                    require(AL10.alGetError() == AL10.AL_NO_ERROR, "OpenAL reported an error");
                } finally { if (AL.isCreated()) AL.destroy(); }
            });
        } else field("openal.context.only", "SKIP: --audio required");
        // Skipped probes are not included in this count.
        field("probe.failures", failed);
        field("probe.scope", "Dependency smoke checks only; no game boot, Android claim, performance or save compatibility result");
        System.exit(failed == 0 ? 0 : 1);
    }
}
