/*
 * Holds the value types and geometry helpers of a coarse terraced layout search. It places
 * building or public-space tasks on pads and scores each placement from its terrain assessment,
 * its distance to the search center and, outside the city, its clearance from the city border.
 * Building access comes from the catalog entrance and road frontage, turned with the pad rotation;
 * public-space access comes from the chosen side. Immutable State values collect placements sorted
 * by task ID, so two states over the same tasks can be compared index by index for spatial,
 * building-diversity and road-access distance. Road access anchors sit just outside the facing pad
 * side, offset by the configured travel width.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.NavigableSet;
import java.util.Objects;

public final class TerracedCoarseLayoutSolver {

    public enum CorridorKind {
        CONTOUR,
        SWITCHBACK,
        /**
         * Invalid routes and invalid observations both report this kind, paired with
         * Integer.MAX_VALUE risk and valid false.
         */
        TUNNEL_REVIEW_REQUIRED,
        BRIDGE_REVIEW_REQUIRED
    }

    /**
     * A finished public-space pad; the constructor rejects a null kind or bounds, and an access
     * point outside the pad.
     */
    public record PublicSpacePad(String id, String minimumId, TerracedCityRequirementSet.PublicSpaceKind kind,
                                 BlockRect bounds, int surfaceY, int accessX, int accessZ) {
        public PublicSpacePad {
            Objects.requireNonNull(kind, "public-space kind");
            Objects.requireNonNull(bounds, "public-space bounds");
            // Bounds are half-open, so a pad with minX 0 and maxXExclusive 16 accepts accessX 0
            // through 15 only.
            require(accessX >= bounds.minX() && accessX < bounds.maxXExclusive()
                            && accessZ >= bounds.minZ() && accessZ < bounds.maxZExclusive(),
                    "Public-space access escapes its pad");
        }
    }

    /**
     * A candidate pad rectangle with its shape; the tie breaker is copied into the Placement and
     * XOR-combined by State.
     */
    private record OriginShape(BlockRect bounds, Shape shape, long tieBreaker) {
    }

    /**
     * weightedScore feeds the placement base score, and State sums the other volume and wall
     * totals across all placements.
     */
    private record TerrainAssessment(int surfaceY, long cutVolume, long fillVolume, long grossForm, long wallArea,
                                     long wallLength, long changedArea, long weightedScore) {
    }

    /**
     * Resolved access of a pad; primaryRoadFrontage is non-null only for building tasks, matching
     * the Placement invariant.
     */
    private record PadAccess(int x, int z, CityBuildingMetadataAdapter.Direction facing,
                             PrimaryRoadFrontage primaryRoadFrontage) {
        /**
         * Buildings anchor their road at the catalog road frontage and its side rather than at the
         * entrance; public spaces use the access point and its facing.
         */
        private RoadAccessAnchor roadAccessAnchor(BlockRect bounds, int surfaceY, int surfaceWidth) {
            return primaryRoadFrontage == null
                    ? lotRoadAccessAnchor(bounds, surfaceY, x, z, facing, surfaceWidth)
                    : lotRoadAccessAnchor(bounds, surfaceY, primaryRoadFrontage.x(), primaryRoadFrontage.z(),
                    primaryRoadFrontage.side(), surfaceWidth);
        }
    }

    /**
     * One task fixed to one pad, with its access geometry, terrain assessment and score; State
     * compares placements field by field.
     */
    private record Placement(Task task, BlockRect bounds, Shape shape, int surfaceY, int accessX, int accessZ,
                             CityBuildingMetadataAdapter.Direction accessFacing,
                             PrimaryRoadFrontage primaryRoadFrontage, boolean insideCity,
                             int distanceFromCityBorderBlocks, TerrainAssessment terrain, long baseScore, long tieBreaker,
                             String variantKey) {
        private Placement {
            Objects.requireNonNull(task, "placement task");
            // A building must carry a road frontage and a public space must not; asBuildingPad and
            // roadAccessAnchor dereference the frontage on that basis.
            require((task.kind() == TaskKind.BUILDING) == (primaryRoadFrontage != null),
                    "Placement primary road frontage differs from its task kind");
        }

        private static Placement of(Task task, OriginShape placed, TerrainAssessment terrain, boolean insideCity,
                                    int quantizedCityClearanceDistance, TerracedCityPlanningBasis basis) {
            return of(task, placed, terrain, insideCity, quantizedCityClearanceDistance, basis,
                    accessGeometry(task, placed));
        }

        /**
         * Derives the entrance point, its facing and, for buildings only, the road frontage, all
         * in world block coordinates of the placed pad.
         */
        private static PadAccess accessGeometry(Task task, OriginShape placed) {
            int accessX;
            int accessZ;
            CityBuildingMetadataAdapter.Direction facing;
            PrimaryRoadFrontage primaryRoadFrontage = null;
            if (task.kind() == TaskKind.BUILDING) {
                CityBuildingMetadataAdapter.Profile profile = task.building().catalogBuilding().profile();
                // Footprint dimensions are multiplied by 16 to get the native padded envelope in
                // blocks; for example dimX 2 and dimZ 3 give 32 by 48.
                int nativeWidth = Math.multiplyExact(profile.nativeFootprint().dimX(), 16);
                int nativeDepth = Math.multiplyExact(profile.nativeFootprint().dimZ(), 16);
                // A quarter turn to EAST or WEST swaps the extents, so a 32 by 48 native envelope
                // turned EAST needs a pad 48 wide and 32 deep; any mismatch fails.
                boolean swapped = placed.shape().rotation() == CityBuildingMetadataAdapter.Direction.EAST
                        || placed.shape().rotation() == CityBuildingMetadataAdapter.Direction.WEST;
                require((swapped ? nativeDepth : nativeWidth) == placed.bounds().widthBlocks()
                                && (swapped ? nativeWidth : nativeDepth) == placed.bounds().depthBlocks(),
                        "Rotated native tile envelope differs from its exact pad");
                // The entrance is first mapped to pad-local coordinates for the rotation, then
                // shifted by the pad minimum corner; addExact throws on int overflow.
                int[] access = transformNativePadded(profile, profile.primaryEntrance().position(), placed.shape().rotation());
                accessX = Math.addExact(placed.bounds().minX(), access[0]);
                accessZ = Math.addExact(placed.bounds().minZ(), access[1]);
                // The entrance facing turns by the same rotation as the footprint, so it keeps
                // pointing out of the same building side.
                facing = rotate(profile.primaryEntrance().facing(), placed.shape().rotation());
                require(accessX >= placed.bounds().minX() && accessX < placed.bounds().maxXExclusive()
                                && accessZ >= placed.bounds().minZ() && accessZ < placed.bounds().maxZExclusive(),
                        "Transformed catalog entrance escapes its rotated pad");
                // The road frontage goes through the same transform as the entrance, so frontage
                // and entrance agree on the rotated pad.
                CityBuildingMetadataAdapter.RoadFrontage frontage = profile.roadFrontage();
                int[] transformedFrontage = transformNativePadded(profile, frontage.position(), placed.shape().rotation());
                primaryRoadFrontage = new PrimaryRoadFrontage(frontage.connectorId(),
                        Math.addExact(placed.bounds().minX(), transformedFrontage[0]),
                        Math.addExact(placed.bounds().minZ(), transformedFrontage[1]),
                        rotate(frontage.side(), placed.shape().rotation()));
            } else {
                // For public spaces the shape's rotation field holds the selected access side, so
                // a null rotation is rejected here.
                facing = Objects.requireNonNull(placed.shape().rotation(), "selected public access side");
                SurfaceMesh.Point access = publicAccessPoint(placed.bounds(), facing);
                accessX = access.x();
                accessZ = access.z();
            }
            return new PadAccess(accessX, accessZ, facing, primaryRoadFrontage);
        }

        private static Placement of(Task task, OriginShape placed, TerrainAssessment terrain, boolean insideCity,
                                    int quantizedCityClearanceDistance, TerracedCityPlanningBasis basis,
                                    PadAccess access) {
            // Base score is terrain weight plus distance to the search center; for example weight
            // 120 and distance 30 give 150, and outside the city a clearance of 8 makes it 158.
            long score = Math.addExact(terrain.weightedScore(), distanceToCenter(placed.bounds(), basis.searchCenterChunk()));
            // Placements outside the city also pay their distance from the city border.
            if (!insideCity) {
                score = Math.addExact(score, quantizedCityClearanceDistance);
            }
            return new Placement(task, placed.bounds(), placed.shape(), terrain.surfaceY(), access.x(), access.z(),
                    access.facing(), access.primaryRoadFrontage(), insideCity, quantizedCityClearanceDistance,
                    terrain, score, placed.tieBreaker(), placed.shape().variantKey());
        }

        /**
         * Only valid for building tasks, because it reads the demand binding and the non-null
         * primary road frontage.
         */
        private BuildingPad asBuildingPad() {
            TerracedCatalogDemandReceipt.DemandBinding binding = task.building();
            // The pad ID is a fixed prefix plus the resource suffix of the task ID.
            return new BuildingPad("b7_cities:coarse_building/" + resourceSuffix(task.id()), binding.demandId(),
                    binding.demand().zonePoolId(), binding.catalogBuilding().buildingId(),
                    binding.catalogBuilding().multibuildingId(), binding.catalogBuilding().rootSha256(),
                    shape.rotation(), shape.widthTiles(), shape.depthTiles(), bounds, surfaceY, accessX, accessZ,
                    accessFacing, primaryRoadFrontage.id(), primaryRoadFrontage.x(), primaryRoadFrontage.z(),
                    primaryRoadFrontage.side(), task.primaryTrader(), insideCity, distanceFromCityBorderBlocks);
        }

        /**
         * Same anchor choice as PadAccess.roadAccessAnchor, but computed from the stored placement
         * fields.
         */
        private RoadAccessAnchor roadAccessAnchor(int surfaceWidth) {
            if (task.kind() == TaskKind.BUILDING) {
                return lotRoadAccessAnchor(bounds, surfaceY, primaryRoadFrontage.x(),
                        primaryRoadFrontage.z(), primaryRoadFrontage.side(), surfaceWidth);
            }
            return lotRoadAccessAnchor(bounds, surfaceY, accessX, accessZ, accessFacing, surfaceWidth);
        }

        /**
         * Only valid for public-space tasks, because it reads task.publicSpace().
         */
        private PublicSpacePad asPublicSpacePad() {
            return new PublicSpacePad("b7_cities:coarse_public/" + resourceSuffix(task.id()), task.publicSpace().id(),
                    task.publicSpace().kind(), bounds, surfaceY, accessX, accessZ);
        }
    }

    /**
     * A building's main road connection point in world blocks; the ID must be non-blank and the
     * side non-null.
     */
    private record PrimaryRoadFrontage(String id, int x, int z, CityBuildingMetadataAdapter.Direction side) {
        private PrimaryRoadFrontage {
            require(id != null && !id.isBlank(), "Primary road-frontage ID is empty");
            Objects.requireNonNull(side, "primary road-frontage side");
        }
    }

    /**
     * An immutable partial layout; every change returns a new State with a defensive copy of the
     * placement list.
     */
    private record State(List<Placement> placements) {
        private State {
            placements = List.copyOf(placements);
        }

        private static State empty() {
            return new State(List.of());
        }

        /**
         * Sorting by task ID after each add makes states that hold the same tasks line up index by
         * index, which the distance comparisons below require.
         */
        private State add(Placement placement) {
            List<Placement> next = new ArrayList<>(placements);
            next.add(placement);
            next.sort(Comparator.comparing(candidate -> candidate.task().id()));
            return new State(next);
        }

        private long cutVolume() {
            return sumExact(placements, placement -> placement.terrain().cutVolume());
        }

        private long fillVolume() {
            return sumExact(placements, placement -> placement.terrain().fillVolume());
        }

        private long grossForm() {
            return sumExact(placements, placement -> placement.terrain().grossForm());
        }

        private long wallArea() {
            return sumExact(placements, placement -> placement.terrain().wallArea());
        }

        private long wallLength() {
            return sumExact(placements, placement -> placement.terrain().wallLength());
        }

        private long changedArea() {
            return sumExact(placements, placement -> placement.terrain().changedArea());
        }

        private long placementScore() {
            return sumExact(placements, Placement::baseScore);
        }

        /** Network deficit of this state's placements against the planning basis. */
        private int geometricNetworkDeficit(TerracedCityPlanningBasis basis) {
            return TerracedCoarseLayoutSolver.geometricNetworkDeficit(basis, placements);
        }

        /**
         * XOR makes the result independent of placement order; an empty state yields 0, and two
         * equal tie breakers cancel each other.
         */
        private long tieBreaker() {
            long hash = 0L;
            for (Placement placement : placements) {
                hash ^= placement.tieBreaker();
            }
            return hash;
        }

        /**
         * Reducing from an empty string gives each entry a leading separator, for example
         * "|a@bounds:v:64|b@bounds:w:70"; an empty state yields "".
         */
        private String signature() {
            return placements.stream().map(placement -> placement.task().id() + "@" + placement.bounds()
                            + ":" + placement.variantKey() + ":" + placement.surfaceY())
                    .reduce("", (left, right) -> left + "|" + right);
        }

        /**
         * Returns Long.MAX_VALUE when there are no other states, so a state with nothing to
         * compare against ranks as maximally distant.
         */
        private long minimumSpatialDistance(List<State> others) {
            long minimum = Long.MAX_VALUE;
            for (State other : others) {
                minimum = Math.min(minimum, spatialDistance(other));
            }
            return minimum;
        }

        /**
         * Like minimumSpatialDistance, but counts only non-primary-trader buildings; also
         * Long.MAX_VALUE for an empty list.
         */
        private long minimumNonPrimaryBuildingSpatialDistance(List<State> others) {
            long minimum = Long.MAX_VALUE;
            for (State other : others) {
                minimum = Math.min(minimum, nonPrimaryBuildingSpatialDistance(other));
            }
            return minimum;
        }

        /**
         * A key built only from the IDs and bounds of non-primary buildings, so variants, heights,
         * public spaces and primary traders do not change it.
         */
        private String nonPrimaryBuildingLineage() {
            return placements.stream()
                    .filter(placement -> placement.task().kind() == TaskKind.BUILDING
                            && !placement.task().primaryTrader())
                    .map(placement -> placement.task().id() + '@' + placement.bounds())
                    .reduce("", (left, right) -> left + '|' + right);
        }

        /**
         * Both states must hold the same tasks in the same sorted order; the check throws
         * otherwise.
         */
        private long nonPrimaryBuildingSpatialDistance(State other) {
            require(placements.size() == other.placements.size(),
                    "Coarse building-diversity comparison has different task counts");
            long sum = 0L;
            int buildings = 0;
            for (int index = 0; index < placements.size(); index++) {
                Placement own = placements.get(index);
                Placement foreign = other.placements.get(index);
                require(own.task().id().equals(foreign.task().id()),
                        "Coarse building-diversity comparison has different tasks");
                if (own.task().kind() == TaskKind.BUILDING && !own.task().primaryTrader()) {
                    sum = Math.addExact(sum, boundsDistance(own.bounds(), foreign.bounds()));
                    buildings++;
                }
            }
            return buildings == 0 ? 0L : sum;
        }

        /**
         * Sums the bounds distance over all placements, buildings and public spaces alike.
         */
        private long spatialDistance(State other) {
            require(placements.size() == other.placements.size(),
                    "Coarse beam spatial comparison has different task counts");
            long sum = 0L;
            for (int index = 0; index < placements.size(); index++) {
                Placement own = placements.get(index);
                Placement foreign = other.placements.get(index);
                require(own.task().id().equals(foreign.task().id()),
                        "Coarse beam spatial comparison has different tasks");
                sum = Math.addExact(sum, boundsDistance(own.bounds(), foreign.bounds()));
            }
            return sum;
        }

        /**
         * Adds the absolute differences of the four rectangle edges in long arithmetic; a
         * same-size rectangle shifted 3 blocks east scores 6, because minX and maxXExclusive each
         * differ by 3.
         */
        private static long boundsDistance(BlockRect left, BlockRect right) {
            return Math.addExact(Math.addExact(Math.abs((long) left.minX() - right.minX()),
                            Math.abs((long) left.minZ() - right.minZ())),
                    Math.addExact(Math.abs((long) left.maxXExclusive() - right.maxXExclusive()),
                            Math.abs((long) left.maxZExclusive() - right.maxZExclusive())));
        }

        /**
         * For each other state, sums the horizontal distance between matching road access anchors,
         * then keeps the smallest sum, or Long.MAX_VALUE when the list is empty.
         */
        private long minimumAccessDistance(List<State> others, TerracedCityPlanningBasis basis) {
            long minimum = Long.MAX_VALUE;
            // Every anchor is built with the same travel surface width, so only pad position and
            // frontage side differ between the two states.
            int clearWidth = travelSurfaceWidth(basis);
            for (State other : others) {
                require(placements.size() == other.placements.size(), "Coarse access comparison task counts differ");
                long sum = 0L;
                for (int index = 0; index < placements.size(); index++) {
                    Placement own = placements.get(index);
                    Placement foreign = other.placements.get(index);
                    require(own.task().id().equals(foreign.task().id()), "Coarse access comparison tasks differ");
                    sum = Math.addExact(sum, horizontalAccessDistance(
                            own.roadAccessAnchor(clearWidth), foreign.roadAccessAnchor(clearWidth)));
                }
                minimum = Math.min(minimum, sum);
            }
            return minimum;
        }

    }

    /**
     * Manhattan distance on X and Z only; anchor height is ignored.
     */
    static long horizontalAccessDistance(RoadAccessAnchor left, TerracedCoarseLayoutSolver.RoadAccessAnchor right) {
        return Math.addExact(Math.abs((long) left.blockX() - right.blockX()),
                Math.abs((long) left.blockZ() - right.blockZ()));
    }

    /**
     * widthTiles and depthTiles feed the building pad, while rotation is the catalog rotation for
     * buildings and the access side for public spaces.
     */
    private record Shape(int widthBlocks, int depthBlocks, int widthTiles, int depthTiles,
                         CityBuildingMetadataAdapter.Direction rotation, String variantKey) {
    }

    /** Candidate corridor route; an invalid route carries maximal risk. */
    record Route(List<TerracedCityRequirementSet.ChunkCell> path, CorridorKind kind, int minimumY,
                         int maximumY, int maximumStepBlocks, int waterCells, int risk, boolean valid) {
        /**
         * An invalid route keeps its path but carries zero heights and counts.
         */
        private static Route invalid(List<TerracedCityRequirementSet.ChunkCell> path) {
            return new Route(path, CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
        }
    }

    record RouteObservation(CorridorKind kind, int minimumY, int maximumY, int maximumStepBlocks,
                                    int waterCells, int risk, boolean valid) {
        /**
         * Because && binds tighter than ||, a valid observation needs an ordered Y range and
         * non-negative counts, while an invalid one needs only risk equal to Integer.MAX_VALUE.
         */
        RouteObservation {
            Objects.requireNonNull(kind, "observed corridor kind");
            require(valid && minimumY <= maximumY && maximumStepBlocks >= 0
                            && waterCells >= 0 && risk >= 0
                    || !valid && risk == Integer.MAX_VALUE,
                    "Coarse route observation is invalid");
        }

        private static RouteObservation invalid() {
            return new RouteObservation(CorridorKind.TUNNEL_REVIEW_REQUIRED, 0, 0, 0, 0, Integer.MAX_VALUE, false);
        }
    }

    private enum TaskKind {BUILDING, PUBLIC_SPACE}

    /** Derives the road anchor just outside the pad side that the access faces, offset by the configured width. */
    static RoadAccessAnchor lotRoadAccessAnchor(BlockRect parcelLimits, int parcelSurfaceY,
                                                int walkwayElbowX, int walkwayElbowZ,
                                                CityBuildingMetadataAdapter.Direction sideUsedForRoadOrientation,
                                                int walkwayBlocks) {
        // The source point must lie inside the half-open pad and the width must be at least 1, or
        // the method throws.
        Objects.requireNonNull(parcelLimits, "road-access pad bounds");
        Objects.requireNonNull(sideUsedForRoadOrientation, "road-access outward side");
        require(walkwayElbowX >= parcelLimits.minX() && walkwayElbowX < parcelLimits.maxXExclusive()
                && walkwayElbowZ >= parcelLimits.minZ() && walkwayElbowZ < parcelLimits.maxZExclusive(),
                "Road-access source point lies outside its pad");
        require(walkwayBlocks >= 1, "Road and both footpaths must have a positive configured width");
        // The width splits into a continuation half and an elbow half; for width 5 both are 2, and
        // for width 4 they are 2 and 1.
        int continuationHalf = walkwayBlocks / 2;
        int elbowHalf = Math.subtractExact(Math.subtractExact(walkwayBlocks, continuationHalf), 1);
        int elbowX = walkwayElbowX;
        int elbowZ = walkwayElbowZ;
        switch (sideUsedForRoadOrientation) {
            // North of a pad with minZ 100 and width 5, the anchor Z is 100 - 1 - 2 = 97.
            case NORTH -> elbowZ = Math.subtractExact(Math.subtractExact(parcelLimits.minZ(), 1), elbowHalf);
            // South of a pad with maxZExclusive 116 and width 5, the anchor Z is 116 + 2 = 118.
            case SOUTH -> elbowZ = Math.addExact(parcelLimits.maxZExclusive(), continuationHalf);
            case EAST -> elbowX = Math.addExact(parcelLimits.maxXExclusive(), continuationHalf);
            case WEST -> elbowX = Math.subtractExact(Math.subtractExact(parcelLimits.minX(), 1), elbowHalf);
            default -> {
            }
        }
        // The anchor sits one block below the pad surface and keeps the source point's coordinate
        // along the pad side.
        RoadAccessAnchor anchor = new RoadAccessAnchor(elbowX,
                Math.subtractExact(parcelSurfaceY, 1), elbowZ, sideUsedForRoadOrientation, parcelLimits);
        // The result must lie strictly outside the facing side; together with width of at least 1,
        // the arithmetic above always satisfies this.
        require(switch (sideUsedForRoadOrientation) {
            case NORTH -> anchor.blockZ() < parcelLimits.minZ();
            case EAST -> anchor.blockX() >= parcelLimits.maxXExclusive();
            case SOUTH -> anchor.blockZ() >= parcelLimits.maxZExclusive();
            case WEST -> anchor.blockX() < parcelLimits.minX();
        }, "Road-access anchor is not outside its facing pad side");
        return anchor;
    }

    /** Maps a catalog-local position into the local coordinates of the rotated padded pad. */
    static int[] transformNativePadded(CityBuildingMetadataAdapter.Profile profile,
                                               CityBuildingMetadataAdapter.LocalPosition source,
                                               CityBuildingMetadataAdapter.Direction rotation) {
        Objects.requireNonNull(profile, "catalog building profile");
        Objects.requireNonNull(source, "catalog local position");
        Objects.requireNonNull(rotation, "catalog rotation");
        // The source footprint must fit inside the native padded envelope, and the position must
        // fall inside the source footprint.
        CityBuildingMetadataAdapter.LocalPosition sourceMinimum = profile.nativeFootprint().sourceMinimum();
        CityBuildingMetadataAdapter.LocalPosition sourceMaximum = profile.nativeFootprint().sourceMaximum();
        int nativeTileWidth = Math.multiplyExact(profile.nativeFootprint().dimX(), 16);
        int nativeTileDepth = Math.multiplyExact(profile.nativeFootprint().dimZ(), 16);
        require(sourceMinimum.x() >= 0 && sourceMinimum.z() >= 0
                        && sourceMaximum.x() >= sourceMinimum.x() && sourceMaximum.z() >= sourceMinimum.z()
                        && sourceMaximum.x() < nativeTileWidth && sourceMaximum.z() < nativeTileDepth,
                "Catalog source footprint escapes its native padded tile envelope");
        int x = source.x();
        int z = source.z();
        require(x >= sourceMinimum.x() && x <= sourceMaximum.x()
                        && z >= sourceMinimum.z() && z <= sourceMaximum.z(),
                "Catalog position is outside its source footprint");
        // With a 32 by 48 envelope, source (5, 10) maps to (5, 10) for NORTH, (37, 5) for EAST,
        // (26, 37) for SOUTH and (10, 26) for WEST.
        return switch (rotation) {
            case NORTH -> new int[]{x, z};
            case EAST -> new int[]{nativeTileDepth - 1 - z, x};
            case SOUTH -> new int[]{nativeTileWidth - 1 - x, nativeTileDepth - 1 - z};
            case WEST -> new int[]{z, nativeTileWidth - 1 - x};
        };
    }

    /**
     * Adds the two ordinals modulo the number of constants, so the result follows the declaration
     * order of Direction, and a rotation by the first constant returns the side unchanged.
     */
    private static CityBuildingMetadataAdapter.Direction rotate(CityBuildingMetadataAdapter.Direction side,
                                                      CityBuildingMetadataAdapter.Direction rotation) {
        CityBuildingMetadataAdapter.Direction[] directions = CityBuildingMetadataAdapter.Direction.values();
        return directions[Math.floorMod(side.ordinal() + rotation.ordinal(), directions.length)];
    }

    /**
     * Groups a city cell mask, a work cell mask and corridor hints; NavigableSet keeps the chunk
     * cells in sorted order.
     */
    private record PreliminaryNetwork(NavigableSet<TerracedCityRequirementSet.ChunkCell> cityMask,
                                      NavigableSet<TerracedCityRequirementSet.ChunkCell> workMask,
                                      List<CorridorHint> corridors) {
    }
}
