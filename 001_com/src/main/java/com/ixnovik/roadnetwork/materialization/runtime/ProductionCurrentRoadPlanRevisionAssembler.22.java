/*
 * Searches for a detour path between an edge's two endpoints. The search runs best-first over a
 * grid built from candidate x and z positions, and each step pays terrain queries and carries
 * construction state. When a node reaches the end cell, its path is turned into stations and
 * handed to profiling and proof; the first admitted candidate is returned, and every other outcome
 * ends in rejectDetour with a reason. Open nodes, labels and learned failures are kept in maps
 * keyed by node sequence number. With a continuation present, this state is saved during the
 * search and can be restored, so a run can yield and later resume. Failures the search learns from
 * only rebuild the open queue in a recovery order; a few fixed budgets bound expansions, labels,
 * queries and physical proofs.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleLongitudinalPreflight;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

import org.slf4j.Logger;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
	private static final Logger LOGGER = LogUtils.getLogger();
	/**
	 * Unit steps as (dx, dz), indexed 0 to 3. A key stores one of these indices as its direction,
	 * with -1 meaning no step yet. Reversal is detected by negating the components, not by
	 * comparing indices: entries 0 and 3 are opposite, and so are 1 and 2.
	 */
	private static final int[][] DETOUR_DIRECTIONS = { { -1, 0 }, { 0, -1 }, { 0, 1 }, { 1, 0 } };

	/**
	 * Cost must be non-negative, so path costs summed from transitions never decrease along a
	 * path.
	 */
	private record DetourConstructionTransition(long cost, DetourConstructionState construction) {
		private DetourConstructionTransition {
			Objects.requireNonNull(construction, "construction");
			if (cost < 0L) {
				throw new IllegalArgumentException("INVALID_DETOUR_COST");
			}
		}
	}

	/**
	 * logical is compared with the context's remaining queries, and provider goes to
	 * detourEdgeQueryAllowed along with the remaining provider calls; an edge is tried only if
	 * both fit.
	 */
	private record DetourEdgeQueryDemand(int logical, int provider) {}

	/**
	 * Ties a longitudinal preflight witness to the terminal stations and permit of one proof
	 * attempt. The witness is used only to pick a prefix node whose descendants get reordered.
	 */
	private record LongitudinalOrderHint(
			RoadEdge edge,
			List<HorizontalProfileStation> terminalStations,
			TerminalProofPermit permit,
			VehicleLongitudinalPreflight.UnderbodyWitness witness
	) {
		private LongitudinalOrderHint {
			// The list is copied before the null checks, so a null stations list fails here with
			// the copy's NullPointerException rather than a named message.
			terminalStations = List.copyOf(terminalStations);
			Objects.requireNonNull(edge, "hint edge");
			Objects.requireNonNull(permit, "hint permit");
			Objects.requireNonNull(witness, "hint witness");
		}
	}

	/**
	 * A terminal rejection that happened before physical proof. prefix holds at least two stations
	 * and is never longer than the full terminal station list; x and z are the reported failure
	 * coordinates.
	 */
	record PrePhysicalTerminalFailure(
			int x,
			int z,
			List<HorizontalProfileStation> prefix,
			List<HorizontalProfileStation> terminalStations,
			String reason
	) {
		PrePhysicalTerminalFailure {
			prefix = List.copyOf(prefix);
			terminalStations = List.copyOf(terminalStations);
			if (prefix.size() < 2
					|| terminalStations.size() < prefix.size()
					|| reason == null
					|| reason.isBlank()) {
				throw new IllegalArgumentException("INVALID_PREPHYSICAL_TERMINAL_FAILURE");
			}
		}
	}

	/**
	 * label must be non-blank and sequence non-negative; stations are copied, then at least two
	 * are required. Record equality on these fields is what the resume receipt check compares.
	 */
	private record ProfileAttempt(String label, List<HorizontalProfileStation> stations, int sequence) {
		private ProfileAttempt {
			if (label == null || label.isBlank() || sequence < 0) {
				throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
			}
			stations = List.copyOf(stations);
			if (stations.size() < 2) {
				throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
			}
		}
	}

	/**
	 * Shared proof counter for one search. used is read and written directly by permits and by the
	 * resume path, which restores the count saved in the cursor.
	 */
	private static final class TerminalProofBudget {
		private final int maximumProofs;
		private int used;

		private TerminalProofBudget(int maximumProofs) {
			if (maximumProofs <= 0) {
				throw new IllegalArgumentException("maximumProofs must be positive");
			}
			this.maximumProofs = maximumProofs;
		}

		private TerminalProofPermit newPermit() {
			return new TerminalProofPermit(this);
		}

		private int used() {
			return used;
		}
	}

	/**
	 * One permit per terminal attempt. acquired records that a proof was charged to the budget,
	 * and budgetExhausted records that a charge was refused.
	 */
	private static final class TerminalProofPermit {
		private final TerminalProofBudget budget;
		private boolean acquired;
		private boolean budgetExhausted;

		private TerminalProofPermit(TerminalProofBudget budget) {
			this.budget = Objects.requireNonNull(budget, "budget");
		}

		// Takes one proof from the shared budget; a permit holds at most one proof.
		private boolean tryAcquire(StringBuilder failure) {
			// A second call after success returns true without charging again, so one attempt
			// never costs two proofs.
			if (acquired) {
				return true;
			}
			// With a budget of 4, the fifth permit to ask is refused. Only an empty failure buffer
			// receives the budget reason, so an earlier, more specific reason is kept.
			if (budget.used >= budget.maximumProofs) {
				budgetExhausted = true;
				if (failure.isEmpty()) {
					failure.append("DETOUR_TERMINAL_PROOF_BUDGET");
				}
				return false;
			}
			budget.used++;
			acquired = true;
			return true;
		}

		private boolean acquired() {
			return acquired;
		}

		private boolean budgetExhausted() {
			return budgetExhausted;
		}
	}

	/**
	 * The four index fields point into the x and z axis position lists, as the logging through
	 * xAxisPositions.get shows. failedRunBlocks must lie in 1..4096.
	 */
	record WaterGradeApproachAnchor(int fromXIndex, int fromZIndex, int toXIndex, int toZIndex, int failedRunBlocks) {
		WaterGradeApproachAnchor {
			if (failedRunBlocks <= 0 || failedRunBlocks > 4096) {
				throw new IllegalArgumentException("INVALID_WATER_APPROACH_ANCHOR");
			}
		}
	}

	/**
	 * Returns the first terminal candidate that admittedProfiledCandidate accepts. Otherwise it
	 * returns rejectDetour with a reason: station, label, state, query or proof budget, a terminal
	 * failure, or no safe path. It may throw CurrentRoadTerrainQuerySlice.Yield after saving
	 * resumable state, and it throws if a saved cursor no longer matches its inputs.
	 */
	private static Optional<EngineeringCandidate> boundedTerrainGuidedCandidate(
			DtcV4TerrainView view,
			RoadEdge edge,
			RoadNode startNode,
			RoadNode endNode,
			RoadPosition startPosition,
			RoadPosition endPosition,
			List<ProfileAttempt> rankedAttempts,
			int outerSequence,
			List<String> rejectedProfiles,
			int queriesBeforeSearch,
			List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
			int maxStations,
			ProfileQueryContext context,
			EndpointTangentConstraint endpointTangent,
			StringBuilder failure
	) {
		Objects.requireNonNull(endpointTangent, "endpointTangent");
		long length = edge.lengthBlocks();
		// At least two stations and a positive edge length are needed before any grid is built.
		if (maxStations < 2 || length <= 0L) {
			return rejectDetour(failure, "DETOUR_STATION_BUDGET");
		}
		// Ties go to z; for example, (0,0) to (10,10) is z-dominant. The dominant axis gets layer
		// positions and the other axis gets cross positions. The long casts keep the subtraction
		// from overflowing int.
		boolean zDominant = Math.abs((long) endPosition.z() - startPosition.z())
				>= Math.abs((long) endPosition.x() - startPosition.x());
		List<Integer> cross = zDominant
				? detourCrossAxisPositions(startPosition.x(), endPosition.x())
				: detourLayerAxisPositions(startPosition.x(), endPosition.x());
		List<Integer> layer = zDominant
				? detourLayerAxisPositions(startPosition.z(), endPosition.z())
				: detourCrossAxisPositions(startPosition.z(), endPosition.z());
		// Each axis list is then adjusted by detourEndpointTangentAxisPositions, using that axis's
		// components of the start and end tangent steps.
		List<Integer> xAxisPositions = detourEndpointTangentAxisPositions(
				cross,
				startPosition.x(),
				endPosition.x(),
				endpointTangent.startStepX(),
				endpointTangent.endStepX());
		List<Integer> zAxisPositions = detourEndpointTangentAxisPositions(
				layer,
				startPosition.z(),
				endPosition.z(),
				endpointTangent.startStepZ(),
				endpointTangent.endStepZ());
		// binarySearch assumes the axis lists are sorted ascending. A negative result means an
		// endpoint coordinate is not one of the grid positions, so no path could start or finish
		// on it.
		int startXIndex = Collections.binarySearch(xAxisPositions, startPosition.x());
		int startZIndex = Collections.binarySearch(zAxisPositions, startPosition.z());
		int endXIndex = Collections.binarySearch(xAxisPositions, endPosition.x());
		int endZIndex = Collections.binarySearch(zAxisPositions, endPosition.z());
		if (startXIndex < 0 || startZIndex < 0 || endXIndex < 0 || endZIndex < 0) {
			return rejectDetour(failure, "DETOUR_AXIS_BINDING");
		}
		// Both endpoint columns must pass the routability check before any expansion is paid for.
		if (!terrainGuidedColumnRoutable(context, knownFootprints, startPosition.x(), startPosition.z(), true)
				|| !terrainGuidedColumnRoutable(
						context,
						knownFootprints,
						endPosition.x(),
						endPosition.z(),
						true)) {
			return rejectDetour(failure, "DETOUR_ENDPOINT_UNSAFE");
		}

		// The sets and maps below are keyed by node sequence number. They hold prefixes that
		// failed before proof, per-node failed-prefix counts, longitudinal hint nodes and their
		// counts, and per-node anchor flags.
		Set<Long> failedPrefixNodes = new HashSet<>();
		Map<Long, Integer> recoveryFailureCounts = new HashMap<>();
		Set<Long> longitudinalOrderNodes = new HashSet<>();
		Map<Long, Integer> longitudinalOrderCounts = new HashMap<>();
		Map<Long, Boolean> longerWaterApproachAnchors = new HashMap<>();
		WaterGradeApproachAnchor waterGradeApproachAnchor = null;
		// The initial order is A*-like: lowest estimated total first, then the smallest estimate
		// minus path cost (nearer the goal), fewer turns, longer travel, fewer compacted stations
		// and fewer steps. Key and then sequence make the order total and deterministic.
		// subtractExact throws on overflow rather than misordering.
		Comparator<DetourSearchNode> originalQueueOrder = Comparator
				.<DetourSearchNode>comparingLong(DetourSearchNode::estimatedCost)
				.thenComparingLong(node -> Math.subtractExact(node.estimatedCost(), node.pathCost()))
				.thenComparingInt(DetourSearchNode::turns)
				.thenComparing(DetourSearchNode::traveledBlocks, Comparator.reverseOrder())
				.thenComparingInt(DetourSearchNode::compactedStations)
				.thenComparingInt(DetourSearchNode::steps)
				.thenComparing(DetourSearchNode::key)
				.thenComparingLong(DetourSearchNode::sequence);
		// Same tie-breaks as the initial order, but the primary key is detourFeasibilityPriority.
		// It is used once 128 expansions have passed.
		Comparator<DetourSearchNode> feasibilityOrder = Comparator
				.<DetourSearchNode>comparingLong(ProductionCurrentRoadPlanRevisionAssembler::detourFeasibilityPriority)
				.thenComparingLong(node -> Math.subtractExact(node.estimatedCost(), node.pathCost()))
				.thenComparingInt(DetourSearchNode::turns)
				.thenComparing(DetourSearchNode::traveledBlocks, Comparator.reverseOrder())
				.thenComparingInt(DetourSearchNode::compactedStations)
				.thenComparingInt(DetourSearchNode::steps)
				.thenComparing(DetourSearchNode::key)
				.thenComparingLong(DetourSearchNode::sequence);
		// The recovery comparator reads these three maps while it runs. That is why the resume
		// path clears and refills them in place instead of replacing them. It is also why any
		// change to their values is followed by rebuilding the queue: a PriorityQueue does not
		// reorder entries whose priority changed after insertion.
		Comparator<DetourSearchNode> recoveryOrder = detourRecoveryOrder(
				recoveryFailureCounts,
				longerWaterApproachAnchors,
				longitudinalOrderCounts);
		PriorityQueue<DetourSearchNode> queue = new PriorityQueue<>(originalQueueOrder);
		// Each key maps to its list of non-dominated labels. A queued node is live only while its
		// own label is still in that list; otherwise popping it is stale and it is skipped.
		Map<DetourKey, List<DetourLabel>> bestKnownCost = new HashMap<>();
		// The detour may be at most 1.75 times as long as the edge.
		long maximumPathBlocks = Math.floorDiv(Math.multiplyExact(length, 1_750L), 1000L);
		// When true, step counts are left out of labels (0 is passed) and the 8192-step successor
		// check is skipped.
		boolean pathBudgetCannotExceedStateHorizon = detourRawPathBudgetCannotBind(
				maximumPathBlocks,
				xAxisPositions,
				zAxisPositions);
		// When true, station compaction is not tracked: every successor gets compactedAfter 1 and
		// stationsAfter 1, and the maxStations check is skipped.
		boolean compactedStationBudgetCannotBind = vehicleSafeDetourStationUpperBound(maximumPathBlocks)
				<= maxStations;
		// Sequence numbers go up by one per created node. They serve as map keys and as the final
		// tie-break in every order.
		long sequence = 0L;
		// The start key has direction -1 (no heading yet), no turn, zero straight and compacted
		// runs, and an ordinary construction whose y bounds are both the start y.
		DetourKey initialKey = new DetourKey(
				startXIndex,
				startZIndex,
				-1,
				false,
				0,
				0,
				DetourConstructionState.ordinary(startPosition.y(), startPosition.y()));
		long initialEstimate = detourHeuristic(
				startPosition.x(),
				startPosition.z(),
				endPosition.x(),
				endPosition.z());
		// Arguments in order: key, engineering straight run 0, steps 0, turns 0, one compacted
		// station for the start itself, traveled 0, path cost 0, the heuristic estimate, sequence
		// 0 and no parent.
		DetourSearchNode initialNode = new DetourSearchNode(
				initialKey,
				0,
				0,
				0,
				1,
				0L,
				0L,
				initialEstimate,
				sequence++,
				null);
		queue.add(initialNode);
		Map<Long, DetourSearchNode> nodesBySequence = new HashMap<>();
		nodesBySequence.put(initialNode.sequence(), initialNode);
		recoveryFailureCounts.put(initialNode.sequence(), 0);
		longerWaterApproachAnchors.put(initialNode.sequence(), false);
		// The initial label must exist, or the first pop would see the start node as stale.
		bestKnownCost.put(
				initialKey,
				List.of(new DetourLabel(0L, 0L, 1, 0, 0, 0, 0, initialNode.sequence())));
		// expanded is the count limited to 8192. Most counters from here down only feed logs and
		// the saved diagnostics.
		int expanded = 0;
		int expansionAttempts = 0;
		int deniedExpansionAttempts = 0;
		int admittedLabels = 1;
		int queriesUsed = 0;
		// Holds the first terminal or station failure reason only, since it is set only while
		// empty. Budget rejections append it after a colon.
		String lastRejectedTerminal = "";
		boolean queryBudgetExhausted = false;
		boolean learnedOrderActive = false;
		boolean recoveryOrderActive = false;
		// At most four physical terminal proofs per search, across resumes.
		TerminalProofBudget terminalProofBudget = new TerminalProofBudget(4);
		int terminalAttempts = 0;
		int terminalDiagnostics = 0;
		int queuePops = 0;
		int stalePops = 0;
		int recoverySwitchExpanded = -1;
		int recoverySwitchQueries = -1;
		int recoveryQueueBefore = 0;
		int recoveryQueueAfter = 0;
		int recoveryStalePruned = 0;
		long recoveryReheapNanos = 0L;
		int recoveryReheaps = 0;
		int firstFailureExpanded = -1;
		int firstFailureRemaining = -1;
		int failedPrefixExpansions = 0;
		int unfailedAlternativeExpansions = 0;
		int failedPrefixQueuedAfterLastReheap = 0;
		int failedPrefixSuccessorsAdmitted = 0;
		int anchorAdmittedBeforeLearning = 0;
		int anchorAdmittedAfterLearning = 0;
		int anchorQueuedAfterLastReheap = 0;
		int anchorStalePops = 0;
		int anchorStalePruned = 0;
		int anchorExpanded = 0;
		int anchorTerminalAttempts = 0;
		long anchorRefreshNanos = 0L;
		int memoizedTerminalRejects = 0;
		int repeatedTerminalHits = 0;
		// Station lists already sent for a terminal attempt, whether they passed or failed. A
		// repeat is skipped without new queries.
		Set<List<HorizontalProfileStation>> provedTerminalStations = new HashSet<>();
		List<PrePhysicalTerminalFailure> prePhysicalTerminalFailures = new ArrayList<>();
		List<List<Integer>> refutedTurnSequences = new ArrayList<>();
		// A null continuation means nothing is saved and the search never yields.
		ProfileCompilationContinuation continuation = context.workContinuation;
		ProfileCompilationContinuation.AutoSearchCursor savedCursor =
				continuation == null ? null : continuation.autoSearchFor(
						edge,
						startPosition,
						endPosition,
						maxStations,
						xAxisPositions,
						zAxisPositions);
		// Resuming requires the same paid query count, query baseline, ranked attempts, outer
		// sequence and rejected profiles. Any difference throws, because the saved queue and costs
		// would describe a different search.
		if (savedCursor != null) {
			if (context.usedQueries() != savedCursor.queries().paidQueries()
					|| queriesBeforeSearch != savedCursor.queriesBeforeSearch()
					|| !rankedAttempts.equals(savedCursor.rankedAttempts())
					|| outerSequence != savedCursor.outerSequence()
					|| !rejectedProfiles.equals(savedCursor.rejectedProfiles())) {
				throw new IllegalStateException("PROFILE_AUTO_SEARCH_RECEIPT_CHANGED");
			}
			failedPrefixNodes.addAll(savedCursor.failedPrefixNodes());
			recoveryFailureCounts.clear();
			recoveryFailureCounts.putAll(savedCursor.recoveryFailureCounts());
			longitudinalOrderNodes.addAll(savedCursor.longitudinalOrderNodes());
			longitudinalOrderCounts.clear();
			longitudinalOrderCounts.putAll(savedCursor.longitudinalOrderCounts());
			longerWaterApproachAnchors.clear();
			longerWaterApproachAnchors.putAll(savedCursor.longerWaterApproachAnchors());
			waterGradeApproachAnchor = savedCursor.waterGradeApproachAnchor();
			// The queue is rebuilt with the comparator of the phase that was active when the state
			// was saved, with recovery taking precedence over feasibility.
			queue = new PriorityQueue<>(
					savedCursor.recoveryOrderActive() ? recoveryOrder
					: savedCursor.feasibilityOrderActive() ? feasibilityOrder
					: originalQueueOrder);
			queue.addAll(savedCursor.open());
			bestKnownCost.clear();
			bestKnownCost.putAll(savedCursor.nondominated());
			nodesBySequence.clear();
			nodesBySequence.putAll(savedCursor.nodesBySequence());
			provedTerminalStations.addAll(savedCursor.provedTerminals());
			prePhysicalTerminalFailures.addAll(savedCursor.prePhysicalFailures());
			refutedTurnSequences.addAll(savedCursor.refutedTurnSequences());
			// Restoring sequence keeps new nodes from reusing sequence numbers already in the
			// restored maps.
			sequence = savedCursor.sequence();
			expanded = savedCursor.expanded();
			queriesUsed = savedCursor.searchQueriesUsed();
			terminalProofBudget.used = savedCursor.terminalProofsUsed();
			lastRejectedTerminal = savedCursor.terminalFailure();
			queryBudgetExhausted = savedCursor.queryBudgetReached();
			learnedOrderActive = savedCursor.feasibilityOrderActive();
			recoveryOrderActive = savedCursor.recoveryOrderActive();
			ProfileCompilationContinuation.AutoSearchDiagnostics diagnostics =
					savedCursor.diagnostics();
			expansionAttempts = diagnostics.expansionAttempts();
			deniedExpansionAttempts = diagnostics.deniedExpansionAttempts();
			admittedLabels = diagnostics.admittedLabels();
			terminalAttempts = diagnostics.terminalAttempts();
			terminalDiagnostics = diagnostics.terminalDiagnostics();
			queuePops = diagnostics.queuePops();
			stalePops = diagnostics.staleQueuePops();
			recoverySwitchExpanded = diagnostics.recoveryExpandedAtSwitch();
			recoverySwitchQueries = diagnostics.recoveryQueriesAtSwitch();
			recoveryQueueBefore = diagnostics.recoveryQueueBefore();
			recoveryQueueAfter = diagnostics.recoveryQueueAfter();
			recoveryStalePruned = diagnostics.recoveryStalePruned();
			recoveryReheapNanos = diagnostics.recoveryReheapNanos();
			recoveryReheaps = diagnostics.recoveryReheaps();
			firstFailureExpanded = diagnostics.firstPrefixFailureExpanded();
			firstFailureRemaining = diagnostics.firstPrefixFailureBudgetRemaining();
			failedPrefixExpansions = diagnostics.knownFailedPrefixExpansions();
			unfailedAlternativeExpansions = diagnostics.unfailedAlternativeExpansions();
			failedPrefixQueuedAfterLastReheap = diagnostics.failedPrefixQueuedAtLastReheap();
			failedPrefixSuccessorsAdmitted = diagnostics.failedPrefixSuccessorsAdmitted();
			anchorAdmittedBeforeLearning = diagnostics.anchorExistingAdmissions();
			anchorAdmittedAfterLearning = diagnostics.anchorFutureAdmissions();
			anchorQueuedAfterLastReheap = diagnostics.anchorQueuedAtLastReheap();
			anchorStalePops = diagnostics.anchorStalePops();
			anchorStalePruned = diagnostics.anchorStalePrunedAtReheap();
			anchorExpanded = diagnostics.anchorExpanded();
			anchorTerminalAttempts = diagnostics.anchorTerminalAttempts();
			anchorRefreshNanos = diagnostics.anchorRefreshNanos();
			memoizedTerminalRejects = diagnostics.memoizedTerminalRejects();
			repeatedTerminalHits = diagnostics.repeatedTerminalHits();
		}
		while (!queue.isEmpty()) {
			if (continuation != null) {
				boolean sliceElapsed = continuation.querySlice.sliceExpired();
				// Save the search state on the first pop, every 16 pops and whenever the slice runs out.
				if (queuePops == 0 || sliceElapsed || queuePops % 16 == 0) {
					// retainAutoSearch reports whether the saved state allows an exact resume.
					boolean exactResume = continuation.retainAutoSearch(
						edge,
						startNode,
						endNode,
						endpointTangent,
						startPosition,
						endPosition,
						maxStations,
						rankedAttempts,
						outerSequence,
						queriesBeforeSearch,
						rejectedProfiles,
						xAxisPositions,
						zAxisPositions,
						queue,
						bestKnownCost,
						nodesBySequence,
						recoveryFailureCounts,
						longerWaterApproachAnchors,
						longitudinalOrderNodes,
						longitudinalOrderCounts,
						failedPrefixNodes,
						waterGradeApproachAnchor,
						provedTerminalStations,
						prePhysicalTerminalFailures,
						refutedTurnSequences,
						sequence,
						expanded,
						queriesUsed,
						terminalProofBudget.used(),
						lastRejectedTerminal,
						queryBudgetExhausted,
						learnedOrderActive,
						recoveryOrderActive,
						new ProfileCompilationContinuation.AutoSearchDiagnostics(
							expansionAttempts,
							deniedExpansionAttempts,
							admittedLabels,
							terminalAttempts,
							terminalDiagnostics,
							queuePops,
							stalePops,
							recoverySwitchExpanded,
							recoverySwitchQueries,
							recoveryQueueBefore,
							recoveryQueueAfter,
							recoveryStalePruned,
							recoveryReheapNanos,
							recoveryReheaps,
							firstFailureExpanded,
							firstFailureRemaining,
							failedPrefixExpansions,
							unfailedAlternativeExpansions,
							failedPrefixQueuedAfterLastReheap,
							failedPrefixSuccessorsAdmitted,
							anchorAdmittedBeforeLearning,
							anchorAdmittedAfterLearning,
							anchorQueuedAfterLastReheap,
							anchorStalePops,
							anchorStalePruned,
							anchorExpanded,
							anchorTerminalAttempts,
							anchorRefreshNanos,
							memoizedTerminalRejects,
							repeatedTerminalHits),
						context);
					// Yields only after at least one pop. On the first pass the state is saved but
					// the search goes on, so every slice makes progress even if it starts already
					// expired.
					if (sliceElapsed && exactResume && queuePops > 0) {
						throw new CurrentRoadTerrainQuerySlice.Yield();
					}
				}
			}
			// After 128 expansions the open queue is reordered by feasibility, dropping stale entries.
			if (!learnedOrderActive && !recoveryOrderActive && expanded >= 128) {
				// Stale entries are dropped while copying into the new queue. This happens once,
				// since learnedOrderActive then stays true. The continue rechecks the loop,
				// because pruning can empty the queue.
				PriorityQueue<DetourSearchNode> orderedQueue = new PriorityQueue<>(feasibilityOrder);
				for (DetourSearchNode queuedNode : queue) {
					if (containsDetourLabel(bestKnownCost.get(queuedNode.key()), queuedNode)) {
						orderedQueue.add(queuedNode);
					}
				}
				queue = orderedQueue;
				learnedOrderActive = true;
				continue;
			}
			DetourSearchNode node = queue.remove();
			queuePops++;
			// A node whose label was dominated or purged after it was queued is counted and
			// discarded without expansion.
			if (!containsDetourLabel(bestKnownCost.get(node.key()), node)) {
				stalePops++;
				if (waterGradeApproachAnchor != null
						&& requiredLongerWaterApproachAnchor(longerWaterApproachAnchors, node)) {
					anchorStalePops++;
				}
				continue;
			}
			expansionAttempts++;
			// Checked before incrementing, so at most 8192 live nodes are expanded; the next live
			// pop ends the whole search.
			if (expanded >= 8192) {
				deniedExpansionAttempts++;
				logWaterGradeAnchorSummary(
						"STATE_BUDGET",
						edge.id(),
						waterGradeApproachAnchor,
						anchorAdmittedBeforeLearning,
						anchorAdmittedAfterLearning,
						anchorQueuedAfterLastReheap,
						anchorStalePops,
						anchorStalePruned,
						anchorExpanded,
						anchorTerminalAttempts,
						anchorRefreshNanos,
						recoveryReheapNanos,
						queriesUsed,
						context.usedQueries());
				LOGGER.info(
					"DTC Road terrain-guided search exhausted edge={} expanded_states={} expansion_attempts={} denied_expansion_attempts={} admitted_labels={} queue_pops={} stale_pops={} terminal_attempts={} repeated_terminal_hits={} memoized_terminal_rejections={} avoided_full_checks={} proofs={} search_queries={} total_queries={} recovery_expanded_states={} recovery_queries={} first_prefix_failure_state={} first_prefix_failure_budget_remaining={} known_failed_prefix_expansions={} unfailed_alternative_expansions={} failed_prefix_successors_admitted={} recovery_reheaps={} recovery_queue_before={} recovery_queue_after={} failed_prefix_queued={} recovery_stale_pruned={} recovery_reheap_micros={}",
					edge.id(),
					expanded,
					expansionAttempts,
					deniedExpansionAttempts,
					admittedLabels,
					queuePops,
					stalePops,
					terminalAttempts,
					repeatedTerminalHits,
					memoizedTerminalRejects,
					repeatedTerminalHits,
					terminalProofBudget.used(),
					queriesUsed,
					context.usedQueries(),
					recoverySwitchExpanded < 0 ? 0 : expanded - recoverySwitchExpanded,
					recoverySwitchQueries < 0 ? 0 : queriesUsed - recoverySwitchQueries,
					firstFailureExpanded,
					firstFailureRemaining,
					failedPrefixExpansions,
					unfailedAlternativeExpansions,
					failedPrefixSuccessorsAdmitted,
					recoveryReheaps,
					recoveryQueueBefore,
					recoveryQueueAfter,
					failedPrefixQueuedAfterLastReheap,
					recoveryStalePruned,
					recoveryReheapNanos / 1_000L);
				// Example result: "DETOUR_STATE_BUDGET:" followed by the first terminal failure
				// reason, if any was recorded.
				return rejectDetour(
						failure,
						"DETOUR_STATE_BUDGET" + (lastRejectedTerminal.isEmpty()
								? ""
								: ":" + lastRejectedTerminal));
			}
			expanded++;
			if (waterGradeApproachAnchor != null
					&& requiredLongerWaterApproachAnchor(longerWaterApproachAnchors, node)) {
				anchorExpanded++;
			}
			// Splits expansions into descendants of a failed prefix and unrelated nodes once any
			// failed prefix is known; diagnostics only.
			if (!failedPrefixNodes.isEmpty()) {
				if (requiredDetourFailureCount(recoveryFailureCounts, node) > 0) {
					failedPrefixExpansions++;
				} else {
					unfailedAlternativeExpansions++;
				}
			}
			// A node at the end cell is never expanded further; every branch below ends in
			// continue or return.
			if (node.key().xIndex() == endXIndex && node.key().zIndex() == endZIndex) {
				// When an end tangent is required, the last step's direction must match it. A node
				// with direction -1 never took a step, so it fails.
				boolean validEnd = !endpointTangent.endRequired()
						|| (node.key().direction() >= 0
								&& endpointTangent.endMatches(
										DETOUR_DIRECTIONS[node.key().direction()][0],
										DETOUR_DIRECTIONS[node.key().direction()][1]));
				// A path with no turn and no tangent requirement is always fine. Otherwise the
				// final straight run must be at least 6 blocks. Since straightRunBlocks is capped
				// at 12, this still tests correctly.
				boolean vehicleTurnGeometryFeasible = (!node.key().hasTurn()
						&& !endpointTangent.endRequired()
						&& !endpointTangent.startRequired())
						|| node.key().straightRunBlocks() >= 6;
				if (validEnd && vehicleTurnGeometryFeasible) {
					StringBuilder stationFailure = new StringBuilder();
					// Builds the station list for this node's path within maxStations. On failure
					// it leaves an empty result and writes a reason to stationFailure.
					Optional<List<HorizontalProfileStation>> terminalStations = detourStations(
							node,
							xAxisPositions,
							zAxisPositions,
							length,
							maxStations,
							stationFailure);
					// Set.add returns false for a station list already tried, so the same geometry
					// reached by a different search path is not profiled twice. It is counted as
					// memoized when it matches a stored pre-physical failure.
					if (terminalStations.isPresent()
							&& !provedTerminalStations.add(terminalStations.orElseThrow())) {
						repeatedTerminalHits++;
						if (matchingPrePhysicalTerminalFailure(
								terminalStations.orElseThrow(),
								prePhysicalTerminalFailures).isPresent()) {
							memoizedTerminalRejects++;
						}
						continue;
					}
					if (terminalStations.isPresent()) {
						terminalAttempts++;
						if (waterGradeApproachAnchor != null
								&& requiredLongerWaterApproachAnchor(longerWaterApproachAnchors, node)) {
							anchorTerminalAttempts++;
						}
						int beforeTerminalQueries = context.usedQueries();
						List<HorizontalProfileStation> rawTerminalStations = terminalStations.orElseThrow();
						// Each attempt gets a fresh permit drawing on the shared budget of four,
						// so a failure caught before the proof stage costs nothing.
						TerminalProofPermit permit = terminalProofBudget.newPermit();
						StringBuilder terminalFailure = new StringBuilder();
						Optional<EngineeringCandidate> terminalCandidate =
								admittedProfiledCandidate(
										view,
										edge,
										startPosition,
										endPosition,
										knownFootprints,
										rawTerminalStations,
										context,
										terminalFailure,
										endpointTangent,
										permit);
						// The hint is taken for every attempt so it cannot carry over, even though
						// it is only used when a proof was charged.
						LongitudinalOrderHint longitudinalHint = context.takeLongitudinalOrderHint(
								edge,
								rawTerminalStations,
								permit);
						int terminalQueries = Math.subtractExact(context.usedQueries(), beforeTerminalQueries);
						// Running out of proofs ends the whole search, not just this attempt.
						if (permit.budgetExhausted()) {
							logWaterGradeAnchorSummary(
									"PROOF_BUDGET",
									edge.id(),
									waterGradeApproachAnchor,
									anchorAdmittedBeforeLearning,
									anchorAdmittedAfterLearning,
									anchorQueuedAfterLastReheap,
									anchorStalePops,
									anchorStalePruned,
									anchorExpanded,
									anchorTerminalAttempts,
									anchorRefreshNanos,
									recoveryReheapNanos,
									queriesUsed,
									context.usedQueries());
							return rejectDetour(
									failure,
									"DETOUR_TERMINAL_PROOF_BUDGET"
											+ (lastRejectedTerminal.isEmpty()
													? ""
													: ":" + lastRejectedTerminal));
						}
						if (terminalCandidate.isPresent()) {
							logWaterGradeAnchorSummary(
									"ACCEPTED",
									edge.id(),
									waterGradeApproachAnchor,
									anchorAdmittedBeforeLearning,
									anchorAdmittedAfterLearning,
									anchorQueuedAfterLastReheap,
									anchorStalePops,
									anchorStalePruned,
									anchorExpanded,
									anchorTerminalAttempts,
									anchorRefreshNanos,
									recoveryReheapNanos,
									queriesUsed,
									context.usedQueries());
							LOGGER.info(
					"DTC Road terrain-guided search accepted edge={} expanded_states={} expansion_attempts={} denied_expansion_attempts={} admitted_labels={} queue_pops={} stale_pops={} terminal_attempts={} repeated_terminal_hits={} memoized_terminal_rejections={} avoided_full_checks={} proofs={} search_queries={} total_queries={} recovery_expanded_states={} recovery_queries={} first_prefix_failure_state={} first_prefix_failure_budget_remaining={} known_failed_prefix_expansions={} unfailed_alternative_expansions={} failed_prefix_successors_admitted={} recovery_reheaps={} recovery_queue_before={} recovery_queue_after={} failed_prefix_queued={} recovery_stale_pruned={} recovery_reheap_micros={}",
									edge.id(),
									expanded,
									expansionAttempts,
									deniedExpansionAttempts,
									admittedLabels,
									queuePops,
									stalePops,
									terminalAttempts,
									repeatedTerminalHits,
									memoizedTerminalRejects,
									repeatedTerminalHits,
									terminalProofBudget.used(),
									queriesUsed,
									context.usedQueries(),
									recoverySwitchExpanded < 0 ? 0 : expanded - recoverySwitchExpanded,
									recoverySwitchQueries < 0 ? 0 : queriesUsed - recoverySwitchQueries,
									firstFailureExpanded,
									firstFailureRemaining,
									failedPrefixExpansions,
									unfailedAlternativeExpansions,
									failedPrefixSuccessorsAdmitted,
									recoveryReheaps,
									recoveryQueueBefore,
									recoveryQueueAfter,
									failedPrefixQueuedAfterLastReheap,
									recoveryStalePruned,
									recoveryReheapNanos / 1_000L);
							return terminalCandidate;
						}
						boolean recoveryChanged = false;
						PrePhysicalTerminalFailure preFailure = null;
						// A turn sequence parsed from the failure text is learned only if new and
						// only while fewer than 32 are stored. Matching labels are then purged,
						// which turns their queued nodes stale.
						List<Integer> refutedTurnSequence = refutedTurnSequence(
								terminalFailure.toString()).orElse(null);
						if (refutedTurnSequence != null
								&& !refutedTurnSequences.contains(refutedTurnSequence)
								&& refutedTurnSequences.size() < 32) {
							refutedTurnSequences.add(refutedTurnSequence);
							int purged = purgeRefutedTurnLabels(
									bestKnownCost,
									nodesBySequence,
									refutedTurnSequence,
									xAxisPositions,
									zAxisPositions);
							recoveryChanged = true;
							LOGGER.info(
									"DTC Road terrain-guided refuted turn sequence learned edge={} turns={} sequences={} purged_labels={} expanded_states={} terminal_attempts={} reason_prefix={}",
									edge.id(),
									refutedTurnSequence,
									refutedTurnSequences.size(),
									purged,
									expanded,
									terminalAttempts,
									terminalFailure.length() > 48
											? terminalFailure.substring(0, 48)
											: terminalFailure.toString());
						}
						// No charged permit means the rejection happened before the physical proof
						// stage, so the failure can be reduced to a station prefix for later
						// ordering.
						if (!permit.acquired()) {
							preFailure = prePhysicalTerminalFailure(
									rawTerminalStations,
									terminalFailure.toString()).orElse(null);
							if (preFailure == null
									&& terminalFailure.toString().startsWith(
											"COALESCED_MIXED_BRIDGE_UNSUPPORTED@")
									&& context.logOnce(
											"coalesced-bank-no-prefix",
											edge.id())) {
								LOGGER.info(
										"DTC Road coalesced bridge bank has no raw search prefix edge={} raw_stations={}",
										edge.id(), rawTerminalStations);
							}
							if (preFailure != null
									&& !containsPrePhysicalTerminalFailure(
											prePhysicalTerminalFailures,
											preFailure)) {
								prePhysicalTerminalFailures.add(preFailure);
							}
						}
						if (!permit.acquired() && preFailure != null) {
							// Maps the failure onto an ancestor of this node. Only a newly seen
							// prefix changes recovery state: counts are cleared and recomputed for
							// every known node.
							DetourSearchNode failedNode = detourFailurePriorityNode(
									node,
									preFailure,
									xAxisPositions,
									zAxisPositions).orElse(null);
							if (failedNode != null && failedPrefixNodes.add(failedNode.sequence())) {
								recoveryChanged = true;
								recoveryFailureCounts.clear();
								refreshDetourLabelFailureCounts(
										bestKnownCost,
										nodesBySequence,
										failedPrefixNodes,
										recoveryFailureCounts);
								// Records the first failure only. Example: learned at 300
								// expansions, it logs 7892 remaining.
								if (firstFailureExpanded < 0) {
									firstFailureExpanded = expanded;
									firstFailureRemaining = Math.subtractExact(8192, expanded);
								}
								if (context.logOnce(
										"detour-failed-prefix",
										edge.id(),
										expanded,
										failedNode.sequence(),
										preFailure.x(),
										preFailure.z(),
										failedPrefixNodes.size(),
										queriesUsed,
										context.usedQueries())) {
									LOGGER.info(
											"DTC Road terrain-guided failed prefix learned edge={} expanded_states={} expansion_budget_remaining={} prefix_node_sequence={} failure_x={} failure_z={} failed_prefixes={} search_queries={} total_queries={}",
											edge.id(),
											expanded,
											Math.subtractExact(8192, expanded),
											failedNode.sequence(),
											preFailure.x(),
											preFailure.z(),
											failedPrefixNodes.size(),
											queriesUsed,
											context.usedQueries());
								}
							}
							// Only one water-grade anchor is learned per search. Existing nodes
							// are then marked, and the number marked is recorded for diagnostics.
							if (waterGradeApproachAnchor == null) {
								WaterGradeApproachAnchor anchor = waterGradeApproachAnchor(
										node,
										preFailure,
										xAxisPositions,
										zAxisPositions).orElse(null);
								if (anchor != null) {
									waterGradeApproachAnchor = anchor;
									long refreshStarted = System.nanoTime();
									anchorAdmittedBeforeLearning =
											refreshLongerWaterApproachAnchors(
											nodesBySequence,
											sequence,
											anchor,
											longerWaterApproachAnchors);
									anchorRefreshNanos = Math.addExact(
											anchorRefreshNanos,
											System.nanoTime() - refreshStarted);
									recoveryChanged = true;
									if (context.logOnce(
											"detour-anchor-learned",
											edge.id(),
											xAxisPositions.get(anchor.fromXIndex()),
											zAxisPositions.get(anchor.fromZIndex()),
											xAxisPositions.get(anchor.toXIndex()),
											zAxisPositions.get(anchor.toZIndex()),
											anchor.failedRunBlocks(),
											anchorAdmittedBeforeLearning,
											expanded,
											queriesUsed,
											context.usedQueries())) {
										LOGGER.info(
											"DTC Road longer-water-approach search anchor learned edge={} from=({},{}),to=({},{}),failed_run={} existing_anchored_admissions={} expanded_states={} search_queries={} total_queries={} note=ORDER_ONLY_NOT_PHYSICAL_PROOF",
												edge.id(),
												xAxisPositions.get(anchor.fromXIndex()),
												zAxisPositions.get(anchor.fromZIndex()),
												xAxisPositions.get(anchor.toXIndex()),
												zAxisPositions.get(anchor.toZIndex()),
												anchor.failedRunBlocks(),
												anchorAdmittedBeforeLearning,
												expanded,
												queriesUsed,
												context.usedQueries());
									}
								}
							}
						}
						// Needs a charged proof and a hint. At most four hint nodes are kept, and
						// every known node's count is recomputed, which changes order only.
						if (permit.acquired() && longitudinalHint != null) {
							DetourSearchNode longitudinalNode =
									longitudinalFailurePriorityNode(
											node,
											rawTerminalStations,
											longitudinalHint.witness(),
											xAxisPositions,
											zAxisPositions).orElse(null);
							if (longitudinalNode != null
									&& longitudinalOrderNodes.size() < 4
									&& longitudinalOrderNodes.add(longitudinalNode.sequence())) {
								recoveryChanged = true;
								longitudinalOrderCounts.clear();
								for (DetourSearchNode known : nodesBySequence.values()) {
									detourFailedPrefixCount(
											known,
											longitudinalOrderNodes,
											longitudinalOrderCounts);
								}
								VehicleLongitudinalPreflight.UnderbodyWitness hintWitness =
										longitudinalHint.witness();
								if (context.logOnce(
										"detour-longitudinal-order-hint",
										edge.id(),
										hintWitness.candidateId(),
										hintWitness.policyRootSha256(),
										hintWitness.badOrdinal(),
										longitudinalNode.sequence(),
										expanded,
										terminalProofBudget.used())) {
									LOGGER.info(
											"DTC Road longitudinal search-order hint edge={} candidate={} policy={} bad_ordinal={} failure_x={} failure_z={} prefix_node_sequence={} proofs={} note=ORDER_ONLY_NOT_PREFIX_REJECTION",
											edge.id(),
											hintWitness.candidateId(),
											hintWitness.policyRootSha256(),
											hintWitness.badOrdinal(),
											hintWitness.badX(),
											hintWitness.badZ(),
											longitudinalNode.sequence(),
											terminalProofBudget.used());
								}
							}
						}
						// Rejections after a charged proof are always logged; pre-physical ones
						// only for the first 16.
						if (permit.acquired() || terminalDiagnostics < 16) {
							if (!permit.acquired()) {
								terminalDiagnostics++;
							}
							String bounds = detourTerminalBounds(rawTerminalStations);
							if (context.logOnce(
									"detour-terminal-rejected",
									edge.id(),
									terminalAttempts,
									expanded,
									node.turns(),
									node.traveledBlocks(),
									permit.acquired(),
									bounds,
									terminalQueries,
									terminalFailure.toString())) {
								LOGGER.info(
										"DTC Road terrain-guided terminal rejected edge={} attempt={} states={} turns={} length={} physical_proof={} memoized={} bounds={} queries={} reason={}",
										edge.id(),
										terminalAttempts,
										expanded,
										node.turns(),
										node.traveledBlocks(),
										permit.acquired(),
										false,
										bounds,
										terminalQueries,
										terminalFailure);
							}
						}
						// Rebuild the open queue in recovery order once a pre-physical failure is seen
						// or whenever the learned failure information changed.
						if ((!permit.acquired() && !recoveryOrderActive) || recoveryChanged) {
							// The expansion and query counts at the first switch are kept so final
							// logs can report work done in recovery mode.
							long recoveryStarted = System.nanoTime();
							if (!recoveryOrderActive) {
								recoverySwitchExpanded = expanded;
								recoverySwitchQueries = queriesUsed;
							}
							recoveryQueueBefore = queue.size();
							int refreshedFailedPriorities = 0;
							int refreshedAnchorPriorities = 0;
							PriorityQueue<DetourSearchNode> recoveryQueue =
									new PriorityQueue<>(recoveryOrder);
							for (DetourSearchNode open : queue) {
								// The failed-prefix count is computed for each open node before
								// its stale check, so the comparator finds counts for every node
								// it will compare.
								int failedCount = detourFailedPrefixCount(
										open,
										failedPrefixNodes,
										recoveryFailureCounts);
								if (containsDetourLabel(
										bestKnownCost.get(open.key()),
										open)) {
									if (failedCount > 0) {
										refreshedFailedPriorities++;
									}
									if (waterGradeApproachAnchor != null
											&& requiredLongerWaterApproachAnchor(
											longerWaterApproachAnchors,
											open)) {
										refreshedAnchorPriorities++;
									}
									recoveryQueue.add(open);
								} else {
									recoveryStalePruned++;
									if (waterGradeApproachAnchor != null
											&& requiredLongerWaterApproachAnchor(
											longerWaterApproachAnchors,
											open)) {
										anchorStalePruned++;
									}
								}
							}
							queue = recoveryQueue;
							recoveryQueueAfter = recoveryQueue.size();
							failedPrefixQueuedAfterLastReheap = refreshedFailedPriorities;
							anchorQueuedAfterLastReheap = refreshedAnchorPriorities;
							recoveryReheapNanos = Math.addExact(
									recoveryReheapNanos,
									Math.subtractExact(System.nanoTime(), recoveryStarted));
							recoveryReheaps++;
							// Setting both flags stops the 128-expansion feasibility reorder from
							// replacing the recovery order later.
							learnedOrderActive = true;
							recoveryOrderActive = true;
							// -1 marks an empty queue in the logged peek values.
							int nextFailureCount = recoveryQueue.isEmpty()
									? -1
									: requiredDetourFailureCount(
											recoveryFailureCounts,
											recoveryQueue.peek());
							int nextTurnCount = recoveryQueue.isEmpty()
									? -1
									: recoveryQueue.peek().turns();
							if (context.logOnce(
									"detour-recovery-reheap",
									edge.id(),
									expanded,
									expansionAttempts,
									node.turns(),
									recoveryQueueBefore,
									recoveryQueueAfter,
									refreshedFailedPriorities,
									recoveryStalePruned,
									nextFailureCount,
									nextTurnCount,
									queriesUsed,
									context.usedQueries(),
									terminalAttempts,
									memoizedTerminalRejects,
									terminalProofBudget.used(),
									recoveryReheaps)) {
								LOGGER.info(
										"DTC Road terrain-guided recovery reheap edge={} expanded_states={} expansion_attempts={} rejected_turns={} queue_before={} queue_after={} failed_prefix_queued={} stale_pruned_total={} next_failed_prefix_count={} next_turns={} search_queries={} total_queries={} terminal_attempts={} memoized_terminal_rejections={} proofs={} reheap_count={} reheap_micros_total={}",
										edge.id(),
										expanded,
										expansionAttempts,
										node.turns(),
										recoveryQueueBefore,
										recoveryQueueAfter,
										refreshedFailedPriorities,
										recoveryStalePruned,
										nextFailureCount,
										nextTurnCount,
										queriesUsed,
										context.usedQueries(),
										terminalAttempts,
										memoizedTerminalRejects,
										terminalProofBudget.used(),
										recoveryReheaps,
										recoveryReheapNanos / 1_000L);
							}
						}
						// Only the first non-empty terminal failure is kept as the reported
						// reason.
						if (lastRejectedTerminal.isEmpty() && !terminalFailure.isEmpty()) {
							lastRejectedTerminal = terminalFailure.toString();
						}
						continue;
					}
					// A station-building failure becomes the reason only if no earlier reason
					// exists.
					if (terminalStations.isEmpty() && lastRejectedTerminal.isEmpty()) {
						lastRejectedTerminal = stationFailure.toString();
					}
					continue;
				}
				// The turn-geometry reason is recorded only when the end direction itself was
				// acceptable.
				if (validEnd && lastRejectedTerminal.isEmpty()) {
					lastRejectedTerminal = "DETOUR_VEHICLE_TURN_GEOMETRY";
				}
				continue;
			}
			// Prefetches samples for every in-bounds neighbour before the filtered loop, including
			// neighbours the loop will later skip.
			for (int index = 0; index < DETOUR_DIRECTIONS.length; index++) {
				int nextX = node.key().xIndex() + DETOUR_DIRECTIONS[index][0];
				int nextZ = node.key().zIndex() + DETOUR_DIRECTIONS[index][1];
				if (nextX >= 0 && nextX < xAxisPositions.size()
						&& nextZ >= 0 && nextZ < zAxisPositions.size()) {
					int fromX = xAxisPositions.get(node.key().xIndex());
					int fromZ = zAxisPositions.get(node.key().zIndex());
					int toX = xAxisPositions.get(nextX);
					int toZ = zAxisPositions.get(nextZ);
					prefetchEdgeSamples(context, fromX, fromZ, toX, toZ);
				}
			}
			for (int index = 0; index < DETOUR_DIRECTIONS.length; index++) {
				// The first step must follow the required start tangent.
				if (node.key().direction() < 0
						&& endpointTangent.startRequired()
						&& !endpointTangent.startMatches(
								DETOUR_DIRECTIONS[index][0],
								DETOUR_DIRECTIONS[index][1])) {
					continue;
				}
				// Neighbours are adjacent grid cells, so one axis changes by one index and the
				// other stays the same.
				int nextX = node.key().xIndex() + DETOUR_DIRECTIONS[index][0];
				int nextZ = node.key().zIndex() + DETOUR_DIRECTIONS[index][1];
				if (nextX < 0 || nextX >= xAxisPositions.size()
						|| nextZ < 0 || nextZ >= zAxisPositions.size()) {
					continue;
				}
				int fromX = xAxisPositions.get(node.key().xIndex());
				int fromZ = zAxisPositions.get(node.key().zIndex());
				int toX = xAxisPositions.get(nextX);
				int toZ = zAxisPositions.get(nextZ);
				// The distance is the gap between adjacent axis positions. Zero or more than 256
				// blocks is skipped.
				long edgeLength = Math.addExact(
						Math.abs((long) toX - fromX),
						Math.abs((long) toZ - fromZ));
				if (edgeLength <= 0L || edgeLength > 256L) {
					continue;
				}
				long traveledAfter = Math.addExact(node.traveledBlocks(), edgeLength);
				long remainingEstimate = Math.addExact(
						Math.abs((long) endPosition.x() - toX),
						Math.abs((long) endPosition.z() - toZ));
				// Prunes when travel so far plus the Manhattan remainder would exceed the budget.
				// Example: budget 700, traveled 500 after this edge, remainder 250 gives 750, so
				// the neighbour is skipped.
				if (traveledAfter > maximumPathBlocks
						|| Math.addExact(traveledAfter, remainingEstimate) > maximumPathBlocks) {
					continue;
				}
				int priorDirection = node.key().direction();
				boolean turns = priorDirection >= 0 && priorDirection != index;
				if (turns) {
					// Reversing onto the previous heading is never allowed.
					int oppositeX = -DETOUR_DIRECTIONS[priorDirection][0];
					int oppositeZ = -DETOUR_DIRECTIONS[priorDirection][1];
					if (DETOUR_DIRECTIONS[index][0] == oppositeX
							&& DETOUR_DIRECTIONS[index][1] == oppositeZ) {
						continue;
					}
					// The first turn needs a 6-block straight run before it; later turns need 12.
					int minimumTurnSpacing = node.key().hasTurn()
							? Math.multiplyExact(2, 6)
							: 6;
					if (node.key().straightRunBlocks() < minimumTurnSpacing) {
						continue;
					}
				}
				// Decisions compare the run only with 6 and 12, so capping at 12 changes no
				// outcome and merges keys that would otherwise differ.
				int straightAfter = Math.min(
						Math.multiplyExact(2, 6),
						turns
								? Math.toIntExact(edgeLength)
								: Math.addExact(node.key().straightRunBlocks(), Math.toIntExact(edgeLength)));
				int engineeringStraightAfter = engineeringStraightRunAfterEdge(
						node.engineeringStraightRunBlocks(),
						turns,
						edgeLength);
				// Continuing straight extends the current compacted run without a new station, up
				// to 256 blocks. Example: run 200 plus edge 60 fails the test 200 <= 196, so a new
				// station starts with run 60.
				boolean compactionAvailable = !compactedStationBudgetCannotBind
						&& priorDirection >= 0
						&& !turns
						&& node.key().compactedRunBlocks() <= 256L - edgeLength;
				int compactedAfter = compactedStationBudgetCannotBind
						? 1
						: compactionAvailable
								? Math.addExact(node.key().compactedRunBlocks(), Math.toIntExact(edgeLength))
								: Math.toIntExact(edgeLength);
				int stationsAfter = compactedStationBudgetCannotBind
						? 1
						: compactionAvailable ? node.compactedStations() : Math.addExact(node.compactedStations(), 1);
				if (!compactedStationBudgetCannotBind && stationsAfter > maxStations) {
					continue;
				}
				int stepsAfter = Math.addExact(node.steps(), 1);
				// The +1 leaves room for the terminal state within the 8192 horizon.
				if (!pathBudgetCannotExceedStateHorizon
						&& Math.addExact(stepsAfter, 1) > 8192) {
					continue;
				}
				// Turning is refused at a surface-water column.
				if (turns
						&& context.surface(fromX, fromZ).kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
					continue;
				}
				// Skips a turn that would complete a refuted turn sequence.
				if (turns && !refutedTurnSequences.isEmpty()
						&& completesRefutedTurnSequence(
								node,
								index,
								refutedTurnSequences,
								xAxisPositions,
								zAxisPositions)) {
					continue;
				}

				int priorDx = priorDirection < 0 ? 0 : DETOUR_DIRECTIONS[priorDirection][0];
				int priorDz = priorDirection < 0 ? 0 : DETOUR_DIRECTIONS[priorDirection][1];
				int nextDx = DETOUR_DIRECTIONS[index][0];
				int nextDz = DETOUR_DIRECTIONS[index][1];
				DetourEdgeQueryDemand edgeDemand = terrainGuidedEdgeQueryDemand(
						context,
						fromX,
						fromZ,
						toX,
						toZ);
				// Demand is checked before paying any query. Running short marks the budget
				// reached, but other directions may still fit, so the loop goes on.
				if (edgeDemand.logical() > context.remainingQueries()
						|| !detourEdgeQueryAllowed(
								queriesUsed,
								edgeDemand.provider(),
								context.remainingProviderCalls())) {
					queryBudgetExhausted = true;
					continue;
				}
				// The provider-call delta is added to queriesUsed on every exit path below,
				// including rejected transitions, so paid queries are always counted.
				int beforeQueries = context.providerCalls();
				DetourConstructionTransition transition = terrainGuidedEdgeCost(
						context,
						knownFootprints,
						node.key().construction(),
						fromX,
						fromZ,
						toX,
						toZ,
						edge.roadClass());
				// A null transition marks the edge as impassable for this construction state.
				if (transition == null) {
					queriesUsed = Math.addExact(
							queriesUsed,
							Math.subtractExact(context.providerCalls(), beforeQueries));
					continue;
				}
				if (turns) {
					// At a turn, the corner's construction replaces the edge's construction while
					// keeping the edge's cost; null rejects the turn.
					DetourConstructionState conjunctiveConstruction = detourTurnConstruction(
							context,
							knownFootprints,
							node.key().construction(),
							transition.construction(),
							fromX,
							fromZ,
							priorDx,
							priorDz,
							nextDx,
							nextDz);
					if (conjunctiveConstruction == null) {
						queriesUsed = Math.addExact(
								queriesUsed,
								Math.subtractExact(context.providerCalls(), beforeQueries));
						continue;
					}
					transition = new DetourConstructionTransition(
							transition.cost(),
							conjunctiveConstruction);
				}
				queriesUsed = Math.addExact(
						queriesUsed,
						Math.subtractExact(context.providerCalls(), beforeQueries));
				// The step onto the end cell must leave the end height inside the construction's y
				// range.
				if (nextX == endXIndex
						&& nextZ == endZIndex
						&& (endPosition.y() < transition.construction().minimumY()
								|| endPosition.y() > transition.construction().maximumY())) {
					continue;
				}
				// Each turn adds a fixed 16000 to path cost, so a straighter path wins unless a
				// turn saves more terrain cost.
				long turnPenalty = turns ? 16_000L : 0L;
				long pathCost = Math.addExact(
						node.pathCost(),
						Math.addExact(transition.cost(), turnPenalty));
				DetourKey key = new DetourKey(
						nextX,
						nextZ,
						index,
						node.key().hasTurn() || turns,
						straightAfter,
						compactedAfter,
						transition.construction());
				int turnsAfter = turns ? Math.addExact(node.turns(), 1) : node.turns();
				// A successor inherits its parent's failed-prefix count.
				int inheritedFailures = failedPrefixNodes.isEmpty()
						? 0
						: requiredDetourFailureCount(recoveryFailureCounts, node);
				// The label records the current sequence, which the successor below receives
				// before the increment. That shared number is what lets containsDetourLabel tell
				// live nodes from stale ones.
				if (admitDetourLabel(
						bestKnownCost,
						key,
						engineeringStraightAfter,
						traveledAfter,
						pathCost,
						stationsAfter,
						pathBudgetCannotExceedStateHorizon ? 0 : stepsAfter,
						turnsAfter,
						inheritedFailures,
						sequence)) {
					admittedLabels++;
					// The initial label is counted, so more than 32768 admitted successors rejects
					// the search.
					if (admittedLabels > 32769) {
						logWaterGradeAnchorSummary(
								"LABEL_BUDGET",
								edge.id(),
								waterGradeApproachAnchor,
								anchorAdmittedBeforeLearning,
								anchorAdmittedAfterLearning,
								anchorQueuedAfterLastReheap,
								anchorStalePops,
								anchorStalePruned,
								anchorExpanded,
								anchorTerminalAttempts,
								anchorRefreshNanos,
								recoveryReheapNanos,
								queriesUsed,
								context.usedQueries());
						return rejectDetour(failure, "DETOUR_LABEL_BUDGET");
					}
					long estimate = Math.addExact(
							pathCost,
							detourHeuristic(toX, toZ, endPosition.x(), endPosition.z()));
					DetourSearchNode successor = new DetourSearchNode(
							key,
							engineeringStraightAfter,
							stepsAfter,
							turnsAfter,
							stationsAfter,
							traveledAfter,
							pathCost,
							estimate,
							sequence++,
							node);
					nodesBySequence.put(successor.sequence(), successor);
					// Marks whether the successor follows the learned water-grade anchor, based on
					// the parent, key and engineering straight run.
					boolean anchoredSuccessor = longerWaterApproachForChild(
							longerWaterApproachAnchors,
							node,
							waterGradeApproachAnchor,
							key,
							engineeringStraightAfter);
					longerWaterApproachAnchors.put(successor.sequence(), anchoredSuccessor);
					if (anchoredSuccessor) {
						anchorAdmittedAfterLearning++;
					}
					recoveryFailureCounts.put(successor.sequence(), inheritedFailures);
					// Longitudinal counts are inherited only once a hint node exists.
					if (!longitudinalOrderNodes.isEmpty()) {
						longitudinalOrderCounts.put(
								successor.sequence(),
								requiredDetourFailureCount(longitudinalOrderCounts, node));
					}
					if (inheritedFailures > 0) {
						failedPrefixSuccessorsAdmitted++;
					}
					queue.add(successor);
				}
			}
			// Prefetches edges around the frontier after each expansion.
			prefetchFrontierEdges(
					queue,
					context,
					xAxisPositions,
					zAxisPositions);
		}
		logWaterGradeAnchorSummary(
				"EXHAUSTED",
				edge.id(),
				waterGradeApproachAnchor,
				anchorAdmittedBeforeLearning,
				anchorAdmittedAfterLearning,
				anchorQueuedAfterLastReheap,
				anchorStalePops,
				anchorStalePruned,
				anchorExpanded,
				anchorTerminalAttempts,
				anchorRefreshNanos,
				recoveryReheapNanos,
				queriesUsed,
				context.usedQueries());
		// Example results: "DETOUR_QUERY_BUDGET:" plus the first terminal reason if queries ran
		// short; otherwise that reason alone; otherwise DETOUR_NO_SAFE_PATH.
		return rejectDetour(failure, queryBudgetExhausted
				? "DETOUR_QUERY_BUDGET"
						+ (lastRejectedTerminal.isEmpty() ? "" : ":" + lastRejectedTerminal)
				: !lastRejectedTerminal.isEmpty() ? lastRejectedTerminal : "DETOUR_NO_SAFE_PATH");
	}
}
