/*
 * Picks one engineering variant for a road link while keeping its work within set budgets. select
 * first turns away unusable input: road class NONE, too many candidates, a list whose count shifts
 * while it is read, duplicate ids, or too many sampled stations or segments. It then sorts the
 * candidates canonically and tries the strategies in a fixed order. In the first strategy where
 * any candidate passes validation and the cost limit, the cheapest one wins. validate sends each
 * candidate to grade, bridge and tunnel checks, and every ratio is compared exactly with
 * BigInteger; each outcome carries the policy digest, per-candidate rejection reasons and a
 * receipt of the work done.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.SegmentType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

/** Bounded, deterministic engineering-strategy selector. */
public final class EngineeringSelector {
	/**
	 * Strategies are tried in this order, and the first one that yields an acceptable candidate
	 * ends the search, so a costly primary-surface candidate beats a cheaper bridge.
	 */
	private static final List<EngineeringStrategy> EVALUATION_ORDER = List.of(
			EngineeringStrategy.PRIMARY_SURFACE,
			EngineeringStrategy.ALTERNATIVE_SURFACE,
			EngineeringStrategy.BRIDGE,
			EngineeringStrategy.TUNNEL,
			EngineeringStrategy.COMPOSITE,
			EngineeringStrategy.TRAIL);

	private final EngineeringLimits limits;
	private final EngineeringBudget budget;
	private final EngineeringCostModel costModel;
	private final String policyRoot;

	public EngineeringSelector(
			EngineeringLimits limits, EngineeringBudget budget, EngineeringCostModel costModel) {
		this.limits = Objects.requireNonNull(limits, "limits");
		this.budget = Objects.requireNonNull(budget, "budget");
		this.costModel = Objects.requireNonNull(costModel, "costModel");
		// Computed once from the string forms of the three collaborators, so selectors whose
		// configurations print the same stamp the same root on every decision.
		this.policyRoot = DeterministicDigest.sha256Tokens(
				"engineering-policy-v4-bound-graded-bearings",
				limits.toString(),
				budget.toString(),
				costModel.toString());
	}

	public String policyRoot() {
		return policyRoot;
	}

