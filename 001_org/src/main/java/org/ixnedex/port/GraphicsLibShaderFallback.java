/*
 * Builds the patch list for a GraphicsLib folder from the JAR paths listed under the metadata key
 * "jars". Each path is resolved inside the folder and read within size limits, then parsed into an
 * in-memory Jar whose local entries must agree with the central directory. Any JAR whose settings
 * class matches the ORIGINAL fingerprint is spliced by disableGetter, written back, read again and
 * compared entry by entry. The result is recorded as a patch for that path, stacked on and
 * replacing any ordinary patch for it. A totals array shared within one call caps the bytes read
 * and inflated across all JARs, and final checks over all JARs decide which settings
 * implementation is accepted.
 */
package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Patches only a verified GraphicsLib settings class so that its shaders are switched off. */
final class GraphicsLibShaderFallback {
    /**
     * 16 MiB cap on each file read, each inflated entry and the rewritten output; twice this value
     * caps the total bytes read from disk.
     */
    private static final int MAX_JAR = 16 << 20;
    /**
     * 128 MiB cap on inflated bytes summed over every archive parsed through the shared totals.
     */
    private static final long MAX_INFLATED = 128L << 20;
    private static final int MAX_ENTRIES = 20_000;
    /**
     * The settings class is the only entry ever rewritten; the legacy class is only fingerprinted
     * and counted.
     */
    private static final String TARGET = "org/dark/shaders/util/GraphicsLibSettings.class";
    private static final String LEGACY_TARGET = "org/dark/shaders/util/ShaderLib.class";
    /**
     * Hex fingerprints compared with ModJarResourcePaths.sha256 results: LEGACY for the legacy
     * class, ORIGINAL for the unpatched settings class, and DISABLED for what disableGetter must
     * produce.
     */
    private static final String LEGACY =
            "6fe8e9b392b2b7dd548c744cd26f02cc7fbbd2eec78e9e279f59e6faf07887e3";
    private static final String ORIGINAL =
            "df7ebd8a96b1f4cde2fa5d7ec42981d3fb962d3f5e9c3864ca4293bb6eb540d2";
    private static final String DISABLED =
            "dad2dd43cd90394a9125f37f1bd0727c154c1f5893816610abbf3890f229c402";

    private GraphicsLibShaderFallback() {}

