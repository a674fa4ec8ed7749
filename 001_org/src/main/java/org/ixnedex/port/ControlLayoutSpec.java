/*
 * Holds per-control overrides: a scale, an opacity, a fractional position, visibility flags, a
 * scene filter and an optional key mapping. The constructor rejects bad ids and scenes and clamps
 * every numeric field, so any instance that exists is in range; move returns a copy flagged as
 * placed. shown decides visibility, detached reports whether a spec leaves its default anchor, and
 * bounds turns a spec into pixels against an anchor and a surface. encode and decode round-trip a
 * map of specs through java.util.Properties text, nesting a CustomButtonSpec encoding for each
 * mapping.
 */
package org.ixnedex.port;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/** Stored layout override for a fixed control: size, position, visibility and optional key mapping. */
public final class ControlLayoutSpec {
    public static final String PREFERENCE = "controls.layout.v123";
    /**
     * Upper bound on entries, enforced by both encode and decode.
     */
    public static final int MAX_ENTRIES = 256;
    /**
     * The only accepted scene values; the constructor rejects any other string, including null.
     * shown treats "AUTO" and "ANY" specially.
     */
    public static final String[] SCENES = {
            "AUTO", "ANY", "FLIGHT", "COMBAT", "TACTICAL", "MAP",
            "INVENTORY", "DIALOG", "MENU", "INTERFACE"};
    /**
     * Display names, parallel by index to SCENES.
     */
    public static final String[] SCENE_NAMES = {
            "沿用原场景", "所有场景", "太空航行", "战斗驾驶 / 观战", "战术图",
            "星图", "物品 / 装配", "对话", "主菜单", "其他界面"};

    public final String id;
    public final String label;
    public final int scale;
    public final int opacity;
    public final float x;
    public final float y;
    /**
     * Until this is true, bounds uses the anchor's corner and ignores x and y.
     */
    public final boolean placed;
    public final boolean always;
    public final boolean hidden;
    public final String scene;
    /**
     * Null means no mapping. decode requires the mapping's id to equal this spec's id; the
     * constructor does not check it.
     */
    public final CustomButtonSpec mapping;

