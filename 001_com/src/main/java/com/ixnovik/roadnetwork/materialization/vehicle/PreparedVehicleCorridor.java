/*
 * Holds a validated, immutable corridor: an id, three source roots and a station list, plus two
 * derived digests. The constructor checks version, id and roots, copies the stations while
 * totalling their claims against a hard bound, orders them by ordinal then station root, hashes
 * the station roots into an evidence root, and finally passes the header fields and evidence root
 * to calculateRoot. Because calculateRoot is static and repeats every check, package code can
 * recompute the root from stored fields without building the object.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

/**
 * Immutable set of corridor stations, sorted by ordinal, bound to its source plan, alignment and
 * height profile roots.
 */
public final class PreparedVehicleCorridor {

    public static final int CURRENT_SCHEMA_VERSION = 1;

    private final int schemaVersion;
    private final String corridorId;
    private final String sourcePlanRootSha256;
    private final String alignmentRootSha256;
    private final String heightProfileRootSha256;
    private final List<VehicleCorridorStation> stations;
    private final int claimCount;
    private final String evidenceRootSha256;
    private final String rootSha256;

    public PreparedVehicleCorridor(int schemaVersion, String corridorId,
                                   String sourcePlanRootSha256, String alignmentRootSha256,
                                   String heightProfileRootSha256,
                                   List<VehicleCorridorStation> stations) {
        // Only version 1 is accepted, both here and in calculateRoot.
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported prepared corridor version");
        }
        this.schemaVersion = schemaVersion;
        this.corridorId = requireId(corridorId);
        this.sourcePlanRootSha256 = requireRoot(sourcePlanRootSha256, "source plan root");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignment root");
        this.heightProfileRootSha256 = requireRoot(heightProfileRootSha256, "height profile root");
        Objects.requireNonNull(stations, "stations");
        // At most 65536 stations and 4,000,000 claims in total; the claim bound is tested after
        // each station, so an oversized input fails without walking the rest.
        if (stations.size() > 65536) {
            throw new IllegalArgumentException("station count exceeds hard bound");
        }
        ArrayList<VehicleCorridorStation> copy = new ArrayList<>(stations.size());
        long claims = 0L;
        for (VehicleCorridorStation station : stations) {
            VehicleCorridorStation valid = Objects.requireNonNull(station, "station");
            copy.add(valid);
            claims = Math.addExact(claims, valid.claims().size());
            if (claims > 4000000L) {
                throw new IllegalArgumentException("claim count exceeds hard bound");
            }
        }
        // Ties on ordinal are broken by station root, so the same stations in any input order give
        // the same list and evidence root.
        copy.sort(Comparator.comparingInt(VehicleCorridorStation::ordinal)
                .thenComparing(VehicleCorridorStation::rootSha256));
        this.stations = List.copyOf(copy);
        // The claim bound lies well below Integer.MAX_VALUE, so this cast cannot truncate.
        this.claimCount = (int) claims;
        // The evidence digest is the station count and then each root in sorted order; an empty
        // list still yields a digest over a count of zero.
        CanonicalSha256 evidence = new CanonicalSha256(
                "dtc-road-network:vehicle-corridor-evidence:v1").put(this.stations.size());
        this.stations.forEach(s -> evidence.put(s.rootSha256()));
        this.evidenceRootSha256 = evidence.finish();
        this.rootSha256 = calculateRoot(schemaVersion, this.corridorId, this.sourcePlanRootSha256,
                this.alignmentRootSha256, this.heightProfileRootSha256, this.evidenceRootSha256);
    }

    public int schemaVersion() { return schemaVersion; }
    public String corridorId() { return corridorId; }
    public String sourcePlanRootSha256() { return sourcePlanRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String heightProfileRootSha256() { return heightProfileRootSha256; }
    public List<VehicleCorridorStation> stations() { return stations; }
    public int stationCount() { return stations.size(); }
    public int claimCount() { return claimCount; }
    public String evidenceRootSha256() { return evidenceRootSha256; }
    public String rootSha256() { return rootSha256; }

    static String calculateRoot(int schemaVersion, String corridorId, String sourcePlanRootSha256,
                                String alignmentRootSha256, String heightProfileRootSha256,
                                String evidenceRootSha256) {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported prepared corridor version");
        }
        return new CanonicalSha256("dtc-road-network:prepared-vehicle-corridor:v1")
                .put(schemaVersion).put(requireId(corridorId))
                .put(requireRoot(sourcePlanRootSha256, "source plan root"))
                .put(requireRoot(alignmentRootSha256, "alignment root"))
                .put(requireRoot(heightProfileRootSha256, "height profile root"))
                .put(requireRoot(evidenceRootSha256, "evidence root"))
                .finish();
    }

    private static String requireId(String value) {
        // Ids hold 1 to 160 characters drawn from lowercase letters, digits and . _ : / -;
        // "route/a-1" passes while "Route A" fails on the capital and the space.
        if (value == null || value.isEmpty() || value.length() > 160
                || !value.matches("[a-z0-9._:/-]+")) {
            throw new IllegalArgumentException("invalid corridor id");
        }
        return value;
    }

    private static String requireRoot(String value, String label) {
        // The format test is left to CanonicalSha256.isSha256, and the label becomes the exception
        // message naming which root failed.
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(label);
        }
        return value;
    }

}