	/**
	 * @param directLengthBlocks length of the direct route; scales the alternative-length limit and
	 *     must be positive.
	 */
	public EngineeringDecision select(
			RoadClass roadClass,
			long directLengthBlocks,
			List<EngineeringCandidate> candidates) {
		Objects.requireNonNull(roadClass, "roadClass");
		Objects.requireNonNull(candidates, "inputCandidates");
		if (directLengthBlocks <= 0L) {
			throw new IllegalArgumentException("directLengthBlocks must be positive");
		}
		// The size is read before copying, so a list that yields a different number of elements
		// while it is iterated can be told apart below.
		int submittedCandidates = candidates.size();
		// Skips before any candidate is inspected; the receipt records only the submitted count,
		// with zero work.
		if (roadClass == RoadClass.NONE) {
			return EngineeringDecision.skipped(
					roadClass,
					directLengthBlocks,
					policyRoot,
					rejectedInputDigest("ROAD_CLASS_NONE", submittedCandidates),
					EngineeringSkipReason.ROAD_CLASS_NONE,
					Map.of(),
					new EngineeringBudgetReceipt(submittedCandidates, 0L, 0, 0, 0));
		}
		// Cheap early rejection: with maxCandidates 16 and 17 submitted, the digest is built from
		// "CANDIDATE_BUDGET" and "17", never from candidate content.
		if (submittedCandidates > budget.maxCandidates()) {
			return EngineeringDecision.skipped(
					roadClass,
					directLengthBlocks,
					policyRoot,
					rejectedInputDigest("CANDIDATE_BUDGET", submittedCandidates),
					EngineeringSkipReason.BUDGET_EXCEEDED,
					Map.of(),
					new EngineeringBudgetReceipt(submittedCandidates, 0L, 0, 0, 0));
		}

		List<EngineeringCandidate> copied = new ArrayList<>();
		for (EngineeringCandidate candidate : candidates) {
			// Guards the copy itself in case iteration yields more elements than size() reported;
			// observed is one past the cap, so with a cap of 16 the receipt shows 17 however many
			// more the list holds.
			if (copied.size() >= budget.maxCandidates()) {
				int observed = Math.addExact(copied.size(), 1);
				return EngineeringDecision.skipped(
						roadClass,
						directLengthBlocks,
						policyRoot,
						rejectedInputDigest("CANDIDATE_BUDGET", observed),
						EngineeringSkipReason.BUDGET_EXCEEDED,
						Map.of(),
						new EngineeringBudgetReceipt(observed, 0L, 0, 0, 0));
			}
			// A null element throws NullPointerException rather than producing a skipped decision.
			copied.add(Objects.requireNonNull(candidate, "candidate"));
		}
		// Iteration gave fewer elements than size() reported; this is reported under the budget
		// skip reason, and the receipt counts the elements actually copied.
		if (copied.size() != submittedCandidates) {
			return EngineeringDecision.skipped(
					roadClass,
					directLengthBlocks,
					policyRoot,
					rejectedInputDigest("UNSTABLE_CANDIDATE_INPUT", submittedCandidates),
					EngineeringSkipReason.BUDGET_EXCEEDED,
					Map.of(),
					new EngineeringBudgetReceipt(copied.size(), 0L, 0, 0, 0));
		}
		// Sorting first makes the duplicate check, the digest and the evaluation order independent
		// of the caller's ordering.
		copied.sort(EngineeringCandidate.CANONICAL_ORDER);
		var candidateList = List.copyOf(copied);
		Set<String> ids = new HashSet<>();
		long totalSampledStations = 0L;
		long totalSegments = 0L;
		for (EngineeringCandidate candidate : candidateList) {
			// A duplicate id throws instead of skipping, because ids key the rejection map.
			if (!ids.add(candidate.id())) {
				throw new IllegalArgumentException(
						"duplicate engineering candidate id: " + candidate.id());
			}
			// addExact throws ArithmeticException rather than wrapping if the totals overflow.
			totalSampledStations = Math.addExact(
					totalSampledStations, candidate.sampledStations());
			totalSegments = Math.addExact(totalSegments, candidate.segments().size());
		}
		// The segment total has a fixed cap of 8192 that does not come from the budget object.
		if (totalSampledStations > budget.maxSampledStations()
				|| totalSegments > 8192L) {
			return EngineeringDecision.skipped(
					roadClass,
					directLengthBlocks,
					policyRoot,
					rejectedInputDigest("CANDIDATE_WORK_BUDGET", candidateList.size()),
					EngineeringSkipReason.BUDGET_EXCEEDED,
					Map.of(),
					new EngineeringBudgetReceipt(
							candidateList.size(), totalSampledStations, 0, 0, 0));
		}
		// The candidate digest is only computed once the input has passed every budget check;
		// earlier exits use rejectedInputDigest instead.
		String candidateDigest =
				EngineeringDecision.candidateSetDigest(candidateList);
		MutableReceipt receipt = new MutableReceipt(
				candidateList.size(), totalSampledStations);
		// TreeMap keeps the rejections ordered by candidate id, so the decision's map iterates the
		// same way on every run.
		Map<String, CandidateRejectionReason> rejections = new TreeMap<>();
		// An empty list reaches this point because zero passes every budget check.
		if (candidateList.isEmpty()) {
			return EngineeringDecision.skipped(
					roadClass,
					directLengthBlocks,
					policyRoot,
					candidateDigest,
					EngineeringSkipReason.NO_CANDIDATES,
					rejections,
					receipt.freeze());
		}

		for (EngineeringStrategy strategy : EVALUATION_ORDER) {
			EngineeringCandidate best = null;
			long bestCost = Long.MAX_VALUE;
			for (EngineeringCandidate candidate : candidateList) {
				if (candidate.strategy() != strategy) {
					continue;
				}
				// Counts every candidate of the strategy being tried, including those that fail
				// validation; candidates of strategies after an accepted one are never counted.
				receipt.evaluatedCandidates++;
				CandidateRejectionReason invariant =
						validate(candidate, directLengthBlocks, roadClass);
				if (invariant != CandidateRejectionReason.NONE) {
					receipt.rejectedCandidates++;
					rejections.put(candidate.id(), invariant);
					continue;
				}
				// Checked before spending an evaluation: with maxCostEvaluations 3, the fourth
				// valid candidate ends the whole selection as BUDGET_EXCEEDED, dropping any best
				// already found.
				if (receipt.costEvaluations >= budget.maxCostEvaluations()) {
					return EngineeringDecision.skipped(
							roadClass,
							directLengthBlocks,
							policyRoot,
							candidateDigest,
							EngineeringSkipReason.BUDGET_EXCEEDED,
							rejections,
							receipt.freeze());
				}
				receipt.costEvaluations++;
				long cost;
				try {
					cost = costModel.cost(candidate, roadClass);
				} catch (ArithmeticException ignored) {
					receipt.rejectedCandidates++;
					rejections.put(candidate.id(), CandidateRejectionReason.COST_OVERFLOW);
					continue;
				}
				// A cost equal to maxAcceptedCost is still accepted.
				if (cost > limits.maxAcceptedCost()) {
					receipt.rejectedCandidates++;
					rejections.put(candidate.id(), CandidateRejectionReason.COST_LIMIT);
					continue;
				}
				// Because the list is walked in canonical order, an equal-cost candidate seen
				// earlier keeps the slot on ties.
				if (best == null
						|| cost < bestCost
						|| (cost == bestCost
								&& EngineeringCandidate.CANONICAL_ORDER.compare(candidate, best) < 0)) {
					best = candidate;
					bestCost = cost;
				}
			}
			// Returns at the first strategy with a survivor; rejections then hold reasons only for
			// the strategies examined so far.
			if (best != null) {
				return EngineeringDecision.accepted(
						roadClass,
						directLengthBlocks,
						policyRoot,
						candidateDigest,
						best,
						bestCost,
						rejections,
						receipt.freeze());
			}
		}
		// Reached only when every candidate of every strategy was rejected.
		return EngineeringDecision.skipped(
				roadClass,
				directLengthBlocks,
				policyRoot,
				candidateDigest,
				EngineeringSkipReason.NO_SAFE_VARIANT,
				rejections,
				receipt.freeze());
	}

