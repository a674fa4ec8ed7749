/*
 * Checks one installed Mod folder and returns a Report of issues and JAR patches, in a fixed
 * order: declared dependencies against the installed versions and enabled IDs, then every .java
 * source found by one tree walk, then each JAR listed under "jars" in mod_info.json. The walk's
 * Tree (exact paths, a lowercase-to-exact map and the source list) is handed to
 * ModJarResourcePaths.inspect for the JAR stage. A shared flag marks a check that could not
 * finish, while conversionIncomplete marks a cap that stopped patch planning; both end up in the
 * Report. The calling thread's interrupt flag is polled between steps and surfaces as
 * InterruptedIOException.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Static compatibility check of one installed Mod folder: declared JAR resource paths whose case
 * differs from the files (patches, through ModJarResourcePaths), risky Java source
 * (ModJavaSource) and dependencies against the installed and enabled Mods.
 */
public final class ModCompatibility {
    /** Total bytes the JAR checks of one scan may read. */
    static final long MAX_JAR_READ = 256L * 1024 * 1024;
    /**
     * Directories and files both count, because limit() runs in preVisitDirectory and in
     * visitFile; the 100,001st entry ends the walk.
     */
    private static final int MAX_FILES = 100_000;
    /**
     * Sources past this count are not read, and the report is marked incomplete.
     */
    private static final int MAX_SOURCES = 2_000;
    /**
     * 4 MiB, or 4,194,304 bytes; utf8 rejects a larger file before reading it.
     */
    private static final long MAX_SOURCE_BYTES = 4L * 1024 * 1024;

    private ModCompatibility() {}

    /**
     * Severity is "BLOCKER" or "WARNING" here; a null path becomes "" so callers can test
     * isEmpty().
     */
    public static final class Issue {
        public final String severity, reason, path;
        Issue(String severity, String reason, String path) { this.severity = severity; this.reason = reason; this.path = path == null ? "" : path; }
    }

    public static final class Patch {
        public final String path, sha256, reason;
        public final byte[] replacement;
        /** sha256 is of the original bytes, which ModConversion compares with the file before writing. */
        public Patch(String path, byte[] original, byte[] replacement, String reason) throws IOException {
            // Only the hash of the original is kept, computed here, so the Patch holds the
            // replacement bytes and a fingerprint but not the original bytes.
            this.path = path; this.sha256 = ModJarResourcePaths.sha256(original); this.replacement = replacement; this.reason = reason;
        }
    }

    public static final class Report {
        public final List<Patch> patches;
        public final List<Issue> issues;
        /** A check could not finish; what it did not see is unknown, not incompatible. */
        public final boolean incomplete;
        /** A cap stopped the patch plan, so patches may be missing. */
        public final boolean conversionIncomplete;
        Report(List<Patch> patches, List<Issue> issues, boolean incomplete, boolean conversionIncomplete) {
            // Copying into unmodifiable lists keeps later changes to scan's working lists out of
            // the returned Report.
            this.patches = Collections.unmodifiableList(new ArrayList<>(patches)); this.issues = Collections.unmodifiableList(new ArrayList<>(issues));
            this.incomplete = incomplete; this.conversionIncomplete = conversionIncomplete;
        }
    }

