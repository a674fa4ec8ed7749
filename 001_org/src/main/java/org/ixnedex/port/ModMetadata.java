/*
 * Reads a mod's metadata JSON into typed fields and checks it. Text goes through the nested Json
 * parser in lenient mode, which accepts comments, trailing separators, single quotes and bare
 * tokens. The constructor then pulls out the required strings, turns version objects into dotted
 * text and wraps each dependency entry. The parsed tree and the raw text are kept so that
 * validateGameReadable can strip '#' comments line by line, re-parse with comments disabled and
 * compare both trees through stringify. Json also supplies file reading, writing and serialization
 * to ModRegistry.
 */
package org.ixnedex.port;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Deterministic parser/validator for a useful common subset of Ixnedex mod metadata. */
public final class ModMetadata {
    public final String id;
    public final String name;
    public final String description;
    public final String version;
    public final String gameVersion;
    public final String author;
    /**
     * Unmodifiable, in the order the entries appear in the dependencies array; empty when the key
     * is absent.
     */
    public final List<Dependency> dependencies;
    /**
     * Lenient parse tree, kept only so validateGameReadable can compare it with the stripped
     * re-parse.
     */
    private final Map<String, Object> document;
    /**
     * Raw input text, re-scanned by validateGameReadable.
     */
    private final String original;

    /**
     * Fields are checked in declaration order, so the first failing rule decides the message; for
     * example, a bad id is reported even if name is also missing.
     */
    private ModMetadata(Map<String, Object> document, String original) throws IOException {
        this.id = identifier(requiredString(document, "id"), "mod id");
        this.name = requiredString(document, "name");
        this.description = requiredString(document, "description");
        // An absent or null version becomes the empty string, and the same holds for gameVersion.
        this.version = version(document.get("version"));
        this.gameVersion = version(document.get("gameVersion"));
        this.author = optionalString(document, "author", "");

        List<Dependency> dependencies = new ArrayList<Dependency>();
        // An absent key gives an empty list, but an explicit "dependencies": null fails the List
        // check below.
        if (document.containsKey("dependencies")) {
            Object value = document.get("dependencies");
            if (!(value instanceof List)) {
                throw new IOException("dependencies must be an array");
            }
            for (Object item : (List<?>) value) {
                if (!(item instanceof Map)) {
                    throw new IOException("Each dependency must be an object with an id");
                }
                dependencies.add(new Dependency(object(item)));
            }
        }
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.document = document;
        this.original = original;
    }

    /**
     * The file is decoded as strict UTF-8 and capped at MAX_BYTES before parsing.
     */
    public static ModMetadata read(File file) throws IOException {
        return parse(Json.read(file));
    }

    /** Parses mod_info.json text (comments/trailing commas allowed). */
    public static ModMetadata parse(String text) throws IOException {
        return new ModMetadata(Json.parse(text, true), text);
    }

    /**
     * Verifies that Ixnedex's comment-preprocessed exact parser will receive the same value.
     * The lenient parser accepts # as a comment marker, so text containing # can otherwise
     * pass here yet fail only when the game loads it.
     */
    public void validateGameReadable() throws IOException {
        // Builds a copy of the text with '#' comments and carriage returns removed, keeping every
        // newline so line positions and strings split across lines stay comparable.
        StringBuilder stripped = new StringBuilder(original.length());
        boolean comment = false;
        boolean quoted = false;
        for (int i = 0; i < original.length(); i++) {
            char ch = original.charAt(i);
            // Dropping '\r' turns CRLF into LF, and a lone '\r' disappears entirely.
            if (ch == '\r') {
                continue;
            }
            // A newline resets both flags, so comment and quote state never carry across lines.
            if (ch == '\n') {
                stripped.append(ch);
                comment = false;
                quoted = false;
                continue;
            }
            if (comment) {
                continue;
            }
            // Any double quote flips the in-string flag; a backslash before it is not examined,
            // and single quotes never flip it.
            if (ch == '"') {
                quoted = !quoted;
            }
            // A '#' outside a double-quoted run removes the rest of the line. For example,
            // `"name": "A" # note` becomes `"name": "A" `.
            if (ch == '#' && !quoted) {
                comment = true;
                continue;
            }
            stripped.append(ch);
        }
        Map<String, Object> game;
        try {
            game = Json.parse(stripped.toString(), false);
        } catch (IOException ex) {
            throw new IOException("mod_info.json uses syntax the game cannot read: " + ex.getMessage(), ex);
        }
        // The result is discarded; this only throws if stripping removed or damaged a required
        // field.
        new ModMetadata(game, original); // applies the same required-field rules to the real reader
        // Both trees are insertion-ordered maps serialized by the same escaping rules, so equal
        // strings mean the same keys in the same order with the same values.
        if (!Json.stringify(document).equals(Json.stringify(game))) {
            throw new IOException("The game's # comment preprocessing changes this mod_info.json; keep # out of affected quoted text");
        }
    }

