/*
 * Builds a patch that switches GraphicsLib's top-level enableShaders option in
 * GRAPHICS_OPTIONS.ini from true to false, and merges it into an existing patch plan. combine
 * first checks the incoming plan and holds back any earlier patch for the options file. It then
 * confirms the mod's id and plugin entry from mod_info.json. Only the boolean token is rewritten,
 * so comments and layout in the file survive. disableShaders reparses the result and rejects any
 * edit that changes another value, and the merged list is handed on to
 * GraphicsLibShaderFallback.combine.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** GraphicsLib 总开关兜底。 */
public final class ModGraphicsProfile {
    /**
     * Relative path of the options file, also used as the patch path that marks an earlier patch
     * for the same file.
     */
    private static final String OPTIONS = "GRAPHICS_OPTIONS.ini";

    private ModGraphicsProfile() {}

    public static String description() {
        return "移动端兼容处理会关闭 GraphicsLib 的动态光照、法线光照、泛光、扭曲和后处理等着色器特效，"
            + "保留该 Mod 及其依赖接口；其他 Mod 的自定义画面效果不保证受此开关控制。"
            + "启用此 Mod 时自动应用该处理，会降低画质，可通过还原恢复原配置；只要该 Mod 仍启用，"
            + "下次检查或启动游戏会再次自动兼容。已验证的 GraphicsLib 1.12.1 会同时处理 LunaLib 覆盖，"
            + "避免总开关被重新启用。";
    }

    /**
     * With an empty input, the result holds only the options patch, if one is needed, plus
     * whatever GraphicsLibShaderFallback adds.
     */
    public static List<ModCompatibility.Patch> plan(File modFolder) throws IOException {
        return combine(modFolder, Collections.<ModCompatibility.Patch>emptyList());
    }

    public static List<ModCompatibility.Patch> combine(File modFolder,
                                                       List<ModCompatibility.Patch> patches) throws IOException {
        if (patches == null) throw new IOException("缺少待合并的转换计划");
        List<ModCompatibility.Patch> out = new ArrayList<ModCompatibility.Patch>();
        HashSet<String> paths = new HashSet<String>();
        ModCompatibility.Patch current = null;
        for (ModCompatibility.Patch patch : patches) {
            // Null entries, null paths and duplicate paths abort the merge, so each path ends up
            // with at most one patch.
            if (patch == null || patch.path == null || !paths.add(patch.path))
                throw new IOException("转换计划含重复或无效路径，未合并图形预设");
            if (OPTIONS.equals(patch.path)) current = patch;
            else out.add(patch);
        }

        // Canonical form lets child() compare parents exactly.
        File dir = modFolder.getCanonicalFile();
        Map<String, Object> info = ModMetadata.Json.parse(
            ModMetadata.Json.read(child(dir, "mod_info.json")), true);
        // For any other mod, the input plan comes back as a copy, and the options file is never
        // read.
        if (!"shaderLib".equals(info.get("id"))) return new ArrayList<ModCompatibility.Patch>(patches);
        if (!"org.dark.shaders.ShaderModPlugin".equals(info.get("modPlugin")))
            throw new IOException("GraphicsLib 插件入口与已验证版本不同，未修改图形配置");

        String source = ModMetadata.Json.read(child(dir, OPTIONS));
        byte[] raw = source.getBytes(StandardCharsets.UTF_8);
        // The held patch must have been planned against the exact bytes now on disk; otherwise its
        // replacement would overwrite newer edits.
        if (current != null && !ModJarResourcePaths.sha256(raw).equals(current.sha256))
            throw new IOException("GraphicsLib 配置已在扫描后变化，请重新扫描再应用预设");
        // Edits are chained onto the earlier patch's replacement text, so a single patch carries
        // both changes.
        if (current != null) source = decode(current.replacement);

        String next = disableShaders(source);
        if (next.equals(source)) {
            // Shaders are already off in the text being edited, so any earlier patch is kept
            // unchanged, or no patch is added.
            if (current != null) out.add(current);
        } else {
            String reason = current == null
                ? "移动端图形兼容：关闭 GraphicsLib 着色器特效，保留依赖接口；可还原"
                : current.reason + "；移动端图形兼容：关闭 GraphicsLib 着色器特效，保留依赖接口；可还原";
            // The original is the current disk content and the replacement is the combined text,
            // so one restore undoes both edits.
            out.add(new ModCompatibility.Patch(OPTIONS, raw,
                next.getBytes(StandardCharsets.UTF_8), reason));
        }
        return GraphicsLibShaderFallback.combine(dir, info, out);
    }

