package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

public final class ExactTerracedFunctionalGeometryClosure {

    public record OrientedStair(CellPosition position, CityBuildingMetadataAdapter.Direction ascendingFacing,
            String rootSha256) implements Comparable<OrientedStair> {
        /**
         * requireRoot's return value replaces the component, so the record keeps whatever
         * requireRoot returns.
         */
        public OrientedStair {
            Objects.requireNonNull(position, "oriented stair position");
            Objects.requireNonNull(ascendingFacing, "oriented stair ascent direction");
            rootSha256 = requireRoot(rootSha256, "oriented stair");
        }

        /**
         * Stairs are ordered by cell first and then by ascent direction. rootSha256 takes no part
         * in the ordering, so two stairs that differ only in root compare as equal.
         */
        @Override
        public int compareTo(OrientedStair other) {
            int cellComparison = position.compareTo(other.position);
            return cellComparison == 0
                    ? ascendingFacing.compareTo(other.ascendingFacing)
                    : cellComparison;
        }
    }

    /**
     * Exit geometry whose constructor enforces a fixed cross-section, fixed policy values,
     * envelope sizes and ownership coverage. Any violation fails construction through require.
     */
    public static final class PublicCityExitGeometry {
        private final String id;
        private final String cityId;
        private final String publicCityExitIntentRootSha256;
        private final String publicCityExitNodeRootSha256;
        private final String routedLinkId;
        private final String routedLinkRootSha256;
        private final String finiteRetainingClosureRootSha256;
        private final CityBuildingMetadataAdapter.Direction outwardDirection;
        private final int leftFootpathWidthBlocks;
        private final int vehicleWidthBlocks;
        private final int rightFootpathWidthBlocks;
        private final int transitionBlocks;
        private final int clearanceBlocks;
        private final int foundationDepthBlocks;
        private final int bridgeDeckThicknessBlocks;
        private final CoarseSurfaceSurveyor.Bounds travelBounds;
        private final CoarseSurfaceSurveyor.Bounds constructionBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds ownershipBounds;
        private final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds;
        private final CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds;
        private final CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds;
        private final CoarseSurfaceSurveyor.Bounds leftFootpathBounds;
        private final CoarseSurfaceSurveyor.Bounds vehicleBounds;
        private final CoarseSurfaceSurveyor.Bounds rightFootpathBounds;
        private final List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles;
        private final List<CorridorSurfaceProfile> transitionSurfaceProfiles;
        private final List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                externalTakeoverBoundaryCells;
        private final List<CellPosition> foundationEnvelopeCells;
        private final List<CellPosition> clearanceEnvelopeCells;
        private final List<CellPosition> citiesOwnershipCells;
        private final List<String> contributingCorridorGeometryRootsSha256;
        private final String rootSha256;

