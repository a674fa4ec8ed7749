package org.ixnedex.port;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** 在保留类结构和其他 ZIP 条目的前提下，修正类内准确但大小写错误的资源路径。 */
public final class ModJarResourcePaths {
    private static final int MAX_JAR = 32 * 1024 * 1024;
    private static final int MAX_CLASS = 2 * 1024 * 1024;
    private static final int MAX_ENTRY = 32 * 1024 * 1024;
    private static final int MAX_ENTRIES = 20_000;
    private static final long MAX_INFLATED = 128L * 1024L * 1024L;
    private static final int MAX_OUTPUT = 16 * 1024 * 1024;
    private ModJarResourcePaths() {}

    public static final class Finding {
        public final String path; public final String classEntry; public final String original;
        public final String corrected; public final boolean fixable; public final String reason;
        Finding(String path, String classEntry, String original, String corrected, boolean fixable, String reason) {
            this.path = path; this.classEntry = classEntry; this.original = original; this.corrected = corrected;
            this.fixable = fixable; this.reason = reason;
        }
    }
    public static final class ConsumedIOException extends IOException {
        public final long readBytes;
        private ConsumedIOException(IOException cause, long readBytes) { super(cause.getMessage(), cause); this.readBytes = readBytes; }
    }
    public static final class Analysis {
        public final List<Finding> findings = new ArrayList<>();
        public byte[] replacement; public String reason = ""; public String originalSha256 = ""; public long readBytes;
    }

