/*
 * Buckets road nodes into square grid cells per dimension and answers bounded nearest-neighbour
 * queries over them. The constructor copies the nodes, sorts them into canonical order, rejects
 * duplicate ids and enforces the per-bucket cap, then freezes the buckets. nearest checks its
 * arguments against SpatialIndexLimits and computes the rectangle of buckets covering the search
 * radius, rejecting it if it is too large. It scans those buckets and keeps the best candidates in
 * a bounded heap, then returns them best-first with the work counts it used.
 */
package com.ixnovik.roadnetwork.spatial;

import com.ixnovik.roadnetwork.model.RoadNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;

/** Nearest-neighbour index bounded before query work can become unbounded. */
public final class BoundedSpatialIndex {
    /**
     * Absolute cap on indexed nodes, applied whatever the configured limits are.
     */
    public static final int HARD_MAX_NODES = 262_144;

    /**
     * Orders by squared distance and then by canonical node order, so equal distances still rank
     * the same way on every run.
     */
    private static final Comparator<CandidateDistance> BEST_FIRST = Comparator
            .comparingLong(CandidateDistance::distanceSquared)
            .thenComparing(CandidateDistance::node, RoadNode.CANONICAL_ORDER);

    private final SpatialIndexLimits limits;
    private final Map<BucketKey, List<RoadNode>> buckets;
    private final int nodeCount;

    public BoundedSpatialIndex(Collection<RoadNode> nodes, SpatialIndexLimits limits) {
        Objects.requireNonNull(nodes, "nodes");
        this.limits = Objects.requireNonNull(limits, "limits");
        if (nodes.size() > HARD_MAX_NODES) {
            throw new SpatialLimitException("spatial index hard node limit exceeded");
        }

        Map<BucketKey, List<RoadNode>> mutableBuckets = new HashMap<>();
        Set<String> ids = new HashSet<>();
        List<RoadNode> copiedNodes = new ArrayList<>();
        int seen = 0;
        // The size check above trusts nodes.size(); this loop counts while iterating as well, so
        // the cap holds even if iteration yields more elements than size() reported.
        for (RoadNode node : nodes) {
            if (seen >= HARD_MAX_NODES) throw new SpatialLimitException("spatial index hard node limit exceeded");
            copiedNodes.add(Objects.requireNonNull(node, "node"));
            seen++;
        }
        // Sorting first makes duplicate detection and the order of nodes inside each bucket
        // independent of the input collection's order.
        copiedNodes.sort(RoadNode.CANONICAL_ORDER);
        List<RoadNode> orderedNodes = List.copyOf(copiedNodes);
        for (RoadNode node : orderedNodes) {
            if (!ids.add(node.id())) {
                throw new IllegalArgumentException("duplicate node id in spatial index: " + node.id());
            }
            BucketKey key = key(node);
            List<RoadNode> bucket = mutableBuckets.computeIfAbsent(key, ignored -> new ArrayList<>());
            // The per-bucket cap is what lets SpatialIndexLimits bound examined nodes as
            // maxNodesPerBucket times maxVisitedBuckets.
            if (bucket.size() >= limits.maxNodesPerBucket()) {
                throw new SpatialLimitException("maxNodesPerBucket exceeded for " + key);
            }
            bucket.add(node);
        }

        // Buckets and the map are made unmodifiable, so queries cannot change the index.
        mutableBuckets.replaceAll((key, bucket) -> List.copyOf(bucket));
        this.buckets = Map.copyOf(mutableBuckets);
        this.nodeCount = orderedNodes.size();
    }

