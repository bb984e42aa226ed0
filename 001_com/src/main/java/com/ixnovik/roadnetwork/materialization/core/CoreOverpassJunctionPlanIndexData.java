/*
 * Builds an immutable, validated index of the per-chunk entries of a core overpass junction plan.
 * The constructor checks the format version, the plan root format and the declared cell split. It
 * then walks the entries once, requiring strictly ascending order and summing their counts, and
 * those sums must match both the declared totals and the receipt. It recomputes the chunk index
 * root and the plan root through CoreOverpassJunctionPlan and rejects any mismatch. Finally it
 * folds the receipt roots, totals and every entry root into one domain-separated digest. fromPlan
 * feeds a plan's receipt and slices into the constructor, and entry looks up a single entry by
 * dimension and chunk.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Validated index over the chunk entries of a core overpass junction plan, cross-checked against the
 * plan's receipt and sealed with a canonical SHA-256 root.
 */
final class CoreOverpassJunctionPlanIndexData {
    /**
     * Passed to CanonicalSha256 as its domain, so this digest differs from digests built over the
     * same fields under another domain string.
     */
    private static final String DOMAIN =
            "dtc-road-network:core-overpass-junction-plan-index:v1";
    private static final int PLAN_FORMAT_VERSION = 1;
    private static final long MAGIC = 1L;
    /**
     * Upper bound for the declared totalCells and for the running sum of entry cell counts.
     */
    private static final int MAX_TOTAL_CELLS = 1048576;
    private static final int MAX_CHUNK_COUNT = 262144;
    private static final int MAX_DIMENSION_COUNT = 1024;