    private static String disableShaders(String source) throws IOException {
        Map<String, Object> before = ModMetadata.Json.parse(source, true);
        Object value = before.get("enableShaders");
        if (Boolean.FALSE.equals(value)) return source;
        // A missing key, a string such as "true", or any other non-boolean value is refused rather
        // than guessed.
        if (!Boolean.TRUE.equals(value))
            throw new IOException("GraphicsLib 缺少布尔值 enableShaders，未修改图形配置");
        int[] span = booleanValueSpan(source, "enableShaders");
        if (span == null) throw new IOException("无法准确定位 GraphicsLib 总开关，未修改图形配置");
        String next = source.substring(0, span[0]) + "false" + source.substring(span[1]);
        Map<String, Object> after = ModMetadata.Json.parse(next, true);
        // The old value is put back before comparing, so only enableShaders may differ between the
        // two parsed trees.
        after.put("enableShaders", value);
        if (!ModMetadata.Json.stringify(before).equals(ModMetadata.Json.stringify(after)))
            throw new IOException("图形预设影响了其他配置，已拒绝修改");
        return next;
    }

    private static String decode(byte[] raw) throws IOException {
        // The limit 4 << 20 equals 4,194,304 bytes.
        if (raw == null || raw.length > (4 << 20))
            throw new IOException("待合并的图形配置缺失或过大");
        try {
            // REPORT makes bad byte sequences throw instead of silently becoming replacement
            // characters.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("待合并的图形配置不是有效 UTF-8", e);
        }
    }

    private static File child(File dir, String name) throws IOException {
        File f = new File(dir, name).getCanonicalFile();
        // The canonical file must sit directly in the mod folder, so names that resolve through
        // ".." or links to another place are rejected.
        if (!dir.equals(f.getParentFile()))
            throw new IOException("Mod 配置路径越界：" + name);
        if (!f.isFile())
            throw new IOException("Mod 配置不存在：" + name);
        return f;
    }

    /**
     * Tracks bracket depth and treats each quoted token as a candidate key, returning the [start,
     * end) span of a true value after the matching key at depth 1. For {"enableShaders": true},
     * the key runs from 1 to 16, the colon is at 16, and the method returns {18, 22}.
     */
    private static int[] booleanValueSpan(String s, String key) throws IOException {
        int i = 0;
        int depth = 0;
        while (i < s.length()) {
            i = space(s, i);
            if (i == s.length()) break;
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                depth++;
                i++;
                continue;
            }
            if (c == '}' || c == ']') {
                depth--;
                i++;
                continue;
            }
            if (c != '"' && c != '\'') {
                i++;
                continue;
            }
            int end = i + 1;
            while (end < s.length()) {
                char q = s.charAt(end);
                // A backslash skips the next character, so an escaped quote does not end the
                // string.
                if (q == '\\') end += 2;
                else if (q == c) break;
                else end++;
            }
            if (end == s.length()) throw new IOException("未闭合的图形配置字符串");
            end++;
            // The key is parsed inside a one-entry object, so the parser's own unescaping decides
            // whether it names the key.
            if (depth == 1
                && ModMetadata.Json.parse("{" + s.substring(i, end) + ":false}", true)
                .containsKey(key)) {
                int colon = space(s, end);
                if (colon < s.length() && s.charAt(colon) == ':') {
                    int start = space(s, colon + 1);
                    int tokenEnd = start;
                    // Only letters are read, so the token stops at a comma, whitespace or a
                    // closing brace.
                    while (tokenEnd < s.length() && Character.isLetter(s.charAt(tokenEnd)))
                        tokenEnd++;
                    if ("true".equalsIgnoreCase(s.substring(start, tokenEnd)))
                        return new int[]{start, tokenEnd};
                }
            }
            // Strings are skipped whole, so brackets or quotes inside them never change the depth.
            i = end;
        }
        return null;
    }

    private static int space(String s, int i) throws IOException {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == '\uFEFF') {
                i++;
            } else if (c == '#' || (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '/')) {
                while (i < s.length() && s.charAt(i) != '\r' && s.charAt(i) != '\n') i++;
            } else if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                i += 2;
                i = s.indexOf("*/", i);
                if (i < 0) throw new IOException("未闭合的图形配置注释");
                i += 2;
            } else return i;
        }
        return i;
    }
}
