/*
 * Builds an immutable, address-ordered map of extension chunks from routed chunks, bound by
 * reference to one physical plan, probe demand and verified profile. The constructor checks, in
 * order: source identity, per-chunk size, duplicate addresses, claim ownership, and complete
 * per-profile claim counts. It then derives the claim and chunk index roots, checks the receipt
 * against all of these, and only then hashes the combined root. Any failure throws
 * IllegalArgumentException, so no partially built plan exists.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Submit-once chunk map of proposed column-exclusive extensions over the route execution plan. */
public final class BridgeSupportExtensionPlan {
    public static final int FORMAT_VERSION = 1;

    /** Permit boundary is implemented only by {@link BridgeSupportExtensionCompiler}. */
    sealed interface IssueProof permits BridgeSupportExtensionCompiler.ExtensionIssueProof {}

    private final PhysicalStructurePlan sourcePlan;
    private final PreparedBridgeSupportProbeDemand sourceDemand;
    private final VerifiedBridgeSupportProfile sourceProfile;
    private final BridgeSupportExtensionLimits limits;
    private final BridgeSupportExtensionReceipt receipt;
    private final NavigableMap<Address, BridgeSupportExtensionChunk> chunks;
    private final String claimIndexRootSha256, chunkIndexRootSha256, rootSha256;

    private BridgeSupportExtensionPlan(PhysicalStructurePlan plan, PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile, BridgeSupportExtensionLimits limits,
            BridgeSupportExtensionReceipt receipt, Collection<BridgeSupportExtensionChunk> routedChunks) {
        sourcePlan = Objects.requireNonNull(plan, "sourcePlan");
        sourceDemand = Objects.requireNonNull(demand, "sourceDemand");
        sourceProfile = Objects.requireNonNull(profile, "sourceProfile");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(routedChunks, "chunks");
        // The demand must have been issued for this plan, and the profile for this plan and
        // demand, so that all three sources belong together.
        if (!demand.issuedFor(plan) || !profile.issuedFor(plan, demand)) {
            throw new IllegalArgumentException("BRIDGE_SUPPORT_EXTENSION_SOURCE_IDENTITY_MISMATCH");
        }
        // This set uses identity, not equals, so a claim whose profile is an equal but separate
        // copy is rejected as detached.
        Set<BridgeSupportColumnProfile> ownedProfiles =
                Collections.newSetFromMap(new IdentityHashMap<>());
        ownedProfiles.addAll(profile.profiles());
        // This counts claims per profile object. Math::addExact throws ArithmeticException instead
        // of wrapping if a count overflows.
        Map<BridgeSupportColumnProfile, Integer> branchCounts = new IdentityHashMap<>();
        TreeMap<Address, BridgeSupportExtensionChunk> sorted = new TreeMap<>();
        ArrayList<BridgeSupportExtensionClaim> claims = new ArrayList<>();
        for (BridgeSupportExtensionChunk chunk : routedChunks) {
            Objects.requireNonNull(chunk, "chunk");
            if (chunk.claims().size() > limits.maxClaimsPerChunk()) {
                throw new IllegalArgumentException("BRIDGE_SUPPORT_EXTENSION_CHUNK_EXCEEDS_LIMIT");
            }
            // The key is dimension plus chunk, so two chunks at the same address are rejected even
            // when their claims differ.
            if (sorted.putIfAbsent(new Address(chunk.dimension(), chunk.chunk()), chunk) != null) {
                throw new IllegalArgumentException("DUPLICATE_BRIDGE_SUPPORT_EXTENSION_CHUNK");
            }
            for (BridgeSupportExtensionClaim claim : chunk.claims()) {
                if (!ownedProfiles.contains(claim.sourceProfile())) {
                    throw new IllegalArgumentException("DETACHED_BRIDGE_SUPPORT_EXTENSION_PROFILE");
                }
                branchCounts.merge(claim.sourceProfile(), 1, Math::addExact);
                claims.add(claim);
            }
        }
        for (BridgeSupportColumnProfile columnProfile : profile.profiles()) {
            // Every profile must receive exactly extensionCellCount claims. A profile with a count
            // of 0 needs none, and one with too few or too many claims is rejected.
            if (branchCounts.getOrDefault(columnProfile, 0) != columnProfile.extensionCellCount()) {
                throw new IllegalArgumentException("INCOMPLETE_BRIDGE_SUPPORT_EXTENSION_PROFILE");
            }
        }

        // chunks and both index roots must be assigned before validateReceipt runs, because it
        // reads chunks.size() and these fields.
        chunks = Collections.unmodifiableNavigableMap(sorted);
        claimIndexRootSha256 = claimIndexRoot(claims);
        chunkIndexRootSha256 = chunkIndexRoot(sorted.values(), claims.size());
        validateReceipt(claims.size());
        // The plan root chains the route revision and every source, limits and receipt root with
        // the two index roots, so a change to any input changes it.
        rootSha256 = new CanonicalSha256("dtc-road-network:bridge-support-extension-plan:v1")
                .put((long) FORMAT_VERSION).put(plan.routeRevision()).put(plan.rootSha256())
                .put(plan.receipt().receiptRootSha256()).put(demand.rootSha256())
                .put(demand.receipt().rootSha256()).put(profile.rootSha256())
                .put(profile.receipt().rootSha256()).put(profile.observationSetRootSha256())
                .put(limits.rootSha256()).put(receipt.rootSha256())
                .put(claimIndexRootSha256).put(chunkIndexRootSha256).finish();
    }