    public SpatialQueryResult nearest(RoadNode origin, int maxRadiusBlocks, int maxCandidates) {
        Objects.requireNonNull(origin, "origin");
        if (maxRadiusBlocks <= 0 || maxRadiusBlocks > limits.maxSearchRadiusBlocks()) {
            throw new SpatialLimitException("search radius is outside configured limits: " + maxRadiusBlocks);
        }
        if (maxCandidates <= 0 || maxCandidates > limits.maxCandidates()) {
            throw new SpatialLimitException("candidate limit is outside configured limits: " + maxCandidates);
        }

        // floorDiv rounds toward negative infinity, so x = -1 with a bucket size of 16 falls in
        // bucket -1, not 0. For example, x = 10 with radius 20 spans floorDiv(-10,16) = -1 to
        // floorDiv(30,16) = 1, three columns.
        long minX = Math.floorDiv(origin.position().x() - (long) maxRadiusBlocks, limits.bucketSizeBlocks());
        long maxX = Math.floorDiv(origin.position().x() + (long) maxRadiusBlocks, limits.bucketSizeBlocks());
        long minZ = Math.floorDiv(origin.position().z() - (long) maxRadiusBlocks, limits.bucketSizeBlocks());
        long maxZ = Math.floorDiv(origin.position().z() + (long) maxRadiusBlocks, limits.bucketSizeBlocks());
        long xSpan = Math.addExact(Math.subtractExact(maxX, minX), 1L);
        long zSpan = Math.addExact(Math.subtractExact(maxZ, minZ), 1L);
        long visitedBuckets = Math.multiplyExact(xSpan, zSpan);
        // The whole rectangle counts toward the limit even where buckets are empty, so the cost is
        // known before any scanning.
        if (visitedBuckets > limits.maxVisitedBuckets()) {
            throw new SpatialLimitException("query would exceed maxVisitedBuckets: " + visitedBuckets);
        }

        // Reversed ordering puts the worst kept candidate at the head, so the heap holds at most
        // maxCandidates entries and peek gives the one to evict.
        PriorityQueue<CandidateDistance> candidates = new PriorityQueue<>(maxCandidates,
                BEST_FIRST.reversed());
        int examined = 0;
        long maxSquared = Math.multiplyExact((long) maxRadiusBlocks, maxRadiusBlocks);
        for (long bucketX = minX; bucketX <= maxX; bucketX++) {
            for (long bucketZ = minZ; bucketZ <= maxZ; bucketZ++) {
                // The origin's dimension is part of the key, so nodes in other dimensions are
                // never visited.
                BucketKey bucket = new BucketKey(origin.dimension(), bucketX, bucketZ);
                List<RoadNode> values = buckets.get(bucket);
                if (values == null) continue;
                for (RoadNode node : values) {
                    // Every node read counts, including the origin and nodes beyond the radius.
                    examined++;
                    if (examined > limits.maxExaminedNodes()) {
                        throw new SpatialLimitException("query exceeded maxExaminedNodes");
                    }
                    // Skips the origin by id, not by identity, so a node object equal in id to the
                    // origin is also skipped.
                    if (node.id().equals(origin.id())) continue;
                    long distance = origin.position().squaredHorizontalDistance(node.position());
                    // Compares squared values to avoid a square root; this trims the bucket
                    // rectangle to a circle.
                    if (distance > maxSquared) continue;
                    CandidateDistance candidate = new CandidateDistance(node, distance);
                    if (candidates.size() < maxCandidates) {
                        candidates.add(candidate);
                    } else if (BEST_FIRST.compare(candidate, candidates.peek()) < 0) {
                        candidates.remove();
                        candidates.add(candidate);
                    }
                }
            }
        }

        // The heap's iteration order is arbitrary, so the result is sorted best-first before
        // returning.
        List<RoadNode> nearest = candidates.stream()
                .sorted(BEST_FIRST)
                .map(CandidateDistance::node)
                .toList();
        // toIntExact cannot throw here because visitedBuckets has already been checked to be at
        // most maxVisitedBuckets, an int.
        return new SpatialQueryResult(nearest, Math.toIntExact(visitedBuckets), examined);
    }

    public int nodeCount() {
        return nodeCount;
    }

    public int populatedBucketCount() {
        return buckets.size();
    }

    public SpatialIndexLimits limits() {
        return limits;
    }

    private BucketKey key(RoadNode node) {
        return new BucketKey(
                node.dimension(),
                Math.floorDiv(node.position().x(), limits.bucketSizeBlocks()),
                Math.floorDiv(node.position().z(), limits.bucketSizeBlocks()));
    }

    private record BucketKey(String dimension, long bucketX, long bucketZ) {
    }

    private record CandidateDistance(RoadNode node, long distanceSquared) {
    }
}