    static List<ModCompatibility.Patch> combine(File folder, Map<String, Object> metadata,
            List<ModCompatibility.Patch> ordinary) throws IOException {
        Object value = metadata.get("jars");
        // The declaration must be a non-empty list of at most 32 items.
        if (!(value instanceof List) || ((List<?>) value).isEmpty() || ((List<?>) value).size() > 32) {
            throw new IOException("GraphicsLib 的 JAR 声明无效，未应用图形预设。");
        }
        // The root is made canonical so the containment check compares canonical paths on both
        // sides.
        File root = folder.getCanonicalFile();
        Map<String, ModCompatibility.Patch> patches = new LinkedHashMap<>();
        // A later put for the same path replaces an ordinary patch but keeps its position in the
        // LinkedHashMap order.
        for (ModCompatibility.Patch patch : ordinary) patches.put(patch.path, patch);
        // Keys are lower-cased, so "jars/A.jar" and "jars/a.jar" count as duplicates.
        Set<String> seen = new HashSet<>();
        // [0]: bytes read from disk, [1]: bytes inflated from all archives
        long[] totals = {0L, 0L};
        int matchingSettings = 0, legacy = 0, verifiedLegacy = 0;
        boolean sourceUsesLunaSettings = false;
        for (Object item : (List<Object>) value) {
            if (!(item instanceof String)) {
                throw new IOException("GraphicsLib 的 JAR 路径不是文本。");
            }
            String path = ((String) item).replace('\\', '/');
            if (!ModJarResourcePaths.safeEntry(path) || path.endsWith("/") || !seen.add(path.toLowerCase(Locale.ROOT))) {
                throw new IOException("GraphicsLib 含不安全或重复的 JAR 路径。");
            }
            File jar = new File(root, path).getAbsoluteFile();
            // Comparing the canonical form with the absolute form rejects paths that change on
            // resolution, such as those through "..", and the prefix check keeps the file under
            // the root.
            if (!jar.getCanonicalFile().equals(jar)
                    || !jar.toPath().startsWith(root.toPath())
                    || Files.isSymbolicLink(jar.toPath())
                    || !jar.isFile()) {
                throw new IOException("GraphicsLib JAR 路径越界或文件缺失。");
            }
            byte[] source = readFile(jar, totals);
            ModCompatibility.Patch earlier = patches.get(path);
            // An existing ordinary patch must have been made from exactly the bytes now on disk.
            if (earlier != null && !ModJarResourcePaths.sha256(source).equals(earlier.sha256)) {
                throw new IOException("GraphicsLib JAR 已在扫描后变化，请重新扫描。");
            }
            // The splice works on the ordinary patch's output so both transforms stack, while the
            // new patch still records the on-disk bytes as its source.
            byte[] original = earlier == null ? source : earlier.replacement;
            if (original == null || original.length > MAX_JAR) {
                throw new IOException("GraphicsLib JAR 转换输入超过限制。");
            }
            Jar archive = readJar(original, totals);
            sourceUsesLunaSettings |= archive.usesLuna;
            for (String name : archive.entries.keySet()) {
                // Any copy of either class under META-INF/versions/ is rejected, whatever its
                // fingerprint.
                if (name.startsWith("META-INF/versions/")
                        && (name.endsWith("/" + TARGET) || name.endsWith("/" + LEGACY_TARGET))) {
                    throw new IOException("GraphicsLib 含未经验证的多版本设置类，未应用图形预设。");
                }
            }
            byte[] legacyClass = archive.entries.get(LEGACY_TARGET);
            if (legacyClass != null) {
                legacy++;
                if (LEGACY.equals(ModJarResourcePaths.sha256(legacyClass))) verifiedLegacy++;
            }
            byte[] target = archive.entries.get(TARGET);
            if (target == null) continue;
            // The counter rises before the fingerprint checks, so a second JAR holding the
            // settings class fails even when the first was already disabled.
            if (++matchingSettings != 1) {
                throw new IOException("GraphicsLib 设置类出现在多个加载 JAR 中，未应用图形预设。");
            }
            String targetHash = ModJarResourcePaths.sha256(target);
            // An already disabled class is counted but produces no patch, leaving any ordinary
            // patch for this path as it was.
            if (DISABLED.equals(targetHash)) {
                continue;
            }
            if (!ORIGINAL.equals(targetHash)) {
                throw new IOException("此 GraphicsLib 的 LunaLib 设置实现尚未验证，不能保证关闭着色器；未应用图形预设。");
            }
            if (archive.signed) {
                throw new IOException("GraphicsLib JAR 含签名，未改写签名内容。");
            }
            byte[] replacement = disableGetter(target);
            archive.entries.put(TARGET, replacement);
            // The rewritten archive must parse back to the same entry names and identical bodies
            // before it is used.
            byte[] rewritten = writeJar(archive);
            Jar validate = readJar(rewritten, new long[] {0L, 0L});
            if (!archive.entries.keySet().equals(validate.entries.keySet())) {
                throw new IOException("GraphicsLib JAR 条目校验失败。");
            }
            for (String name : archive.entries.keySet()) {
                if (!Arrays.equals(archive.entries.get(name), validate.entries.get(name))) {
                    throw new IOException("GraphicsLib JAR 内容校验失败：" + name);
                }
            }
            // Re-reads the disk file with fresh totals, so this check does not count toward the
            // read limit.
            if (!Arrays.equals(source, readFile(jar, new long[] {0L, 0L}))) {
                throw new IOException("GraphicsLib JAR 在检查期间发生变化。");
            }
            String reason = "移动端图形兼容：处理已验证 GraphicsLib 1.12.1 的 LunaLib 覆盖，关闭其着色器总开关；可还原";
            // Reasons are joined, so a path patched by both keeps the ordinary reason first.
            if (earlier != null) reason = earlier.reason + "；" + reason;
            patches.put(path, new ModCompatibility.Patch(path, source, rewritten, reason));
        }
        // A LunaSettings reference in any class of any listed JAR, with no settings class found,
        // means an unverified entry point.
        if (sourceUsesLunaSettings && matchingSettings == 0) {
            throw new IOException("此 GraphicsLib 使用未经验证的 LunaLib 设置入口，未应用无效的图形预设。");
        }
        // the legacy class must be the verified one only when no settings class exists
        if (legacy != 1 || (matchingSettings == 0 && verifiedLegacy != 1)
                || (matchingSettings != 0 && verifiedLegacy != 0)) {
            // For example, matchingSettings 1, legacy 1 and verifiedLegacy 0 pass, and
            // matchingSettings 0 passes only when that single legacy class matched LEGACY; legacy
            // classes in two JARs always fail.
            throw new IOException("未找到唯一且已验证的 GraphicsLib 设置实现，未应用图形预设。");
        }
        return new ArrayList<>(patches.values());
    }

