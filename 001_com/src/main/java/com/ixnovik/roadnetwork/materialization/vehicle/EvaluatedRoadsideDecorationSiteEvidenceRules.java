/*
 * Builds an immutable record tying one prepared demand and one captured snapshot to the evaluated
 * chunks judged against the site rules, plus the receipt and limits of that evaluation. The
 * constructor orders the chunks by dimension and chunk key, rejects duplicates, undemanded chunks
 * and coverage gaps, then computes four index roots over the ordered chunks. It checks every
 * receipt count, limit, root and flag against the demand, snapshot, limits and those fresh roots,
 * and only then derives one root hash over all of them. Instances come only from issue, which
 * needs an IssueProof. The static index-root methods sort their input themselves, so callers can
 * pass chunks in any order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * A lineage-bound review object: one captured snapshot has been judged
 * against the exact demanded roadside-decoration site rule surface.
 *
 * <p>This object binds the demand root, the captured snapshot root, the rule
 * policy, the rules issuance receipt, every evaluated chunk and the four
 * global indexes: exact-state, purpose assignment, cell and chunk.
 *
 * <p>The class issues no source, persistence, publication, materialization,
 * world-access or chunk-loading authority.  A trusted, authenticated runtime
 * capture is still required.
 */
public final class EvaluatedRoadsideDecorationSiteEvidenceRules {
    /** Format version of the evaluated rules object, bound into its root. */
    public static final int FORMAT_VERSION = 1;

    /**
     * Sealed so the only type that can implement it is the compiler's RulesIssueProof; issue
     * demands a non-null instance, which limits creation to code that can get one.
     */
    sealed interface IssueProof
            permits RoadsideDecorationSiteEvidenceRulesCompiler.RulesIssueProof {
    }

