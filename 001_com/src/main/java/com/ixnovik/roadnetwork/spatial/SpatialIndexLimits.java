/*
 * Holds validated limits for BoundedSpatialIndex and checks that they fit together, so any query
 * within its radius and candidate limits can finish. Beyond the positive values and hard ceilings,
 * the bucket limit must cover the widest rectangle a maximum-radius query can span. The
 * examined-node limit must also cover every one of those buckets filled to capacity.
 */
package com.ixnovik.roadnetwork.spatial;

/** Every spatial query has a hard worst-case bound before it is executed. */
public record SpatialIndexLimits(
        int bucketSizeBlocks,
        int maxNodesPerBucket,
        int maxSearchRadiusBlocks,
        int maxCandidates,
        int maxVisitedBuckets,
        int maxExaminedNodes) {
    public static final int HARD_MAX_BUCKET_SIZE_BLOCKS = 65_536;
    public static final int HARD_MAX_NODES_PER_BUCKET = 4_096;
    public static final int HARD_MAX_SEARCH_RADIUS_BLOCKS = 65_536;
    public static final int HARD_MAX_CANDIDATES = 64;
    public static final int HARD_MAX_VISITED_BUCKETS = 1_000_000;
    public static final int HARD_MAX_EXAMINED_NODES = 4_000_000;

    public SpatialIndexLimits {
        if (bucketSizeBlocks <= 0 || maxNodesPerBucket <= 0 || maxSearchRadiusBlocks <= 0
                || maxCandidates <= 0
                || maxVisitedBuckets <= 0 || maxExaminedNodes <= 0
                || bucketSizeBlocks > HARD_MAX_BUCKET_SIZE_BLOCKS
                || maxNodesPerBucket > HARD_MAX_NODES_PER_BUCKET
                || maxSearchRadiusBlocks > HARD_MAX_SEARCH_RADIUS_BLOCKS
                || maxCandidates > HARD_MAX_CANDIDATES
                || maxVisitedBuckets > HARD_MAX_VISITED_BUCKETS
                || maxExaminedNodes > HARD_MAX_EXAMINED_NODES) {
            throw new IllegalArgumentException("spatial limits must be positive and within hard ceilings");
        }
        // A radius r spans at most 2r/bucketSize + 2 buckets per axis, so the +3 margin covers it;
        // for example, r = 64 and bucket 16 give 8 + 3 = 11, requiring maxVisitedBuckets of at
        // least 121.
        long span = Math.addExact(Math.multiplyExact(2L, maxSearchRadiusBlocks) / bucketSizeBlocks, 3L);
        if (Math.multiplyExact(span, span) > maxVisitedBuckets) {
            throw new IllegalArgumentException("maxVisitedBuckets cannot cover the configured maximum search radius");
        }
        // The long cast keeps the product from overflowing; because of this check, all six hard
        // ceilings cannot be used at once, since 4,096 times 1,000,000 is far above 4,000,000.
        if ((long) maxNodesPerBucket * maxVisitedBuckets > maxExaminedNodes) {
            throw new IllegalArgumentException("maxExaminedNodes cannot cover bounded populated buckets");
        }
    }
}