    /**
     * The proof is only checked for null; its presence, not its contents, gates construction.
     */
    static BridgeSupportExtensionPlan issue(IssueProof proof, PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand, VerifiedBridgeSupportProfile profile,
            BridgeSupportExtensionLimits limits, BridgeSupportExtensionReceipt receipt,
            Collection<BridgeSupportExtensionChunk> routedChunks) {
        Objects.requireNonNull(proof, "proof");
        return new BridgeSupportExtensionPlan(plan, demand, profile, limits, receipt, routedChunks);
    }

    /**
     * Claims are sorted by their natural order before hashing, so the root depends only on the set
     * of claims and not on the chunk or submission order. The size is hashed first, so an empty
     * list still yields a fixed, distinct root.
     */
    static String claimIndexRoot(Collection<BridgeSupportExtensionClaim> claims) {
        ArrayList<BridgeSupportExtensionClaim> ordered = new ArrayList<>(claims);
        ordered.sort(null);
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:bridge-support-extension-claim-index:v1")
                .put(ordered.size());
        ordered.forEach(claim -> sha.put(claim.rootSha256()));
        return sha.finish();
    }

    /**
     * Chunks are sorted by dimension and then chunk key, matching Address, so callers passing
     * unsorted collections get the same root. The claim count is hashed next to the chunk count.
     */
    static String chunkIndexRoot(Collection<BridgeSupportExtensionChunk> slices,
            int claimCount) {
        ArrayList<BridgeSupportExtensionChunk> ordered = new ArrayList<>(slices);
        ordered.sort((left, right) -> {
            int dimension = left.dimension().compareTo(right.dimension());
            return dimension != 0 ? dimension : left.chunk().compareTo(right.chunk());
        });
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:bridge-support-extension-chunk-index:v1")
                .put(ordered.size()).put(claimCount);
        ordered.forEach(slice -> sha.put(slice.rootSha256()));
        return sha.finish();
    }

    static String emptyClaimIndexRoot() {
        return claimIndexRoot(List.of());
    }

    static String emptyChunkIndexRoot() {
        return chunkIndexRoot(List.of(), 0);
    }

    /**
     * The lookup goes through the sorted map. It returns an empty Optional when no chunk exists at
     * that address.
     */
    public Optional<BridgeSupportExtensionChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    /**
     * This picks the chunk from x and z through ChunkKey.containing and lets that chunk resolve y.
     * The result is empty if either the chunk or the claim is absent.
     */
    public Optional<BridgeSupportExtensionClaim> claimAt(
            String dimension, int x, int y, int z) {
        return slice(dimension, ChunkKey.containing(x, z))
                .flatMap(slice -> slice.claimAt(x, y, z));
    }