	/**
	 * Depends only on the reason and the count, so rejected inputs of the same size share a
	 * digest.
	 */
	private static String rejectedInputDigest(String reason, int candidates) {
		return DeterministicDigest.sha256Tokens(
				"engineering-rejected-candidate-input-v1",
				reason,
				Integer.toString(candidates));
	}

	/**
	 * Checks run in order and the first failure is reported: a BRIDGE candidate on a TRAIL road
	 * reports ROAD_CLASS_INCOMPATIBLE even if it is also inaccessible.
	 */
	private CandidateRejectionReason validate(
			EngineeringCandidate candidate, long directLengthBlocks, RoadClass roadClass) {
		if (roadClass == RoadClass.TRAIL
				&& candidate.strategy() != EngineeringStrategy.TRAIL) {
			return CandidateRejectionReason.ROAD_CLASS_INCOMPATIBLE;
		}
		if (!candidate.accessible()) {
			return CandidateRejectionReason.INACCESSIBLE;
		}
		if (candidate.protectedCells() != 0) {
			return CandidateRejectionReason.PROTECTED_AREA;
		}
		if (candidate.lengthBlocks() > limits.maxRouteLengthBlocks()) {
			return CandidateRejectionReason.ROUTE_TOO_LONG;
		}
		if (candidate.interventionCells() > limits.maxInterventionCells()) {
			return CandidateRejectionReason.EXCESSIVE_INTERVENTION;
		}
		return switch (candidate.strategy()) {
			// Both the overall rise over length and every segment must stay within the road grade.
			case PRIMARY_SURFACE -> gradeWithin(
					candidate.riseBlocks(),
					candidate.lengthBlocks(),
					limits.maxRoadGradePermille())
					&& routeSegmentsGradeWithin(candidate, false)
					? CandidateRejectionReason.NONE
					: CandidateRejectionReason.GRADE_TOO_STEEP;
			case ALTERNATIVE_SURFACE ->
					validateAlternative(candidate, directLengthBlocks);
			case BRIDGE -> validateBridge(candidate);
			case TUNNEL -> validateTunnel(candidate);
			case COMPOSITE -> validateComposite(candidate);
			// A trail holds the overall rise and every segment to the trail grade, with no tunnel
			// limit.
			case TRAIL -> gradeWithin(
					candidate.riseBlocks(),
					candidate.lengthBlocks(),
					limits.maxTrailGradePermille())
					&& allSegmentsGradeWithin(
							candidate, limits.maxTrailGradePermille())
					? CandidateRejectionReason.NONE
					: CandidateRejectionReason.GRADE_TOO_STEEP;
		};
	}

