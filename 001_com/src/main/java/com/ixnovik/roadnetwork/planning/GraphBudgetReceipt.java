/*
 * Records nine work counters from one graph planning run and rejects construction when any of them
 * is negative, while zero is allowed for every counter.
 */
package com.ixnovik.roadnetwork.planning;

/**
 * Non-negative work counters of a graph planning run.
 */
public record GraphBudgetReceipt(
int inputNodes,
int spatialQueries,
long visitedBuckets,
long examinedNodes,
int candidateEdges,
int spanningEdges,
int loopCandidatesExamined,
long loopSearchSteps,
int loopsAdded) {
public GraphBudgetReceipt {
// One failing counter rejects the whole receipt, and the message does not say which counter
// failed.
if (inputNodes < 0 || spatialQueries < 0 || visitedBuckets < 0L
    || examinedNodes < 0L || candidateEdges < 0 || spanningEdges < 0
    || loopCandidatesExamined < 0 || loopSearchSteps < 0L || loopsAdded < 0) {
    throw new IllegalArgumentException("budget counters cannot be negative");
}
}
}
