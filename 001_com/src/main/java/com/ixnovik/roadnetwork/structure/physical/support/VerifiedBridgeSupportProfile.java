/*
 * Holds an immutable, canonically ordered set of per-column support profiles that answer one
 * PreparedBridgeSupportProbeDemand for one physical plan. The constructor requires the demand to
 * have been issued for that exact plan instance, and the receipt to match the demand's counts, the
 * plan, demand and limits roots. It then sorts the profiles, rejects duplicates and indexes them
 * by block column and by chunk. It hashes both indexes and checks them and the counts against the
 * receipt, requiring as many profiles as the demand has columns, before deriving a root hash.
 * Instances come only from issue, which takes a proof token the verifier supplies.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class VerifiedBridgeSupportProfile {
    public static final int FORMAT_VERSION = 1;

    private final PhysicalStructurePlan sourcePlan;
    private final PreparedBridgeSupportProbeDemand sourceDemand;
    private final BridgeSupportVerificationLimits limits;
    private final BridgeSupportProfileReceipt receipt;
    private final List<BridgeSupportColumnProfile> profiles;
    private final NavigableMap<ColumnAddress, List<BridgeSupportColumnProfile>> columnIndex;
    private final NavigableMap<ChunkAddress, BridgeSupportProfileChunk> chunkIndex;
    private final String profileIndexRootSha256;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    private VerifiedBridgeSupportProfile(
            PhysicalStructurePlan sourcePlan,
            PreparedBridgeSupportProbeDemand sourceDemand,
            BridgeSupportVerificationLimits limits,
            BridgeSupportProfileReceipt receipt,
            Collection<BridgeSupportColumnProfile> submitted
    ) {
        this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
        this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(submitted, "profiles");
        // The plan and the demand are checked by identity. The receipt's demanded columns, cells
        // and chunks must equal the demand's own counts, and its submitted and examined
        // observation counts must both equal the demand's cell count. Any mismatch throws before a
        // profile is read.
        if (!sourceDemand.issuedFor(sourcePlan)
                || receipt.outcome() != BridgeSupportFailure.NONE
                || receipt.routeRevision() != sourcePlan.routeRevision()
                || receipt.demandedColumns() != sourceDemand.columnCount()
                || receipt.demandedCells() != sourceDemand.cellCount()
                || receipt.demandedChunks() != sourceDemand.chunkCount()
                || receipt.observationsSubmitted() != sourceDemand.cellCount()
                || receipt.observationsExamined() != sourceDemand.cellCount()
                || !receipt.physicalPlanRootSha256()
                .equals(sourcePlan.rootSha256())
                || !receipt.probeDemandRootSha256()
                .equals(sourceDemand.rootSha256())
                || !receipt.verificationLimitsRootSha256()
                .equals(limits.rootSha256())) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_BRIDGE_SUPPORT_PROFILE_RECEIPT");
        }

        // Natural-order sorting makes the indexes and hashes independent of the order in which
        // profiles were submitted.
        ArrayList<BridgeSupportColumnProfile> canonical =
                new ArrayList<>(submitted);
        canonical.sort(null);
        TreeMap<ColumnAddress, List<BridgeSupportColumnProfile>> byColumn =
                new TreeMap<>();
        TreeMap<ChunkAddress, List<BridgeSupportColumnProfile>> byChunk =
                new TreeMap<>();
        BridgeSupportColumnProfile previous = null;
        for (BridgeSupportColumnProfile profile : canonical) {
            Objects.requireNonNull(profile, "profile");
            // Equal profiles end up adjacent after sorting, so a predecessor comparison of 0 or
            // more catches every duplicate.
            if (previous != null && previous.compareTo(profile) >= 0) {
                throw new IllegalArgumentException(
                        "DUPLICATE_BRIDGE_SUPPORT_PROFILE");
            }
            byColumn.computeIfAbsent(new ColumnAddress(
                            profile.dimension(), profile.x(), profile.z()),
                    ignored -> new ArrayList<>()).add(profile);
            // The chunk key comes from the profile's source column rather than being derived from
            // x and z, so each profile lands in the same chunk as the demand column it answers.
            byChunk.computeIfAbsent(
                            new ChunkAddress(profile.dimension(),
                                    profile.sourceColumn().chunk()),
                            ignored -> new ArrayList<>())
                    .add(profile);
            previous = profile;
        }

        // Rebuilt only to replace each mutable list with an unmodifiable copy; the key order is
        // unchanged.
        TreeMap<ColumnAddress, List<BridgeSupportColumnProfile>> sortedColumns =
                new TreeMap<>();
        byColumn.forEach((key, value) ->
                sortedColumns.put(key, List.copyOf(value)));
        TreeMap<ChunkAddress, BridgeSupportProfileChunk> sortedChunks =
                new TreeMap<>();
        byChunk.forEach((key, value) -> sortedChunks.put(key,
                new BridgeSupportProfileChunk(
                        key.dimension(), key.chunk(), value)));
        this.profiles = List.copyOf(canonical);
        this.columnIndex = Collections.unmodifiableNavigableMap(sortedColumns);
        this.chunkIndex = Collections.unmodifiableNavigableMap(sortedChunks);
        this.profileIndexRootSha256 = profileIndexRoot(profiles);
        this.chunkIndexRootSha256 = chunkIndexRoot(chunkIndex.values());
        // Beyond matching the receipt, the profile count must equal the demand's column count. For
        // example, a demand with 5 columns and 4 profiles throws even if the receipt also says 4.
        if (receipt.profilesPrepared() != profiles.size()
                || receipt.chunksPrepared() != chunkIndex.size()
                || profiles.size() != sourceDemand.columnCount()
                || !receipt.profileIndexRootSha256()
                .equals(profileIndexRootSha256)
                || !receipt.chunkIndexRootSha256()
                .equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_PROFILE_INDEX_MISMATCH");
        }
        // The route revision is not hashed here directly; it is covered because the demand's root
        // includes it.
        this.rootSha256 = new CanonicalSha256(
                "dtc-road-network:verified-bridge-support-profile:v1")
                .put((long) FORMAT_VERSION)
                .put(sourcePlan.rootSha256())
                .put(sourceDemand.rootSha256())
                .put(limits.rootSha256())
                .put(receipt.rootSha256())
                .put(profileIndexRootSha256)
                .put(chunkIndexRootSha256)
                .finish();
    }

    /**
     * A null proof throws before construction, so only holders of a proof instance can build a
     * profile.
     */
    static VerifiedBridgeSupportProfile issue(
            IssueProof proof,
            PhysicalStructurePlan sourcePlan,
            PreparedBridgeSupportProbeDemand sourceDemand,
            BridgeSupportVerificationLimits limits,
            BridgeSupportProfileReceipt receipt,
            Collection<BridgeSupportColumnProfile> profiles
    ) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedBridgeSupportProfile(
                sourcePlan, sourceDemand, limits, receipt, profiles);
    }

    /**
     * Unlike the demand's column index root, this one hashes no cell total, only the count and
     * then each profile root in sorted order.
     */
    static String profileIndexRoot(
            Collection<BridgeSupportColumnProfile> profiles) {
        ArrayList<BridgeSupportColumnProfile> canonical =
                new ArrayList<>(profiles);
        canonical.sort(null);
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:bridge-support-profile-index:v1")
                .put(canonical.size());
        canonical.forEach(profile -> hash.put(profile.rootSha256()));
        return hash.finish();
    }

    static String chunkIndexRoot(
            Collection<BridgeSupportProfileChunk> slices) {
        ArrayList<BridgeSupportProfileChunk> canonical =
                new ArrayList<>(slices);
        // Orders slices by dimension and then chunk, matching the chunk index's key order.
        canonical.sort((left, right) -> {
            int dimension = left.dimension().compareTo(right.dimension());
            return dimension != 0
                    ? dimension
                    : left.chunk().compareTo(right.chunk());
        });
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:bridge-support-profile-chunk-index:v1")
                .put(canonical.size());
        canonical.forEach(slice -> hash.put(slice.rootSha256()));
        return hash.finish();
    }

    /**
     * The hash of a zero count under the observation-set label; it is not derived from the index
     * root methods.
     */
    static String emptyObservationSetRoot() {
        return new CanonicalSha256(
                "dtc-road-network:bridge-support-observation-set:v1")
                .put(0L)
                .finish();
    }

    /**
     * These match what the constructor computes for an empty profile set.
     */
    static String emptyProfileIndexRoot() { return profileIndexRoot(List.of()); }
    static String emptyChunkIndexRoot() { return chunkIndexRoot(List.of()); }

    /**
     * Returns an empty list for an unknown column; there is no height lookup here, unlike the
     * demand's columnAt.
     */
    public List<BridgeSupportColumnProfile> profilesAt(
            String dimension, int x, int z) {
        Objects.requireNonNull(dimension, "dimension");
        return columnIndex.getOrDefault(
                new ColumnAddress(dimension, x, z), List.of());
    }

    public Optional<BridgeSupportProfileChunk> slice(
            String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunkIndex.get(
                new ChunkAddress(dimension, chunk)));
    }

    public List<BridgeSupportColumnProfile> profiles() { return profiles; }
    /**
     * Copies the chunk values on every call.
     */
    public List<BridgeSupportProfileChunk> slices() {
        return List.copyOf(chunkIndex.values());
    }
    public int profileCount() { return profiles.size(); }
    public int chunkCount() { return chunkIndex.size(); }
    public BridgeSupportProfileReceipt receipt() { return receipt; }
    /**
     * Taken from the receipt as is; the constructor does not recompute it.
     */
    public String observationSetRootSha256() {
        return receipt.observationSetRootSha256();
    }
    public String profileIndexRootSha256() { return profileIndexRootSha256; }
    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Both references must be the very instances passed at construction; equal but distinct
     * objects give false.
     */
    public boolean issuedFor(
            PhysicalStructurePlan sourcePlan,
            PreparedBridgeSupportProbeDemand sourceDemand) {
        return this.sourcePlan == sourcePlan
                && this.sourceDemand == sourceDemand;
    }

    /**
     * Canonical containers validated by the issuing constructor, not verified
     * world source authority.
     */
    public boolean sourceAuthenticated() { return false; }
    /**
     * These flags are constant false; a profile enables no safety claim, chunk loading,
     * persistence or writes.
     */
    public boolean safetyVerified() { return false; }
    public boolean mayLoadChunks() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean chunkWritesAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Orders by dimension string, then x, then z.
     */
    private record ColumnAddress(String dimension, int x, int z)
            implements Comparable<ColumnAddress> {
        @Override public int compareTo(ColumnAddress o) {
            int c = dimension.compareTo(o.dimension);
            if (c == 0) c = Integer.compare(x, o.x);
            if (c == 0) c = Integer.compare(z, o.z);
            return c;
        }
    }

    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        @Override public int compareTo(ChunkAddress o) {
            int c = dimension.compareTo(o.dimension);
            return c != 0 ? c : chunk.compareTo(o.chunk);
        }
    }

    /**
     * Only the verifier's proof type can implement this, which limits who can call issue.
     */
    sealed interface IssueProof
            permits BridgeSupportProfileVerifier.ProfileIssueProof {}
}