    /**
     * Null gives "", a scalar gives its text and an object gives major[.minor[.patch]]. For
     * example, {"major":"1","minor":"2","patch":"3"} gives "1.2.3" and {"major":2} gives "2". A
     * list reaches scalarString and throws.
     */
    private static String version(Object value) throws IOException {
        if (value == null) {
            return "";
        }
        if (!(value instanceof Map)) {
            return scalarString(value, "version");
        }
        Map<String, Object> version = object(value);
        String major = requiredString(version, "major");
        String minor = optionalString(version, "minor", "");
        String patch = optionalString(version, "patch", "");
        if (patch.length() != 0) {
            return major + "." + minor + "." + patch;
        }
        if (minor.length() != 0) {
            return major + "." + minor;
        }
        return major;
    }

    /**
     * Rejects a value that is blank after trim (all characters at or below 0x20), contains '|' or
     * contains an ISO control character. The value is returned untrimmed, so " mymod" passes with
     * its leading space.
     */
    static String identifier(String value, String label) throws IOException {
        if (value.trim().isEmpty() || value.indexOf('|') >= 0) {
            throw new IOException("Invalid " + label + ": empty or contains | (the native ID separator)");
        }
        for (int i = 0; i < value.length(); i++) {
            if (Character.isISOControl(value.charAt(i))) {
                throw new IOException("Invalid " + label + ": control character");
            }
        }
        return value;
    }

    /**
     * An absent key and an explicit null both report "Missing <key>". Numbers and booleans become
     * text, so "name": 12 yields "12".
     */
    static String requiredString(Map<String, Object> values, String key) throws IOException {
        if (!values.containsKey(key) || values.get(key) == null) {
            throw new IOException("Missing " + key);
        }
        return scalarString(values.get(key), key);
    }

    /**
     * An absent key and an explicit null both give the fallback.
     */
    private static String optionalString(Map<String, Object> values, String key, String fallback) throws IOException {
        return values.get(key) == null ? fallback : scalarString(values.get(key), key);
    }

