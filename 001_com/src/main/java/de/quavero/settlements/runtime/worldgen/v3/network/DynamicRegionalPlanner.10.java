package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
                             int suitabilityScore) {
        public UsableCell {
            Objects.requireNonNull(point, "analytical cell point");
            // Both coordinates are widened to long before taking the absolute value, so
            // Integer.MIN_VALUE cannot overflow. A cell must lie within 30,000,000 blocks of the
            // origin on each axis.
            if (Math.abs((long) point.x()) > 30_000_000L || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Clearance and suitability are counts or scores and must not be negative.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT, INSUFFICIENT_USABLE_SITE_CANDIDATES, TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION, REGIONAL_GRAPH_DISCONNECTED, REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selection, int depth);

        long selectedPrefixRevision(int[] selection, int depth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final FineCspArena arena;
        private final FineStaticGeometryDomains geometryDomains;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineCoveragePrefixMemo coverageMemo;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";

        private boolean coverageFailureWasLast;

        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selection, int decidedCount,
                                                 boolean geometryChecked, long reachabilityKey,
                                                 FineCspWorkCharger charger) {
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            requireFineCandidateAuthority(authority, ordinal, candidate, geometryChecked, charger);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // One unit per route-rejected anchor, plus one, is reserved before the scan.
            charger.reserve(Math.addExact((long) placements.routeRejectedAnchors.size(), 1L),
                    "unary_anchor_scan");
            if (placements.fineRouteRejected(template, x, z)) {
                return FineCspValueCheck.rejected(0L);
            }
            if (template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE
                    && !placements.separatedFromEarlierFleetTradersPure(template, x, z, charger)) {
                return FineCspValueCheck.rejected(0L);
            }
            // Bit n of the mask marks a conflict with the decision at depth n.
            long conflictMask = 0L;
            int routeReachabilityGeneration = placements.routeReachabilityGeneration();
            boolean routeCutChecked = false;
            if (routeReachabilityGeneration != 0 && decidedCount > 0) {
                int candidateComponent;
                int anchorComponent = -1;
                boolean cachedHandoff = false;
                // The upper 32 bits of the key hold the route reachability generation. A zero key,
                // or a key from an older generation, forces both components to be labelled afresh.
                if (reachabilityKey != 0L
                        && (int) (reachabilityKey >>> 32) == routeReachabilityGeneration) {
                    candidateComponent = placements.fineReachabilityLabelCached(template, candidate,
                            routeReachabilityGeneration);
                    cachedHandoff = reachabilityComponentHandoffKnown(reachabilityKey,
                            routeReachabilityGeneration, candidateComponent);
                    if (!cachedHandoff) {
                        int anchorCandidate = selection[0];
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate anchorTemplate =
                                catalog.template(ordinalByDepth[0]);
                        candidateComponent = placements.fineReachabilityLabel(
                                template, candidate, x, z, charger);
                        anchorComponent = placements.fineReachabilityLabel(
                                anchorTemplate, anchorCandidate,
                                authority.x(anchorCandidate), authority.z(anchorCandidate), charger);
                    }
                } else {
                    int anchorCandidate = selection[0];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate anchorTemplate =
                            catalog.template(ordinalByDepth[0]);
                    candidateComponent = placements.fineReachabilityLabel(
                            template, candidate, x, z, charger);
                    anchorComponent = placements.fineReachabilityLabel(
                            anchorTemplate, anchorCandidate,
                            authority.x(anchorCandidate), authority.z(anchorCandidate), charger);
                }
                // A negative component label means unknown, so the check only counts if both
                // labels are known or the cached handoff already settles it. When it counts, the
                // per-pair route-cut test below is skipped.
                routeCutChecked = cachedHandoff || candidateComponent >= 0 && anchorComponent >= 0;
                if (routeCutChecked && !cachedHandoff) {
                    long cause = reachabilityComponentConflictMask(
                            candidateComponent, anchorComponent, decidedCount, charger);
                    if (cause != 0L) return FineCspValueCheck.rejected(cause);
                }
            }
            // Trader places use a geometry margin of 1000 blocks against earlier places. Every
            // other place uses 96.
            int geometryMargin = template.identity().traderRole()
                    == RegionalSettlementPlan.TraderRole.NONE
                    ? 96
                    : 1000;
            // A clear endpoint guard proves that no pair nogood applies, so the per-pair nogood
            // test is skipped.
            boolean endpointGuardClear = pairNogoodEndpointGuard != null
                    && pairNogoodEndpointGuard.definitelyClear(depth, candidate, decidedCount, charger);
            for (int earlier = 0; earlier < decidedCount; earlier++) {
                int earlierCandidate = selection[earlier];
                // Undecided earlier depths hold a negative candidate and take no part in the
                // checks.
                if (earlierCandidate < 0) continue;
                int earlierOrdinal = ordinalByDepth[earlier];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlierTemplate = catalog.template(earlierOrdinal);
                int earlierX = authority.x(earlierCandidate);
                int earlierZ = authority.z(earlierCandidate);
                boolean allowed = endpointGuardClear
                        || placements.finePairNogoodAllowedPure(template, x, z, earlierTemplate,
                        earlierX, earlierZ, charger);
                if (allowed && !routeCutChecked) {
                    allowed = placements.fineRouteCutAllowedPure(template, x, z,
                            earlierTemplate, earlierX, earlierZ, charger);
                }
                if (allowed && !geometryChecked) {
                    allowed = placements.fineGeometryAllowedPure(template, x, z,
                            earlierTemplate, earlierX, earlierZ, geometryMargin, charger);
                }
                if (!allowed) conflictMask |= 1L << earlier;
            }
            return conflictMask == 0L
                    ? FineCspValueCheck.acceptedValue()
                    : FineCspValueCheck.rejected(conflictMask);
        }

        private FineCspForwardCheck forwardCheckDomains(
                int[] selection, int depth, FineCspWorkCharger charger) {
            // From depth 2 onward, the geometry domains are extended from the previous prefix
            // revision instead of being rebuilt. Shallower prefixes are prepared from scratch.
            boolean preparedGeometry = geometryDomains != null
                    && (depth > 1
                    ? geometryDomains.prepareExtendedPrefix(selection, depth,
                    selectedPrefixRevision(selection, depth - 1),
                    selectedPrefixRevision(selection, depth), charger)
                    : geometryDomains.preparePrefix(selection, depth,
                            selectedPrefixRevision(selection, depth), charger));
            // Before the minimum target count is reached, every depth up to that minimum is
            // checked. After it, only the next depth is checked. For example, with a minimum of 7,
            // depth 3 checks depths 3 to 6 and depth 9 checks only depth 9. Both bounds are capped
            // by the number of ordinals.
            int limit = depth < activeMinimumTargetCount
                    ? Math.min(activeMinimumTargetCount, ordinalByDepth.length)
                    : Math.min(depth + 1, ordinalByDepth.length);
            int routeReachabilityGeneration = placements.routeReachabilityGeneration();
            int selectedLabel = selectedReachabilityComponentLabel(
                    selection, depth, routeReachabilityGeneration);
            for (int future = depth; future < limit; future++) {
                int ordinal = ordinalByDepth[future];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                int traderIndex = traderIndexByDepth[future];
                long probeConflictMask = -1L;
                if (preparedGeometry) {
                    long emptyMask = geometryDomains.emptyCause(future, charger);
                    // A non-negative result means the domain is empty and is the mask of its
                    // causes. A negative result means the domain is non-empty and is passed on as
                    // the probe hint.
                    if (emptyMask >= 0L) {
                        return FineCspForwardCheck.wipedOut(emptyMask);
                    }
                    probeConflictMask = emptyMask;
                    // When no route, trader or reachability constraints apply, a non-empty
                    // prepared geometry domain is enough to prove support, so the candidate scan
                    // is skipped.
                    if (fineForwardDomainOnlyProof(placements.routeRejectedAnchors.isEmpty(),
                            template.identity().traderRole()
                                    != RegionalSettlementPlan.TraderRole.NONE,
                            placements.earlierFleetTraders.isEmpty(),
                            placements.routeReachabilityCuts.size() == 0,
                            placements.routePairNogoods.size(), pairNogoodEndpointGuard,
                            future, depth, charger)) {
                        continue;
                    }
                }
                long conflictMask = 0L;
                boolean supported = false;
                if (traderIndex >= 0) {
                    for (int candidate : traderCandidateOrders[traderIndex]) {
                        charger.reserve(1L, "forward_candidate");
                        if (selectedLabel >= 0
                                && !placements.fineReachabilityComponentOrUnknown(
                                        template, candidate, routeReachabilityGeneration,
                                        selectedLabel)) {
                            // A reachability mismatch is charged to bit 0, the anchor decision at
                            // depth 0.
                            conflictMask |= 1L;
                            continue;
                        }
                        long geometryMask = preparedGeometry
                                ? geometryDomains.conflictCauseAfterEmptyProbe(
                                        future, candidate, probeConflictMask, charger)
                                : fineGeometryConflictMask(
                                        future, candidate, selection, depth, charger);
                        if (geometryMask != 0L) {
                            conflictMask |= geometryMask;
                            continue;
                        }
                        // Geometry was already tested above, so it is passed as checked to avoid
                        // testing the pair geometry twice.
                        FineCspValueCheck valueCheck = pureValueCheck(
                                future, candidate, selection, depth, true,
                                selectedLabel < 0 ? 0L
                                        : reachabilityComponentKey(
                                                routeReachabilityGeneration, selectedLabel),
                                charger);
                        if (valueCheck.accepted()) {
                            supported = true;
                            break;
                        }
                        conflictMask |= valueCheck.conflictMask();
                    }
                } else {
                    int row = 0;
                    while (!supported) {
                        charger.reserve(1L, "forward_row_cursor");
                        int supportedRow = authority.nextSupportedRow(ordinal, row);
                        if (supportedRow < 0) {
                            break;
                        }
                        int common = authority.rowStartCandidate(supportedRow);
                        for (;;) {
                            charger.reserve(1L, "forward_candidate_cursor");
                            common = authority.nextSupportedCandidateInRow(
                                    ordinal, supportedRow, common);
                            if (common < 0) break;
                            if (selectedLabel >= 0
                                    && !placements.fineReachabilityComponentOrUnknown(
                                            template, common, routeReachabilityGeneration,
                                            selectedLabel)) {
                                conflictMask |= 1L;
                                // The cursor returns the candidate it is given if that candidate
                                // is supported, so it must be moved past a rejected one to make
                                // progress.
                                ++common;
                                continue;
                            }
                            charger.reserve(1L, "forward_candidate");
                            long geometryMask = preparedGeometry
                                    ? geometryDomains.conflictCauseAfterEmptyProbe(
                                            future, common, probeConflictMask, charger)
                                    : fineGeometryConflictMask(
                                            future, common, selection, depth, charger);
                            if (geometryMask != 0L) {
                                conflictMask |= geometryMask;
                                ++common;
                                continue;
                            }
                            FineCspValueCheck valueCheck = pureValueCheck(
                                    future, common, selection, depth, true,
                                    selectedLabel < 0 ? 0L
                                            : reachabilityComponentKey(
                                                    routeReachabilityGeneration, selectedLabel),
                                    charger);
                            if (valueCheck.accepted()) {
                                supported = true;
                                break;
                            }
                            conflictMask |= valueCheck.conflictMask();
                            ++common;
                        }
                        row = supportedRow + 1;
                    }
                }
                // On a wipe-out, the union of every candidate's conflict causes becomes the
                // explanation for backtracking.
                if (!supported) return FineCspForwardCheck.wipedOut(conflictMask);
            }
            return preparedGeometry
                    ? FineCspForwardCheck.supportedWithPreparedPrefix()
                    : FineCspForwardCheck.supported();
        }

        private FineCspTerminalCheck terminalCheck(
                int[] selection, int depth, int committedDepth,
                FineCspWorkCharger charger) {
            // This counts the leading ordinals that are already decided at depths before the
            // current one. Coverage is only measured over that contiguous prefix.
            int count = 0;
            while (count < activeMaximumTargetCount) {
                int earlierDepth = depthByOrdinal[count];
                if (earlierDepth < 0 || earlierDepth >= depth
                        || selection[earlierDepth] < 0) {
                    break;
                }
                ++count;
            }
            if (count < activeMinimumTargetCount) return FineCspTerminalCheck.continueSearch();
            C3Coverage coverage;
            if (coverageMemo == null) {
                // Without a memo, the full scan costs one unit per cell per decided place.
                charger.reserve(Math.multiplyExact(
                        (long) coverageCells.size(), count), "coverage_scan");
                coverage = c3Coverage(coverageCells, selection, count);
            } else {
                // The memo assumes that the first count ordinals were decided at exactly the first
                // count depths.
                if (count != depth) {
                    throw new IllegalStateException(
                            "C3 fine coverage decision prefix is not contiguous by ordinal");
                }
                if (depth == activeMaximumTargetCount) {
                    coverage = coverageMemo.completeExactlyWithCandidate(
                            this, selection, depth - 1, selection[depth - 1],
                            committedDepth, charger);
                    if (coverage == null) {
                        // An impossible completion is blamed on every decided depth. For example,
                        // depth 3 gives the mask 0b111.
                        return FineCspTerminalCheck.rejected((1L << depth) - 1L);
                    }
                } else {
                    coverage = coverageMemo.evaluate(this, selection, count, charger);
                }
            }
            // A prefix is accepted only when every coverage cell is within 1500 blocks of some
            // placed envelope. The exact placements must also succeed.
            if (coverage.maximumDistanceBlocks() <= 1500) {
                int firstFailedDepth = ensureExactPlacements(selection, count);
                if (firstFailedDepth >= 0) {
                    // A failed exact placement is blamed only on the depth where it failed.
                    return FineCspTerminalCheck.rejected(1L << firstFailedDepth);
                }
                coverageFailureWasLast = false;
                ArrayList<C3Placement> ordered = placementsForAcceptedPrefix(
                        selection, count);
                pendingResult = new C3BandPlacement(ordered, coverage);
                return FineCspTerminalCheck.accept();
            }
            if (count < activeMaximumTargetCount) {
                // Coverage is still too sparse, but more places may be added, so the search
                // continues. The whole prefix is passed on as the cause.
                return FineCspTerminalCheck.continueSearch((1L << depth) - 1L);
            }
            // With no room left for more places, a sparse coverage becomes a density failure and
            // is recorded as the latest failure.
            lastExactFailure = coverageFailure(count, coverage);
            lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            coverageFailureWasLast = true;
            return FineCspTerminalCheck.rejected((1L << depth) - 1L);
        }

        private PlanningException coverageFailure(int count, C3Coverage coverage) {
            return new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                    DynamicRegionalPlanner.densityFailureDetail(input, activeMaximumTargetCount, count,
                            coverage.farthest(), usableArea, 15));
        }

        private C3Coverage c3Coverage(List<UsableCell> cells, int[] selection, int count) {
            int bestDistance = 0;
            // This requires at least one coverage cell, because getFirst throws on an empty list.
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long distance = Long.MAX_VALUE;
                for (int ordinal = 0; ordinal < count; ordinal++) {
                    // Templates are indexed by ordinal here, while selections are indexed by
                    // depth, so each ordinal is mapped to its depth.
                    int depth = depthByOrdinal[ordinal];
                    requireExactPlacement(selection, depth);
                    int candidate = selection[depth];
                    distance = Math.min(distance,
                            catalog.template(ordinal).envelope().squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidate)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidate))));
                }
                // This takes the per-cell minimum squared distance over the placed envelopes,
                // rounded up to whole blocks. The largest such value over all cells is kept.
                int ceilDistance = DynamicRegionalPlanner.ceilDistance(distance);
                // On equal distances, the point that comes first in POINT_ORDER wins, so the
                // farthest cell does not depend on iteration order.
                if (ceilDistance > bestDistance
                        || ceilDistance == bestDistance
                        && DynamicRegionalPlanner.POINT_ORDER.compare(cell.point(), farthest) < 0) {
                    bestDistance = ceilDistance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(bestDistance, farthest);
        }

        private int ensureExactPlacements(int[] selection, int count) {
            for (int ordinal = 0; ordinal < count; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                int candidate = selection[depth];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                C3Placement placement = placements.placeForCombinationSearch(template, authority, candidate)
                        .orElse(null);
                if (placement == null) {
                    // The slot is cleared so that a stale placement from another branch cannot be
                    // retained. Placements for earlier ordinals in this prefix are kept.
                    exactPlacementCandidates[depth] = -1;
                    exactPlacements[depth] = null;
                    // The latest failure is a placement failure, not a coverage failure. The
                    // reason is taken from the placement context.
                    coverageFailureWasLast = false;
                    lastFailure = placements.lastFailure();
                    return depth;
                }
                exactPlacementCandidates[depth] = candidate;
                exactPlacements[depth] = placement;
            }
            return -1;
        }

        private C3Coverage c3CoverageByDecision(
                List<UsableCell> cells, int[] selection, int count) {
            int bestDistance = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long distance = Long.MAX_VALUE;
                // This variant walks depths in order and looks templates up by ordinal. Every
                // depth below count must already be decided.
                for (int depth = 0; depth < count; depth++) {
                    int candidate = selection[depth];
                    if (candidate < 0) {
                        throw new IllegalStateException(
                                "C3 fine coverage failure lost a selected decision");
                    }
                    distance = Math.min(distance,
                            catalog.template(ordinalByDepth[depth]).envelope().squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(),
                                            authority.x(candidate)),
                                    Math.subtractExact(cell.point().z(),
                                            authority.z(candidate))));
                }
                int ceilDistance = DynamicRegionalPlanner.ceilDistance(distance);
                if (ceilDistance > bestDistance
                        || ceilDistance == bestDistance
                        && DynamicRegionalPlanner.POINT_ORDER.compare(cell.point(), farthest) < 0) {
                    bestDistance = ceilDistance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(bestDistance, farthest);
        }

        private ArrayList<C3Placement> placementsForAcceptedPrefix(
                int[] selection, int count) {
            // The result is in ordinal order, not decision order.
            ArrayList<C3Placement> ordered = new ArrayList<>(count);
            for (int ordinal = 0; ordinal < count; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                // The retained placement must belong to the candidate currently selected at this
                // depth. This rejects a placement left over from an abandoned branch.
                requireRetainedExactPlacement(selection, depth);
                ordered.add(exactPlacements[depth]);
            }
            return ordered;
        }

        @Override
        public void requireExactPlacement(int[] selection, int depth) {
            if (selection == null || depth < 0 || depth >= activeMaximumTargetCount
                    || selection[depth] < 0) {
                throw new IllegalStateException(
                        "C3 fine CSP coverage lost its selected value");
            }
            int candidate = selection[depth];
            if (!authority.supports(ordinalByDepth[depth], candidate)) {
                throw new IllegalStateException(
                        "C3 fine CSP coverage selected value escaped ordinal support");
            }
            authority.x(candidate);
        }

        private void requireRetainedExactPlacement(int[] selection, int depth) {
            if (depth < 0 || exactPlacementCandidates[depth] != selection[depth]
                    || exactPlacements[depth] == null) {
                throw new IllegalStateException(
                        "C3 fine CSP selected value has no retained exact placement");
            }
        }

        @Override
        public long selectedPrefixRevision(int[] selection, int depth) {
            return arena.selectedPrefixRevision(selection, depth);
        }

        private FineBranchDistanceMemo prepareRankingPrefix(int[] selection, int depth) {
            int start = 0;
            // This finds how far the cached ranking prefix agrees with the current selection, so
            // only the entries that diverge are rebuilt.
            int common = Math.min(rankingPrefixDepth, depth);
            while (start < common && rankingPrefixCandidates[start] == selection[start]) ++start;
            // If the selection is identical at the same depth, the cached envelopes are reused
            // unchanged.
            if (start == depth && rankingPrefixDepth == depth) {
                return placements.prepareFineBranchDistanceMemoStable(
                        rankingPrefixEnvelopes, depth, depth);
            }
            // The charge covers both rebuilt and cleared entries. For example, an old depth of 5,
            // a new depth of 4 and a divergence at 2 charge 3 units. Entries 2 and 3 are rebuilt
            // and entry 4 is cleared.
            placements.fineNonTraderWorkBudget().recordCspWork(
                    (long) Math.max(rankingPrefixDepth, depth) - start, "csp_prefix_rebuild");
            for (int decision = start; decision < depth; decision++) {
                int ordinal = ordinalByDepth[decision];
                int candidate = selection[decision];
                if (candidate < 0) {
                    throw new IllegalStateException(
                            "C3 fine CSP rank prefix has an unselected decision");
                }
                rankingPrefixCandidates[decision] = candidate;
                rankingPrefixEnvelopes[decision] =
                        catalog.template(ordinal).envelope().at(
                                authority.x(candidate), authority.z(candidate));
            }
            for (int decision = depth; decision < rankingPrefixDepth; decision++) {
                rankingPrefixCandidates[decision] = -1;
                rankingPrefixEnvelopes[decision] = null;
            }
            rankingPrefixDepth = depth;
            rankingPrefixBuilds = Math.addExact(rankingPrefixBuilds, 1L);
            // The first changed index is passed so the memo can keep what it derived from the
            // unchanged entries.
            return placements.prepareFineBranchDistanceMemoStable(
                    rankingPrefixEnvelopes, depth, start);
        }
    }
    private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
        private C3BandPlacement {
            ordered = List.copyOf(ordered);
            Objects.requireNonNull(coverage, "C3 band coverage");
            // The list is copied so it cannot change afterwards. A complete band holds between 7
            // and 15 placements.
            if (ordered.size() < 7 || ordered.size() > 15) {
                throw new IllegalArgumentException("invalid complete C3 band placement");
            }
        }
    }

    record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                               RegionalSettlementPlan.Location location) {
    }

    /**
     * Points are ordered by x, then by z. This is used to break ties between equally distant
     * cells.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String phase);
    }

    record FineCspValueCheck(boolean accepted, long conflictMask) {
        /**
         * Every accepted check shares this one instance, since it carries no conflict.
         */
        private static final FineCspValueCheck ACCEPTED = new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP value conflict");
            }
            // An accepted value has no conflict to report, so a non-zero mask is contradictory.
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(long conflictMask) {
            return new FineCspValueCheck(false, conflictMask);
        }
    }
}
