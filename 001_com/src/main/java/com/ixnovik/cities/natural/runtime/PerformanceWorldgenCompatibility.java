/*
 * Loads a bundled JSON manifest of predecessor class-digest maps and turns it into a predicate
 * that decides whether a persisted worldgen root is still acceptable. capture hashes each loaded
 * Projection through NaturalBiomeWorldgenRoot.sha256 to get that predecessor's root, keyed by
 * root. RuntimeRoots.test then requires the observed root to be the active one and accepts the
 * expected root if it is active, a predecessor root, or accepted by the legacy check, either
 * directly or against some predecessor root. The manifest applies only when its current_classes
 * map equals the runtime class digests from NaturalCityMaterializationContract. When they differ,
 * or the resource is absent, load yields an empty list and only the active and legacy paths can
 * match.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.server.MinecraftServer;

public final class PerformanceWorldgenCompatibility {
    static final String RESOURCE = "/b7_cities.performance_compat.json";
    /**
     * Manifest size cap of 256 KiB; load reads one byte past it so an oversized resource is
     * detected without reading the whole stream.
     */
    private static final int MAX_BYTES = 262_144;

    private PerformanceWorldgenCompatibility() {}

    static RuntimeRoots capture(
            MinecraftServer server,
            String activeRoot,
            LegacyNaturalBiomeWorldgenRootCompatibility legacy) {
        // If two projections hash to the same root, the later one replaces the earlier;
        // RuntimeRoots then copies this map, so its order is not kept.
        Map<String, Projection> predecessors = new LinkedHashMap<>();
        for (Projection projection : load()) {
            predecessors.put(NaturalBiomeWorldgenRoot.sha256(
                            server, server.registryAccess(), server.getResourceManager(), projection),
                    projection);
        }
        return new RuntimeRoots(activeRoot, predecessors, legacy);
    }

    record RuntimeRoots(
            String active,
            Map<String, Projection> predecessors,
            BiPredicate<String, String> legacy) implements BiPredicate<String, String> {
        RuntimeRoots {
            // The active root must be 64 lowercase hex characters or construction throws; a null
            // value fails inside digest.
            active = digest(active);
            predecessors = Map.copyOf(predecessors);
            legacy = Objects.requireNonNull(legacy);
        }

        /**
         * Observed must always equal the active root. Example: expected is predecessor root P and
         * observed is active A gives true; expected A with observed P gives false. The last clause
         * lets a legacy root that maps onto any predecessor root count too.
         */
        @Override
        public boolean test(String expected, String observed) {
            return active.equals(observed) && (active.equals(expected)
                    || predecessors.containsKey(expected)
                    || legacy.test(expected, observed)
                    || predecessors.keySet().stream()
                    .anyMatch(root -> legacy.test(expected, root)));
        }

        /**
         * Narrower check: ignores the legacy predicate and the case where expected is the active
         * root itself, matching only a known predecessor root.
         */
        boolean physicalPredecessor(String expected, String observed) {
            return active.equals(observed) && predecessors.containsKey(expected);
        }
    }

    static List<Projection> load() {
        try (InputStream input = PerformanceWorldgenCompatibility.class.getResourceAsStream(RESOURCE)) {
            if (input == null) return List.of();
            // Reading MAX_BYTES + 1 bytes means a result longer than MAX_BYTES proves the resource
            // exceeds the cap.
            byte[] bytes = input.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) throw new IllegalArgumentException("Performance manifest too large");
            return decode(bytes, NaturalCityMaterializationContract.classByteDigests());
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read built-in performance compatibility", exception);
        }
    }

    static List<Projection> decode(byte[] bytes, Map<String, String> runtime) {
        JsonObject root = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
        // The top-level key set must be exactly these three names; an extra or missing key is
        // rejected, as is any other schema string.
        if (!root.keySet().equals(Set.of("schema", "current_classes", "predecessors"))
                || !"dtc-cities-reviewed-performance-predecessors-v1".equals(root.get("schema").getAsString())) {
            throw new IllegalArgumentException("Invalid performance compatibility schema");
        }
        Map<String, String> current = classMap(root.getAsJsonObject("current_classes"));
        JsonArray predecessors = root.getAsJsonArray("predecessors");
        // Between one and four predecessor entries are allowed.
        if (predecessors.isEmpty() || predecessors.size() > 4) {
            throw new IllegalArgumentException("Invalid predecessor count");
        }
        List<Projection> projections = new ArrayList<>();
        for (JsonElement element : predecessors) {
            JsonObject value = element.getAsJsonObject();
            // Each entry must have exactly the jar digest and its class map, nothing more.
            if (!value.keySet().equals(Set.of("jar_sha256", "classes"))) {
                throw new IllegalArgumentException("Invalid predecessor fields");
            }
            // Every projection shares the same current map, so each one applies only to that
            // single set of runtime class digests.
            projections.add(new Projection(
                    digest(value.get("jar_sha256").getAsString()),
                    current,
                    classMap(value.getAsJsonObject("classes"))));
        }
        // The whole manifest is validated even when it is then discarded; a mismatch with the
        // runtime digests yields an empty list rather than an error.
        return current.equals(runtime) ? List.copyOf(projections) : List.of();
    }

    private static Map<String, String> classMap(JsonObject value) {
        // Allows 1 to 512 entries. Each key must be a rooted class path under /com/ixnovik/cities/,
        // and each value a lowercase 64-hex digest.
        if (value.isEmpty() || value.size() > 512) throw new IllegalArgumentException("Invalid class map size");
        LinkedHashMap<String, String> classes = new LinkedHashMap<>();
        value.entrySet().forEach(entry -> {
            String name = entry.getKey();
            // Dots may appear only in the .class suffix, since the body allows just letters,
            // digits, underscore, slash and dollar.
            if (!name.matches("/com/ixnovik/cities/[A-Za-z0-9_/$]+\\.class")) {
                throw new IllegalArgumentException("Invalid rooted class path");
            }
            classes.put(name, digest(entry.getValue().getAsString()));
        });
        return Map.copyOf(classes);
    }

    private static String digest(String value) {
        // Uppercase hex or any length other than 64 is rejected; a null value throws
        // NullPointerException from matches.
        if (!value.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("Invalid SHA-256 digest");
        return value;
    }

    /**
     * Maps a runtime class-digest map to the predecessor's map, but only for the exact current map
     * recorded in the manifest.
     */
    record Projection(String jarSha256, Map<String, String> current, Map<String, String> predecessor)
            implements SurfaceGenerationCompatibility.ClassProjection {
        Projection {
            jarSha256 = digest(jarSha256);
            current = Map.copyOf(current);
            predecessor = Map.copyOf(predecessor);
        }

        @Override
        public Map<String, String> apply(Map<String, String> runtime) {
            // Any runtime map differing from the recorded current map, even by one class digest,
            // throws instead of returning the predecessor map.
            if (!current.equals(Objects.requireNonNull(runtime))) {
                throw new IllegalStateException("Unreviewed runtime bytes cannot use a performance predecessor");
            }
            return predecessor;
        }
    }
}