	private CandidateRejectionReason validateAlternative(
			EngineeringCandidate candidate, long directLengthBlocks) {
		// Cross-multiplied as length × 1000 ≤ direct × permille: with direct 200 and 1500‰, a
		// length of 300 passes and 301 fails.
		if (!lessThanOrEqualScaled(
				candidate.lengthBlocks(),
				1000L,
				directLengthBlocks,
				limits.maxAlternativeLengthPermille())) {
			return CandidateRejectionReason.ALTERNATIVE_TOO_LONG;
		}
		return gradeWithin(
				candidate.riseBlocks(),
				candidate.lengthBlocks(),
				limits.maxRoadGradePermille())
				&& routeSegmentsGradeWithin(candidate, false)
				? CandidateRejectionReason.NONE
				: CandidateRejectionReason.GRADE_TOO_STEEP;
	}

	/**
	 * Each bridge run must pass its evidence checks and keep its own segments within the road
	 * grade before the whole-route grade is checked; the first failing run decides the reason.
	 */
	private CandidateRejectionReason validateBridge(EngineeringCandidate candidate) {
		for (BridgeRunEvidence evidence : candidate.bridgeRuns()) {
			CandidateRejectionReason reason =
					validateBridgeEvidence(candidate, evidence);
			if (reason != CandidateRejectionReason.NONE) {
				return reason;
			}
			if (!segmentsGradeWithin(
					candidate, evidence, limits.maxRoadGradePermille())) {
				return CandidateRejectionReason.GRADE_TOO_STEEP;
			}
		}
		return gradeWithin(
				candidate.riseBlocks(),
				candidate.lengthBlocks(),
				limits.maxRoadGradePermille())
				&& routeSegmentsGradeWithin(candidate, false)
				? CandidateRejectionReason.NONE
				: CandidateRejectionReason.GRADE_TOO_STEEP;
	}

	private CandidateRejectionReason validateBridgeEvidence(
			EngineeringCandidate candidate, BridgeRunEvidence run) {
		BridgeEvidence evidence = run.evidence();
		if (!evidence.startBearingSafe() || !evidence.endBearingSafe()) {
			return CandidateRejectionReason.UNSAFE_BRIDGE_BEARING;
		}
		if (evidence.crossingLengthBlocks() > limits.maxBridgeLengthBlocks()) {
			return CandidateRejectionReason.BRIDGE_TOO_LONG;
		}
		if (evidence.longestUnsupportedSpanBlocks()
				> limits.maxUnsupportedBridgeSpanBlocks()) {
			return CandidateRejectionReason.UNSUPPORTED_SPAN_TOO_LONG;
		}
		// A bearing height difference over the limit is tolerated only when the approach is graded
		// and the flat-body check below proves the difference is taken up by the approaches.
		boolean flatBody =
				evidence.gradedApproach()
						&& gradedBridgeBindsOuterDifference(candidate, run);
		if (evidence.bearingHeightDifferenceBlocks()
						> limits.maxBearingHeightDifferenceBlocks()
				&& !flatBody) {
			return CandidateRejectionReason.BRIDGE_HEIGHT_DIFFERENCE;
		}
		if (evidence.clearanceBlocks() < limits.minimumBridgeClearanceBlocks()) {
			return CandidateRejectionReason.INSUFFICIENT_BRIDGE_CLEARANCE;
		}
		if (!evidence.supportsVerified()) {
			return CandidateRejectionReason.BRIDGE_SUPPORTS_UNVERIFIED;
		}
		if (!evidence.pillarZonesVerified()) {
			return CandidateRejectionReason.BRIDGE_PILLAR_ZONES_UNVERIFIED;
		}
		if (!evidence.wholeCrossingKnown()) {
			return CandidateRejectionReason.BRIDGE_ALIGNMENT_INCOMPLETE;
		}
		return CandidateRejectionReason.NONE;
	}