    /**
     * Map key for an evaluated chunk; the compact constructor rejects a null dimension or chunk
     * key, so lookups with nulls fail early instead of inside the TreeMap.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        /**
         * Orders by dimension string first and only then by ChunkKey, e.g. ("a", k9) sorts before
         * ("b", k1); this matches the comparator in canonicalChunks, so the map's iteration order
         * equals the order the index roots hash in.
         */
        @Override
        public int compareTo(ChunkAddress address) {
            int dimensionOrder = dimension.compareTo(address.dimension);
            return dimensionOrder != 0 ? dimensionOrder :
                    chunk.compareTo(address.chunk);
        }
    }

    private final PreparedRoadsideDecorationSiteDemand sourceDemand;
    private final CapturedRoadsideDecorationSiteEvidenceSnapshot sourceSnapshot;
    private final RoadsideDecorationSiteEvidenceRulesLimits limits;
    private final RoadsideDecorationSiteEvidenceRulesReceipt receipt;
    /**
     * Keyed and sorted by ChunkAddress and wrapped unmodifiable after construction; slice and
     * slices read from it.
     */
    private final NavigableMap<ChunkAddress, EvaluatedRoadsideDecorationSiteEvidenceChunk>
            chunks;
    /**
     * The four index roots are computed from the chunks in the constructor and must equal the
     * matching roots the receipt carries.
     */
    private final String exactStateIndexRootSha256;
    private final String purposeIndexRootSha256;
    private final String cellIndexRootSha256;
    private final String chunkIndexRootSha256;
    /**
     * Final identity hash over all upstream roots, the policy, limits, receipt, the four index
     * roots and the ten fixed flags.
     */
    private final String rootSha256;

    private EvaluatedRoadsideDecorationSiteEvidenceRules(
            PreparedRoadsideDecorationSiteDemand sourceDemand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot sourceSnapshot,
            RoadsideDecorationSiteEvidenceRulesLimits limits,
            RoadsideDecorationSiteEvidenceRulesReceipt receipt,
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.sourceSnapshot = Objects.requireNonNull(sourceSnapshot, "sourceSnapshot");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Done before any chunk is inspected, so a snapshot taken for a different demand is
        // rejected whatever chunks came with it.
        if (!sourceSnapshot.issuedFor(sourceDemand)) {
            throw new IllegalArgumentException(
                    "crossed decoration-site rules object chain");
        }
        Objects.requireNonNull(chunks, "chunks");
        TreeMap<ChunkAddress, EvaluatedRoadsideDecorationSiteEvidenceChunk> canonical =
                new TreeMap<>();
        int cells = 0;
        int purposes = 0;
        for (EvaluatedRoadsideDecorationSiteEvidenceChunk chunk : chunks) {
            EvaluatedRoadsideDecorationSiteEvidenceChunk exact =
                    Objects.requireNonNull(chunk, "chunk");
            // putIfAbsent returns the earlier value when the address is already taken, so a
            // non-null result means two chunks share one dimension and chunk key.
            if (canonical.putIfAbsent(new ChunkAddress(exact.dimension(),
                    exact.chunk()), exact) != null) {
                throw new IllegalArgumentException(
                        "duplicate evaluated decoration-site chunk");
            }
            // Each evaluated chunk must match a slice the demand asked for; a chunk for any other
            // address throws instead of being ignored.
            RoadsideDecorationSiteChunk demandSlice = sourceDemand.slice(
                    exact.dimension(), exact.chunk()).orElseThrow(() ->
                    new IllegalArgumentException(
                            "undemanded evaluated decoration-site chunk"));
            // Per-chunk coverage: the evaluated cell count must equal the demand slice's unique
            // cell count, e.g. a slice with 12 unique cells rejects a chunk reporting 11.
            if (demandSlice.uniqueCellCount() != exact.cellCount()) {
                throw new IllegalArgumentException(
                        "evaluated decoration-site chunk coverage mismatch");
            }
            // addExact throws ArithmeticException on int overflow, so an oversized total fails
            // rather than wrapping and slipping past the totals check below.
            cells = Math.addExact(cells, exact.cellCount());
            purposes = Math.addExact(purposes, exact.purposeAssignmentCount());
        }
        // Totals check after the loop: with every chunk distinct and demanded, the chunk count,
        // summed cells and summed purpose assignments must all equal the demand's, e.g. a demand
        // of 3 chunks with only 2 evaluated throws here.
        if (canonical.size() != sourceDemand.chunkCount() ||
                cells != sourceDemand.uniqueCellCount() ||
                purposes != sourceDemand.purposeAssignmentCount()) {
            throw new IllegalArgumentException(
                    "incomplete evaluated decoration-site rules");
        }
        // The view wraps a map built locally in this constructor, so nothing else holds a mutable
        // reference to it.
        this.chunks = Collections.unmodifiableNavigableMap(canonical);
        // Values come out in ChunkAddress order; the index-root methods sort again, which leaves
        // this order unchanged.
        List<EvaluatedRoadsideDecorationSiteEvidenceChunk> exactChunks =
                List.copyOf(canonical.values());
        // The roots are computed before the receipt check because the receipt must quote them
        // exactly.
        exactStateIndexRootSha256 = exactStateIndexRoot(exactChunks);
        purposeIndexRootSha256 = purposeIndexRoot(exactChunks);
        cellIndexRootSha256 = cellIndexRoot(exactChunks);
        chunkIndexRootSha256 = chunkIndexRoot(exactChunks);
        // The receipt must report outcome NONE; its submitted and examined counts must equal the
        // demand and snapshot counts; submitted sizes and work units must stay within the limits,
        // and work units must equal the compiler's requiredWork for these counts; every root must
        // match its upstream or freshly computed root; and its flags must match the fixed values
        // this class reports.
        if (receipt.outcome() != RoadsideDecorationSiteEvidenceRulesFailure.NONE ||
                receipt.demandChunksSubmitted() != sourceDemand.chunkCount() ||
                receipt.demandUniqueCellsSubmitted() !=
                        sourceDemand.uniqueCellCount() ||
                receipt.demandRequirementsSubmitted() !=
                        sourceDemand.requirementCount() ||
                receipt.demandPurposeAssignmentsSubmitted() !=
                        sourceDemand.purposeAssignmentCount() ||
                receipt.snapshotChunksSubmitted() !=
                        sourceSnapshot.chunkCount() ||
                receipt.snapshotCellsSubmitted() !=
                        sourceSnapshot.cellCount() ||
                receipt.exactStateCharactersSubmitted() !=
                        sourceSnapshot.stateCharacters() ||
                receipt.chunksExamined() != sourceDemand.chunkCount() ||
                receipt.cellsExamined() != sourceDemand.uniqueCellCount() ||
                receipt.requirementsExamined() !=
                        sourceDemand.requirementCount() ||
                receipt.purposeAssignmentsExamined() !=
                        sourceDemand.purposeAssignmentCount() ||
                receipt.exactStateCharactersExamined() !=
                        sourceSnapshot.stateCharacters() ||
                receipt.demandChunksSubmitted() > limits.maxChunks() ||
                receipt.demandUniqueCellsSubmitted() > limits.maxUniqueCells() ||
                receipt.demandRequirementsSubmitted() >
                        limits.maxRequirementOccurrences() ||
                receipt.demandPurposeAssignmentsSubmitted() >
                        limits.maxPurposeAssignments() ||
                receipt.exactStateCharactersSubmitted() >
                        limits.maxExactStateCharacters() ||
                receipt.workUnits() > limits.maxWorkUnits() ||
                receipt.workUnits() !=
                        RoadsideDecorationSiteEvidenceRulesCompiler.requiredWork(
                                sourceDemand.chunkCount(),
                                sourceDemand.uniqueCellCount(),
                                sourceDemand.requirementCount(),
                                sourceDemand.purposeAssignmentCount(),
                                sourceSnapshot.stateCharacters()) ||
                !receipt.demandRootSha256().equals(sourceDemand.rootSha256()) ||
                !receipt.demandReceiptRootSha256().equals(
                        sourceDemand.receipt().rootSha256()) ||
                !receipt.demandChunkIndexRootSha256().equals(
                        sourceDemand.chunkIndexRootSha256()) ||
                !receipt.snapshotRootSha256().equals(sourceSnapshot.rootSha256()) ||
                !receipt.snapshotReceiptRootSha256().equals(
                        sourceSnapshot.receipt().rootSha256()) ||
                !receipt.snapshotObservationIndexRootSha256().equals(
                        sourceSnapshot.observationIndexRootSha256()) ||
                !receipt.snapshotChunkIndexRootSha256().equals(
                        sourceSnapshot.chunkIndexRootSha256()) ||
                !receipt.sourceDescriptorRootSha256().equals(
                        sourceSnapshot.sourceDescriptor().rootSha256()) ||
                !receipt.snapshotLimitsRootSha256().equals(
                        sourceSnapshot.limits().rootSha256()) ||
                !receipt.rulesPolicyRootSha256().equals(
                        RoadsideDecorationSiteEvidenceRulesCompiler
                                .policyRootSha256()) ||
                !receipt.rulesLimitsRootSha256().equals(limits.rootSha256()) ||
                !receipt.evaluatedExactStateIndexRootSha256().equals(
                        exactStateIndexRootSha256) ||
                !receipt.evaluatedPurposeIndexRootSha256().equals(
                        purposeIndexRootSha256) ||
                !receipt.evaluatedCellIndexRootSha256().equals(
                        cellIndexRootSha256) ||
                !receipt.evaluatedChunkIndexRootSha256().equals(
                        chunkIndexRootSha256) ||
                !receipt.siteEvidenceCaptured() ||
                !receipt.siteRulesSatisfied() ||
                receipt.sourceAuthenticated() ||
                receipt.runtimeWorldIdentityVerified() ||
                receipt.persistenceAuthorized() ||
                receipt.publicationAuthorized() ||
                receipt.materializationAuthorized() ||
                receipt.worldAccessAuthorized() ||
                receipt.chunkLoadingAuthorized() ||
                !receipt.trustedAuthenticatedRuntimeCaptureRequired()) {
            // One message covers every clause above, so the failing field must be found by
            // comparing the receipt with its sources.
            throw new IllegalArgumentException(
                    "evaluated decoration-site rules receipt mismatch");
        }
        // Hash layout: domain string, format version, a constant 1, the demand, snapshot, policy,
        // limits and receipt roots, the four index roots, then ten booleans in the same order as
        // the flag accessors at the end of the class; changing any flag accessor without changing
        // this sequence breaks the match.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-rules:v1")
                .put((long) FORMAT_VERSION)
                .put(1L)
                .put(sourceDemand.rootSha256())
                .put(sourceDemand.receipt().rootSha256())
                .put(sourceDemand.chunkIndexRootSha256())
                .put(sourceSnapshot.rootSha256())
                .put(sourceSnapshot.receipt().rootSha256())
                .put(sourceSnapshot.observationIndexRootSha256())
                .put(sourceSnapshot.chunkIndexRootSha256())
                .put(sourceSnapshot.sourceDescriptor().rootSha256())
                .put(sourceSnapshot.limits().rootSha256())
                .put(RoadsideDecorationSiteEvidenceRulesCompiler.policyRootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(exactStateIndexRootSha256)
                .put(purposeIndexRootSha256)
                .put(cellIndexRootSha256)
                .put(chunkIndexRootSha256)
                .put(true).put(true).put(false).put(false).put(false)
                .put(false).put(false).put(false).put(false).put(true)
                .finish();
    }

    /**
     * Only the proof is checked here; the constructor validates every other argument, including
     * nulls.
     */
    static EvaluatedRoadsideDecorationSiteEvidenceRules issue(
            IssueProof proof,
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot,
            RoadsideDecorationSiteEvidenceRulesLimits limits,
            RoadsideDecorationSiteEvidenceRulesReceipt receipt,
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new EvaluatedRoadsideDecorationSiteEvidenceRules(
                demand, snapshot, limits, receipt, chunks);
    }

    /**
     * Hashes the chunk count and total cell count, then each cell's exact-state root, chunk by
     * chunk in canonical order and within a chunk in the order cells() returns; e.g. chunks of 3
     * and 4 cells give put(2), put(7), then 7 roots.
     */
    static String exactStateIndexRoot(
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        List<EvaluatedRoadsideDecorationSiteEvidenceChunk> canonical =
                canonicalChunks(chunks);
        int cells = canonical.stream().mapToInt(
                EvaluatedRoadsideDecorationSiteEvidenceChunk::cellCount).sum();
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-global-exact-state-index:v1")
                .put(canonical.size()).put(cells);
        canonical.forEach(chunk -> chunk.cells().forEach(cell ->
                sha.put(cell.exactStateRootSha256())));
        return sha.finish();
    }

    /**
     * Same shape as the exact-state index, but the prefix is the purpose-assignment total and the
     * body walks every purpose of every cell, nested chunk then cell then purpose.
     */
    static String purposeIndexRoot(
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        List<EvaluatedRoadsideDecorationSiteEvidenceChunk> canonical =
                canonicalChunks(chunks);
        int purposes = canonical.stream().mapToInt(chunk ->
                chunk.purposeAssignmentCount()).sum();
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-global-purpose-index:v1")
                .put(canonical.size()).put(purposes);
        canonical.forEach(chunk -> chunk.cells().forEach(cell ->
                cell.purposes().forEach(purpose ->
                        sha.put(purpose.rootSha256()))));
        return sha.finish();
    }

    /**
     * Same prefix as the exact-state index, with each cell's own root hashed instead of its
     * exact-state root; the distinct domain string keeps the two digests apart.
     */
    static String cellIndexRoot(
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        List<EvaluatedRoadsideDecorationSiteEvidenceChunk> canonical =
                canonicalChunks(chunks);
        int cells = canonical.stream().mapToInt(
                EvaluatedRoadsideDecorationSiteEvidenceChunk::cellCount).sum();
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-global-cell-index:v1")
                .put(canonical.size()).put(cells);
        canonical.forEach(chunk -> chunk.cells().forEach(cell ->
                sha.put(cell.rootSha256())));
        return sha.finish();
    }

    /**
     * Unlike the other indexes, the prefix carries chunk count, cell total and purpose total, and
     * the body hashes one root per chunk rather than per cell.
     */
    static String chunkIndexRoot(
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        List<EvaluatedRoadsideDecorationSiteEvidenceChunk> canonical =
                canonicalChunks(chunks);
        int cells = canonical.stream().mapToInt(
                EvaluatedRoadsideDecorationSiteEvidenceChunk::cellCount).sum();
        int purposes = canonical.stream().mapToInt(
                EvaluatedRoadsideDecorationSiteEvidenceChunk::purposeAssignmentCount)
                .sum();
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:evaluated-roadside-decoration-site-evidence-global-chunk-index:v1")
                .put(canonical.size()).put(cells).put(purposes);
        canonical.forEach(chunk -> sha.put(chunk.rootSha256()));
        return sha.finish();
    }

    /**
     * Copies into a new list so the caller's collection is neither reordered nor changed, and
     * rejects null elements before sorting.
     */
    private static List<EvaluatedRoadsideDecorationSiteEvidenceChunk> canonicalChunks(
            Collection<EvaluatedRoadsideDecorationSiteEvidenceChunk> chunks) {
        Objects.requireNonNull(chunks, "chunks");
        ArrayList<EvaluatedRoadsideDecorationSiteEvidenceChunk> exactChunks =
                new ArrayList<>(chunks);
        exactChunks.forEach(chunk -> Objects.requireNonNull(chunk, "chunk"));
        // Same ordering as ChunkAddress.compareTo: dimension first, then chunk key.
        exactChunks.sort((left, right) -> {
            int dimension = left.dimension().compareTo(right.dimension());
            return dimension != 0 ? dimension :
                    left.chunk().compareTo(right.chunk());
        });
        return exactChunks;
    }

    /**
     * Returns empty for an address with no evaluated chunk; a null dimension or chunk key throws
     * instead of returning empty.
     */
    public Optional<EvaluatedRoadsideDecorationSiteEvidenceChunk> slice(
            String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunks.get(new ChunkAddress(
                Objects.requireNonNull(dimension, "dimension"),
                Objects.requireNonNull(chunk, "chunk"))));
    }

    /**
     * A new immutable list in dimension-then-chunk order on each call.
     */
    public List<EvaluatedRoadsideDecorationSiteEvidenceChunk> slices() {
        return List.copyOf(chunks.values());
    }

    public int chunkCount() {
        return chunks.size();
    }

    /**
     * These counts are read from the receipt, which the constructor already forced to equal the
     * demand's and snapshot's counts.
     */
    public int cellCount() { return receipt.cellsExamined(); }
    public int requirementCount() { return receipt.requirementsExamined(); }
    public int purposeAssignmentCount() {
        return receipt.purposeAssignmentsExamined();
    }
    public long exactStateCharacters() {
        return receipt.exactStateCharactersExamined();
    }
    public RoadsideDecorationSiteEvidenceRulesLimits limits() { return limits; }
    public RoadsideDecorationSiteEvidenceRulesReceipt receipt() { return receipt; }
    public String exactStateIndexRootSha256() { return exactStateIndexRootSha256; }
    public String purposeIndexRootSha256() { return purposeIndexRootSha256; }
    public String cellIndexRootSha256() { return cellIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Compares by reference, not by content, so an equal but separately built demand or snapshot
     * returns false.
     */
    public boolean issuedFor(
            PreparedRoadsideDecorationSiteDemand demand,
            CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot) {
        return sourceDemand == demand && sourceSnapshot == snapshot;
    }

    /**
     * Fixed values; the constructor requires the receipt to carry the same values and hashes them
     * into the root in this order.
     */
    public boolean siteEvidenceCaptured() { return true; }
    public boolean siteRulesSatisfied() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean trustedAuthenticatedRuntimeCaptureRequired() { return true; }
}