    /**
     * The canonical root is the base for every relative path and every declared JAR. mod_info.json
     * is read twice: typed, for the id and dependencies, and as raw JSON, for the "jars" entry.
     */
    public static Report scan(File modFolder, Map<String, String> installed, Set<String> enabled) throws IOException {
        interrupted();
        File root = modFolder.getCanonicalFile();
        File info = new File(root, "mod_info.json");
        ModMetadata metadata = ModMetadata.read(info);
        Map<String, Object> document = ModMetadata.Json.parse(ModMetadata.Json.read(info), true);
        List<Issue> issues = new ArrayList<>(); List<Patch> patches = new ArrayList<>();
        // A one-element array, so the anonymous visitor inside walk can set it.
        boolean[] incomplete = { false }; boolean conversionIncomplete = false;

        for (ModMetadata.Dependency d : metadata.dependencies) {
            String label = d.name + "（" + d.id + "）";
            // A Mod that lists itself as a dependency is not checked against itself.
            if (d.id.equals(metadata.id)) continue;
            // A missing dependency is a blocker and skips the enabled and version checks; a null
            // installed map makes every dependency missing.
            if (installed == null || !installed.containsKey(d.id)) { issues.add(new Issue("BLOCKER", "缺少前置：" + label + "，请先导入。", "mod_info.json")); continue; }
            // A disabled dependency is still version-checked below, so it can yield a blocker and
            // a warning.
            if (enabled == null || !enabled.contains(d.id)) issues.add(new Issue("BLOCKER", "前置未启用：" + label + "，请先启用。", "mod_info.json"));
            String have = installed.get(d.id);
            if (!d.version.isEmpty()) {
                // E.g. have "1.2", need "1.10": the second parts give 2 < 10, so c = -1 and the
                // lower-version warning follows; have "beta" gives MIN_VALUE and the
                // cannot-confirm warning.
                int c = compareVersions(have == null ? "" : have, d.version);
                if (c == Integer.MIN_VALUE) issues.add(new Issue("WARNING", "无法确认前置版本：" + label + " 需要 " + d.version + "，已安装 " + have + "。", "mod_info.json"));
                else if (c < 0) issues.add(new Issue("WARNING", "前置版本低于要求：" + label + " 需要 " + d.version + "，已安装 " + have + "。", "mod_info.json"));
            }
        }

        Tree tree = walk(root.toPath(), incomplete, issues);
        int sources = 0;
        for (Path file : tree.sources) {
            interrupted();
            String rel = relative(root.toPath(), file);
            // The count is raised before reading, so the 2,001st source stops the loop unread.
            if (++sources > MAX_SOURCES) { incomplete[0] = true; issues.add(new Issue("WARNING", "Java 源码文件超过 " + MAX_SOURCES + " 个，其余未检查。", "")); break; }
            String text;
            // An unreadable, oversized or non-UTF-8 source is skipped with a warning, and the
            // report becomes incomplete.
            try { text = utf8(file); } catch (IOException x) { incomplete[0] = true; issues.add(new Issue("WARNING", "Java 源码未能检查：" + message(x), rel)); continue; }
            ModJavaSource.Analysis a = ModJavaSource.inspect(text);
            if (a.incomplete) { incomplete[0] = true; issues.add(new Issue("WARNING", "Java 源码检查未完成：" + a.reason, rel)); }
            // Only native-api and desktop risks block enabling; every other risk is a warning.
            for (String risk : a.risks) issues.add(new Issue(risk.equals("native-api") || risk.equals("desktop") ? "BLOCKER" : "WARNING", riskText(risk), rel));
        }

        Object jars = document.get("jars");
        List<String> declared = new ArrayList<>();
        // Backslashes become forward slashes; a non-string entry is a blocker, but the string
        // entries beside it are still checked.
        if (jars instanceof List) { for (Object o : (List<?>) jars) if (o instanceof String) declared.add(((String) o).replace('\\', '/')); else issues.add(new Issue("BLOCKER", "JAR 声明不是文本路径。", "mod_info.json")); }
        else if (jars != null) issues.add(new Issue("BLOCKER", "jars 必须是路径数组。", "mod_info.json"));
        // remaining is one read budget shared by all JARs; patchBytes adds original plus
        // replacement sizes for the ModConversion caps.
        long remaining = MAX_JAR_READ, patchBytes = 0; Set<String> seen = new HashSet<>();
        for (String path : declared) {
            interrupted();
            // A path that fails safeEntry or ends in "/" is rejected before any file access.
            if (!ModJarResourcePaths.safeEntry(path) || path.endsWith("/")) { issues.add(new Issue("BLOCKER", "JAR 路径不安全。", path)); continue; }
            // Duplicates are compared in lowercase, so after "a.jar" a later "A.jar" is skipped,
            // even before its existence check.
            if (!seen.add(path.toLowerCase(Locale.ROOT))) continue;
            File jar = new File(root, path);
            // Existence is tested with the declared spelling exactly as written.
            if (!jar.isFile()) { issues.add(new Issue("BLOCKER", "声明的 JAR 不存在（路径区分大小写）。", path)); continue; }
            // After a cap is hit, later JARs still get the safety and existence checks but are not
            // inspected.
            if (conversionIncomplete) continue;
            // The file length is compared with the budget before opening; e.g. a 300 MiB JAR with
            // the full 256 MiB left stops the plan.
            if (jar.length() > remaining) { conversionIncomplete = true; issues.add(new Issue("WARNING", "JAR 检查达到总读取上限，转换计划未完成。", path)); continue; }
            ModJarResourcePaths.Analysis a;
            try { a = ModJarResourcePaths.inspect(root, jar, tree.resources, tree.lower, remaining); }
            catch (ModJarResourcePaths.ConsumedIOException x) {
                // Cancellation in inspect is rethrown as cancellation; any other failure charges
                // the bytes it consumed.
                interrupted(); if (x.getCause() instanceof InterruptedIOException) throw new InterruptedIOException("兼容检查已取消");
                // A failure that read past the budget counts as reaching the cap, and the budget
                // is zeroed.
                if (x.readBytes > remaining) { conversionIncomplete = true; issues.add(new Issue("WARNING", "JAR 检查达到总读取上限，转换计划未完成。", path)); remaining = 0; continue; }
                remaining -= x.readBytes; incomplete[0] = true; issues.add(new Issue("WARNING", "JAR 资源路径检查未完成：" + message(x), path)); continue;
            }
            remaining -= a.readBytes;
            // Only unfixable findings become issues, located as "jar path!class entry".
            for (ModJarResourcePaths.Finding f : a.findings) if (!f.fixable) issues.add(new Issue("WARNING", "资源路径大小写不符（" + f.original + "）：" + f.reason, path + "!" + f.classEntry));
            if (a.replacement == null) continue;
            // The JAR is read whole again and its hash compared with inspect's, so a file that
            // changed during the scan aborts the scan instead of pairing a replacement with other
            // bytes.
            byte[] original = Files.readAllBytes(jar.toPath());
            if (!ModJarResourcePaths.sha256(original).equals(a.originalSha256)) throw new IOException("检查期间 JAR 已变化，请重新扫描：" + path);
            patchBytes += original.length + a.replacement.length;
            if (patches.size() >= ModConversion.MAX_PATCHES || patchBytes > ModConversion.MAX_TOTAL) { conversionIncomplete = true; issues.add(new Issue("WARNING", "转换计划达到容量上限，此 JAR 的修正未生成。", path)); continue; }
            patches.add(new Patch(path, original, a.replacement, a.reason));
        }
        return new Report(patches, issues, incomplete[0], conversionIncomplete);
    }