    public List<BridgeSupportExtensionChunk> slices() { return List.copyOf(chunks.values()); }
    /**
     * This reads the receipt, which validateReceipt has already required to equal the number of
     * emitted claims.
     */
    public int claimCount() { return receipt.extensionClaimsPrepared(); }
    public int chunkCount() { return chunks.size(); }
    public BridgeSupportExtensionLimits limits() { return limits; }
    public BridgeSupportExtensionReceipt receipt() { return receipt; }
    public String physicalPlanRootSha256() { return sourcePlan.rootSha256(); }
    public String probeDemandRootSha256() { return sourceDemand.rootSha256(); }
    public String supportProfileRootSha256() { return sourceProfile.rootSha256(); }
    public String observationSetRootSha256() { return sourceProfile.observationSetRootSha256(); }
    public String claimIndexRootSha256() { return claimIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Sources are compared by reference, so equal but distinct source objects do not count as the
     * issuing ones.
     */
    public boolean issuedFor(PhysicalStructurePlan plan,
            PreparedBridgeSupportProbeDemand demand,
            VerifiedBridgeSupportProfile profile) {
        return this.sourcePlan == plan && this.sourceDemand == demand
                && this.sourceProfile == profile;
    }
    /** App-owned hashes never become parser/source authentication on this path. */
    public boolean sourceAuthenticated() { return false; }
    /**
     * These answers are constant false whatever the plan holds; issuing a plan grants none of
     * these actions.
     */
    public boolean safetyVerified() { return false; }
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean chunkWritesAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Every counter must agree with the sources or with what the constructor emitted. The only
     * exception is sourceClaimsExamined, which may be below the plan's totalWrites. workUnits must
     * equal the recomputed cost exactly and stay within maxWorkUnits, and every source size must
     * fit its cap.
     */
    private void validateReceipt(int emittedClaims) {
        long requiredWork = requiredWork(sourceProfile.profileCount(),
                receipt.sourceChunksExamined(), receipt.sourceClaimsExamined(),
                emittedClaims, chunks.size());
        boolean valid = receipt.outcome() == BridgeSupportExtensionFailure.NONE
                && receipt.routeRevision() == sourcePlan.routeRevision()
                && receipt.planChunksSubmitted() == sourcePlan.chunkCount()
                && receipt.planClaimsSubmitted() == sourcePlan.totalWrites()
                && receipt.demandColumnsSubmitted() == sourceDemand.columnCount()
                && receipt.demandCellsSubmitted() == sourceDemand.cellCount()
                && receipt.profilesSubmitted() == sourceProfile.profileCount()
                && receipt.profilesExamined() == sourceProfile.profileCount()
                && receipt.sourceChunksExamined() == sourceProfile.chunkCount()
                && receipt.sourceClaimsExamined() <= sourcePlan.totalWrites()
                && receipt.foundationsMatched() == sourceProfile.profileCount()
                && receipt.bearingsChecked() == sourceProfile.profileCount()
                && receipt.extensionClaimsPrepared() == emittedClaims
                && receipt.outputChunksCompiled() == chunks.size()
                && receipt.workUnits() == requiredWork
                && receipt.workUnits() <= limits.maxWorkUnits()
                && sourcePlan.chunkCount() <= limits.maxPlanChunks()
                && sourcePlan.totalWrites() <= limits.maxPlanClaims()
                && sourceDemand.cellCount() <= limits.maxDemandCells()
                && sourceProfile.profileCount() <= limits.maxProfiles()
                && emittedClaims <= limits.maxExtensionClaims()
                && chunks.size() <= limits.maxOutputChunks()
                && receipt.physicalPlanRootSha256().equals(sourcePlan.rootSha256())
                && receipt.probeDemandRootSha256().equals(sourceDemand.rootSha256())
                && receipt.supportProfileRootSha256().equals(sourceProfile.rootSha256())
                && receipt.observationSetRootSha256().equals(sourceProfile.observationSetRootSha256())
                && receipt.limitsRootSha256().equals(limits.rootSha256())
                && receipt.claimIndexRootSha256().equals(claimIndexRootSha256)
                && receipt.chunkIndexRootSha256().equals(chunkIndexRootSha256);
        if (!valid) throw new IllegalArgumentException("INCOMPLETE_BRIDGE_SUPPORT_EXTENSION_RECEIPT");
    }

    /**
     * The cost charges two units per profile and per emitted claim, plus one per source chunk,
     * source claim and output chunk. Example: with 3 profiles, 2 source chunks, 10 source claims,
     * 5 emitted claims and 2 output chunks, the cost is 6 + 2 + 10 + 10 + 2 = 30. The 2L factor
     * lifts the sum to long arithmetic, and each exact operation throws on overflow.
     */
    static long requiredWork(int profiles, int sourceChunks, int sourceClaims,
            int emittedClaims, int outputChunks) {
        return Math.addExact(Math.addExact(Math.multiplyExact(2L, profiles), sourceChunks),
                Math.addExact(sourceClaims,
                        Math.addExact(Math.multiplyExact(2L, emittedClaims), outputChunks)));
    }

    /**
     * As the TreeMap key, this orders chunks by dimension string and then by ChunkKey, which gives
     * slices() its order.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override public int compareTo(Address other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension : chunk.compareTo(other.chunk);
        }
    }
}
