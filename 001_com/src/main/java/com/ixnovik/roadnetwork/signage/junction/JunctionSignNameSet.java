/*
 * Validates a collection of named destinations and reduces it to a digest that does not depend on
 * input order. canonical sorts by node id, display name and biome, then requires every node id to
 * be a valid root and to appear once. rootOfCanonical digests a list that is already canonical,
 * and root chains the two steps. An empty collection is accepted and yields an empty list.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

final class JunctionSignNameSet {
    static final Comparator<NamedDestination> CANONICAL_ORDER =
            Comparator.comparing(NamedDestination::nodeId)
                    .thenComparing(NamedDestination::destinationDisplayName)
                    .thenComparing(destination -> destination
                            .biomeDisplayName().orElse(""));

    private JunctionSignNameSet() {
    }

    static List<NamedDestination> canonical(
            Collection<NamedDestination> destinations) {
        Objects.requireNonNull(destinations, "namedDestinations");
        // Null elements throw before sorting; Stream.toList returns an unmodifiable list.
        List<NamedDestination> sorted = destinations.stream()
                .map(destination -> Objects.requireNonNull(
                        destination, "namedDestination"))
                .sorted(CANONICAL_ORDER)
                .toList();
        HashSet<String> node_ids = new HashSet<>();
        for (NamedDestination destination : sorted) {
            JunctionSignText.requireRoot(
                    destination.nodeId(), "namedDestinationNodeId");
            // Uniqueness is by node id alone, so two entries for one node throw even when their
            // names differ.
            if (!node_ids.add(destination.nodeId())) {
                throw new IllegalArgumentException(
                        "duplicate named destination node");
            }
        }
        return sorted;
    }

    static String root(Collection<NamedDestination> destinations) {
        return rootOfCanonical(canonical(destinations));
    }

    /**
     * Neither sorts nor validates its input, so an unsorted list gives a different root than root
     * would; the count comes first, and each biome's presence flag is written before the value,
     * because an absent biome is put using the orElse fallback.
     */
    static String rootOfCanonical(List<NamedDestination> canonical_destinations) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:junction-sign-name-set:v2")
                .put(canonical_destinations.size());
        for (NamedDestination destination : canonical_destinations) {
            sha.put(destination.nodeId())
                    .put(destination.destinationDisplayName())
                    .put(destination.biomeDisplayName().isPresent())
                    .put(destination.biomeDisplayName().orElse(""));
        }
        return sha.finish();
    }
}
