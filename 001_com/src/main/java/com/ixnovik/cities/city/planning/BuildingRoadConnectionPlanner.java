/*
 * Decides whether a building candidate's authored frontage can be joined to an adjacent road, and
 * if so, builds the block-level route for it. plan first checks the access metadata against the
 * road profile. It then walks a straight centerline outward from the frontage, one block per step,
 * and tests a band of pathWidth cells across the walk at each step. Cells on the lot, off the lot,
 * inside the authored source box and on the sidewalk each have their own rules, and any violation
 * yields an empty result. Surviving cells become level or stair support blocks, which are returned
 * with the centerline in an immutable ConnectionPlan.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Plans a pedestrian connector from a building's frontage through the sidewalk to the road.
 */
public final class BuildingRoadConnectionPlanner {
    /**
     * With carriageway 8, these road profiles leave a 4-block sidewalk on each side. They walk at
     * ground 71, need 3-block-wide paths and give 2 blocks of clearance; ALIGNED_ROAD additionally
     * shifts the authored road plane to ground level.
     */
    public static final RoadGeometry CURRENT_ROAD = new RoadGeometry("b7_cities:owned_test_road", 71, 8, 3, 2);
    public static final RoadGeometry ALIGNED_ROAD = new RoadGeometry("b7_cities:owned_test_road", 71, 8, 3, 2, true);

    private BuildingRoadConnectionPlanner() {}

    /**
     * Convenience overload that plans against CURRENT_ROAD.
     */
    public static Optional<ConnectionPlan> plan(
        CityBuildingCandidate building,
        CityBuildingPlacement placement,
        int originChunkX,
        int originChunkZ,
        Set<CityChunk> streetChunks
    ) {
        return plan(building, placement, originChunkX, originChunkZ, streetChunks, CURRENT_ROAD);
    }

    /**
     * Returns empty whenever the metadata, lot, street set or sidewalk cannot host the connector,
     * and throws only for null arguments, a mismatched placement or coordinate overflow.
     */
    public static Optional<ConnectionPlan> plan(
        CityBuildingCandidate building,
        CityBuildingPlacement placement,
        int originChunkX,
        int originChunkZ,
        Set<CityChunk> streetChunks,
        RoadGeometry road
    ) {
        Objects.requireNonNull(building, "candidate");
        Objects.requireNonNull(placement, "placement");
        Objects.requireNonNull(streetChunks, "streets");
        Objects.requireNonNull(road, "road geometry");
        // Re-placing the candidate with the placement's own id and corner must reproduce the
        // placement, which ties the two arguments to the same building.
        if (!building.place(placement.placementId(), placement.topLeft()).equals(placement)) {
            throw new IllegalArgumentException("Connection candidate differs from its placement");
        }
        if (building.accessMetadata().isEmpty()) {
            return Optional.empty();
        }
        var access = building.accessMetadata().orElseThrow();
        // Only access metadata matching this road profile and a pedestrian connection is supported.
        if (!road.profileId().equals(access.requiredRoadProfileId())
                || !access.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)
                || access.frontagePoint().y() != access.roadSurfaceY() + 1
                || access.roadSurfaceY() < 0
                || !java.util.Set.of("", "footpath", "pedestrian").contains(access.connectionCategory())) {
            return Optional.empty();
        }
        // The aligned profile only accepts trader pads whose road surface is authored at y=0.
        if (road.alignAuthoredRoadPlane()
                && building.traderMetadata().isPresent()
                && access.roadSurfaceY() != 0) {
            return Optional.empty();
        }
        // Vertical offset that moves the authored road plane onto the native ground level.
        int authoredGroundY = road.alignAuthoredRoadPlane() ? -access.roadSurfaceY() : 0;
        // The path is at least the road's pedestrian minimum but may be widened by the metadata;
        // it must still fit the lot width.
        int pathWidth = Math.max(road.minimumPedestrianWidth(), access.connectorWidth());
        if (pathWidth > access.requiredLotWidth()) {
            return Optional.empty();
        }
        PrimaryTraderSite.Direction outward = access.frontageDirection();
        int widthBlocks = building.widthChunks() * 16;
        int depthBlocks = building.depthChunks() * 16;
        // Counts the steps from the frontage until the walk leaves the lot on its outward side;
        // the loop below requires every step from here on to be off-lot. Example, NORTH with
        // frontage z=5: the walk leaves at step 6.
        int approachStart = switch (outward) {
            case NORTH -> access.frontagePoint().z() + 1;
            case EAST -> widthBlocks - access.frontagePoint().x();
            case SOUTH -> depthBlocks - access.frontagePoint().z();
            case WEST -> access.frontagePoint().x() + 1;
        };
        // Number of steps, after the frontage, that still lie inside the authored source box;
        // these steps are landings and generate no blocks.
        int sourceSetback = switch (outward) {
            case NORTH -> access.frontagePoint().z() - access.sourceMinimum().z();
            case EAST -> access.sourceMaximum().x() - access.frontagePoint().x();
            case SOUTH -> access.sourceMaximum().z() - access.frontagePoint().z();
            case WEST -> access.frontagePoint().x() - access.sourceMinimum().x();
        };
        // The aligned layout uses asymmetric sidewalks of 5 blocks (north and west) or 4 blocks
        // (east and south), matching the bands in onApproachSidewalk.
        int sidewalkWidth = road.alignAuthoredRoadPlane() ? 3 + switch (outward) {
            case NORTH, WEST -> 2;
            case EAST, SOUTH -> 1;
        } : road.sidewalkWidth();
        // Index of the last step, so the walk covers the lot part plus exactly sidewalkWidth
        // sidewalk steps.
        int totalLength = approachStart + sidewalkWidth - 1;
        // Non-aligned roads descend roadSurfaceY blocks; aligned roads have already lowered the
        // entrance by that amount, so they do not descend.
        int stepDrop = access.roadSurfaceY() + authoredGroundY;
        // The route must reach the metadata's road-edge distance and must have enough steps past
        // the source to finish the drop at one block per step.
        if (totalLength < access.distanceToRoadEdge() || stepDrop > totalLength - sourceSetback) {
            return Optional.empty();
        }

