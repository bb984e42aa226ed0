package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.engineering.LocalRoadEngineeringGeometry;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Closes per-cell functional geometry. It checks which roles may share a cell, which pad or
 * connector owns each replacement, and how far support rays may reach before bearing terrain.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    /**
     * VERIFY leaves existing terrain as it is and only checks it, PLACE writes a block, and CLEAR
     * means air. MutableCell.mergeDisposition never lets CLEAR share a cell with VERIFY or PLACE.
     */
    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    private static final Set<CellRole> CLEAR_ROLES = EnumSet.of(
            CellRole.PAD_CUT_AIR,
            CellRole.CLEARANCE_AIR,
            CellRole.TUNNEL_CLEARANCE_AIR
    );
    private static final Set<CellRole> SURFACE_SUBSTRATE_ROLES = EnumSet.of(
            CellRole.PAD_FILL,
            CellRole.PAD_SUPPORT_ROOF,
            CellRole.SURFACE_WATER_CAP,
            CellRole.FOUNDATION
    );
    private static final Set<CellRole> PEDESTRIAN_SURFACE_ROLES = EnumSet.of(
            CellRole.SIDEWALK_SURFACE,
            CellRole.ENTRANCE_THROAT_SURFACE,
            CellRole.CONNECTOR_SURFACE,
            CellRole.STAIR_SURFACE,
            CellRole.LANDING_SURFACE
    );

    /**
     * Accepts a sidewalk cell as a road-surface handoff only when cell, profile, port and owner
     * all describe the same column and height. Any null argument yields false rather than an
     * exception.
     */
    static boolean finiteRoadSurfaceHandoff(
            FunctionalCell cell,
            CorridorSurfaceProfile profile,
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
            TerraceCorridorNetwork.OwnedSurface owner,
            String s2Root,
            String s6Root,
            String s7Root
    ) {
        if (cell == null || profile == null || port == null || owner == null) {
            return false;
        }
        CellPosition position = cell.position();
        RoadCorridorPlanner.Surface surface = owner.surface();
        // List.equals is order-sensitive, so the frozen roles must be exactly these two, in this
        // order, with nothing else.
        return cell.disposition() == CellDisposition.PLACE
                && cell.roles().equals(List.of(
                        CellRole.SIDEWALK_SURFACE,
                        CellRole.FINITE_ROAD_LAYER_BASE
                ))
                && profile.position().equals(position)
                && profile.topHalfY() == position.y() * 2 + 2
                && (profile.segment() == RoadCorridorPlanner.Segment.SURFACE
                        || profile.segment() == RoadCorridorPlanner.Segment.OPEN_CUT)
                && profile.engineeringRoles().equals(
                        List.of(LocalRoadEngineeringGeometry.Role.ROAD_SIDEWALK_SURFACE)
                )
                && port.connectorEndLandingSurfaceCells().contains(
                        new ExactTerracedLocalRoadNetworkSolver.SidewalkCell(
                                position.x(),
                                position.y(),
                                position.z()
                        )
                )
                && owner.sourceLinkIds().contains(port.accessLinkId())
                && surface.x() == position.x()
                && surface.z() == position.z()
                && surface.bodyY() == position.y()
                && surface.topHalfY() == profile.topHalfY()
                && surface.segment() == profile.segment()
                && cell.ownerIds().contains(owner.ownerLinkId())
                && cell.sourceEvidenceRootsSha256().containsAll(List.of(
                        owner.rootSha256(),
                        s2Root,
                        s6Root,
                        s7Root
                ));
    }

    /**
     * Symmetric pairing rule. The narrow base roles are tested first, so each one pairs only with
     * its listed partners even when a later set rule would have matched. For example,
     * FINITE_RETAINING_CROSS_BASE never pairs with a support role other than ROAD_SUPPORT.
     */
    private static boolean rolesCompatible(CellRole first, CellRole second) {
        if (first == second) {
            return true;
        }
        if (first == CellRole.FINITE_RETAINING_CROSS_BASE
                || second == CellRole.FINITE_RETAINING_CROSS_BASE) {
            CellRole other = first == CellRole.FINITE_RETAINING_CROSS_BASE ? second : first;
            return other == CellRole.ROAD_SUPPORT;
        }
        if (first == CellRole.FOOTPRINT_WATER_ROOF_BASE
                || second == CellRole.FOOTPRINT_WATER_ROOF_BASE) {
            CellRole other = first == CellRole.FOOTPRINT_WATER_ROOF_BASE ? second : first;
            return other == CellRole.FOUNDATION
                    || other == CellRole.FINITE_PAD_LAYER_BASE
                    || other == CellRole.RETAINING_WALL;
        }
        if (first == CellRole.PAD_SUPPORT_ROOF || second == CellRole.PAD_SUPPORT_ROOF) {
            CellRole other = first == CellRole.PAD_SUPPORT_ROOF ? second : first;
            // && binds tighter than ||. This reads as PAD_FILL, PUBLIC_SPACE_BASE, or any
            // pedestrian surface except STAIR_SURFACE.
            return other == CellRole.PAD_FILL
                    || other == CellRole.PUBLIC_SPACE_BASE
                    || PEDESTRIAN_SURFACE_ROLES.contains(other)
                    && other != CellRole.STAIR_SURFACE;
        }
        if (first == CellRole.FINITE_PAD_LAYER_BASE
                || second == CellRole.FINITE_PAD_LAYER_BASE) {
            return (first == CellRole.FINITE_PAD_LAYER_BASE ? second : first)
                    == CellRole.FOUNDATION;
        }
        if (first == CellRole.FINITE_ACCESS_LAYER_BASE
                || second == CellRole.FINITE_ACCESS_LAYER_BASE) {
            return (first == CellRole.FINITE_ACCESS_LAYER_BASE ? second : first)
                    == CellRole.CONNECTOR_SUPPORT;
        }
        if (first == CellRole.FINITE_ROAD_LAYER_BASE
                || second == CellRole.FINITE_ROAD_LAYER_BASE) {
            CellRole other = first == CellRole.FINITE_ROAD_LAYER_BASE ? second : first;
            return other == CellRole.ROAD_SUPPORT
                    || other == CellRole.ROAD_SURFACE
                    || other == CellRole.SIDEWALK_SURFACE;
        }
        // Must stay ahead of the pedestrian-pair rule below, which would otherwise accept a stair
        // and a landing in one cell.
        if ((first == CellRole.STAIR_SURFACE && second == CellRole.LANDING_SURFACE)
                || (first == CellRole.LANDING_SURFACE && second == CellRole.STAIR_SURFACE)) {
            return false;
        }
        // Air roles combine only with air roles. Placing this before the support and surface rules
        // keeps a solid role from ever sharing a cell with a clearance.
        if (CLEAR_ROLES.contains(first) || CLEAR_ROLES.contains(second)) {
            return CLEAR_ROLES.contains(first) && CLEAR_ROLES.contains(second);
        }
        if ((SUPPORT_ROLES.contains(first) && SUPPORT_ROLES.contains(second))) {
            return true;
        }
        if (PEDESTRIAN_SURFACE_ROLES.contains(first)
                && PEDESTRIAN_SURFACE_ROLES.contains(second)) {
            return true;
        }
        if ((SURFACE_SUBSTRATE_ROLES.contains(first)
                        && PEDESTRIAN_SURFACE_ROLES.contains(second))
                || (SURFACE_SUBSTRATE_ROLES.contains(second)
                        && PEDESTRIAN_SURFACE_ROLES.contains(first))) {
            return true;
        }
        if (first == CellRole.PUBLIC_SPACE_BASE
                && (SUPPORT_ROLES.contains(second)
                        || PEDESTRIAN_SURFACE_ROLES.contains(second))) {
            return true;
        }
        return second == CellRole.PUBLIC_SPACE_BASE
                && (SUPPORT_ROLES.contains(first)
                        || PEDESTRIAN_SURFACE_ROLES.contains(first));
    }

    /**
     * Shared ownership is allowed here: the pad only has to be among the owners. A position with
     * no index entry yields false.
     */
    static boolean padBoundAccessReplacement(
            String padId,
            CellPosition retainedCut,
            Map<CellPosition, ? extends Set<String>> accessOwnersByPosition
    ) {
        Objects.requireNonNull(padId, "pad ID");
        Objects.requireNonNull(retainedCut, "pad cut position");
        Objects.requireNonNull(accessOwnersByPosition, "access replacement ownership index");
        Set<String> owners = accessOwnersByPosition.get(retainedCut);
        return owners != null && owners.contains(padId);
    }

    static boolean padBoundRetainingReplacement(
            String padId,
            CellPosition consumedFill,
            Map<CellPosition, ? extends Set<String>> connectorOwnersByPosition
    ) {
        String id = requireId(padId, "retaining replacement pad");
        Objects.requireNonNull(consumedFill, "pad cut retaining replacement position");
        Objects.requireNonNull(connectorOwnersByPosition, "retaining replacement ownership index");
        Set<String> owners = connectorOwnersByPosition.get(consumedFill);
        // Unlike the access case, the consumed fill must belong to this pad alone. A second owner
        // rejects the replacement.
        return owners != null && owners.size() == 1 && owners.contains(id);
    }

    static boolean samePadFillRetainingBody(
            FunctionalCell cell,
            CellPosition expectedPosition,
            ExactTerracePadResolver.ResolvedPad target,
            RetainingWallGeometry geometry,
            Set<String> connectorIds
    ) {
        return samePadRetainingBodyBinding(
                cell,
                expectedPosition,
                target,
                geometry,
                connectorIds
        ) && cell.roles().equals(List.of(CellRole.PAD_FILL));
    }

    /**
     * Order-sensitive. PAD_FILL may appear only before FOUNDATION, matching the sorted role order
     * that freeze produces.
     */
    private static boolean ordinaryFoundationRetainingRoles(List<CellRole> roles) {
        return roles.equals(List.of(CellRole.FOUNDATION))
                || roles.equals(List.of(CellRole.PAD_FILL, CellRole.FOUNDATION));
    }

    /**
     * A null cell yields false, but null geometry inputs throw. Footprint bounds are half-open and
     * widened to long, so origin + width cannot overflow int. The y value must be strictly below
     * the pad surface. binarySearch requires wallCells and transitionCells to be sorted by
     * CellPosition order.
     */
    private static boolean samePadRetainingBodyBinding(
            FunctionalCell cell,
            CellPosition expectedPosition,
            ExactTerracePadResolver.ResolvedPad target,
            RetainingWallGeometry geometry,
            Set<String> connectorIds
    ) {
        Objects.requireNonNull(expectedPosition);
        Objects.requireNonNull(target);
        Objects.requireNonNull(geometry);
        Objects.requireNonNull(connectorIds);
        return connectorIds.contains(target.id())
                && cell != null
                && cell.position().equals(expectedPosition)
                && cell.disposition() == CellDisposition.PLACE
                && cell.ownerIds().equals(List.of(target.ownerId()))
                && geometry.ownerIds().equals(cell.ownerIds())
                && cell.sourceEvidenceRootsSha256().contains(padRoot(target))
                && expectedPosition.x() >= target.origin().x()
                && expectedPosition.x() < (long) target.origin().x() + target.width()
                && expectedPosition.z() >= target.origin().z()
                && expectedPosition.z() < (long) target.origin().z() + target.depth()
                && (long) expectedPosition.y() < target.surfaceY()
                && (Collections.binarySearch(geometry.wallCells(), expectedPosition) >= 0
                        || Collections.binarySearch(
                                geometry.transitionCells(),
                                expectedPosition
                        ) >= 0);
    }

    static boolean samePadAccessSurfaceSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        String id = requireId(padId, "public-space pad");
        Objects.requireNonNull(position, "public-space clearance position");
        Objects.requireNonNull(accessSurfaceOwners, "S7 access-surface ownership index");
        Set<String> owners = accessSurfaceOwners.get(position);
        return owners != null && owners.size() == 1 && owners.contains(id);
    }

    /**
     * The neighbour must be one step forward or back along the stair's facing, level with the
     * stair surface, and free of access surfaces and construction. It must also lie inside this
     * public pad's footprint.
     */
    static boolean ownPublicPadClearanceProvesEmptyAxialStairNeighbour(
            String padId,
            ExactTerracePadResolver.ResolvedPad target,
            CellPosition stairSurface,
            CityBuildingMetadataAdapter.Direction direction,
            CellPosition neighbour,
            Set<CellPosition> accessSurfaces,
            Set<CellPosition> accessConstruction
    ) {
        String id = requireId(padId, "retaining stair public-space pad");
        Objects.requireNonNull(target, "retaining stair target pad");
        Objects.requireNonNull(stairSurface, "retaining stair surface");
        Objects.requireNonNull(direction, "retaining stair facing");
        Objects.requireNonNull(neighbour, "retaining stair neighbour");
        Objects.requireNonNull(accessSurfaces, "retaining access surfaces");
        Objects.requireNonNull(accessConstruction, "retaining access construction");
        if (!(target instanceof ExactTerracePadResolver.ResolvedPublicSpacePad)
                || !target.id().equals(id)
                || neighbour.y() != stairSurface.y()
                || accessSurfaces.contains(neighbour)
                || accessConstruction.contains(neighbour)) {
            return false;
        }
        // Facing to unit step: EAST is +x, WEST is -x, SOUTH is +z, NORTH is -z.
        int forwardX = direction == CityBuildingMetadataAdapter.Direction.EAST ? 1
                : direction == CityBuildingMetadataAdapter.Direction.WEST ? -1 : 0;
        int forwardZ = direction == CityBuildingMetadataAdapter.Direction.SOUTH ? 1
                : direction == CityBuildingMetadataAdapter.Direction.NORTH ? -1 : 0;
        boolean axialNeighbour = (neighbour.x() == Math.addExact(stairSurface.x(), forwardX)
                && neighbour.z() == Math.addExact(stairSurface.z(), forwardZ))
                || (neighbour.x() == Math.subtractExact(stairSurface.x(), forwardX)
                        && neighbour.z() == Math.subtractExact(stairSurface.z(), forwardZ));
        if (!axialNeighbour) {
            return false;
        }
        long maxX = Math.addExact((long) target.origin().x(), target.width());
        long maxZ = Math.addExact((long) target.origin().z(), target.depth());
        // Two-cell vertical band. With surfaceY 64 the neighbour may sit at 64 or 65.
        long maxY = Math.addExact(target.surfaceY(), 1L);
        return neighbour.x() >= target.origin().x() && neighbour.x() < maxX
                && neighbour.z() >= target.origin().z() && neighbour.z() < maxZ
                && neighbour.y() >= target.surfaceY() && neighbour.y() <= maxY;
    }

    /**
     * A missing or non-public target, or one whose id differs, yields false through the instanceof
     * test. Otherwise only footprint cells strictly above the pad surface require placed support.
     */
    static boolean ownPublicPadCutRequiresPlacedAccessSupport(
            String padId,
            ExactTerracePadResolver.ResolvedPad target,
            CellPosition position
    ) {
        String id = requireId(padId, "cut-aware public access-support pad");
        Objects.requireNonNull(position, "cut-aware public access-support cell");
        if (!(target instanceof ExactTerracePadResolver.ResolvedPublicSpacePad)
                || !target.id().equals(id)) {
            return false;
        }
        long maxX = Math.addExact((long) target.origin().x(), target.width());
        long maxZ = Math.addExact((long) target.origin().z(), target.depth());
        return position.x() >= target.origin().x() && position.x() < maxX
                && position.z() >= target.origin().z() && position.z() < maxZ
                && position.y() > target.surfaceY();
    }

    /**
     * Walking support must belong to this pad alone. An access surface one or two cells below the
     * position keeps the public clearance in force. subtractExact throws instead of wrapping at
     * the bottom of the int range.
     */
    static boolean samePadWalkSupportSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> padWalkSupportOwners,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        String id = requireId(padId, "public-space support pad");
        Objects.requireNonNull(position, "public-space support clearance position");
        Objects.requireNonNull(padWalkSupportOwners, "prepared public walking support index");
        Objects.requireNonNull(accessSurfaceOwners, "actual access-surface ownership index");
        Set<String> walkingOwners = padWalkSupportOwners.get(position);
        if (walkingOwners == null || walkingOwners.size() != 1 || !walkingOwners.contains(id)) {
            return false;
        }
        for (int below = 1; below <= 2; below++) {
            CellPosition lower = new CellPosition(
                    position.x(),
                    Math.subtractExact(position.y(), below),
                    position.z()
            );
            if (accessSurfaceOwners.containsKey(lower)) {
                return false;
            }
        }
        return true;
    }

    static boolean samePadGuardConstructionSupersedesPublicClearance(
            String padId,
            CellPosition position,
            Map<CellPosition, ? extends Set<String>> padWalkSupportOwners,
            Map<CellPosition, ? extends Set<String>> accessSurfaceOwners
    ) {
        // The position itself must also be free of access surfaces. This check runs before the
        // walk-support rule, which only looks below.
        return !Objects.requireNonNull(accessSurfaceOwners,
                "actual access-surface ownership index").containsKey(position)
                && samePadWalkSupportSupersedesPublicClearance(
                        padId,
                        position,
                        padWalkSupportOwners,
                        accessSurfaceOwners
                );
    }

    /**
     * Returns false only when the lower guard has no support source. Every other mismatch throws
     * rather than returning false, so a bad index stops closure instead of silently dropping the
     * guard.
     */
    static boolean lowerAccessGuardIsShadowed(
            String accessId,
            String padId,
            CellPosition lower,
            Map<CellPosition, CellPosition> fullSupportSource,
            Map<CellPosition, ? extends Set<String>> accessOwnersByPosition,
            Map<CellPosition, ? extends Set<String>> padOwnersByPosition
    ) {
        String expectedAccessId = requireId(accessId, "stepped access-guard connector");
        String expectedPadId = requireId(padId, "stepped access-guard pad");
        Objects.requireNonNull(lower, "lower access guard");
        Objects.requireNonNull(fullSupportSource, "retained guard full-support map");
        Objects.requireNonNull(accessOwnersByPosition, "access-guard connector index");
        Objects.requireNonNull(padOwnersByPosition, "access-guard ownership index");
        CellPosition source = fullSupportSource.get(lower);
        if (source == null) {
            return false;
        }
        // The source must lie in the same x/z column and strictly higher than the guard.
        require(source.x() == lower.x() && source.z() == lower.z()
                        && source.y() > lower.y(),
                "Stepped access-guard support source is not above its exact column");
        Set<String> lowerAccess = accessOwnersByPosition.get(lower);
        Set<String> sourceAccess = accessOwnersByPosition.get(source);
        Set<String> lowerPad = padOwnersByPosition.get(lower);
        Set<String> sourcePad = padOwnersByPosition.get(source);
        // Both cells must be owned by exactly the expected connector and exactly the expected pad.
        // Any extra owner counts as borrowed geometry.
        require(lowerAccess != null && lowerAccess.equals(Set.of(expectedAccessId))
                        && sourceAccess != null && sourceAccess.equals(Set.of(expectedAccessId))
                        && lowerPad != null && lowerPad.equals(Set.of(expectedPadId))
                        && sourcePad != null && sourcePad.equals(Set.of(expectedPadId)),
                "Stepped access guard cannot borrow foreign/shared connector or pad geometry");
        return true;
    }

    /**
     * A positive retaining height takes precedence. Otherwise fill depth plus foundation depth
     * minus one is used; for example, fill 3 and foundation 2 give 4 cells. Overflow throws.
     */
    static int maximumAccessSupportCells(CorridorLimits corridor) {
        Objects.requireNonNull(corridor, "access support corridor limits");
        if (corridor.maxRetainingHeight() > 0) {
            return corridor.maxRetainingHeight();
        }
        return Math.subtractExact(
                Math.addExact(corridor.maxFillDepth(), corridor.foundationDepth()),
                1
        );
    }

    /**
     * Occupied blocks must lie in [0, maximum]. With a maximum of 4 and 1 occupied block, 3 cells
     * remain.
     */
    static int remainingAccessSupportCells(CorridorLimits corridor, int occupiedBlocks) {
        int maximum = maximumAccessSupportCells(corridor);
        require(occupiedBlocks >= 0 && occupiedBlocks <= maximum,
                "Preplaced access support exceeds its retaining-height allowance");
        return Math.subtractExact(maximum, occupiedBlocks);
    }

    /**
     * Walks the ray from the pad, adding PLACE for each AIR or SOLID cell and ending with VERIFY
     * at the first BEARING. Cells after that are ignored. With limit 3, [AIR, SOLID, BEARING]
     * gives [PLACE, PLACE, VERIFY]. With limit 0, only a ray starting at BEARING passes. A ray
     * with no BEARING throws.
     */
    static List<CellDisposition> boundedAccessSupportRay(
            int supplementalLimit,
            List<RoadCorridorPlanner.Cell> terrainFromPad
    ) {
        require(supplementalLimit >= 0 && supplementalLimit <= 12,
                "Access retaining-support limit is outside hard bounds");
        Objects.requireNonNull(terrainFromPad, "access support ray");
        require(!terrainFromPad.isEmpty()
                        && terrainFromPad.size() <= supplementalLimit + 1,
                "Access support ray is empty or exceeds its bounded inspection depth");
        List<CellDisposition> supports = new ArrayList<>();
        for (RoadCorridorPlanner.Cell cell : terrainFromPad) {
            Objects.requireNonNull(cell, "access support state");
            if (cell == RoadCorridorPlanner.Cell.BEARING) {
                supports.add(CellDisposition.VERIFY);
                return List.copyOf(supports);
            }
            // Checked before each add, so at most supplementalLimit cells are written ahead of the
            // BEARING verification.
            require(supports.size() < supplementalLimit,
                    "Generated connector retaining support exceeds its added-cell limit");
            supports.add(supplementalSupportDisposition(cell));
        }
        throw new IllegalArgumentException(
                "Generated connector retaining support does not reach BEARING"
        );
    }

    /**
     * Every base cell is written, and bearing terrain inside the layer is rejected. The ray must
     * hold exactly layerHeight + 1 entries, and the last must be AIR. With height 2, [SOLID, AIR,
     * AIR] gives [PLACE, PLACE].
     */
    static List<CellDisposition> boundedFiniteAccessLayerRay(
            int layerHeight,
            boolean landingCenter,
            boolean bearingAnchored,
            List<RoadCorridorPlanner.Cell> rayFromFootprint
    ) {
        require(layerHeight >= 2 && layerHeight <= 3,
                "Finite access layer requires the bound two/three-block subbase policy");
        require(landingCenter,
                "Finite access layer is not the center of an exact S7 landing");
        require(bearingAnchored,
                "Finite access layer lacks a bearing-anchored 3x3 landing ring");
        Objects.requireNonNull(rayFromFootprint, "finite access support ray");
        require(rayFromFootprint.size() == layerHeight + 1,
                "Finite access support ray lacks its exact base and retained-void witness");
        List<CellDisposition> supports = new ArrayList<>();
        for (int y = 0; y < layerHeight; y++) {
            RoadCorridorPlanner.Cell cell = Objects.requireNonNull(
                    rayFromFootprint.get(y),
                    "finite access support state"
            );
            require(cell == RoadCorridorPlanner.Cell.AIR
                            || cell == RoadCorridorPlanner.Cell.SOLID,
                    "Finite access layer intersects unsuitable or retained bearing terrain");
            supports.add(CellDisposition.PLACE);
        }
        require(rayFromFootprint.get(layerHeight) == RoadCorridorPlanner.Cell.AIR,
                "Finite access layer does not preserve one exact dry natural void below its base");
        return List.copyOf(supports);
    }

    /**
     * True for AIR or SOLID and false for BEARING. Any other terrain state throws.
     */
    static boolean accessSupportRequiresWrite(RoadCorridorPlanner.Cell cell) {
        return supplementalSupportDisposition(Objects.requireNonNull(
                cell,
                "access support state"
        )) == CellDisposition.PLACE;
    }

    /**
     * Any terrain state other than AIR, SOLID or BEARING throws rather than being mapped.
     */
    private static CellDisposition supplementalSupportDisposition(
            RoadCorridorPlanner.Cell cell
    ) {
        require(cell == RoadCorridorPlanner.Cell.AIR
                        || cell == RoadCorridorPlanner.Cell.SOLID
                        || cell == RoadCorridorPlanner.Cell.BEARING,
                "Supplemental support encounters unsuitable terrain");
        return cell == RoadCorridorPlanner.Cell.BEARING
                ? CellDisposition.VERIFY
                : CellDisposition.PLACE;
    }

    /**
     * Only the exact, case-sensitive kind "PARK" qualifies, and only when the surface sits at the
     * retained base and that base is SOLID or BEARING.
     */
    private static boolean preservesNaturalPublicSurface(
            String kind,
            int surfaceY,
            int retainedBaseY,
            RoadCorridorPlanner.Cell retainedBase
    ) {
        Objects.requireNonNull(kind, "public-space kind");
        Objects.requireNonNull(retainedBase, "public-space natural state");
        return kind.equals("PARK")
                && surfaceY == retainedBaseY
                && (retainedBase == RoadCorridorPlanner.Cell.SOLID
                || retainedBase == RoadCorridorPlanner.Cell.BEARING);
    }

    /**
     * Accumulates intents merged into one position. The TreeSets remove duplicates and sort, so
     * the frozen lists and root do not depend on merge order.
     */
    private static final class MutableCell {
        private final CellPosition position;
        private CellDisposition disposition;
        private final TreeSet<CellRole> roles = new TreeSet<>();
        private final TreeSet<String> owners = new TreeSet<>();
        private final TreeSet<String> roots = new TreeSet<>();

        private MutableCell(CellPosition position, CellDisposition disposition) {
            this.position = position;
            this.disposition = disposition;
        }

        /**
         * PLACE dominates VERIFY and is never downgraded. A VERIFY candidate leaves an existing
         * PLACE as it is.
         */
        private void mergeDisposition(CellDisposition candidate) {
            require((disposition == CellDisposition.CLEAR) == (candidate == CellDisposition.CLEAR),
                    "Incompatible CLEAR and solid functional intents share one cell");
            if (candidate == CellDisposition.PLACE) {
                disposition = CellDisposition.PLACE;
            }
        }

        /**
         * Only validates and never adds. The first existing role that conflicts with the incoming
         * one throws, with both sides' owners and roots in the message.
         */
        private void requireCompatible(
                CellRole incomingRole,
                List<String> incomingOwners,
                List<String> incomingRoots
        ) {
            for (CellRole existing : roles) {
                if (!rolesCompatible(existing, incomingRole)) {
                    require(false, "Physically incompatible functional roles share cell "
                            + position + ": " + existing + " / " + incomingRole
                            + "; existing_roles=" + roles
                            + "; existing_disposition=" + disposition
                            + "; existing_owners=" + owners
                            + "; incoming_owners=" + incomingOwners
                            + "; existing_roots=" + roots
                            + "; incoming_roots=" + incomingRoots);
                }
            }
        }

        /**
         * Empty roles, owners or roots throw. The primary role is the first in sorted order, and
         * the root is computed over the sorted lists, so equal content gives an equal root.
         */
        private FunctionalCell freeze() {
            List<CellRole> frozenRoles = List.copyOf(roles);
            List<String> frozenOwners = List.copyOf(owners);
            List<String> frozenRoots = List.copyOf(roots);
            require(!frozenRoles.isEmpty() && !frozenOwners.isEmpty() && !frozenRoots.isEmpty(),
                    "Functional cell lacks semantic/source closure");
            String root = functionalCellRoot(
                    position,
                    disposition,
                    frozenRoles,
                    frozenOwners,
                    frozenRoots
            );
            return new FunctionalCell(
                    position,
                    frozenRoles.getFirst(),
                    disposition,
                    frozenOwners,
                    frozenRoots,
                    frozenRoles,
                    root
            );
        }
    }

}
