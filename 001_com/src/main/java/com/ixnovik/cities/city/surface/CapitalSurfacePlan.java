/*
 * Builds and checks a bounded plan of generated surface cells, one road-connection plan per
 * building placement across all capitals of a settlement layout. The static from methods match
 * each placement to its catalog candidate and ask BuildingRoadConnectionPlanner for a connection,
 * with the road geometry re-based per capital. The result then goes through the canonical
 * constructor. That constructor re-derives every connection's expected cells from its centerline
 * in normalize, rejects any block claimed twice by surface or clearance, sorts cells and keys, and
 * freezes the map. Identity and SurfacePolicyIdentity pin the plan to a layout digest, catalog and
 * native-asset roots, a world seed and a policy.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.persistence.CapitalSettlementPlan;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner.ConnectionPlan;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner.SurfaceCell;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner.SurfaceKind;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import net.minecraft.nbt.NbtOps;

/** Complete bounded write plan for one generation of surface features. */
public record CapitalSurfacePlan(
        Identity identity,
        SurfacePolicyIdentity policy,
        Map<String, ConnectionPlan> connections) {
    /**
     * Caps how many placements one plan may hold; the constructor also rejects an empty map.
     */
    public static final int MAX_CONNECTIONS = 4096;
    /**
     * Caps the summed count of generated surface cells over all connections; the clearance blocks
     * claimed above those cells are not counted.
     */
    public static final int MAX_SURFACE_CELLS = 262_144;
    /**
     * Sorts by x, then z, then y, which gives each connection's cell list one canonical order no
     * matter how the planner emitted it.
     */
    public static final Comparator<CityBlockPoint> POINT_ORDER = Comparator
            .comparingInt(CityBlockPoint::x)
            .thenComparingInt(CityBlockPoint::z)
            .thenComparingInt(CityBlockPoint::y);

    public CapitalSurfacePlan {
        Objects.requireNonNull(identity, "surface identity");
        Objects.requireNonNull(policy, "surface policy identity");
        Objects.requireNonNull(connections, "surface connections");
        if (connections.isEmpty() || connections.size() > MAX_CONNECTIONS) {
            throw new IllegalArgumentException("Surface connection cardinality is outside bounds");
        }
        // The TreeMap keys connections by placement ID in sorted order, so iteration order is
        // deterministic.
        TreeMap<String, ConnectionPlan> ordered = new TreeMap<>();
        // Maps every claimed block, each surface cell plus its clearance column, to the placement
        // that owns it, across all connections.
        HashMap<CityBlockPoint, String> cells = new HashMap<>();
        int count = 0;
        for (Map.Entry<String, ConnectionPlan> entry : connections.entrySet()) {
            ConnectionPlan plan = normalize(entry.getValue());
            if (!entry.getKey().equals(plan.placementId())) {
                throw new IllegalArgumentException("Surface connection key differs from placement ID");
            }
            // addExact throws ArithmeticException on int overflow; the bound is checked before
            // this connection's cells are claimed.
            count = Math.addExact(count, plan.generatedSurfaceCells().size());
            if (count > MAX_SURFACE_CELLS) {
                throw new IllegalArgumentException("Surface plan exceeds bounded write cardinality");
            }
            for (SurfaceCell cell : plan.generatedSurfaceCells()) {
                claim(cells, cell.position(), plan.placementId());
                // A cell at y=64 with clearanceBlocks 3 also claims y=65, 66 and 67 at the same x
                // and z, so another cell there fails, even one from the same placement.
                for (int y = 1; y <= cell.clearanceBlocks(); y++) {
                    claim(cells, new CityBlockPoint(
                            cell.position().x(), cell.position().y() + y, cell.position().z()),
                            plan.placementId());
                }
            }
            ordered.put(entry.getKey(), plan);
        }
        // Assigning the compact-constructor parameter sets the record field to an unmodifiable
        // view of the sorted, normalized copy.
        connections = Collections.unmodifiableMap(ordered);
    }

    /**
     * Uses BuildingRoadConnectionPlanner.ALIGNED_ROAD as the base geometry.
     */
    public static CapitalSurfacePlan from(CapitalSettlementLayout layout,
            List<CityBuildingCandidate> catalog, SurfacePolicyIdentity policy) {
        return from(layout, catalog, policy, BuildingRoadConnectionPlanner.ALIGNED_ROAD);
    }

    public static CapitalSurfacePlan from(CapitalSettlementLayout layout,
            List<CityBuildingCandidate> catalog, SurfacePolicyIdentity policy,
            BuildingRoadConnectionPlanner.RoadGeometry geometry) {
        Objects.requireNonNull(layout, "bound capital layout");
        HashMap<String, CityBuildingCandidate> byId = new HashMap<>();
        // List.copyOf throws NullPointerException on a null list or element; building IDs must be
        // unique within the catalog.
        for (CityBuildingCandidate candidate : List.copyOf(catalog)) {
            if (byId.put(candidate.buildingId(), candidate) != null) {
                throw new IllegalArgumentException("Duplicate surface candidate " + candidate.buildingId());
            }
        }
        TreeMap<String, ConnectionPlan> plans = new TreeMap<>();
        for (CapitalCity capital : layout.capitals()) {
            // From planner revision 15 on, surface support is relative to the capital's own ground level.
            int capitalGroundY = layout.plannerRevision() >= 15
                    ? capital.cityGroundY() : geometry.groundLevel();
            // Copies the base geometry with only the ground level replaced; below revision 15
            // every capital keeps geometry.groundLevel().
            BuildingRoadConnectionPlanner.RoadGeometry capitalGeometry =
                    new BuildingRoadConnectionPlanner.RoadGeometry(
                    geometry.profileId(), capitalGroundY, geometry.carriagewayWidth(),
                    geometry.minimumPedestrianWidth(), geometry.clearanceBlocks(),
                    geometry.alignAuthoredRoadPlane());
            for (CityBuildingPlacement placement : capital.buildings()) {
                CityBuildingCandidate candidate = byId.get(placement.buildingId());
                if (candidate == null) {
                    throw new IllegalArgumentException("Surface placement is absent from bound catalog");
                }
                // An empty planner result for any single placement aborts the whole plan instead
                // of skipping that building.
                ConnectionPlan plan = BuildingRoadConnectionPlanner.plan(candidate, placement,
                        capital.centerChunkX(), capital.centerChunkZ(), capital.streets(),
                        capitalGeometry).orElseThrow(() -> new IllegalArgumentException(
                        "No safe authored surface connection for " + placement.placementId()));
                // Placement IDs key the combined map, so they must be unique over all capitals,
                // not just within one.
                if (plans.put(placement.placementId(), plan) != null) {
                    throw new IllegalArgumentException("Duplicate surface placement across capitals");
                }
            }
        }
        return new CapitalSurfacePlan(Identity.from(layout), policy, plans);
    }

    /**
     * Recomputes the identity from the layout, which re-encodes and digests it, and compares it
     * and the policy by equality; a mismatch throws IllegalArgumentException.
     */
    public void requireIdentity(CapitalSettlementLayout layout, SurfacePolicyIdentity expectedPolicy) {
        if (!identity.equals(Identity.from(layout)) || !policy.equals(expectedPolicy)) {
            throw new IllegalArgumentException(
                    "Surface plan differs from its pinned layout or policy");
        }
    }

    /**
     * The first claim of a point wins; any later claim throws, whatever its owner.
     */
    private static void claim(Map<CityBlockPoint, String> cells, CityBlockPoint position,
            String placementId) {
        String previous = cells.putIfAbsent(position, placementId);
        if (previous != null) {
            throw new IllegalArgumentException("Duplicate/conflicting surface or clearance cell "
                    + position + " owned by " + previous + "/" + placementId);
        }
    }

    /**
     * Checks one connection plan against its own centerline and returns a copy with the same
     * fields but cells sorted by POINT_ORDER.
     */
    private static ConnectionPlan normalize(ConnectionPlan plan) {
        Objects.requireNonNull(plan, "connection plan");
        requireId(plan.placementId(), "placement");
        requireId(plan.buildingId(), "building");
        requireId(plan.roadProfileId(), "road profile");
        requireAnchor(plan.entranceAnchorId());
        requireAnchor(plan.frontageId());
        Objects.requireNonNull(plan.authoredEntrance(), "authored entrance");
        Objects.requireNonNull(plan.entranceDirection(), "entrance direction");
        Objects.requireNonNull(plan.frontageDirection(), "frontage direction");
        Objects.requireNonNull(plan.roadAccessChunk(), "road access chunk");
        // Width must be 3 to 1024, native offset -319 to 0, and the centerline 2 to 2048 steps.
        // Its first step sits at the authored frontage, is authored and not descending, and its
        // last sits at the road access position.
        if (plan.widthBlocks() < 3 || plan.widthBlocks() > 1024
                || plan.nativeVerticalOffset() > 0 || plan.nativeVerticalOffset() < -319
                || plan.centerline().size() < 2 || plan.centerline().size() > 2048
                || !plan.centerline().getFirst().traversalPosition().equals(plan.authoredFrontage())
                || !plan.centerline().getLast().traversalPosition().equals(plan.roadAccessPosition())
                || !plan.centerline().getFirst().authoredTemplate()
                || plan.centerline().getFirst().descendingStep()) {
            throw new IllegalArgumentException("Surface centerline endpoints/dimensions differ");
        }
        HashMap<CityBlockPoint, SurfaceKind> expected = new HashMap<>();
        boolean gradedSeen = false;
        for (int index = 0; index < plan.centerline().size(); index++) {
            BuildingRoadConnectionPlanner.CorridorStep step = plan.centerline().get(index);
            CityBlockPoint point = Objects.requireNonNull(step.traversalPosition());
            if (index > 0) {
                CityBlockPoint previous = plan.centerline().get(index - 1).traversalPosition();
                int rise = point.y() - previous.y();
                // Each step moves exactly one block along the frontage direction and either keeps
                // y or drops it by one, with descendingStep true exactly on a drop. From (10,70,5)
                // heading +x, the next step must be (11,70,5), or (11,69,5) flagged descending.
                if (point.x() - previous.x() != plan.frontageDirection().chunkOffsetX()
                        || point.z() - previous.z() != plan.frontageDirection().chunkOffsetZ()
                        || rise < -1 || rise > 0
                        || step.descendingStep() != (rise == -1)) {
                    throw new IllegalArgumentException(
                            "Surface centerline is not a continuous directed grade");
                }
            }
            // Authored steps must form an unbroken prefix and never descend; they produce no
            // cells.
            if (step.authoredTemplate()) {
                if (gradedSeen || step.descendingStep()) {
                    throw new IllegalArgumentException(
                            "Surface plan attempts to grade authored template cells");
                }
                continue;
            }
            gradedSeen = true;
            // Centers the approach on the centerline: width 3 gives offsets -1..1, and width 4
            // gives -1..2, so the extra column falls on the positive side.
            int start = -Math.floorDiv(plan.widthBlocks() - 1, 2);
            for (int offset = start; offset < start + plan.widthBlocks(); offset++) {
                // The offset goes on the axis across the travel direction, so a step heading along
                // x spreads in z. The support cell sits one block below the traversal position.
                CityBlockPoint cell = new CityBlockPoint(point.x()
                        + (plan.frontageDirection().chunkOffsetZ() == 0 ? 0 : offset),
                        point.y() - 1, point.z()
                        + (plan.frontageDirection().chunkOffsetX() == 0 ? 0 : offset));
                expected.put(cell, step.descendingStep()
                        ? SurfaceKind.PEDESTRIAN_STAIR : SurfaceKind.LEVEL);
            }
        }
        // At least one graded step is required. Together with the duplicate check below, equal
        // sizes plus per-cell matching make the supplied cells exactly the expected set.
        if (!gradedSeen || expected.size() != plan.generatedSurfaceCells().size()) {
            throw new IllegalArgumentException("Surface support cells do not cover the full approach width");
        }
        HashMap<CityBlockPoint, SurfaceKind> seen = new HashMap<>();
        for (SurfaceCell cell : plan.generatedSurfaceCells()) {
            // Each cell must have its expected kind, appear once and have clearance 2 to 8. Level
            // cells have no stair direction, and stair cells must ascend opposite the frontage
            // direction, back toward the authored entrance.
            if (cell.kind() != expected.get(cell.position())
                    || seen.put(cell.position(), cell.kind()) != null
                    || cell.clearanceBlocks() < 2 || cell.clearanceBlocks() > 8
                    || cell.kind() == SurfaceKind.LEVEL
                    && cell.stairAscendingDirection().isPresent()
                    || cell.kind() == SurfaceKind.PEDESTRIAN_STAIR
                    && (cell.stairAscendingDirection().isEmpty()
                    || cell.stairAscendingDirection().orElseThrow().chunkOffsetX()
                    != -plan.frontageDirection().chunkOffsetX()
                    || cell.stairAscendingDirection().orElseThrow().chunkOffsetZ()
                    != -plan.frontageDirection().chunkOffsetZ())) {
                throw new IllegalArgumentException(
                        "Surface support/stair geometry differs from centerline");
            }
        }
        List<SurfaceCell> sorted = plan.generatedSurfaceCells().stream()
                .sorted(Comparator.comparing(SurfaceCell::position, POINT_ORDER)).toList();
        return new ConnectionPlan(plan.placementId(), plan.buildingId(), plan.entranceAnchorId(),
                plan.authoredEntrance(), plan.entranceDirection(), plan.frontageId(),
                plan.authoredFrontage(), plan.frontageDirection(), plan.roadProfileId(),
                plan.widthBlocks(), plan.nativeVerticalOffset(), plan.roadAccessChunk(),
                plan.roadAccessPosition(), plan.centerline(), sorted);
    }

    /**
     * Accepts only exactly 64 lowercase hex characters.
     */
    static String requireSha256(String value, String name) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a SHA-256 digest");
        }
        return value;
    }

    /**
     * Requires a namespace:path form of lowercase letters, digits and _ . -, with / also allowed
     * in the path.
     */
    private static String requireId(String value, String role) {
        if (value == null || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(role + " is not a canonical ID");
        }
        return value;
    }

    /**
     * Anchors use the path alphabet and may not contain a colon.
     */
    private static void requireAnchor(String value) {
        if (value == null || !value.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Surface anchor is not canonical");
        }
    }

    /**
     * Pins a plan to the world seed and three digests; the compact constructor rejects any digest
     * that is not lowercase SHA-256 hex.
     */
    public record Identity(
            long worldSeed, String layoutRootSha256, String catalogRootSha256,
            String nativeAssetRootSha256) {
        public Identity {
            layoutRootSha256 = requireSha256(layoutRootSha256, "layout root");
            catalogRootSha256 = requireSha256(catalogRootSha256, "catalog root");
            nativeAssetRootSha256 = requireSha256(nativeAssetRootSha256, "native asset root");
        }

        /**
         * The layout root is the digest of the layout re-encoded as a CapitalSettlementPlan in
         * NBT; getOrThrow throws if encoding fails.
         */
        public static Identity from(CapitalSettlementLayout layout) {
            return new Identity(
                    layout.worldSeed(),
                    CapitalSurfacePlanSavedData.digest(CapitalSettlementPlan.CODEC
                            .encodeStart(NbtOps.INSTANCE, CapitalSettlementPlan.from(layout))
                            .getOrThrow()),
                    layout.catalogRootSha256(),
                    layout.nativeAssetRootSha256());
        }
    }

    /** Canonical resolved surface-policy identity. */
    public record SurfacePolicyIdentity(String id, String rootSha256) {
        /**
         * Both fields are validated: the ID must be canonical and the root must be a SHA-256 hex
         * digest.
         */
        public SurfacePolicyIdentity {
            id = requireId(id, "surface policy");
            rootSha256 = requireSha256(rootSha256, "surface policy root");
        }
    }
}