	private CandidateRejectionReason validateTunnel(EngineeringCandidate candidate) {
		for (TunnelRunEvidence evidence : candidate.tunnelRuns()) {
			CandidateRejectionReason reason = validateTunnelRun(candidate, evidence);
			if (reason != CandidateRejectionReason.NONE) {
				return reason;
			}
		}
		return gradeWithin(
				candidate.riseBlocks(),
				candidate.lengthBlocks(),
				limits.maxRoadGradePermille())
				&& routeSegmentsGradeWithin(candidate, true)
				? CandidateRejectionReason.NONE
				: CandidateRejectionReason.GRADE_TOO_STEEP;
	}

	private CandidateRejectionReason validateTunnelRun(
			EngineeringCandidate candidate, TunnelRunEvidence run) {
		TunnelEvidence evidence = run.evidence();
		if (!evidence.startPortalSafe() || !evidence.endPortalSafe()) {
			return CandidateRejectionReason.UNSAFE_TUNNEL_PORTAL;
		}
		// Length is taken from the candidate's covered length for the run, not from the tunnel
		// evidence.
		if (candidate.coveredLengthBlocks(run)
				> limits.maxTunnelLengthBlocks()) {
			return CandidateRejectionReason.TUNNEL_TOO_LONG;
		}
		// The cover minimum applies only to the naturally covered variant.
		if (evidence.variant() == TunnelEvidence.Variant.NATURAL_COVERED
				&& evidence.minimumCoverBlocks()
						< limits.minimumTunnelCoverBlocks()) {
			return CandidateRejectionReason.INSUFFICIENT_TUNNEL_COVER;
		}
		if (!evidence.shellAndInteriorDefined()
				|| !evidence.lightingDefined()
				|| !evidence.wholeAlignmentKnown()) {
			return CandidateRejectionReason.TUNNEL_DEFINITION_INCOMPLETE;
		}
		// The run's own segments are held to the tunnel grade, not the road grade.
		return segmentsGradeWithin(
				candidate, run, limits.maxTunnelGradePermille())
				? CandidateRejectionReason.NONE
				: CandidateRejectionReason.GRADE_TOO_STEEP;
	}

	/**
	 * Runs are checked in crossingRuns order; bridge runs get the road-grade segment check here,
	 * tunnel runs get the full tunnel-run check, and any other run type throws.
	 */
	private CandidateRejectionReason validateComposite(EngineeringCandidate candidate) {
		for (EngineeringCrossingRun run : candidate.crossingRuns()) {
			CandidateRejectionReason reason;
			if (run instanceof BridgeRunEvidence bridge) {
				reason = validateBridgeEvidence(candidate, bridge);
				if (reason == CandidateRejectionReason.NONE
						&& !segmentsGradeWithin(
								candidate, run, limits.maxRoadGradePermille())) {
					reason = CandidateRejectionReason.GRADE_TOO_STEEP;
				}
			} else if (run instanceof TunnelRunEvidence tunnel) {
				reason = validateTunnelRun(candidate, tunnel);
			} else {
				throw new IllegalStateException("unknown engineering crossing run");
			}
			if (reason != CandidateRejectionReason.NONE) {
				return reason;
			}
		}
		// Passing true lets tunnel and portal segments use the tunnel grade in the whole-route
		// check.
		return gradeWithin(
				candidate.riseBlocks(),
				candidate.lengthBlocks(),
				limits.maxRoadGradePermille())
				&& routeSegmentsGradeWithin(candidate, true)
				? CandidateRejectionReason.NONE
				: CandidateRejectionReason.GRADE_TOO_STEEP;
	}

