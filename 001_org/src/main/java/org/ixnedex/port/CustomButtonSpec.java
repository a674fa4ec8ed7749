/*
 * Describes one user-made button: an id, a key from the fixed KEYS table plus a modifier bitmask,
 * a label, a size, an opacity, a fractional position and a scene filter. The constructor rejects
 * bad ids, keys and scenes, clamps the rest, and drops a modifier bit that repeats the key itself.
 * keyCodes and chordName expand the bitmask in the same Ctrl, Shift, Alt order. encode and decode
 * round-trip a button list through Properties text, and bounds maps a button to a square inside a
 * stage rectangle.
 */
package org.ixnedex.port;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

/**
 * A user-defined on-screen key button. Positions are fractions of the content
 * rectangle, so a resize cannot move a button off-screen.
 */
public final class CustomButtonSpec {
    public static final int MAX_BUTTONS = 32;
    public static final int MIN_SIZE = 32;
    public static final int MAX_SIZE = 160;
    public static final int MAX_LABEL = 16;
    public static final String PREFERENCE = "customButtons.layout.v1";

    public static final class Key {
        public final int code;
        public final String label;
        private Key(int code, String label) { this.code = code; this.label = label; }
        /**
         * Anything that prints a Key as text shows its label.
         */
        @Override public String toString() { return label; }
    }

    /**
     * Every key a button may use; supports and keyName scan it linearly. Letters, digits and
     * punctuation use their char values as codes, F1 to F12 use 290 to 301, and three negative
     * codes come last.
     */
    public static final List<Key> KEYS;
    static {
        ArrayList<Key> values = new ArrayList<>();
        for (char letter = 'A'; letter <= 'Z'; letter++) values.add(new Key(letter, String.valueOf(letter)));
        for (char digit = '0'; digit <= '9'; digit++) values.add(new Key(digit, String.valueOf(digit)));
        for (int number = 1; number <= 12; number++) values.add(new Key(289 + number, "F" + number));
        // Parallel by index to names, so both arrays must keep the same length and order.
        int[] special = {256, 258, 32, 257, 259, 260, 261, 268, 269, 266, 267,
                263, 265, 264, 262, 340, 341, 342};
        String[] names = {"ESC", "Tab", "空格", "Enter", "退格", "Insert", "Delete",
                "Home", "End", "Page Up", "Page Down", "←", "↑", "↓", "→",
                "Shift", "Ctrl", "Alt"};
        for (int index = 0; index < special.length; index++) values.add(new Key(special[index], names[index]));
        for (char punctuation : new char[]{'`', '-', '=', '[', ']', '\\', ';', '\'', ',', '.', '/'}) {
            values.add(new Key(punctuation, String.valueOf(punctuation)));
        }
        values.add(new Key(-1, "鼠标左键"));
        values.add(new Key(-2, "鼠标右键"));
        values.add(new Key(-3, "鼠标中键"));
        KEYS = Collections.unmodifiableList(values);
    }

    public final String id;
    public final String label;
    public final int key;
    /**
     * Bit 1 adds code 340, bit 2 adds 341 and bit 4 adds 342, the entries KEYS labels Shift, Ctrl
     * and Alt.
     */
    public final int modifiers;
    public final int size;
    public final int opacity;
    public final float x;
    public final float y;
    public final boolean toggle;
    public final boolean always;
    /**
     * An empty scene matches every active scene in shown.
     */
    public final String scene;

    public CustomButtonSpec(String id, String label, int key, int size, int opacity,
                            float x, float y, boolean toggle) {
        this(id, label, key, 0, size, opacity, x, y, toggle);
    }

    public CustomButtonSpec(String id, String label, int key, int modifiers, int size, int opacity,
                            float x, float y, boolean toggle) {
        this(id, label, key, modifiers, size, opacity, x, y, toggle, false, "");
    }

