/*
 * Produces two display strings: the game version, taken from a constant field of a class inside
 * the install's jar, and the Java runtime version, taken from a `release` properties file in an
 * unpacked runtime directory or else inside a bundled zip. read drives both lookups. gameVersion
 * walks the class file's constant pool and field table, and javaVersion parses properties; both
 * filter their result through displayable. Every read goes through readBounded with a size cap,
 * and any IOException or RuntimeException is swallowed so a placeholder label is returned instead.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public final class LauncherVersions {
    public final String game;
    public final String java;

    private LauncherVersions(String game, String java) {
        this.game = game;
        this.java = java;
    }

    public static LauncherVersions read(File install, File runtime,
                                        RuntimeAsset bundled) {
        // A null install directory has no jar, so it falls to the else branch and gets the
        // not-imported label.
        File jar = install == null
                ? null : new File(install, "starfarer_obf.jar");
        String game = "未识别";
        if (jar != null && jar.isFile()) {
            try (ZipFile z = new ZipFile(jar)) {
                ZipEntry entry = z.getEntry("com/fs/starfarer/Version.class");
                // getSize returns -1 when the size is unknown, which passes this test, so
                // readBounded's cap is what actually limits the read.
                if (entry != null && entry.getSize() <= MAX_CLASS_BYTES) {
                    try (InputStream in = z.getInputStream(entry)) {
                        String v = gameVersion(readBounded(in, MAX_CLASS_BYTES));
                        game = v == null ? "未识别" : v;
                    }
                }
            } catch (IOException | RuntimeException ignored) {
            }
        } else {
            game = "未导入";
        }

        String java = null;
        try {
            // The unpacked runtime is used only once its .complete marker exists; otherwise the
            // bundled archive is scanned instead.
            if (runtime != null && new File(runtime, ".complete").isFile()) {
                try (InputStream in = new FileInputStream(
                        new File(runtime, "release"))) {
                    java = javaVersion(readBounded(in, MAX_RELEASE_BYTES));
                }
            } else if (bundled != null) try (ZipInputStream z =
                    new ZipInputStream(bundled.open())) {
                // Stops at the first entry named exactly "release"; reading from z then yields
                // only that entry's bytes.
                for (ZipEntry e; (e = z.getNextEntry()) != null;) {
                    if ("release".equals(e.getName())) {
                        java = javaVersion(readBounded(z,
                                MAX_RELEASE_BYTES));
                        break;
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        java = java == null ? "未识别" : "OpenJDK " + java;
        return new LauncherVersions(game, java);
    }

    /**
     * JAVA_VERSION wins over JAVA_RUNTIME_VERSION, and one pair of surrounding quotes is stripped,
     * so JAVA_VERSION="17.0.2" yields 17.0.2.
     */
    static String javaVersion(byte[] bytes) throws IOException {
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(bytes));
        String v = p.getProperty("JAVA_VERSION");
        if (v == null)
            v = p.getProperty("JAVA_RUNTIME_VERSION");
        if (v == null)
            return null;
        if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\""))
            v = v.substring(1, v.length() - 1);
        return displayable(v);
    }

    /**
     * Parses a class file only far enough to find a static final String field named versionOnly
     * and returns its ConstantValue string, or null for any other layout.
     */
    static String gameVersion(byte[] bytes) throws IOException {
        try (DataInputStream in =
                     new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (in.readInt() != 0xcafebabe)
                return null;
            // Minor and major class-file version, not needed here.
            in.readUnsignedShort();
            in.readUnsignedShort();
            int count = in.readUnsignedShort();
            // Pool indexes run from 1 to count-1; strings holds Utf8 entries by index, and
            // stringIndexes holds, for each String constant (tag 8), the index of its Utf8 text.
            String[] strings = new String[count];
            int[] stringIndexes = new int[count];
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                switch (tag) {
                    case 1: strings[i] = in.readUTF(); break;
                    case 3: case 4: in.readInt(); break;
                    // Long and double constants take two pool slots, so i skips the next one.
                    case 5: case 6: in.readLong(); i++; break;
                    case 7: case 8: case 16: case 19: case 20:
                        if (tag == 8)
                            stringIndexes[i] = in.readUnsignedShort();
                        else
                            in.readUnsignedShort();
                        break;
                    case 9: case 10: case 11: case 12:
                    case 17: case 18: in.readInt(); break;
                    case 15:
                        in.readUnsignedByte();
                        in.readUnsignedShort();
                        break;
                    // An unknown tag means the entry's size is unknown, so the rest of the pool
                    // can't be walked.
                    default: return null;
                }
            }
            // Access flags, this-class and super-class indexes.
            in.readUnsignedShort();
            in.readUnsignedShort();
            in.readUnsignedShort();
            int interfaces = in.readUnsignedShort();
            for (int i = 0; i < interfaces; i++) {
                in.readUnsignedShort();
            }
            int fields = in.readUnsignedShort();
            for (int i = 0; i < fields; i++) {
                int access = in.readUnsignedShort();
                String name = stringAt(strings, in.readUnsignedShort());
                String descriptor = stringAt(strings,
                        in.readUnsignedShort());
                // 0x18 is the static and final access bits together; both must be set.
                boolean candidate =
                        ((access & 0x18) == 0x18)
                                && "versionOnly".equals(name)
                                && "Ljava/lang/String;"
                                .equals(descriptor);
                int attributes = in.readUnsignedShort();
                for (int j = 0; j < attributes; j++) {
                    String attribute = stringAt(strings,
                            in.readUnsignedShort());
                    // The attribute length is an unsigned 32-bit value, widened so large lengths
                    // stay positive.
                    long length = in.readInt() & 0xffffffffL;
                    if (candidate
                            && "ConstantValue".equals(attribute)
                            && length == 2) {
                        int value = in.readUnsignedShort();
                        // If value names a pool entry that is not a String constant,
                        // stringIndexes[value] stays 0 and stringAt returns null.
                        return value > 0 && value < count
                                ? displayable(stringAt(strings,
                                stringIndexes[value]))
                                : null;
                    }
                    // ByteArrayInputStream reports the exact bytes left, so a length past the end
                    // marks a truncated class and ends the search.
                    if (length > in.available())
                        return null;
                    in.skipBytes((int) length);
                }
            }
            return null;
        }
    }

    private static String stringAt(String[] strings, int index) {
        return index > 0 && index < strings.length
                ? strings[index] : null;
    }

    /**
     * E.g. "0.97a-RC11" passes, while "v1.0" fails because the first character must be a digit.
     */
    private static String displayable(String value) {
        return value != null && value.length() <= 96
                && value.matches("[0-9][A-Za-z0-9._+ -]*")
                ? value : null;
    }

    private static byte[] readBounded(InputStream in, int max)
            throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1;) {
            // Checked before writing: with max 32768 and 30000 bytes buffered, a 4096-byte chunk
            // throws rather than exceeding the cap.
            if (n > max - out.size()) {
                throw new IOException("Version metadata exceeds limit");
            }
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static final int MAX_CLASS_BYTES = 256 * 1024;
    private static final int MAX_RELEASE_BYTES = 32 * 1024;

    /**
     * Supplies a stream over the bundled runtime zip; read closes it after scanning.
     */
    public interface RuntimeAsset { InputStream open() throws IOException; }
}
