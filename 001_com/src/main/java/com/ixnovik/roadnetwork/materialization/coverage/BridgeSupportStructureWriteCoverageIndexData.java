/*
 * Validates and holds the durable content of a bridge-support coverage index: receipt, limits,
 * ordered entries and proof root. The constructor runs the codec size preflight, then checks the
 * receipt against the limits and entry count, then checks entry order, chunk address and
 * uniqueness. After that it recomputes the binding root and proof root from the entries and
 * rejects any disagreement before deriving its own root. fromProof projects each binding into an
 * entry and calls the same constructor, so every caller of the constructor goes through identical
 * checks.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

final class BridgeSupportStructureWriteCoverageIndexData {
    private final BridgeSupportStructureWriteCoverageReceipt receipt;
    private final BridgeSupportStructureWriteCoverageLimits limits;
    private final List<BridgeSupportStructureWriteCoverageIndexEntry> entries;
    private final String coverageProofRootSha256;
    private final String rootSha256;

    BridgeSupportStructureWriteCoverageIndexData(
            BridgeSupportStructureWriteCoverageReceipt receipt,
            BridgeSupportStructureWriteCoverageLimits limits,
            List<BridgeSupportStructureWriteCoverageIndexEntry> entries,
            String coverageProofRootSha256) {
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        this.limits = Objects.requireNonNull(limits, "limits");
        Objects.requireNonNull(entries, "entries");
        int entryCount = entries.size();
        // The size preflight runs before any per-entry work, so an over-limit count is rejected
        // before the loop.
        BridgeSupportStructureWriteCoverageIndexCodec.preflightEncodedSize(receipt, entryCount);
        requireAcceptedReceipt(receipt, limits, entryCount);
        // The supplied proof root must be well-formed here; the comparison against the recomputed
        // value comes after the loop.
        if (!CanonicalSha256.isSha256(coverageProofRootSha256)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_COVERAGE_PROOF_ROOT");
        }
        List<BridgeSupportStructureWriteCoverageIndexEntry> stored =
                new ArrayList<>(entryCount);
        // A duplicate in any of the four keys rejects the whole index. The cell key ignores phase,
        // so two entries on the same x, y, z in different phases also fail.
        Set<Cell> cells = new HashSet<>();
        Set<String> extensions = new HashSet<>();
        Set<String> cores = new HashSet<>();
        Set<String> bindingRoots = new HashSet<>();
        BridgeSupportStructureWriteCoverageIndexEntry previous = null;
        for (BridgeSupportStructureWriteCoverageIndexEntry entry : entries) {
            BridgeSupportStructureWriteCoverageIndexEntry current =
                    Objects.requireNonNull(entry, "entry");
            // Each entry must be strictly greater than the one before it, so an exact repeat fails
            // here before the set checks run. An empty list skips the loop and passes.
            if (previous != null && previous.compareTo(current) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_ENTRY_ORDER");
            }
            // Each entry's block x and z must fall inside the receipt's destination chunk; y plays
            // no part in this check.
            ChunkKey address = ChunkKey.containing(current.x(), current.z());
            if (!address.equals(receipt.destinationChunk())) {
                throw new IllegalArgumentException("BRIDGE_SUPPORT_COVERAGE_ENTRY_ADDRESS_MISMATCH");
            }
            if (!cells.add(new Cell(current.x(), current.y(), current.z()))
                    || !extensions.add(current.extensionClaimRootSha256())
                    || !cores.add(current.coreExtensionClaimRootSha256())
                    || !bindingRoots.add(current.bindingRootSha256())) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_SUPPORT_COVERAGE_ENTRY");
            }
            stored.add(current);
            previous = current;
        }
        // The hashes and the entries() accessor use this unmodifiable copy, so later changes to
        // the caller's list have no effect.
        this.entries = List.copyOf(stored);
        // The receipt's binding root must equal a hash over this dimension, chunk and the entries'
        // binding roots in stored order.
        String reprojectedBindingRoot = bindingRoot(receipt.dimension(),
                receipt.destinationChunk(), this.entries);
        if (!receipt.bindingRootSha256().equals(reprojectedBindingRoot)) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_COVERAGE_BINDING_ROOT_MISMATCH");
        }
        // fromProof supplies proof.rootSha256(), so the proof's own root must have been computed
        // with the same layout as proofRoot.
        String recomputedProofRoot = proofRoot(receipt, this.entries);
        if (!recomputedProofRoot.equals(coverageProofRootSha256)) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_COVERAGE_PROOF_ROOT_MISMATCH");
        }
        this.coverageProofRootSha256 = coverageProofRootSha256;
        // The index root covers the format version, the receipt roots, the limits root, the
        // receipt root, the entry count, each entry root in order, the proof root and the fixed
        // flag values.
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:bridge-support-structure-write-coverage-index:v1")
                .put((long) BridgeSupportStructureWriteCoverageIndex.FORMAT_VERSION)
                .put(receipt.dimension())
                .put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(receipt.corePlanRootSha256())
                .put(receipt.coreChunkRootSha256())
                .put(receipt.extensionPlanRootSha256())
                .put(receipt.extensionChunkRootSha256())
                .put(receipt.physicalCoverageRootSha256())
                .put(receipt.bindingRootSha256())
                .put(limits.rootSha256())
                .put(receipt.receiptRootSha256())
                .put(this.entries.size());
        this.entries.forEach(entry -> sha.put(entry.rootSha256()));
        this.rootSha256 = sha.put(coverageProofRootSha256)
                .put(true)
                .put(false).put(false).put(false).put(false).put(false)
                .put(false).put(false).put(false).put(false)
                .finish();
    }

    /**
     * Runs the same size preflight as the constructor, but against the binding count, before any
     * entries are allocated.
     */
    static BridgeSupportStructureWriteCoverageIndexData fromProof(
            VerifiedBridgeSupportStructureSlice proof) {
        Objects.requireNonNull(proof, "proof");
        int projectedEntryCount = proof.bindings().size();
        BridgeSupportStructureWriteCoverageIndexCodec.preflightEncodedSize(
                proof.receipt(), projectedEntryCount);
        List<BridgeSupportStructureWriteCoverageIndexEntry> entries =
                new ArrayList<>(projectedEntryCount);
        for (BridgeSupportStructureWriteCoverageBinding binding : proof.bindings()) {
            // Arguments follow the entry constructor's order (phase, y, z, x), which mirrors the
            // binding's CANONICAL_ORDER. Because y, z and x are all ints, swapping two of them
            // would still compile.
            entries.add(new BridgeSupportStructureWriteCoverageIndexEntry(
                    binding.phase(),
                    binding.y(),
                    binding.z(),
                    binding.x(),
                    binding.extensionClaimRootSha256(),
                    binding.coreExtensionClaimRootSha256(),
                    binding.rootSha256()));
        }
        return new BridgeSupportStructureWriteCoverageIndexData(
                proof.receipt(), proof.limits(), entries, proof.rootSha256());
    }

    /**
     * Hashes the count before the roots, so the list length is part of the digest. For example, an
     * empty list hashes the dimension, the chunk x and z, and then 0.
     */
    static String bindingRoot(String dimension,
                              ChunkKey destinationChunk,
                              List<BridgeSupportStructureWriteCoverageIndexEntry> entries) {
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:bridge-support-structure-write-coverage-binding-index:v1")
                .put(dimension)
                .put(destinationChunk.x())
                .put(destinationChunk.z())
                .put(entries.size());
        entries.forEach(entry -> sha.put(entry.bindingRootSha256()));
        return sha.finish();
    }

    /**
     * Covers the physical plan and chunk roots, which the index root omits, and uses
     * receipt.limitsRootSha256(). requireAcceptedReceipt forces that value to equal
     * limits.rootSha256(), which the index root hashes instead.
     */
    static String proofRoot(
            BridgeSupportStructureWriteCoverageReceipt receipt,
            List<BridgeSupportStructureWriteCoverageIndexEntry> entries) {
        CanonicalSha256 sha = new CanonicalSha256(
                        "dtc-road-network:verified-bridge-support-structure-slice:v1")
                .put((long) BridgeSupportStructureWriteCoverageIndex.FORMAT_VERSION)
                .put(receipt.dimension())
                .put(receipt.destinationChunk().x())
                .put(receipt.destinationChunk().z())
                .put(receipt.corePlanRootSha256())
                .put(receipt.coreChunkRootSha256())
                .put(receipt.extensionPlanRootSha256())
                .put(receipt.extensionChunkRootSha256())
                .put(receipt.physicalCoverageRootSha256())
                .put(receipt.physicalPlanRootSha256())
                .put(receipt.physicalChunkRootSha256())
                .put(receipt.bindingRootSha256())
                .put(entries.size());
        entries.forEach(entry -> sha.put(entry.bindingRootSha256()));
        return sha.put(receipt.limitsRootSha256())
                .put(receipt.receiptRootSha256())
                .put(true)
                .put(false).put(false).put(false).put(false).put(false)
                .put(false).put(false).put(false).put(false)
                .finish();
    }

    /**
     * With 3 entries, bindingsIssued, extensionClaimsMatched, coreExtensionClaimsExamined and
     * extensionClaimsSubmitted must each be 3 and emptyProof must be false; with 0 entries,
     * emptyProof must be true. Submitted counts must equal examined counts, the limits root must
     * match, and each counted quantity must stay within its limit.
     */
    private static void requireAcceptedReceipt(
            BridgeSupportStructureWriteCoverageReceipt receipt,
            BridgeSupportStructureWriteCoverageLimits limits,
            int entryCount) {
        boolean accepted = receipt.outcome() == BridgeSupportStructureWriteCoverageFailure.NONE
                && receipt.bindingsIssued() == entryCount
                && receipt.extensionClaimsMatched() == entryCount
                && receipt.emptyProof() == (entryCount == 0)
                && receipt.coreClaimsSubmitted() == receipt.coreClaimsExamined()
                && receipt.extensionClaimsSubmitted() == receipt.extensionClaimsExamined()
                && receipt.foundationBindingsSubmitted()
                == receipt.foundationBindingsExamined()
                && receipt.coreExtensionClaimsExamined() == entryCount
                && receipt.extensionClaimsSubmitted() == entryCount
                && receipt.limitsRootSha256().equals(limits.rootSha256())
                && receipt.coreClaimsSubmitted() <= limits.maxCoreClaimsExamined()
                && entryCount <= limits.maxExtensionClaimsExamined()
                && receipt.foundationBindingsSubmitted()
                <= limits.maxFoundationBindingsExamined()
                && receipt.foundationBindingsReferenced() <= limits.maxDistinctFoundations()
                && receipt.workUnits() <= limits.maxWorkUnits();
        if (!accepted) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_COVERAGE_INDEX_RECEIPT");
        }
    }

    BridgeSupportStructureWriteCoverageReceipt receipt() {
        return receipt;
    }

    BridgeSupportStructureWriteCoverageLimits limits() {
        return limits;
    }

    List<BridgeSupportStructureWriteCoverageIndexEntry> entries() {
        return entries;
    }

    String coverageProofRootSha256() {
        return coverageProofRootSha256;
    }

    String rootSha256() {
        return rootSha256;
    }

    /**
     * Gives value equality on x, y and z so the HashSet detects two entries on one cell.
     */
    private record Cell(int x, int y, int z) {
    }
}
