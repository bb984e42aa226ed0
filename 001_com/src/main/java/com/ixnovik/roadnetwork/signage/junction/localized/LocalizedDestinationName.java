/*
 * Holds one destination node's city identity and its localized city and biome names, validated on
 * construction and content-hashed. The compact constructor requires SHA-256 roots, a namespaced
 * city identifier, and a biome name equal to the planner's table entry for the biome id. Ordering
 * is by node id alone, which the name set uses when it sorts its destinations.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Optional;

import net.minecraft.network.chat.Component;

/** Immutable content-identified name and biome leaves for one destination. */
public record LocalizedDestinationName(
        String nodeId,
        String cityStableId,
        String cityEntryRootSha256,
        LocalizedText cityDisplayName,
        String biomeId,
        LocalizedText biomeDisplayName) implements Comparable<LocalizedDestinationName> {
    public LocalizedDestinationName {
        requireRoot(nodeId, "nodeId");
        requireIdentifier(cityStableId, "cityStableId");
        requireRoot(cityEntryRootSha256, "cityEntryRootSha256");
        // The city display name is only checked for null, but the biome display name must equal
        // the planner's BIOME_DISPLAY_NAMES entry for biomeId.
        if (cityDisplayName == null || biomeDisplayName == null
                || !biomeDisplayName.equals(LocalizedNamePlanner.BIOME_DISPLAY_NAMES.get(biomeId))) {
            throw new IllegalArgumentException("invalid localized destination name");
        }
    }

    /**
     * Builds the English-only view used for planning, and it always includes the biome name.
     */
    public NamedDestination planningName() {
        return new NamedDestination(
                nodeId, cityDisplayName.english(), Optional.of(biomeDisplayName.english()));
    }

    public Component cityComponent() {
        return cityDisplayName.component();
    }

    /**
     * Uses the planner's translation key for biomeId and not biomeDisplayName, so the component
     * follows the client's language.
     */
    public Component biomeComponent() {
        return Component.translatable(LocalizedNamePlanner.BIOME_TRANSLATION_KEYS.get(biomeId));
    }

    /**
     * The hash is recomputed on every call. It covers both ids, the entry root and the nested
     * roots of both texts, so any change in either text changes the result.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:localized-destination-name:v1")
                .put(nodeId).put(cityStableId).put(cityEntryRootSha256)
                .put(cityDisplayName.rootSha256())
                .put(biomeId).put(biomeDisplayName.rootSha256())
                .finish();
    }

    /**
     * Compares node ids only, so two records for the same node with different cities compare
     * equal; the name set rejects such duplicates.
     */
    @Override public int compareTo(LocalizedDestinationName other) {
        return nodeId.compareTo(other.nodeId);
    }

    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    /**
     * Accepts at most 256 characters of the form namespace:path. For example, "abc:city/one"
     * passes, while "City:one" fails because of the capital letter.
     */
    private static void requireIdentifier(String value, String name) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
