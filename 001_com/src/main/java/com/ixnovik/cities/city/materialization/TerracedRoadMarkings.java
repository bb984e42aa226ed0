/*
 * Chooses the road-surface cells that receive lane-marking dashes. compile checks that the
 * geometry and network receipts agree, indexes owned surfaces by position, and keeps one
 * vehicle-only, non-junction surface profile per x/z column. It then rasterizes each link's
 * centerline at quarter-block stations, trims the ends and the dash gaps, and keeps each column
 * whose profile is owned by that link. A single Work counter caps the samples across all links.
 * The sorted result is hashed into a root.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedLocalRoadNetworkSolver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/** Deterministic, endpoint-trimmed marking overlays selected from the exact functional closure. */
public final class TerracedRoadMarkings {
    public static final String SCHEMA = "dtc-cities:terraced-road-markings:v1";
    /**
     * The same cap bounds the centerline point count, each link's length times four, the total
     * samples across links, and the number of selected cells.
     */
    public static final int MAX_RASTER_SAMPLES = 2_000_000;
    private final Map<ExactTerracedFunctionalGeometryClosure.CellPosition, ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> cells;
    private final String geometryRoot, materialsRoot, root;
    private TerracedRoadMarkings(String geometryRoot, String materialsRoot, String networkRoot,
            Map<ExactTerracedFunctionalGeometryClosure.CellPosition, ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> source) {
        // Copying into a TreeMap sorts the cells by position, so digest iteration order does not
        // depend on the caller's map.
        this.geometryRoot = geometryRoot; this.materialsRoot = materialsRoot; cells = Collections.unmodifiableMap(new TreeMap<>(source));
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Fields are separated by a newline byte rather than length-prefixed.
            for (String part : List.of(SCHEMA, geometryRoot, materialsRoot, networkRoot)) field(digest, part);
            cells.forEach((p, c) -> { field(digest, p.x() + ":" + p.y() + ":" + p.z()); field(digest, c.rootSha256()); });
            root = java.util.HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }
    public static TerracedRoadMarkings compile(ExactTerracedFunctionalGeometryClosure.Receipt geometry,
            ExactTerracedLocalRoadNetworkSolver.Receipt network, TerracedRoadMaterials.Resolved materials) {
        Objects.requireNonNull(geometry); Objects.requireNonNull(network); Objects.requireNonNull(materials);
        require(geometry.rootSha256().equals(geometry.canonicalRootSha256()) && geometry.exactRoadNetworkReceiptRootSha256().equals(network.rootSha256()),
                "Marking graph differs from the exact functional geometry");
        Map<ExactTerracedFunctionalGeometryClosure.CellPosition, TerraceCorridorNetwork.OwnedSurface> owners = new HashMap<>();
        // Surfaces are keyed by x, bodyY and z, and two owners of the same cell throw.
        network.network().ownedSurfaces().forEach(owner -> require(owners.putIfAbsent(new ExactTerracedFunctionalGeometryClosure.CellPosition(
                owner.surface().x(), owner.surface().bodyY(), owner.surface().z()), owner) == null, "Duplicate marking surface ownership"));
        Map<ExactTerracedFunctionalGeometryClosure.CellColumn, ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> mainRoadColumns = new HashMap<>();
        for (ExactTerracedFunctionalGeometryClosure.CorridorGeometry corridor : geometry.corridorGeometries())
            for (ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile : corridor.surfaceProfiles()) {
                TerraceCorridorNetwork.OwnedSurface owner = owners.get(profile.position());
                // Every profile in the geometry must have an owner with the same topHalfY,
                // including profiles that are skipped below.
                require(owner != null && owner.surface().topHalfY() == profile.topHalfY(), "Marking surface is not exactly owned by the source graph");
                // Junction surfaces and surfaces with any non-vehicle role never receive markings.
                if (owner.junctionNodeId().isPresent() || !vehicleOnly(profile.engineeringRoles())) continue;
                var position = profile.position();
                // The raster yields only x/z columns, so two eligible profiles stacked at
                // different heights in one column cannot be told apart and are rejected.
                require(mainRoadColumns.putIfAbsent(new ExactTerracedFunctionalGeometryClosure.CellColumn(position.x(), position.z()), profile) == null,
                        "Ambiguous stacked centerline surfaces");
            }
        TreeMap<ExactTerracedFunctionalGeometryClosure.CellPosition, ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> selected = new TreeMap<>();
        // One Work instance is shared by all links, so the sample budget is cumulative.
        Work work = new Work();
        for (TerraceCorridorNetwork.Link link : network.network().links())
            for (var sample : raster(link.plan().centerline(), materials.markingPolicy(), work).entrySet()) {
                ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile profile = mainRoadColumns.get(sample.getKey());
                // The owner lookup always succeeds here because every stored profile passed the
                // ownership check; columns owned by other links are skipped.
                if (profile == null || !owners.get(profile.position()).sourceLinkIds().contains(link.id())) continue;
                // A cell reached by several links is stored once, so the size check counts
                // distinct cells.
                selected.put(profile.position(), profile);
                require(selected.size() <= MAX_RASTER_SAMPLES, "Marking output budget");
            }
        return new TerracedRoadMarkings(geometry.rootSha256(), materials.rootSha256(), network.rootSha256(), selected);
    }
    /** True only when at least one role is a vehicle surface and no role is anything else. */
    static boolean vehicleOnly(List<LocalRoadEngineeringGeometry.Role> roles) {
        boolean vehicle = false;
        for (var role : roles) switch (role) {
            case ROAD_VEHICLE_SURFACE, TUNNEL_VEHICLE_SURFACE, BRIDGE_VEHICLE_DECK -> vehicle = true;
            case ROAD_SIDEWALK_SURFACE, TUNNEL_SIDEWALK_SURFACE, BRIDGE_SIDEWALK_DECK -> { return false; }
            default -> { return false; }
        }
        return vehicle;
    }