    public ControlLayoutSpec(String id, String label, int scale, int opacity,
                             float x, float y, boolean placed, boolean always,
                             boolean hidden, String scene, CustomButtonSpec mapping) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) {
            throw new IllegalArgumentException("Control id");
        }
        // candidate.equals(null) is false, so a null scene fails here before shown could
        // dereference it.
        boolean knownScene = false;
        for (String candidate : SCENES) {
            knownScene |= candidate.equals(scene);
        }
        if (!knownScene) {
            throw new IllegalArgumentException("Control scene");
        }
        this.id = id;
        // Control characters are stripped and the text trimmed before the 64-char check, so
        // padding alone never causes the rejection; null becomes "".
        this.label = label == null ? "" : label.replaceAll("[\\p{Cntrl}]", "").trim();
        if (this.label.length() > 64) throw new IllegalArgumentException("Control label");
        // Scale is a percentage of the anchor size, clamped to 50..200, so 300 becomes 200.
        this.scale = Math.max(50, Math.min(200, scale));
        this.opacity = Math.max(0, Math.min(100, opacity));
        // NaN or infinite coordinates become 0.5; other values are clamped to 0..1.
        this.x = CustomButtonSpec.fraction(x);
        this.y = CustomButtonSpec.fraction(y);
        this.placed = placed;
        this.always = always;
        this.hidden = hidden;
        this.scene = scene;
        this.mapping = mapping;
    }

    /**
     * Scale 100, centred but not placed, AUTO scene and no mapping, so detached() is false unless
     * always is true.
     */
    public static ControlLayoutSpec defaults(String id, int opacity, boolean always) {
        return new ControlLayoutSpec(id, "", 100, opacity, .5f, .5f,
                false, always, false, "AUTO", null);
    }

    public ControlLayoutSpec move(float x, float y) {
        return new ControlLayoutSpec(id, label, scale, opacity, x, y, true,
                always, hidden, scene, mapping);
    }

    /**
     * Unavailable, transiently hidden or hidden specs are never shown; always then wins even over
     * blocking; otherwise blocking hides. An AUTO scene follows compact, ANY shows everywhere, and
     * any other scene must equal active: scene "MAP", active "MAP", not blocking gives true.
     */
    public boolean shown(boolean available, boolean transientHidden,
                         boolean blocking, boolean compact, String active) {
        if (!available || transientHidden || hidden) return false;
        if (always) return true;
        // The ternary binds looser than ||, so the else branch is the whole ANY-or-active test.
        return !blocking && ("AUTO".equals(scene) ? compact : "ANY".equals(scene)
                || scene.equals(active));
    }

    /**
     * True if any of these differs from defaults(): moved, rescaled, always, or a scene other than
     * AUTO. Hidden, opacity, label and mapping are not considered.
     */
    public boolean detached() {
        return placed || scale != 100 || always || !"AUTO".equals(scene);
    }

    /**
     * Size is the anchor size times scale percent, at least 1 pixel and at most the surface size.
     * A placed control spreads x and y over the room left in the surface; the result is then
     * clamped inside. Example: surface left 0 and 1000 wide, anchor 80 wide, scale 150, x 0.5
     * gives width 120 and left round(880 × 0.5) = 440.
     */
    public static CompactOverlayLayout.Rect bounds(ControlLayoutSpec spec,
                                                   CompactOverlayLayout.Rect anchor,
                                                   CompactOverlayLayout.Rect surface) {
        int width = Math.min(surface.width(),
                Math.max(1, Math.round(anchor.width() * spec.scale / 100f)));
        int height = Math.min(surface.height(),
                Math.max(1, Math.round(anchor.height() * spec.scale / 100f)));
        int left = spec.placed
                ? surface.left + Math.round((surface.width() - width) * spec.x)
                : anchor.left;
        int top = spec.placed
                ? surface.top + Math.round((surface.height() - height) * spec.y)
                : anchor.top;
        // This clamp also pulls an unplaced control back in when its scaled size would overflow
        // past the surface edge from the anchor corner.
        left = Math.max(surface.left, Math.min(surface.right - width, left));
        top = Math.max(surface.top, Math.min(surface.bottom - height, top));
        return new CompactOverlayLayout.Rect(left, top, left + width, top + height);
    }

    /**
     * Entries go under b.N. in the map's iteration order. Map keys are not written, so decode keys
     * each result by the spec's own id.
     */
    public static String encode(Map<String, ControlLayoutSpec> values) {
        if (values.size() > MAX_ENTRIES) throw new IllegalArgumentException("Too many control overrides");
        Properties store = new Properties();
        store.setProperty("version", "1");
        store.setProperty("count", Integer.toString(values.size()));
        int index = 0;
        for (ControlLayoutSpec spec : values.values()) {
            String prefix = "b." + (index++) + ".";
            store.setProperty(prefix + "id", spec.id);
            store.setProperty(prefix + "label", spec.label);
            store.setProperty(prefix + "scene", spec.scene);
            store.setProperty(prefix + "scale", Integer.toString(spec.scale));
            store.setProperty(prefix + "opacity", Integer.toString(spec.opacity));
            store.setProperty(prefix + "x", Float.toString(spec.x));
            store.setProperty(prefix + "y", Float.toString(spec.y));
            store.setProperty(prefix + "placed", Boolean.toString(spec.placed));
            store.setProperty(prefix + "always", Boolean.toString(spec.always));
            store.setProperty(prefix + "hidden", Boolean.toString(spec.hidden));
            // The mapping becomes a one-button CustomButtonSpec encoding held in a single property
            // value, which Properties escapes.
            if (spec.mapping != null) {
                store.setProperty(prefix + "mapping", CustomButtonSpec.encode(
                        Collections.singletonList(spec.mapping)));
            }
        }
        try {
            StringWriter output = new StringWriter();
            // Properties.store also writes a timestamp comment, so equal maps need not encode to
            // equal strings.
            store.store(output, null);
            return output.toString();
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Null or empty input yields an empty map; any bad entry throws and discards everything read
     * so far. A missing int fails in Integer.parseInt as NumberFormatException, itself an
     * IllegalArgumentException; a missing float, or a null id compared against a mapping, raises
     * NullPointerException, which is rewrapped below.
     */
    public static Map<String, ControlLayoutSpec> decode(String encoded) {
        LinkedHashMap<String, ControlLayoutSpec> decoded = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return decoded;
        if (encoded.length() > 512 * 1024) throw new IllegalArgumentException("Layout too large");
        try {
            Properties store = new Properties();
            store.load(new StringReader(encoded));
            if (!"1".equals(store.getProperty("version"))) {
                throw new IllegalArgumentException("Unknown layout");
            }
            // Entries beyond count are ignored.
            int count = Integer.parseInt(store.getProperty("count"));
            if (count < 0 || count > MAX_ENTRIES) {
                throw new IllegalArgumentException("Layout count");
            }
            for (int index = 0; index < count; index++) {
                String prefix = "b." + index + ".";
                String id = store.getProperty(prefix + "id");
                CustomButtonSpec mapping = null;
                if (store.containsKey(prefix + "mapping")) {
                    List<CustomButtonSpec> mapped = CustomButtonSpec.decode(
                            store.getProperty(prefix + "mapping"));
                    // The nested encoding must hold exactly one button, and its id must match this
                    // entry's id.
                    if (mapped.size() != 1 || !id.equals(mapped.get(0).id)) {
                        throw new IllegalArgumentException("Control mapping");
                    }
                    mapping = mapped.get(0);
                }
                ControlLayoutSpec spec = new ControlLayoutSpec(id,
                        store.getProperty(prefix + "label"),
                        Integer.parseInt(store.getProperty(prefix + "scale")),
                        Integer.parseInt(store.getProperty(prefix + "opacity")),
                        Float.parseFloat(store.getProperty(prefix + "x")),
                        Float.parseFloat(store.getProperty(prefix + "y")),
                        flag(store, prefix + "placed"), flag(store, prefix + "always"),
                        flag(store, prefix + "hidden"),
                        store.getProperty(prefix + "scene"), mapping);
                // A repeated id rejects the whole layout; LinkedHashMap keeps the stored index
                // order.
                if (decoded.put(id, spec) != null) {
                    throw new IllegalArgumentException("Duplicate control");
                }
            }
        } catch (IOException | NullPointerException error) {
            throw new IllegalArgumentException("Invalid control layout", error);
        }
        return decoded;
    }

    /**
     * Only the exact strings "true" and "false" pass, whereas Boolean.parseBoolean would read a
     * missing or misspelled value as false.
     */
    private static boolean flag(Properties store, String key) {
        String value = store.getProperty(key);
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IllegalArgumentException("Invalid flag");
        }
        return Boolean.parseBoolean(value);
    }
}
