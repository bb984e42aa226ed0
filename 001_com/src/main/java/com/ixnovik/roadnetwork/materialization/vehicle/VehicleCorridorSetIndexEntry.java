/*
 * Describes one compiled route inside a vehicle corridor set index and checks that its own fields
 * agree. The compact constructor validates the route id, roots and counts, requires a successful
 * compilation receipt with matching counts, and recomputes the prepared corridor root.
 * fromCorridor copies the fields from a compiled corridor. Ordering by route id lets the index
 * data demand strictly ascending entries.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** One route's binding inside a vehicle corridor set index. */
public record VehicleCorridorSetIndexEntry(
        String routeId,
        int preparedSchemaVersion,
        String alignmentRootSha256,
        String heightProfileRootSha256,
        String preparedEvidenceRootSha256,
        String preparedCorridorRootSha256,
        String compiledCorridorRootSha256,
        int stationCount,
        int claimCount,
        VehicleCorridorCompilationReceipt compilationReceipt) implements Comparable<VehicleCorridorSetIndexEntry> {
    /**
     * Uses plain String order on route id, so two entries with the same id compare equal whatever
     * their other fields.
     */
    public static final Comparator<VehicleCorridorSetIndexEntry> CANONICAL_ORDER =
            Comparator.comparing(VehicleCorridorSetIndexEntry::routeId);

    public VehicleCorridorSetIndexEntry {
        requireRouteId(routeId);
        if (preparedSchemaVersion != 1) {
            throw new IllegalArgumentException("VEHICLE_INDEX_CORRIDOR_SCHEMA_MISMATCH");
        }
        alignmentRootSha256 = requireRoot(alignmentRootSha256);
        heightProfileRootSha256 = requireRoot(heightProfileRootSha256);
        preparedEvidenceRootSha256 = requireRoot(preparedEvidenceRootSha256);
        preparedCorridorRootSha256 = requireRoot(preparedCorridorRootSha256);
        compiledCorridorRootSha256 = requireRoot(compiledCorridorRootSha256);
        // Each route needs 2 to 65536 stations and 1 to 4,000,000 claims.
        if (stationCount < 2 || stationCount > 65536) {
            throw new IllegalArgumentException("VEHICLE_INDEX_STATION_COUNT_LIMIT");
        }
        if (claimCount < 1 || claimCount > 4000000) {
            throw new IllegalArgumentException("VEHICLE_INDEX_CLAIM_COUNT_LIMIT");
        }
        Objects.requireNonNull(compilationReceipt, "compilationReceipt");
        // The compilation receipt must report success and count exactly stationCount stations
        // submitted and examined and claimCount claims planned and issued.
        if (compilationReceipt.outcome() != VehicleCorridorCompilationFailure.NONE
                || compilationReceipt.stationsSubmitted() != stationCount
                || compilationReceipt.stationsExamined() != stationCount
                || compilationReceipt.claimsPlanned() != claimCount
                || compilationReceipt.claimsIssued() != claimCount) {
            throw new IllegalArgumentException("VEHICLE_INDEX_COMPILATION_RECEIPT_MISMATCH");
        }
        // The prepared root is rebuilt from the schema version, route id, the receipt's source
        // artifact root and this entry's alignment, height profile and evidence roots; any other
        // prepared root is rejected.
        String recomputedPreparedRoot = PreparedVehicleCorridor.calculateRoot(preparedSchemaVersion,
                routeId, compilationReceipt.sourceArtifactRootSha256(), alignmentRootSha256,
                heightProfileRootSha256, preparedEvidenceRootSha256);
        if (!recomputedPreparedRoot.equals(preparedCorridorRootSha256)) {
            throw new IllegalArgumentException("VEHICLE_INDEX_PREPARED_ROOT_MISMATCH");
        }
    }

    /**
     * The prepared root and counts come from the prepared corridor, and the compiled root and
     * receipt come from the compiled one.
     */
    static VehicleCorridorSetIndexEntry fromCorridor(CompiledVehicleCorridor compiled) {
        Objects.requireNonNull(compiled, "compiled");
        PreparedVehicleCorridor corridor = compiled.corridor();
        return new VehicleCorridorSetIndexEntry(compiled.routeId(), corridor.schemaVersion(),
                corridor.alignmentRootSha256(), corridor.heightProfileRootSha256(),
                corridor.evidenceRootSha256(), corridor.rootSha256(), compiled.rootSha256(),
                corridor.stationCount(), corridor.claimCount(), compiled.receipt());
    }

    /**
     * Recomputed on every call; it covers every component, including the compilation receipt's own
     * root.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:vehicle-corridor-set-index-entry:v1")
                .put(routeId).put(preparedSchemaVersion).put(alignmentRootSha256)
                .put(heightProfileRootSha256).put(preparedEvidenceRootSha256)
                .put(preparedCorridorRootSha256).put(compiledCorridorRootSha256)
                .put(stationCount).put(claimCount).put(compilationReceipt.rootSha256())
                .finish();
    }

    @Override public int compareTo(VehicleCorridorSetIndexEntry other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Accepts 1 to 160 characters from lowercase letters, digits and . _ : / -, so a/b-1 passes
     * and A fails.
     */
    private static void requireRouteId(String value) {
        if (value == null || value.isEmpty() || value.length() > 160
                || !value.matches("[a-z0-9._:/-]+")) {
            throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ROUTE_ID");
        }
    }

    /**
     * One error code serves all five root fields.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_VEHICLE_INDEX_ROOT");
        }
        return value;
    }
}