	/**
	 * Checks that a graded bridge has a flat body between its bearing stations and approaches that
	 * move monotonically to and from it, so the bearing height difference is accounted for.
	 */
	private boolean gradedBridgeBindsOuterDifference(
			EngineeringCandidate candidate, BridgeRunEvidence run) {
		// Stations are distances in blocks from the start of the run's first segment; the cursor
		// below accumulates segment lengths to reach them.
		BridgeEvidence evidence = run.evidence();
		int first = evidence.flatBodyFirstStation();
		int last = evidence.flatBodyLastStation();
		if (!evidence.gradedApproach() || first >= last) {
			return false;
		}
		var firstSegment =
				candidate.segments().get(run.firstSegmentOrdinal());
		var lastSegment = candidate.segments().get(run.lastSegmentOrdinal());
		// The height change between the ends of the run must equal the reported bearing difference
		// exactly.
		if (Math.abs((long) firstSegment.start().y() - lastSegment.end().y())
				!= evidence.bearingHeightDifferenceBlocks()) {
			return false;
		}
		long cursor = 0L;
		Integer flatHeight = null;
		// Station 0 is the start of the run, so a first bearing there takes its height from the
		// first segment's start.
		boolean firstBearing = first == 0;
		boolean lastBearing = last == 0;
		if (firstBearing) {
			flatHeight = firstSegment.start().y();
		}
		if (lastBearing
				&& (flatHeight == null
						|| flatHeight != firstSegment.start().y())) {
			return false;
		}
		for (int ordinal = run.firstSegmentOrdinal();
				ordinal <= run.lastSegmentOrdinal();
				ordinal++) {
			var segment = candidate.segments().get(ordinal);
			long next = Math.addExact(cursor, segment.lengthBlocks());
			// Each bearing station must sit on a segment boundary: segments of lengths 4 and 6
			// give boundaries 0, 4 and 10, so a station at 5 fails.
			if ((first > cursor && first < next)
					|| (last > cursor && last < next)) {
				return false;
			}
			if (!gradeWithin(
					(long) segment.end().y() - segment.start().y(),
					segment.lengthBlocks(),
					limits.maxRoadGradePermille())) {
				return false;
			}
			// A segment overlapping the span between the bearings must lie wholly inside it, be
			// level, and share one height with every other body segment.
			if (next > first && cursor < last) {
				if (cursor < first || next > last) {
					return false;
				}
				int y = segment.start().y();
				if (segment.end().y() != y
						|| (flatHeight != null && flatHeight != y)) {
					return false;
				}
				flatHeight = y;
			}
			// Reaching a bearing at a segment's end records it, and its height must match the flat
			// height found so far.
			if (next == first) {
				firstBearing = true;
				if (flatHeight != null && flatHeight != segment.end().y()) {
					return false;
				}
				flatHeight = segment.end().y();
			}
			if (next == last) {
				lastBearing = true;
				if (flatHeight != null && flatHeight != segment.end().y()) {
					return false;
				}
				flatHeight = segment.end().y();
			}
			cursor = next;
		}
		// The run must add up to the stated crossing length, both bearings must be found, and the
		// flat height must be known.
		if (cursor != evidence.crossingLengthBlocks()
				|| !firstBearing
				|| !lastBearing
				|| flatHeight == null) {
			return false;
		}
		// Second pass: segments ending at or before the first bearing must head toward the flat
		// height, and segments starting at or after the last bearing must head toward the run's
		// final height.
		int to = lastSegment.end().y();
		cursor = 0L;
		for (int ordinal = run.firstSegmentOrdinal();
				ordinal <= run.lastSegmentOrdinal();
				ordinal++) {
			var segment = candidate.segments().get(ordinal);
			long next = Math.addExact(cursor, segment.lengthBlocks());
			if (next <= first
					&& !movesMonotonicallyToward(
							segment.start().y(), segment.end().y(), flatHeight)) {
				return false;
			}
			if (cursor >= last
					&& !movesMonotonicallyToward(
							segment.start().y(), segment.end().y(), to)) {
				return false;
			}
			cursor = next;
		}
		return true;
	}

