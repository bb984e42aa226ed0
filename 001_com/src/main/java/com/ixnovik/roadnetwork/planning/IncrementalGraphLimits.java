/*
 * Holds and checks the limits for extending an existing graph with new nodes, bounding both the
 * work of one extension and the size of the resulting graph. Each value must be positive and at
 * most its hard ceiling, and where a spatial index limit applies, at most that limit as well.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.spatial.SpatialIndexLimits;

import java.util.Objects;

/** Mandatory extension limits, each capped by a hard ceiling. */
public record IncrementalGraphLimits(
SpatialIndexLimits spatial,
int searchRadiusBlocks,
int maxNewNodes,
int maxTotalNodes,
int maxTotalEdges,
int maxNodesPerDimension,
int maxCandidatesPerNewNode,
int maxDegree,
int maxCandidateEdges,
long maxTotalVisitedBuckets,
long maxTotalExaminedNodes) {
/**
 * Every incremental receipt must carry this version, and the receipt constructor rejects any other
 * value.
 */
public static final int BUDGET_VERSION = 1;
public static final int HARD_MAX_SEARCH_RADIUS_BLOCKS = 65_536;
public static final int HARD_MAX_NEW_NODES = 4_096;
/**
 * The total node and edge ceilings bound the extended graph, while the new-node ceiling bounds a
 * single extension.
 */
public static final int HARD_MAX_TOTAL_NODES = 262_144;
public static final int HARD_MAX_TOTAL_EDGES = 524_288;
public static final int HARD_MAX_NODES_PER_DIMENSION = 65_536;
public static final int HARD_MAX_CANDIDATES_PER_NEW_NODE = 64;
public static final int HARD_MAX_DEGREE = 16;
public static final int HARD_MAX_CANDIDATE_EDGES = 4 * 65_536;
public static final long HARD_MAX_TOTAL_VISITED_BUCKETS = 5_000_000L;
public static final long HARD_MAX_TOTAL_EXAMINED_NODES = 80_000_000L;

public IncrementalGraphLimits {
Objects.requireNonNull(spatial, "spatial");
// The radius and candidates per new node each face two caps, so the smaller cap decides. For
// example, a spatial limit of 32 candidates rejects 40 even though 64 would be allowed. Unlike the
// planning limits, no value here may be zero.
if (searchRadiusBlocks <= 0
    || searchRadiusBlocks > spatial.maxSearchRadiusBlocks()
    || searchRadiusBlocks > HARD_MAX_SEARCH_RADIUS_BLOCKS
    || maxNewNodes <= 0
    || maxNewNodes > HARD_MAX_NEW_NODES
    || maxTotalNodes <= 0
    || maxTotalNodes > HARD_MAX_TOTAL_NODES
    || maxTotalEdges <= 0
    || maxTotalEdges > HARD_MAX_TOTAL_EDGES
    || maxNodesPerDimension <= 0
    || maxNodesPerDimension > HARD_MAX_NODES_PER_DIMENSION
    || maxCandidatesPerNewNode <= 0
    || maxCandidatesPerNewNode > spatial.maxCandidates()
    || maxCandidatesPerNewNode > HARD_MAX_CANDIDATES_PER_NEW_NODE
    || maxDegree <= 0
    || maxDegree > HARD_MAX_DEGREE
    || maxCandidateEdges <= 0
    || maxCandidateEdges > HARD_MAX_CANDIDATE_EDGES
    || maxTotalVisitedBuckets <= 0
    || maxTotalVisitedBuckets > HARD_MAX_TOTAL_VISITED_BUCKETS
    || maxTotalExaminedNodes <= 0
    || maxTotalExaminedNodes > HARD_MAX_TOTAL_EXAMINED_NODES) {
    throw new IllegalArgumentException(
        "incremental graph limit exceeds hard ceiling");
}
}
}
