package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Result of an incremental graph update. A success carries the graph, is marked published in its
 * receipt and lists exactly the published added edges; a failure carries no graph and no edges.
 */
public record IncrementalGraphResult(
		Optional<SparseRoadGraph> graph,
		List<RoadEdge> addedEdges,
		IncrementalGraphFailure failure,
		String detail,
		IncrementalGraphReceipt receipt) {
	public IncrementalGraphResult {
		graph = Objects.requireNonNull(graph, "graph");
		// List.copyOf throws on a null list or element and leaves the record unaffected by later
		// caller changes.
		addedEdges = List.copyOf(addedEdges);
		failure = Objects.requireNonNull(failure, "failure");
		detail = Objects.requireNonNull(detail, "detail");
		receipt = Objects.requireNonNull(receipt, "receipt");
		boolean success = failure == IncrementalGraphFailure.NONE;
		// A success must be published and list exactly the published added-edge count. A failure
		// must carry no graph, must not be marked published and must carry no edges.
		if (success != graph.isPresent() || success != receipt.published() || !success && !addedEdges.isEmpty()
			|| success && addedEdges.size() != receipt.publishedAddedEdges())
			throw new IllegalArgumentException("incremental result violates atomic publication");
	}

	public boolean accepted() {
		return failure == IncrementalGraphFailure.NONE;
	}
}
