/*
 * Checks a bridge-support write-coverage receipt against its bindings and, if every cross-check
 * holds, freezes them into an immutable slice with a SHA-256 root. The constructor sorts a copy of
 * the bindings and tests each one against the receipt: dimension, destination chunk and shared
 * plan roots must match, and no claim or cell may repeat. It then tests the receipt's counts,
 * limits and binding root against what that loop derived, with bindingRoot supplying the expected
 * binding digest. Instances come only through issue, which needs a proof token of the sealed
 * IssueProof type, and every capability accessor returns a constant that is also folded into the
 * root.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class VerifiedBridgeSupportStructureSlice {
    public static final int FORMAT_VERSION = 1;

    /**
     * Every accessor for plan roots, chunk and counts reads from this receipt, which the
     * constructor has already matched against the bindings.
     */
    private final BridgeSupportStructureWriteCoverageReceipt receipt;
    private final BridgeSupportStructureWriteCoverageLimits limits;
    private final List<BridgeSupportStructureWriteCoverageBinding> bindings;
    private final String rootSha256;

    /**
     * Sealed so that the compiler's CoverageIssueProof is the only permitted implementation, and
     * issue takes one as its capability argument.
     */
    sealed interface IssueProof
            permits BridgeSupportStructureWriteCoverageCompiler.CoverageIssueProof {
    }

    private VerifiedBridgeSupportStructureSlice(
            BridgeSupportStructureWriteCoverageReceipt receipt,
            List<BridgeSupportStructureWriteCoverageBinding> bindings,
            BridgeSupportStructureWriteCoverageLimits limits) {
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(bindings, "bindings");
        this.limits = Objects.requireNonNull(limits, "limits");
        // The 262,144 cap is checked before copying and matches the cap in bindingRoot, so any
        // list accepted here can also be hashed there.
        if (bindings.size() > 262_144)
            throw new IllegalArgumentException("bridge-support coverage proof limit");
        ArrayList<BridgeSupportStructureWriteCoverageBinding> values =
                new ArrayList<>(bindings);
        // Null elements fail fast on the copy, so the caller's list is left as it is. The
        // natural-order sort that follows means the stored and hashed order never depends on the
        // caller's order.
        values.replaceAll(binding -> Objects.requireNonNull(binding, "binding"));
        values.sort(null);

        Set<String> claimRoots = new HashSet<>();
        Set<String> coreClaimRoots = new HashSet<>();
        Set<String> foundationClaimRoots = new HashSet<>();
        Set<String> sourcePartKeys = new HashSet<>();
        Set<Cell> cells = new HashSet<>();
        // The chunk is found by floor division, so negatives round down: x = -1 gives chunk -1 and
        // x = 31 gives chunk 1. The extension claim root, the core claim root and the (x, y, z)
        // cell may each appear only once, and the plan, profile and observation roots must equal
        // the receipt's.
        for (BridgeSupportStructureWriteCoverageBinding binding : values) {
            if (!binding.dimension().equals(receipt.dimension())
                    || Math.floorDiv(binding.x(), 16) != receipt.destinationChunk().x()
                    || Math.floorDiv(binding.z(), 16) != receipt.destinationChunk().z()
                    || !claimRoots.add(binding.extensionClaimRootSha256())
                    || !coreClaimRoots.add(binding.coreExtensionClaimRootSha256())
                    || !cells.add(new Cell(binding.x(), binding.y(), binding.z()))
                    || !binding.extensionPlanRootSha256()
                            .equals(receipt.extensionPlanRootSha256())
                    || !binding.supportProfileRootSha256()
                            .equals(receipt.supportProfileRootSha256())
                    || !binding.observationSetRootSha256()
                            .equals(receipt.observationSetRootSha256())) {
                throw new IllegalArgumentException("invalid bridge-support coverage binding set");
            }
            // Foundation claims and source parts may repeat across bindings; only their distinct
            // counts are compared with the receipt.
            foundationClaimRoots.add(binding.foundationPhysicalClaimRootSha256());
            // Joining manifest root and part root means the same part root under two manifests
            // counts as two source parts.
            sourcePartKeys.add(binding.manifestRootSha256() + ":" + binding.sourcePartRootSha256());
        }
        // Computed from the already sorted list, so the sort inside bindingRoot leaves the order
        // unchanged.
        String expectedBindingRoot = bindingRoot(receipt.dimension(), receipt.destinationChunk(), values);
        // The receipt must report success and counts equal to what the loop derived, the same
        // limits root, each submitted count at or below its limit, and the binding root just
        // computed. foundationBindingsReferenced must both equal the distinct set size and fit
        // maxDistinctFoundations, and an empty binding list passes only when emptyProof is true.
        if (receipt.outcome() != BridgeSupportStructureWriteCoverageFailure.NONE
                || receipt.bindingsIssued() != values.size()
                || receipt.extensionClaimsMatched() != values.size()
                || receipt.foundationBindingsReferenced() != foundationClaimRoots.size()
                || receipt.sourcePartsReferenced() != sourcePartKeys.size()
                || receipt.emptyProof() != values.isEmpty()
                || !receipt.limitsRootSha256().equals(limits.rootSha256())
                || receipt.coreClaimsSubmitted() > limits.maxCoreClaimsExamined()
                || receipt.extensionClaimsSubmitted()
                        > limits.maxExtensionClaimsExamined()
                || receipt.foundationBindingsSubmitted()
                        > limits.maxFoundationBindingsExamined()
                || receipt.foundationBindingsReferenced()
                        > limits.maxDistinctFoundations()
                || receipt.workUnits() > limits.maxWorkUnits()
                || !receipt.bindingRootSha256().equals(expectedBindingRoot)) {
            throw new IllegalArgumentException("incomplete bridge-support coverage receipt");
        }
        this.bindings = List.copyOf(values);
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:verified-bridge-support-structure-slice:v1")
                .put((long) FORMAT_VERSION)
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
                .put(this.bindings.size());
        // The binding count is hashed before the binding roots.
        this.bindings.forEach(binding -> sha.put(binding.rootSha256()));
        // capability flags, in the order of the accessors below
        this.rootSha256 = sha.put(receipt.limitsRootSha256())
                .put(receipt.receiptRootSha256())
                .put(true).put(false).put(false).put(false).put(false)
                .put(false).put(false).put(false).put(false).put(false)
                .finish();
    }

    /**
     * The sole factory; the proof is only null-checked here, and its sealed type limits where one
     * can come from.
     */
    static VerifiedBridgeSupportStructureSlice issue(
            IssueProof proof,
            BridgeSupportStructureWriteCoverageReceipt receipt,
            List<BridgeSupportStructureWriteCoverageBinding> bindings,
            BridgeSupportStructureWriteCoverageLimits limits) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedBridgeSupportStructureSlice(receipt, bindings, limits);
    }

    /**
     * Gives an order-independent digest because it hashes a sorted copy. For example, [b, a] and
     * [a, b] both hash the dimension, chunk x and z, the count 2, then a's root and b's root.
     */
    static String bindingRoot(String dimension, ChunkKey destinationChunk,
                              List<BridgeSupportStructureWriteCoverageBinding> bindings) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(destinationChunk, "destinationChunk");
        Objects.requireNonNull(bindings, "bindings");
        if (bindings.size() > 262_144)
            throw new IllegalArgumentException(
                    "bridge-support coverage binding-index limit");
        ArrayList<BridgeSupportStructureWriteCoverageBinding> values =
                new ArrayList<>(bindings);
        values.sort(null);
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:bridge-support-structure-write-coverage-binding-index:v1")
                .put(dimension)
                .put(destinationChunk.x())
                .put(destinationChunk.z())
                .put(values.size());
        values.forEach(binding -> sha.put(binding.rootSha256()));
        return sha.finish();
    }

    public String dimension() { return receipt.dimension(); }
    public ChunkKey destinationChunk() { return receipt.destinationChunk(); }
    public boolean empty() { return bindings.isEmpty(); }
    public int extensionClaimCount() { return bindings.size(); }
    /**
     * Equals the distinct foundation set size, as the constructor checked.
     */
    public int distinctFoundationCount() {
        return receipt.foundationBindingsReferenced();
    }
    public int sourcePartCount() {
        return receipt.sourcePartsReferenced();
    }
    public List<BridgeSupportStructureWriteCoverageBinding> bindings() {
        return bindings;
    }
    public String corePlanRootSha256() {
        return receipt.corePlanRootSha256();
    }
    public String coreChunkRootSha256() {
        return receipt.coreChunkRootSha256();
    }
    public String extensionPlanRootSha256() {
        return receipt.extensionPlanRootSha256();
    }
    public String physicalCoverageRootSha256() {
        return receipt.physicalCoverageRootSha256();
    }
    public String bindingRootSha256() {
        return receipt.bindingRootSha256();
    }
    public BridgeSupportStructureWriteCoverageReceipt receipt() { return receipt; }
    public BridgeSupportStructureWriteCoverageLimits limits() { return limits; }
    public String rootSha256() { return rootSha256; }

    /**
     * These constants are hashed positionally into rootSha256, so changing one here without the
     * matching flag in the constructor makes the root disagree with the accessors.
     */
    public boolean trustedCaptureRequired() { return true; }

    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean chunkWritesAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Key for the one-write-per-cell rule; record equality compares all three coordinates.
     */
    private record Cell(int x, int y, int z) {
    }
}