        /**
         * The constructor is private, so only code inside the enclosing class can create
         * instances.
         */
        private PublicCityExitGeometry(String id, String cityId, String publicCityExitIntentRootSha256,
                String publicCityExitNodeRootSha256, String routedLinkId, String routedLinkRootSha256,
                String finiteRetainingClosureRootSha256, CityBuildingMetadataAdapter.Direction outwardDirection,
                int leftFootpathWidthBlocks, int vehicleWidthBlocks, int rightFootpathWidthBlocks,
                int transitionBlocks, int clearanceBlocks, int foundationDepthBlocks, int bridgeDeckThicknessBlocks,
                CoarseSurfaceSurveyor.Bounds travelBounds, CoarseSurfaceSurveyor.Bounds constructionBounds,
                CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds,
                CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds, CoarseSurfaceSurveyor.Bounds ownershipBounds,
                CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds,
                CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds,
                CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds,
                CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds,
                CoarseSurfaceSurveyor.Bounds leftFootpathBounds, CoarseSurfaceSurveyor.Bounds vehicleBounds,
                CoarseSurfaceSurveyor.Bounds rightFootpathBounds,
                List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles,
                List<CorridorSurfaceProfile> transitionSurfaceProfiles,
                List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                        externalTakeoverBoundaryCells,
                List<CellPosition> foundationEnvelopeCells, List<CellPosition> clearanceEnvelopeCells,
                List<CellPosition> citiesOwnershipCells, List<String> contributingCorridorGeometryRootsSha256) {
            this.id = requireId(id, "public city-exit geometry");
            this.cityId = requireId(cityId, "public city-exit city");
            this.publicCityExitIntentRootSha256 = requireRoot(publicCityExitIntentRootSha256,
                    "public city-exit intent");
            this.publicCityExitNodeRootSha256 = requireRoot(publicCityExitNodeRootSha256,
                    "public city-exit node");
            this.routedLinkId = requireId(routedLinkId, "public city-exit routed link");
            this.routedLinkRootSha256 = requireRoot(routedLinkRootSha256, "public city-exit routed link");
            this.finiteRetainingClosureRootSha256 = requireRoot(finiteRetainingClosureRootSha256,
                    "public city-exit retaining closure");
            this.outwardDirection = Objects.requireNonNull(outwardDirection, "public city-exit outward direction");
            // The integer fields are stored unchecked here and validated against fixed values
            // further down.
            this.leftFootpathWidthBlocks = leftFootpathWidthBlocks;
            this.vehicleWidthBlocks = vehicleWidthBlocks;
            this.rightFootpathWidthBlocks = rightFootpathWidthBlocks;
            this.transitionBlocks = transitionBlocks;
            this.clearanceBlocks = clearanceBlocks;
            this.foundationDepthBlocks = foundationDepthBlocks;
            this.bridgeDeckThicknessBlocks = bridgeDeckThicknessBlocks;
            this.travelBounds = Objects.requireNonNull(travelBounds, "public city-exit travel");
            this.constructionBounds = Objects.requireNonNull(constructionBounds, "public city-exit construction");
            this.lastCityMaskPlaneBounds = Objects.requireNonNull(lastCityMaskPlaneBounds,
                    "public city-exit last city-mask plane");
            this.firstCitiesWorkPlaneBounds = Objects.requireNonNull(firstCitiesWorkPlaneBounds,
                    "public city-exit first Cities-work plane");
            this.ownershipBounds = Objects.requireNonNull(ownershipBounds, "public city-exit ownership");
            this.lastCitiesOwnedPlaneBounds = Objects.requireNonNull(lastCitiesOwnedPlaneBounds,
                    "public city-exit last Cities-owned plane");
            this.firstExternalTakeoverPlaneBounds = Objects.requireNonNull(firstExternalTakeoverPlaneBounds,
                    "public city-exit takeover plane");
            this.leftRetainingSupportBounds = Objects.requireNonNull(leftRetainingSupportBounds,
                    "public city-exit left retaining support");
            this.rightRetainingSupportBounds = Objects.requireNonNull(rightRetainingSupportBounds,
                    "public city-exit right retaining support");
            this.leftFootpathBounds = Objects.requireNonNull(leftFootpathBounds, "public city-exit left footpath");
            this.vehicleBounds = Objects.requireNonNull(vehicleBounds, "public city-exit vehicle band");
            this.rightFootpathBounds = Objects.requireNonNull(rightFootpathBounds, "public city-exit right footpath");
            this.lastCityMaskSurfaceProfiles = canonicalComparable(lastCityMaskSurfaceProfiles,
                    "public city-exit city boundary", false);
            this.transitionSurfaceProfiles = canonicalComparable(transitionSurfaceProfiles,
                    "public city-exit transition", false);
            this.externalTakeoverBoundaryCells = canonicalComparable(externalTakeoverBoundaryCells,
                    "public city-exit takeover boundary", false);
            this.foundationEnvelopeCells = canonicalComparable(foundationEnvelopeCells,
                    "public city-exit foundation envelope", false);
            this.clearanceEnvelopeCells = canonicalComparable(clearanceEnvelopeCells,
                    "public city-exit clearance envelope", false);
            this.citiesOwnershipCells = canonicalComparable(citiesOwnershipCells,
                    "public city-exit Cities ownership", false);
            this.contributingCorridorGeometryRootsSha256 = canonicalRoots(
                    contributingCorridorGeometryRootsSha256, "public city-exit contributing corridor", false);
            // totalWidthBlocks() reads the fields, so this check must follow their assignment. The
            // cross-section is fixed at 3 + 6 + 3 = 12 blocks.
            require(leftFootpathWidthBlocks == 3
                            && vehicleWidthBlocks == 6
                            && rightFootpathWidthBlocks == 3
                            && totalWidthBlocks() == 12,
                    "Public city-exit geometry cross-section differs from 3 + 6 + 3");
            // These policy values are fixed constants. Any other value fails construction rather
            // than being clamped.
            require(transitionBlocks == 32
                            && clearanceBlocks == 5
                            && foundationDepthBlocks == 2
                            && bridgeDeckThicknessBlocks == 2,
                    "Public city-exit geometry policy differs from its S3/S6 contract");
            // This receives the canonicalized lists from the fields rather than the raw arguments,
            // so it must run after the assignments above.
            requirePublicCityExitSurfaceGeometry(outwardDirection, leftFootpathWidthBlocks, vehicleWidthBlocks,
                    rightFootpathWidthBlocks, lastCityMaskPlaneBounds, firstCitiesWorkPlaneBounds, ownershipBounds,
                    lastCitiesOwnedPlaneBounds, firstExternalTakeoverPlaneBounds, leftFootpathBounds, vehicleBounds,
                    rightFootpathBounds, this.lastCityMaskSurfaceProfiles, this.transitionSurfaceProfiles,
                    this.externalTakeoverBoundaryCells);
            // Only the counts are checked: one foundation cell per transition profile per depth
            // block, and likewise for clearance. For 10 profiles that means exactly 20 foundation
            // cells and 50 clearance cells. multiplyExact throws ArithmeticException instead of
            // letting a large product wrap.
            require(this.foundationEnvelopeCells.size() == Math.multiplyExact(
                                    this.transitionSurfaceProfiles.size(), foundationDepthBlocks)
                            && this.clearanceEnvelopeCells.size() == Math.multiplyExact(
                                    this.transitionSurfaceProfiles.size(), clearanceBlocks),
                    "Public city-exit foundation or clearance envelope is incomplete");
            // A TreeSet merges cells shared by the surface, foundation and clearance sets before
            // the subset test. The ownership list may still hold cells beyond this union.
            TreeSet<CellPosition> requiredOwnership = new TreeSet<>();
            this.transitionSurfaceProfiles.forEach(profile -> requiredOwnership.add(profile.position()));
            requiredOwnership.addAll(this.foundationEnvelopeCells);
            requiredOwnership.addAll(this.clearanceEnvelopeCells);
            require(this.citiesOwnershipCells.containsAll(requiredOwnership),
                    "Public city-exit ownership omits surface, foundation or clearance cells");
            // This matches on x and z only, so an ownership cell at any height in the same column
            // as a takeover boundary cell is rejected. The scan is quadratic in the two list
            // sizes.
            require(this.externalTakeoverBoundaryCells.stream()
                            .noneMatch(boundary -> this.citiesOwnershipCells.stream()
                                    .anyMatch(cell -> cell.x() == boundary.x() && cell.z() == boundary.z())),
                    "Public city-exit ownership crosses into the external takeover plane");
            // This must stay the last statement, because the root is computed from this object and
            // every other field is assigned above it.
            this.rootSha256 = publicCityExitGeometryRoot(this);
        }

