/*
 * Builds an immutable plan of per-chunk physical intents from a source access-structure plan, but
 * only after cross-checking everything it is given. The private constructor is reached through
 * issue with a proof value. It sorts the supplied chunks, checks the receipt's counts against the
 * source plan and the limits, and indexes chunks by dimension and chunk key and intents by road
 * position. It then verifies each intent against the source plan's units, claims and transitions.
 * A final bijection check ties intent positions and source-claim provenance back to the source
 * plan before the root digest is computed, and later lookups read only the unmodifiable indexes.
 */
package com.ixnovik.roadnetwork.viewpoint.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructurePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Verified physical intent grouped by chunk address. */
public final class ViewpointPhysicalIntentPlan {
    /**
     * Sealed so that only ViewpointPhysicalIntentCompiler.PlanIssueProof may implement it; because
     * issue and the constructor require a non-null proof, only code that can obtain such a value
     * can create plans.
     */
    sealed interface IssueProof permits ViewpointPhysicalIntentCompiler.PlanIssueProof { }

    private final ViewpointAccessStructurePlan sourcePlan;
    private final String sourcePlanRootSha256;
    private final ViewpointPhysicalIntentLimits limits;
    private final ViewpointPhysicalIntentReceipt receipt;
    private final List<ViewpointPhysicalIntentChunk> chunks;
    private final List<ViewpointPhysicalCellIntent> intents;
    private final Map<ChunkAddress, ViewpointPhysicalIntentChunk> chunksByAddress;
    private final Map<RoadPosition, ViewpointPhysicalCellIntent> intentsByPosition;
    private final String rootSha256;

