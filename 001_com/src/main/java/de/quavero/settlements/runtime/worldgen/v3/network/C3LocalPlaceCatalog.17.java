package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Holds the lazy C3 candidate-search authority and the records it uses for primary outpost domains
 * and support-cache diagnostics.
 */
public final class C3LocalPlaceCatalog {

    /** Bounded page of primary outpost proposals; at most one lazy page of entries. */
    private record PrimaryOutpostDomain(List<PrimaryOutpostDomainEntry> entries) {
        private PrimaryOutpostDomain {
            // List.copyOf rejects null elements and leaves an unmodifiable copy; a domain of more
            // than 256 entries is refused at construction.
            entries = List.copyOf(Objects.requireNonNull(entries, "primary outpost proposal domain"));
            if (entries.size() > 256) {
                throw new IllegalArgumentException("primary outpost proposal domain exceeds one lazy page");
            }
        }

        private PrimaryOutpostDomainEntry entry(int index) {
            // Returns null for any index outside the domain rather than throwing.
            return index >= 0 && index < entries.size() ? entries.get(index) : null;
        }
    }

    private record PrimaryOutpostDomainEntry(RegionalSettlementPlan.Point anchor, PrimaryOutpostProposal proposal,
            boolean preferred, long stableTie) {
        private PrimaryOutpostDomainEntry {
            Objects.requireNonNull(anchor, "primary outpost proposal anchor");
            Objects.requireNonNull(proposal, "primary outpost proposal");
        }

        /** City-edge gateways rank ahead of every other selection tier. */
        private int tierRank(long seed) {
            // getFirst throws if no ranked candidate exists. The result is 0 for a city-edge first
            // candidate and 1 otherwise, so lower sorts first.
            C3PrimaryTraderGatewayPlanner.GatewayCandidate first = C3PrimaryTraderGatewayPlanner
                    .rankedCandidates(seed, proposal.proposal()).getFirst();
            return proposal.geometry(first).selectionTier()
                    == WorldBlueprintV3.PrimaryTraderGatewaySelectionTier.CITY_EDGE ? 0 : 1;
        }
    }

    record LazySupportDiagnostics(long hits, long misses, long evictions, int entries, int capacity) {
        LazySupportDiagnostics {
            // Counters may be zero but never negative, capacity must be positive, and entries may
            // never exceed capacity.
            if (hits < 0L || misses < 0L || evictions < 0L || entries < 0 || capacity <= 0 || entries > capacity) {
                throw new IllegalArgumentException("invalid C3 lazy support-cache diagnostics");
            }
        }
    }

    /**
     * Search authority that keeps its caches, work budgets and reject counters across queries for
     * one preparation. Cached answers are tied to the current routing and constraint revisions.
     */
    private static final class PersistentLazyAuthority
            implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {

        private final LazyPreparation preparation;
        private final LazySessionConstraints constraints;
        private final int spatialOwnerCount;
        private final int maximumVariantCount;
        private final int ownerCount;
        private final BitSet primarySpatialOwners;
        private final LazySupportCache supportCache = new LazySupportCache(4096);
        /**
         * Each budget caps cumulative work across the whole session, not per call: 50 million
         * units each for support, scan and conflict checks, and 20 million for ranking.
         */
        private final LazyCumulativeWorkBudget supportWork =
                new LazyCumulativeWorkBudget("support-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget scanWork =
                new LazyCumulativeWorkBudget("scan-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget conflictWork =
                new LazyCumulativeWorkBudget("conflict-work-budget", 50_000_000L);
        private final LazyCumulativeWorkBudget rankWork =
                new LazyCumulativeWorkBudget("rank-work-budget", 20_000_000L);
        /**
         * One frozen template slot and one prefix ranking slot per ordinal, 15 in all.
         */
        private final C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] frozenTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[15];
        private long acceptedSeals;
        private long exactLocationRejects;
        private long gatewayRejects;
        private long nativeEnvelopeRejects;
        private long coverageDistanceChecks;

        private record TargetRanking(RegionalSettlementPlan.Point target, LocalPlaceEnvelope.PlacedEnvelope[] placed,
                long[] ownerNearestDistances, long routingRevision, long constraintRevision) {}

        /** Nearest distances captured for one candidate prefix at fixed routing and constraint revisions. */
        private record PrefixRanking(int[] candidateIds, long routingRevision, long constraintRevision,
                long[] nearestDistances) {
            private PrefixRanking {
                Objects.requireNonNull(candidateIds, "C3 lazy prefix candidates");
                Objects.requireNonNull(nearestDistances, "C3 lazy prefix distances");
            }

            private static PrefixRanking capture(int[] prefix, int prefixLength, long routingRevision,
                    long constraintRevision, long[] nearestDistances) {
                // The prefix is copied so later writes to the caller's array cannot change the
                // key; the distance array is kept as passed.
                return new PrefixRanking(Arrays.copyOf(prefix, prefixLength), routingRevision, constraintRevision,
                        nearestDistances);
            }

            private boolean matchesPrefix(int[] prefix, int prefixLength, long routingRevision,
                    long constraintRevision, int distanceCount) {
                // A cached ranking is reused only for exactly the same prefix, at the same routing
                // and constraint revisions, with the expected number of distances. A longer or
                // shorter prefix never matches, because candidateIds holds exactly prefixLength
                // ids.
                if (prefixLength == candidateIds.length && prefix != null && prefix.length >= prefixLength
                        && this.routingRevision == routingRevision
                        && this.constraintRevision == constraintRevision
                        && nearestDistances.length == distanceCount) {
                    for (int index = 0; index < candidateIds.length; index++) {
                        if (prefix[index] != candidateIds[index]) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        }

        private final PrefixRanking[] prefixRankings = new PrefixRanking[15];
        /**
         * incrementExact makes the check counter throw on overflow instead of wrapping.
         */
        private final LazyWorkRecorder coverageWork =
                () -> coverageDistanceChecks = Math.incrementExact(coverageDistanceChecks);

        private LazySupportDiagnostics supportDiagnostics() {
            return supportCache.diagnostics();
        }

        private long acceptedSeals() {
            return acceptedSeals;
        }

        private long exactLocationRejects() {
            return exactLocationRejects;
        }

        private long gatewayRejects() {
            return gatewayRejects;
        }

        private long nativeEnvelopeRejects() {
            return nativeEnvelopeRejects;
        }

        private long coverageDistanceChecks() {
            return coverageDistanceChecks;
        }

        @Override
        public int[] ownerOrder(int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // Primary outposts stay on the spatial owner of the first candidate.
                int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
                // Produces one encoded owner per scheduled variant, all sharing the first
                // candidate's spatial owner, and charges variantCount rank units.
                rankWork.record(variantCount);
                int[] owners = new int[variantCount];
                for (int variant = 0; variant < variantCount; variant++) {
                    owners[variant] = encodeOwner(variant, prefixSpatialOwner);
                }
                return owners;
            }
            return rankedOwnerOrder(ordinal, prefix, prefixLength, null);
        }

        private int[] rankedOwnerOrder(int ordinal, int[] prefix, int prefixLength, BitSet subset) {
            requirePrefix(ordinal, prefix, prefixLength);
            int variantCount = preparation.scheduledVariants().get(ordinal).size();
            // Throws ArithmeticException on overflow instead of wrapping. With a subset only its
            // owners count, e.g. 12 primary owners times 3 variants records 36 units.
            int rankedCount = Math.multiplyExact(subset == null ? spatialOwnerCount : subset.cardinality(),
                    variantCount);
            rankWork.record(rankedCount);
            TargetRanking ranking = targetRanking(prefix, prefixLength, true);
            RegionalSettlementPlan.Point target = ranking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = ranking.placed();
            long[] cachedNearest = ranking.ownerNearestDistances();
            long[] targetDistances = new long[spatialOwnerCount];
            long[] nearestDistances = cachedNearest;
            // Without carried distances, the nearest-envelope distance is recomputed for every
            // owner cell and charged to conflictWork.
            if (nearestDistances == null) {
                nearestDistances = C3LocalPlaceCatalog.fullNearestDistances(preparation.ownerCells(), placed,
                        conflictWork);
            }
            // Ties come from each owner cell and the ordinal, so the same owner can rank
            // differently for different ordinals.
            long[] ties = new long[spatialOwnerCount];
            for (int owner = 0; owner < spatialOwnerCount; owner++) {
                RegionalSettlementPlan.Point ownerPoint = preparation.ownerCells().get(owner).point();
                targetDistances[owner] = C3LocalPlaceCatalog.squaredDistance(ownerPoint, target);
                ties[owner] = DynamicRegionalPlanner.tie(preparation.grid(), ownerPoint.x(), ownerPoint.z(), ordinal);
            }
            int[] ranked = C3LocalPlaceCatalog.rankOwnerSubset(spatialOwnerCount, variantCount, subset,
                    targetDistances, nearestDistances, ties);
            int[] ordered = ranked;
            if (subset == null && preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                // Primary spatial owners first, then overflow owners, each in ranked order.
                ordered = new int[rankedCount];
                int next = 0;
                for (int tier = 0; tier < 2; tier++) {
                    boolean primaryTier = tier == 0;
                    for (int owner : ranked) {
                        if (primarySpatialOwners.get(spatialOwner(owner)) == primaryTier) {
                            ordered[next++] = owner;
                        }
                    }
                }
                // Each ranked owner falls into exactly one of the two passes, so next equals
                // rankedCount unless ranked held a different number of owners than was counted
                // above.
                if (next != ordered.length) {
                    throw new IllegalStateException("C3 lazy primary/overflow owner tiers lost candidates");
                }
            }
            // Store back only when the ranking already carried nearest distances and neither
            // revision has moved since it was taken. The entry sits at slot prefixLength, one per
            // prefix length.
            if (cachedNearest != null && prefixLength > 0 && revision() == ranking.routingRevision()
                    && constraints.revision == ranking.constraintRevision()) {
                prefixRankings[prefixLength] = PrefixRanking.capture(prefix, prefixLength,
                        ranking.routingRevision(), ranking.constraintRevision(), cachedNearest);
            }
            return ordered;
        }

        @Override
        public int[] primaryCoarseWitness(int targetCount) {
            // A witness exists only while primary coarse placement is ready and the count lies
            // within the minimum and capacity range. It is the first targetCount primary candidate
            // ids; an empty array means no witness.
            if (preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY
                    && targetCount >= preparation.minimumTargetLocations()
                    && targetCount <= preparation.capacityTargetCount()) {
                return Arrays.copyOf(preparation.primaryCandidateIds(), targetCount);
            }
            return new int[0];
        }

        @Override
        public int[] primaryCoarseOwnerOrder(int ordinal, int[] prefix, int prefixLength) {
            if (preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY) {
                return new int[0];
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                return ownerOrder(ordinal, prefix, prefixLength);
            }
            return rankedOwnerOrder(ordinal, prefix, prefixLength, primarySpatialOwners);
        }

        @Override
        public int[] activatedOwnerOrder(int ordinal, int[] prefix, int prefixLength, int[] activated) {
            return ownerOrder(ordinal, prefix, prefixLength);
        }

        @Override
        public int[] expansionOwnerOrder(int targetCount) {
            // Schedules hold at most 15 targets, matching the 15 slots of frozenTemplates and
            // prefixRankings.
            if (targetCount >= 1 && targetCount <= 15) {
                rankWork.record(ownerCount);
                int[] spatialOrder = spatialExpansionOrder();
                int[] owners = new int[ownerCount];
                int next = 0;
                // Owners are listed spatial-major: every variant of the first spatial owner, then
                // every variant of the next. The total must equal ownerCount, that is,
                // spatialOrder length times maximumVariantCount.
                for (int spatial : spatialOrder) {
                    for (int variant = 0; variant < maximumVariantCount; variant++) {
                        owners[next++] = encodeOwner(variant, spatial);
                    }
                }
                return owners;
            }
            throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule");
        }

        @Override
        public int initialOwnerPageCount(int requested) {
            // Never hands out more pages than there are owners.
            return Math.min(requested, ownerCount);
        }

        @Override
        public boolean finePagesBeforeCoarseCenters() {
            return preparation.trigger() != C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public boolean upstreamCoarsePhaseComplete() {
            // The switch has no default, so a new trigger value fails compilation here until it is
            // classified.
            return switch (preparation.trigger()) {
                case PRIMARY_COARSE_READY -> false;
                case BROAD_PREFIX_EXHAUSTED, TRADER_SURFACE_PREFIX_EXHAUSTED, ORDINARY_EXACT_EXHAUSTED -> true;
            };
        }

        @Override
        public boolean coarseTerminalPhaseRequired() {
            return preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY;
        }

        @Override
        public int[] coarseChildOrder(int owner, int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            requireOwnerForOrdinal(ordinal, owner);
            // Ordinals other than primary outposts have a single coarse child, 0.
            if (!isPrimaryOutpostOrdinal(ordinal)) {
                return new int[]{0};
            }
            int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
            if (spatialOwner(owner) != prefixSpatialOwner) {
                return new int[0];
            }
            // Coarse children of a primary outpost are the indices 0 to n-1 of its proposal domain
            // for this owner's variant, where n is at most 256.
            PrimaryOutpostDomain domain = primaryOutpostDomain(prefix[0], variantIndexFromOwner(owner));
            rankWork.record(domain.entries().size());
            int[] children = new int[domain.entries().size()];
            for (int child = 0; child < children.length; child++) {
                children[child] = child;
            }
            return children;
        }

        @Override
        public long coarsePhaseRevision() {
            // Rotating the constraint revision before the XOR keeps equal routing and constraint
            // revisions from cancelling to zero.
            return CityWorldV3Math.mix64(revision() ^ Long.rotateLeft(constraints.revision, 29));
        }

        @Override
        public int[] fineChildOrder(int owner, int ordinal, int[] prefix, int prefixLength) {
            requirePrefix(ordinal, prefix, prefixLength);
            requireOwnerForOrdinal(ordinal, owner);
            if (isPrimaryOutpostOrdinal(ordinal)) {
                int prefixSpatialOwner = spatialOwner(candidateOwner(prefix[0]));
                if (spatialOwner(owner) != prefixSpatialOwner) {
                    return new int[0];
                }
                // Primary outposts list children 1 to 255 unranked, and only on the spatial owner
                // of the first prefix candidate; any other owner gets no children.
                rankWork.record(255L);
                int[] children = new int[255];
                for (int index = 0; index < children.length; index++) {
                    children[index] = index + 1;
                }
                return children;
            }
            rankWork.record(255L);
            TargetRanking ranking = targetRanking(prefix, prefixLength, false);
            RegionalSettlementPlan.Point target = ranking.target();
            LocalPlaceEnvelope.PlacedEnvelope[] placed = ranking.placed();
            int[] order = new int[255];
            long[] targetDistances = new long[order.length];
            long[] nearestDistances = new long[order.length];
            long[] ties = new long[order.length];
            for (int index = 0; index < order.length; index++) {
                // Fine child indices are 1-based.
                int child = index + 1;
                order[index] = index;
                RegionalSettlementPlan.Point childPoint = point(LazyC3CandidateSearch.candidateId(owner, child));
                targetDistances[index] = C3LocalPlaceCatalog.squaredDistance(childPoint, target);
                // With no placed envelopes every child keeps Long.MAX_VALUE, so the
                // nearest-distance key ties and ordering falls to the tie value.
                long nearest = Long.MAX_VALUE;
                for (LocalPlaceEnvelope.PlacedEnvelope envelope : placed) {
                    conflictWork.record();
                    nearest = Math.min(nearest, envelope.squaredDistanceTo(childPoint.x(), childPoint.z()));
                }
                nearestDistances[index] = nearest;
                ties[index] = DynamicRegionalPlanner.tie(preparation.grid(), childPoint.x(), childPoint.z(), ordinal);
            }
            // Closest to the target first, then farthest from placed envelopes, then highest tie.
            IntArrays.quickSort(order, (left, right) -> {
                int byTarget = Long.compare(targetDistances[left], targetDistances[right]);
                if (byTarget != 0) {
                    return byTarget;
                }
                int byNearest = Long.compare(nearestDistances[right], nearestDistances[left]);
                if (byNearest != 0) {
                    return byNearest;
                }
                int byTie = Long.compare(ties[right], ties[left]);
                // The index fallback makes the order total, so the unstable quickSort gives the
                // same order on every run.
                return byTie != 0 ? byTie : Integer.compare(left, right);
            });
            int[] children = new int[order.length];
            for (int index = 0; index < order.length; index++) {
                // Converts the sorted 0-based slots back to 1-based child indices, e.g. slot 0
                // becomes child 1.
                children[index] = order[index] + 1;
            }
            return children;
        }

        @Override
        public boolean cheapSupported(int ordinal, int candidateId) {
            if (!validCandidateForOrdinal(ordinal, candidateId)) {
                return false;
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
            // Once a template is frozen for an ordinal, candidates built from any other template
            // instance are rejected by identity.
            if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                return false;
            }
            if (isPrimaryOutpostOrdinal(ordinal)) {
                // For primary outposts, support is only the child-index bound; the domain itself
                // holds at most 256 entries.
                return LazyC3CandidateSearch.childIndex(candidateId) < 256;
            }
            long revision = revision();
            // A negative result means a cache miss; otherwise 1 is supported and any other value
            // is unsupported. Entries are keyed by the authority revision, so a routing change
            // makes earlier answers miss.
            int cached = supportCache.lookup(ordinal, candidateId, revision, supportWork);
            if (cached >= 0) {
                return cached == 1;
            }
            RegionalSettlementPlan.Point point = point(candidateId);
            CoarseStencil stencil = preparation.scheduledStencils().get(ordinal).get(variantIndex(candidateId));
            boolean supported;
            try {
                supportWork.record();
                // Long.MIN_VALUE from sampleSurfaceY marks a position with no surface. The anchor,
                // gateway and port each need a surface, and the step from gateway to port must be
                // allowed. Each probe is charged one unit of supportWork before it runs.
                if (preparation.routingGrid().sampleSurfaceY(point.x(), point.z()) != Long.MIN_VALUE
                        && C3LocalPlaceCatalog.supports(point.x(), point.z(), stencil, Set.of(),
                        preparation.routingGrid(), supportWork)) {
                    RegionalSettlementPlan.Point gateway = C3LocalPlaceCatalog.gatewayPoint(template, point);
                    RegionalSettlementPlan.Point port = C3LocalPlaceCatalog.outwardPort(template, point);
                    supportWork.record();
                    if (preparation.routingGrid().sampleSurfaceY(gateway.x(), gateway.z()) == Long.MIN_VALUE) {
                        supported = false;
                    } else {
                        supportWork.record();
                        if (preparation.routingGrid().sampleSurfaceY(port.x(), port.z()) == Long.MIN_VALUE) {
                            supported = false;
                        } else {
                            supportWork.record();
                            supported = preparation.routingGrid().allowsStep(gateway, port);
                        }
                    }
                } else {
                    supported = false;
                }
            } catch (ArithmeticException exception) {
                supported = false;
            }
            supportCache.put(ordinal, candidateId, revision, supported, supportWork);
            return supported;
        }

        @Override
        public boolean cheapCompatible(int ordinal, int candidateId, int[] prefix, int prefixLength) {
            // The candidate must extend the prefix at exactly its own position, so prefixLength
            // must equal ordinal; anything else is incompatible.
            if (validCandidateForOrdinal(ordinal, candidateId) && prefix != null && prefixLength == ordinal) {
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = template(ordinal, candidateId);
                if (frozenTemplates[ordinal] != null && frozenTemplates[ordinal] != template) {
                    return false;
                }
                if (isPrimaryOutpostOrdinal(ordinal)) {
                    // A candidate with no entry in the domain of the first prefix candidate is
                    // rejected. Otherwise its envelope is placed at the entry's anchor, and only
                    // the 1000 gap against earlier fleet traders is checked.
                    PrimaryOutpostDomainEntry entry = primaryOutpostEntry(candidateId, prefix[0]);
                    if (entry == null) {
                        return false;
                    }
                    LocalPlaceEnvelope.PlacedEnvelope envelope = template.envelope()
                            .at(entry.anchor().x(), entry.anchor().z());
                    for (DynamicRegionalPlanner.FleetTraderEnvelope trader : constraints.earlierFleetTraders) {
                        LocalPlaceEnvelope.PlacedEnvelope traderEnvelope = trader.envelope()
                                .at(trader.anchor().x(), trader.anchor().z());
                        conflictWork.record();
                        if (!envelope.hasMinimumGap(traderEnvelope, 1000)) {
                            return false;
                        }
                    }
                    return true;
                }
                RegionalSettlementPlan.Point point = point(ordinal, candidateId, prefix, prefixLength);
                LocalPlaceEnvelope.PlacedEnvelope envelope = template.envelope().at(point.x(), point.z());
                // Only trader templates are held to the gap against earlier fleet traders.
                if (C3LocalPlaceCatalog.isTrader(template)) {
                    for (DynamicRegionalPlanner.FleetTraderEnvelope trader : constraints.earlierFleetTraders) {
                        LocalPlaceEnvelope.PlacedEnvelope traderEnvelope = trader.envelope()
                                .at(trader.anchor().x(), trader.anchor().z());
                        conflictWork.record();
                        if (!envelope.hasMinimumGap(traderEnvelope, 1000)) {
                            return false;
                        }
                    }
                }
                RegionalSettlementPlan.Point port = C3LocalPlaceCatalog.outwardPort(template, point);
                for (int earlier = 0; earlier < prefixLength; earlier++) {
                    int earlierId = prefix[earlier];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlierTemplate = template(earlier, earlierId);
                    RegionalSettlementPlan.Point earlierPoint = point(earlier, earlierId, prefix, prefixLength);
                    LocalPlaceEnvelope.PlacedEnvelope earlierEnvelope = earlierTemplate.envelope()
                            .at(earlierPoint.x(), earlierPoint.z());
                    // Two traders need the wide gap; every other pair the ordinary one.
                    int minimumGap = C3LocalPlaceCatalog.isTrader(template)
                            && C3LocalPlaceCatalog.isTrader(earlierTemplate) ? 1000 : 96;
                    conflictWork.record();
                    // Each earlier pick must clear the gap and allow the route pair between the
                    // two points. Reachability from the earlier outward port to this one must also
                    // be allowed.
                    if (!envelope.hasMinimumGap(earlierEnvelope, minimumGap)
                            || !constraints.routePairAllowed(earlier, earlierPoint, ordinal, point, conflictWork)
                            || !constraints.reachabilityAllowed(
                            C3LocalPlaceCatalog.outwardPort(earlierTemplate, earlierPoint), port, conflictWork)) {
                        return false;
                    }
                }
                // The primary outpost road check runs only once the prefix holds at least two
                // picks.
                if (prefixLength > 1 && !primaryOutpostRoadCompatible(prefix, prefixLength, envelope)) {
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public int terminalConflictDepth(int[] candidateIds, int length) {
            // Only a full proposal of 1 to 15 ids, with an array of exactly that length, is
            // scored; anything else throws.
            if (candidateIds != null && candidateIds.length == length && length >= 1 && length <= 15) {
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes = new LocalPlaceEnvelope.PlacedEnvelope[length];
                for (int ordinal = 0; ordinal < length; ordinal++) {
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                            template(ordinal, candidateIds[ordinal]);
                    RegionalSettlementPlan.Point point = point(ordinal, candidateIds[ordinal], candidateIds, length);
                    envelopes[ordinal] = template.envelope().at(point.x(), point.z());
                }
                // Reuses nearest distances captured for the same prefix when matchesTerminalPrefix
                // finds them.
                long[] nearestDistances = matchesTerminalPrefix(candidateIds, length);
                return C3LocalPlaceCatalog.terminalCoverageConflictDepth(preparation.coverageCells(), envelopes,
                        nearestDistances, scanWork, coverageWork);
            }
            throw new IllegalArgumentException("C3 lazy coverage received an incomplete proposal");
        }

        @Override
        public long revision() {
            return preparation.exactUnaryAuthority().exactLocalPlacementUnaryAuthorityRevision();
        }
    }
}