        // The lot's world origin in blocks; multiplyExact throws ArithmeticException instead of
        // wrapping.
        int baseX = Math.multiplyExact(originChunkX + placement.topLeft().x(), 16);
        int baseZ = Math.multiplyExact(originChunkZ + placement.topLeft().z(), 16);
        // The entrance sits at roadSurfaceY + 1 above the shifted ground. Example: CURRENT_ROAD
        // with roadSurfaceY 2 gives y 74, and the walk ends at 72, one above ground 71.
        CityBlockPoint entrance = absolute(baseX, baseZ, road.groundLevel() + authoredGroundY, access.frontagePoint());
        List<CorridorStep> path = new ArrayList<>();
        List<SurfaceCell> cells = new ArrayList<>();
        CityChunk roadchunk = null;
        for (int step = 0; step <= totalLength; step++) {
            int localX = access.frontagePoint().x() + outward.chunkOffsetX() * step;
            int localZ = access.frontagePoint().z() + outward.chunkOffsetZ() * step;
            // Past the source, descend one block per step until the full drop is reached.
            int descent = Math.min(stepDrop, Math.max(0, step - sourceSetback));
            int surfaceY = entrance.y() - descent;
            // Landing covers the frontage step and the steps inside the source; the stair steps
            // are the stepDrop steps immediately after it.
            boolean landing = step <= sourceSetback;
            boolean stair = step > sourceSetback && step <= sourceSetback + stepDrop;
            path.add(new CorridorStep(new CityBlockPoint(baseX + localX, surfaceY, baseZ + localZ), landing, stair));
            // Centres the band on the centerline. Width 3 gives offsets -1..1; width 4 gives
            // -1..2, with the extra cell on the positive side.
            int startOffset = -Math.floorDiv(pathWidth - 1, 2);
            for (int offset = startOffset; offset < startOffset + pathWidth; offset++) {
                // The offset is applied only on the axis perpendicular to the walk.
                int x = localX + (outward.chunkOffsetZ() == 0 ? 0 : offset);
                int z = localZ + (outward.chunkOffsetX() == 0 ? 0 : offset);
                // Chunk containing the cell, relative to the placement's top-left chunk; floorDiv
                // keeps negative local coordinates in the chunk before.
                CityChunk ownerChunk = new CityChunk(
                        placement.topLeft().x() + Math.floorDiv(x, 16),
                        placement.topLeft().z() + Math.floorDiv(z, 16)
                );
                boolean canopyCell = x >= 0 && x < widthBlocks && z >= 0 && z < depthBlocks;
                // Any cell off the footprint must fall in a known street chunk.
                if (!canopyCell && !streetChunks.contains(ownerChunk)) {
                    return Optional.empty();
                }
                if (step >= approachStart) {
                    // Cells beyond the lot must lie on the road chunk's sidewalk.
                    if (canopyCell || !onApproachSidewalk(x, z, outward, road)) {
                        return Optional.empty();
                    }
                    // Only the centre cell records the road chunk, so the last sidewalk step
                    // decides it.
                    if (offset == 0) {
                        roadchunk = ownerChunk;
                    }
                } else if (!canopyCell) {
                    return Optional.empty();
                }
                // Source-box cells are authored by the template, so they are valid only on landing
                // steps and are skipped. Conversely, a landing cell outside the box fails the
                // plan.
                if (insideSource(x, z, access)) {
                    if (!landing) {
                        return Optional.empty();
                    }
                    continue;
                }
                if (landing) {
                    return Optional.empty();
                }
                // Support goes one block below the walking height. Stairs record the direction
                // back toward the building as their ascending side.
                cells.add(new SurfaceCell(
                        new CityBlockPoint(baseX + x, surfaceY - 1, baseZ + z),
                        stair ? SurfaceKind.PEDESTRIAN_STAIR : SurfaceKind.LEVEL,
                        stair ? Optional.of(opposite(outward)) : Optional.empty(),
                        road.clearanceBlocks()
                ));
            }
        }
        // A plan needs a recorded road chunk and must finish exactly one block above road ground
        // level.
        if (roadchunk == null || path.getLast().traversalPosition().y() != road.groundLevel() + 1) {
            return Optional.empty();
        }
        return Optional.of(new ConnectionPlan(
            placement.placementId(),
            building.buildingId(),
            access.entranceAnchorId(),
            absolute(baseX, baseZ, road.groundLevel() + authoredGroundY, access.entrancePoint()),
            access.entranceDirection(),
            access.frontageId(),
            entrance,
            outward,
            road.profileId(),
            pathWidth,
            authoredGroundY,
            roadchunk,
            path.getLast().traversalPosition(),
            path,
            cells
        ));
    }

    /**
     * Inclusive box test against the source bounds in lot-local coordinates.
     */
    private static boolean insideSource(
        int x,
        int z,
        CityBuildingCandidate.BuildingAccessMetadata access
    ) {
        return x >= access.sourceMinimum().x()
                && x <= access.sourceMaximum().x()
                && z >= access.sourceMinimum().z()
                && z <= access.sourceMaximum().z();
    }

    /**
     * Checks that a cell lies in the sidewalk band on the side of its road chunk that faces the
     * lot.
     */
    private static boolean onApproachSidewalk(
        int x,
        int z,
        PrimaryTraderSite.Direction outward,
        RoadGeometry road
    ) {
        if (road.alignAuthoredRoadPlane()) {
            // Fixed, asymmetric sidewalk bands of the aligned road layout.
            return switch (outward) {
                case NORTH -> Math.floorMod(z, 16) >= 11;
                case EAST -> Math.floorMod(x, 16) <= 3;
                case SOUTH -> Math.floorMod(z, 16) <= 3;
                case WEST -> Math.floorMod(x, 16) >= 11;
            };
        }
        // Non-aligned band: for example, sidewalk width 4 with outward NORTH accepts z mod 16 in
        // 12..15.
        int sidewalkWidth = road.sidewalkWidth();
        return switch (outward) {
            case NORTH -> Math.floorMod(z, 16) >= 16 - sidewalkWidth;
            case EAST -> Math.floorMod(x, 16) < sidewalkWidth;
            case SOUTH -> Math.floorMod(z, 16) < sidewalkWidth;
            case WEST -> Math.floorMod(x, 16) >= 16 - sidewalkWidth;
        };
    }

    /**
     * Used as the ascending direction of descending stairs.
     */
    private static PrimaryTraderSite.Direction opposite(PrimaryTraderSite.Direction direction) {
        return switch (direction) {
            case NORTH -> PrimaryTraderSite.Direction.SOUTH;
            case EAST -> PrimaryTraderSite.Direction.WEST;
            case SOUTH -> PrimaryTraderSite.Direction.NORTH;
            case WEST -> PrimaryTraderSite.Direction.EAST;
        };
    }

    /**
     * Converts a lot-local point to world coordinates, offsetting its y by the given ground
     * height.
     */
    private static CityBlockPoint absolute(int originX, int originZ, int groundY, CityBuildingCandidate.LocalPoint point) {
        return new CityBlockPoint(originX + point.x(), groundY + point.y(), originZ + point.z());
    }

    /** The native height and asphalt span for road walks; no live assets are inspected here. */
    public record RoadGeometry(
        String profileId,
        int groundLevel,
        int carriagewayWidth,
        int minimumPedestrianWidth,
        int clearanceBlocks,
        boolean alignAuthoredRoadPlane
    ) {
        /**
         * Builds a profile with no plane alignment.
         */
        public RoadGeometry(
                String profileId,
                int groundLevel,
                int carriagewayWidth,
                int minimumPedestrianWidth,
                int clearanceBlocks
        ) {
            this(profileId, groundLevel, carriagewayWidth, minimumPedestrianWidth, clearanceBlocks, false);
        }

        /**
         * Rejects a profile id that is not in namespace:path form, as well as any height, width or
         * clearance outside the ranges below. Carriageway must be even so the two sidewalks are
         * equal.
         */
        public RoadGeometry {
            Objects.requireNonNull(profileId, "road profile");
            if (!profileId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                    || groundLevel < -64
                    || groundLevel > 300
                    || carriagewayWidth < 2
                    || carriagewayWidth > 14
                    || carriagewayWidth % 2 != 0
                    || minimumPedestrianWidth < 3
                    || minimumPedestrianWidth > 16
                    || clearanceBlocks < 2
                    || clearanceBlocks > 8) {
                throw new IllegalArgumentException("Road geometry is outside its native tile contract");
            }
        }

        /**
         * Each sidewalk gets half the non-carriageway part of a 16-block chunk; carriageway 8
         * gives 4.
         */
        public int sidewalkWidth() {
            return (16 - carriagewayWidth) / 2;
        }
    }

    public enum SurfaceKind { LEVEL, PEDESTRIAN_STAIR }

    /** A centerline cell of the connector route. */
    public record CorridorStep(
        CityBlockPoint traversalPosition,
        boolean authoredTemplate,
        boolean descendingStep
    ) {}

    /** A generated support or stair block below the route surface. */
    public record SurfaceCell(
        CityBlockPoint position,
        SurfaceKind kind,
        Optional<PrimaryTraderSite.Direction> stairAscendingDirection,
        int clearanceBlocks
    ) {}

    /** The planned connector between a building entrance and the road. */
    public record ConnectionPlan(
        String placementId,
        String buildingId,
        String entranceAnchorId,
        CityBlockPoint authoredEntrance,
        PrimaryTraderSite.Direction entranceDirection,
        String frontageId,
        CityBlockPoint authoredFrontage,
        PrimaryTraderSite.Direction frontageDirection,
        String roadProfileId,
        int widthBlocks,
        int nativeVerticalOffset,
        CityChunk roadAccessChunk,
        CityBlockPoint roadAccessPosition,
        List<CorridorStep> centerline,
        List<SurfaceCell> generatedSurfaceCells
    ) {
        /**
         * Stores unmodifiable copies, so later changes to the planner's lists do not affect the
         * plan; List.copyOf also rejects null elements.
         */
        public ConnectionPlan {
            centerline = List.copyOf(centerline);
            generatedSurfaceCells = List.copyOf(generatedSurfaceCells);
        }
    }
}
