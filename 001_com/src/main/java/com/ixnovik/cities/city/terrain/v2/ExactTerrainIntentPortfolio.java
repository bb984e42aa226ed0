/*
 * Checks that a coarse terraced layout portfolio is frozen, non-authorizing and bound to a given
 * read footprint. For each ranked candidate in order, it derives a core read demand and an
 * exact-terrain derivation intent, then merges every candidate's read closure into one partitioned
 * union. prepare runs its portfolio checks before any derivation and hands the results to Receipt.
 * The Receipt constructor re-checks candidate order, coverage and partition sizes, then computes
 * digests in a fixed order. Every Receipt reports itself as neither runtime eligible nor
 * authorizing, and every failed check throws IllegalArgumentException through require.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.materialization.TerracedCoreReadDemand;
import com.ixnovik.cities.city.materialization.TerracedFootprintReadEnvelope;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Derives exact-terrain demand for every candidate in one typed coarse portfolio and
 * reconciles them to one logical read closure plus physical capture partitions.  It is still only
 * provisional evidence: it is not runtime eligible and does not authorize materialization.
 */
public final class ExactTerrainIntentPortfolio {
    /** Single-partition schema used when one capture partition is enough. */
    public static final String SCHEMA = "dtc-cities:exact-terrain-intent-portfolio:v2-trader-domains";
    public static final int REVISION = 2;
    /** Schema used when the exact demand needs more than one capture partition. */
    public static final String PARTITIONED_SCHEMA = "dtc-cities:exact-terrain-intent-portfolio:v3-partitioned-capture";
    public static final int PARTITIONED_REVISION = 3;

    /**
     * Only static members are used, so no instance is created.
     */
    private ExactTerrainIntentPortfolio() {
    }

    /**
     * Builds a Receipt from the coarse result, the source descriptor and the footprint. It rejects
     * the portfolio before deriving anything if any portfolio-level or per-candidate check fails.
     */
    public static Receipt prepare(TerracedCoarseLayoutSolver.Result coarse,
                                  ExactTerrainSourceDescriptor descriptor,
                                  TerracedFootprintReadEnvelope footprint) {
        TerracedCoarseLayoutSolver.Result result = Objects.requireNonNull(coarse, "coarse candidate portfolio");
        ExactTerrainSourceDescriptor source = Objects.requireNonNull(descriptor, "exact terrain source descriptor");
        TerracedFootprintReadEnvelope reads = Objects.requireNonNull(footprint, "material-bound read footprint");
        // The coarse result must carry matching root and canonical root digests, the
        // coarse-selection stage and the provisional status, and must not be runtime eligible or
        // authorizing.
        require(result.rootSha256().equals(result.canonicalRootSha256())
                        && result.stage() == TerracedCoarseLayoutSolver.Stage.COARSE_LAYOUT_SELECTION
                        && result.status() == TerracedCoarseLayoutSolver.Status.PROVISIONAL_NON_AUTHORIZING
                        && !result.runtimeEligible()
                        && !result.authorizesMaterialization(),
                "Coarse candidate portfolio is not immutable non-authorizing evidence");
        // Footprints are compared by root digest, not by reference, so an equal footprint built
        // elsewhere is accepted.
        require(result.coreReadFootprint().isPresent()
                        && result.coreReadFootprint().orElseThrow().rootSha256().equals(reads.rootSha256()),
                "Coarse candidates have a different material-bound read footprint");
        TerrainOptimizationPolicy policy = result.planningBasis().terrainOptimizationPolicy();
        List<TerracedCoarseLayoutSolver.Receipt> ranked = result.rankedCandidates();
        // An empty ranking is rejected here. The upper bound comes from the solver's maximum for
        // the policy limits.
        require(!ranked.isEmpty()
                        && ranked.size() <= TerracedCoarseLayoutSolver.maximumCompleteCandidates(policy.limits()),
                "Coarse candidate count exceeds its two bounded trader domains");
        // Counts candidates whose primary trader is inside the city. The inside-city count and the
        // outside-city count must each fit within the policy beam width.
        long internal = ranked.stream().filter(candidate -> candidate.primaryTrader().insideCity()).count();
        require(internal <= policy.limits().beamWidth()
                        && ranked.size() - internal <= policy.limits().beamWidth(),
                "A trader domain exceeds its unchanged pinned beam width");
        ArrayList<Candidate> candidates = new ArrayList<>(ranked.size());
        ArrayList<ExactTerrainReadClosure> closures = new ArrayList<>(ranked.size());
        for (int index = 0; index < ranked.size(); index++) {
            TerracedCoarseLayoutSolver.Receipt layout = ranked.get(index);
            // Ranks are one-based, so index 0 must carry rank 1 and the sequence must have no
            // gaps.
            int rank = index + 1;
            require(layout.rank() == rank,
                    "Coarse candidate portfolio has a missing or reordered rank");
            // Inside-city candidates must form a prefix of the ranking. With 5 candidates of which
            // 3 are internal, indices 0 to 2 must be inside the city and indices 3 and 4 outside.
            require(layout.primaryTrader().insideCity() == (index < internal),
                    "Internal trader candidates must be evaluated before external fallback");
            // Uses reference equality, so each layout must share the very same planning, catalog
            // and survey objects as the result, not merely equal copies.
            require(layout.planningBasis() == result.planningBasis()
                            && layout.catalogDemandReceipt() == result.catalogDemandReceipt()
                            && layout.coarseSurvey() == result.coarseSurvey(),
                    "Coarse candidate detached from its typed portfolio evidence");
            require(layout.coreReadFootprint().isPresent()
                            && layout.coreReadFootprint().orElseThrow().rootSha256().equals(reads.rootSha256()),
                    "Ranked candidate changed the material-bound read footprint");
            // The demand is derived before the intent because the intent takes it as input.
            // Candidate later requires the intent to hold this exact demand instance.
            TerracedCoreReadDemand demand = TerracedCoreReadDemand.derive(layout, reads);
            ExactTerrainDerivationIntent intent =
                    ExactTerrainDerivationIntent.derive(layout, source, demand);
            candidates.add(new Candidate(rank, layout.candidateId(), layout, demand, intent));
            closures.add(intent.readClosure());
        }
        // Closures are collected in rank order and merged into one logical union that also carries
        // its physical capture partitions.
        ExactTerrainReadClosure union = ExactTerrainReadClosure.partitionedUnion(closures);
        return new Receipt(result, source, reads, policy, List.copyOf(candidates), union);
    }

