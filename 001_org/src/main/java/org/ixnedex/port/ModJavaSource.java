/*
 * Scans Java source text for signs that it uses native libraries, process launching, desktop
 * control or newer OpenGL classes, and reports which of the four risk labels apply plus any issues
 * that left the scan incomplete. inspect rejects null, oversized or Unicode-escaped input, then
 * tokenize turns the text into a flat token list without whitespace or comments, with each literal
 * replaced by one placeholder. A first token pass reads imports and declared type names, a second
 * checks dotted names, star-imported simple names and System, Runtime and ProcessBuilder usage,
 * and a third checks names declared after Runtime. Both sets keep insertion order and end up
 * frozen in an Analysis.
 */
package org.ixnedex.port;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A conservative token scanner for Java source. It intentionally ignores
 * comments and string/text-block literals whose contents should
 * not be treated as API usage.
 */
public final class ModJavaSource {
    /**
     * 1,048,576 characters; longer input is rejected before any tokenizing.
     */
    private static final int MAX_CHARS = 1_048_576;
    /**
     * The tokenizer checks this before each new token, so at most this many tokens are kept and
     * the later passes work on the truncated list.
     */
    private static final int MAX_TOKENS = 250_000;

    public static final class Analysis {
        public final Set<String> risks;
        public final boolean incomplete;
        public final String reason;

        /**
         * incomplete is true whenever any issue was added, including tokenizer issues raised while
         * risks were still collected, so risks may be partial.
         */
        private Analysis(Set<String> risks, Set<String> issues) {
            this.risks = Collections.unmodifiableSet(new LinkedHashSet<>(risks));
            this.incomplete = !issues.isEmpty();
            StringBuilder reasonBuilder = new StringBuilder();
            for (String issue : issues) {
                // The separator goes only between entries, so one issue gives a reason without
                // separator and no issues give an empty reason.
                if (reasonBuilder.length() > 0) reasonBuilder.append("；");
                reasonBuilder.append(issue);
            }
            this.reason = reasonBuilder.toString();
        }
    }

    private ModJavaSource() {}

    public static Analysis inspect(String source) {
        Set<String> risks = new LinkedHashSet<>();
        Set<String> issues = new LinkedHashSet<>();
        if (source == null) {
            issues.add("Java 源码为空");
            return new Analysis(risks, issues);
        }
        if (source.length() > MAX_CHARS) {
            issues.add("Java 源码超过词法检查上限");
            return new Analysis(risks, issues);
        }
        // JLS Unicode escapes can be processed before comments/lexical parsing, such as
        // u002f in code. This scanner does not run the full JLS preprocessing phase, so
        // malicious Unicode escapes cannot be distinguished reliably.
        for (int i = 0; i + 1 < source.length(); i++) {
            // Any backslash directly before a u stops the scan, even inside comments or strings,
            // and even an escaped backslash in a literal such as a path followed by u.
            if (source.charAt(i) == '\\' && source.charAt(i + 1) == 'u') {
                issues.add("Java Unicode 转义可能改变分词；未完成该文件的词法检查");
                return new Analysis(risks, issues);
            }
        }

        // Tokenizer issues do not stop the scan; the passes below run on whatever tokens were
        // produced.
        List<String> tokens = tokenize(source, issues);
        Map<String, String> simpleImports = new HashMap<>();
        Set<String> localTypes = new HashSet<>();
        boolean desktopStar = false, glStar = false, systemStar = false,
                runtimeStar = false, jniStar = false;

        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            // The word after a type keyword is recorded as a same-file type, which later makes a
            // same-named java.lang or java.awt class count as shadowed.
            if ((token.equals("class") || token.equals("interface")
                    || token.equals("enum") || token.equals("record")) && i + 1 < tokens.size()) {
                localTypes.add(tokens.get(i + 1));
            }
            if (!token.equals("import")) continue;

            int cursor = i + 1;
            boolean staticImport = eq(tokens, cursor, "static");
            if (staticImport) cursor++;
            StringBuilder imported = new StringBuilder();
            // Tokens are joined with no separator, so an import written with spaces, such as java
            // . awt . *, still becomes java.awt.*.
            while (cursor < tokens.size() && !eq(tokens, cursor, ";")) {
                imported.append(tokens.get(cursor));
                cursor++;
            }
            // No semicolon before the end; the break leaves the whole first pass, so type
            // declarations after this point are not recorded.
            if (cursor == tokens.size()) {
                issues.add("Java import 声明未结束");
                break;
            }

            String name = imported.toString();
            if (name.equals("java.awt.*")) desktopStar = true;
            if (name.equals("org.lwjgl.opengl.*")) glStar = true;
            if (name.equals("org.lwjgl.system.*")) jniStar = true;
            // Remembered so that later bare load( and loadLibrary( calls without a receiver count.
            if (staticImport && name.equals("java.lang.System.*")) { risks.add("native-api"); systemStar = true; }
            if (staticImport && (name.equals("java.lang.System.load")
                    || name.equals("java.lang.System.loadLibrary"))) risks.add("native-api");
            if (staticImport && (name.equals("java.lang.Runtime.getRuntime")
                    || name.equals("java.lang.Runtime.*"))) runtimeStar = true;
            // Single-name imports map the simple name to the full name; importing another
            // package's Runtime, for example, maps Runtime to that name and makes Runtime shadowed
            // later.
            if (!name.endsWith(".*")) {
                int dot = name.lastIndexOf('.');
                if (dot >= 0) simpleImports.put(name.substring(dot + 1), name);
            }
            qualified(name, risks);
        }

