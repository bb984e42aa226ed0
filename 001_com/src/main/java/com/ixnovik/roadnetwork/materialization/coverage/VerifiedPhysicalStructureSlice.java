/*
 * Builds an immutable proof that one destination chunk's physical structure writes are covered,
 * cross-checking a coverage receipt against the source slices and bindings behind it. The
 * constructor validates the dimension and every root string and sorts null-free copies of both
 * lists. It checks each binding's chunk and the uniqueness of its claims and cell, requires the
 * slices the bindings use to equal the declared ones, and then requires the receipt to agree field
 * by field and count by count. It ends with a SHA-256 root over all of this. issue builds a slice
 * behind a sealed proof token, while reopen rebuilds one from stored parts and keeps it only if
 * the root comes out as expected.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VerifiedPhysicalStructureSlice {
    public static final int FORMAT_VERSION = 1;

    private final String dimension;
    private final ChunkKey destinationChunk;
    private final String physicalPlanRootSha256;
    private final String physicalChunkRootSha256;
    private final String corePlanRootSha256;
    private final String coreChunkRootSha256;
    private final String manifestSetRootSha256;
    private final String geometryBindingRootSha256;
    private final String geometryPolicyRootSha256;
    private final String limitsRootSha256;
    private final boolean empty;
    /**
     * Sorted and immutable, and hashed in this order.
     */
    private final List<SourceManifestSliceRef> sourceSlices;
    private final List<PhysicalStructureWriteCoverageBinding> bindings;
    /**
     * Counts distinct manifest-root and source-part-root pairs, so it can be smaller than the
     * binding count.
     */
    private final int distinctSourcePartCount;
    private final PhysicalStructureWriteCoverageReceipt receipt;
    private final String rootSha256;

    /**
     * Sealed so that the compiler's CoverageIssueProof is the only permitted implementation; issue
     * requires one.
     */
    sealed interface IssueProof
            permits PhysicalStructureWriteCoverageCompiler.CoverageIssueProof {
    }

    private VerifiedPhysicalStructureSlice(
            String dimension,
            ChunkKey destinationChunk,
            String physicalPlanRootSha256,
            String physicalChunkRootSha256,
            String corePlanRootSha256,
            String coreChunkRootSha256,
            String manifestSetRootSha256,
            String geometryBindingRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            List<SourceManifestSliceRef> sourceSlices,
            List<PhysicalStructureWriteCoverageBinding> bindings,
            PhysicalStructureWriteCoverageReceipt receipt) {
        // Each field is validated as it is assigned, so the first bad argument throws before any
        // instance exists.
        this.dimension = requireDimension(dimension);
        this.destinationChunk = Objects.requireNonNull(
                destinationChunk, "destinationChunk");
        this.physicalPlanRootSha256 = requireRoot(
                physicalPlanRootSha256, "physicalPlanRootSha256");
        this.physicalChunkRootSha256 = requireRoot(
                physicalChunkRootSha256, "physicalChunkRootSha256");
        this.corePlanRootSha256 = requireRoot(
                corePlanRootSha256, "corePlanRootSha256");
        this.coreChunkRootSha256 = requireRoot(
                coreChunkRootSha256, "coreChunkRootSha256");
        this.manifestSetRootSha256 = requireRoot(
                manifestSetRootSha256, "manifestSetRootSha256");
        this.geometryBindingRootSha256 = requireRoot(
                geometryBindingRootSha256, "geometryBindingRootSha256");
        this.geometryPolicyRootSha256 = requireRoot(
                geometryPolicyRootSha256, "geometryPolicyRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        Objects.requireNonNull(sourceSlices, "sourceSlices");
        Objects.requireNonNull(bindings, "bindings");
        // Nulls are rejected on the copies and both lists are sorted by natural order, so the
        // stored and hashed order never depends on the caller's order.
        ArrayList<SourceManifestSliceRef> slices = new ArrayList<>(sourceSlices);
        slices.replaceAll(slice -> Objects.requireNonNull(slice, "sourceSlice"));
        slices.sort(null);
        ArrayList<PhysicalStructureWriteCoverageBinding> values =
                new ArrayList<>(bindings);
        values.replaceAll(binding -> Objects.requireNonNull(binding, "binding"));
        values.sort(null);
        if (slices.size() > 262_144 || values.size() > 262_144)
            throw new IllegalArgumentException("physical coverage proof limit");

        // Declared slices must be distinct by equals, and this set is later compared with the
        // slices that the bindings actually use.
        Set<SourceManifestSliceRef> declared = new HashSet<>();
        for (SourceManifestSliceRef slice : slices) {
            if (!declared.add(slice)) {
                throw new IllegalArgumentException("duplicate physical source slice");
            }
        }
        Set<SourceManifestSliceRef> referenced = new HashSet<>();
        Set<String> physicalClaimRoots = new HashSet<>();
        Set<String> coreClaimRoots = new HashSet<>();
        Set<String> sourcePartKeys = new HashSet<>();
        Set<Cell> cells = new HashSet<>();
        // The write's chunk comes from floor division, so z = -17 gives -2 and belongs to chunk z
        // -2, not -1. The physical claim root, the core claim root and the cell may each occur
        // only once across all bindings.
        for (PhysicalStructureWriteCoverageBinding binding : values) {
            if (!binding.sourceSlice().dimension().equals(this.dimension)
                    || Math.floorDiv(binding.write().x(), 16) != destinationChunk.x()
                    || Math.floorDiv(binding.write().z(), 16) != destinationChunk.z()
                    || !physicalClaimRoots.add(binding.physicalClaimRootSha256())
                    || !coreClaimRoots.add(binding.coreClaimRootSha256())
                    || !cells.add(new Cell(
                            binding.write().x(),
                            binding.write().y(),
                            binding.write().z()))) {
                throw new IllegalArgumentException("invalid physical coverage binding set");
            }
            referenced.add(binding.sourceSlice());
            sourcePartKeys.add(binding.sourceSlice().manifestRootSha256()
                    + ":" + binding.sourcePartRootSha256());
        }
        // The sets must match in both directions. A declared slice that no binding uses fails, and
        // so does a binding whose slice was never declared. With no bindings, the slice list must
        // also be empty.
        if (!referenced.equals(declared)) {
            throw new IllegalArgumentException("physical source slice set mismatch");
        }
        this.sourceSlices = List.copyOf(slices);
        this.bindings = List.copyOf(values);
        this.distinctSourcePartCount = sourcePartKeys.size();
        this.empty = values.isEmpty();
        // The receipt is null-checked only after the bindings pass, so a bad binding set is
        // reported first.
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Besides matching every root field, each examined count must equal its submitted count,
        // and each per-claim count must equal the binding count. sourcePartsResolved is compared
        // with the binding count, not with distinctSourcePartCount, so two bindings that share one
        // part still need a resolved count of 2.
        if (receipt.outcome() != PhysicalStructureWriteCoverageFailure.NONE
                || !receipt.dimension().equals(this.dimension)
                || !receipt.destinationChunk().equals(this.destinationChunk)
                || !receipt.physicalPlanRootSha256().equals(this.physicalPlanRootSha256)
                || !receipt.physicalChunkRootSha256().equals(this.physicalChunkRootSha256)
                || !receipt.corePlanRootSha256().equals(this.corePlanRootSha256)
                || !receipt.coreChunkRootSha256().equals(this.coreChunkRootSha256)
                || !receipt.manifestSetRootSha256().equals(this.manifestSetRootSha256)
                || !receipt.geometryBindingRootSha256()
                        .equals(this.geometryBindingRootSha256)
                || !receipt.geometryPolicyRootSha256()
                        .equals(this.geometryPolicyRootSha256)
                || !receipt.limitsRootSha256().equals(this.limitsRootSha256)
                || receipt.manifestsExamined() != receipt.manifestsSubmitted()
                || receipt.coreClaimsExamined() != receipt.coreClaimsSubmitted()
                || receipt.corePhysicalClaimsExamined() != values.size()
                || receipt.emptyProof() != this.empty
                || receipt.physicalClaimsExpected() != values.size()
                || receipt.physicalClaimsExamined() != values.size()
                || receipt.finalPhysicalClaimsMatched() != values.size()
                || receipt.sourcePartsResolved() != values.size()
                || receipt.sourceSlicesReferenced() != slices.size()
                || receipt.bindingsIssued() != values.size()) {
            throw new IllegalArgumentException("incomplete physical coverage receipt");
        }
        // The empty flag and the distinct part count are hashed with the roots, and each list is
        // preceded by its size.
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:verified-physical-structure-slice:v1")
                .put((long) FORMAT_VERSION)
                .put(dimension)
                .put(destinationChunk.x())
                .put(destinationChunk.z())
                .put(this.physicalPlanRootSha256)
                .put(this.physicalChunkRootSha256)
                .put(this.corePlanRootSha256)
                .put(this.coreChunkRootSha256)
                .put(this.manifestSetRootSha256)
                .put(this.geometryBindingRootSha256)
                .put(this.geometryPolicyRootSha256)
                .put(this.limitsRootSha256)
                .put(this.empty)
                .put(this.distinctSourcePartCount)
                .put(this.sourceSlices.size());
        this.sourceSlices.forEach(slice -> sha.put(slice.rootSha256()));
        sha.put(this.bindings.size());
        this.bindings.forEach(binding -> sha.put(binding.rootSha256()));
        // Ending with the receipt's own root means any change to the receipt alters rootSha256.
        this.rootSha256 = sha.put(receipt.receiptRootSha256()).finish();
    }

    /**
     * Package-private entry for freshly compiled results; the proof is only null-checked.
     */
    static VerifiedPhysicalStructureSlice issue(
            IssueProof proof,
            String dimension,
            ChunkKey destinationChunk,
            String physicalPlanRootSha256,
            String physicalChunkRootSha256,
            String corePlanRootSha256,
            String coreChunkRootSha256,
            String manifestSetRootSha256,
            String geometryBindingRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            List<SourceManifestSliceRef> sourceSlices,
            List<PhysicalStructureWriteCoverageBinding> bindings,
            PhysicalStructureWriteCoverageReceipt receipt) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedPhysicalStructureSlice(
                dimension,
                destinationChunk,
                physicalPlanRootSha256,
                physicalChunkRootSha256,
                corePlanRootSha256,
                coreChunkRootSha256,
                manifestSetRootSha256,
                geometryBindingRootSha256,
                geometryPolicyRootSha256,
                limitsRootSha256,
                sourceSlices,
                bindings,
                receipt);
    }

    /**
     * Runs the full constructor validation without a proof token and then requires the recomputed
     * root to equal expectedRootSha256. Because both lists are sorted, stored parts in a different
     * order still reopen. A null expected root fails the equals check and throws.
     */
    public static VerifiedPhysicalStructureSlice reopen(
            String dimension,
            ChunkKey destinationChunk,
            String physicalPlanRootSha256,
            String physicalChunkRootSha256,
            String corePlanRootSha256,
            String coreChunkRootSha256,
            String manifestSetRootSha256,
            String geometryBindingRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            List<SourceManifestSliceRef> sourceSlices,
            List<PhysicalStructureWriteCoverageBinding> bindings,
            PhysicalStructureWriteCoverageReceipt receipt,
            String expectedRootSha256) {
        VerifiedPhysicalStructureSlice slice = new VerifiedPhysicalStructureSlice(
                dimension,
                destinationChunk,
                physicalPlanRootSha256,
                physicalChunkRootSha256,
                corePlanRootSha256,
                coreChunkRootSha256,
                manifestSetRootSha256,
                geometryBindingRootSha256,
                geometryPolicyRootSha256,
                limitsRootSha256,
                sourceSlices,
                bindings,
                receipt);
        if (!slice.rootSha256().equals(expectedRootSha256)) {
            throw new IllegalArgumentException(
                    "physical coverage proof root mismatch");
        }
        return slice;
    }

    public String dimension() { return dimension; }
    public ChunkKey destinationChunk() { return destinationChunk; }
    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public String physicalChunkRootSha256() { return physicalChunkRootSha256; }
    public String corePlanRootSha256() { return corePlanRootSha256; }
    public String coreChunkRootSha256() { return coreChunkRootSha256; }
    public String manifestSetRootSha256() { return manifestSetRootSha256; }
    public String geometryBindingRootSha256() { return geometryBindingRootSha256; }
    public String geometryPolicyRootSha256() { return geometryPolicyRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public boolean empty() { return empty; }
    public int physicalClaimCount() { return bindings.size(); }
    public int distinctSourcePartCount() { return distinctSourcePartCount; }
    public List<SourceManifestSliceRef> sourceSlices() { return sourceSlices; }
    public List<PhysicalStructureWriteCoverageBinding> bindings() { return bindings; }
    public PhysicalStructureWriteCoverageReceipt receipt() { return receipt; }
    public String rootSha256() { return rootSha256; }

    /**
     * Constant and, unlike the bridge-support slice's flags, not part of the hashed root.
     */
    public boolean materializationAuthorized() { return false; }

    /**
     * The accepted format is whatever CanonicalSha256.isSha256 allows, and the exception message
     * names the argument that failed.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    /**
     * Accepts a lowercase namespace and path joined by exactly one colon, up to 256 characters.
     * For example, demo:main/a passes, Demo:main fails on the capital, and main fails for lack of
     * a colon.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid physical coverage dimension");
        }
        return value;
    }

    /**
     * Key for the one-write-per-cell rule across all bindings.
     */
    private record Cell(int x, int y, int z) {
    }
}
