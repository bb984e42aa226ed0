/*
 * Checks and freezes the chunk index of a physical structure plan, then derives the index's own
 * digest. The long constructor does all the work. It validates the version, the revision, the
 * roots, the counts and the ordering of entries and portal forefields. It cross-checks the
 * receipt, recomputes the chunk-index root and the plan root, and builds a sorted lookup map.
 * fromPlan is the usual entry point: it turns each plan slice into an index entry and passes
 * everything to that constructor. After construction the lists and map cannot be changed through
 * this object, and entry() answers lookups from the map built once at construction.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

final class PhysicalStructurePlanIndexData {
    /**
     * Lookup key for entryIndex, ordered first by dimension string and then by chunk; TreeMap
     * relies on this ordering rather than on record equality.
     */
    private record Address(String dimension,
                           ChunkKey chunk) implements Comparable<Address> {
        private Address {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(Address other) {
            // The dimension decides alone when it differs, so every chunk of dimension "a" sorts
            // before any chunk of dimension "b".
            final int d = dimension.compareTo(other.dimension);
            return d != 0 ? d : chunk.compareTo(other.chunk);
        }
    }

    private final int planFormatVersion;
    private final long routeRevision;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String geometryBindingRootSha256;
    private final String manifestSetRootSha256;
    private final String routeSurfaceRootSha256;
    private final String routeHeightProfileRootSha256;
    private final String geometryPolicyRootSha256;
    private final String limitsRootSha256;
    private final String chunkIndexRootSha256;
    private final String planRootSha256;
    private final PhysicalStructureReceipt receipt;
    private final int totalClaims;
    private final List<PhysicalStructurePlanChunkIndexEntry> entries;
    private final List<TunnelPortalForefield> portalForefields;
    /**
     * Built from the copied entries in the constructor; at most one entry may occupy each
     * dimension and chunk pair.
     */
    private final NavigableMap<Address, PhysicalStructurePlanChunkIndexEntry> entryIndex;
    /**
     * Digest over the header fields and every entry root, plus the forefield count and roots when
     * the format is 4.
     */
    private final String rootSha256;

    /**
     * Passes an empty forefield list, so this overload only succeeds for format 3; the forefield
     * check below rejects format 4 with no forefields.
     */
    PhysicalStructurePlanIndexData(
            int planFormatVersion,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            String chunkIndexRootSha256,
            String planRootSha256,
            PhysicalStructureReceipt receipt,
            int totalClaims,
            List<PhysicalStructurePlanChunkIndexEntry> entries) {
        this(planFormatVersion, routeRevision, graphRootSha256, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256, routeSurfaceRootSha256,
                routeHeightProfileRootSha256, geometryPolicyRootSha256, limitsRootSha256,
                chunkIndexRootSha256, planRootSha256, receipt, totalClaims, entries, List.of());
    }

    PhysicalStructurePlanIndexData(
            int planFormatVersion,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            String chunkIndexRootSha256,
            String planRootSha256,
            PhysicalStructureReceipt receipt,
            int totalClaims,
            List<PhysicalStructurePlanChunkIndexEntry> entries,
            List<TunnelPortalForefield> portalForefields) {
        // Only formats 3 and 4 are accepted, and the revision must be at least 1; both failures
        // share one message.
        if ((planFormatVersion != 3
                && planFormatVersion != 4)
                || routeRevision < 1L) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_PLAN_VERSION_MISMATCH");
        }
        this.planFormatVersion = planFormatVersion;
        this.routeRevision = routeRevision;
        // Each root must be a SHA-256 string; the label becomes the error code, for example
        // "geometry binding" gives INVALID_PHYSICAL_INDEX_GEOMETRY_BINDING_ROOT.
        this.graphRootSha256 = requireRoot(graphRootSha256, "graph");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineering");
        this.geometryBindingRootSha256 = requireRoot(geometryBindingRootSha256, "geometry binding");
        this.manifestSetRootSha256 = requireRoot(manifestSetRootSha256, "manifest set");
        this.routeSurfaceRootSha256 = requireRoot(routeSurfaceRootSha256, "route surface");
        this.routeHeightProfileRootSha256 = requireRoot(routeHeightProfileRootSha256, "height profile");
        this.geometryPolicyRootSha256 = requireRoot(geometryPolicyRootSha256, "geometry policy");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limits");
        this.chunkIndexRootSha256 = requireRoot(chunkIndexRootSha256, "chunk index");
        this.planRootSha256 = requireRoot(planRootSha256, "plan");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The cap of 67108864 equals the uniqueWrites cap in PhysicalStructureReceipt, which must
        // match this total further down.
        if (totalClaims < 0 || totalClaims > 67108864) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_TOTAL_CLAIM_LIMIT");
        }
        this.totalClaims = totalClaims;
        Objects.requireNonNull(entries, "entries");
        // The size is read once. The loop and the check after it compare against this value, so a
        // list whose size changes during the copy is rejected instead of half-copied.
        final int declaredCount = entries.size();
        if (declaredCount < 0 || declaredCount > 262144) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_CHUNK_COUNT_LIMIT");
        }
        final ArrayList<PhysicalStructurePlanChunkIndexEntry> copy =
                new ArrayList<>(declaredCount);
        PhysicalStructurePlanChunkIndexEntry previous = null;
        long claimTotal = 0L;
        final TreeSet<String> dimensions = new TreeSet<>();
        for (final PhysicalStructurePlanChunkIndexEntry rawEntry : entries) {
            // Fails as soon as iteration yields more elements than size() reported.
            if (copy.size() >= declaredCount) {
                throw new IllegalArgumentException("UNSTABLE_PHYSICAL_INDEX_ENTRIES");
            }
            final PhysicalStructurePlanChunkIndexEntry entry =
                    Objects.requireNonNull(rawEntry, "entry");
            // Entries must be strictly ascending under their own ordering. An equal neighbour
            // counts as a duplicate and a smaller one as out of order, and both are rejected.
            if (previous != null && previous.compareTo(entry) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_PHYSICAL_INDEX_ENTRY");
            }
            // addExact throws on long overflow. The cap is checked after every addition, so the
            // running total fails at the first entry that pushes it past 67108864.
            claimTotal = Math.addExact(claimTotal, entry.claimCount());
            if (claimTotal > 67108864L) {
                throw new IllegalArgumentException("PHYSICAL_INDEX_TOTAL_CLAIM_LIMIT");
            }
            copy.add(entry);
            // Distinct dimensions are collected only to enforce the 1024-dimension cap below.
            dimensions.add(entry.dimension());
            previous = entry;
        }
        // Covers lists that yielded fewer elements than declared, or whose size changed by the end
        // of the loop.
        if (copy.size() != declaredCount || entries.size() != declaredCount) {
            throw new IllegalArgumentException("UNSTABLE_PHYSICAL_INDEX_ENTRIES");
        }
        if (dimensions.size() > 1024) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_DIMENSION_COUNT_LIMIT");
        }
        this.entries = List.copyOf(copy);
        Objects.requireNonNull(portalForefields, "forefields");
        // At most 32768 forefields, and the list must be empty exactly when the format is 3:
        // format 3 with forefields fails, and so does format 4 with none.
        if (portalForefields.size()
                > 32768L
                || portalForefields.isEmpty() != (planFormatVersion
                        == 3)) {
            throw new IllegalArgumentException(
                    "PHYSICAL_INDEX_FOREFIELD_COUNT_MISMATCH");
        }
        final ArrayList<TunnelPortalForefield> forefields = new ArrayList<>();
        String lastForefieldRoot = null;
        for (final TunnelPortalForefield forefield : portalForefields) {
            Objects.requireNonNull(forefield, "forefield");
            // The sort key joins the dimension, the manifest root and the station padded to ten
            // digits, so string order matches numeric order for non-negative stations; station 42
            // becomes "0000000042" and sorts before 100 as "0000000100".
            final String chronologicalRoot = forefield.portal().dimension() + ":"
                    + forefield.manifestRootSha256()
                    + ":" + String.format(Locale.ROOT, "%010d",
                    forefield.portalStation());
            // Keys must strictly increase, so two forefields with the same key are rejected. Each
            // forefield must also carry this plan's revision and route surface root.
            if ((lastForefieldRoot != null
                    && lastForefieldRoot.compareTo(chronologicalRoot) >= 0)
                    || forefield.routeRevision() != routeRevision
                    || !forefield.routeSurfaceRootSha256().equals(routeSurfaceRootSha256)) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_PHYSICAL_FOREFIELDS");
            }
            forefields.add(forefield);
            lastForefieldRoot = chronologicalRoot;
        }
        this.portalForefields = List.copyOf(forefields);
        final TreeMap<Address, PhysicalStructurePlanChunkIndexEntry> index =
                new TreeMap<>();
        // The entry ordering checked above may still let two entries share a dimension and chunk;
        // putIfAbsent catches that case with the same error code.
        for (final PhysicalStructurePlanChunkIndexEntry entry : this.entries) {
            if (index.putIfAbsent(
                    new Address(entry.dimension(), entry.chunk()), entry) != null) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_PHYSICAL_INDEX_ENTRY");
            }
        }
        this.entryIndex = Collections.unmodifiableNavigableMap(index);
        // claimTotal must equal both totalClaims and the receipt's uniqueWrites. chunksCompiled
        // must equal the entry count. The outcome must be NONE, and the six roots the receipt
        // carries must match the plan's.
        if (claimTotal != totalClaims
                || receipt.outcome() != PhysicalStructureFailure.NONE
                || receipt.routeRevision() != routeRevision
                || receipt.uniqueWrites() != totalClaims
                || receipt.chunksCompiled() != this.entries.size()
                || !receipt.engineeringRootSha256().equals(engineeringRootSha256)
                || !receipt.geometryBindingRootSha256().equals(geometryBindingRootSha256)
                || !receipt.manifestSetRootSha256().equals(manifestSetRootSha256)
                || !receipt.routeSurfaceRootSha256().equals(routeSurfaceRootSha256)
                || !receipt.geometryPolicyRootSha256().equals(geometryPolicyRootSha256)
                || !receipt.limitsRootSha256().equals(limitsRootSha256)) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_RECEIPT_MISMATCH");
        }
        // The supplied chunk-index root must equal the one recomputed from the copied entries.
        if (!PhysicalStructurePlanChunkIndexEntry.chunkIndexRoot(this.entries)
                .equals(chunkIndexRootSha256)) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_CHUNK_ROOT_MISMATCH");
        }
        // Recomputes the plan root from every header field, the receipt and the forefield root;
        // any mismatch with planRootSha256 rejects the index.
        if (!PhysicalStructurePlan.calculateRoot(routeRevision,
                graphRootSha256, engineeringRootSha256, geometryBindingRootSha256,
                manifestSetRootSha256,
                routeSurfaceRootSha256, routeHeightProfileRootSha256,
                geometryPolicyRootSha256, limitsRootSha256, receipt,
                this.entries.size(), totalClaims, chunkIndexRootSha256,
                planFormatVersion,
                PhysicalStructurePlan.forefieldRoot(this.portalForefields))
                .equals(planRootSha256)) {
            throw new IllegalArgumentException("PHYSICAL_INDEX_PLAN_ROOT_MISMATCH");
        }
        // The domain tag depends on the format (v1 for 3, v2 for 4). The order of the put calls
        // defines the digest, so reordering them changes every index root.
        final var digest = new CanonicalSha256(planFormatVersion
                == 3
                ? "dtc-road-network:physical-structure-plan-index:v1"
                : "dtc-road-network:physical-structure-plan-index:v2")
                .put(1L)
                .put(planFormatVersion)
                .put(routeRevision)
                .put(graphRootSha256)
                .put(engineeringRootSha256)
                .put(geometryBindingRootSha256)
                .put(manifestSetRootSha256)
                .put(routeSurfaceRootSha256)
                .put(routeHeightProfileRootSha256)
                .put(geometryPolicyRootSha256)
                .put(limitsRootSha256)
                .put(receipt.receiptRootSha256())
                .put(totalClaims)
                .put(this.entries.size())
                .put(chunkIndexRootSha256)
                .put(planRootSha256);
        // Entry roots are added in list order, which the constructor has already required to be
        // strictly ascending.
        this.entries.forEach(entry -> digest.put(entry.rootSha256()));
        // Format 3 digests end after the entry roots; format 4 adds the forefield count and then
        // each forefield root in their checked order.
        if (planFormatVersion
                == 4) {
            digest.put(this.portalForefields.size());
            this.portalForefields.forEach(forefield ->
                    digest.put(forefield.rootSha256()));
        }
        this.rootSha256 = digest.finish();
    }

    /**
     * Builds entries in slice order and uses the plan's totalWrites as the claim total. The
     * constructor then rejects the result if the slices are out of order or the totals disagree.
     */
    static PhysicalStructurePlanIndexData fromPlan(PhysicalStructurePlan plan) {
        Objects.requireNonNull(plan, "plan");
        final List<PhysicalStructurePlanChunkIndexEntry> entries = plan.slices()
                .stream()
                .map(PhysicalStructurePlanChunkIndexEntry::fromChunk)
                .toList();
        return new PhysicalStructurePlanIndexData(
                plan.formatVersion(), plan.routeRevision(),
                plan.graphRootSha256(), plan.engineeringRootSha256(),
                plan.geometryBindingRootSha256(),
                plan.manifestSetRootSha256(),
                plan.routeSurfaceRootSha256(),
                plan.routeHeightProfileRootSha256(),
                plan.geometryPolicyRootSha256(), plan.limitsRootSha256(),
                plan.chunkIndexRootSha256(), plan.rootSha256(),
                plan.receipt(), plan.totalWrites(), entries,
                plan.portalForefields());
    }

    int planFormatVersion() { return planFormatVersion; }
    long routeRevision() { return routeRevision; }
    String graphRootSha256() { return graphRootSha256; }
    String engineeringRootSha256() { return engineeringRootSha256; }
    String geometryBindingRootSha256() { return geometryBindingRootSha256; }
    String manifestSetRootSha256() { return manifestSetRootSha256; }
    String routeSurfaceRootSha256() { return routeSurfaceRootSha256; }
    String routeHeightProfileRootSha256() { return routeHeightProfileRootSha256; }
    String geometryPolicyRootSha256() { return geometryPolicyRootSha256; }
    String limitsRootSha256() { return limitsRootSha256; }
    String chunkIndexRootSha256() { return chunkIndexRootSha256; }
    String planRootSha256() { return planRootSha256; }
    PhysicalStructureReceipt receipt() { return receipt; }
    int totalClaims() { return totalClaims; }
    List<PhysicalStructurePlanChunkIndexEntry> entries() { return entries; }
    List<TunnelPortalForefield> portalForefields() { return portalForefields; }

    /**
     * Tree lookup by dimension and chunk; returns an empty Optional when no entry has that
     * address.
     */
    Optional<PhysicalStructurePlanChunkIndexEntry> entry(
            String dimension,
            ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(entryIndex.get(new Address(dimension, chunk)));
    }

    String rootSha256() { return rootSha256; }

    /**
     * Returns the value unchanged when it is a SHA-256 string; otherwise throws a code built from
     * the upper-cased label with spaces turned into underscores.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_PHYSICAL_INDEX_"
                            + name.toUpperCase(Locale.ROOT).replace(' ', '_')
                            + "_ROOT");
        }
        return value;
    }

}