    private static final class Tree {
        final List<Path> sources = new ArrayList<>();
        final Set<String> resources = new HashSet<>();
        /**
         * Maps each lowercase path to every exact spelling in visit order, e.g. "a/x.png" to
         * ["A/x.png", "a/X.png"].
         */
        final Map<String, List<String>> lower = new LinkedHashMap<>();
    }

    /** Collects resource paths (exact and by lowercase) and .java sources; links are not followed. */
    private static Tree walk(Path root, boolean[] incomplete, List<Issue> issues) throws IOException {
        Tree tree = new Tree(); int[] count = { 0 };
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException { interrupted(); return limit(); }
            @Override public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                interrupted(); FileVisitResult r = limit(); if (r != FileVisitResult.CONTINUE) return r;
                // Symbolic links and other non-regular entries are not recorded; links are not
                // followed.
                if (!attrs.isRegularFile()) return FileVisitResult.CONTINUE;
                String rel = relative(root, file);
                // The .java suffix matches in any case; sources are also recorded as resources on
                // the next line.
                if (rel.toLowerCase(Locale.ROOT).endsWith(".java")) tree.sources.add(file);
                tree.resources.add(rel); tree.lower.computeIfAbsent(rel.toLowerCase(Locale.ROOT), k -> new ArrayList<>()).add(rel);
                return FileVisitResult.CONTINUE;
            }
            // An unreadable entry warns, and the walk goes on.
            @Override public FileVisitResult visitFileFailed(Path file, IOException x) { incomplete[0] = true; issues.add(new Issue("WARNING", "文件无法读取：" + message(x), relative(root, file))); return FileVisitResult.CONTINUE; }
            private FileVisitResult limit() {
                if (++count[0] <= MAX_FILES) return FileVisitResult.CONTINUE;
                incomplete[0] = true; issues.add(new Issue("WARNING", "Mod 文件超过 " + MAX_FILES + " 个，其余未检查。", "")); return FileVisitResult.TERMINATE;
            }
        });
        return tree;
    }

    /** Compares dotted versions by their leading numbers; MIN_VALUE when either cannot be read. */
    static int compareVersions(String have, String need) {
        // Splits on runs of dots, hyphens, underscores or spaces, e.g. "1.2-beta" gives ["1", "2",
        // "beta"].
        String[] a = have.trim().split("[.\\-_ ]+"), b = need.trim().split("[.\\-_ ]+");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as 0, so "1.2" equals "1.2.0".
            long x = i < a.length ? number(a[i]) : 0, y = i < b.length ? number(b[i]) : 0;
            // The first differing part decides, so "1.2-beta" against "1.3" returns -1 before
            // "beta" is read.
            if (x < 0 || y < 0) return Integer.MIN_VALUE;
            if (x != y) return x < y ? -1 : 1;
        }
        return 0;
    }

    private static long number(String part) {
        // At most 12 leading digits are parsed, so the value fits a long: "10rc" gives 10, "x1"
        // gives -1.
        int end = 0; while (end < part.length() && end < 12 && Character.isDigit(part.charAt(end))) end++;
        return end == 0 ? -1 : Long.parseLong(part.substring(0, end));
    }

    private static String riskText(String risk) {
        switch (risk) {
            case "native-api": return "Java 源码调用本地库（JNI/System.load），移动端无法加载桌面本地库。";
            case "desktop": return "Java 源码使用桌面专用接口（Desktop/Robot/JavaFX），移动端不可用。";
            case "process": return "Java 源码启动外部进程，移动端可能无法执行。";
            case "graphics": return "Java 源码使用较新的 OpenGL 接口，移动端渲染可能不支持。";
            default: return "Java 源码存在移动端兼容风险：" + risk;
        }
    }

    private static String utf8(Path file) throws IOException {
        // The size is checked before anything is read.
        if (Files.size(file) > MAX_SOURCE_BYTES) throw new IOException("源码超过 4 MiB");
        // The strict decoder fails on malformed or unmappable bytes instead of replacing them.
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(Files.readAllBytes(file))).toString(); }
        catch (CharacterCodingException e) { throw new IOException("源码不是有效 UTF-8", e); }
    }

    /**
     * Uses '/' as the separator on every platform, matching the declared JAR paths.
     */
    private static String relative(Path root, Path file) { return root.relativize(file).toString().replace(File.separatorChar, '/'); }
    private static String message(Throwable x) { return x.getMessage() == null ? x.getClass().getSimpleName() : x.getMessage(); }
    /**
     * Reads the interrupt flag without clearing it, so later checks see it too.
     */
    private static void interrupted() throws InterruptedIOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("兼容检查已取消"); }
}
