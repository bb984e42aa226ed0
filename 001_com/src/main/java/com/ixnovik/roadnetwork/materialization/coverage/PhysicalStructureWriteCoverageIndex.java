/*
 * Summarises an already verified physical-structure slice for diagnostics. capture passes the
 * slice to the private constructor, which copies the receipt, the two claim counts and the proof
 * root, then uses CanonicalSha256 to derive three digests. The source-slice digest and the binding
 * digest each hash the dimension, the destination chunk and a count, then one root per listed
 * element. The final root hashes the receipt's input roots, the counts, both derived digests and
 * nine constant flags. Each accessor either returns one of these stored fields or reads straight
 * through to the receipt.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Diagnostic projection of a verified physical-structure write-coverage slice.
 *
 * <p>It exposes the receipt fields together with roots over the source slices
 * and bindings.  It carries no independent authority: persistence, world access,
 * loading, materialization, and writes are outside its scope.  Source
 * authenticity and runtime dimension identity remain outside its verified scope.</p>
 */
public final class PhysicalStructureWriteCoverageIndex {
    /**
     * Hashed as a long at the head of the index root, so changing it changes every root this class
     * produces.
     */
    public static final int FORMAT_VERSION = 1;

    private final PhysicalStructureWriteCoverageReceipt receipt;
    private final int physicalClaimCount;
    private final int distinctSourcePartCount;
    private final int sourceSliceCount;
    private final String sourceSliceSetRootSha256;
    private final String bindingRootSha256;
    private final String coverageProofRootSha256;
    private final String rootSha256;

    /**
     * Everything is read from the proof once and the proof itself is not stored; only its receipt
     * object is held.
     */
    private PhysicalStructureWriteCoverageIndex(VerifiedPhysicalStructureSlice proof) {
        // This check comes first because every later statement dereferences the proof.
        Objects.requireNonNull(proof, "proof");
        this.receipt = proof.receipt();
        this.physicalClaimCount = proof.physicalClaimCount();
        this.distinctSourcePartCount = proof.distinctSourcePartCount();
        this.sourceSliceCount = proof.sourceSlices().size();
        this.coverageProofRootSha256 = proof.rootSha256();
        // The header holds the dimension, the chunk x and z, and the slice count, and each ref's
        // root follows in list order. Example: two refs give the header plus two roots, and
        // swapping the refs in the list gives a different digest, so the proof's ordering is part
        // of the result.
        CanonicalSha256 sources = new CanonicalSha256(
                "dtc-road-network:physical-structure-write-coverage-source-slice-set:v1")
                .put(receipt.dimension())
                .put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(sourceSliceCount);
        proof.sourceSlices().forEach(ref -> sources.put(ref.rootSha256()));
        this.sourceSliceSetRootSha256 = sources.finish();

        // Same shape as the slice-set digest, except that the header count is the proof's physical
        // claim count, not the size of the bindings list.
        CanonicalSha256 bindings = new CanonicalSha256(
                "dtc-road-network:physical-structure-write-coverage-binding-set:v1")
                .put(receipt.dimension())
                .put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(physicalClaimCount);
        proof.bindings().forEach(binding -> bindings.put(binding.rootSha256()));
        this.bindingRootSha256 = bindings.finish();

        // Covers the format version, the receipt's location and input roots, the three counts,
        // both derived digests, the proof's limits root, the receipt root and the proof root. The
        // nine trailing booleans equal in count and value the nine flag methods at the end of the
        // class, one true then eight false, so a flag changed without changing these puts leaves
        // the root recording the old answers.
        this.rootSha256 = new CanonicalSha256("dtc-road-network:physical-structure-write-coverage-index:v1")
                .put((long) FORMAT_VERSION)
                .put(receipt.dimension())
                .put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(receipt.physicalPlanRootSha256())
                .put(receipt.physicalChunkRootSha256())
                .put(receipt.corePlanRootSha256())
                .put(receipt.coreChunkRootSha256())
                .put(receipt.manifestSetRootSha256())
                .put(receipt.geometryBindingRootSha256())
                .put(receipt.geometryPolicyRootSha256())
                .put(physicalClaimCount)
                .put(distinctSourcePartCount)
                .put(sourceSliceCount)
                .put(sourceSliceSetRootSha256)
                .put(bindingRootSha256)
                .put(proof.limitsRootSha256())
                .put(receipt.receiptRootSha256())
                .put(coverageProofRootSha256)
                .put(true)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Sole way to build an index; a null slice fails in the constructor with NullPointerException.
     */
    public static PhysicalStructureWriteCoverageIndex capture(
            VerifiedPhysicalStructureSlice physicalSlice
    ) {
        return new PhysicalStructureWriteCoverageIndex(physicalSlice);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public String dimension() { return receipt.dimension(); }
    public ChunkKey destinationChunk() { return receipt.destinationChunk(); }
    public PhysicalStructureWriteCoverageReceipt receipt() { return receipt; }
    public String localLimitsRootSha256() { return receipt.limitsRootSha256(); }
    public int physicalClaimCount() { return physicalClaimCount; }
    public int distinctSourcePartCount() { return distinctSourcePartCount; }
    public int sourceSliceCount() { return sourceSliceCount; }
    public String physicalPlanRootSha256() { return receipt.physicalPlanRootSha256(); }
    public String physicalChunkRootSha256() { return receipt.physicalChunkRootSha256(); }
    public String corePlanRootSha256() { return receipt.corePlanRootSha256(); }
    public String coreChunkRootSha256() { return receipt.coreChunkRootSha256(); }
    public String manifestSetRootSha256() { return receipt.manifestSetRootSha256(); }
    public String geometryBindingRootSha256() { return receipt.geometryBindingRootSha256(); }
    public String geometryPolicyRootSha256() { return receipt.geometryPolicyRootSha256(); }
    public String sourceSliceSetRootSha256() { return sourceSliceSetRootSha256; }
    public String bindingRootSha256() { return bindingRootSha256; }
    public String coverageProofRootSha256() { return coverageProofRootSha256; }
    public String rootSha256() { return rootSha256; }

    /** Captures only an already verified slice. */
    public boolean trustedCaptureRequired() { return true; }
    /**
     * Constant answers that do not depend on the captured slice, so every index reports the same
     * nine values.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
