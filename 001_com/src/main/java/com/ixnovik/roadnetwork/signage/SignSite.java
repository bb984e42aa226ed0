/*
 * Describes one sign position: a site id, the junction node, the edge it is approached on, the
 * requested mount and the destinations to show. The constructor validates every identifier and
 * rejects an empty or duplicated destination list. It stores the destination ids sorted, so two
 * sites that list the same destinations in different orders are equal.
 */
package com.ixnovik.roadnetwork.signage;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A signable world node and the named destinations it may present. */
public record SignSite(String id,
                               String junctionNodeId,
                               String approachEdgeId,
                               SignMount requestedMount,
                               List<String> destinationNodeIds) {
    /**
     * Orders by id, then junction, approach edge and mount name; the mount is compared by its
     * name, not its declaration order.
     */
    public static final Comparator<SignSite> CANONICAL_ORDER =
            Comparator.comparing(SignSite::id)
                    .thenComparing(SignSite::junctionNodeId)
                    .thenComparing(SignSite::approachEdgeId)
                    .thenComparing(site -> site.requestedMount().name());

    public SignSite {
        id = SignText.requireIdentifier(id, "id");
        junctionNodeId = SignText.requireIdentifier(junctionNodeId, "junctionNodeId");
        approachEdgeId = SignText.requireIdentifier(approachEdgeId, "approachEdgeId");
        Objects.requireNonNull(requestedMount, "requestedMount");
        Objects.requireNonNull(destinationNodeIds, "destinationNodeIds");

        Set<String> seen = new HashSet<>();
        // The duplicate check runs on the value requireIdentifier returns, and toList yields an
        // unmodifiable list.
        destinationNodeIds = destinationNodeIds.stream()
                .map(name -> {
                    String nodeId = SignText.requireIdentifier(name, "destinationNodeId");
                    if (!seen.add(nodeId)) {
                        throw new IllegalArgumentException("duplicate destination node: " + nodeId);
                    }
                    return nodeId;
                })
                .sorted()
                .toList();
        if (destinationNodeIds.isEmpty()) {
            throw new IllegalArgumentException("a sign site needs at least one destination");
        }
    }
}