    /**
     * NumberText keeps the source digits, so a version written as 1.10 stays "1.10" instead of
     * becoming a double.
     */
    private static String scalarString(Object value, String key) throws IOException {
        if (value instanceof String || value instanceof Json.NumberText || value instanceof Boolean) {
            return value.toString();
        }
        throw new IOException(key + " must be text or a scalar value");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> object(Object value) {
        return (Map<String, Object>) value;
    }

    public static final class Dependency {
        public final String id;
        public final String name;
        public final String version;

        private Dependency(Map<String, Object> value) throws IOException {
            id = identifier(requiredString(value, "id"), "dependency id");
            // Name falls back to the dependency id when absent or null.
            name = optionalString(value, "name", id);
            version = version(value.get("version"));
        }
    }

    /** Small JSON/JSONC implementation used for mod_info.json and enabled_mods.json. */
    static final class Json {
        /**
         * Serves as a byte cap in read and as a character-count cap in parse.
         */
        static final int MAX_BYTES = 4 * 1024 * 1024;

        static String read(File file) throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (FileInputStream in = new FileInputStream(file)) {
                byte[] block = new byte[8192];
                int read;
                while ((read = in.read(block)) != -1) {
                    // Written as size > MAX - read so the sum is never computed and cannot
                    // overflow. For example, with 4,190,000 bytes buffered and 8,192 more read,
                    // 4,194,304 - 8,192 = 4,186,112 < 4,190,000, so it throws; a file of exactly 4
                    // MiB is accepted.
                    if (bytes.size() > MAX_BYTES - read) {
                        throw new IOException("JSON file exceeds 4 MiB: " + file.getName());
                    }
                    bytes.write(block, 0, read);
                }
            }
            try {
                // REPORT makes malformed bytes fail instead of becoming U+FFFD. A UTF-8 BOM
                // decodes to U+FEFF, which only the lenient parser skips.
                return StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)
                        .decode(ByteBuffer.wrap(bytes.toByteArray()))
                        .toString();
            } catch (CharacterCodingException ex) {
                throw new IOException("JSON file is not valid UTF-8: " + file.getName(), ex);
            }
        }

        /**
         * Parses one value, skips trailing space and comments, then requires the input to be fully
         * consumed and the root to be an object, in that order.
         */
        static Map<String, Object> parse(String text, boolean lenient) throws IOException {
            if (text == null || text.length() > MAX_BYTES) {
                throw new IOException("JSON text is missing or too large");
            }
            Parser parser = new Parser(text, lenient);
            Object root = parser.value(0);
            parser.space();
            if (parser.pos != text.length()) {
                throw parser.error("Unexpected text after JSON document");
            }
            if (!(root instanceof Map)) {
                throw parser.error("JSON root must be an object");
            }
            return object(root);
        }