    public record Candidate(int rank,
                            String candidateId,
                            TerracedCoarseLayoutSolver.Receipt layout,
                            TerracedCoreReadDemand coreReadDemand,
                            ExactTerrainDerivationIntent intent) {
        /**
         * The compact constructor rejects a Candidate whose rank, ID, layout, demand and intent
         * are not mutually bound.
         */
        public Candidate {
            require(rank >= 1, "Exact portfolio rank must be positive");
            require(candidateId != null && !candidateId.isBlank(),
                    "Exact portfolio candidate ID is empty");
            Objects.requireNonNull(layout, "ranked coarse layout");
            Objects.requireNonNull(coreReadDemand, "candidate core read demand");
            Objects.requireNonNull(intent, "candidate exact terrain intent");
            require(layout.rank() == rank && layout.candidateId().equals(candidateId),
                    "Exact candidate rank/identity differs from its coarse layout");
            // If the intent holds no core read demand, orElseThrow raises NoSuchElementException
            // instead of the IllegalArgumentException used elsewhere.
            require(coreReadDemand.coarseLayoutRootSha256().equals(layout.rootSha256())
                            && intent.coarseLayoutReceiptRootSha256().equals(layout.rootSha256())
                            && intent.coreReadDemand().orElseThrow() == coreReadDemand,
                    "Exact candidate is not bound to its layout and read demand");
        }
    }

    /**
     * Immutable result of prepare. All of its fields are fixed in the constructor, and both
     * digests are computed once there.
     */
    public static final class Receipt {
        private final TerracedCoarseLayoutSolver.Result coarseResult;
        private final ExactTerrainSourceDescriptor descriptor;
        private final TerracedFootprintReadEnvelope footprint;
        private final TerrainOptimizationPolicy policy;
        private final List<Candidate> candidates;
        private final ExactTerrainReadClosure unionClosure;
        private final List<ExactTerrainReadClosure> capturePartitions;
        private final String capturePlanRootSha256;
        private final String schema;
        private final int revision;
        private final String rootSha256;

