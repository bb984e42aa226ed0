/*
 * Builds a map from an old mod ID to the IDs of loaded mods whose "replaces" property names it,
 * and uses that map to widen lists of ID prefixes. table() reads the NeoForge mod list on first
 * use and caches an unmodifiable result in a volatile field. successorsOf and
 * withSuccessorPrefixes both read through it. If the mod list cannot be obtained, an empty map is
 * returned without being cached, so a later call tries again.
 */
package com.ixnovik.cities.compat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/** Snapshot view of mod succession metadata declared through the {@code replaces} mod property. */
public final class ModSuccession {
    public static final String PROPERTY = "replaces";
    /**
     * Null until a mod list has been read successfully. Concurrent first calls may each build and
     * publish a table.
     */
    private static volatile Map<String, Set<String>> table;
    private ModSuccession() {}

    public static Set<String> successorsOf(String id) {
        return id == null ? Set.of() : table().getOrDefault(id, Set.of());
    }

    /**
     * Expands vocabulary roots (for example {@code lostcities:}) with the IDs of mods that declare
     * them replaced. The input order is retained; successor prefixes follow the inputs.
     */
    public static String[] withSuccessorPrefixes(String... ids) {
        LinkedHashSet<String> expanded = new LinkedHashSet<>(List.of(ids));
        for (String id : ids) {
            // A trailing colon is stripped for the lookup and added back to each successor. For
            // example, if mod x declares replaces = "lostcities", the input {"lostcities:"} yields
            // {"lostcities:", "x:"}.
            String key = id.endsWith(":") ? id.substring(0, id.length() - 1) : id;
            for (String successor : successorsOf(key)) expanded.add(successor + ":");
        }
        return expanded.toArray(String[]::new);
    }

    private static Map<String, Set<String>> table() {
        Map<String, Set<String>> snapshot = table;
        if (snapshot != null) return snapshot;
        ModList loaded;
        try { loaded = ModList.get(); }
        catch (LinkageError | RuntimeException ex) { loaded = null; }
        // A failed or null ModList.get() returns an empty map without storing it in table.
        if (loaded == null) return Map.of();
        TreeMap<String, Set<String>> replacements = new TreeMap<>();
        for (IModInfo info : loaded.getMods()) {
            Object value = info.getModProperties().get(PROPERTY);
            // The property may be a collection or a single string; any other value declares
            // nothing.
            Iterable<?> declared = value instanceof Collection<?> values ? values
                : value instanceof String single ? List.of(single) : List.of();
            for (Object item : declared) {
                // Non-string items, blank entries and a mod naming itself are skipped; surviving
                // names are trimmed before use as keys.
                if (!(item instanceof String old) || old.isBlank() || old.equals(info.getModId())) continue;
                replacements.computeIfAbsent(old.trim(), ignored -> new TreeSet<>()).add(info.getModId());
            }
        }
        TreeMap<String, Set<String>> immutable = new TreeMap<>();
        // Each successor set, and then the whole map, becomes an unmodifiable copy, so callers
        // cannot alter the cached table.
        replacements.forEach((old, successors) -> immutable.put(old, Set.copyOf(new ArrayList<>(successors))));
        snapshot = Map.copyOf(immutable);
        table = snapshot;
        return snapshot;
    }
}