    private static byte[] disableGetter(byte[] input) throws IOException {
        // The fingerprint check pins the exact input, which is what makes the fixed offsets below
        // valid.
        if (!ORIGINAL.equals(ModJarResourcePaths.sha256(input))) {
            throw new IOException("GraphicsLib 设置类指纹不符。");
        }
        // Code attribute whose body is iconst_0, ireturn
        byte[] replace = {
                0x02, (byte) 0xD0, 0x00, 0x00, 0x00, 0x0E,
                0x00, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x02, 0x03,
                (byte) 0xAC, 0x00, 0x00, 0x00, 0x00
        };
        // the verified class holds the replaced 69 bytes at a fixed offset
        byte[] output = new byte[input.length - 69 + replace.length];
        // The output is input.length - 49 bytes: the prefix up to 15326, then 20 replacement bytes
        // ending at 15346, then the tail from 15395 (15395 - 15326 = 69 skipped bytes).
        System.arraycopy(input, 0, output, 0, 15326);
        System.arraycopy(replace, 0, output, 15326, replace.length);
        System.arraycopy(input, 15395, output, 15346, input.length - 15395);
        // Checking the whole output against DISABLED catches any mismatch in the offsets or in the
        // replacement bytes.
        if (!DISABLED.equals(ModJarResourcePaths.sha256(output))) {
            throw new IOException("GraphicsLib 设置类转换校验失败。");
        }
        return output;
    }

    private static byte[] readFile(File file, long[] totals) throws IOException {
        // The length is checked before opening, and read also enforces the cap in case the file
        // grows while it is read.
        if (file.length() > MAX_JAR) throw new IOException("GraphicsLib JAR 超过 16 MiB 预设处理上限。");
        try (InputStream input = new FileInputStream(file)) {
            byte[] data = read(input, MAX_JAR);
            totals[0] += data.length;
            // The running total covers every readFile call sharing the array, so the listed JARs
            // may add up to 32 MiB.
            if (totals[0] > 2L * MAX_JAR) {
                throw new IOException("GraphicsLib JAR 总读取量超过预设处理上限。");
            }
            return data;
        }
    }

