package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.Objects;

public final class DynamicRegionalPlanner {

    /**
     * The charger is called before each unit of work and gets the unit count and a site name.
     */
    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String site);
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    /**
     * Pairs a chosen local template with the location it was placed at.
     */
    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    /**
     * Laminar partition of outward-port points by retained reachability cuts. Two points with
     * different labels are separated by at least one recorded cut.
     */
    static final class ReachabilityCutIndex {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long MODELED_ENTRY_BYTES = 256L;
        private static final long MODELED_POINT_SLOT_BYTES = 24L;
        private static final long MODELED_LABEL_SLOT_BYTES = 4L;
        private static final int INITIAL_POINT_CAPACITY = 4;
        private final long maximumModeledBytes;
        private PointPartitionMap partitions = new PointPartitionMap(INITIAL_POINT_CAPACITY);
        private long retainedModeledBytes = MODELED_BASE_BYTES
                + INITIAL_POINT_CAPACITY * (MODELED_POINT_SLOT_BYTES + MODELED_LABEL_SLOT_BYTES);
        private int retainedCuts;
        private int nextLabel = 1;
        private long checks;
        private long rejections;
        private long oversizeBypasses;

        ReachabilityCutIndex(long maximumModeledBytes) {
            // The budget must at least cover the empty index, 2048 + 4*(24+4) = 2160 bytes.
            if (maximumModeledBytes < MODELED_BASE_BYTES
                    + INITIAL_POINT_CAPACITY * (MODELED_POINT_SLOT_BYTES + MODELED_LABEL_SLOT_BYTES)) {
                throw new IllegalArgumentException("regional reachability-cut byte budget cannot hold its base index");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        ReachabilityCutIndex() {
            // Default budget of 8 MiB of modeled bytes.
            this(8388608L);
        }

        boolean add(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int firstLabel = partitions.get(witness.pointKeyAt(0));
            int labeledPoints = 0;
            // Every point of a new cut must lie inside one existing part of the partition.
            for (int pointIndex = 0; pointIndex < witness.pointCount(); pointIndex++) {
                int pointLabel = partitions.get(witness.pointKeyAt(pointIndex));
                if (pointLabel != firstLabel) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_NONLAMINAR_AUTHORITY:old_label=" + firstLabel
                            + ";mixed_label=" + pointLabel
                            + ";point_index=" + pointIndex + ";retained_cuts=" + retainedCuts);
                }
                if (pointLabel != 0) {
                    labeledPoints++;
                }
            }
            // Label 0 marks a point that is in no cut and is never given a size. A nonzero label's
            // tracked size must be at least the number of its points this witness names.
            int trackedSize = firstLabel == 0 ? 0 : partitions.labelSize(firstLabel);
            if (firstLabel != 0) {
                if (trackedSize < labeledPoints) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_LABEL_COUNT_AUTHORITY:label=" + firstLabel
                            + ";tracked=" + trackedSize
                            + ";witness=" + labeledPoints + ";retained_cuts=" + retainedCuts);
                }
                // The cut covers its whole part and so separates nothing new.
                if (trackedSize == labeledPoints) {
                    return false;
                }
            }
            // Once nextLabel reaches Integer.MAX_VALUE, incrementing it would overflow, so from
            // then on every cut is bypassed.
            if (this.nextLabel > 0 && this.nextLabel != Integer.MAX_VALUE) {
                // A labeled witness only relabels keys it already holds, so only an all-unlabeled
                // witness adds keys to the table.
                int addedPoints = firstLabel == 0 ? witness.pointCount() : 0;
                int requiredSize;
                try {
                    requiredSize = Math.addExact(partitions.size(), addedPoints);
                } catch (ArithmeticException e) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                int capacity;
                // Keep the table at most half full, so probing always meets an empty slot. For
                // example, capacity 4 holds 2 points, so a third point doubles it to 8. Doubling
                // stops once capacity passes 2^29, because doubling 2^30 would overflow int.
                for (capacity = partitions.capacity(); requiredSize > capacity / 2; capacity *= 2) {
                    if (capacity > 536870912) {
                        oversizeBypasses = incrementSaturated(oversizeBypasses);
                        return false;
                    }
                }
                int labelCapacity;
                // The label-size table is indexed by label and must reach nextLabel. The cap again
                // stops the doubling before it overflows.
                for (labelCapacity = partitions.labelCapacity(); this.nextLabel >= labelCapacity;
                        labelCapacity *= 2) {
                    if (labelCapacity > 536870912) {
                        oversizeBypasses = incrementSaturated(oversizeBypasses);
                        return false;
                    }
                }
                // Modeled bytes are base + capacity*24 + labelCapacity*4 + 256 per retained cut.
                // The empty index is 2048 + 4*24 + 4*4 = 2160. After a first 3-point cut it is
                // 2048 + 8*24 + 4*4 + 256 = 2512.
                long retainedBytes = Math.addExact(MODELED_BASE_BYTES,
                        Math.addExact(Math.addExact(capacity * MODELED_POINT_SLOT_BYTES,
                                labelCapacity * MODELED_LABEL_SLOT_BYTES),
                                (retainedCuts + 1L) * MODELED_ENTRY_BYTES));
                long peakBytes = retainedBytes;
                boolean growsPoints = capacity != partitions.capacity();
                boolean growsLabels = labelCapacity != partitions.labelCapacity();
                // While growing, the old and the new tables are alive at the same time.
                if (growsPoints) {
                    peakBytes = Math.addExact(retainedModeledBytes,
                            Math.addExact(Math.addExact(capacity * MODELED_POINT_SLOT_BYTES,
                                    labelCapacity * MODELED_LABEL_SLOT_BYTES), MODELED_ENTRY_BYTES));
                } else if (growsLabels) {
                    peakBytes = Math.addExact(retainedModeledBytes,
                            Math.addExact(labelCapacity * MODELED_LABEL_SLOT_BYTES, MODELED_ENTRY_BYTES));
                }
                // A cut over budget is just not recorded. Later separation checks then see fewer
                // splits and never a wrong one.
                if (peakBytes > maximumModeledBytes) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                // Every bypass return comes before this point, so a rejected cut leaves the
                // partition untouched.
                PointPartitionMap target;
                // A grown table is filled on the side and swapped in only after all puts, so the
                // old table stays in use until then.
                if (growsPoints) {
                    target = partitions.grown(capacity, labelCapacity);
                } else {
                    if (growsLabels) {
                        partitions.growLabels(labelCapacity);
                    }
                    target = partitions;
                }
                int label = this.nextLabel;
                for (int pointIndex = 0; pointIndex < witness.pointCount(); pointIndex++) {
                    target.put(witness.pointKeyAt(pointIndex), label);
                }
                target.setLabelSize(label, witness.pointCount());
                // The new part is carved out of the old one. Here labeledPoints equals the witness
                // point count and is below trackedSize, so the old part keeps at least one point.
                if (firstLabel != 0) {
                    target.setLabelSize(firstLabel, trackedSize - witness.pointCount());
                }
                partitions = target;
                this.nextLabel++;
                retainedCuts++;
                retainedModeledBytes = retainedBytes;
                return true;
            }
            oversizeBypasses = incrementSaturated(oversizeBypasses);
            return false;
        }

        boolean separates(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
            Objects.requireNonNull(first, "first regional outward port");
            Objects.requireNonNull(second, "second regional outward port");
            return separates(first.x(), first.z(), second.x(), second.z());
        }

        boolean separates(int firstX, int firstZ, int secondX, int secondZ) {
            return separates(RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(firstX, firstZ),
                    RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(secondX, secondZ));
        }

        boolean separates(long firstKey, long secondKey) {
            // Only this overload counts checks and rejections. The separatesPure variants leave
            // the counters alone.
            checks = incrementSaturated(checks);
            if (separatesPure(firstKey, secondKey)) {
                rejections = incrementSaturated(rejections);
                return true;
            }
            return false;
        }

        boolean separatesPure(long firstKey, long secondKey) {
            return partitions.get(firstKey) != partitions.get(secondKey);
        }

        boolean separatesPure(long firstKey, long secondKey, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "regional reachability-cut work authority");
            // With no retained cut every key has label 0. Returning early keeps the charger from
            // paying for probes that cannot separate anything.
            if (retainedCuts == 0) {
                return false;
            }
            return labelPure(firstKey, charger) != labelPure(secondKey, charger);
        }

        int labelPure(long key, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "regional reachability-cut work authority");
            if (retainedCuts == 0) {
                return 0;
            }
            return partitions.get(key, charger);
        }

        static long modeledWeight(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int capacity;
            // This takes the same half-full capacity that add would choose for a fresh table. For
            // 5 points the capacity is 16, giving 256 + 16*24 + 16 = 656.
            for (capacity = INITIAL_POINT_CAPACITY; witness.pointCount() > capacity / 2; capacity *= 2) {}
            return Math.addExact(MODELED_ENTRY_BYTES, Math.addExact(capacity * MODELED_POINT_SLOT_BYTES, 16L));
        }

        int size() {
            return retainedCuts;
        }

        /**
         * The generation changes exactly when a cut is retained, so labels read under one
         * generation are stale after the next retained cut.
         */
        int generation() {
            return retainedCuts;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long checks() {
            return checks;
        }

        long rejections() {
            return rejections;
        }

        long oversizeBypasses() {
            return oversizeBypasses;
        }

        /**
         * Counters stop at Long.MAX_VALUE instead of wrapping to negative.
         */
        private static long incrementSaturated(long value) {
            return value == Long.MAX_VALUE ? value : value + 1L;
        }

        // Open-addressing map from point key to partition label, with per-label point counts.
        private static final class PointPartitionMap {
            private final long[] keys;
            private final int[] labels;
            private final byte[] states;
            private int[] labelSizes = new int[4];
            private int size;

            private PointPartitionMap(int capacity) {
                if (capacity >= 4 && Integer.bitCount(capacity) == 1) {
                    keys = new long[capacity];
                    labels = new int[capacity];
                    states = new byte[capacity];
                    return;
                }
                throw new IllegalArgumentException("regional point-cut table capacity must be a power of two");
            }

            private int get(long key) {
                // No entry is ever removed, so a state of 0 ends every probe chain. The caller's
                // half-full rule guarantees such a slot exists.
                for (int slot = slot(key, keys.length); states[slot] != 0; slot = (slot + 1) & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                }
                return 0;
            }

            private int get(long key, FineCspWorkCharger charger) {
                int slot = slot(key, keys.length);
                while (true) {
                    // One unit is charged per probed slot, including the final empty slot or the
                    // matching one.
                    charger.reserve(1L, "reachability_cut_hash_probe");
                    if (states[slot] == 0) {
                        return 0;
                    }
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                    slot = (slot + 1) & (keys.length - 1);
                }
            }

            private void put(long key, int label) {
                int slot;
                for (slot = slot(key, keys.length); states[slot] != 0; slot = (slot + 1) & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        labels[slot] = label;
                        return;
                    }
                }
                states[slot] = 1;
                keys[slot] = key;
                labels[slot] = label;
                size++;
            }

            private int labelSize(int label) {
                return label < labelSizes.length ? labelSizes[label] : 0;
            }

            private void setLabelSize(int label, int labelSize) {
                if (label >= 0 && label < labelSizes.length && labelSize >= 0) {
                    labelSizes[label] = labelSize;
                    return;
                }
                throw new IllegalArgumentException("invalid regional point-partition label size");
            }

            private void growLabels(int labelCapacity) {
                if (labelCapacity >= labelSizes.length && Integer.bitCount(labelCapacity) == 1) {
                    if (labelCapacity != labelSizes.length) {
                        labelSizes = Arrays.copyOf(labelSizes, labelCapacity);
                    }
                    return;
                }
                throw new IllegalArgumentException("regional label table capacity must be a growing power of two");
            }

            private PointPartitionMap grown(int capacity, int labelCapacity) {
                PointPartitionMap map = new PointPartitionMap(capacity);
                map.growLabels(labelCapacity);
                // Label sizes keep their indexes when the table grows, since labels are never
                // renumbered.
                System.arraycopy(labelSizes, 0, map.labelSizes, 0, labelSizes.length);
                for (int slot = 0; slot < states.length; slot++) {
                    if (states[slot] != 0) {
                        // The home slot depends on capacity, so every key is reinserted rather
                        // than copied slot for slot.
                        map.put(keys[slot], labels[slot]);
                    }
                }
                return map;
            }

            private int size() {
                return size;
            }

            private int capacity() {
                return keys.length;
            }

            private int labelCapacity() {
                return labelSizes.length;
            }

            private static int slot(long key, int capacity) {
                return (int) mix64(key) & (capacity - 1);
            }
        }
    }

    @FunctionalInterface
    interface FineReachabilityLabelSource {
        int label(int ordinal, int candidate, FineCspWorkCharger charger);
    }

    /**
     * Per-generation table of reachability labels for every ordinal/candidate pair. When the table
     * would exceed its byte budget it is never allocated and lookups report a miss.
     */
    static final class FineReachabilityLabelMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int MISS = -1;
        private final int ordinalCount;
        private final int candidateCount;
        private final int entryCount;
        private final long retainedModeledBytes;
        private int[] entries;
        private int preparedGeneration;

        FineReachabilityLabelMemo(int ordinalCount, int candidateCount, long maximumModeledBytes) {
            if (ordinalCount >= 1 && candidateCount >= 1 && maximumModeledBytes >= 1L) {
                this.ordinalCount = ordinalCount;
                this.candidateCount = candidateCount;
                int requestedEntries;
                long requestedBytes;
                try {
                    requestedEntries = Math.multiplyExact(ordinalCount, candidateCount);
                    requestedBytes = Math.addExact(MODELED_BASE_BYTES,
                            FinePrimaryDistanceCache.primitiveArrayBytes(requestedEntries, 4));
                } catch (ArithmeticException e) {
                    requestedEntries = 0;
                    requestedBytes = Long.MAX_VALUE;
                }
                // An overflowing product or a table over budget turns the memo off: entryCount
                // becomes 0, only the base bytes are counted, and materialize reports false.
                if (requestedBytes > maximumModeledBytes) {
                    entryCount = 0;
                    retainedModeledBytes = MODELED_BASE_BYTES;
                } else {
                    entryCount = requestedEntries;
                    retainedModeledBytes = requestedBytes;
                }
                return;
            }
            throw new IllegalArgumentException("invalid C3 fine reachability-label memo authority");
        }

        boolean materialize(int preparedGeneration, FineCspWorkCharger charger, FineReachabilityLabelSource source) {
            requireGeneration(preparedGeneration);
            Objects.requireNonNull(charger, "C3 fine reachability-label work authority");
            Objects.requireNonNull(source, "C3 fine reachability-label source");
            if (entryCount == 0) {
                return false;
            }
            // Generation 0 is never valid, so preparedGeneration 0 means nothing is prepared.
            if (this.preparedGeneration == preparedGeneration) {
                return true;
            }
            int[] entries = this.entries;
            // The array is allocated once and reused for later generations. The allocation is
            // charged entryCount units before it happens.
            if (entries == null) {
                charger.reserve(entryCount, "reachability_label_materialization_allocation");
                entries = new int[entryCount];
            }
            // Invalidate first so a failed refill never leaves a half-written table marked as prepared.
            this.preparedGeneration = 0;
            for (int ordinal = 0; ordinal < ordinalCount; ordinal++) {
                for (int candidate = 0; candidate < candidateCount; candidate++) {
                    charger.reserve(1L, "reachability_label_materialization_entry");
                    entries[index(ordinal, candidate)] = source.label(ordinal, candidate, charger);
                }
            }
            // The array is kept only after a full fill. If the first fill fails, the next call
            // allocates again and charges the allocation again.
            this.entries = entries;
            this.preparedGeneration = preparedGeneration;
            return true;
        }

        int find(int generation, int ordinal, int candidate) {
            requireGeneration(generation);
            requireLookup(ordinal, candidate);
            // Out-of-range lookups still throw on a miss. A table prepared for another generation
            // yields MISS.
            return entries != null && preparedGeneration == generation ? entries[index(ordinal, candidate)] : MISS;
        }

        boolean retainsComponentOrUnknown(int generation, int ordinal, int candidate, int component) {
            // A negative component means no constraint. Any negative label, MISS included, counts
            // as unknown and keeps the candidate.
            if (component < 0) {
                return true;
            }
            int label = find(generation, ordinal, candidate);
            return label < 0 || label == component;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        boolean cacheable() {
            return entryCount != 0;
        }

        boolean allocated() {
            return entries != null;
        }

        int preparedGeneration() {
            return preparedGeneration;
        }

        private int index(int ordinal, int candidate) {
            // Row-major layout. With 5 candidates, (ordinal 2, candidate 4) maps to entry 14.
            return Math.addExact(Math.multiplyExact(ordinal, candidateCount), candidate);
        }

        private void requireGeneration(int generation) {
            if (generation < 1) {
                throw new IllegalArgumentException("C3 fine reachability-label generation must be positive");
            }
        }

        private void requireLookup(int ordinal, int candidate) {
            if (ordinal >= 0 && ordinal < ordinalCount && candidate >= 0 && candidate < candidateCount) {
                return;
            }
            throw new IllegalArgumentException("C3 fine reachability-label lookup escaped its authority");
        }
    }

    /**
     * Serialized names are the text written into failure details, so renaming a constant leaves
     * its output unchanged.
     */
    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    enum ExactPlacementFailureReason {
        NONE("none"),
        ENVELOPE_SEPARATION("envelope_separation"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION_UNSUITABLE("exact_location_unsuitable"),
        DRY_CORE_SURFACE_FLUID("dry_core_surface_fluid"),
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO("ocean_biome_in_envelope_or_halo"),
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO("rejected_large_water_in_envelope_or_halo"),
        OUTSIDE_REQUIRED_MACRO_ZONE("outside_required_macro_zone"),
        FOREIGN_STRUCTURE_PROTECTION("foreign_structure_protection"),
        LAYOUT_ENVELOPE_HASH_MISMATCH("layout_envelope_hash_mismatch"),
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL("unsupported_local_bridge_channel"),
        GATEWAY_OUTWARD_PORT_NOT_ROUTABLE("gateway_outward_port_not_routable"),
        FLEET_TRADER_ENVELOPE_GAP("fleet_trader_envelope_gap"),
        WORLD_COORDINATE_OVERFLOW("world_coordinate_overflow"),
        DENSITY_CAP("density_cap"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureReason(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }

        static ExactPlacementFailureReason fromSealFailure(GeneratorNativeRegionalGridFactory.LocalEnvelopeSealFailure failure) {
            // This switch expression has no default, so a new seal-failure constant stops
            // compilation until it is mapped here.
            return switch (Objects.requireNonNull(failure, "local-envelope seal failure")) {
                case NONE -> NONE;
                case OUTSIDE_REQUIRED_MACRO_ZONE -> OUTSIDE_REQUIRED_MACRO_ZONE;
                case FOREIGN_STRUCTURE_PROTECTION -> FOREIGN_STRUCTURE_PROTECTION;
                case LAYOUT_ENVELOPE_HASH_MISMATCH -> LAYOUT_ENVELOPE_HASH_MISMATCH;
                case DRY_CORE_SURFACE_FLUID -> DRY_CORE_SURFACE_FLUID;
                case OCEAN_BIOME_IN_ENVELOPE_OR_HALO -> OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
                case REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO -> REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
                case UNSUPPORTED_LOCAL_BRIDGE_CHANNEL -> UNSUPPORTED_LOCAL_BRIDGE_CHANNEL;
            };
        }
    }

    record PlacementAttempt(C3Placement placement, String failure, ExactPlacementFailureStage failureStage,
            ExactPlacementFailureReason failureReason) {
        PlacementAttempt {
            Objects.requireNonNull(failure, "placement failure");
            Objects.requireNonNull(failureStage, "placement failure stage");
            Objects.requireNonNull(failureReason, "placement failure reason");
            // An accepted attempt has no failure at all; a rejected one has a full failure.
            boolean accepted = placement != null;
            // The failure text "none" is reserved for accepted attempts, so a rejection whose text
            // is "none" throws here.
            if (accepted != failure.equals("none") || accepted != (failureStage == ExactPlacementFailureStage.NONE)
                    || accepted != (failureReason == ExactPlacementFailureReason.NONE)) {
                throw new IllegalArgumentException("inconsistent exact placement attempt");
            }
        }

        static PlacementAttempt accepted(C3Placement placement) {
            return new PlacementAttempt(Objects.requireNonNull(placement, "accepted C3 placement"), "none",
                    ExactPlacementFailureStage.NONE, ExactPlacementFailureReason.NONE);
        }

        static PlacementAttempt rejected(String failure) {
            return rejected(ExactPlacementFailureStage.UNKNOWN, ExactPlacementFailureReason.UNKNOWN, failure);
        }

        static PlacementAttempt rejected(ExactPlacementFailureStage stage, ExactPlacementFailureReason reason,
                String failure) {
            // NONE is checked before the null checks. A null stage or reason passes this test and
            // then fails requireNonNull.
            if (stage != ExactPlacementFailureStage.NONE && reason != ExactPlacementFailureReason.NONE) {
                return new PlacementAttempt(null, Objects.requireNonNull(failure, "failure"),
                        Objects.requireNonNull(stage, "failure stage"),
                        Objects.requireNonNull(reason, "failure reason"));
            }
            throw new IllegalArgumentException("rejected placement needs a failure stage and reason");
        }

        PlacementAttempt withFailureContext(String failure) {
            if (placement != null) {
                throw new IllegalStateException("accepted placement cannot acquire rejection context");
            }
            // The stage and reason are kept; only the failure text is replaced.
            return rejected(failureStage, failureReason, failure);
        }
    }

    record ExactFailureWitness(long combination, int rank, int ordinal, RegionalSettlementPlan.Point anchor,
            String templateHash, ExactPlacementFailureStage stage, ExactPlacementFailureReason reason) {
        ExactFailureWitness {
            if (combination < 0L || rank < -1 || ordinal < -1) {
                throw new IllegalArgumentException("invalid exact failure witness index");
            }
            // A null or blank hash prints as "unknown".
            templateHash = templateHash != null && !templateHash.isBlank() ? templateHash : "unknown";
            Objects.requireNonNull(stage, "exact failure witness stage");
            Objects.requireNonNull(reason, "exact failure witness reason");
            if (stage == ExactPlacementFailureStage.NONE || reason == ExactPlacementFailureReason.NONE) {
                throw new IllegalArgumentException("exact failure witness cannot be successful");
            }
        }

        ExactFailureWitness withCombination(long combination) {
            return new ExactFailureWitness(combination, rank, ordinal, anchor, templateHash, stage, reason);
        }

        String detail() {
            // A combination of 0 prints as "none", as do a rank or ordinal of -1. The anchor adds
            // its own comma between x and z.
            return "combination=" + (combination == 0L ? "none" : combination)
                    + ",rank=" + (rank < 0 ? "none" : rank)
                    + ",ordinal=" + (ordinal < 0 ? "none" : ordinal)
                    + ",anchor=" + (anchor == null ? "none" : anchor.x() + "," + anchor.z())
                    + ",template_hash=" + templateHash
                    + ",stage=" + stage.serializedName() + ",reason=" + reason.serializedName();
        }
    }
}
