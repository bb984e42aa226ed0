/*
 * Builds an immutable record of the structure starts captured for one chunk, and checks it against
 * the receipt that came with it. The constructor first checks that every argument agrees with the
 * receipt. It then checks each start against the chunk, world scope, dimension and limits, and
 * recomputes the start-map root from the starts themselves. Only after that does it derive a
 * semantic root over the content and a provenance root that also binds the receipt. Construction
 * goes only through issue, which needs an IssueProof; the sealed interface permits only the
 * enumerator's proof type.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** Exact, verified natural-start map captured for one chunk. */
public final class VerifiedNaturalChunkStructureCapture {
    private final ForeignStructureWorldScope worldScope; private final ResourceId dimension; private final ChunkKey chunk;
    private final boolean newChunk; private final String worldAuthorityRootSha256; private final String startMapRootSha256;
    private final ForeignStructureStartLimits startLimits; private final List<CapturedForeignStructureStart> starts;
    private final NaturalChunkStructureCaptureReceipt receipt;
    private final String semanticRootSha256; private final String provenanceRootSha256;
    private VerifiedNaturalChunkStructureCapture(IssueProof proof, ForeignStructureWorldScope worldScope, ResourceId dimension, ChunkKey chunk,
            boolean newChunk, String worldAuthorityRootSha256, String startMapRootSha256, ForeignStructureStartLimits startLimits,
            List<CapturedForeignStructureStart> starts, NaturalChunkStructureCaptureReceipt receipt) {
        // The proof is only null-checked and never read; needing one limits who can build an
        // instance.
        Objects.requireNonNull(proof, "proof");
        this.worldScope = Objects.requireNonNull(worldScope, "worldScope");
        this.dimension = Objects.requireNonNull(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        this.newChunk = newChunk;
        // Both roots must pass CanonicalSha256.isSha256 before they are stored; a malformed root
        // is rejected here rather than at hash time.
        requireRoot(worldAuthorityRootSha256); requireRoot(startMapRootSha256);
        this.worldAuthorityRootSha256 = worldAuthorityRootSha256; this.startMapRootSha256 = startMapRootSha256;
        this.startLimits = Objects.requireNonNull(startLimits, "startLimits");
        // A null list fails here with NullPointerException, because stream() is called without a
        // null check. The result is unmodifiable and ordered by start root. The semantic hash and
        // starts() both rely on this order.
        this.starts = starts.stream().sorted(Comparator.comparing(CapturedForeignStructureStart::rootSha256)).toList();
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Every receipt field must match an argument exactly, and the outcome must be NONE.
        // declaredStarts is compared with the number of starts handed in, since sorting keeps
        // duplicates. The dimension is compared in its string form.
        if (receipt.outcome() != NaturalChunkStructureCaptureFailure.NONE || receipt.newChunk() != newChunk
                || receipt.declaredStarts() != this.starts.size() || !receipt.dimension().equals(dimension.toString()) || !receipt.chunk().equals(chunk)
                || !receipt.worldAuthorityRootSha256().equals(worldAuthorityRootSha256)
                || !receipt.worldScopeRootSha256().equals(worldScope.rootSha256())
                || !receipt.startMapRootSha256().equals(startMapRootSha256)
                || !receipt.startLimitsRootSha256().equals(startLimits.canonicalSha256())) {
            throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_CAPTURE");
        }
        // Each start root and each enumeration id may appear only once per chunk. A start whose
        // enumeration id is empty is rejected, so the later orElseThrow calls cannot fail. A start
        // whose world scope is absent or different is rejected too.
        Set<String> roots = new HashSet<>(); Set<String> enumerationIds = new HashSet<>();
        for (CapturedForeignStructureStart start : this.starts) {
            if (!roots.add(start.rootSha256()) || start.enumerationStructureId().isEmpty()
                    || !enumerationIds.add(start.enumerationStructureId().orElseThrow()) || !start.expectedStartChunk().equals(chunk)
                    || start.worldScope().filter(worldScope::equals).isEmpty() || !start.observation().dimension().equals(dimension.toString()) || !start.captureLimitsRootSha256().equals(startLimits.canonicalSha256())) {
                throw new IllegalArgumentException("INVALID_ENUMERATED_STRUCTURE_START");
            }
        }
        // The start map uses a different order from the field: enumeration id first, then start
        // root as a tie-break.
        var canonical = this.starts.stream().sorted(Comparator.comparing(
                (CapturedForeignStructureStart start) -> start.enumerationStructureId().orElseThrow())
                .thenComparing(CapturedForeignStructureStart::rootSha256)).toList();
        // The start map is hashed as the count, then each id and root pair. For example, two
        // starts hash as 2, id A, root A, id B, root B, with A's id sorting first.
        CanonicalSha256 recomputed = new CanonicalSha256("dtc-road-network:natural-chunk-structure-start-map:v1").put(canonical.size());
        canonical.forEach(start -> recomputed.put(start.enumerationStructureId().orElseThrow()).put(start.rootSha256()));
        if (!recomputed.finish().equals(startMapRootSha256)) throw new IllegalArgumentException("NATURAL_CHUNK_STRUCTURE_START_MAP_ROOT_MISMATCH");
        // The semantic root covers the world scope, dimension, chunk x and z, the start-map root,
        // and the start roots in root order. It leaves out newChunk, the world-authority root and
        // the receipt. Two captures of the same content therefore share this root.
        CanonicalSha256 semantic = new CanonicalSha256("dtc-road-network:verified-natural-chunk-structure-capture:semantic:v1")
                .put(worldScope.rootSha256()).put(dimension.toString()).put(chunk.x()).put(chunk.z())
                .put(startMapRootSha256).put(this.starts.size());
        this.starts.forEach(start -> semantic.put(start.rootSha256()));
        this.semanticRootSha256 = semantic.finish();
        // The provenance root adds newChunk, the world-authority root and the receipt root on top
        // of the semantic root. Captures that hold the same starts but came from different
        // receipts differ only here.
        this.provenanceRootSha256 = new CanonicalSha256("dtc-road-network:verified-natural-chunk-structure-capture:provenance:v1")
                .put(semanticRootSha256).put(newChunk).put(worldAuthorityRootSha256).put(receipt.receiptRootSha256()).finish();
    }
    static VerifiedNaturalChunkStructureCapture issue(IssueProof proof, ForeignStructureWorldScope worldScope, ResourceId dimension,
            ChunkKey chunk, boolean newChunk, String worldAuthorityRootSha256, String startMapRootSha256,
            ForeignStructureStartLimits startLimits, List<CapturedForeignStructureStart> starts,
            NaturalChunkStructureCaptureReceipt receipt) {
        return new VerifiedNaturalChunkStructureCapture(proof, worldScope, dimension, chunk, newChunk,
                worldAuthorityRootSha256, startMapRootSha256, startLimits, starts, receipt);
    }
    public ForeignStructureWorldScope worldScope() { return worldScope; }
    public ResourceId dimension() { return dimension; } public ChunkKey chunk() { return chunk; } public boolean newChunk() { return newChunk; }
    public String worldAuthorityRootSha256() { return worldAuthorityRootSha256; } public String startMapRootSha256() { return startMapRootSha256; }
    public ForeignStructureStartLimits startLimits() { return startLimits; } public List<CapturedForeignStructureStart> starts() { return starts; }
    public NaturalChunkStructureCaptureReceipt receipt() { return receipt; }
    public String semanticRootSha256() { return semanticRootSha256; } public String provenanceRootSha256() { return provenanceRootSha256; }
    /** Alias for the capture's semantic root; it does not cover provenance. */
    public String rootSha256() { return semanticRootSha256; }
    /**
     * These flags are fixed constants; no field or input changes them.
     */
    public boolean exactStartMapAtBoundaryInvocation() { return true; } public boolean allEnumeratedStartsCaptured() { return true; }
    public boolean worldScopePublicationBound() { return true; } public boolean enumerationBoundaryVerified() { return true; }
    public boolean worldScopeAuthenticated() { return false; }
    public boolean enumerationAuthenticated() { return false; }
    public boolean runtimeSessionAuthenticated() { return false; }
    public boolean eventOriginCryptographicallyAuthenticated() { return false; }
    public boolean chunkLoadCauseAuthenticated() { return false; }
    public boolean globalWorldCensusVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; } public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; } public boolean materializationAuthorized() { return false; }
    private static void requireRoot(String root) { if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("INVALID_NATURAL_CHUNK_STRUCTURE_ROOT"); }
    /**
     * There is only one permitted implementation, so a non-null proof can come only from
     * NaturalChunkStructureEnumerator.CaptureIssueProof.
     */
    sealed interface IssueProof permits NaturalChunkStructureEnumerator.CaptureIssueProof {}
}