	/**
	 * True when to lies between from and target inclusive: from 60 toward 64 accepts 62 and 64 but
	 * rejects 59 and 65; when from equals target, only to equal to target passes.
	 */
	private static boolean movesMonotonicallyToward(int from, int to, int target) {
		if (from < target) {
			return to >= from && to <= target;
		}
		if (from > target) {
			return to <= from && to >= target;
		}
		return to == target;
	}

	/**
	 * Tunnel and portal segments use the tunnel limit only when underground is true; otherwise
	 * they are held to the road grade.
	 */
	private boolean routeSegmentsGradeWithin(
			EngineeringCandidate candidate, boolean underground) {
		for (var segment : candidate.segments()) {
			int limit = underground
					&& (segment.type() == SegmentType.TUNNEL
					|| segment.type() == SegmentType.TUNNEL_PORTAL)
					? limits.maxTunnelGradePermille()
					: limits.maxRoadGradePermille();
			if (!gradeWithin(
					(long) segment.end().y() - segment.start().y(),
					segment.lengthBlocks(),
					limit)) {
				return false;
			}
		}
		return true;
	}

	private static boolean allSegmentsGradeWithin(
			EngineeringCandidate candidate, int maxPermille) {
		for (var segment : candidate.segments()) {
			if (!gradeWithin(
					(long) segment.end().y() - segment.start().y(),
					segment.lengthBlocks(),
					maxPermille)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Checks only the ordinals of the run, both ends included; an ordinal outside the segment list
	 * makes List.get throw.
	 */
	private static boolean segmentsGradeWithin(
			EngineeringCandidate candidate,
			EngineeringCrossingRun run,
			int maxPermille) {
		for (int ordinal = run.firstSegmentOrdinal();
				ordinal <= run.lastSegmentOrdinal();
				ordinal++) {
			var segment = candidate.segments().get(ordinal);
			if (!gradeWithin(
					(long) segment.end().y() - segment.start().y(),
					segment.lengthBlocks(),
					maxPermille)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Tests |rise| × 1000 ≤ horizontal × maxPermille: a rise of 5 over 80 at 60‰ gives 5000 > 4800
	 * and fails, while a rise of 4 gives 4000 and passes; any nonzero rise over zero length fails.
	 */
	private static boolean gradeWithin(long rise, long horizontal, int maxPermille) {
		return lessThanOrEqualScaled(
				Math.abs(rise), 1000L, horizontal, maxPermille);
	}

	/**
	 * Compares a × b ≤ c × d in BigInteger, so the products can never overflow.
	 */
	private static boolean lessThanOrEqualScaled(
			long leftRatioNumerator,
			long leftRatioDenominator,
			long rightRatioNumerator,
			long rightRatioDenominator) {
		var left = BigInteger.valueOf(leftRatioNumerator)
				.multiply(BigInteger.valueOf(leftRatioDenominator));
		var right = BigInteger.valueOf(rightRatioNumerator)
				.multiply(BigInteger.valueOf(rightRatioDenominator));
		return left.compareTo(right) <= 0;
	}

	/**
	 * Counters updated during the evaluation loop; freeze takes an immutable snapshot at whichever
	 * exit is reached.
	 */
	private static final class MutableReceipt {
		private final int submittedCandidates;
		private final long sampledStations;
		private int evaluatedCandidates;
		private int costEvaluations;
		private int rejectedCandidates;

		private MutableReceipt(int submittedCandidates, long sampledStations) {
			this.submittedCandidates = submittedCandidates;
			this.sampledStations = sampledStations;
		}

		private EngineeringBudgetReceipt freeze() {
			return new EngineeringBudgetReceipt(
					submittedCandidates,
					sampledStations,
					evaluatedCandidates,
					costEvaluations,
					rejectedCandidates);
		}
	}
}