        public String id() {
            return id;
        }

        public String cityId() {
            return cityId;
        }

        public String publicCityExitIntentRootSha256() {
            return publicCityExitIntentRootSha256;
        }

        public String publicCityExitNodeRootSha256() {
            return publicCityExitNodeRootSha256;
        }

        public String routedLinkId() {
            return routedLinkId;
        }

        public String routedLinkRootSha256() {
            return routedLinkRootSha256;
        }

        public String finiteRetainingClosureRootSha256() {
            return finiteRetainingClosureRootSha256;
        }

        public CityBuildingMetadataAdapter.Direction outwardDirection() {
            return outwardDirection;
        }

        public int leftFootpathWidthBlocks() {
            return leftFootpathWidthBlocks;
        }

        public int vehicleWidthBlocks() {
            return vehicleWidthBlocks;
        }

        public int rightFootpathWidthBlocks() {
            return rightFootpathWidthBlocks;
        }

        public int totalWidthBlocks() {
            return Math.addExact(vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        }

        public int transitionBlocks() {
            return transitionBlocks;
        }

        public int clearanceBlocks() {
            return clearanceBlocks;
        }

        public int foundationDepthBlocks() {
            return foundationDepthBlocks;
        }

        public int bridgeDeckThicknessBlocks() {
            return bridgeDeckThicknessBlocks;
        }

        public CoarseSurfaceSurveyor.Bounds travelBounds() {
            return travelBounds;
        }

        public CoarseSurfaceSurveyor.Bounds constructionBounds() {
            return constructionBounds;
        }

        public CoarseSurfaceSurveyor.Bounds lastCityMaskPlaneBounds() {
            return lastCityMaskPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds firstCitiesWorkPlaneBounds() {
            return firstCitiesWorkPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds ownershipBounds() {
            return ownershipBounds;
        }

        public CoarseSurfaceSurveyor.Bounds lastCitiesOwnedPlaneBounds() {
            return lastCitiesOwnedPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds() {
            return firstExternalTakeoverPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds leftRetainingSupportBounds() {
            return leftRetainingSupportBounds;
        }

        public CoarseSurfaceSurveyor.Bounds rightRetainingSupportBounds() {
            return rightRetainingSupportBounds;
        }

        public CoarseSurfaceSurveyor.Bounds leftFootpathBounds() {
            return leftFootpathBounds;
        }

        public CoarseSurfaceSurveyor.Bounds vehicleBounds() {
            return vehicleBounds;
        }

        public CoarseSurfaceSurveyor.Bounds rightFootpathBounds() {
            return rightFootpathBounds;
        }

        public List<CorridorSurfaceProfile> lastCityMaskSurfaceProfiles() {
            return lastCityMaskSurfaceProfiles;
        }

        public List<CorridorSurfaceProfile> transitionSurfaceProfiles() {
            return transitionSurfaceProfiles;
        }

        /**
         * These profiles are filtered from the transition profiles on every call and are never
         * stored.
         */
        public List<CorridorSurfaceProfile> firstCitiesWorkSurfaceProfiles() {
            return profilesInside(transitionSurfaceProfiles, firstCitiesWorkPlaneBounds);
        }

        /**
         * These profiles are filtered from the transition profiles on every call and are never
         * stored.
         */
        public List<CorridorSurfaceProfile> lastCitiesOwnedSurfaceProfiles() {
            return profilesInside(transitionSurfaceProfiles, lastCitiesOwnedPlaneBounds);
        }

        public List<ExactTerracedLocalRoadNetworkSolver.PublicCityExitTakeoverBoundaryCell>
                externalTakeoverBoundaryCells() {
            return externalTakeoverBoundaryCells;
        }

        public List<CellPosition> foundationEnvelopeCells() {
            return foundationEnvelopeCells;
        }

        public List<CellPosition> clearanceEnvelopeCells() {
            return clearanceEnvelopeCells;
        }

        public List<CellPosition> citiesOwnershipCells() {
            return citiesOwnershipCells;
        }

        public List<String> contributingCorridorGeometryRootsSha256() {
            return contributingCorridorGeometryRootsSha256;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * The root is recomputed on every call instead of returning the stored field. Compare the
         * result with rootSha256() to check the stored value against the current state.
         */
        public String canonicalRootSha256() {
            return publicCityExitGeometryRoot(this);
        }

        /**
         * This always returns false.
         */
        public boolean runtimeEligible() {
            return false;
        }

        /**
         * This always returns false.
         */
        public boolean authorizesMaterialization() {
            return false;
        }
    }

    public record JunctionGeometry(
            String junctionNodeId, String owningLinkId, List<CellPosition> cells,
            String sourcePatchRootSha256, String rootSha256)
            implements Comparable<JunctionGeometry> {
        /**
         * The root is supplied by the caller. It is passed through requireRoot but is not derived
         * from the other components here.
         */
        public JunctionGeometry {
            junctionNodeId = requireId(junctionNodeId, "junction node");
            owningLinkId = requireId(owningLinkId, "junction owner");
            cells = canonicalComparable(cells, "junction cells", false);
            sourcePatchRootSha256 = requireRoot(sourcePatchRootSha256, "junction patch");
            rootSha256 = requireRoot(rootSha256, "junction geometry");
        }

        /**
         * Ordering uses the junction node id alone. Geometries sharing a node id compare as equal
         * regardless of owner, cells or roots.
         */
        @Override
        public int compareTo(JunctionGeometry other) {
            return junctionNodeId.compareTo(other.junctionNodeId);
        }
    }

    public record AccessGeometry(
            String id, String padId, String authoredAccessRootSha256,
            String sidewalkPortRootSha256, int widthBlocks,
            List<CellPosition> surfaceCells, List<CellPosition> supportCells,
            List<CellPosition> clearanceCells, List<CellPosition> stairCells,
            List<OrientedStair> orientedStairs,
            List<CellPosition> landingCells, List<CellPosition> guardCells,
            String rootSha256) implements Comparable<AccessGeometry> {
        public AccessGeometry {
            id = requireId(id, "access geometry");
            padId = requireId(padId, "access pad");
            authoredAccessRootSha256 = requireRoot(
                    authoredAccessRootSha256, "authored access");
            sidewalkPortRootSha256 = requireRoot(
                    sidewalkPortRootSha256, "S6 sidewalk port");
            // The width is a fixed rule, so any value other than 3 fails construction.
            require(widthBlocks == 3, "Public access must remain exactly three blocks wide");
            surfaceCells = canonicalComparable(surfaceCells, "access surface", false);
            supportCells = canonicalComparable(supportCells, "access support", false);
            clearanceCells = canonicalComparable(clearanceCells, "access clearance", false);
            // The stairs, oriented stairs and guards pass true to canonicalComparable, while the
            // other cell lists pass false.
            stairCells = canonicalComparable(stairCells, "access stairs", true);
            orientedStairs = canonicalComparable(
                    orientedStairs, "oriented access stairs", true);
            // The set of oriented stair positions must equal the set of stair cells. Every stair
            // cell therefore needs at least one orientation, and no orientation may sit off a
            // stair cell. One cell may carry several facings, because the comparison is made on
            // sets.
            TreeSet<CellPosition> orientedPositions = orientedStairs.stream()
                    .map(OrientedStair::position)
                    .collect(Collectors.toCollection(TreeSet::new));
            require(orientedPositions.equals(new TreeSet<>(stairCells)),
                    "Oriented access stairs differ from the exact stair-cell closure");
            landingCells = canonicalComparable(landingCells, "access landings", false);
            guardCells = canonicalComparable(guardCells, "access guards", true);
            // The root is supplied by the caller and passed through requireRoot; it is not
            // computed from the cell lists here.
            rootSha256 = requireRoot(rootSha256, "access geometry");
        }

        /**
         * Ordering uses the id alone, so two access geometries with the same id compare as equal.
         */
        @Override
        public int compareTo(AccessGeometry other) {
            return id.compareTo(other.id);
        }
    }

}