    private static Jar readJar(byte[] data, long[] totals) throws IOException {
        ModJarResourcePaths.validateDirectory(data);
        // The central directory values are used to cross-check the size and CRC-32 of each local
        // entry.
        Map<String, long[]> directory = centralDirectory(data);
        Jar result = new Jar();
        try (ZipInputStream input = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = input.getNextEntry()) != null) {
                // Checked between entries so an interrupted thread stops with an
                // InterruptedIOException.
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("图形预设已取消。");
                }
                String name = entry.getName();
                // The count check happens before the put, so no archive holds more than
                // MAX_ENTRIES entries.
                if (!ModJarResourcePaths.safeEntry(name)
                        || result.entries.containsKey(name)
                        || result.entries.size() >= MAX_ENTRIES) {
                    throw new IOException("GraphicsLib JAR 条目无效或重复。");
                }
                byte[] body = read(input, MAX_JAR);
                totals[1] += body.length;
                if (totals[1] > MAX_INFLATED) {
                    throw new IOException("GraphicsLib JAR 解压内容超过预设处理上限。");
                }
                CRC32 crc = new CRC32();
                crc.update(body);
                long[] central = directory.get(name);
                // The local header's size and CRC-32, available once the body is fully read, and
                // the central directory's values must all match the actual length and CRC.
                if (entry.getSize() != body.length
                        || entry.getCrc() != crc.getValue()
                        || central == null
                        || central[0] != body.length
                        || central[1] != crc.getValue()) {
                    throw new IOException("GraphicsLib JAR 条目校验失败。");
                }
                result.entries.put(name, body);
                // Times are kept per name so writeJar can reuse them.
                result.times.put(name, entry.getTime());
                if (name.endsWith(".class")
                        && contains(body, "lunalib/lunaSettings/LunaSettings")) {
                    result.usesLuna = true;
                }
                String upper = name.toUpperCase(Locale.ROOT);
                if (upper.startsWith("META-INF/") && (upper.endsWith(".SF")
                        || upper.endsWith(".RSA") || upper.endsWith(".DSA")
                        || upper.endsWith(".EC") || upper.substring(9).startsWith("SIG-"))) {
                    result.signed = true;
                }
                if (upper.equals("META-INF/MANIFEST.MF")) {
                    Manifest manifest = new Manifest(new ByteArrayInputStream(body));
                    // Any attribute name containing "digest", in the main section or a per-entry
                    // section, also marks the archive signed.
                    if (digests(manifest.getMainAttributes())) result.signed = true;
                    for (Attributes attributes : manifest.getEntries().values()) {
                        if (digests(attributes)) result.signed = true;
                    }
                }
            }
        }
        // Both directions must match, so an entry present only in the central directory also
        // fails.
        if (!directory.keySet().equals(result.entries.keySet())) {
            throw new IOException("GraphicsLib JAR 本地和中央目录条目不同。");
        }
        return result;
    }

    private static Map<String, long[]> centralDirectory(byte[] data) throws IOException {
        // Scans back from the last possible 22-byte end record, at most 65535 comment bytes
        // further, and accepts only a signature whose comment length reaches exactly the end of
        // the data; for a 1000-byte archive with no comment, the scan starts and stops at 978.
        int eocd = data.length - 22;
        while (eocd >= Math.max(0, data.length - 65557)
                && (readU32(data, eocd) != 0x06054b50L
                || eocd + 22 + readU16(data, eocd + 20) != data.length)) eocd--;
        if (eocd < 0) throw new IOException("GraphicsLib JAR 中央目录缺失。");
        // The offset of the central directory is at +16 and the total entry count at +10 of the
        // end record.
        int table = (int) readU32(data, eocd + 16);
        int entries = readU16(data, eocd + 10);
        Map<String, long[]> result = new LinkedHashMap<>();
        for (int i = 0; i < entries; i++) {
            int nameLen = readU16(data, table + 28);
            int extraLen = readU16(data, table + 30);
            int commentLen = readU16(data, table + 32);
            String name = new String(data, table + 46, nameLen, StandardCharsets.UTF_8);
            if (!ModJarResourcePaths.safeEntry(name) || result.containsKey(name)) {
                throw new IOException("GraphicsLib JAR 中央目录条目无效或重复。");
            }
            // Stores [0] the uncompressed size at +24 and [1] the CRC-32 at +16, in the order
            // readJar compares them.
            result.put(name, new long[] {readU32(data, table + 24), readU32(data, table + 16)});
            // Advances past the fixed 46-byte header and the three variable-length fields to the
            // next header.
            table += 46 + nameLen + extraLen + commentLen;
        }
        return result;
    }

    /**
     * Little-endian, as ZIP headers are; readU32 combines two halves into a non-negative long.
     */
    private static int readU16(byte[] data, int offset) { return (data[offset] & 255) | ((data[offset + 1] & 255) << 8); }
    private static long readU32(byte[] data, int offset) { return readU16(data, offset) | ((long) readU16(data, offset + 2) << 16); }

    private static boolean digests(Attributes attributes) {
        for (Object key : attributes.keySet()) {
            if (key.toString().toLowerCase(Locale.ROOT).contains("digest")) return true;
        }
        return false;
    }

    /**
     * Compares each byte, read unsigned, with a char, so it suits ASCII values such as class
     * names.
     */
    private static boolean contains(byte[] data, String value) {
        for (int i = 0; i <= data.length - value.length(); i++) {
            boolean ok = true;
            for (int j = 0; j < value.length(); j++) {
                if ((data[i + j] & 255) != value.charAt(j)) {
                    ok = false;
                    break;
                }
            }
            if (ok) return true;
        }
        return false;
    }

    private static byte[] read(InputStream input, int max) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int bytes;
        while ((bytes = input.read(buffer)) != -1) {
            // The check is written as max - bytes to avoid overflow: with max 16 MiB and 100 bytes
            // of room, an 8192-byte chunk throws before it is written.
            if (output.size() > max - bytes) throw new IOException("GraphicsLib JAR 内容超过读取限制。");
            output.write(buffer, 0, bytes);
        }
        return output.toByteArray();
    }

    private static byte[] writeJar(Jar archive) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // The counting filter caps the bytes written by ZipOutputStream, headers included, at
        // MAX_JAR.
        try (ZipOutputStream output = new ZipOutputStream(new FilterOutputStream(buffer) {
            private int count;
            @Override public void write(int value) throws IOException {
                if (++count > MAX_JAR) throw new IOException("GraphicsLib JAR 输出过大。");
                out.write(value);
            }
            @Override public void write(byte[] data, int off, int len) throws IOException {
                if (count > MAX_JAR - len) throw new IOException("GraphicsLib JAR 输出过大。");
                count += len;
                out.write(data, off, len);
            }
        })) {
            for (Map.Entry<String, byte[]> item : archive.entries.entrySet()) {
                ZipEntry entry = new ZipEntry(item.getKey());
                long saved = archive.times.get(item.getKey());
                // ZipEntry.getTime returns -1 when no time is recorded, and such entries are
                // written with time 0.
                entry.setTime(saved < 0 ? 0 : saved);
                output.putNextEntry(entry);
                output.write(item.getValue());
                output.closeEntry();
            }
        }
        return buffer.toByteArray();
    }

    private static final class Jar {
        /**
         * Entry order follows the source archive and is the order writeJar writes back.
         */
        final Map<String, byte[]> entries = new LinkedHashMap<>();
        final Map<String, Long> times = new HashMap<>();
        boolean usesLuna;
        boolean signed;
    }
}