    public static Analysis inspect(File modRoot, File jar, Set<String> existing, Map<String, List<String>> lower) throws IOException {
        return inspect(modRoot, jar, existing, lower, MAX_JAR * 16L);
    }
    /** readLimit 为调用方传入的剩余总读取预算。 */
    static Analysis inspect(File modRoot, File jar, Set<String> existing,
                            Map<String, List<String>> lower, long readLimit) throws IOException {
        if (readLimit < 0) throw new ConsumedIOException(new IOException("JAR 总读取预算无效"), 0);
        Budget budget = new Budget(readLimit, null);
        try { return inspect(modRoot, jar, existing, lower, budget); }
        catch (IOException e) { throw new ConsumedIOException(e, budget.bytes); }
    }
    private static Analysis inspect(File modRoot, File jar, Set<String> existing,
                                    Map<String, List<String>> lower, Budget budget) throws IOException {
        File root = modRoot.getCanonicalFile(); File abs = jar.getAbsoluteFile();
        /* 按路径组成部分而非字符串前缀判断 JAR 是否位于规范 Mod 根目录内。 */
        if (Files.isSymbolicLink(abs.toPath()) || !abs.getCanonicalFile().equals(abs)
                || !abs.toPath().startsWith(root.toPath()) || !jar.isFile()) {
            throw new IOException("JAR 路径不属于规范 Mod 根目录");
        }
        if (jar.length() > MAX_JAR) throw new IOException("资源路径转换仅处理不超过 32 MiB 的 JAR");
        byte[] jarBytes = read(new FileInputStream(jar), MAX_JAR, budget); validateDirectory(jarBytes);
        String relPath = root.toPath().relativize(abs.toPath()).toString().replace(File.separatorChar, '/');
        Analysis out = new Analysis(); out.originalSha256 = sha256(jarBytes);
        Map<String, byte[]> replacements = new LinkedHashMap<>();
        Map<String, Parsed> parsedByClass = new LinkedHashMap<>();
        Budget inflated = new Budget(MAX_INFLATED, budget);
        try (ZipFile zip = new ZipFile(jar)) {
            Set<String> names = new HashSet<>(); List<? extends ZipEntry> entries = Collections.list(zip.entries());
            if (entries.size() > MAX_ENTRIES) throw new IOException("JAR 条目超过 " + MAX_ENTRIES);
            boolean signature = false; boolean multi = false;
            for (ZipEntry e : entries) {
                String name = e.getName();
                if (!safeEntry(name) || !names.add(name)) throw new IOException("JAR 含不安全或重复条目：" + name);
                if (e.getSize() > MAX_ENTRY) throw new IOException("JAR 单条目超过 32 MiB：" + name);
                String upper = name.toUpperCase(Locale.ROOT);
                if (upper.startsWith("META-INF/") && (upper.endsWith(".SF") || upper.endsWith(".RSA")
                        || upper.endsWith(".DSA") || upper.endsWith(".EC") || upper.substring(9).startsWith("SIG-"))) signature = true;
                if (upper.equals("META-INF/MANIFEST.MF")) {
                    Manifest manifest = new Manifest(new ByteArrayInputStream(readEntry(zip, e, 1024 * 1024, inflated)));
                    multi = "true".equalsIgnoreCase(manifest.getMainAttributes().getValue("Multi-Release"));
                    if (digests(manifest.getMainAttributes())) signature = true;
                    for (Attributes attrs : manifest.getEntries().values()) if (digests(attrs)) signature = true;
                }
            }
            /* 对每个基名仅处理最高的合格 MRJAR 版本层。 */
            Map<String, Integer> classVersions = new HashMap<String, Integer>();
            for (ZipEntry e : entries) {
                String name = e.getName(); if (!name.endsWith(".class")) continue;
                String[] scope = classVersion(name, multi); if (scope == null) continue;
                int layer = Integer.parseInt(scope[1]);
                Integer previous = classVersions.get(scope[0]);
                if (previous == null || layer > previous) classVersions.put(scope[0], layer);
            }
            int candidateCount = 0; int replacementCapacity = 0;
            for (ZipEntry e : entries) {
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                String name = e.getName(); if (!name.endsWith(".class")) continue;
                String[] scope = classVersion(name, multi); if (scope == null) continue;
                if (Integer.parseInt(scope[1]) != classVersions.get(scope[0])) continue;
                byte[] c = readEntry(zip, e, MAX_CLASS, inflated);
                Parsed parsed = classLiterals(c, existing, lower);
                if (!parsed.changes.isEmpty()) {
                    candidateCount += parsed.changes.size();
                    if (candidateCount > 256) throw new IOException("JAR 资源路径修正候选超过 256 项");
                    replacementCapacity += parsed.replacement == null ? 0 : parsed.replacement.length;
                    if (replacementCapacity > MAX_OUTPUT) throw new IOException("JAR 类修正计划超过 16 MiB");
                    parsedByClass.put(name, parsed);
                }
            }
            for (Map.Entry<String, Parsed> item : parsedByClass.entrySet()) {
                for (String[] change : item.getValue().changes) out.findings.add(new Finding(relPath, item.getKey(),
                        change[0], change[1], !signature && change[2].isEmpty(),
                        signature ? "JAR 含签名或清单摘要，不能在保留签名有效性的情况下改写" : change[2]));
                if (!signature && item.getValue().replacement != null) replacements.put(item.getKey(), item.getValue().replacement);
            }
            if (replacements.isEmpty()) { out.readBytes = budget.bytes; return out; }
            LimitedOutput rawBytes = new LimitedOutput(MAX_OUTPUT);
            Budget outputLimit = new Budget(MAX_INFLATED, budget);
            try (ZipOutputStream zos = new ZipOutputStream(rawBytes)) {
                for (ZipEntry source : entries) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("扫描已取消");
                    ZipEntry e = new ZipEntry(source.getName());
                    /* 仅复制名称、时间与注释，不保留额外字段或压缩方法等原始布局。 */
                    if (source.getTime() >= 0) e.setTime(source.getTime());
                    if (source.getComment() != null) e.setComment(source.getComment());
                    byte[] replacement = replacements.get(source.getName());
                    if (replacement == null) replacement = readEntry(zip, source, MAX_ENTRY, outputLimit);
                    else outputLimit.generated(replacement.length);
                    zos.putNextEntry(e); zos.write(replacement); zos.closeEntry();
                }
                if (zip.getComment() != null) zos.setComment(zip.getComment());
            }
            /* 重新读取 JAR，确认检查期间文件未被修改。 */
            if (!Arrays.equals(jarBytes, read(new FileInputStream(jar), MAX_JAR, budget))) throw new IOException("检查期间 JAR 已变化");
            out.replacement = rawBytes.toByteArray();
            out.reason = "修正 " + replacements.size() + " 个类中完整资源路径的准确大小写（保留类结构及其他条目内容）";
        } catch (OutputLimit e) {
            throw new IOException(e.getMessage(), e);
        }
        out.readBytes = budget.bytes;
        return out;
    }
    private static boolean digests(Attributes a) { for (Object k : a.keySet()) if (k.toString().toLowerCase(Locale.ROOT).contains("digest")) return true; return false; }
    static String sha256(byte[] value) throws IOException {
        try { byte[] h = MessageDigest.getInstance("SHA-256").digest(value); StringBuilder s = new StringBuilder(); for (byte b : h) s.append(String.format(Locale.ROOT, "%02x", b & 0xFF)); return s.toString(); }
        catch (NoSuchAlgorithmException e) { throw new IOException(e); }
    }
    private static String[] classVersion(String name, boolean multi) throws IOException {
        if (!name.startsWith("META-INF/versions/")) return new String[] { name, "0" };
        if (!multi) return null; int slash = name.indexOf('/', 18); if (slash < 0) return null;
        final int feature;
        try { feature = Integer.parseInt(name.substring(18, slash)); }
        catch (NumberFormatException e) { return null; }
        return feature < 9 || feature > 17 ? null : new String[] { name.substring(slash + 1), Integer.toString(feature) };
    }
    private static Parsed classLiterals(byte[] b, Set<String> existing, Map<String, List<String>> lower) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        if (in.readInt() != 0xCAFEBABE) throw new IOException("class 魔数错误");
        int minor = in.readUnsignedShort(); int major = in.readUnsignedShort(); int cpCount = in.readUnsignedShort();
        /* 索引 0 不使用；先完整解析常量池，并记录每项的起止偏移。 */
        if (cpCount == 0) throw new IOException("class 常量池为空");
        int[] tag = new int[cpCount]; int[] left = new int[cpCount]; int[] right = new int[cpCount]; int[] start = new int[cpCount];
        int[] end = new int[cpCount]; String[] values = new String[cpCount]; boolean[] nonLiteral = new boolean[cpCount];
        for (int i = 1; i < cpCount; i++) {
            start[i] = b.length - in.available(); int t = in.readUnsignedByte(); tag[i] = t;
            switch (t) {
                case 1: values[i] = in.readUTF(); break;
                case 7: case 8: case 16: case 19: case 20: left[i] = in.readUnsignedShort(); break;
                case 3: case 4: in.readInt(); break;
                case 5: case 6:
                    in.readLong();
                    /* long 与 double 占两个槽位，下一槽位留空。 */
                    if (i + 1 >= cpCount) throw new IOException("class 双槽常量越界");
                    end[i] = b.length - in.available(); i++; break;
                case 9: case 10: case 11: case 12: case 17: case 18:
                    left[i] = in.readUnsignedShort(); right[i] = in.readUnsignedShort();
                    if ((left[i] <= 0 || left[i] >= cpCount || right[i] <= 0 || right[i] >= cpCount) && (t != 17 && t != 18))
                        throw new IOException("class 常量引用越界");
                    if (t == 12) {
                        if (left[i] <= 0 || left[i] >= cpCount || right[i] <= 0 || right[i] >= cpCount)
                            throw new IOException("class 名称描述符越界");
                        nonLiteral[right[i]] = true; nonLiteral[left[i]] = true;
                    }
                    break;
                case 15: left[i] = in.readUnsignedByte(); right[i] = in.readUnsignedShort(); break;
                default: throw new IOException("未知常量池标签 " + t);
            }
            /* 记录该常量的结束偏移；双槽常量的占位槽不记录。 */
            if (tag[i] != 0) end[i] = b.length - in.available();
        }
        int afterPool = b.length - in.available();
        /* 校验引用 UTF8 的常量；被非 String 常量引用的 UTF8 不视为纯字符串字面量。 */
        for (int i = 1; i < cpCount; i++) {
            if (tag[i] == 7 || tag[i] == 8 || tag[i] == 16 || tag[i] == 19 || tag[i] == 20) {
                int utf = left[i]; if (utf <= 0 || utf >= cpCount || tag[utf] != 1) throw new IOException("class UTF 引用无效");
                if (tag[i] != 8) nonLiteral[utf] = true;
            }
        }
        /* 校验常量池内部引用的目标类型。 */
        for (int i = 1; i < cpCount; i++) {
            int entryTag = tag[i];
            if (entryTag == 9 || entryTag == 10 || entryTag == 11) {
                validIndex(left[i], tag, 7, false); validIndex(right[i], tag, 12, false);
            } else if (entryTag == 12) {
                validIndex(left[i], tag, 1, false); validIndex(right[i], tag, 1, false);
            } else if (entryTag == 17 || entryTag == 18) {
                validIndex(right[i], tag, 12, false);
            } else if (entryTag == 15) {
                int kind = left[i]; int ref = right[i];
                if (kind < 1 || kind > 9 || ref <= 0 || ref >= cpCount) throw new IOException("class 方法句柄无效");
                if (kind <= 4) validIndex(ref, tag, 9, false);
                else if (kind == 9) validIndex(ref, tag, 11, false);
                else if (tag[ref] != 10 && !(major >= 52 && (kind == 6 || kind == 7) && tag[ref] == 11))
                    throw new IOException("class 方法句柄目标无效");
            }
        }
        /* 校验类头、字段与方法中的常量池索引，并标记被结构使用的 UTF8。 */
        in.readUnsignedShort(); validIndex(in.readUnsignedShort(), tag, 7, false);
        validIndex(in.readUnsignedShort(), tag, 7, true); int interfaces = in.readUnsignedShort();
        for (int i = 0; i < interfaces; i++) validIndex(in.readUnsignedShort(), tag, 7, false);
        for (int section = 0; section < 2; section++) {
            int members = in.readUnsignedShort();
            for (int i = 0; i < members; i++) {
                in.readUnsignedShort(); int nameIndex = in.readUnsignedShort(); int descriptorIndex = in.readUnsignedShort();
                validIndex(nameIndex, tag, 1, false); validIndex(descriptorIndex, tag, 1, false);
                nonLiteral[descriptorIndex] = true; nonLiteral[nameIndex] = true;
                attributes(in, tag, nonLiteral);
            }
        }
        attributes(in, tag, nonLiteral);
        if (in.available() != 0) throw new IOException("class 尾部存在额外数据");
        Map<Integer, String> accepted = new TreeMap<>(); List<String[]> report = new ArrayList<>();
        Set<Integer> embedded = new HashSet<>();
        for (int i = 1; i < cpCount; i++) {
            if (tag[i] == 8 && embedded.add(left[i])) {
                int utf = left[i]; String current = values[utf];
                if (!resource(current) || existing.contains(current)) continue;
                List<String> matches = lower.get(current.toLowerCase(Locale.ROOT)); if (matches == null || matches.isEmpty()) continue;
                String corrected = matches.size() == 1 ? matches.get(0) : ""; String skip = "";
                if (matches.size() != 1) skip = "忽略大小写后对应多个资源，不能自动选择";
                else if (!resource(corrected) || !existing.contains(corrected) || !corrected.toLowerCase(Locale.ROOT).equals(current.toLowerCase(Locale.ROOT))) skip = "实际资源路径未通过校验";
                else if (nonLiteral[utf]) skip = "资源字符串与非字符串常量共享，保留原类";
                /* 仅改写主版本不超过 61 且未启用预览特性（次版本 0xFFFF）的类。 */
                else if (major > 61 || minor == 0xFFFF) skip = "类不属于 Java 17 可运行字节码，不能自动改写";
                if (report.size() >= 256) throw new IOException("单个 class 资源路径候选超过 256 项");
                report.add(new String[] { current, corrected, skip }); if (skip.isEmpty()) accepted.put(utf, corrected);
            }
        }
        if (accepted.isEmpty()) return new Parsed(null, report);
        /* 为每个被采用的路径追加新的 UTF8 常量，并让对应的 String 常量指向它；原 UTF8 保持不变。 */
        if (accepted.size() > 65535 - cpCount) throw new IOException("class 常量池没有足够的新字符串空间");
        Map<Integer, Integer> duplicateMap = new HashMap<>(); int nextCount = cpCount;
        for (int oldIndex : accepted.keySet()) { duplicateMap.put(oldIndex, nextCount); nextCount++; }
        ByteArrayOutputStream rawRebuilt = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(rawRebuilt); out.write(b, 0, 8); out.writeShort(nextCount);
        for (int i = 1; i < cpCount; i++) {
            if (tag[i] == 0) continue; Integer duplicate = tag[i] == 8 ? duplicateMap.get(left[i]) : null;
            if (duplicate != null) { out.writeByte(8); out.writeShort(duplicate); }
            else out.write(b, start[i], end[i] - start[i]);
        }
        for (String value : accepted.values()) { out.writeByte(1); out.writeUTF(value); }
        /* 旧索引不变，常量池之后的内容可原样保留。 */
        out.write(b, afterPool, b.length - afterPool); out.flush();
        if (rawRebuilt.size() > MAX_CLASS) throw new IOException("修正后的 class 超过 2 MiB");
        return new Parsed(rawRebuilt.toByteArray(), report);
    }
    private static void attributes(DataInputStream in, int[] tag, boolean[] nonLiteral) throws IOException {
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; i++) {
            int nameIndex = in.readUnsignedShort(); validIndex(nameIndex, tag, 1, false);
            nonLiteral[nameIndex] = true; long length = Integer.toUnsignedLong(in.readInt());
            if (length > in.available()) throw new IOException("class 属性截断");
            while (length > 0) {
                int skip = in.skipBytes((int) Math.min(length, 64 * 1024));
                if (skip <= 0) throw new EOFException();
                length -= skip;
            }
        }
    }
    private static void validIndex(int index, int[] tag, int expected, boolean allowZero) throws IOException {
        if (allowZero && index == 0) return;
        if (index <= 0 || index >= tag.length || tag[index] != expected) throw new IOException("class 结构引用无效");
    }
    private static boolean resource(String value) {
        if (value == null || (!value.startsWith("data/") && !value.startsWith("graphics/")
                && !value.startsWith("sounds/") && !value.startsWith("music/")) || !safeEntry(value) || value.endsWith("/")
                || value.lastIndexOf('.') <= value.lastIndexOf('/')) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        return !lower.endsWith(".jar") && !lower.endsWith(".class") && !lower.endsWith(".dll")
                && !lower.endsWith(".so") && !lower.endsWith(".dylib") && !lower.endsWith(".exe") && !lower.endsWith(".jnilib");
    }
    /* 判断 ZIP 条目名是否为安全的相对路径。 */
    static boolean safeEntry(String n) {
        if (n.isEmpty() || n.startsWith("/") || n.indexOf('\\') >= 0 || n.indexOf(':') >= 0) return false;
        for (int i = 0; i < n.length(); i++) if (Character.isISOControl(n.charAt(i))) return false;
        for (String c : (n.endsWith("/") ? n.substring(0, n.length() - 1) : n).split("/", -1))
            if (c.isEmpty() || c.equals(".") || c.equals("..")) return false;
        return true;
    }
    private static byte[] read(InputStream in, int limit, Budget budget) throws IOException {
        try (InputStream source = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192]; int n;
            while ((n = source.read(buffer)) != -1) {
                if (out.size() > limit - n) throw new IOException("JAR 条目超过读取上限 " + limit);
                if (budget != null) budget.add(n);
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }
    private static byte[] readEntry(ZipFile zip, ZipEntry e, int limit, Budget budget) throws IOException {
        byte[] bytes = read(zip.getInputStream(e), limit, budget); CRC32 crc = new CRC32(); crc.update(bytes);
        if (e.getSize() != bytes.length || e.getCrc() != crc.getValue()) throw new IOException("JAR 条目长度或 CRC 校验失败：" + e.getName());
        return bytes;
    }
    private static int readU16(byte[] b, int at) { return (b[at] & 0xFF) | ((b[at + 1] & 0xFF) << 8); }
    private static long readU32(byte[] b, int at) { return (readU16(b, at) & 0xFFFFL) | ((long) readU16(b, at + 2) << 16); }
    /* 校验 ZIP 中央目录与各本地文件头一致，拒绝分卷、ZIP64、加密及特殊文件类型。 */
    static void validateDirectory(byte[] b) throws IOException {
        int eocd = -1; for (int i = b.length - 22; i >= Math.max(0, b.length - 65557); i--)
            if (readU32(b, i) == 0x06054B50L && i + 22 + readU16(b, i + 20) == b.length) { eocd = i; break; }
        if (eocd < 0) throw new IOException("JAR 中央目录缺失");
        int count = readU16(b, eocd + 10); long size = readU32(b, eocd + 12); long offset = readU32(b, eocd + 16);
        if (readU16(b, eocd + 4) != 0 || readU16(b, eocd + 6) != 0 || readU16(b, eocd + 8) != count || count == 65535
                || count > MAX_ENTRIES || size + offset != eocd) throw new IOException("拒绝分卷、ZIP64 或异常 JAR 目录");
        int at = (int) offset;
        for (int i = 0; i < count; i++) {
            if (at < 0 || at > eocd - 46 || readU32(b, at) != 0x02014B50L) throw new IOException("JAR 中央目录截断");
            int flags = readU16(b, at + 8); int nameLength = readU16(b, at + 28); int extraLength = readU16(b, at + 30);
            int commentLength = readU16(b, at + 32); int unixMode = (int) (readU32(b, at + 38) >>> 16) & 0xF000;
            /* 拒绝加密等标志位，以及符号链接、设备等非普通文件类型。 */
            if ((flags & 0x2041) != 0 || unixMode == 0xA000 || unixMode == 0x6000 || unixMode == 0x2000
                    || unixMode == 0x1000 || unixMode == 0xC000) throw new IOException("拒绝加密、符号链接或设备类型 JAR 条目");
            if (readU32(b, at + 20) == 0xFFFFFFFFL || readU32(b, at + 24) == 0xFFFFFFFFL || readU32(b, at + 42) == 0xFFFFFFFFL)
                throw new IOException("拒绝 ZIP64 JAR 条目");
            long next = at + 46L + nameLength + extraLength + commentLength; if (next > eocd) throw new IOException("JAR 中央目录越界");
            int local = (int) readU32(b, at + 42); int method = readU16(b, at + 10);
            /* 本地文件头须位于中央目录之前，且与中央目录记录一致。 */
            if (local < 0 || local > offset - 30 || readU32(b, local) != 0x04034B50L || readU16(b, local + 6) != flags
                    || readU16(b, local + 8) != method
                    || readU16(b, local + 26) != nameLength || (method != 0 && method != 8))
                throw new IOException("JAR 本地条目与中央目录不一致");
            int localExtra = readU16(b, local + 28);
            if (local + 30L + nameLength + localExtra + readU32(b, at + 20) > offset) throw new IOException("JAR 本地条目越界");
            for (int j = 0; j < nameLength; j++) if (b[at + 46 + j] != b[local + 30 + j]) throw new IOException("JAR 本地文件名与中央目录不同");
            validateExtra(b, at + 46 + nameLength, extraLength);
            validateExtra(b, local + 30 + nameLength, localExtra);
            at = (int) next;
        }
        if (at != eocd) throw new IOException("JAR 中央目录含额外数据");
    }
    /* 校验扩展字段边界，并拒绝 ZIP64 与 Unix 扩展字段。 */
    private static void validateExtra(byte[] b, int at, int length) throws IOException {
        int end = at + length;
        while (at < end) {
            if (at > end - 4) throw new IOException("JAR 扩展属性截断");
            int id = readU16(b, at); int valueLength = readU16(b, at + 2); at += 4;
            if (valueLength > end - at) throw new IOException("JAR 扩展属性越界");
            if (id == 1 || id == 13 || id == 30062) throw new IOException("拒绝 ZIP64 或可携带符号链接的 Unix 扩展属性");
            at += valueLength;
        }
    }
    /** 累计读取字节，并同时计入上级预算。 */
    private static final class Budget {
        long bytes; final long limit; final Budget parent;
        Budget(long limit, Budget parent) { this.limit = limit; this.parent = parent; }
        void add(int count) throws IOException {
            bytes += count; if (parent != null) parent.add(count);
            if (bytes > limit) throw new IOException(parent == null ? "JAR 检查超过剩余总读取预算" : "JAR 解压总量超过 " + (MAX_INFLATED / 1024 / 1024) + " MiB");
        }
        /* 计入生成的字节，仅检查本级上限。 */
        void generated(int count) throws IOException {
            bytes += count; if (bytes > limit) throw new IOException("JAR 输出解压内容超过 " + (MAX_INFLATED / 1024 / 1024) + " MiB");
        }
    }
    private static final class LimitedOutput extends ByteArrayOutputStream {
        final int limit; LimitedOutput(int limit) { this.limit = limit; }
        @Override public synchronized void write(byte[] b, int off, int len) {
            if (count > limit - len) throw new OutputLimit(); super.write(b, off, len);
        }
        @Override public synchronized void write(int value) {
            if (count >= limit) throw new OutputLimit(); super.write(value);
        }
    }
    private static final class OutputLimit extends RuntimeException {
        OutputLimit() { super("修正 JAR 超过 16 MiB 输出预算"); }
    }
    private static final class Parsed {
        final byte[] replacement; final List<String[]> changes;
        Parsed(byte[] replacement, List<String[]> changes) { this.replacement = replacement; this.changes = changes; }
    }
}
