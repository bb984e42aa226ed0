/*
 * Holds the caller's limits for one graph planning run and checks them at construction, so every
 * instance lies within its spatial index limits and the fixed hard ceilings below. The search
 * radius and candidates per node are checked against the supplied spatial limits; the other values
 * are checked only against the hard ceilings.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.spatial.SpatialIndexLimits;

import java.util.Objects;

/** Mandatory graph work limits, each capped by a hard ceiling. */
public record GraphPlanningLimits(
SpatialIndexLimits spatial,
int searchRadiusBlocks,
int maxNodesPerDimension,
int maxCandidatesPerNode,
int maxDegree,
int maxExtraLoopsPerDimension,
int maxCandidateEdges,
long maxTotalVisitedBuckets,
long maxTotalExaminedNodes,
int maxLoopCandidatesExamined,
int maxStepsPerLoopSearch,
int usefulLoopRatioNumerator,
int usefulLoopRatioDenominator) {
/**
 * The constructor rejects any requested value above one of these ceilings rather than clamping it
 * down.
 */
public static final int HARD_MAX_NODES_PER_DIMENSION = 65_536;
public static final int HARD_MAX_DEGREE = 16;
public static final int HARD_MAX_EXTRA_LOOPS_PER_DIMENSION = 65_536;
public static final int HARD_MAX_CANDIDATE_EDGES = 4 * 65_536;
public static final long HARD_MAX_TOTAL_VISITED_BUCKETS = 5_000_000L;
public static final long HARD_MAX_TOTAL_EXAMINED_NODES = 80_000_000L;
public static final int HARD_MAX_LOOP_CANDIDATES = 4 * 65_536;
public static final int HARD_MAX_STEPS_PER_LOOP_SEARCH = 1_000_000;
public static final int HARD_MAX_LOOP_RATIO_TERM = 1_000_000;

public GraphPlanningLimits {
// This runs first because the radius and candidate checks below read the spatial limits.
Objects.requireNonNull(spatial, "spatial");
// The radius has no hard ceiling of its own here, so only the spatial limit bounds it.
if (searchRadiusBlocks <= 0 || searchRadiusBlocks > spatial.maxSearchRadiusBlocks()) {
    throw new IllegalArgumentException("searchRadiusBlocks is outside the spatial limit");
}
// Extra loops and loop candidates examined may be zero. The useful-loop ratio must be above one,
// so 3/2 passes while 2/2 fails. Candidates per node are capped by the literal 64 instead of a
// named constant.
if (maxNodesPerDimension <= 0 || maxCandidatesPerNode <= 0
    || maxCandidatesPerNode > spatial.maxCandidates() || maxDegree <= 0
    || maxExtraLoopsPerDimension < 0 || maxCandidateEdges <= 0
    || maxTotalVisitedBuckets <= 0 || maxTotalExaminedNodes <= 0
    || maxLoopCandidatesExamined < 0 || maxStepsPerLoopSearch <= 0
    || usefulLoopRatioNumerator <= 0 || usefulLoopRatioDenominator <= 0
    || usefulLoopRatioNumerator <= usefulLoopRatioDenominator
    || maxNodesPerDimension > HARD_MAX_NODES_PER_DIMENSION
    || maxCandidatesPerNode > 64
    || maxDegree > HARD_MAX_DEGREE
    || maxExtraLoopsPerDimension > HARD_MAX_EXTRA_LOOPS_PER_DIMENSION
    || maxCandidateEdges > HARD_MAX_CANDIDATE_EDGES
    || maxTotalVisitedBuckets > HARD_MAX_TOTAL_VISITED_BUCKETS
    || maxTotalExaminedNodes > HARD_MAX_TOTAL_EXAMINED_NODES
    || maxLoopCandidatesExamined > HARD_MAX_LOOP_CANDIDATES
    || maxStepsPerLoopSearch > HARD_MAX_STEPS_PER_LOOP_SEARCH
    || usefulLoopRatioNumerator > HARD_MAX_LOOP_RATIO_TERM
    || usefulLoopRatioDenominator > HARD_MAX_LOOP_RATIO_TERM) {
    throw new IllegalArgumentException("invalid graph planning limits");
}
}
}