    public CustomButtonSpec(String id, String label, int key, int modifiers, int size, int opacity,
                            float x, float y, boolean toggle, boolean always, String scene) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}") || !supports(key)) {
            throw new IllegalArgumentException("Invalid button identity/key");
        }
        // Only the three modifier bits, 0..7, are allowed.
        if (modifiers < 0 || modifiers > 7) throw new IllegalArgumentException("Invalid modifiers");
        this.id = id;
        this.key = key;
        // A key that is itself a modifier loses its own bit, so keyCodes never lists it twice; key
        // 341 with modifiers 3 keeps only bit 1, giving codes {340, 341}.
        int own = key == 340 ? 1 : key == 341 ? 2 : key == 342 ? 4 : 0;
        this.modifiers = modifiers & ~own;
        // Runs after key and modifiers are set because chordName reads them for the fallback
        // label.
        this.label = cleanLabel(label, chordName());
        this.size = Math.max(MIN_SIZE, Math.min(MAX_SIZE, size));
        this.opacity = Math.max(0, Math.min(100, opacity));
        this.x = fraction(x);
        this.y = fraction(y);
        this.toggle = toggle;
        this.always = always;
        // Upper-case letters and underscores, up to 24; null throws. The check runs after the
        // other fields are set but still prevents construction.
        if (scene == null || !scene.matches("[A-Z_]{0,24}")) {
            throw new IllegalArgumentException("Invalid button scene");
        }
        this.scene = scene;
    }

    public CustomButtonSpec move(float x, float y) {
        return new CustomButtonSpec(id, label, key, modifiers, size, opacity, x, y, toggle,
                always, scene);
    }

    /**
     * Unlike ControlLayoutSpec.shown, compact mode hides every button not marked always, and there
     * is no blocking or hidden input.
     */
    public boolean shown(boolean available, boolean transientHidden, boolean compact, String active) {
        return available && !transientHidden
                && (always || !compact && (scene.isEmpty() || scene.equals(active)));
    }

    /**
     * NaN and infinities become the centre, 0.5; other values are clamped, so 1.7 becomes 1 and
     * -0.2 becomes 0.
     */
    public static float fraction(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return .5f;
        return Math.max(0f, Math.min(1f, value));
    }

    private static String cleanLabel(String raw, String fallback) {
        String cleaned = raw == null ? "" : raw.replaceAll("[\\p{Cntrl}]", "").trim();
        if (cleaned.isEmpty()) cleaned = fallback;
        // Truncation counts code points rather than chars, so a surrogate pair is never split; the
        // fallback label is truncated too.
        int end = cleaned.offsetByCodePoints(0, Math.min(MAX_LABEL,
                cleaned.codePointCount(0, cleaned.length())));
        return cleaned.substring(0, end);
    }

    public static boolean supports(int code) {
        for (Key supported : KEYS) {
            if (supported.code == code) return true;
        }
        return false;
    }

    public static String keyName(int code) {
        for (Key supported : KEYS) {
            if (supported.code == code) return supported.label;
        }
        return "?";
    }

    public static boolean modifier(int code) {
        return code == 340 || code == 341 || code == 342;
    }

    /**
     * Names modifiers in the order keyCodes presses them: modifiers 3 with key 'S' gives
     * "Ctrl+Shift+S". A code missing from KEYS shows as "?".
     */
    public String chordName() {
        return ((modifiers & 2) != 0 ? "Ctrl+" : "")
                + ((modifiers & 1) != 0 ? "Shift+" : "")
                + ((modifiers & 4) != 0 ? "Alt+" : "")
                + keyName(key);
    }

    /**
     * Modifier codes come first and the main key last, so CustomButtonInput presses modifiers
     * before the key and, releasing in reverse, lets them go after it.
     */
    public int[] keyCodes() {
        int[] codes = new int[Integer.bitCount(modifiers) + 1];
        int count = 0;
        if ((modifiers & 2) != 0) codes[count++] = 341;
        if ((modifiers & 1) != 0) codes[count++] = 340;
        if ((modifiers & 4) != 0) codes[count++] = 342;
        codes[count] = key;
        return codes;
    }

    /**
     * Rejects more than 32 buttons and any repeated id; entries go under b.N. in list order.
     */
    public static String encode(List<CustomButtonSpec> buttons) {
        if (buttons.size() > MAX_BUTTONS) throw new IllegalArgumentException("Too many buttons");
        Properties store = new Properties();
        store.setProperty("version", "1");
        store.setProperty("count", Integer.toString(buttons.size()));
        HashSet<String> ids = new HashSet<>();
        for (int index = 0; index < buttons.size(); index++) {
            CustomButtonSpec button = buttons.get(index);
            if (!ids.add(button.id)) throw new IllegalArgumentException("Duplicate button");
            String p = "b." + index + ".";
            store.setProperty(p + "id", button.id);
            store.setProperty(p + "label", button.label);
            store.setProperty(p + "key", Integer.toString(button.key));
            store.setProperty(p + "modifiers", Integer.toString(button.modifiers));
            store.setProperty(p + "size", Integer.toString(button.size));
            store.setProperty(p + "opacity", Integer.toString(button.opacity));
            store.setProperty(p + "x", Float.toString(button.x));
            store.setProperty(p + "y", Float.toString(button.y));
            store.setProperty(p + "toggle", Boolean.toString(button.toggle));
            store.setProperty(p + "always", Boolean.toString(button.always));
            store.setProperty(p + "scene", button.scene);
        }
        try {
            StringWriter output = new StringWriter();
            store.store(output, null);
            return output.toString();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Null or empty input gives an empty list; the 64K-char limit is checked before parsing, and
     * any bad entry throws and discards the rest.
     */
    public static List<CustomButtonSpec> decode(String encoded) {
        ArrayList<CustomButtonSpec> buttons = new ArrayList<>();
        if (encoded == null || encoded.isEmpty()) return buttons;
        if (encoded.length() > 64 * 1024) throw new IllegalArgumentException("Layout too large");
        try {
            Properties store = new Properties();
            store.load(new StringReader(encoded));
            if (!"1".equals(store.getProperty("version"))) {
                throw new IllegalArgumentException("Unknown layout version");
            }
            int count = Integer.parseInt(store.getProperty("count"));
            if (count < 0 || count > MAX_BUTTONS) throw new IllegalArgumentException("Invalid count");
            HashSet<String> ids = new HashSet<>();
            for (int index = 0; index < count; index++) {
                String p = "b." + index + ".";
                String id = store.getProperty(p + "id");
                // toggle must be exactly "true" or "false". A null id passes the set check the
                // first time, but the constructor then rejects it.
                if (!ids.add(id) || !"true".equals(store.getProperty(p + "toggle"))
                        && !"false".equals(store.getProperty(p + "toggle"))) {
                    throw new IllegalArgumentException("Invalid button");
                }
                buttons.add(new CustomButtonSpec(id, store.getProperty(p + "label"),
                        Integer.parseInt(store.getProperty(p + "key")),
                        Integer.parseInt(store.getProperty(p + "modifiers", "0")),
                        Integer.parseInt(store.getProperty(p + "size")),
                        Integer.parseInt(store.getProperty(p + "opacity")),
                        Float.parseFloat(store.getProperty(p + "x")),
                        Float.parseFloat(store.getProperty(p + "y")),
                        Boolean.parseBoolean(store.getProperty(p + "toggle")),
                        Boolean.parseBoolean(store.getProperty(p + "always", "false")),
                        store.getProperty(p + "scene", "")));
            }
        } catch (IOException | NullPointerException error) {
            throw new IllegalArgumentException("Invalid layout", error);
        }
        return buttons;
    }

    /**
     * A non-finite or non-positive scale is treated as 1. The side is size times scale, capped by
     * the stage's shorter side, and x and y spread over the room left, so with x and y in 0..1 the
     * square stays inside the stage. An 800 by 600 stage at 0,0 with size 64, scale 1.5 and x 1
     * gives side 96 and left 704.
     */
    public static CompactOverlayLayout.Rect bounds(CustomButtonSpec button,
            CompactOverlayLayout.Rect stage, float scale) {
        if (Float.isNaN(scale) || Float.isInfinite(scale) || scale <= 0f) scale = 1f;
        int side = Math.min(Math.min(stage.width(), stage.height()),
                Math.round(button.size * scale));
        int left = stage.left + Math.round(button.x * (stage.width() - side));
        int top = stage.top + Math.round(button.y * (stage.height() - side));
        return new CompactOverlayLayout.Rect(left, top, left + side, top + side);
    }
}
