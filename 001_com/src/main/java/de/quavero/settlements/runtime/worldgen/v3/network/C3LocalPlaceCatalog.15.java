package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class C3LocalPlaceCatalog {

    /**
     * Checked record of the primary trader outpost chosen for a city: both candidate ids, the
     * gateways on each side, the sealed route and its road envelope.
     */
    record LazyPrimaryTraderOutpostSelection(
            int owningCityCandidateId,
            int outpostCandidateId,
            String outpostId,
            String edgeId,
            int rotationQuarterTurns,
            WorldBlueprintV3.EntranceSpec cityTraderGateway,
            LocalPlaceGateway outpostGateway,
            WorldBlueprintV3.PrimaryTraderGatewaySelectionTier gatewaySelectionTier,
            RegionalGridRoutePlanner.Route route,
            LocalPlaceEnvelope gatewayRoadEnvelope,
            int widthBlocks,
            String materialProfile,
            boolean vehicleEligible,
            int shortestBoundsGapBlocks
    ) {
        LazyPrimaryTraderOutpostSelection {
            // Rotation is in quarter turns from 0 to 3. The road must be exactly 5 blocks wide and
            // vehicle-eligible, and the gap between bounds must be 50 to 100 blocks inclusive.
            if (owningCityCandidateId < 0 || outpostCandidateId < 0
                    || outpostId == null || outpostId.isBlank()
                    || edgeId == null || edgeId.isBlank()
                    || rotationQuarterTurns < 0 || rotationQuarterTurns > 3
                    || widthBlocks != 5
                    || materialProfile == null || materialProfile.isBlank()
                    || !vehicleEligible
                    || shortestBoundsGapBlocks < 50 || shortestBoundsGapBlocks > 100) {
                throw new IllegalArgumentException(
                        "invalid C3 lazy primary-trader outpost selection"
                );
            }
            cityTraderGateway = Objects.requireNonNull(
                    cityTraderGateway,
                    "primary outpost owner gateway"
            );
            outpostGateway = Objects.requireNonNull(outpostGateway, "primary outpost gateway");
            gatewaySelectionTier = Objects.requireNonNull(
                    gatewaySelectionTier,
                    "primary outpost gateway tier"
            );
            route = Objects.requireNonNull(route, "primary outpost sealed route");
            gatewayRoadEnvelope = Objects.requireNonNull(
                    gatewayRoadEnvelope,
                    "primary outpost road envelope"
            );
        }
    }

    /**
     * A complete lazy selection. Placement i must hold the catalog's template i, so placements,
     * catalog and targetCount (1 to 15) agree one for one.
     */
    record LazyResolvedSelection(
            int targetCount,
            List<LazyResolvedPlacement> placements,
            C3LocalPlaceCatalog frozenCatalog,
            Optional<LazyPrimaryTraderOutpostSelection> primaryTraderOutpostSelection
    ) {
        LazyResolvedSelection {
            // List.copyOf gives an unmodifiable copy and throws on any null element, so later
            // changes to the caller's list cannot reach this record.
            placements = List.copyOf(Objects.requireNonNull(placements, "C3 lazy resolved placements"));
            frozenCatalog = Objects.requireNonNull(frozenCatalog, "C3 lazy frozen catalog");
            primaryTraderOutpostSelection = Objects.requireNonNull(
                    primaryTraderOutpostSelection,
                    "C3 lazy primary-trader outpost selection"
            );
            if (targetCount < 1
                    || targetCount > 15
                    || placements.size() != targetCount
                    || frozenCatalog.templates().size() != targetCount) {
                throw new IllegalArgumentException("invalid C3 lazy resolved selection");
            }
            for (int ordinal = 0; ordinal < targetCount; ordinal++) {
                LazyResolvedPlacement placement = placements.get(ordinal);
                // The template check uses reference identity (!=), not equals. Each placement must
                // hold the very instance stored in the frozen catalog at its ordinal.
                if (placement.ordinal() != ordinal
                        || placement.template() != frozenCatalog.template(ordinal)) {
                    throw new IllegalArgumentException(
                            "C3 lazy frozen template identity drifted"
                    );
                }
            }
            // A primary-trader selection must exist exactly when the template at ordinal 1 is a
            // primary trader outpost. With targetCount 1 there is no ordinal 1, so the selection
            // must be empty.
            boolean savedTemplate = targetCount > 1
                    && C3LocalPlaceTemplatePlanner.isPrimaryTraderOutpost(
                    placements.get(1).template()
            );
            if (savedTemplate != primaryTraderOutpostSelection.isPresent()) {
                throw new IllegalArgumentException(
                        "C3 lazy primary-trader authority differs from its TOTAL1 template"
                );
            }
            if (primaryTraderOutpostSelection.isPresent()) {
                LazyPrimaryTraderOutpostSelection selection =
                        primaryTraderOutpostSelection.orElseThrow();
                // The owning city is the placement at ordinal 0 and the outpost the one at ordinal
                // 1. Both candidate ids must match the selection.
                if (placements.getFirst().candidateId() != selection.owningCityCandidateId()
                        || placements.get(1).candidateId() != selection.outpostCandidateId()) {
                    throw new IllegalArgumentException(
                            "C3 lazy primary-trader authority differs from its selected pair"
                    );
                }
            }
        }

        /**
         * Candidate ids in ordinal order, one per placement.
         */
        int[] candidateIds() {
            int[] out = new int[placements.size()];
            for (int index = 0; index < out.length; index++) {
                out[index] = placements.get(index).candidateId();
            }
            return out;
        }

        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts() {
            return placements.stream()
                    .map(LazyResolvedPlacement::receipt)
                    .toList();
        }
    }

    record LazyContinuationDiagnostics(
            LazyC3CandidateSearch.Diagnostics search,
            long acceptedSeals,
            long exactLocationRejects,
            long gatewayRejects,
            long nativeEnvelopeRejects,
            long coverageDistanceChecks,
            long supportWork,
            long scannedPoints,
            long conflictChecks,
            long rankWork,
            int earlierFleetTraders,
            int routePairNogoods,
            int reachabilityCuts,
            long reachabilityCutModeledBytes,
            long reachabilityCutOversizeBypasses,
            boolean selectionPresent
    ) {
        LazyContinuationDiagnostics {
            Objects.requireNonNull(search, "C3 lazy search diagnostics");
            // Beyond non-negativity, supportWork, scannedPoints and conflictChecks are capped at
            // 50,000,000 and rankWork at 20,000,000. The modeled byte total must lie between 2048
            // and 8388608.
            if (acceptedSeals < 0 || exactLocationRejects < 0 || gatewayRejects < 0
                    || nativeEnvelopeRejects < 0 || coverageDistanceChecks < 0
                    || supportWork < 0 || supportWork > 50000000L
                    || scannedPoints < 0
                    || scannedPoints > 50000000L
                    || conflictChecks < 0
                    || conflictChecks > 50000000L
                    || rankWork < 0
                    || rankWork > 20000000L
                    || earlierFleetTraders < 0
                    || routePairNogoods < 0
                    || reachabilityCuts < 0
                    || reachabilityCutModeledBytes < 2048L
                    || reachabilityCutModeledBytes
                    > 8388608L
                    || reachabilityCutOversizeBypasses < 0
            ) {
                throw new IllegalArgumentException("negative C3 lazy continuation diagnostics");
            }
            // Every exact call ends in exactly one outcome: accepted, location reject, gateway
            // reject or native-envelope reject. The four counts must therefore sum to
            // search.exactCalls(), with overflow raising ArithmeticException.
            long physicalExactRejects = acceptedSeals;
            physicalExactRejects = Math.addExact(
                    physicalExactRejects,
                    exactLocationRejects
            );
            physicalExactRejects = Math.addExact(physicalExactRejects, gatewayRejects);
            physicalExactRejects = Math.addExact(physicalExactRejects, nativeEnvelopeRejects);
            if (physicalExactRejects != search.exactCalls()) {
                throw new IllegalArgumentException(
                        "C3 lazy physical exact diagnostics drifted from search authority"
                );
            }
        }
    }

    /**
     * One placed template. Its receipt must be accepted and must match the template's zone,
     * ordinal, template hash, anchor point and surface height.
     */
    record LazyResolvedPlacement(
            int ordinal,
            int candidateId,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            DynamicRegionalPlanner.UsableCell candidate,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult receipt
    ) {
        LazyResolvedPlacement {
            Objects.requireNonNull(template, "C3 lazy resolved template");
            Objects.requireNonNull(candidate, "C3 lazy resolved candidate");
            Objects.requireNonNull(receipt, "C3 lazy resolved unary receipt");
            // Ordinals run from 0 to 14, matching the 15-placement limit of LazyResolvedSelection.
            if (ordinal < 0 || ordinal >= 15
                    || !receipt.accepted()
                    || !receipt.matches(
                    template.identity().zone(),
                    ordinal,
                    template.evidence().templateHash(),
                    candidate.point()
            )
                    || candidate.surfaceY() != receipt.anchorSample().surfaceY()) {
                throw new IllegalArgumentException(
                        "C3 lazy resolved placement escaped its exact receipt"
                );
            }
        }

        RegionalSettlementPlan.Point anchor() {
            return candidate.point();
        }
    }

    interface LazyWorkRecorder {
        void record();
    }

    /**
     * Mutable per-session constraint state. Each list is immutable and replaced as a whole, and
     * revision increases whenever any retained constraint changes.
     */
    static final class LazySessionConstraints {

        private List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders;
        private List<LazyRoutePairNogood> routePairNogoods = List.of();
        private List<LazyReachabilityCut> reachabilityCuts = List.of();
        /**
         * The byte model starts at a 2048 baseline, not zero, and may grow to 8388608 (8 MiB).
         * LazyContinuationDiagnostics enforces exactly this range.
         */
        private long reachabilityCutModeledBytes = 2048L;
        private long reachabilityCutOversizeBypasses;
        private long revision;

        LazySessionConstraints(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders
        ) {
            this.earlierFleetTraders =
                    normalizeEarlierFleetTraders(earlierFleetTraders);
        }

        private void replaceEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> earlierFleetTraders
        ) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> normalized =
                    normalizeEarlierFleetTraders(earlierFleetTraders);
            if (this.earlierFleetTraders.equals(normalized)) {
                return;
            }
            // The new revision is computed before any field changes, so an overflow throws and
            // leaves the old list and revision in place. The revision moves only when the
            // normalized list actually differs.
            long replacement = Math.incrementExact(revision);
            this.earlierFleetTraders = normalized;
            revision = replacement;
        }

        private boolean addRoutePairNogood(LazyRoutePairNogood nogood) {
            Objects.requireNonNull(nogood, "C3 lazy route-pair nogood");
            if (routePairNogoods.contains(nogood)) {
                return false;
            }
            // Reaching the cap is reported as a planning-unknown outcome instead of silently
            // discarding the nogood. A duplicate has already returned false above, so it never
            // reaches this check.
            if (routePairNogoods.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=route-pair-nogood-cap"
                );
            }
            ArrayList<LazyRoutePairNogood> replacement = new ArrayList<>(routePairNogoods.size() + 1);
            replacement.addAll(routePairNogoods);
            replacement.add(nogood);
            // Same order as above: the revision increment, which can throw, comes before the list
            // is swapped. A failure therefore leaves no half-updated state.
            long revision = Math.incrementExact(this.revision);
            routePairNogoods = List.copyOf(replacement);
            this.revision = revision;
            return true;
        }

        private boolean addReachabilityCut(LazyReachabilityCut cut) {
            Objects.requireNonNull(cut, "C3 lazy reachability cut");
            if (reachabilityCuts.contains(cut)) {
                return false;
            }
            // The budget test is written as "cut bytes > limit - used" so the sum is never formed
            // and cannot overflow. A non-retainable cut carries Long.MAX_VALUE, so it always lands
            // here. It is counted as a bypass and dropped rather than failing. This test runs
            // before the 128 cap, so an oversize cut never trips the cap.
            if (!cut.retainable()
                    || cut.modeledBytes() > 8388608L
                    - reachabilityCutModeledBytes) {
                reachabilityCutOversizeBypasses =
                        Math.incrementExact(reachabilityCutOversizeBypasses);
                return false;
            }
            if (reachabilityCuts.size() >= 128) {
                throw new LazyC3CandidateSearch.PlanningUnknownException(
                        "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap"
                );
            }
            ArrayList<LazyReachabilityCut> replacement = new ArrayList<>(reachabilityCuts.size() + 1);
            replacement.addAll(reachabilityCuts);
            replacement.add(cut);
            // Byte total and revision are both computed with exact arithmetic before the three
            // fields are assigned. If either overflows, the cut list, byte total and revision all
            // stay unchanged.
            long modeledBytes = Math.addExact(
                    reachabilityCutModeledBytes,
                    cut.modeledBytes()
            );
            long revision = Math.incrementExact(this.revision);
            reachabilityCuts = List.copyOf(replacement);
            reachabilityCutModeledBytes = modeledBytes;
            this.revision = revision;
            return true;
        }

        private void replaceRouteConstraints(
                List<LazyRoutePairNogood> pairNogoods,
                List<LazyReachabilityCut> cuts
        ) {
            List<LazyRoutePairNogood> pairs = boundedDistinctList(
                    pairNogoods,
                    128,
                    "C3 lazy route-pair constraints",
                    "route-pair-nogood-cap"
            );
            LazyCutNormalization normalizedCuts = normalizeLazyCuts(cuts);
            List<LazyReachabilityCut> normalizedCutList =
                    normalizedCuts.cuts();
            long bypasses = Math.addExact(
                    reachabilityCutOversizeBypasses,
                    normalizedCuts.oversizeBypasses()
            );
            // With identical constraints the bypasses from this call are still added to the
            // running count, but the revision stays put. Callers keyed on revision then see no
            // change.
            if (routePairNogoods.equals(pairs)
                    && reachabilityCuts.equals(normalizedCutList)) {
                reachabilityCutOversizeBypasses = bypasses;
                return;
            }
            long replacement = Math.incrementExact(revision);
            routePairNogoods = pairs;
            reachabilityCuts = normalizedCutList;
            reachabilityCutModeledBytes = normalizedCuts.modeledBytes();
            reachabilityCutOversizeBypasses = bypasses;
            revision = replacement;
        }

        private boolean routePairAllowed(
                int leftOrdinal,
                RegionalSettlementPlan.Point leftAnchor,
                int rightOrdinal,
                RegionalSettlementPlan.Point rightAnchor,
                LazyCumulativeWorkBudget workBudget
        ) {
            // Every nogood examined charges one unit to the budget, matching or not. The scan
            // stops at the first blocking nogood.
            for (LazyRoutePairNogood nogood : routePairNogoods) {
                workBudget.record();
                if (nogood.blocks(leftOrdinal, leftAnchor, rightOrdinal, rightAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private boolean reachabilityAllowed(
                RegionalSettlementPlan.Point leftAnchor,
                RegionalSettlementPlan.Point rightAnchor,
                LazyCumulativeWorkBudget workBudget
        ) {
            // One budget unit per cut examined, stopping at the first cut that separates the
            // anchors.
            for (LazyReachabilityCut cut : reachabilityCuts) {
                workBudget.record();
                if (cut.separates(leftAnchor, rightAnchor)) {
                    return false;
                }
            }
            return true;
        }

        private static List<DynamicRegionalPlanner.FleetTraderEnvelope> normalizeEarlierFleetTraders(
                List<DynamicRegionalPlanner.FleetTraderEnvelope> source
        ) {
            List<DynamicRegionalPlanner.FleetTraderEnvelope> copied =
                    source == null ? List.of() : List.copyOf(source);
            // A null source means no earlier traders. More than 75 entries or any null entry is
            // rejected.
            if (copied.size() > 75
                    || copied.stream().anyMatch(Objects::isNull)) {
                throw new IllegalArgumentException("invalid C3 lazy earlier-fleet Trader scope");
            }
            return copied;
        }

        /**
         * Nulls throw, duplicates are skipped, and first-occurrence order is kept. Duplicates are
         * dropped before the cap test, so a source longer than hardCap passes if it has at most
         * hardCap distinct values.
         */
        private static <T> List<T> boundedDistinctList(
                List<T> source,
                int hardCap,
                String label,
                String exhaustionReason
        ) {
            List<T> values = source == null ? List.of() : source;
            ArrayList<T> out = new ArrayList<>(values.size());
            for (T value : values) {
                if (value == null) {
                    throw new IllegalArgumentException(label + " escaped its bound");
                }
                if (out.contains(value)) {
                    continue;
                }
                if (out.size() >= hardCap) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=" + exhaustionReason
                    );
                }
                out.add(value);
            }
            return List.copyOf(out);
        }

        private static LazyCutNormalization normalizeLazyCuts(
                List<LazyReachabilityCut> source
        ) {
            List<LazyReachabilityCut> values =
                    source == null ? List.of() : source;
            ArrayList<LazyReachabilityCut> out =
                    new ArrayList<>(values.size());
            // Start from the same 2048 baseline as the session field, so a rebuilt byte total
            // matches one built by successive addReachabilityCut calls.
            long modeledBytes = 2048L;
            long oversizeBypasses = 0L;
            for (LazyReachabilityCut cut : values) {
                if (cut == null) {
                    throw new IllegalArgumentException(
                            "C3 lazy reachability-cut constraints escaped their bound"
                    );
                }
                if (out.contains(cut)) continue;
                // Same budget rule as addReachabilityCut, applied against the running total of
                // this rebuild, not the session's current total.
                if (!cut.retainable()
                        || cut.modeledBytes()
                        > 8388608L - modeledBytes) {
                    oversizeBypasses = Math.incrementExact(oversizeBypasses);
                    continue;
                }
                if (out.size() >= 128) {
                    throw new LazyC3CandidateSearch.PlanningUnknownException(
                            "LAZY_C3_PLANNING_UNKNOWN:reason=reachability-cut-cap"
                    );
                }
                out.add(cut);
                modeledBytes = Math.addExact(modeledBytes, cut.modeledBytes());
            }
            return new LazyCutNormalization(
                    List.copyOf(out),
                    modeledBytes,
                    oversizeBypasses
            );
        }

        private record LazyCutNormalization(
                List<LazyReachabilityCut> cuts,
                long modeledBytes,
                long oversizeBypasses
        ) {}
    }

    static final class LazyReachabilityCut {
        // Only the port keys of the components are retained, not the points.
        private final long[] firstPortKeys;
        private final long[] secondPortKeys;
        private final boolean firstComponentAgainstComplement;
        private final long modeledBytes;
        private final int hashCode;

        LazyReachabilityCut(
                List<RegionalSettlementPlan.Point> firstComponent,
                List<RegionalSettlementPlan.Point> secondComponent
        ) {
            Objects.requireNonNull(firstComponent, "C3 lazy reachability first ports");
            Objects.requireNonNull(secondComponent, "C3 lazy reachability second ports");
            if (firstComponent.isEmpty() || secondComponent.isEmpty()) {
                throw new IllegalArgumentException(
                        "C3 lazy reachability cut needs two non-empty partitions"
                );
            }
            // Size is modeled from the total point count of both components, with an exact sum
            // that throws on overflow.
            long modeledBytes = lazyReachabilityCutModeledBytes(Math.addExact(
                    firstComponent.size(),
                    secondComponent.size()
            ));
            // An oversize cut keeps no keys and records Long.MAX_VALUE, which makes retainable()
            // false. All such cuts from this constructor compare equal with hash 0.
            if (modeledBytes > 8388608L) {
                firstPortKeys = new long[0];
                secondPortKeys = new long[0];
                firstComponentAgainstComplement = false;
                this.modeledBytes = Long.MAX_VALUE;
                hashCode = 0;
                return;
            }
            firstPortKeys = canonicalLazyPortKeys(firstComponent, "first");
            secondPortKeys = canonicalLazyPortKeys(secondComponent, "second");
            // The two components must not share a port key; otherwise one port would sit on both
            // sides of the cut.
            requireDisjointLazyPortKeys(firstPortKeys, secondPortKeys);
            firstComponentAgainstComplement = false;
            this.modeledBytes = modeledBytes;
            hashCode = lazyReachabilityCutHash(
                    firstPortKeys,
                    secondPortKeys,
                    false
            );
        }

        /**
         * Complement form built from a witness: the stored keys form one component, and everything
         * else is the other side.
         */
        private LazyReachabilityCut(long[] componentKeys, long modeledBytes) {
            firstPortKeys = componentKeys;
            secondPortKeys = new long[0];
            firstComponentAgainstComplement = true;
            this.modeledBytes = modeledBytes;
            hashCode = lazyReachabilityCutHash(
                    firstPortKeys,
                    secondPortKeys,
                    true
            );
        }

        static LazyReachabilityCut fromWitness(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness
        ) {
            Objects.requireNonNull(witness, "C3 lazy reachability-cut witness");
            long modeledBytes = lazyReachabilityCutModeledBytes(
                    witness.pointCount()
            );
            if (modeledBytes > 8388608L) {
                return new LazyReachabilityCut(
                        new long[0],
                        Long.MAX_VALUE
                );
            }
            return new LazyReachabilityCut(
                    witness.canonicalPointKeys(),
                    modeledBytes
            );
        }

        boolean retainable() {
            return modeledBytes <= 8388608L;
        }

        private long modeledBytes() {
            return modeledBytes;
        }

        private boolean separates(
                RegionalSettlementPlan.Point left,
                RegionalSettlementPlan.Point right
        ) {
            long leftKey = lazyReachabilityPortKey(left);
            long rightKey = lazyReachabilityPortKey(right);
            boolean leftFirst = containsLazyPortKey(firstPortKeys, leftKey);
            boolean rightFirst = containsLazyPortKey(firstPortKeys, rightKey);
            // Complement form: the pair is separated when exactly one anchor lies in the stored
            // component. Two anchors both outside it are not separated.
            if (firstComponentAgainstComplement) {
                return leftFirst != rightFirst;
            }
            // Pair form: one anchor must be in the first set and the other in the second, in
            // either order. An anchor in neither set never counts as separated.
            return leftFirst && containsLazyPortKey(secondPortKeys, rightKey)
                    || rightFirst && containsLazyPortKey(secondPortKeys, leftKey);
        }

        @Override
        public boolean equals(Object object) {
            // modeledBytes is left out of equality because it follows from the key arrays.
            // hashCode is cached at construction, which is consistent because the arrays are not
            // changed afterwards.
            return this == object || object instanceof LazyReachabilityCut cut
                    && firstComponentAgainstComplement
                    == cut.firstComponentAgainstComplement
                    && Arrays.equals(firstPortKeys, cut.firstPortKeys)
                    && Arrays.equals(secondPortKeys, cut.secondPortKeys);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    record LazySupportDiagnostics(
            long hits,
            long misses,
            long evictions,
            int entries,
            int capacity
    ) {
        /**
         * Capacity must be positive and entries may not exceed it.
         */
        LazySupportDiagnostics {
            if (hits < 0 || misses < 0 || evictions < 0
                    || entries < 0 || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;

}