        private Receipt(TerracedCoarseLayoutSolver.Result coarseResult,
                        ExactTerrainSourceDescriptor descriptor,
                        TerracedFootprintReadEnvelope footprint,
                        TerrainOptimizationPolicy policy,
                        List<Candidate> candidates,
                        ExactTerrainReadClosure unionClosure) {
            this.coarseResult = Objects.requireNonNull(coarseResult);
            this.descriptor = Objects.requireNonNull(descriptor);
            this.footprint = Objects.requireNonNull(footprint);
            this.policy = Objects.requireNonNull(policy);
            // Copies the list so later changes to the caller's list do not alter the candidates or
            // the digest.
            this.candidates = List.copyOf(Objects.requireNonNull(candidates));
            this.unionClosure = Objects.requireNonNull(unionClosure);
            // Partitions are read from the union rather than recomputed, so the checks below
            // validate the union's own split.
            this.capturePartitions = unionClosure.capturePartitions();
            // A Receipt must hold exactly one Candidate per ranked coarse candidate, checked here
            // by count and below by position.
            require(!this.candidates.isEmpty()
                            && this.candidates.size() == coarseResult.rankedCandidates().size(),
                    "Exact portfolio omitted a ranked coarse candidate");
            require(unionClosure.sourceDescriptor().equals(descriptor),
                    "Exact portfolio union changed its source descriptor");
            for (int index = 0; index < this.candidates.size(); index++) {
                Candidate candidate = this.candidates.get(index);
                require(candidate.rank() == index + 1
                                && candidate.layout() == coarseResult.rankedCandidates().get(index),
                        "Exact portfolio candidate order differs from the coarse result");
                // Each candidate's required Y intervals must lie inside the union coverage, column
                // by column (see covers).
                require(covers(unionClosure.coverage(), candidate.intent().readClosure().coverage()),
                        "Exact portfolio union omits candidate coverage");
            }
            // Math.addExact throws ArithmeticException if the summed cell counts overflow a long.
            long partitionCells = 0L;
            for (ExactTerrainReadClosure partition : capturePartitions) {
                // each physical partition is capped at 8,388,608 cells
                require(partition.physicalCaptureEligible()
                                && partition.coverage().cellCount() <= 8388608L,
                        "Exact portfolio contains a nonphysical capture partition");
                partitionCells = Math.addExact(partitionCells, partition.coverage().cellCount());
            }
            // The partition cell counts must add up to exactly the union's cell count. If
            // partitions held more or fewer cells in total, this check would fail.
            require(partitionCells == unionClosure.coverage().cellCount(),
                    "Exact portfolio capture partitions omit logical cells");
            // The order of the next four assignments matters. root() reads schema, revision and,
            // when there are several partitions, the capture plan digest, so all three must be set
            // before it runs.
            this.capturePlanRootSha256 = capturePlanRoot();
            // One partition selects the v2 schema with revision 2. Two or more select the
            // partitioned schema with revision 3.
            this.schema = capturePartitions.size() == 1 ? SCHEMA : PARTITIONED_SCHEMA;
            this.revision = capturePartitions.size() == 1 ? REVISION : PARTITIONED_REVISION;
            this.rootSha256 = root();
        }

        public TerracedCoarseLayoutSolver.Result coarseResult() {
            return coarseResult;
        }

        public ExactTerrainSourceDescriptor descriptor() {
            return descriptor;
        }

        public TerracedFootprintReadEnvelope footprint() {
            return footprint;
        }

        public TerrainOptimizationPolicy policy() {
            return policy;
        }

        public List<Candidate> candidates() {
            return candidates;
        }

        public ExactTerrainReadClosure unionClosure() {
            return unionClosure;
        }

        /** Physical capture partitions of the union closure. */
        public List<ExactTerrainReadClosure> capturePartitions() {
            return capturePartitions;
        }

        /** Digest of the ordered logical-to-physical partition assignment. */
        public String capturePlanRootSha256() {
            return capturePlanRootSha256;
        }

        public String schema() {
            return schema;
        }

