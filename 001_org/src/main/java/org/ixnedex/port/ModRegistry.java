/*
 * Holds the ordered enabled mod IDs from enabled_mods.json together with the whole parsed
 * document. Instances are not changed after construction: withEnabled and withEnabledIds copy the
 * document, replace enabledMods and build a new registry through the same validating constructor.
 * toJson and writeTo serialize the stored document compactly through the shared Json helper, with
 * keys in parsed order.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Round-trip editor for enabled_mods.json. Only the enabledMods order/content changes; every other
 * top-level key is preserved.
 */
public final class ModRegistry {
    private final Map<String, Object> document;
    private final List<String> enabled;

    /**
     * A missing enabledMods key is added as an empty array on a copy, leaving the caller's map
     * unaltered. An explicit null value still fails the List check.
     */
    private ModRegistry(Map<String, Object> document) throws IOException {
        if (!document.containsKey("enabledMods")) {
            Map<String, Object> repaired = new LinkedHashMap<String, Object>(document);
            repaired.put("enabledMods", new ArrayList<Object>());
            document = repaired;
        }
        Object value = document.get("enabledMods");
        if (!(value instanceof List)) {
            throw new IOException("enabled_mods.json must contain an enabledMods array");
        }
        List<String> ids = new ArrayList<String>();
        for (Object item : (List<?>) value) {
            if (!(item instanceof String)) {
                throw new IOException("enabledMods entries must be mod IDs as strings");
            }
            ids.add((String) item);
        }
        this.document = document;
        this.enabled = Collections.unmodifiableList(ids);
    }

    public static ModRegistry read(File file) throws IOException {
        if (!file.exists()) {
            // A missing file is treated as an empty list, and nothing is written.
            return parse("{\"enabledMods\":[]}");
        }
        return parse(ModMetadata.Json.read(file));
    }

    /** Parses JSON, also accepting JSONC comments and trailing commas. */
    public static ModRegistry parse(String text) throws IOException {
        return new ModRegistry(ModMetadata.Json.parse(text, true));
    }

    public List<String> enabledIds() {
        return enabled;
    }

    public boolean isEnabled(String id) {
        return enabled.contains(id);
    }

    /** Returns a new registry; enabling an already enabled mod is a no-op. */
    public ModRegistry withEnabled(String id, boolean enabled) throws IOException {
        // A null id is validated as "" so it fails the identifier rules before the list is
        // touched.
        ModMetadata.identifier(id == null ? "" : id, "mod id");
        // When the requested state already holds, the same instance is returned.
        if (enabled == isEnabled(id)) {
            return this;
        }
        List<String> next = new ArrayList<String>();
        for (String existing : this.enabled) {
            // Disabling drops every occurrence of the id; enabling keeps all entries and appends
            // the id. For example, [a,b] enabling c gives [a,b,c], and disabling a gives [b].
            if (enabled || !existing.equals(id)) {
                next.add(existing);
            }
        }
        if (enabled) {
            next.add(id);
        }
        Map<String, Object> nextDocument = new LinkedHashMap<String, Object>(document);
        nextDocument.put("enabledMods", next);
        return new ModRegistry(nextDocument);
    }

    /** Returns a new registry with the given ordered ids (duplicates dropped), keeping every other top-level key. */
    public ModRegistry withEnabledIds(List<String> ordered) throws IOException {
        if (ordered == null) {
            throw new IOException("缺少 Mod 启用清单");
        }
        List<String> next = new ArrayList<String>();
        Set<String> seen = new LinkedHashSet<String>();
        for (String id : ordered) {
            // Every id is validated before de-duplication, and the first occurrence keeps its
            // position: [b,a,b] gives [b,a].
            ModMetadata.identifier(id == null ? "" : id, "mod id");
            if (seen.add(id)) {
                next.add(id);
            }
        }
        Map<String, Object> nextDocument = new LinkedHashMap<String, Object>(document);
        nextDocument.put("enabledMods", next);
        return new ModRegistry(nextDocument);
    }

    public String toJson() {
        // Appends a trailing newline after the compact JSON.
        return ModMetadata.Json.stringify(document) + "\n";
    }

    public void writeTo(File file) throws IOException {
        ModMetadata.Json.write(file, toJson());
    }
}