    private ViewpointPhysicalIntentPlan(IssueProof proof,
            ViewpointAccessStructurePlan sourcePlan,
            ViewpointPhysicalIntentLimits limits,
            ViewpointPhysicalIntentReceipt receipt,
            List<ViewpointPhysicalIntentChunk> suppliedChunks) {
        Objects.requireNonNull(proof, "proof");
        this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
        // Captured once so that the intent checks, issuedFor and the root digest all compare
        // against the same value.
        this.sourcePlanRootSha256 = sourcePlan.rootSha256();
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        var supplied = new ArrayList<>(Objects.requireNonNull(suppliedChunks, "suppliedChunks"));
        // Natural ordering fixes the chunk order whatever order the caller supplied, which keeps
        // chunks(), the duplicate scan and the root digest deterministic.
        supplied.sort(null);
        this.chunks = List.copyOf(supplied);
        // Each input count in the receipt must equal the matching figure from the source plan,
        // intentsCompiled must equal the unique cell count (one intent per cell), and outputChunks
        // must equal the number of chunks actually supplied.
        if (!receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.inputUnits() != sourcePlan.unitCount()
                || receipt.inputSourceClaims() != sourcePlan.sourceClaimCount()
                || receipt.inputActiveClaims() != sourcePlan.claimCount()
                || receipt.inputUniqueCells() != sourcePlan.uniqueCellCount()
                || receipt.inputTransitions() != sourcePlan.receipt().transitionResolutions()
                || receipt.inputChunks() != sourcePlan.chunkCount()
                || receipt.sourceClaimsAttested() != sourcePlan.sourceClaimCount()
                || receipt.intentsCompiled() != sourcePlan.uniqueCellCount()
                || receipt.outputChunks() != chunks.size()) {
            throw new IllegalArgumentException("VIEWPOINT_PHYSICAL_RECEIPT_MISMATCH");
        }
        var byAddress = new TreeMap<ChunkAddress, ViewpointPhysicalIntentChunk>();
        var byPosition = new HashMap<RoadPosition, ViewpointPhysicalCellIntent>();
        var grouped = new ArrayList<ViewpointPhysicalCellIntent>(receipt.intentsCompiled());
        int transitionIntents = 0;
        int unresolvedMixedIntents = 0;
        var provenance = new HashSet<ViewpointAccessStructureClaim>();
        for (var chunk : chunks) {
            // putIfAbsent returns the earlier chunk when two chunks share a dimension and chunk
            // key, and that case is rejected as a duplicate.
            var previous = byAddress.putIfAbsent(
                    new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk);
            if (previous != null) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_PHYSICAL_CHUNK");
            }
            for (var intent : chunk.intents()) {
                // Each intent must carry this source plan's root and occupy a position that no
                // earlier intent has taken.
                if (!intent.structurePlanRootSha256().equals(sourcePlanRootSha256)
                        || byPosition.putIfAbsent(intent.position(), intent) != null) {
                    throw new IllegalArgumentException(
                            "INVALID_VIEWPOINT_PHYSICAL_INTENT_COVERAGE");
                }
                // The owning unit is looked up by the first active claim's viewpoint id; the
                // unit's digest and the full list of active claims at that position must then
                // match the source plan exactly.
                var unit = sourcePlan.unit(intent.activeClaims().getFirst().viewpointId())
                        .orElse(null);
                if (unit == null || !unit.rootSha256().equals(intent.unitRootSha256())
                        || !sourcePlan.claimsAt(intent.position()).equals(intent.activeClaims())) {
                    throw new IllegalArgumentException("VIEWPOINT_PHYSICAL_UNIT_MISMATCH");
                }
                if (!unit.transitionProof().resolutionAt(intent.position())
                        .equals(intent.transitionResolution())) {
                    throw new IllegalArgumentException("VIEWPOINT_PHYSICAL_TRANSITION_MISMATCH");
                }
                if (intent.transitionResolution().isPresent()) transitionIntents++;
                if (intent.kind().unresolvedMixedPhysicalState()) unresolvedMixedIntents++;
                // Each source claim may back only one intent across the whole plan; the collected
                // set is compared with the source plan's own claims further down.
                for (var source : intent.sourceClaims()) {
                    if (!provenance.add(source)) {
                        throw new IllegalArgumentException(
                                "DUPLICATE_VIEWPOINT_PHYSICAL_SOURCE_PROVENANCE");
                    }
                }
                grouped.add(intent);
            }
        }
        // Intents are gathered chunk by chunk, so they are sorted again to give one global natural
        // order.
        grouped.sort(null);
        this.intents = List.copyOf(grouped);
        this.chunksByAddress = Collections.unmodifiableMap(byAddress);
        this.intentsByPosition = Collections.unmodifiableMap(byPosition);
        var sourceClaims = new HashSet<ViewpointAccessStructureClaim>();
        var positions = new HashSet<RoadPosition>();
        int sourceClaimCount = 0;
        // addExact makes an overflowing count throw ArithmeticException instead of wrapping
        // around.
        for (var chunk : sourcePlan.chunks()) {
            for (var claim : chunk.claims()) {
                sourceClaimCount = Math.addExact(sourceClaimCount, 1);
                positions.add(claim.position());
            }
        }
        // Rebuilds the source plan's provenance from its units and rejects any claim that is
        // listed twice.
        for (var unit : sourcePlan.units()) {
            for (var claim : sourcePlan.sourceClaims(unit.viewpointId())) {
                if (!sourceClaims.add(claim)) {
                    throw new IllegalArgumentException(
                            "DUPLICATE_VIEWPOINT_STRUCTURE_SOURCE_PROVENANCE");
                }
            }
        }
        // The positions claimed in the source chunks must be exactly the intent positions, and the
        // source claims must be exactly the provenance the intents carry, so intents and source
        // cells correspond one to one; the transition and unresolved-mixed tallies must also match
        // the receipt.
        if (sourceClaimCount != sourcePlan.claimCount()
                || !positions.equals(byPosition.keySet())
                || sourceClaims.size() != sourcePlan.sourceClaimCount()
                || !sourceClaims.equals(provenance)
                || transitionIntents != receipt.transitionIntents()
                || unresolvedMixedIntents != receipt.unresolvedMixedIntents()
                || intents.size() != receipt.intentsCompiled()) {
            throw new IllegalArgumentException("VIEWPOINT_PHYSICAL_BIJECTION_MISMATCH");
        }
        // Computed last, only after the chunks, limits and receipt have all passed verification.
        this.rootSha256 = calculateRoot();
    }

    static ViewpointPhysicalIntentPlan issue(IssueProof proof,
            ViewpointAccessStructurePlan sourcePlan,
            ViewpointPhysicalIntentLimits limits,
            ViewpointPhysicalIntentReceipt receipt,
            List<ViewpointPhysicalIntentChunk> chunks) {
        return new ViewpointPhysicalIntentPlan(proof, sourcePlan, limits, receipt, chunks);
    }

    public String sourcePlanRootSha256() { return sourcePlanRootSha256; }

    public ViewpointPhysicalIntentLimits limits() { return limits; }

    public ViewpointPhysicalIntentReceipt receipt() { return receipt; }

    public List<ViewpointPhysicalIntentChunk> chunks() { return chunks; }

    public List<ViewpointPhysicalCellIntent> intents() { return intents; }

    public int chunkCount() { return chunks.size(); }

    public int intentCount() { return intents.size(); }

    public String rootSha256() { return rootSha256; }

    /**
     * Returns empty when no chunk exists at that address; an invalid dimension string throws from
     * ChunkAddress instead.
     */
    public Optional<ViewpointPhysicalIntentChunk> slice(String dimension, ChunkKey chunk) {
        return Optional.ofNullable(chunksByAddress.get(new ChunkAddress(dimension, chunk)));
    }

    public Optional<ViewpointPhysicalCellIntent> intentAt(RoadPosition position) {
        return Optional.ofNullable(
                intentsByPosition.get(Objects.requireNonNull(position, "position")));
    }

    /**
     * Requires the very same object, not just an equal digest, so a rebuilt plan with identical
     * content returns false.
     */
    public boolean issuedFor(ViewpointAccessStructurePlan candidate) {
        return sourcePlan == Objects.requireNonNull(candidate, "suppliedSourcePlan")
                && sourcePlanRootSha256.equals(candidate.rootSha256());
    }

    /**
     * These capability queries return constants, true here and false for every query below,
     * whatever the plan contains.
     */
    public boolean descriptive() { return true; }

    public boolean exactWritesResolved() { return false; }

    public boolean coreIntegrated() { return false; }

    public boolean vanillaStructureRegistered() { return false; }

    public boolean citiesOwnershipAuthenticated() { return false; }

    public boolean runtimeWorldIdentityVerified() { return false; }

    public boolean persistenceAuthorized() { return false; }

    public boolean publicationAuthorized() { return false; }

    public boolean worldAccessAuthorized() { return false; }

    public boolean chunkLoadingAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }

    /**
     * Digests the source root, two fixed false flags, the chunk count and each chunk root in
     * sorted order, then the limits and receipt roots; the result depends on chunk content and
     * order but not on the order in which chunks were supplied.
     */
    private String calculateRoot() {
        var root = new CanonicalSha256("dtc-road-network:viewpoint-physical-intent-plan:v1")
                .put(sourcePlanRootSha256)
                .put(false).put(false)
                .put(chunks.size());
        chunks.forEach(chunk -> root.put(chunk.rootSha256()));
        return root.put(limits.rootSha256()).put(receipt.rootSha256()).finish();
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        private ChunkAddress {
            // A dimension must be at most 256 characters and shaped as namespace:path, using
            // lowercase letters, digits, underscore, dot and hyphen, with slash also allowed in
            // the path; for example, "abc:d/e" passes and "Abc:d" fails.
            if (dimension == null || dimension.length() > 256
                    || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PHYSICAL_DIMENSION");
            }
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            // Orders by dimension string first, then by chunk key within a dimension; the TreeMap
            // index uses this as its key order.
            int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }
    }
}