    /**
     * Lookup key that orders by dimension name, then by chunk, and backs the navigable entry map.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        private Address {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override public int compareTo(Address other) {
            int d = dimension.compareTo(other.dimension);
            return d != 0 ? d : chunk.compareTo(other.chunk);
        }
    }

    private final int planFormatVersion;
    private final CoreOverpassJunctionReceipt receipt;
    private final String planRootSha256;
    private final int totalCells;
    private final int coreBackedRegular;
    private final int coreBackedUnderdeck;
    private final int writeFreeHeadroom;
    private final List<CoreOverpassJunctionPlanChunkIndexEntry> entries;
    private final NavigableMap<Address, CoreOverpassJunctionPlanChunkIndexEntry> entryIndex;
    private final String rootSha256;

    CoreOverpassJunctionPlanIndexData(int planFormatVersion,
                                      CoreOverpassJunctionReceipt receipt,
                                      String planRootSha256, int totalCells,
                                      int coreBackedRegular, int coreBackedUnderdeck,
                                      int writeFreeHeadroom,
                                      List<CoreOverpassJunctionPlanChunkIndexEntry> entries) {
        if (planFormatVersion != PLAN_FORMAT_VERSION) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_PLAN_VERSION_MISMATCH");
        }
        this.planFormatVersion = planFormatVersion;
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        if (!CanonicalSha256.isSha256(planRootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_CORE_OVERPASS_INDEX_PLAN_ROOT");
        }
        this.planRootSha256 = planRootSha256;
        // The three parts are added as long so they cannot wrap around; in int, 2147483647 +
        // 2147483647 + 2 would wrap to 0 and match totalCells 0. With regular 2, underdeck 3 and
        // headroom 5, totalCells must be exactly 10.
        if (totalCells < 0 || totalCells > MAX_TOTAL_CELLS ||
                coreBackedRegular < 0 || coreBackedUnderdeck < 0 ||
                writeFreeHeadroom < 0 ||
                (long) coreBackedRegular + coreBackedUnderdeck + writeFreeHeadroom
                        != totalCells) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_TOTAL_CELL_MISMATCH");
        }
        this.totalCells = totalCells;
        this.coreBackedRegular = coreBackedRegular;
        this.coreBackedUnderdeck = coreBackedUnderdeck;
        this.writeFreeHeadroom = writeFreeHeadroom;

        Objects.requireNonNull(entries, "entries");
        int count = entries.size();
        if (count > MAX_CHUNK_COUNT) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_CHUNK_COUNT_LIMIT");
        }
        ArrayList<CoreOverpassJunctionPlanChunkIndexEntry> copy =
                new ArrayList<>(count);
        CoreOverpassJunctionPlanChunkIndexEntry previous = null;
        TreeSet<String> dimensions = new TreeSet<>();
        long cellSum = 0L;
        long regularSum = 0L;
        long underdeckSum = 0L;
        long headroomSum = 0L;
        for (CoreOverpassJunctionPlanChunkIndexEntry rawEntry : entries) {
            // Stops a list that yields more elements than the size read above, so the copy never
            // grows past count.
            if (copy.size() >= count) {
                throw new IllegalArgumentException(
                        "UNSTABLE_CORE_OVERPASS_INDEX_ENTRIES");
            }
            CoreOverpassJunctionPlanChunkIndexEntry entry =
                    Objects.requireNonNull(rawEntry, "entry");
            // Each entry must compare strictly greater than the one before; an equal result means
            // a duplicate and a smaller one means the list is out of order.
            if (previous != null && previous.compareTo(entry) >= 0) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_CORE_OVERPASS_INDEX_ENTRY");
            }
            // addExact throws ArithmeticException on long overflow; the cell cap below usually
            // stops the loop first.
            cellSum = Math.addExact(cellSum, entry.cellCount());
            regularSum = Math.addExact(regularSum, entry.coreBackedRegular());
            underdeckSum = Math.addExact(underdeckSum,
                    entry.coreBackedUnderdeck());
            headroomSum = Math.addExact(headroomSum, entry.writeFreeHeadroom());
            // Checked after every entry so an oversized list fails at the first entry that crosses
            // the cap, without summing the rest.
            if (cellSum > MAX_TOTAL_CELLS) {
                throw new IllegalArgumentException(
                        "CORE_OVERPASS_INDEX_TOTAL_CELL_LIMIT");
            }
            copy.add(entry);
            dimensions.add(entry.dimension());
            previous = entry;
        }
        // Catches a list that yielded fewer elements than its reported size, or whose size changed
        // while it was being iterated.
        if (copy.size() != count || entries.size() != count) {
            throw new IllegalArgumentException(
                    "UNSTABLE_CORE_OVERPASS_INDEX_ENTRIES");
        }
        if (dimensions.size() > MAX_DIMENSION_COUNT) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_DIMENSION_COUNT_LIMIT");
        }
        // Per-entry sums must equal the declared totals, so the split given to the constructor is
        // backed by the entries themselves.
        if (cellSum != totalCells || regularSum != coreBackedRegular ||
                underdeckSum != coreBackedUnderdeck ||
                headroomSum != writeFreeHeadroom) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_ENTRY_TOTAL_MISMATCH");
        }
        this.entries = List.copyOf(copy);
        TreeMap<Address, CoreOverpassJunctionPlanChunkIndexEntry>
                addresses = new TreeMap<>();
        // A second duplicate check keyed only on dimension and chunk: two entries that sort apart
        // by entry order but share an address are still rejected.
        for (CoreOverpassJunctionPlanChunkIndexEntry entry : this.entries) {
            if (addresses.putIfAbsent(
                    new Address(entry.dimension(), entry.chunk()), entry) != null) {
                throw new IllegalArgumentException(
                        "NON_CANONICAL_OR_DUPLICATE_CORE_OVERPASS_INDEX_ENTRY");
            }
        }
        this.entryIndex = Collections.unmodifiableNavigableMap(addresses);

        // Only a receipt with outcome NONE whose chunk, cell and split counts equal this index is
        // accepted.
        if (receipt.outcome() != CoreOverpassJunctionFailure.NONE ||
                receipt.outputChunksPrepared() != this.entries.size() ||
                receipt.outputCellsPrepared() != totalCells ||
                receipt.coreBackedRegular() != coreBackedRegular ||
                receipt.coreBackedUnderdeck() != coreBackedUnderdeck ||
                receipt.writeFreeHeadroom() != writeFreeHeadroom) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_RECEIPT_MISMATCH");
        }
        // The chunk index root is recomputed from the entry count, total cells and each entry's
        // overpass chunk root in list order, so reordering or swapping any entry changes the
        // expected value.
        String expectedChunkRoot = CoreOverpassJunctionPlan.calculateChunkIndexRoot(
                this.entries.size(), totalCells,
                this.entries.stream().map(
                        CoreOverpassJunctionPlanChunkIndexEntry::overpassChunkRootSha256)
                        .toList());
        if (!expectedChunkRoot.equals(receipt.outputChunkIndexRootSha256())) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_CHUNK_ROOT_MISMATCH");
        }
        // The plan root is rebuilt from receipt roots alone and must equal the planRootSha256
        // given to the constructor, which ties that argument to this receipt.
        String expectedPlanRoot = CoreOverpassJunctionPlan.calculateRoot(
                receipt.basePlanRootSha256(), receipt.junctionSetRootSha256(),
                receipt.junctionArtifactSha256(),
                receipt.verifiedTopologyRootSha256(),
                receipt.physicalPlanRootSha256(), receipt.clearanceRootSha256(),
                receipt.limitsRootSha256(), receipt.rootSha256(),
                receipt.outputChunkIndexRootSha256());
        if (!expectedPlanRoot.equals(this.planRootSha256)) {
            throw new IllegalArgumentException(
                    "CORE_OVERPASS_INDEX_PLAN_ROOT_MISMATCH");
        }

        // Field order is part of the hash: inserting, removing or reordering any put yields a
        // different rootSha256 for the same data.
        CanonicalSha256 digest = new CanonicalSha256(DOMAIN)
                .put(MAGIC).put(planFormatVersion)
                .put(receipt.basePlanRootSha256())
                .put(receipt.baseChunkIndexRootSha256())
                .put(receipt.baseReservationChunkIndexRootSha256())
                .put(receipt.junctionSetRootSha256())
                .put(receipt.junctionArtifactSha256())
                .put(receipt.verifiedTopologyRootSha256())
                .put(receipt.physicalPlanRootSha256())
                .put(receipt.physicalChunkIndexRootSha256())
                .put(receipt.physicalManifestSetRootSha256())
                .put(receipt.clearanceRootSha256())
                .put(receipt.clearanceReceiptRootSha256())
                .put(receipt.clearanceChunkIndexRootSha256())
                .put(receipt.sourceDescriptorRootSha256())
                .put(receipt.limitsRootSha256()).put(receipt.rootSha256())
                .put(totalCells).put(coreBackedRegular)
                .put(coreBackedUnderdeck).put(writeFreeHeadroom)
                .put(this.entries.size())
                .put(receipt.outputChunkIndexRootSha256())
                .put(this.planRootSha256);
        // Entry roots follow the fixed fields in the validated ascending order, so the root covers
        // each entry's content as well as its position.
        this.entries.forEach(entry -> digest.put(entry.rootSha256()));
        this.rootSha256 = digest.finish();
    }

    /**
     * totalCells comes from the plan's cell count while the split comes from the receipt; the
     * constructor rejects the plan if these disagree with each other or with the slice entries.
     */
    static CoreOverpassJunctionPlanIndexData fromPlan(
            CoreOverpassJunctionPlan plan) {
        Objects.requireNonNull(plan, "plan");
        CoreOverpassJunctionReceipt receipt = plan.receipt();
        return new CoreOverpassJunctionPlanIndexData(PLAN_FORMAT_VERSION,
                receipt, plan.rootSha256(), plan.cellCount(),
                receipt.coreBackedRegular(), receipt.coreBackedUnderdeck(),
                receipt.writeFreeHeadroom(),
                plan.slices().stream()
                        .map(CoreOverpassJunctionPlanChunkIndexEntry::fromChunk)
                        .toList());
    }

    int planFormatVersion() { return planFormatVersion; }
    CoreOverpassJunctionReceipt receipt() { return receipt; }
    String planRootSha256() { return planRootSha256; }
    /**
     * Not stored separately; the receipt value is returned after the constructor has checked it
     * against the recomputed chunk index root.
     */
    String chunkIndexRootSha256() {
        return receipt.outputChunkIndexRootSha256();
    }
    int totalCells() { return totalCells; }
    int coreBackedRegular() { return coreBackedRegular; }
    int coreBackedUnderdeck() { return coreBackedUnderdeck; }
    int writeFreeHeadroom() { return writeFreeHeadroom; }
    List<CoreOverpassJunctionPlanChunkIndexEntry> entries() { return entries; }

    /**
     * Tree map lookup by dimension and chunk; returns empty when no entry has that address, and
     * null arguments throw NullPointerException before the lookup.
     */
    Optional<CoreOverpassJunctionPlanChunkIndexEntry> entry(String dimension,
                                                            ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(entryIndex.get(new Address(dimension, chunk)));
    }

    /**
     * Digest computed once in the constructor over the receipt, the totals and every entry root.
     */
    String rootSha256() { return rootSha256; }
}
