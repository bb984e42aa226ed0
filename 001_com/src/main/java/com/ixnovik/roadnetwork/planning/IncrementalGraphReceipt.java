/*
 * Records the outcome of one incremental graph extension and checks at construction that the
 * receipt is consistent with itself. The base digests must be valid in every case. A published
 * receipt must show full preservation of the old graph and matching counts, while an unpublished
 * one must expose nothing as published.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/**
 * Work counters and preservation proof of an incremental graph extension.
 * A failed extension must carry empty digests, zero published counts and no
 * preservation flags.
 */
public record IncrementalGraphReceipt(
int budgetVersion,
String baseGraphRootSha256,
String baseEdgeCanonicalBytesSha256,
int baseNodes,
int baseEdges,
int requestedNewNodes,
int spatialQueries,
long visitedBuckets,
long examinedNodes,
int candidateEdges,
int selectedAddedEdges,
int publishedNodes,
int publishedEdges,
int publishedAddedEdges,
String publishedGraphRootSha256,
String publishedOldEdgeCanonicalBytesSha256,
String publishedAddedEdgeSetSha256,
boolean published,
boolean noPartialPublication,
boolean oldNodesValueIdentical,
boolean oldEdgesValueIdentical,
boolean oldEdgeCanonicalBytesIdentical,
boolean addedEdgesOnlyTouchNewNodes) {
public IncrementalGraphReceipt {
// noPartialPublication must be true for every receipt, whether it was published or not.
if (budgetVersion != IncrementalGraphLimits.BUDGET_VERSION
    || !CanonicalSha256.isSha256(baseGraphRootSha256)
    || !CanonicalSha256.isSha256(baseEdgeCanonicalBytesSha256)
    || baseNodes < 0
    || baseEdges < 0
    || requestedNewNodes < 0
    || spatialQueries < 0
    || visitedBuckets < 0L
    || examinedNodes < 0L
    || candidateEdges < 0
    || selectedAddedEdges < 0
    || publishedNodes < 0
    || publishedEdges < 0
    || publishedAddedEdges < 0
    || !noPartialPublication) {
    throw new IllegalArgumentException("invalid incremental graph receipt");
}
// The published counts are derived, not free. With 10 base nodes and 3 requested, publishedNodes
// must be 13. Math.addExact throws ArithmeticException on int overflow instead of wrapping around.
if (published) {
    // publishedAddedEdges must equal selectedAddedEdges, which ties the growth in published edges
    // to the selection.
    if (!CanonicalSha256.isSha256(publishedGraphRootSha256)
        || !CanonicalSha256.isSha256(publishedOldEdgeCanonicalBytesSha256)
        || !CanonicalSha256.isSha256(publishedAddedEdgeSetSha256)
        || publishedNodes != Math.addExact(baseNodes, requestedNewNodes)
        || publishedEdges != Math.addExact(baseEdges, publishedAddedEdges)
        || publishedAddedEdges != selectedAddedEdges
        || !oldNodesValueIdentical
        || !oldEdgesValueIdentical
        || !oldEdgeCanonicalBytesIdentical
        || !addedEdgesOnlyTouchNewNodes) {
        throw new IllegalArgumentException("incomplete incremental preservation proof");
    }
} else if (!publishedGraphRootSha256.isEmpty()
    || !publishedOldEdgeCanonicalBytesSha256.isEmpty()
    || !publishedAddedEdgeSetSha256.isEmpty()
    || publishedNodes != 0
    || publishedEdges != 0
    || publishedAddedEdges != 0
    || oldNodesValueIdentical
    || oldEdgesValueIdentical
    || oldEdgeCanonicalBytesIdentical
    || addedEdgesOnlyTouchNewNodes) {
    // A failed receipt needs empty-string digests, zero published counts and all four flags false,
    // while its work counters and base digests are still kept.
    throw new IllegalArgumentException("failed extension exposes partial publication");
}
}
}