        Set<String> runtimeReceivers = new HashSet<>();
        for (int i = 0; i < tokens.size(); i++) {
            String token = tokens.get(i);
            if (token.equals("native")) risks.add("native-api");
            // Statically imported load/loadLibrary called without a receiver.
            if (systemStar && (token.equals("load") || token.equals("loadLibrary"))
                    && eq(tokens, i + 1, "(") && !eq(tokens, i - 1, ".")) risks.add("native-api");
            // Bare getRuntime comes from a static import; in getRuntime ( ) . exec the member sits
            // at i + 4, and after :: at i + 5.
            if (runtimeStar && token.equals("getRuntime") && !eq(tokens, i - 1, ".")) {
                if (matches(tokens, i + 1, "(", ")", ".")) runtimeCall(tokens, i + 4, risks, false);
                if (matches(tokens, i + 1, "(", ")", ":", ":")) runtimeCall(tokens, i + 5, risks, true);
            }
            // qualifiedAt only starts at a token not preceded by a dot, so each dotted chain is
            // checked once, from its head.
            String qualified = qualifiedAt(tokens, i);
            if (qualified != null) qualified(qualified, risks);
            if (desktopStar && (token.equals("Desktop") || token.equals("Robot"))
                    && !shadowed(token, "java.awt." + token, simpleImports, localTypes)) risks.add("desktop");
            if (glStar && advancedGl(token)
                    && !shadowed(token, "org.lwjgl.opengl." + token, simpleImports, localTypes)) risks.add("graphics");
            if (jniStar && token.equals("JNI")
                    && !shadowed(token, "org.lwjgl.system.JNI", simpleImports, localTypes))
                risks.add("native-api");

            // Reject shadowed System/Runtime declarations before their members when imported or same-file.
            boolean runtimeClass = token.equals("Runtime")
                    && (!shadowed(token, "java.lang.Runtime", simpleImports, localTypes)
                    || prefix(tokens, i, "java", "lang"));
            // An explicit java.lang prefix counts even when the simple name is shadowed.
            boolean systemClass = token.equals("System")
                    && (!shadowed(token, "java.lang.System", simpleImports, localTypes)
                    || prefix(tokens, i, "java", "lang"));
            // memberOfOtherPackage skips a ProcessBuilder reached through another qualifier, such
            // as other.ProcessBuilder.
            if ((token.equals("ProcessBuilder")
                    && (!shadowed(token, "java.lang.ProcessBuilder", simpleImports, localTypes)
                    || prefix(tokens, i, "java", "lang")))
                    && !memberOfOtherPackage(tokens, i, "java", "lang"))
                risks.add("process");
            if (systemClass && !memberOfOtherPackage(tokens, i, "java", "lang")) {
                // && binds tighter than ||, so this matches System . name ( or System : : name;
                // the member is at i + 2 or i + 3.
                if (eq(tokens, i + 1, ".") && eq(tokens, i + 3, "(")
                        || matches(tokens, i + 1, ":", ":")) {
                    int nameIndex = matches(tokens, i + 1, ":", ":") ? i + 3 : i + 2;
                    // An empty string stands in when the member index runs past the end.
                    String member = nameIndex < tokens.size() ? tokens.get(nameIndex) : "";
                    if (member.equals("load") || member.equals("loadLibrary"))
                        risks.add("native-api");
                }
            }
            if (runtimeClass && !memberOfOtherPackage(tokens, i, "java", "lang")) {
                // Any identifier right after Runtime becomes a receiver, as in Runtime rt, but so
                // does a method name in a declaration like Runtime make().
                if (i + 1 < tokens.size() && identifier(tokens.get(i + 1)))
                    runtimeReceivers.add(tokens.get(i + 1));
                // In Runtime . getRuntime ( ) . exec the member is at i + 6; with :: instead of
                // the final dot it is at i + 7.
                if (matches(tokens, i + 1, ".", "getRuntime", "(", ")", "."))
                    runtimeCall(tokens, i + 6, risks, false);
                if (matches(tokens, i + 1, ".", "getRuntime", "(", ")", ":", ":"))
                    runtimeCall(tokens, i + 7, risks, true);
                // Method references directly on the Runtime class, such as Runtime::exec.
                if (matches(tokens, i + 1, ":", ":"))
                    runtimeCall(tokens, i + 3, risks, true);
            }
        }
        // A separate pass is needed because receivers are collected over the whole file, so uses
        // before the declaration are caught too.
        for (int i = 0; i < tokens.size(); i++) {
            // Names declared right after the Runtime type can receive risky Runtime methods.
            if (runtimeReceivers.contains(tokens.get(i))) {
                if (eq(tokens, i + 1, ".")) runtimeCall(tokens, i + 2, risks, false);
                // Method references on such a name.
                if (matches(tokens, i + 1, ":", ":"))
                    runtimeCall(tokens, i + 3, risks, true);
            }
        }
        return new Analysis(risks, issues);
    }

    /**
     * Without a method reference the member must be followed by an opening parenthesis; a
     * reference counts with no parenthesis.
     */
    private static void runtimeCall(List<String> tokens, int member,
                                    Set<String> risks, boolean directReference) {
        // eq already tolerates a too-large index, but get would throw, so the size check must hold
        // before the lookup.
        if ((!directReference && !eq(tokens, member + 1, "(")) || member >= tokens.size()) return;
        String name = tokens.get(member);
        if (name.equals("load") || name.equals("loadLibrary")) risks.add("native-api");
        if (name.equals("exec")) risks.add("process");
    }

    /**
     * True for other.System but false for java.lang.System and for a bare System.
     */
    private static boolean memberOfOtherPackage(List<String> tokens, int i, String top, String second) {
        return eq(tokens, i - 1, ".") && !prefix(tokens, i, top, second);
    }

    /**
     * Requires tokens java . lang . directly before i and no further dot before them, so
     * x.java.lang.System does not count.
     */
    private static boolean prefix(List<String> tokens, int i, String top, String second) {
        return matches(tokens, i - 4, top, ".", second, ".") && !eq(tokens, i - 5, ".");
    }

    /**
     * A same-file type always shadows; an import shadows only when it maps the simple name to a
     * class other than fqcn.
     */
    private static boolean shadowed(String simple, String fqcn, Map<String, String> imports,
                                    Set<String> localTypes) {
        return localTypes.contains(simple) || imports.containsKey(simple)
                && !fqcn.equals(imports.get(simple));
    }

    private static void qualified(String name, Set<String> risks) {
        if (name.startsWith("com.sun.jna.") || name.startsWith("jnr.ffi.")
                || name.equals("org.lwjgl.system.JNI") || name.startsWith("org.lwjgl.system.JNI."))
            risks.add("native-api");
        if (name.startsWith("javafx.") || classReference(name, "java.awt.Desktop")
                || classReference(name, "java.awt.Robot")) risks.add("desktop");
        if (classReference(name, "java.lang.ProcessBuilder")) risks.add("process");
        if (name.startsWith("org.lwjgl.opengl.")) {
            String member = name.substring("org.lwjgl.opengl.".length());
            int dot = member.indexOf('.');
            // For org.lwjgl.opengl.GL30.glFoo the first segment GL30 is checked and counts as
            // graphics.
            if (advancedGl(dot >= 0 ? member.substring(0, dot) : member)) risks.add("graphics");
        }
    }

    /**
     * Requiring an exact match or a following dot keeps a name like java.awt.DesktopX from
     * matching.
     */
    private static boolean classReference(String name, String base) {
        return name.equals(base) || name.startsWith(base + ".");
    }

    /**
     * ARB or EXT need more than three characters; GL needs two digits with the first 2 to 9, so
     * GL11 is false while GL20 and GL45 are true.
     */
    private static boolean advancedGl(String identifier) {
        return identifier.startsWith("ARB") || identifier.startsWith("EXT")
                ? identifier.length() > 3
                : identifier.startsWith("GL")
                && identifier.length() >= 4
                && identifier.charAt(2) >= '2' && identifier.charAt(2) <= '9'
                && identifier.charAt(3) >= '0' && identifier.charAt(3) <= '9';
    }

    /**
     * Returns null for a lone identifier; a trailing * is accepted so that star forms are built as
     * well.
     */
    private static String qualifiedAt(List<String> tokens, int start) {
        if (eq(tokens, start - 1, ".") || !identifier(tokens.get(start))) return null;
        StringBuilder name = new StringBuilder(tokens.get(start));
        int cursor = start;
        while (eq(tokens, cursor + 1, ".") && cursor + 2 < tokens.size()
                && (identifier(tokens.get(cursor + 2)) || eq(tokens, cursor + 2, "*"))) {
            name.append('.').append(tokens.get(cursor + 2));
            cursor += 2;
        }
        return cursor == start ? null : name.toString();
    }

    private static boolean identifier(String token) {
        // The literal placeholder starts with < and is never an identifier, while keywords pass
        // this test.
        return !token.isEmpty() && Character.isJavaIdentifierStart(token.codePointAt(0));
    }

    /**
     * Out-of-range indexes, negative ones included, give false, so callers can probe neighbouring
     * tokens without bounds checks.
     */
    private static boolean eq(List<String> tokens, int index, String value) {
        return index >= 0 && index < tokens.size() && tokens.get(index).equals(value);
    }

    private static boolean matches(List<String> tokens, int start, String... values) {
        for (int i = 0; i < values.length; i++) {
            if (!eq(tokens, start + i, values[i])) return false;
        }
        return true;
    }

    private static List<String> tokenize(String source, Set<String> issues) {
        List<String> tokens = new ArrayList<>();
        int i = 0, length = source.length();
        while (i < length) {
            if (tokens.size() >= MAX_TOKENS) {
                issues.add("Java 词法标记数量超过上限");
                break;
            }
            char current = source.charAt(i);
            // A byte order mark is skipped like whitespace.
            if (Character.isWhitespace(current) || current == '\uFEFF') {
                i++;
            } else if (current == '/' && i + 1 < length && source.charAt(i + 1) == '/') {
                i += 2;
                while (i < length && source.charAt(i) != '\n' && source.charAt(i) != '\r') i++;
            } else if (current == '/' && i + 1 < length && source.charAt(i + 1) == '*') {
                // An unterminated block comment stops tokenizing, leaving only the tokens before
                // it.
                int end = source.indexOf("*/", i + 2);
                if (end < 0) {
                    issues.add("Java 块注释未结束");
                    break;
                }
                i = end + 2;
            } else if (current == '"' || current == '\'') {
                boolean textBlock = current == '"'
                        && i + 2 < length && source.charAt(i + 1) == '"' && source.charAt(i + 2) == '"';
                if (textBlock) {
                    int cursor = i + 3;
                    // After the opening triple quote only spaces, tabs or form feeds may come
                    // before a line break; otherwise an issue is added but the text block is still
                    // skipped.
                    while (cursor < length && (source.charAt(cursor) == ' ' || source.charAt(cursor) == '\t'
                            || source.charAt(cursor) == '\f')) cursor++;
                    if (cursor == length || source.charAt(cursor) != '\r' && source.charAt(cursor) != '\n')
                        issues.add("Java 文本块起始格式无法确认");
                }
                i += textBlock ? 3 : 1;
                boolean closed = false;
                while (i < length) {
                    if (source.charAt(i) == '\\') {
                        // A backslash skips the next character; the min keeps i from passing the
                        // end when the text ends in a backslash.
                        i += Math.min(2, length - i);
                    } else if (textBlock && source.charAt(i) == '"'
                            && i + 2 < length && source.charAt(i + 1) == '"' && source.charAt(i + 2) == '"') {
                        i += 3;
                        closed = true;
                        break;
                    } else if (!textBlock && source.charAt(i) == current) {
                        i++;
                        closed = true;
                        break;
                    } else if (!textBlock && (source.charAt(i) == '\n' || source.charAt(i) == '\r')) {
                        // A plain string or char literal ends unclosed at a line break instead of
                        // running on.
                        break;
                    } else {
                        i++;
                    }
                }
                if (!closed) issues.add("Java 字符串、字符或文本块未结束");
                // Every literal, closed or not, becomes the same placeholder, so its text is never
                // matched as a name.
                tokens.add("<literal>");
            } else if (Character.isJavaIdentifierStart(source.codePointAt(i))) {
                int start = i;
                // Identifiers advance by code point, so supplementary characters take two chars.
                i += Character.charCount(source.codePointAt(i));
                while (i < length && Character.isJavaIdentifierPart(source.codePointAt(i)))
                    i += Character.charCount(source.codePointAt(i));
                tokens.add(source.substring(start, i));
            } else {
                // Every other character is its own token, so :: becomes two colon tokens and a
                // number like 123 becomes three tokens.
                tokens.add(String.valueOf(current));
                i++;
            }
        }
        return tokens;
    }
}
