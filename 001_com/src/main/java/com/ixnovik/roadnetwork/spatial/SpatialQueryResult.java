/*
 * Holds the candidates from one query in an unmodifiable copy taken at construction, with the
 * bucket and node work it used, and rejects negative counters.
 */
package com.ixnovik.roadnetwork.spatial;

import com.ixnovik.roadnetwork.model.RoadNode;

import java.util.List;

/** Nearest-neighbour result plus the costs consumed by the query. */
public record SpatialQueryResult(List<RoadNode> candidates, int visitedBuckets, int examinedNodes) {
    public SpatialQueryResult {
        candidates = List.copyOf(candidates);
        if (visitedBuckets < 0 || examinedNodes < 0) {
            throw new IllegalArgumentException("query counters cannot be negative");
        }
    }
}
