package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import it.unimi.dsi.fastutil.longs.LongArrays;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {

    private record FineBroadResult(
            List<BroadPlacement> selected,
            FineCandidateAuthority authority,
            List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts
    ) {
        private FineBroadResult {
            selected = List.copyOf(selected);
            authority = java.util.Objects.requireNonNull(
                    authority, "C3 fine candidate authority");
            unaryReceipts = List.copyOf(unaryReceipts);
            // A result is only built with exactly seven unary receipts, all accepted.
            if (unaryReceipts.size() != 7
                    || unaryReceipts.stream().anyMatch(result -> !result.accepted())) {
                throw new IllegalArgumentException(
                        "C3 fine broad result lacks its exact unary witnesses");
            }
        }

    }

    enum FineFailureStage {
        AUTHORITY_MISSING,
        RAW_DOMAIN_INSUFFICIENT,
        COMPONENT_PROOF_MISSING,
        COVERAGE_INSUFFICIENT,
        REQUIRED_SUPPORT_EMPTY,
        REQUIRED_TRADER_SURFACE_EMPTY,
        MINIMUM_SPATIAL_PREFIX_MISSING
    }

    private record FineSelectionAttempt(
            FineBroadResult result,
            FineFailureEvidence failure
    ) {
        private FineSelectionAttempt {
            // This parses as (result == null) == (failure == null). It throws when both are null
            // or both are set, so exactly one is present.
            if (result == null == (failure == null)) {
                throw new IllegalArgumentException("invalid C3 fine selection attempt");
            }
        }
    }

    // Groups raw points by the certified component shared with their owner cell. Prefer the largest
    // owner coverage, then the nearest point to the preferred Capital, then stable point keys.
    static List<FineComponent> orderedFineComponents(
            FineRawDomain domain,
            List<DynamicRegionalPlanner.UsableCell> owners,
            RegionalSettlementPlan.Point preferred,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        Objects.requireNonNull(domain, "C3 raw fine domain");
        List<DynamicRegionalPlanner.UsableCell> ownerList = List.copyOf(
                Objects.requireNonNull(owners, "C3 fine component owners"));
        Objects.requireNonNull(preferred, "C3 fine preferred Capital");
        Objects.requireNonNull(components, "C3 fine component proof");
        long[] annotated = new long[domain.pointKeys().length];
        int annotatedCount = 0;
        for (int raw = 0; raw < domain.pointKeys().length; raw++) {
            long key = domain.pointKeys()[raw];
            int component = components.componentId(keyX(key), keyZ(key));
            int parent = domain.parentIndexes()[raw];
            // Every raw point's parent must be a valid index into the owner list.
            if (parent < 0 || parent >= ownerList.size()) {
                throw new IllegalArgumentException(
                        "C3 raw fine owner escaped its 256-cell authority");
            }
            DynamicRegionalPlanner.UsableCell owner = ownerList.get(parent);
            int ownerComponent = components.componentId(owner.point().x(), owner.point().z());
            // Points in component 0 or below never enter any group. Neither do points whose
            // component differs from their owner cell's.
            if (component > 0 && component == ownerComponent) {
                // Packs the component id into the high 32 bits and the raw index into the low 32,
                // so one sort groups points by component and keeps raw order inside each group.
                // Component 3, raw 5 becomes 0x0000_0003_0000_0005. Only positive ids reach here,
                // so the signed sort follows id order.
                annotated[annotatedCount++] = ((long) component << 32)
                        | (raw & 0xFFFF_FFFFL);
            }
        }
        LongArrays.quickSort(annotated, 0, annotatedCount);
        ArrayList<FineComponent> result = new ArrayList<>();
        BitSet ownerBits = new BitSet(ownerList.size());
        // The accessor returns a copy, so it is taken once outside the group loop.
        BitSet hamletSupported = domain.hamletSupported();
        for (int start = 0; start < annotatedCount;) {
            int component = (int) (annotated[start] >>> 32);
            int end = start + 1;
            while (end < annotatedCount && (int) (annotated[end] >>> 32) == component) {
                end++;
            }
            // Fewer than seven points cannot reach seven distinct owners, so the group is skipped
            // before any owner counting.
            if (end - start < 7) {
                start = end;
                continue;
            }
            // A component needs at least seven distinct owners that carry Hamlet support.
            ownerBits.clear();
            for (int index = start; index < end; index++) {
                // Casting to int keeps the low 32 bits, which is the raw index packed above.
                int raw = (int) annotated[index];
                if (hamletSupported.get(raw)) {
                    ownerBits.set(domain.parentIndexes()[raw]);
                }
            }
            int ownerCoverage = ownerBits.cardinality();
            if (ownerCoverage < 7) {
                start = end;
                continue;
            }
            // The group keeps every point whose owner is covered, including points that carry no
            // Hamlet support themselves. The count sizes the array exactly for the second pass.
            int rawCount = 0;
            for (int index = start; index < end; index++) {
                int raw = (int) annotated[index];
                if (ownerBits.get(domain.parentIndexes()[raw])) {
                    rawCount++;
                }
            }
            int[] rawIndexes = new int[rawCount];
            for (int index = start, target = 0; index < end; index++) {
                int raw = (int) annotated[index];
                if (ownerBits.get(domain.parentIndexes()[raw])) {
                    rawIndexes[target++] = raw;
                }
            }
            // Squared distance is taken in long with exact arithmetic, so an overflow throws
            // instead of wrapping. A point at dx 3, dz 4 gives 25.
            long nearest = Long.MAX_VALUE;
            for (int raw : rawIndexes) {
                int x = keyX(domain.pointKeys()[raw]);
                int z = keyZ(domain.pointKeys()[raw]);
                long dx = (long) x - preferred.x();
                long dz = (long) z - preferred.z();
                nearest = Math.min(nearest, Math.addExact(
                        Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)));
            }
            result.add(new FineComponent(
                    component, rawIndexes, ownerCoverage, nearest,
                    domain.pointKeys()[rawIndexes[0]]));
            start = end;
        }
        // Coverage is reversed to put the largest first. Nearest distance and first point key then
        // ascend.
        result.sort(Comparator.comparingInt(FineComponent::coverageOwnerCount)
                .reversed()
                .thenComparingLong(FineComponent::nearestPreferredSquared)
                .thenComparing((left, right) -> comparePointKeys(
                        left.firstPointKey(), right.firstPointKey())));
        return List.copyOf(result);
    }

    private static FineSelectionAttempt selectFineBroadPlacements(
            DynamicRegionalPlanner.ZoneGrid zones,
            RegionalGridRoutePlanner.RoutingGridView view,
            PrimitiveRoutingComponentAuthority primitiveAuthority,
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> groups,
            ArrayList<List<CoarseStencil>> groupStencils,
            int coverageIndex,
            FineComponent component,
            FineComponentDomain domain,
            long[] signatures,
            FineSupportWorkBudget workBudget,
            FineRouteComponentWorkBudget componentWorkBudget,
            ExactTraderSurfaceMask exactSurfaceMask,
            ExactLocalPlacementUnaryMask unaryMask,
            boolean complete
    ) {
        // Indexed [ordinal][variant]; each bit is a raw index into the component domain.
        BitSet[][] supports = new BitSet[groups.size()][];
        // One request set per signature position, each bit a raw index into the component domain.
        BitSet[] componentRequests = new BitSet[signatures.length];
        for (int index = 0; index < componentRequests.length; index++) {
            componentRequests[index] = new BitSet();
        }
        int exploredOrdinalGroups = 0;
        for (int ordinalIndex = 0; ordinalIndex < groups.size(); ordinalIndex++) {
            List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> candidates =
                    groups.get(ordinalIndex);
            List<CoarseStencil> candidateStencils = groupStencils.get(ordinalIndex);
            supports[ordinalIndex] = new BitSet[candidates.size()];
            boolean hasConcreteSupport = false;
            long ordinalSupportTotal = 0L;
            int firstSupportedVariant = -1;
            try {
                for (int variant = 0; variant < candidates.size(); variant++) {
                    BitSet variantSupport = new BitSet();
                    CoarseStencil variantStencil = candidateStencils.get(variant);
                    // Stencil support is tested at every raw point of the component domain.
                    for (int raw = 0; raw < domain.pointKeys().length; raw++) {
                        long key = domain.pointKeys()[raw];
                        if (supports(
                                keyX(key),
                                keyZ(key),
                                variantStencil,
                                Set.of(),
                                view,
                                workBudget)) {
                            variantSupport.set(raw);
                        }
                    }
                    long gateway = fineGatewayPortOffset(
                            candidates.get(variant), view.gridStepBlocks());
                    // Each gateway must be among the signatures, because the passes below index
                    // requests by that position.
                    if (indexOfPointKey(signatures, gateway) < 0) {
                        throw new IllegalStateException(
                                "C3 fine gateway signature escaped its proof union");
                    }
                    int supportCardinality = variantSupport.cardinality();
                    ordinalSupportTotal = Math.addExact(
                            ordinalSupportTotal, supportCardinality);
                    if (supportCardinality > 0 && firstSupportedVariant < 0) {
                        firstSupportedVariant = variant;
                    }
                    hasConcreteSupport |= !variantSupport.isEmpty();
                    supports[ordinalIndex][variant] = variantSupport;
                }
            } catch (IllegalStateException exception) {
                // Exploration stops only when the work budget classes the failure as truncating an
                // optional ordinal. That ordinal's partial supports are left out because the
                // explored count is not advanced for it. Every other failure propagates.
                if (FineSupportWorkBudget.truncatesOptionalOrdinal(
                        ordinalIndex, exception)) {
                    break;
                }
                throw exception;
            }
            // The first seven ordinals are required. Any of them with no supported variant ends
            // the attempt.
            if (ordinalIndex < 7 && !hasConcreteSupport) {
                return new FineSelectionAttempt(null, new FineFailureEvidence(
                        FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), ordinalIndex, firstSupportedVariant,
                        ordinalSupportTotal, ordinalSupportTotal, 0L,
                        SurfacePartitionEvidence.empty()));
            }
            exploredOrdinalGroups = ordinalIndex + 1;
        }
        // Reached when there are fewer than seven groups, or when exploration stopped before the
        // seventh.
        if (exploredOrdinalGroups < 7) {
            return new FineSelectionAttempt(null, new FineFailureEvidence(
                    FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), exploredOrdinalGroups, -1,
                    0L, 0L, 0L, SurfacePartitionEvidence.empty()));
        }
        // Merge each ordinal's support into the per-signature component requests, reserving the
        // additional translation work ordinal by ordinal.
        for (int ordinalIndex = 0; ordinalIndex < exploredOrdinalGroups; ordinalIndex++) {
            // Each ordinal's union starts from a clone of the current request, so nothing is
            // committed until its extra work has been reserved.
            HashMap<Integer, BitSet> signatureSupport = new HashMap<>();
            for (int variant = 0; variant < supports[ordinalIndex].length; variant++) {
                long gateway = fineGatewayPortOffset(
                        groups.get(ordinalIndex).get(variant), view.gridStepBlocks());
                int signatureIndex = indexOfPointKey(signatures, gateway);
                signatureSupport.computeIfAbsent(
                        signatureIndex,
                        ignored -> (BitSet) componentRequests[signatureIndex].clone())
                        .or(supports[ordinalIndex][variant]);
            }
            // Only bits new to a signature's request are charged. Because the set is cloned and
            // then or-ed, each difference is non-negative.
            long additionalPairs = 0L;
            for (Map.Entry<Integer, BitSet> entry : signatureSupport.entrySet()) {
                additionalPairs = Math.addExact(additionalPairs,
                        entry.getValue().cardinality()
                                - componentRequests[entry.getKey()].cardinality());
            }
            if (!reserveFineGatewayOrdinalPairs(
                    ordinalIndex, additionalPairs, componentWorkBudget)) {
                // Optional ordinals past the work budget are dropped before they change the requests.
                exploredOrdinalGroups = ordinalIndex;
                break;
            }
            // Committed only after the reservation succeeded.
            for (Map.Entry<Integer, BitSet> entry : signatureSupport.entrySet()) {
                componentRequests[entry.getKey()] = entry.getValue();
            }
        }
        // Passes true because the loop above already recorded this work.
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof componentProof =
                certifiedFineGatewayComponents(
                        primitiveAuthority, domain.pointKeys(), signatures,
                        componentRequests, componentWorkBudget, true);
        for (int ordinalIndex = 0; ordinalIndex < exploredOrdinalGroups; ordinalIndex++) {
            boolean concrete = false;
            long retainedTotal = 0L;
            for (int variant = 0; variant < supports[ordinalIndex].length; variant++) {
                int gateway = indexOfPointKey(signatures, fineGatewayPortOffset(
                        groups.get(ordinalIndex).get(variant), view.gridStepBlocks()));
                // This is the same BitSet held in supports, so filtering here also narrows what
                // the prefix search sees.
                BitSet filteredSupport = supports[ordinalIndex][variant];
                retainCertifiedFineGatewaySupport(
                        filteredSupport, gateway, componentProof);
                retainedTotal = Math.addExact(
                        retainedTotal, filteredSupport.cardinality());
                concrete |= !filteredSupport.isEmpty();
            }
            // A required ordinal whose supports all fall outside their gateway's component ends
            // the attempt.
            if (ordinalIndex < 7 && !concrete) {
                return new FineSelectionAttempt(null, new FineFailureEvidence(
                        FineFailureStage.REQUIRED_SUPPORT_EMPTY, coverageIndex,
                        component.componentId(), domain.pointKeys().length,
                        domain.coverageCells().size(), ordinalIndex, -1,
                        retainedTotal, retainedTotal, 0L, SurfacePartitionEvidence.empty()));
            }
        }
        ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> exploredGroups =
                new ArrayList<>(groups.subList(0, exploredOrdinalGroups));
        // Only the outer array is truncated; the inner support arrays are shared.
        BitSet[][] exploredSupports =
                java.util.Arrays.copyOf(supports, exploredOrdinalGroups);

        FinePrefixSearch search = new FinePrefixSearch(
                zones, exploredGroups, exploredSupports, domain, exactSurfaceMask, unaryMask);
        // When the minimum prefix is missing, a blocked trader surface is reported in preference
        // to the generic prefix failure.
        if (!search.completeMinimum()) {
            FineFailureEvidence traderFailure = requiredTraderSurfaceFailure(
                    exploredGroups, exploredSupports, domain, exactSurfaceMask,
                    coverageIndex, component);
            if (traderFailure != null) {
                return new FineSelectionAttempt(null, traderFailure);
            }
            return new FineSelectionAttempt(null, new FineFailureEvidence(
                    FineFailureStage.MINIMUM_SPATIAL_PREFIX_MISSING, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), -1, -1, 0L, 0L,
                    search.exploredStates(), null));
        }
        if (complete) {
            search.extendMaximum();
        }
        List<BroadPlacement> broadTemplates =
                search.selectedPlacements();
        List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> unaryReceipts =
                search.selectedUnaryReceipts();
        BitSet[] selectedSupport = search.selectedSupport();
        FineCandidateAuthority authority = new FineCandidateAuthority(
                zones, domain.coverageCells(), domain.pointKeys(), domain.surfaceYs(),
                domain.ownerCoverageIndexes(), selectedSupport, workBudget);
        return new FineSelectionAttempt(
                new FineBroadResult(broadTemplates, authority, unaryReceipts), null);
    }

    // Records forward and reverse translation work for every requested pair before certifying.
    static PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedFineGatewayComponents(
            PrimitiveRoutingComponentAuthority authority,
            long[] componentPoints,
            long[] signatures,
            BitSet[] request,
            FineRouteComponentWorkBudget workBudget
    ) {
        return certifiedFineGatewayComponents(
                authority, componentPoints, signatures, request, workBudget, false);
    }

    private static PrimitiveRoutingComponentAuthority.TranslatedComponentProof certifiedFineGatewayComponents(
            PrimitiveRoutingComponentAuthority authority,
            long[] componentPoints,
            long[] signatures,
            BitSet[] request,
            FineRouteComponentWorkBudget workBudget,
            boolean workAlreadyReserved
    ) {
        Objects.requireNonNull(authority, "C3 fine gateway component authority");
        Objects.requireNonNull(componentPoints, "C3 fine gateway anchors");
        Objects.requireNonNull(signatures, "C3 fine gateway signatures");
        Objects.requireNonNull(request, "C3 fine gateway component requests");
        Objects.requireNonNull(workBudget, "C3 fine gateway component work");
        // The bound of 1 to 480 signatures matches the one FineRawDomain enforces.
        if (signatures.length == 0
                || signatures.length > 480) {
            throw new IllegalArgumentException("invalid C3 fine gateway signature set");
        }
        // indexOfPointKey's binary search relies on keys that strictly increase.
        requireCanonicalPointKeys(componentPoints, "C3 fine gateway anchors");
        requireCanonicalPointKeys(signatures, "C3 fine gateway signatures");
        if (request.length != signatures.length) {
            throw new IllegalArgumentException(
                    "C3 fine gateway requests differ from their signatures");
        }
        long requestedPairs = 0L;
        for (int index = 0; index < signatures.length; index++) {
            // A null request entry counts as an empty set here and again when copied below.
            BitSet ordinals = request[index] == null ? new BitSet() : request[index];
            // Any requested bit at or past the anchor count is rejected.
            if (ordinals.nextSetBit(componentPoints.length) >= 0) {
                throw new IllegalArgumentException(
                        "C3 fine gateway request escaped its anchor domain");
            }
            requestedPairs = Math.addExact(requestedPairs, ordinals.cardinality());
        }
        // Work the caller already reserved is not recorded a second time.
        if (!workAlreadyReserved) {
            // Two units per pair, one for each direction; 5 pairs record 10.
            workBudget.record(Math.multiplyExact(requestedPairs, 2L), "translations");
        }
        // The authority gets copies, so later caller changes to these arrays or sets do not reach
        // the proof call.
        long[] stableAnchors = java.util.Arrays.copyOf(componentPoints, componentPoints.length);
        long[] stableSignatures = java.util.Arrays.copyOf(signatures, signatures.length);
        BitSet[] stableRequest = new BitSet[stableSignatures.length];
        for (int index = 0; index < stableRequest.length; index++) {
            BitSet ordinals = request[index];
            stableRequest[index] = ordinals == null ? new BitSet() : (BitSet) ordinals.clone();
        }
        PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof;
        try {
            proof = authority.certifiedSameComponentTranslations(
                    stableAnchors, stableSignatures, stableRequest, 10);
        } catch (IllegalStateException exception) {
            // A node-bound failure is rewrapped as a performance blocker tagged phase=nodes,
            // keeping the original as its cause. Other failures pass through unchanged.
            if (exception.getMessage() != null
                    && exception.getMessage().startsWith(
                            "C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED:")) {
                throw new IllegalStateException(
                        "C3_FINE_ROUTE_COMPONENT_PERFORMANCE_BLOCKER:phase=nodes;detail="
                                + exception.getMessage(), exception);
            }
            throw exception;
        }
        // The proof must cover exactly the anchors and signatures passed in.
        if (proof == null || proof.anchorCount() != stableAnchors.length
                || proof.signatureCount() != stableSignatures.length) {
            throw new IllegalStateException("C3_FINE_ROUTE_COMPONENT_PROOF_MISSING");
        }
        return proof;
    }

    static void retainCertifiedFineGatewaySupport(
            BitSet support,
            int signatureIndex,
            PrimitiveRoutingComponentAuthority.TranslatedComponentProof proof
    ) {
        Objects.requireNonNull(support, "C3 fine gateway support");
        Objects.requireNonNull(proof, "C3 fine gateway proof");
        // This also rejects the -1 that indexOfPointKey returns for an absent gateway.
        if (signatureIndex < 0 || signatureIndex >= proof.signatureCount()
                || support.nextSetBit(proof.anchorCount()) >= 0) {
            throw new IllegalArgumentException(
                    "C3 fine gateway support escaped its proof domain");
        }
        // Clears every anchor outside the gateway's positive component; the support may become empty.
        for (int raw = support.nextSetBit(0); raw >= 0;
            raw = support.nextSetBit(raw + 1)) {
            if (!proof.samePositiveComponent(signatureIndex, raw)) {
                support.clear(raw);
            }
        }
    }

    static boolean reserveFineGatewayOrdinalPairs(
            int ordinalIndex,
            long additionalPairs,
            FineRouteComponentWorkBudget workBudget
    ) {
        if (ordinalIndex < 0 || additionalPairs < 0L) {
            throw new IllegalArgumentException("invalid C3 fine gateway ordinal work");
        }
        Objects.requireNonNull(workBudget, "C3 fine gateway ordinal work");
        // Two units per pair, as in certification; 4 additional pairs need 8 units.
        long additionalWork = Math.multiplyExact(additionalPairs, 2L);
        if (workBudget.canRecordAdditional(additionalWork)) {
            workBudget.record(additionalWork, "translations");
            return true;
        }
        if (ordinalIndex >= 7) {
            // Ordinals past the required seven are optional; they are skipped instead of failing.
            return false;
        }
        // A required ordinal over budget throws, reporting the total the budget would have
        // reached.
        throw workBudget.blocker("translations",
                Math.addExact(workBudget.work(), additionalWork));
    }

    /**
     * The port lies one grid step beyond the gateway along its outward direction. Relative point
     * (2, 0) with outward step x 1 and a grid step of 8 gives (10, 0). Overflow throws.
     */
    private static long fineGatewayPortOffset(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate,
            int gridStepBlocks
    ) {
        LocalPlaceGateway gateway = Objects.requireNonNull(
                candidate, "C3 fine gateway template").gateway();
        return pointKey(
                Math.addExact(gateway.relativePoint().x(),
                        Math.multiplyExact(
                                gateway.outward().stepX(), gridStepBlocks)),
                Math.addExact(gateway.relativePoint().z(),
                        Math.multiplyExact(
                                gateway.outward().stepZ(), gridStepBlocks)));
    }

    /**
     * Binary search over keys in comparePointKeys order, returning -1 when the key is absent. The
     * unsigned shift keeps the midpoint non-negative even when low + high overflows int.
     */
    private static int indexOfPointKey(long[] sortedPoints, long key) {
        int low = 0;
        int high = sortedPoints.length - 1;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            int comparison = comparePointKeys(sortedPoints[middle], key);
            if (comparison < 0) {
                low = middle + 1;
            } else if (comparison > 0) {
                high = middle - 1;
            } else {
                return middle;
            }
        }
        return -1;
    }

    private static void requireCanonicalPointKeys(long[] points, String label) {
        for (int index = 1; index < points.length; index++) {
            if (comparePointKeys(points[index - 1], points[index]) >= 0) {
                throw new IllegalArgumentException(label + " are not canonical");
            }
        }
    }

    /**
     * Returns null when there is no surface mask, or when no required ordinal is blocked.
     */
    static FineFailureEvidence requiredTraderSurfaceFailure(
            ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> groups,
            BitSet[][] broadSupport,
            FineComponentDomain domain,
            ExactTraderSurfaceMask exactSurfaceMask,
            int coverageIndex,
            FineComponent component
    ) {
        if (exactSurfaceMask == null) {
            return null;
        }
        // A required ordinal fails when its trader variants have support but none of it is clear.
        int requiredOrdinals = Math.min(7, groups.size());
        for (int ordinal = 0; ordinal < requiredOrdinals; ordinal++) {
            long supportTotal = 0L;
            long clearTotal = 0L;
            int firstSupportedVariant = -1;
            SurfacePartitionEvidence firstPartition = null;
            for (int variant = 0; variant < groups.get(ordinal).size(); variant++) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidate =
                        groups.get(ordinal).get(variant);
                // Only trader variants take part in this check.
                if (candidate.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) {
                    continue;
                }
                // Cloned because retainClear narrows the set it is given, and the broad supports
                // must stay intact.
                BitSet clear = (BitSet) broadSupport[ordinal][variant].clone();
                SurfacePartitionEvidence partition = exactSurfaceMask.retainClear(
                        candidate.envelope(), domain.pointKeys(), clear);
                supportTotal = Math.addExact(supportTotal, partition.supportCandidates());
                clearTotal = Math.addExact(clearTotal, partition.clearCandidates());
                if (partition.supportCandidates() > 0L && firstPartition == null) {
                    firstSupportedVariant = variant;
                    firstPartition = partition;
                }
            }
            // An ordinal is blocked only when its trader variants have some support and none of it
            // is clear. Having no support at all is not this failure.
            if (supportTotal <= 0L || clearTotal != 0L) {
                continue;
            }
            SurfacePartitionEvidence partition = Objects.requireNonNull(
                    firstPartition, "first supported C3 surface variant");
            // The evidence carries the first supported variant's partition counts, not the ordinal
            // totals.
            return new FineFailureEvidence(
                    FineFailureStage.REQUIRED_TRADER_SURFACE_EMPTY, coverageIndex,
                    component.componentId(), domain.pointKeys().length,
                    domain.coverageCells().size(), ordinal, firstSupportedVariant,
                    partition.supportCandidates(), partition.clearCandidates(), 0L, partition);
        }
        return null;
    }

    record FineRawDomain(
            long[] pointKeys, int[] surfaceYs, int[] parentIndexes,
            BitSet hamletSupported, BitSet[] hamletSupportedBySignature) {
        FineRawDomain {
            Objects.requireNonNull(pointKeys, "C3 raw fine points");
            Objects.requireNonNull(surfaceYs, "C3 raw fine surfaces");
            Objects.requireNonNull(parentIndexes, "C3 raw fine owners");
            Objects.requireNonNull(hamletSupported, "C3 raw fine Hamlet support");
            Objects.requireNonNull(
                    hamletSupportedBySignature, "C3 raw fine Hamlet signature support");
            // The three arrays are parallel by raw index. The domain holds at most 1286400 points
            // and between 1 and 480 signature sets.
            if (pointKeys.length != surfaceYs.length
                    || pointKeys.length != parentIndexes.length
                    || pointKeys.length > 1286400
                    || hamletSupported.nextSetBit(pointKeys.length) >= 0
                    || hamletSupportedBySignature.length < 1
                    || hamletSupportedBySignature.length > 480) {
                throw new IllegalArgumentException("invalid C3 raw fine domain");
            }
            // Copies keep later changes by the caller from altering the domain.
            pointKeys = Arrays.copyOf(pointKeys, pointKeys.length);
            surfaceYs = Arrays.copyOf(surfaceYs, surfaceYs.length);
            parentIndexes = Arrays.copyOf(parentIndexes, parentIndexes.length);
            hamletSupported = (BitSet) hamletSupported.clone();
            BitSet signatureUnion = new BitSet(pointKeys.length);
            hamletSupportedBySignature = Arrays.copyOf(
                    hamletSupportedBySignature, hamletSupportedBySignature.length);
            for (int signature = 0; signature < hamletSupportedBySignature.length; signature++) {
                BitSet bits = Objects.requireNonNull(
                        hamletSupportedBySignature[signature],
                        "C3 raw fine Hamlet signature support");
                if (bits.nextSetBit(pointKeys.length) >= 0) {
                    throw new IllegalArgumentException(
                            "C3 raw fine Hamlet signature escaped its domain");
                }
                bits = (BitSet) bits.clone();
                hamletSupportedBySignature[signature] = bits;
                signatureUnion.or(bits);
            }
            // Hamlet support must equal the exact union of the per-signature sets. A point extra
            // or missing on either side is rejected.
            if (!signatureUnion.equals(hamletSupported)) {
                throw new IllegalArgumentException(
                        "C3 raw fine Hamlet signature union drifted");
            }
        }

        /**
         * Returns copies so callers cannot mutate the record's sets.
         */
        public BitSet hamletSupported() {
            return (BitSet) hamletSupported.clone();
        }

        public BitSet[] hamletSupportedBySignature() {
            BitSet[] result = new BitSet[hamletSupportedBySignature.length];
            for (int signature = 0; signature < result.length; signature++) {
                result[signature] = (BitSet) hamletSupportedBySignature[signature].clone();
            }
            return result;
        }

        /**
         * Goes through the canonical constructor, so the replacement sets get the same checks and
         * copies.
         */
        private FineRawDomain withHamletGatewayWitnesses(
                BitSet hamletSupported, BitSet[] hamletSupportedBySignature) {
            return new FineRawDomain(
                    pointKeys, surfaceYs, parentIndexes,
                    hamletSupported, hamletSupportedBySignature);
        }
    }

}
