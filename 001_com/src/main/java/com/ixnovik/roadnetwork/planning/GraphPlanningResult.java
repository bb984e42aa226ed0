/*
 * Holds the outcome of building a road graph: a graph paired with failure NONE, or a failure code
 * without a graph, with detail text and a budget receipt in both cases.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.SparseRoadGraph;

import java.util.Objects;
import java.util.Optional;

/** Transactional graph-construction result. On failure the graph Optional is empty. */
public record GraphPlanningResult(
		Optional<SparseRoadGraph> graph,
		GraphPlanningFailure failure,
		String detail,
		GraphBudgetReceipt budgetReceipt) {
	public GraphPlanningResult {
		graph = Objects.requireNonNull(graph, "graph");
		failure = Objects.requireNonNull(failure, "failure");
		detail = Objects.requireNonNull(detail, "detail");
		budgetReceipt = Objects.requireNonNull(budgetReceipt, "budgetReceipt");
		// Failure NONE with an empty Optional throws, as does any failure code with a graph, so
		// accepted() always matches graph presence.
		if ((failure == GraphPlanningFailure.NONE) != graph.isPresent()) {
			throw new IllegalArgumentException(
					"success must contain a graph and failure must not");
		}
	}

	public boolean accepted() {
		return failure == GraphPlanningFailure.NONE;
	}
}