    /** Returns an x/z sample map holding only the first station for each column, trimmed to dashes away from the ends. */
    static Map<ExactTerracedFunctionalGeometryClosure.CellColumn, Double> raster(List<RoadCorridorPlanner.Point> points,
            TerracedRoadMaterials.MarkingPolicy policy, Work work) {
        Objects.requireNonNull(points); Objects.requireNonNull(policy); Objects.requireNonNull(work);
        require(points.size() >= 2 && points.size() <= MAX_RASTER_SAMPLES, "Marking station budget");
        double length = 0.0;
        for (int i = 1; i < points.size(); i++) { length += distance(points.get(i - 1), points.get(i));
            require(Double.isFinite(length) && length * 4.0 <= MAX_RASTER_SAMPLES, "Marking length budget"); }
        TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn, Double> result = new TreeMap<>();
        // Stations sit at (i + 0.5) / 4, clamped to the length; a length of 10.3 gives 42 stations
        // from 0.125 up to 10.375, and the last is clamped to 10.3.
        int count = (int) Math.ceil(length * 4.0);
        // The budget is checked in long arithmetic before it is consumed, and it is spent even on
        // stations that are later trimmed away.
        require((long) work.samples + count <= MAX_RASTER_SAMPLES, "Aggregate marking raster budget");
        work.samples += count;
        double base = 0.0; int segment = 1; double span = distance(points.getFirst(), points.get(1));
        for (int i = 0; i < count; i++) {
            // Stations only increase, so the segment index only moves forward and never passes the
            // last segment.
            double s = Math.min((i + 0.5) / 4.0, length); while (segment < points.size() - 1 && base + span < s) { base += span; segment++; span = distance(points.get(segment - 1), points.get(segment)); }
            // A zero-length segment uses t = 0 instead of dividing by zero.
            var a = points.get(segment - 1); var b = points.get(segment); double t = span == 0 ? 0 : (s - base) / span;
            double x = a.x() + (b.x() - a.x()) * t, z = a.z() + (b.z() - a.z()) * t;
            require(Double.isFinite(x) && Double.isFinite(z) && Math.abs(x) < 30_000_000 && Math.abs(z) < 30_000_000, "Invalid marking coordinates");
            // putIfAbsent keeps the smallest station that falls in each floored column.
            result.putIfAbsent(new ExactTerracedFunctionalGeometryClosure.CellColumn((int) Math.floor(x), (int) Math.floor(z)), s);
        }
        double total = length; int period = policy.dashBlocks() + policy.gapBlocks();
        // With dash 3, gap 2, clearance 2 and length 20: station 1.0 is dropped as too near the
        // start, 5.6 is kept because 5 % 5 = 0 < 3, 8.2 is dropped because 8 % 5 = 3, and 18.5 is
        // dropped because it lies within 2 of the end.
        result.entrySet().removeIf(entry -> entry.getValue() < policy.junctionClearanceBlocks()
                || total - entry.getValue() < policy.junctionClearanceBlocks()
                || (long) Math.floor(entry.getValue()) % period >= policy.dashBlocks());
        return Collections.unmodifiableMap(result);
    }
    private static double distance(RoadCorridorPlanner.Point a, RoadCorridorPlanner.Point b) {
        Objects.requireNonNull(a); Objects.requireNonNull(b); return Math.hypot(b.x() - a.x(), b.z() - a.z()); }
    /**
     * This is a mutable running total of raster samples, shared across the raster calls of one
     * compile.
     */
    static final class Work { int samples; }
    private static void require(boolean ok, String message) { if (!ok) throw new IllegalArgumentException(message); }
    private static void field(MessageDigest digest, String value) { digest.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8)); digest.update((byte) '\n'); }

    /**
     * The returned map is unmodifiable and sorted by cell position.
     */
    public Map<ExactTerracedFunctionalGeometryClosure.CellPosition, ExactTerracedFunctionalGeometryClosure.CorridorSurfaceProfile> cells() { return cells; }
    public String functionalGeometryRootSha256() { return geometryRoot; }
    public String materialsRootSha256() { return materialsRoot; }
    public String rootSha256() { return root; }
    public boolean runtimeEligible() { return false; }
}