        public int revision() {
            return revision;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * The canonical root is the same digest as rootSha256.
         */
        public String canonicalRootSha256() {
            return rootSha256;
        }

        /**
         * Fixed at false whatever the inputs were.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        /**
         * Hashes identity, inputs, each candidate's bindings in rank order, the union's digest,
         * limits and coverage counts. Any change to a field or to the order of put calls changes
         * the resulting hex digest.
         */
        private String root() {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            put(digest, schema);
            put(digest, revision);
            put(digest, coarseResult.rootSha256());
            put(digest, descriptor.canonicalRootSha256());
            put(digest, footprint.rootSha256());
            put(digest, policy.canonicalRootSha256());
            put(digest, candidates.size());
            for (Candidate candidate : candidates) {
                put(digest, candidate.rank());
                put(digest, candidate.candidateId());
                put(digest, candidate.layout().rootSha256());
                put(digest, candidate.coreReadDemand().rootSha256());
                put(digest, candidate.intent().rootSha256());
                put(digest, candidate.intent().readClosure().rootSha256());
            }
            put(digest, unionClosure.rootSha256());
            put(digest, unionClosure.limits().maxChunks());
            put(digest, unionClosure.limits().maxColumns());
            put(digest, unionClosure.limits().maxCells());
            put(digest, unionClosure.coverage().chunkCount());
            put(digest, unionClosure.coverage().columnCount());
            put(digest, unionClosure.coverage().cellCount());
            // Single-partition receipts leave the capture plan digest out of the root, so their
            // root depends only on the fields above.
            if (capturePartitions.size() > 1) {
                put(digest, capturePlanRootSha256);
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Hashes a fixed label, the union root and each partition with its index and counts.
         * Reordering partitions changes this digest even when the set of partitions is unchanged.
         */
        private String capturePlanRoot() {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            put(digest, "dtc-cities:exact-terrain-capture-partition-plan:v1");
            put(digest, unionClosure.rootSha256());
            put(digest, capturePartitions.size());
            for (int index = 0; index < capturePartitions.size(); index++) {
                ExactTerrainReadClosure partition = capturePartitions.get(index);
                put(digest, index);
                put(digest, partition.rootSha256());
                put(digest, partition.coverage().chunkCount());
                put(digest, partition.coverage().columnCount());
                put(digest, partition.coverage().cellCount());
            }
            return HexFormat.of().formatHex(digest.digest());
        }
    }

    /**
     * All three overloads delegate encoding to ExactTerrainSourceDescriptor so both digests share
     * its byte layout.
     */
    private static void put(MessageDigest digest, String value) {
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, int value) {
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void put(MessageDigest digest, long value) {
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * Returns true when every required Y interval, in every required column, fits within a single
     * available union interval in that column. For example, with available [0,10) and [20,30), a
     * need of [5,8) passes. A need of [25,32) fails because 30 < 32, and a need of [12,15) fails
     * because 20 > 12. A need that straddles two touching intervals, such as [5,15) against [0,10)
     * and [10,20), also fails.
     */
    private static boolean covers(ExactTerrainPatch.Coverage union,
                                  ExactTerrainPatch.Coverage required) {
        for (Map.Entry<ExactTerrainPatch.ColumnPosition,
                List<ExactTerrainPatch.YInterval>> entry
                : required.intervalsByColumn().entrySet()) {
            List<ExactTerrainPatch.YInterval> available =
                    union.intervalsAt(entry.getKey().x(), entry.getKey().z());
            // The cursor is kept across all needs in a column and never moves back, so needs are
            // matched in ascending Y order against the available intervals.
            int cursor = 0;
            for (ExactTerrainPatch.YInterval need : entry.getValue()) {
                // Skips available intervals that end at or below the start of the need, since they
                // cannot contain it.
                while (cursor < available.size()
                        && available.get(cursor).maximumYExclusive() <= need.minimumY()) {
                    cursor++;
                }
                if (cursor >= available.size()) {
                    return false;
                }
                ExactTerrainPatch.YInterval have = available.get(cursor);
                if (have.minimumY() > need.minimumY() || have.maximumYExclusive() < need.maximumYExclusive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The shared guard for every check here: it turns a false condition into an
     * IllegalArgumentException carrying the given message.
     */
    private static void require(boolean valid, String message) {
        if (!valid) {
            throw new IllegalArgumentException(message);
        }
    }
}