        /**
         * Truncates and rewrites the file, then syncs the descriptor so the bytes reach storage
         * before returning.
         */
        static void write(File file, String text) throws IOException {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
                out.getFD().sync();
            }
        }

        /**
         * Produces compact JSON with no whitespace and keys in map iteration order; it serves both
         * file output and tree comparison.
         */
        static String stringify(Object value) {
            StringBuilder out = new StringBuilder();
            append(out, value);
            return out.toString();
        }

        @SuppressWarnings("unchecked")
        private static void append(StringBuilder out, Object value) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                quote(out, (String) value);
            } else if (value instanceof Boolean || value instanceof NumberText) {
                out.append(value);
            } else if (value instanceof List) {
                out.append('[');
                boolean comma = false;
                for (Object item : (List<Object>) value) {
                    if (comma) {
                        out.append(',');
                    }
                    append(out, item);
                    comma = true;
                }
                out.append(']');
            } else {
                out.append('{');
                boolean comma = false;
                for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                    if (comma) {
                        out.append(',');
                    }
                    quote(out, entry.getKey());
                    out.append(':');
                    append(out, entry.getValue());
                    comma = true;
                }
                out.append('}');
            }
        }

        private static void quote(StringBuilder out, String value) {
            out.append('"');
            for (int i = 0; i < value.length(); i++) {
                char ch = value.charAt(i);
                if (ch == '"' || ch == '\\') {
                    out.append('\\').append(ch);
                } else if (ch < 0x20 || ch == '#') {
                    out.append("\\u");
                    String hex = Integer.toHexString(ch);
                    for (int pad = hex.length(); pad < 4; pad++) {
                        out.append('0');
                    }
                    out.append(hex);
                } else {
                    out.append(ch);
                }
            }
            out.append('"');
        }

        /**
         * Holds a number exactly as written; stringify emits it verbatim.
         */
        static final class NumberText {
            final String value;
            NumberText(String value) {
                this.value = value;
            }
            @Override public String toString() {
                return value;
            }
        }

        /**
         * Recursive-descent parser over one string. pos is the shared cursor every method
         * advances, and nodes counts all values parsed across the document.
         */
        private static final class Parser {
            final String input;
            final boolean lenient;
            int pos;
            int nodes;

            Parser(String input, boolean lenient) {
                this.input = input;
                this.lenient = lenient;
                // A leading BOM is skipped only in lenient mode.
                if (lenient && input.startsWith("\uFEFF")) {
                    pos = 1;
                }
            }

            /**
             * The reported position is the zero-based character index of the cursor.
             */
            IOException error(String message) {
                return new IOException(message + " at character " + pos);
            }

            void space() throws IOException {
                while (pos < input.length()) {
                    char ch = input.charAt(pos);
                    if (ch <= 0x20) {
                        pos++;
                    } else if (lenient && ch == '#') {
                        lineComment();
                    } else if (lenient && ch == '/' && pos + 1 < input.length()) {
                        char next = input.charAt(pos + 1);
                        if (next == '/') {
                            lineComment();
                        } else if (next == '*') {
                            int end = input.indexOf("*/", pos + 2);
                            if (end < 0) {
                                throw error("Unclosed block comment");
                            }
                            pos = end + 2;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                }
            }

            /**
             * Stops at a line break without consuming it; the calling space() loop then skips it
             * as whitespace.
             */
            void lineComment() {
                while (pos < input.length() && input.charAt(pos) != '\n' && input.charAt(pos) != '\r') {
                    pos++;
                }
            }

            char take() throws IOException {
                if (pos == input.length()) {
                    throw error("Unexpected end of JSON");
                }
                return input.charAt(pos++);
            }

            Object value(int depth) throws IOException {
                // Depth rises by one per enclosing object or array and nodes by one per value,
                // which caps both recursion and total work.
                if (depth > 64 || ++nodes > 100000) {
                    throw error("JSON structure is too large or deeply nested");
                }
                space();
                char ch = take();
                if (ch == '{') {
                    return map(depth + 1);
                }
                if (ch == '[') {
                    return list(depth + 1);
                }
                // Single-quoted strings are accepted whether or not lenient is set.
                if (ch == '"' || ch == '\'') {
                    return string(ch);
                }
                // Steps back so the first character becomes part of the bare token.
                pos--;
                int start = pos;
                while (pos < input.length()) {
                    char part = input.charAt(pos);
                    // A bare token runs until a control character or one of these structural or
                    // comment characters. Spaces inside are kept and the ends trimmed, so `hello
                    // world` becomes the single string "hello world".
                    if (part < 0x20 || ",:]}/\\\"[{;=#".indexOf(part) >= 0) {
                        break;
                    }
                    pos++;
                }
                String token = input.substring(start, pos).trim();
                if (token.isEmpty()) {
                    throw error("Expected JSON value");
                }
                // Matching ignores case, so TRUE or Null parse as literals.
                if (token.equalsIgnoreCase("null")) {
                    return null;
                }
                if (token.equalsIgnoreCase("true")) {
                    return Boolean.TRUE;
                }
                if (token.equalsIgnoreCase("false")) {
                    return Boolean.FALSE;
                }
                // Only strict JSON number syntax becomes NumberText: 1.5 and -2e3 do, while 01, +1
                // and .5 stay plain strings.
                if (token.matches("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?(?:[eE][+-]?[0-9]+)?")) {
                    return new NumberText(token);
                }
                // Any other unquoted text becomes a String, e.g. `id: mymod` gives "mymod".
                return token;
            }

            /**
             * Keys may be any scalar, including bare tokens and numbers, and are stored by their
             * toString text.
             */
            Map<String, Object> map(int depth) throws IOException {
                Map<String, Object> out = new LinkedHashMap<String, Object>();
                space();
                if (pos < input.length() && input.charAt(pos) == '}') {
                    pos++;
                    return out;
                }
                while (true) {
                    Object key = value(depth);
                    if (key == null || key instanceof Map || key instanceof List) {
                        throw error("Invalid object key");
                    }
                    space();
                    char delimiter = take();
                    // Accepts '=' and '=>' as key delimiters alongside ':'.
                    if (delimiter == '=') {
                        if (pos < input.length() && input.charAt(pos) == '>') {
                            pos++;
                        }
                    } else if (delimiter != ':') {
                        throw error("Expected : after object key");
                    }
                    String name = key.toString();
                    // A repeated key is an error rather than last-wins. Comparison is on text, so
                    // the key 1 and the key "1" collide.
                    if (out.containsKey(name)) {
                        throw error("Duplicate object key: " + name);
                    }
                    out.put(name, value(depth));
                    space();
                    char end = take();
                    if (end == '}') {
                        return out;
                    }
                    // ';' is accepted as a member separator like ','.
                    if (end != ',' && end != ';') {
                        throw error("Expected comma or } in object");
                    }
                    // A separator directly before '}' is allowed, giving trailing-comma support in
                    // both modes.
                    space();
                    if (pos < input.length() && input.charAt(pos) == '}') {
                        pos++;
                        return out;
                    }
                }
            }

            List<Object> list(int depth) throws IOException {
                List<Object> out = new ArrayList<Object>();
                space();
                if (pos < input.length() && input.charAt(pos) == ']') {
                    pos++;
                    return out;
                }
                while (true) {
                    space();
                    // A comma where a value is expected adds null without consuming it and counts
                    // as a node. For example, [1,,2] parses as [1, null, 2] and [,1] as [null, 1].
                    if (pos < input.length() && input.charAt(pos) == ',') {
                        if (++nodes > 100000) {
                            throw error("JSON structure is too large or deeply nested");
                        }
                        out.add(null);
                    } else {
                        out.add(value(depth));
                    }
                    space();
                    char end = take();
                    if (end == ']') {
                        return out;
                    }
                    if (end != ',' && end != ';') {
                        throw error("Expected comma or ] in array");
                    }
                    // A trailing separator is allowed, so [1,2,] gives [1,2].
                    space();
                    if (pos < input.length() && input.charAt(pos) == ']') {
                        pos++;
                        return out;
                    }
                }
            }

            /**
             * The string closes only on the quote character that opened it; the other quote kind
             * is literal inside.
             */
            String string(char quote) throws IOException {
                StringBuilder out = new StringBuilder();
                while (pos < input.length()) {
                    char ch = take();
                    if (ch == quote) {
                        return out.toString();
                    }
                    // Raw CR and LF are rejected, while other raw control characters such as tab
                    // are kept.
                    if (ch == '\n' || ch == '\r') {
                        throw error("Unescaped newline in string");
                    }
                    if (ch == '\\') {
                        ch = take();
                        switch (ch) {
                            case '"':
                            case '\'':
                            case '\\':
                            case '/':
                                break;
                            case 'b':
                                ch = '\b';
                                break;
                            case 'f':
                                ch = '\f';
                                break;
                            case 'n':
                                ch = '\n';
                                break;
                            case 'r':
                                ch = '\r';
                                break;
                            case 't':
                                ch = '\t';
                                break;
                            // Exactly four hex digits are required; a surrogate pair arrives as
                            // two escapes, each appended as its own char.
                            case 'u': {
                                int value = 0;
                                for (int i = 0; i < 4; i++) {
                                    int digit = Character.digit(take(), 16);
                                    if (digit < 0) {
                                        throw error("Invalid Unicode escape");
                                    }
                                    value = (value << 4) | digit;
                                }
                                ch = (char) value;
                                break;
                            }
                            default:
                                throw error("Invalid string escape");
                        }
                    }
                    out.append(ch);
                }
                // Reached when input ends before the closing quote. A trailing lone backslash
                // instead fails inside take() with "Unexpected end of JSON".
                throw error("Unclosed string");
            }
        }
    }
}
