/*
 * Validates and freezes the per-route entries of an accepted vehicle corridor set, then derives
 * one root hash over the result. The constructor walks the entries once, checking route order,
 * source bindings and each compiled corridor root, and sums their station and claim counts. It
 * then requires the set receipt to agree with those sums and with the value from
 * corridorIndexRoot. fromSet feeds it from a VerifiedVehicleCorridorSet, and entry looks routes up
 * through a sorted map filled in the same pass as the entry list.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

final class VehicleCorridorSetIndexData {
    private final String setRootSha256;
    private final String alignmentRootSha256;
    private final String heightProfileRootSha256;
    private final VehicleCorridorSetReceipt receipt;
    private final int totalStations;
    private final int totalClaims;
    private final List<VehicleCorridorSetIndexEntry> entries;
    /**
     * Holds the same entries as the list, keyed by route id; the duplicate check in the
     * constructor's single pass fills it.
     */
    private final NavigableMap<String, VehicleCorridorSetIndexEntry> routeIndex;
    private final String rootSha256;

    VehicleCorridorSetIndexData(String setRootSha256, String alignmentRootSha256,
            String heightProfileRootSha256, VehicleCorridorSetReceipt receipt, int totalStations,
            int totalClaims, List<VehicleCorridorSetIndexEntry> entries) {
        this.setRootSha256 = requireRoot(setRootSha256, "set");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignment");
        this.heightProfileRootSha256 = requireRoot(heightProfileRootSha256, "height profile");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // Caller-supplied totals are bounded first; the same limits are applied again to the sums
        // derived from the entries.
        if (totalStations < 0 || totalStations > 1000000)
            throw new IllegalArgumentException("VEHICLE_INDEX_TOTAL_STATION_LIMIT");
        if (totalClaims < 0 || totalClaims > 4000000)
            throw new IllegalArgumentException("VEHICLE_INDEX_TOTAL_CLAIM_LIMIT");
        this.totalStations = totalStations;
        this.totalClaims = totalClaims;
        Objects.requireNonNull(entries, "entries");
        int exactSize = entries.size();
        // The size is captured once and checked again after iteration to reject collections that change.
        if (exactSize > 262144) {
            throw new IllegalArgumentException("VEHICLE_INDEX_ROUTE_COUNT_LIMIT");
        }
        ArrayList<VehicleCorridorSetIndexEntry> orderedEntries = new ArrayList<>(exactSize);
        TreeMap<String, VehicleCorridorSetIndexEntry> routeIndex = new TreeMap<>();
        VehicleCorridorSetIndexEntry previous = null;
        long derivedStations = 0L;
        long derivedClaims = 0L;
        // When the receipt's evidence root equals the root computed for a null assignment, null is
        // passed on as the expected evidence; otherwise the receipt's root is passed as is. The
        // source artifact root and every recomputed compiled root use this same value.
        String nullAssignment = VerifiedVehicleCorridorSet.physicalEvidenceRoot(null);
        String expectedEvidence = receipt.physicalEvidenceRootSha256().equals(nullAssignment)
                ? null : receipt.physicalEvidenceRootSha256();
        // Computed once for the whole set; every entry's compilation receipt must carry exactly
        // this root.
        String sourceRoot = VehicleCorridorCompiler.sourceArtifactRoot(receipt.surfacePlanRootSha256(),
                receipt.physicalPlanRootSha256(), expectedEvidence, alignmentRootSha256,
                heightProfileRootSha256, receipt.policyRootSha256());
        for (VehicleCorridorSetIndexEntry rawEntry : entries) {
            if (orderedEntries.size() >= exactSize) {
                throw new IllegalArgumentException("UNSTABLE_VEHICLE_INDEX_ENTRIES");
            }
            VehicleCorridorSetIndexEntry entry = Objects.requireNonNull(rawEntry, "entry");
            // Entries must be strictly ascending by route id, so routes a, b, b fail on the second
            // b because compareTo returns 0; putIfAbsent both catches duplicates and fills the
            // lookup map.
            if ((previous != null && previous.compareTo(entry) >= 0)
                    || routeIndex.putIfAbsent(entry.routeId(), entry) != null)
                throw new IllegalArgumentException("NON_CANONICAL_OR_DUPLICATE_VEHICLE_INDEX_ENTRY");
            if (!entry.alignmentRootSha256().equals(alignmentRootSha256)
                    || !entry.heightProfileRootSha256().equals(heightProfileRootSha256)
                    || !entry.compilationReceipt().sourceArtifactRootSha256().equals(sourceRoot)
                    || !entry.compilationReceipt().policyRootSha256().equals(receipt.policyRootSha256())) {
                throw new IllegalArgumentException("VEHICLE_INDEX_SOURCE_BINDING_MISMATCH");
            }
            // The compiled root is rebuilt from the receipt's plan roots, the expected evidence,
            // the entry's prepared root and its compilation receipt root, so a compiled root that
            // does not follow from these inputs is rejected.
            String recomputedCompiledRoot = CompiledVehicleCorridor.calculateRoot(receipt.surfacePlanRootSha256(),
                    receipt.physicalPlanRootSha256(), expectedEvidence, entry.preparedCorridorRootSha256(),
                    entry.compilationReceipt().rootSha256());
            if (!recomputedCompiledRoot.equals(entry.compiledCorridorRootSha256())) {
                throw new IllegalArgumentException("VEHICLE_INDEX_COMPILED_ROOT_MISMATCH");
            }
            // Sums are checked after each entry, so an oversized set fails at the first entry that
            // crosses a limit rather than after the loop.
            derivedStations = Math.addExact(derivedStations, entry.stationCount());
            derivedClaims = Math.addExact(derivedClaims, entry.claimCount());
            if (derivedStations > 1000000L)
                throw new IllegalArgumentException("VEHICLE_INDEX_TOTAL_STATION_LIMIT");
            if (derivedClaims > 4000000L)
                throw new IllegalArgumentException("VEHICLE_INDEX_TOTAL_CLAIM_LIMIT");
            orderedEntries.add(entry);
            previous = entry;
        }
        // The second comparison catches a collection whose size changed during iteration,
        // including one that yielded fewer elements.
        if (orderedEntries.size() != exactSize || entries.size() != exactSize)
            throw new IllegalArgumentException("UNSTABLE_VEHICLE_INDEX_ENTRIES");
        this.entries = List.copyOf(orderedEntries);
        this.routeIndex = Collections.unmodifiableNavigableMap(routeIndex);
        String indexRoot = corridorIndexRoot(this.entries);
        // The receipt must be an accepted outcome whose compiled and planned counts both equal the
        // totals, and the totals must equal the derived sums: entries with 3 and 5 stations give
        // 8, so totalStations, stationsCompiled and stationsPlanned must all be 8.
        if (receipt.outcome() != VehicleCorridorSetFailure.NONE
                || receipt.routeFailure() != VehicleCorridorCompilationFailure.NONE
                || receipt.corridorsCompiled() != this.entries.size()
                || receipt.vehicleRoutes() != this.entries.size()
                || receipt.stationsCompiled() != totalStations
                || receipt.stationsPlanned() != totalStations
                || receipt.claimsCompiled() != totalClaims
                || receipt.claimsPlanned() != totalClaims
                || derivedStations != totalStations || derivedClaims != totalClaims
                || !receipt.corridorIndexRootSha256().equals(indexRoot)) {
            throw new IllegalArgumentException("VEHICLE_INDEX_SET_RECEIPT_MISMATCH");
        }
        // The set root is derived from the receipt alone; the receipt's corridor index root was
        // matched to the entries just above.
        String derivedSetRoot = VerifiedVehicleCorridorSet.calculateRoot(receipt);
        if (!derivedSetRoot.equals(setRootSha256)) {
            throw new IllegalArgumentException("VEHICLE_INDEX_SET_ROOT_MISMATCH");
        }
        // The root covers the header fields, the entry count and index root, then each entry's own
        // root in route order, so changing any entry field changes the hashed input.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:vehicle-corridor-set-index:v1")
                .put(1L).put(setRootSha256).put(alignmentRootSha256)
                .put(heightProfileRootSha256).put(receipt.rootSha256()).put(totalStations)
                .put(totalClaims).put(this.entries.size()).put(indexRoot);
        for (VehicleCorridorSetIndexEntry entry : this.entries) hash.put(entry.rootSha256());
        this.rootSha256 = hash.finish();
    }

    /**
     * Totals come from the receipt's compiled counts; the constructor then checks them against the
     * sums over the mapped corridors, in the order set.corridors() returns them.
     */
    static VehicleCorridorSetIndexData fromSet(VerifiedVehicleCorridorSet set) {
        Objects.requireNonNull(set, "set");
        return new VehicleCorridorSetIndexData(set.rootSha256(), set.alignmentRootSha256(),
                set.heightProfileRootSha256(), set.receipt(), set.receipt().stationsCompiled(),
                set.receipt().claimsCompiled(),
                set.corridors().stream().map(VehicleCorridorSetIndexEntry::fromCorridor).toList());
    }

    /**
     * Hashes the entry count, then each route id with its compiled corridor root in list order;
     * the constructor compares this with the receipt's corridor index root.
     */
    static String corridorIndexRoot(List<VehicleCorridorSetIndexEntry> entries) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:vehicle-corridor-index:v1")
                .put(entries.size());
        for (VehicleCorridorSetIndexEntry entry : entries) {
            hash.put(entry.routeId()).put(entry.compiledCorridorRootSha256());
        }
        return hash.finish();
    }

    String setRootSha256() { return setRootSha256; }
    String alignmentRootSha256() { return alignmentRootSha256; }
    String heightProfileRootSha256() { return heightProfileRootSha256; }
    VehicleCorridorSetReceipt receipt() { return receipt; }
    int totalStations() { return totalStations; }
    int totalClaims() { return totalClaims; }
    List<VehicleCorridorSetIndexEntry> entries() { return entries; }
    /**
     * A null route id throws NullPointerException; an unknown one gives an empty Optional.
     */
    Optional<VehicleCorridorSetIndexEntry> entry(String routeId) {
        return Optional.ofNullable(routeIndex.get(Objects.requireNonNull(routeId, "routeId")));
    }
    String rootSha256() { return rootSha256; }

    /**
     * The error code is built from the label, so height profile becomes
     * INVALID_VEHICLE_INDEX_HEIGHT_PROFILE_ROOT.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_"
                    + label.toUpperCase(Locale.ROOT).replace(' ', '_') + "_ROOT");
        return value;
    }
}
