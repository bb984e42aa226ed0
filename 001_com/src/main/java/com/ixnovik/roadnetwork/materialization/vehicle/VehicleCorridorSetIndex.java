/*
 * Captures a verified corridor set once, as VehicleCorridorSetIndexData built at construction, and
 * answers all of its queries from that data. The totals, per-edge lookup, roots and receipt all
 * come from the captured data rather than from the set.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class VehicleCorridorSetIndex {
    public static final int FORMAT_VERSION = 1;
    public static final int MAX_ROUTES = 262144;
    public static final int MAX_TOTAL_STATIONS = 1000000;
    public static final int MAX_TOTAL_CLAIMS = 4000000;

    private final VehicleCorridorSetIndexData data;

    private VehicleCorridorSetIndex(VerifiedVehicleCorridorSet set) {
        this.data = VehicleCorridorSetIndexData.fromSet(
                Objects.requireNonNull(set, "set"));
    }

    public static VehicleCorridorSetIndex capture(VerifiedVehicleCorridorSet set) {
        return new VehicleCorridorSetIndex(set);
    }

    /**
     * Package-private, so only code in this package can read the raw data.
     */
    VehicleCorridorSetIndexData data() { return data; }
    public int formatVersion() { return FORMAT_VERSION; }
    public String setRootSha256() { return data.setRootSha256(); }
    public String alignmentRootSha256() { return data.alignmentRootSha256(); }
    public String heightProfileRootSha256() { return data.heightProfileRootSha256(); }
    public VehicleCorridorSetReceipt receipt() { return data.receipt(); }
    /**
     * The route count is the number of index entries, not the number of routes submitted.
     */
    public int routeCount() { return data.entries().size(); }
    public int totalStations() { return data.totalStations(); }
    public int totalClaims() { return data.totalClaims(); }
    public List<VehicleCorridorSetIndexEntry> entries() { return data.entries(); }
    /**
     * The lookup is delegated to the data, keyed by edge id.
     */
    public Optional<VehicleCorridorSetIndexEntry> entry(String edgeId) {
        return data.entry(edgeId);
    }
    public String rootSha256() { return data.rootSha256(); }
    /**
     * These flags are fixed: only the plan-binding flag is true, and the rest are false whatever
     * set was captured.
     */
    public boolean sourcePlanBound() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean runtimeShapeAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
