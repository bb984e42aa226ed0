/*
 * Builds the surface of a planned city as lists of Write records, each naming one block, a
 * material, an optional facing, an owner id and a Kind. Most builders (streets, road gateways,
 * parking lots, plazas, parks, building lots) lay full vertical columns through column(): stone
 * foundation below, the chosen surface, then air. Footpath boundaries, bridge rails and building
 * approaches write their own shapes. Per-position variety comes from the mix hash, so the same
 * inputs always give the same blocks, and approach columns from connection plans keep props and
 * plants off approach corridors. overlay() merges writes per block and rejects cells claimed by
 * two owners unless the later one is an approach, while ordered() and byChunk() sort results chunk
 * by chunk, bottom up.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.capital.planning.CapitalTerrainSample;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class CitySurfaceGeometry {
    /**
     * Local band 4..10 is the seven-block carriageway of a street tile, with the dashed centre
     * line on 7; streetTile, streetShoulder, roadMaterial and flatRoadGatewayTile share these
     * bounds.
     */
    private static final int ROAD_FIRST = 4;
    private static final int ROAD_CENTER = 7;
    private static final int ROAD_LAST = 10;
    /**
     * Sorts writes by chunk column (floorDiv by 16 of x, then z), then bottom to top by y, then by
     * x and z, so each chunk's writes sit together and lower blocks come first. Example: a write
     * at x=-1 falls in chunk -1 and sorts before one at x=0.
     */
    private static final Comparator<Write> ORDER = Comparator.comparingInt(
                    (Write write) -> Math.floorDiv(write.position().x(), 16))
            .thenComparingInt(write -> Math.floorDiv(write.position().z(), 16))
            .thenComparingInt(write -> write.position().y())
            .thenComparingInt(write -> write.position().x())
            .thenComparingInt(write -> write.position().z());
    /**
     * Largest height difference, in blocks, that terminalFootpathBoundary climbs with stairs; an
     * edge column farther than this from ground makes it emit nothing.
     */
    public static final int MAX_BOUNDARY_DROP = 12;

    private CitySurfaceGeometry() {
    }

    /**
     * True when the sample passes its own matches check for the expected biome role and its
     * ocean-floor height is not above its surface height. Both arguments are required; null throws
     * NullPointerException with the given message.
     */
    public static boolean flatGatewayBodyMaterializable(
            CapitalTerrainSample terrain, DtcBiomeRole expectedRole) {
        CapitalTerrainSample exact = Objects.requireNonNull(terrain, "gateway terrain sample");
        Objects.requireNonNull(expectedRole, "gateway biome role");
        return exact.matches(expectedRole) && exact.oceanFloorY() <= exact.surfaceY();
    }

    /**
     * Describes one chunk where a footpath ends at the city edge: chunk is the absolute chunk the
     * stairs go in, and outward is the direction pointing away from the city, which
     * boundaryPosition uses to turn inward and lateral offsets into world columns.
     */
    public record BoundaryIntent(
            CityChunk chunk,
            String ownerId,
            PrimaryTraderSite.Direction outward
    ) {
        public BoundaryIntent {
            Objects.requireNonNull(chunk);
            Objects.requireNonNull(outward);
            // Owner ids must carry the b7_cities: prefix, the same rule Write enforces, so writes
            // built from this intent pass that check.
            if (ownerId == null || !ownerId.startsWith("b7_cities:")) {
                throw new IllegalArgumentException("Unowned pedestrian boundary");
            }
        }
    }

    /**
     * Asks for iron-bar rails on the two outer edges of a straight bridge chunk; northSouth picks
     * rails running along z at x offsets 0 and 15, or along x at z offsets 0 and 15.
     */
    public record BridgeRailIntent(CityChunk chunk, String ownerId, boolean northSouth) {
        public BridgeRailIntent {
            Objects.requireNonNull(chunk);
            if (ownerId == null || !ownerId.startsWith("b7_cities:")) {
                throw new IllegalArgumentException("Unowned bridge rail");
            }
        }
    }

    /**
     * Neighbours are looked up by the local chunk in the street set, but the intent records the
     * absolute chunk. Street to both north and south and none east or west gives north-south
     * rails, the mirrored case gives east-west rails, and any corner, junction, dead end or lone
     * chunk returns null.
     */
    public static BridgeRailIntent straightBridgeRailIntent(
            Set<CityChunk> streets, CityChunk local, CityChunk absolute, String ownerId) {
        Objects.requireNonNull(streets);
        Objects.requireNonNull(local);
        boolean north = streets.contains(local.north());
        boolean south = streets.contains(local.south());
        boolean east = streets.contains(local.east());
        boolean west = streets.contains(local.west());
        if (north && south && !east && !west) {
            return new BridgeRailIntent(absolute, ownerId, true);
        }
        if (east && west && !north && !south) {
            return new BridgeRailIntent(absolute, ownerId, false);
        }
        return null;
    }

    /**
     * firstSide and oppositeSide flag, per position along the street, which edge blocks take a
     * rail; continuousBridgeExposure smooths them first. Rails sit one block above groundY.
     */
    public static List<Write> bridgeRailWrites(
            BridgeRailIntent intent, boolean[] firstSide, boolean[] oppositeSide,
            int groundY, Set<Long> approachColumns) {
        Objects.requireNonNull(intent);
        Objects.requireNonNull(approachColumns);
        // Arrays are indexed by chunk-local position 0..15, so both edges must be complete.
        if (firstSide.length != 16 || oppositeSide.length != 16) {
            throw new IllegalArgumentException("Bridge rail needs both complete chunk-local edges");
        }
        List<Write> writes = new ArrayList<>(32);
        // multiplyExact throws instead of wrapping when a chunk coordinate times 16 leaves the int
        // range.
        int bx = Math.multiplyExact(intent.chunk().x(), 16);
        int bz = Math.multiplyExact(intent.chunk().z(), 16);
        boolean[][] exposed = new boolean[][] {
                continuousBridgeExposure(firstSide), continuousBridgeExposure(oppositeSide)
        };
        for (int side = 0; side < 2; side++) {
            for (int along = 0; along < 16; along++) {
                if (!exposed[side][along]) {
                    continue;
                }
                // Side 0 is the low edge (offset 0) and side 1 the high edge (offset 15); along
                // walks the other axis. Example: a north-south rail with side 1, along 3 lands at
                // (bx+15, bz+3).
                int x = bx + (intent.northSouth() ? (side == 0 ? 0 : 15) : along);
                int z = bz + (intent.northSouth() ? along : (side == 0 ? 0 : 15));
                // Rails keep a one-block margin around approach columns so approaches crossing the
                // edge stay open.
                if (nearApproach(x, z, approachColumns)) {
                    continue;
                }
                writes.add(new Write(
                        at(x, groundY + 1, z),
                        intent.northSouth() ? Material.BRIDGE_RAIL_NS : Material.BRIDGE_RAIL_EW,
                        null,
                        intent.ownerId(),
                        Kind.DECORATION));
            }
        }
        // Sorted but not overlaid, so no owner-conflict check happens here.
        return ordered(writes);
    }

    /**
     * First fills any single unset position whose two neighbours are set, judged on the raw input
     * so filling cannot cascade, then keeps only runs of at least six. Example: raw true at 0..2
     * and 4..6 with 3 false becomes one run 0..6 of length 7 and is kept; a lone run 10..14 of
     * length 5 is dropped.
     */
    static boolean[] continuousBridgeExposure(boolean[] raw) {
        boolean[] smooth = raw.clone();
        for (int along = 1; along < 15; along++) {
            if (!raw[along] && raw[along - 1] && raw[along + 1]) {
                smooth[along] = true;
            }
        }
        boolean[] result = new boolean[16];
        // Scans maximal runs of set positions; along only moves forward, so each position is
        // visited once.
        for (int along = 0; along < 16; ) {
            if (!smooth[along]) {
                along++;
                continue;
            }
            int start = along;
            while (along < 16 && smooth[along]) {
                along++;
            }
            if (along - start >= 6) {
                for (int index = start; index < along; index++) {
                    result[index] = true;
                }
            }
        }
        return result;
    }

    /**
     * Lateral index of the first of three footpath columns: 7 for NORTH and EAST, 6 for SOUTH and
     * WEST. The path covers first..first+2 and its side walls stand at first-1 and first+3, e.g.
     * path 7..9 with walls at 6 and 10.
     */
    public static int boundaryPathFirst(PrimaryTraderSite.Direction outward) {
        return outward == PrimaryTraderSite.Direction.NORTH
                || outward == PrimaryTraderSite.Direction.EAST ? 7 : 6;
    }

    /**
     * Inward is 0 on the outer chunk edge and grows into the city; lateral runs across it. For
     * NORTH inward runs along +z from the low z edge, for SOUTH back from z offset 15; WEST and
     * EAST do the same on x. Example: chunk (2,3), outward EAST, inward 0, lateral 5 gives (47, y,
     * 53).
     */
    public static CityBlockPoint boundaryPosition(
            BoundaryIntent intent, int inward, int lateral, int y) {
        // Both offsets must stay inside one chunk, so no boundary write leaves the intent's chunk.
        if (inward < 0 || inward > 15 || lateral < 0 || lateral > 15) {
            throw new IllegalArgumentException("Boundary coordinate escaped root chunk");
        }
        int bx = Math.multiplyExact(intent.chunk().x(), 16);
        int bz = Math.multiplyExact(intent.chunk().z(), 16);
        return switch (intent.outward()) {
            case NORTH -> at(bx + lateral, y, bz + inward);
            case SOUTH -> at(bx + lateral, y, bz + 15 - inward);
            case WEST -> at(bx + inward, y, bz + lateral);
            case EAST -> at(bx + 15 - inward, y, bz + lateral);
        };
    }

    /**
     * Shorter overloads default the biome role to PINE_FOREST and the ground to the policy's
     * groundY.
     */
    public static List<Write> terminalFootpathBoundary(
            BoundaryIntent intent,
            List<Integer> edgeFloors,
            CitySurfaceDecorationPolicy policy,
            Set<Long> approachColumns
    ) {
        return terminalFootpathBoundary(intent, edgeFloors, policy, approachColumns,
                DtcBiomeRole.PINE_FOREST);
    }

    public static List<Write> terminalFootpathBoundary(
            BoundaryIntent intent,
            List<Integer> edgeFloors,
            CitySurfaceDecorationPolicy policy,
            Set<Long> approachColumns,
            DtcBiomeRole biomeRole
    ) {
        return terminalFootpathBoundary(intent, edgeFloors, policy, approachColumns, biomeRole, policy.groundY());
    }

    /**
     * Builds a three-wide footpath with stairs between city ground and the outside edge floor,
     * with retaining walls beside it and along the rest of the outer row. edgeFloors holds the
     * outside floor height per lateral 0..15. An empty list means no boundary: the drop cannot be
     * built or an approach would be crossed.
     */
    public static List<Write> terminalFootpathBoundary(
            BoundaryIntent intent,
            List<Integer> edgeFloors,
            CitySurfaceDecorationPolicy policy,
            Set<Long> approachColumns,
            DtcBiomeRole biomeRole,
            int groundY
    ) {
        Objects.requireNonNull(intent);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(approachColumns);
        Objects.requireNonNull(biomeRole);
        // One floor height per lateral column of the outer face.
        if (edgeFloors.size() != 16) {
            throw new IllegalArgumentException("Boundary needs exactly one face");
        }
        int first = boundaryPathFirst(intent.outward());
        int ground = groundY;
        // The middle path column sets the target height; the path columns beside it must match, so
        // the stairs land on a level three-wide step.
        int edge = edgeFloors.get(first + 1);
        int delta = edge - ground;
        int height = Math.abs(delta);
        // Rejects zero height, a drop over MAX_BOUNDARY_DROP, an uneven landing, and any edge
        // column more than the limit from ground, since every outer column gets a wall up to its
        // height. The long cast keeps the subtraction from overflowing.
        if (height == 0 || height > MAX_BOUNDARY_DROP
                || edgeFloors.get(first) != edge || edgeFloors.get(first + 2) != edge
                || edgeFloors.stream().anyMatch(y -> Math.abs((long) y - ground) > MAX_BOUNDARY_DROP)) {
            return List.of();
        }
        // An approach column anywhere on the outer row, or in the path and its wall columns at any
        // depth, cancels the whole boundary, so stairs and walls never cut an approach.
        for (int inward = 0; inward < 16; inward++) {
            for (int lateral = 0; lateral < 16; lateral++) {
                if ((inward == 0 || (lateral >= first - 1 && lateral <= first + 3))
                        && approachColumns.contains(columnKey(
                        boundaryPosition(intent, inward, lateral, ground).x(),
                        boundaryPosition(intent, inward, lateral, ground).z()))) {
                    return List.of();
                }
            }
        }
        List<Write> writes = new ArrayList<>();
        // Stairs face the way a walker climbs: outward when the edge is higher than ground,
        // otherwise the Direction two places on from outward, the rotation opposite() also uses.
        PrimaryTraderSite.Direction ascending = delta > 0
                ? intent.outward()
                : PrimaryTraderSite.Direction.values()[(intent.outward().ordinal() + 2) % 4];
        for (int inward = 0; inward < 16; inward++) {
            // Row 0 sits at the edge height and each row inward steps one block toward ground
            // until row height, after which it stays at ground. Example: ground 64, edge 60 gives
            // rows 0..4 at 60, 61, 62, 63, 64.
            int floor = ground + Integer.signum(delta) * Math.max(0, height - inward);
            // Rows 1..height are stairs; row 0 is a flat landing at the edge height and rows past
            // height are flat paving at ground.
            boolean stair = inward > 0 && inward <= height;
            // When climbing outward (delta > 0) the stair sits one above its row's floor so its
            // step meets the next row. Example: ground 60, edge 64: row 1 has floor 63 and stair
            // at 64, level with row 0; row 4 has floor 60 and stair at 61 above the ground-level
            // row 5.
            int surfaceY = floor + (stair && delta > 0 ? 1 : 0);
            for (int lateral = first; lateral < first + 3; lateral++) {
                // Foundation fills foundationDepth blocks directly under the walking block.
                for (int y = surfaceY - policy.foundationDepth(); y < surfaceY; y++) {
                    writes.add(new Write(boundaryPosition(intent, inward, lateral, y),
                            Material.FOUNDATION, null, intent.ownerId(), Kind.BOUNDARY));
                }
                CityBlockPoint walking = boundaryPosition(intent, inward, lateral, surfaceY);
                writes.add(new Write(walking,
                        stair
                                ? weatheredStair(walking.x(), walking.z())
                                : weatheredPaving(walking.x(), walking.z(), biomeRole),
                        stair ? ascending : null, intent.ownerId(), Kind.BOUNDARY));
                // Every row clears air up to clearHeight above the higher of ground and edge, so
                // headroom is measured from the same top along the whole path.
                for (int y = surfaceY + 1;
                     y <= Math.max(ground, edge) + policy.clearHeight(); y++) {
                    writes.add(new Write(boundaryPosition(intent, inward, lateral, y),
                            Material.AIR, null, intent.ownerId(), Kind.BOUNDARY));
                }
            }
            // Side walls only flank rows 0..height, spanning from the lower of this row's floor
            // and ground to one above the higher, a one-block parapet over the upper level.
            if (inward <= height) {
                for (int lateral : new int[] {first - 1, first + 3}) {
                    for (int y = Math.min(floor, ground); y <= Math.max(floor, ground) + 1; y++) {
                        CityBlockPoint wall = boundaryPosition(intent, inward, lateral, y);
                        writes.add(new Write(wall,
                                weatheredWall(wall.x(), wall.y(), wall.z()),
                                null, intent.ownerId(), Kind.BOUNDARY));
                    }
                }
            }
        }
        // Every outer-row lateral outside the path gets a wall from the lower of its edge floor
        // and ground to one above the higher, closing the drop along the city edge. Columns
        // first-1 and first+3 at row 0 were written above already and are written again here;
        // overlay keeps this later write.
        for (int lateral = 0; lateral < 16; lateral++) {
            if (lateral >= first && lateral < first + 3) {
                continue;
            }
            for (int y = Math.min(edgeFloors.get(lateral), ground);
                 y <= Math.max(edgeFloors.get(lateral), ground) + 1; y++) {
                CityBlockPoint wall = boundaryPosition(intent, 0, lateral, y);
                writes.add(new Write(wall,
                        weatheredWall(wall.x(), wall.y(), wall.z()), null,
                        intent.ownerId(), Kind.BOUNDARY));
            }
        }
        // All writes share one owner, so overlay only merges duplicates, later writes winning.
        return overlay(writes);
    }

    /**
     * Shorter overloads default to no chunk limit, PINE_FOREST, no approach columns and the
     * policy's groundY.
     */
    public static List<Write> buildingPadding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement,
            int centerChunkX,
            int centerChunkZ,
            CitySurfaceDecorationPolicy policy
    ) {
        return buildingPadding(candidate, placement, centerChunkX, centerChunkZ, policy, null,
                DtcBiomeRole.PINE_FOREST);
    }

    public static List<Write> buildingPadding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement,
            int centerChunkX,
            int centerChunkZ,
            CitySurfaceDecorationPolicy policy,
            CityChunk onlyAbsoluteChunk
    ) {
        return buildingPadding(candidate, placement, centerChunkX, centerChunkZ, policy,
                onlyAbsoluteChunk, DtcBiomeRole.PINE_FOREST);
    }

    public static List<Write> buildingPadding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement,
            int centerChunkX,
            int centerChunkZ,
            CitySurfaceDecorationPolicy policy,
            CityChunk onlyAbsoluteChunk,
            DtcBiomeRole biomeRole
    ) {
        return buildingPadding(candidate, placement, centerChunkX, centerChunkZ, policy,
                onlyAbsoluteChunk, biomeRole, Set.of());
    }

    public static List<Write> buildingPadding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement,
            int centerChunkX,
            int centerChunkZ,
            CitySurfaceDecorationPolicy policy,
            CityChunk onlyAbsoluteChunk,
            DtcBiomeRole biomeRole,
            Set<Long> approachColumns
    ) {
        return buildingPadding(candidate, placement, centerChunkX, centerChunkZ, policy,
                onlyAbsoluteChunk, biomeRole, approachColumns, policy.groundY());
    }

    /**
     * Fills a placed lot outside the building's source bounds with surface columns: paving, or for
     * residential lots lawn with a paved walk, plus up to three plants per world chunk. With
     * onlyAbsoluteChunk set, only the lot's 16x16 part inside that chunk is built, so padding can
     * be produced one chunk at a time.
     */
    public static List<Write> buildingPadding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement,
            int centerChunkX,
            int centerChunkZ,
            CitySurfaceDecorationPolicy policy,
            CityChunk onlyAbsoluteChunk,
            DtcBiomeRole biomeRole,
            Set<Long> approachColumns,
            int groundY
    ) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        Objects.requireNonNull(approachColumns, "persisted approach columns");
        // Source bounds are lot-local, inclusive block coordinates of the building itself; a
        // candidate without them is rejected.
        CityBuildingCandidate.BuildingAccessMetadata access = candidate.accessMetadata()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Surface generation requires exact authored bounds"));
        // Re-placing the candidate with the placement's id and top-left corner must reproduce the
        // placement, so both describe the same lot.
        if (!candidate.place(placement.placementId(), placement.topLeft()).equals(placement)) {
            throw new IllegalArgumentException("Surface candidate differs from its placement");
        }
        // World block of lot-local (0,0): the placement's top-left chunk is counted from the city
        // centre chunk.
        int baseX = Math.multiplyExact(centerChunkX + placement.topLeft().x(), 16);
        int baseZ = Math.multiplyExact(centerChunkZ + placement.topLeft().z(), 16);
        List<Write> writes = new ArrayList<>();
        // from/until are half-open lot-local bounds. Example: lot base x 160 and only chunk x=11
        // give fromX = 176 - 160 = 16 and untilX = 32, which fits a lot two chunks wide and throws
        // for a one-chunk lot.
        int fromX = onlyAbsoluteChunk == null
                ? 0 : onlyAbsoluteChunk.x() * 16 - baseX;
        int fromZ = onlyAbsoluteChunk == null
                ? 0 : onlyAbsoluteChunk.z() * 16 - baseZ;
        int untilX = onlyAbsoluteChunk == null
                ? placement.widthChunks() * 16 : fromX + 16;
        int untilZ = onlyAbsoluteChunk == null
                ? placement.depthChunks() * 16 : fromZ + 16;
        // A requested chunk must lie wholly inside the lot.
        if (fromX < 0 || fromZ < 0
                || untilX > placement.widthChunks() * 16
                || untilZ > placement.depthChunks() * 16) {
            throw new IllegalArgumentException("Padding chunk outside lot");
        }
        // Counts plants per world chunk within this call, for the cap of three below.
        Map<CityChunk, Integer> plantCounts = new HashMap<>();
        for (int x = fromX; x < untilX; x++) {
            for (int z = fromZ; z < untilZ; z++) {
                // Blocks inside the source bounds belong to the building and get no padding
                // writes.
                if (x >= access.sourceMinimum().x() && x <= access.sourceMaximum().x()
                        && z >= access.sourceMinimum().z()
                        && z <= access.sourceMaximum().z()) {
                    continue;
                }
                int worldX = baseX + x;
                int worldZ = baseZ + z;
                Material floor = paddingMaterial(
                        candidate, x, z, worldX, worldZ, policy, biomeRole);
                CityChunk chunk = new CityChunk(Math.floorDiv(worldX, 16), Math.floorDiv(worldZ, 16));
                // Mixing in the placement id's hash gives lots on the same ground different
                // planting.
                int vegetation = mix(worldX, worldZ) ^ placement.placementId().hashCode();
                // Plants need regional ground (so paving stays bare), fewer than three already in
                // the chunk, a hash test passing 2 in 31 positions, and a one-block gap from every
                // approach column.
                boolean plant = regionalGround(floor)
                        && plantCounts.getOrDefault(chunk, 0) < 3
                        && Math.floorMod(vegetation, 31) < 2
                        && !nearApproach(worldX, worldZ, approachColumns);
                Material foliage = plant ? vegetation(biomeRole, vegetation) : null;
                // A dead bush replaces the surface below it with the biome's bare ground.
                if (foliage == Material.DEAD_BUSH) {
                    floor = exposedGroundForDeadBush(biomeRole);
                }
                // The plant goes on the block above, which column() just set to air; overlay keeps
                // the later DECORATION write there.
                column(writes, placement.placementId(), worldX, worldZ, groundY, floor, policy, Kind.PADDING);
                if (foliage != null) {
                    writes.add(new Write(at(worldX, groundY + 1, worldZ), foliage, null,
                            placement.placementId(), Kind.DECORATION));
                    plantCounts.merge(chunk, 1, Integer::sum);
                }
            }
        }
        return overlay(writes);
    }

    /**
     * Picks one padding block. Non-residential lots are paved throughout. Residential lots pave a
     * walk of minimumWalkWidth blocks along the lot edge and around the building, break up the
     * block just beyond it, and lay lawn elsewhere.
     */
    private static Material paddingMaterial(
            CityBuildingCandidate candidate, int x, int z, int worldX, int worldZ,
            CitySurfaceDecorationPolicy policy, DtcBiomeRole biomeRole
    ) {
        if (!candidate.category().startsWith("RESIDENTIAL")) {
            return weatheredPaving(worldX, worldZ, biomeRole);
        }
        CityBuildingCandidate.BuildingAccessMetadata access = candidate.accessMetadata().orElseThrow();
        // Distance to the nearest lot edge; 0 on the outermost ring.
        int edgeDistance = Math.min(Math.min(x, z),
                Math.min(candidate.widthChunks() * 16 - 1 - x, candidate.depthChunks() * 16 - 1 - z));
        // Chebyshev distance to the source box, positive outside it. Example: source x and z
        // 4..20, block (1, 10): max(3, -19, -6, -10) = 3.
        int sourceDistance = Math.max(
                Math.max(access.sourceMinimum().x() - x, x - access.sourceMaximum().x()),
                Math.max(access.sourceMinimum().z() - z, z - access.sourceMaximum().z()));
        int walkWidth = policy.minimumWalkWidth();
        // Example with walkWidth 2: a block at edge distance 1 or at source distance 2 is paved.
        if (edgeDistance < walkWidth || sourceDistance <= walkWidth) {
            return weatheredPaving(worldX, worldZ, biomeRole);
        }
        // Fringe blocks sit one step past either walk; 40 in 100 of them, chosen per 3x3 patch
        // through mix, are paved so the walk edge is ragged in clumps.
        boolean fringe = edgeDistance == walkWidth || sourceDistance == walkWidth + 1;
        if (fringe && Math.floorMod(mix(Math.floorDiv(worldX, 3), Math.floorDiv(worldZ, 3)), 100) < 40) {
            return weatheredPaving(worldX, worldZ, biomeRole);
        }
        return weatheredLawn(worldX, worldZ, biomeRole);
    }

    /**
     * Shorter overloads default to PINE_FOREST and the policy's groundY.
     */
    public static List<Write> approach(
            BuildingRoadConnectionPlanner.ConnectionPlan plan,
            CitySurfaceDecorationPolicy policy
    ) {
        return approach(plan, policy, DtcBiomeRole.PINE_FOREST);
    }

    public static List<Write> approach(
            BuildingRoadConnectionPlanner.ConnectionPlan plan,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole
    ) {
        return approach(plan, policy, biomeRole, policy.groundY());
    }

    /**
     * Turns a connection plan's surface cells into foundation, a stair or paving block at the
     * cell's own height, and the cell's clearance of air. All writes are APPROACH, which lets them
     * replace other owners' cells in combine.
     */
    public static List<Write> approach(
            BuildingRoadConnectionPlanner.ConnectionPlan plan,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole,
            int groundY
    ) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        List<Write> writes = new ArrayList<>();
        for (BuildingRoadConnectionPlanner.SurfaceCell cell : plan.generatedSurfaceCells()) {
            CityBlockPoint p = cell.position();
            Material material = cell.kind() == BuildingRoadConnectionPlanner.SurfaceKind.PEDESTRIAN_STAIR
                    ? weatheredStair(p.x(), p.z())
                    : weatheredPaving(p.x(), p.z(), biomeRole);
            // Foundation runs from foundationDepth below the lower of groundY and the cell height
            // up to just under the cell. Example: groundY 64, cell y 66, depth 3: stone at 61..65.
            for (int y = Math.min(groundY, p.y()) - policy.foundationDepth(); y < p.y(); y++) {
                writes.add(new Write(at(p.x(), y, p.z()), Material.FOUNDATION, null,
                        plan.placementId(), Kind.APPROACH));
            }
            // Write throws if a stair cell lacks its ascending direction or a paving cell carries
            // one.
            writes.add(new Write(p, material,
                    cell.stairAscendingDirection().orElse(null),
                    plan.placementId(), Kind.APPROACH));
            for (int dy = 1; dy <= cell.clearanceBlocks(); dy++) {
                writes.add(new Write(at(p.x(), p.y() + dy, p.z()), Material.AIR, null,
                        plan.placementId(), Kind.APPROACH));
            }
        }
        // Sorted only; merging with other writes is left to combine.
        return ordered(writes);
    }

    /**
     * Street tile for a city-local chunk at the policy's groundY.
     */
    public static List<Write> street(
            CapitalCity capital,
            CityChunk local,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy
    ) {
        return street(capital, local, approachColumns, policy, policy.groundY());
    }

    public static List<Write> street(
            CapitalCity capital,
            CityChunk local,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            int groundY
    ) {
        // Only chunks in the persisted street set can be built.
        if (!capital.streets().contains(local)) {
            throw new IllegalArgumentException("Surface street is outside the persisted street graph");
        }
        int bx = Math.multiplyExact(capital.absoluteChunkX(local), 16);
        int bz = Math.multiplyExact(capital.absoluteChunkZ(local), 16);
        // The owner is per tile, so two tiles writing one block make overlay throw.
        String owner = capital.id() + "/street/" + local.x() + "/" + local.z();
        // If the city's road exit starts at this chunk, its outward direction counts as one more
        // arm so the road runs to that tile edge; otherwise null.
        PrimaryTraderSite.Direction roadExit = capital.roadExit()
                .filter(exit -> exit.streetChunk().equals(local))
                .map(CapitalCity.RoadExit::outwardDirection)
                .orElse(null);
        return streetTile(capital.streets(), local, bx, bz, owner, approachColumns, policy,
                roadExit, capital.biomeRole(), groundY);
    }

    /**
     * These overloads default roadExit to null, the biome to PINE_FOREST and the ground to
     * policy.groundY.
     */
    static List<Write> streetTile(
            Set<CityChunk> streets,
            CityChunk local,
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy
    ) {
        return streetTile(streets, local, bx, bz, owner, approachColumns, policy, null,
                DtcBiomeRole.PINE_FOREST);
    }

    static List<Write> streetTile(
            Set<CityChunk> streets,
            CityChunk local,
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            PrimaryTraderSite.Direction roadExit
    ) {
        return streetTile(streets, local, bx, bz, owner, approachColumns, policy, roadExit,
                DtcBiomeRole.PINE_FOREST);
    }

    static List<Write> streetTile(
            Set<CityChunk> streets,
            CityChunk local,
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            PrimaryTraderSite.Direction roadExit,
            DtcBiomeRole biomeRole
    ) {
        return streetTile(streets, local, bx, bz, owner, approachColumns, policy, roadExit,
                biomeRole, policy.groundY());
    }

    /**
     * Builds one 16x16 street tile at block origin (bx, bz): carriageway across the centre and out
     * along each arm with a street neighbour or the road exit, paved walks beside the arms, lawn
     * shoulders on the leftover edge strips, then a few plants, rubble, one corner prop and
     * sometimes a wreck.
     */
    static List<Write> streetTile(
            Set<CityChunk> streets,
            CityChunk local,
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            PrimaryTraderSite.Direction roadExit,
            DtcBiomeRole biomeRole,
            int groundY
    ) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        boolean north = streets.contains(local.north()) || roadExit == PrimaryTraderSite.Direction.NORTH;
        boolean east = streets.contains(local.east()) || roadExit == PrimaryTraderSite.Direction.EAST;
        boolean south = streets.contains(local.south()) || roadExit == PrimaryTraderSite.Direction.SOUTH;
        boolean west = streets.contains(local.west()) || roadExit == PrimaryTraderSite.Direction.WEST;
        List<Write> writes = new ArrayList<>();
        // Per-tile caps: three plants and two rubble slabs.
        int plants = 0;
        int shoulderDebris = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                boolean centerX = x >= ROAD_FIRST && x <= ROAD_LAST;
                boolean centerZ = z >= ROAD_FIRST && z <= ROAD_LAST;
                // Carriageway is the centre square 4..10 by 4..10 plus, for each arm, that band
                // out to the tile edge. Example: with only north and south arms, every block with
                // x in 4..10 is carriageway.
                boolean carriageway = (centerX && centerZ)
                        || (centerX && ((north && z < ROAD_FIRST)
                        || (south && z > ROAD_LAST)))
                        || (centerZ && ((west && x < ROAD_FIRST)
                        || (east && x > ROAD_LAST)));
                // Shoulders get lawn; everything else goes through roadMaterial, which paves
                // non-carriageway blocks and marks lines on the carriageway.
                boolean shoulder = streetShoulder(
                        x, z, north, east, south, west, carriageway, approachColumns, bx, bz);
                Material surface = shoulder
                        ? weatheredLawn(bx + x, bz + z, biomeRole)
                        : roadMaterial(bx + x, bz + z, x, z,
                        north, east, south, west, carriageway, policy, biomeRole);
                int vegetation = mix(bx + x, bz + z) ^ owner.hashCode();
                // Plants and rubble stay in the span 4..11 along an arm's axis, away from tile
                // corners.
                boolean alongSafe = ((north || south) && z >= 4 && z <= 11)
                        || ((east || west) && x >= 4 && x <= 11);
                // A hash test passing 3 in 23 positions, only on a shoulder and away from
                // approaches.
                boolean plant = shoulder && plants < 3 && alongSafe
                        && !nearApproach(bx + x, bz + z, approachColumns)
                        && Math.floorMod(vegetation, 23) < 3;
                Material foliage = plant ? vegetation(biomeRole, vegetation) : null;
                if (foliage == Material.DEAD_BUSH) {
                    surface = exposedGroundForDeadBush(biomeRole);
                }
                column(writes, owner, bx + x, bz + z, groundY, surface, policy, Kind.STREET);
                if (foliage != null) {
                    writes.add(new Write(at(bx + x, groundY + 1, bz + z), foliage, null,
                            owner, Kind.DECORATION));
                    plants++;
                } else if (shoulder && alongSafe && shoulderDebris < 2
                        && !nearApproach(bx + x, bz + z, approachColumns)
                        && Math.floorMod(vegetation >>> 5, 43) == 0) {
                    // Rubble is tried only where no plant went, with a separate test on the hash
                    // shifted by 5, passing about 1 in 43.
                    writes.add(new Write(at(bx + x, groundY + 1, bz + z), Material.RUBBLE, null,
                            owner, Kind.DECORATION));
                    shoulderDebris++;
                }
            }
        }
        // When phase is 0, 1 or 2 the tile gets a trash bag, trash can or bench at x offset 15 if
        // there is an east arm (else 0) and z offset 15 if there is a south arm (else 0). Example:
        // local (1,2), spacing 8: (31 + 34) mod 8 = 1, a trash can. A spacing of zero throws
        // ArithmeticException.
        int phase = Math.floorMod(local.x() * 31 + local.z() * 17, policy.decorationSpacing());
        if (phase < 3) {
            int px = bx + (east ? 15 : 0);
            int pz = bz + (south ? 15 : 0);
            if (!nearApproach(px, pz, approachColumns)) {
                addProp(writes, owner, px, pz, phase, groundY);
            }
        }
        // Wrecks only go on straight pieces whose neighbours along the axis are straight too, so
        // never next to a junction.
        boolean verticalStraight = north && south && !east && !west;
        boolean horizontalStraight = east && west && !north && !south;
        if ((verticalStraight || horizontalStraight)
                && straightInterior(streets, local, verticalStraight)) {
            int variation = mix(bx, bz) ^ owner.hashCode();
            // Of the tiles that qualify, 3 in 24 hash values get a wreck.
            int frequency = Math.floorMod(variation, 24);
            if (frequency < 3) {
                int cross = 9;
                // The wreck sits two blocks off the centre line across the road and at 8, 9 or 10
                // along it.
                int along = 8 + Math.floorMod(variation >>> 8, 3);
                int x = bx + (verticalStraight ? cross : along);
                int z = bz + (verticalStraight ? along : cross);
                PrimaryTraderSite.Direction facing = verticalStraight
                        ? PrimaryTraderSite.Direction.NORTH : PrimaryTraderSite.Direction.EAST;
                // The other half lies three blocks back against the facing's chunk offsets, where
                // addWreck puts it; both halves need a 5x5 area that nearApproach widens to 7x7
                // free of approaches.
                int mateX = x - 3 * facing.chunkOffsetX();
                int mateZ = z - 3 * facing.chunkOffsetZ();
                if (clearFootprint(x, z, approachColumns, 2, 2)
                        && clearFootprint(mateX, mateZ, approachColumns, 2, 2)) {
                    addWreck(writes, owner, x, z, variation, facing, groundY);
                }
            }
        }
        // Overlay lets prop, plant and wreck writes replace the air that column() put on the same
        // blocks.
        return overlay(ordered(writes));
    }

    /**
     * Decides whether a non-carriageway, non-approach block is lawn. An arm spans the whole tile
     * when the other axis has no arm, otherwise only its outer strip past the centre square. Walk
     * strips 1..3 and 11..13 across an arm stay paved; shoulders are an arm's edge rows 0, 14 and
     * 15. Example: a north-south straight gets lawn at x = 0, 14 and 15.
     */
    private static boolean streetShoulder(
            int x,
            int z,
            boolean north,
            boolean east,
            boolean south,
            boolean west,
            boolean carriageway,
            Set<Long> approachColumns,
            int bx,
            int bz
    ) {
        if (carriageway || approachColumns.contains(columnKey(bx + x, bz + z))) {
            return false;
        }
        boolean verticalArm = (north || south)
                && (!east && !west
                || (north && z < ROAD_FIRST)
                || (south && z > ROAD_LAST));
        boolean horizontalArm = (east || west)
                && (!north && !south
                || (west && x < ROAD_FIRST)
                || (east && x > ROAD_LAST));
        boolean verticalWalk = verticalArm
                && ((x >= 1 && x <= 3) || (x >= 11 && x <= 13));
        boolean horizontalWalk = horizontalArm
                && ((z >= 1 && z <= 3) || (z >= 11 && z <= 13));
        boolean residualX = x == 0 || x >= 14;
        boolean residualZ = z == 0 || z >= 14;
        return !verticalWalk && !horizontalWalk
                && ((verticalArm && residualX) || (horizontalArm && residualZ));
    }

    /**
     * Shorter overloads default to PINE_FOREST and policy.groundY.
     */
    public static List<Write> flatRoadGatewayTile(
            int bx, int bz, String owner, PrimaryTraderSite.Direction outward,
            CitySurfaceDecorationPolicy policy
    ) {
        return flatRoadGatewayTile(bx, bz, owner, outward, policy, DtcBiomeRole.PINE_FOREST);
    }

    public static List<Write> flatRoadGatewayTile(
            int bx, int bz, String owner, PrimaryTraderSite.Direction outward,
            CitySurfaceDecorationPolicy policy, DtcBiomeRole biomeRole
    ) {
        return flatRoadGatewayTile(bx, bz, owner, outward, policy, biomeRole, policy.groundY());
    }

    /**
     * Builds the flat tile where the road leaves the city: carriageway on lateral 4..10 running
     * the full tile along the outward axis with its centre line, paving beside it and lawn on
     * lateral 0 and 14..15. Each block gets exactly one column and nothing else, the shape
     * requireCompleteFlatGatewayBody checks.
     */
    public static List<Write> flatRoadGatewayTile(
            int bx, int bz, String owner, PrimaryTraderSite.Direction outward,
            CitySurfaceDecorationPolicy policy, DtcBiomeRole biomeRole, int groundY
    ) {
        Objects.requireNonNull(outward, "gateway direction");
        Objects.requireNonNull(policy, "gateway surface policy");
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        // The origin must be a chunk corner so local 0..15 covers exactly one chunk.
        if (Math.floorMod(bx, 16) != 0 || Math.floorMod(bz, 16) != 0) {
            throw new IllegalArgumentException("Gateway tile origin must be chunk-aligned");
        }
        // Capacity equals the write count when groundY is at or above policy.groundY; lower ground
        // adds air rows and the list grows.
        List<Write> writes = new ArrayList<>(256
                * (policy.foundationDepth() + 1 + policy.clearHeight()));
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Lateral is the axis across the road: x for a north or south exit, z for east or
                // west.
                int lateral = outward == PrimaryTraderSite.Direction.NORTH
                        || outward == PrimaryTraderSite.Direction.SOUTH
                        ? x : z;
                boolean shoulder = lateral == 0 || lateral >= ROAD_LAST + 4;
                // Only the outward flag is set among the four arms, so roadMaterial draws the
                // centre line along the road's axis.
                Material surface = shoulder
                        ? weatheredLawn(bx + x, bz + z, biomeRole)
                        : roadMaterial(
                        bx + x, bz + z, x, z,
                        outward == PrimaryTraderSite.Direction.NORTH,
                        outward == PrimaryTraderSite.Direction.EAST,
                        outward == PrimaryTraderSite.Direction.SOUTH,
                        outward == PrimaryTraderSite.Direction.WEST,
                        lateral >= ROAD_FIRST && lateral <= ROAD_LAST,
                        policy, biomeRole);
                column(writes, owner, bx + x, bz + z, groundY, surface, policy, Kind.STREET);
            }
        }
        // Sorted without overlay, since each block is written once.
        return ordered(writes);
    }

    /**
     * Checks that writes are exactly a flat gateway body for the chunk at (bx, bz): one STREET
     * write per block, a single owner, no duplicates, foundation below groundY, a surface that is
     * neither air nor foundation at groundY, and air up to the clear top. Throws
     * IllegalArgumentException at the first difference.
     */
    public static void requireCompleteFlatGatewayBody(
            List<Write> writes, int bx, int bz, int groundY, CitySurfaceDecorationPolicy policy
    ) {
        List<Write> exact = List.copyOf(Objects.requireNonNull(writes, "gateway body writes"));
        CitySurfaceDecorationPolicy surface = Objects.requireNonNull(policy, "gateway surface policy");
        if (Math.floorMod(bx, 16) != 0 || Math.floorMod(bz, 16) != 0) {
            throw new IllegalArgumentException("Gateway verification origin must be chunk-aligned");
        }
        // Same clear top as column(). Example: groundY 60, policy ground 64, clearHeight 4, depth
        // 3: top 68, so each column holds 4 + 8 = 12 cells, y 57..68.
        int clearTopY = Math.max(Math.addExact(groundY, surface.clearHeight()),
                Math.addExact(surface.groundY(), surface.clearHeight()));
        int cellsPerColumn = Math.addExact(surface.foundationDepth() + 1,
                Math.subtractExact(clearTopY, groundY));
        // With this count, unique positions and every expected position present, no extra write
        // can exist.
        int expectedCount = Math.multiplyExact(256, cellsPerColumn);
        if (exact.size() != expectedCount) {
            throw new IllegalArgumentException("Gateway writer does not cover its complete body");
        }
        Map<CityBlockPoint, Write> byPosition = new HashMap<>(expectedCount);
        String owner = null;
        for (Write write : exact) {
            CityBlockPoint point = write.position();
            // The first write fixes the owner and each later one must match; putIfAbsent both
            // fills the index and catches duplicate positions.
            if (Math.floorDiv(point.x(), 16) != Math.floorDiv(bx, 16)
                    || Math.floorDiv(point.z(), 16) != Math.floorDiv(bz, 16)
                    || write.kind() != Kind.STREET
                    || (owner != null && !owner.equals(write.ownerId()))
                    || byPosition.putIfAbsent(point, write) != null) {
                throw new IllegalArgumentException("Gateway writer has foreign, duplicate or non-street cells");
            }
            owner = write.ownerId();
        }
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = bx + x;
                int worldZ = bz + z;
                // Walks every expected cell from the foundation bottom to the clear top,
                // inclusive.
                for (int y = groundY - surface.foundationDepth(); y <= clearTopY; y++) {
                    Write write = byPosition.get(new CityBlockPoint(worldX, y, worldZ));
                    if (write == null
                            || (y < groundY && write.material() != Material.FOUNDATION)
                            || (y == groundY && (write.material() == Material.AIR
                            || write.material() == Material.FOUNDATION))
                            || (y > groundY && write.material() != Material.AIR)) {
                        throw new IllegalArgumentException(
                                "Gateway writer differs from the certified flat body at "
                                        + worldX + "," + y + "," + worldZ);
                    }
                }
            }
        }
    }

    /**
     * True when both neighbours along the axis are straight pieces on that same axis. Only the
     * street set counts, not a road exit.
     */
    private static boolean straightInterior(
            Set<CityChunk> streets, CityChunk local, boolean vertical
    ) {
        for (CityChunk adjacent : vertical
                ? List.of(local.north(), local.south())
                : List.of(local.east(), local.west())) {
            if ((vertical
                    && !(streets.contains(adjacent.north()) && streets.contains(adjacent.south())
                    && !streets.contains(adjacent.east()) && !streets.contains(adjacent.west())))
                    || (!vertical
                    && !(streets.contains(adjacent.east()) && streets.contains(adjacent.west())
                    && !streets.contains(adjacent.north()) && !streets.contains(adjacent.south())))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Defaults the ground to policy.groundY.
     */
    static List<Write> parkingTile(
            int bx, int bz, String owner, Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy
    ) {
        return parkingTile(bx, bz, owner, approachColumns, policy, policy.groundY());
    }

    /**
     * Builds a parking tile: road with a cross-shaped aisle, white bay lines on rings 1 and 14
     * outside it, worn patches from roadDamage, one wreck in the first clear of four corner bays,
     * and one trash bag at the first free corner.
     */
    static List<Write> parkingTile(
            int bx, int bz, String owner, Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy, int groundY
    ) {
        List<Write> writes = new ArrayList<>();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                // Aisles are bands 5..10 on either axis; lines go at x or z equal to 1 or 14 only
                // outside them.
                boolean aisle = (x >= 5 && x <= 10) || (z >= 5 && z <= 10);
                boolean marking = !aisle && (x == 1 || x == 14 || z == 1 || z == 14);
                Material floor = marking ? Material.LINE
                        : roadDamage(bx + x, bz + z, policy) > 0
                        ? Material.WORN_ROAD : Material.ROAD;
                column(writes, owner, bx + x, bz + z, groundY, floor, policy, Kind.PARKING);
            }
        }
        int variation = mix(bx, bz) ^ owner.hashCode();
        // Starting bay from the hash; bays are tried in cyclic order and the loop ends after the
        // first wreck.
        int first = Math.floorMod(variation, 4);
        List<CityBlockPoint> wreckAnchors = new ArrayList<>();
        for (int index = 0; index < 4 && wreckAnchors.isEmpty(); index++) {
            int bay = (first + index) % 4;
            // Bays 0 and 2 use x offset 2, bays 1 and 3 offset 12; bays 0 and 1 sit on z offset 1
            // facing NORTH, bays 2 and 3 on z offset 14 facing SOUTH. Example: first 3 tries bays
            // 3, 0, 1, 2.
            int x = bx + (bay % 2 == 0 ? 2 : 12);
            int z = bz + (bay < 2 ? 1 : 14);
            PrimaryTraderSite.Direction facing = bay < 2
                    ? PrimaryTraderSite.Direction.NORTH
                    : PrimaryTraderSite.Direction.SOUTH;
            int mateX = x - 3 * facing.chunkOffsetX();
            int mateZ = z - 3 * facing.chunkOffsetZ();
            if (clearFootprint(x, z, approachColumns, 2, 2)
                    && clearFootprint(mateX, mateZ, approachColumns, 2, 2)) {
                // Shifting the hash and adding the bay spreads colours across bays.
                addWreck(writes, owner, x, z, (variation >>> 7) + bay, facing, groundY);
                // Both halves are kept so the trash bag stays more than two blocks from either.
                wreckAnchors.add(at(x, groundY + 1, z));
                wreckAnchors.add(at(mateX, groundY + 1, mateZ));
            }
        }
        // Corners are tried in this fixed order and only the first free one gets a bag; if all are
        // blocked there is none.
        for (int[] corner : new int[][] {{1, 1}, {14, 1}, {1, 14}, {14, 14}}) {
            int trashX = bx + corner[0];
            int trashZ = bz + corner[1];
            if (!nearApproach(trashX, trashZ, approachColumns)
                    && wreckAnchors.stream().noneMatch(anchor ->
                    Math.abs(anchor.x() - trashX) <= 2 && Math.abs(anchor.z() - trashZ) <= 2)) {
                writes.add(new Write(at(trashX, groundY + 1, trashZ), Material.TRASH_BAG, null,
                        owner, Kind.DECORATION));
                break;
            }
        }
        return overlay(writes);
    }

    /**
     * Places a two-block wreck: the primary part one above ground at (x, z) facing direction, and
     * its mate three blocks back against the direction's chunk offsets, facing the other way.
     * Colour is variant modulo six; floorMod keeps negative variants in range.
     */
    private static void addWreck(
            List<Write> writes, String owner, int x, int z, int variant,
            PrimaryTraderSite.Direction direction, int groundY
    ) {
        Material[] colors = {Material.WRECK_BLACK, Material.WRECK_BLUE,
                Material.WRECK_GREEN, Material.WRECK_GREY, Material.WRECK_RED, Material.WRECK_WHITE};
        Material primary = colors[Math.floorMod(variant, colors.length)];
        writes.add(new Write(at(x, groundY + 1, z), primary, direction, owner, Kind.DECORATION));
        writes.add(new Write(
                at(x - 3 * direction.chunkOffsetX(), groundY + 1, z - 3 * direction.chunkOffsetZ()),
                primary.wreckMate(), opposite(direction), owner, Kind.DECORATION));
    }

    /**
     * Returns the Direction two ordinal places further, wrapping after four; this class uses it as
     * the reverse of a facing.
     */
    private static PrimaryTraderSite.Direction opposite(PrimaryTraderSite.Direction direction) {
        return PrimaryTraderSite.Direction.values()[(direction.ordinal() + 2) % 4];
    }

    /**
     * Plaza tile for a city-local chunk with no adjacent district and the policy's groundY; only
     * chunks in the persisted plaza set are accepted.
     */
    public static List<Write> plaza(
            CapitalCity capital, CityChunk local, Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy
    ) {
        if (!capital.plazas().contains(local)) {
            throw new IllegalArgumentException("Not a planned plaza");
        }
        int bx = capital.absoluteChunkX(local) * 16;
        int bz = capital.absoluteChunkZ(local) * 16;
        String owner = capital.id() + "/plaza/" + local.x() + "/" + local.z();
        return plazaTile(bx, bz, owner, approachColumns, policy, capital.biomeRole());
    }

    /**
     * These overloads default the biome, the adjacent district and the ground level.
     */
    static List<Write> plazaTile(
            int bx, int bz, String owner, Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy
    ) {
        return plazaTile(bx, bz, owner, approachColumns, policy, DtcBiomeRole.PINE_FOREST);
    }

    static List<Write> plazaTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole
    ) {
        return plazaTile(bx, bz, owner, approachColumns, policy, biomeRole, null);
    }

    static List<Write> plazaTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole,
            String adjacentDistrict
    ) {
        return plazaTile(bx, bz, owner, approachColumns, policy, biomeRole,
                adjacentDistrict, policy.groundY());
    }

    /**
     * Builds a paved plaza tile with a crossing along 6..8 on both axes, a round patch of lawn
     * with up to six plants in one quarter, and up to three props in the opposite corner, themed
     * by the adjacent district.
     */
    static List<Write> plazaTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole,
            String adjacentDistrict,
            int groundY
    ) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        List<Write> writes = new ArrayList<>();
        // Scene seed from chunk coordinates and owner; its low bits pick the patch quarter and
        // radius, higher bits the theme.
        int scene = mix(Math.floorDiv(bx, 16), Math.floorDiv(bz, 16)) ^ owner.hashCode();
        // Patch centre at 3 or 12 on each axis, radius 3 or 4. Example: scene & 1 set, scene & 2
        // clear and bit 3 set give centre (12, 3), radius 4.
        int patchX = (scene & 1) == 0 ? 3 : 12;
        int patchZ = (scene & 2) == 0 ? 3 : 12;
        int radius = 3 + ((scene >>> 3) & 1);
        int growth = 0;
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = bx + x;
                int worldZ = bz + z;
                boolean crossing = (x >= 6 && x <= 8) || (z >= 6 && z <= 8);
                int dx = x - patchX;
                int dz = z - patchZ;
                // Reclaimed ground lies inside the circle, off the crossing, off the border ring
                // and a block away from approaches.
                boolean reclaimed = !crossing && x > 0 && x < 15 && z > 0 && z < 15
                        && dx * dx + dz * dz <= radius * radius
                        && !nearApproach(worldX, worldZ, approachColumns);
                int variation = mix(worldX, worldZ) ^ scene;
                // The patch centre always gets a plant when reclaimed; other blocks 1 in 9, until
                // six.
                Material foliage = reclaimed && growth < 6
                        && ((dx == 0 && dz == 0) || Math.floorMod(variation, 9) == 0)
                        ? vegetation(biomeRole, variation) : null;
                Material floor = reclaimed
                        ? weatheredLawn(worldX, worldZ, biomeRole)
                        : weatheredPaving(worldX, worldZ, biomeRole);
                if (foliage == Material.DEAD_BUSH) {
                    floor = exposedGroundForDeadBush(biomeRole);
                }
                column(writes, owner, worldX, worldZ, groundY, floor, policy, Kind.PADDING);
                if (foliage != null) {
                    writes.add(new Write(at(worldX, groundY + 1, worldZ), foliage, null,
                            owner, Kind.DECORATION));
                    growth++;
                }
            }
        }
        // The scene anchor sits in the corner opposite the patch and steps two blocks toward the
        // middle. Example: patch (3, 12) gives anchor (13, 2), steps (-2, +2) and positions
        // (13,2), (11,2), (13,4).
        int anchorX = patchX == 3 ? 13 : 2;
        int anchorZ = patchZ == 3 ? 13 : 2;
        int stepX = anchorX == 2 ? 2 : -2;
        int stepZ = anchorZ == 2 ? 2 : -2;
        int[][] scenePositions = {{anchorX, anchorZ}, {anchorX + stepX, anchorZ}, {anchorX, anchorZ + stepZ}};
        Material[] sceneMaterials = plazaAftermath(scene, adjacentDistrict);
        // Clears a 3x3 area two blocks high around each kept position, also removing any plant
        // there; props are written in a second pass after all clearing, so each replaces the air
        // at its own block.
        for (int i = 0; i < sceneMaterials.length; i++) {
            int[] position = scenePositions[i];
            int x = bx + position[0];
            int z = bz + position[1];
            // A 3x3 area with a one-block margin must be free of approaches; a blocked position
            // just loses its prop.
            if (!clearFootprint(x, z, approachColumns, 1, 1)) {
                continue;
            }
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dy = 1; dy <= 2; dy++) {
                        writes.add(new Write(
                                at(x + dx, groundY + dy, z + dz),
                                Material.AIR,
                                null,
                                owner,
                                Kind.DECORATION));
                    }
                }
            }
        }
        for (int i = 0; i < sceneMaterials.length; i++) {
            int[] position = scenePositions[i];
            int x = bx + position[0];
            int z = bz + position[1];
            if (!clearFootprint(x, z, approachColumns, 1, 1)) {
                continue;
            }
            writes.add(new Write(at(x, groundY + 1, z), sceneMaterials[i], null,
                    owner, Kind.DECORATION));
        }
        return overlay(ordered(writes));
    }

    /**
     * TRADER always uses theme 0, COMMERCIAL theme 0 or 3 by scene bit 0, MEDICAL theme 2; any
     * other district or null uses scene bits 17..18.
     */
    private static Material[] plazaAftermath(int scene, String district) {
        int theme = switch (district == null ? "" : district) {
            case "TRADER" -> 0;
            case "COMMERCIAL" -> (scene & 1) == 0 ? 0 : 3;
            case "MEDICAL" -> 2;
            default -> Math.floorMod(scene >>> 17, 4);
        };
        return switch (theme) {
            case 0 -> new Material[]{Material.TIMBER_BARRICADE, Material.PAPER, Material.TRASH_BAG};
            case 1 -> new Material[]{Material.PARK_BENCH, Material.FALLEN_RED_CLOTH, Material.TRASH_BAG};
            case 2 -> new Material[]{Material.WHITE_AID_CLOTH, Material.PAPER, Material.PLANTER};
            default -> new Material[]{Material.RUBBLE, Material.COBWEB, Material.TRASH_BAG};
        };
    }

    /**
     * These overloads default the adjacent district to null and the ground to policy.groundY.
     */
    static List<Write> parkTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole
    ) {
        return parkTile(bx, bz, owner, approachColumns, policy, biomeRole, null);
    }

    static List<Write> parkTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole,
            String adjacentDistrict
    ) {
        return parkTile(bx, bz, owner, approachColumns, policy, biomeRole, adjacentDistrict,
                policy.groundY());
    }

    /**
     * Builds a park tile: lawn with a paved cross along 6..8, two plant clusters near opposite
     * corners with up to four plants each, a rubble slab in a corner for three scene values in
     * four, and a short row of district-themed props.
     */
    static List<Write> parkTile(
            int bx,
            int bz,
            String owner,
            Set<Long> approachColumns,
            CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole,
            String adjacentDistrict,
            int groundY
    ) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        List<Write> writes = new ArrayList<>(256
                * (policy.foundationDepth() + 1 + policy.clearHeight()) + 8);
        int scene = mix(Math.floorDiv(bx, 16), Math.floorDiv(bz, 16)) ^ owner.hashCode();
        // Cluster centres fall in 2..4 for the first and 11..13 for the second on each axis, from
        // separate scene bits.
        int firstX = 2 + Math.floorMod(scene >>> 2, 3);
        int firstZ = 2 + Math.floorMod(scene >>> 5, 3);
        int secondX = 11 + Math.floorMod(scene >>> 8, 3);
        int secondZ = 11 + Math.floorMod(scene >>> 11, 3);
        int[] clusterPlants = new int[2];
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                int worldX = bx + x;
                int worldZ = bz + z;
                boolean walk = (x >= 6 && x <= 8) || (z >= 6 && z <= 8);
                int variation = mix(worldX, worldZ) ^ owner.hashCode();
                int firstDistance = (x - firstX) * (x - firstX) + (z - firstZ) * (z - firstZ);
                int secondDistance = (x - secondX) * (x - secondX)
                        + (z - secondZ) * (z - secondZ);
                // Each cluster covers blocks within squared distance 8 of its centre.
                int cluster = firstDistance <= 8 ? 0 : secondDistance <= 8 ? 1 : -1;
                // A cluster centre always qualifies, other blocks 1 in 4, limited to interior
                // 2..13, four per cluster and clear of approaches.
                boolean plant = !walk && cluster >= 0 && clusterPlants[cluster] < 4
                        && ((cluster == 0 ? firstDistance : secondDistance) == 0
                        || Math.floorMod(variation, 4) == 0)
                        && x >= 2 && x <= 13 && z >= 2 && z <= 13
                        && !nearApproach(worldX, worldZ, approachColumns);
                Material foliage = plant ? vegetation(biomeRole, variation) : null;
                Material floor = walk ? weatheredPaving(worldX, worldZ, biomeRole)
                        : foliage == Material.DEAD_BUSH
                        ? exposedGroundForDeadBush(biomeRole)
                        : weatheredLawn(worldX, worldZ, biomeRole);
                column(writes, owner, worldX, worldZ, groundY, floor, policy, Kind.PADDING);
                if (foliage != null) {
                    writes.add(new Write(at(worldX, groundY + 1, worldZ), foliage, null,
                            owner, Kind.DECORATION));
                    clusterPlants[cluster]++;
                }
            }
        }
        // Rubble in three scenes out of four; bits 2 and 3 pick the corner.
        if ((scene & 3) != 0) {
            int debrisX = bx + ((scene & 4) == 0 ? 1 : 14);
            int debrisZ = bz + ((scene & 8) == 0 ? 1 : 14);
            if (!nearApproach(debrisX, debrisZ, approachColumns)) {
                writes.add(new Write(at(debrisX, groundY + 1, debrisZ), Material.RUBBLE, null,
                        owner, Kind.DECORATION));
            }
        }
        Material[] aftermath = parkAftermath(scene, adjacentDistrict);
        // Props run along z 12 from x 2 in steps of +2, or along z 2 from x 12 in steps of -2, by
        // scene bit 4; blocked positions are skipped, not moved.
        int sceneX = (scene & 0x10) == 0 ? 2 : 12;
        int sceneZ = sceneX == 2 ? 12 : 2;
        int step = sceneX == 2 ? 2 : -2;
        for (int i = 0; i < aftermath.length; i++) {
            int x = bx + sceneX + step * i;
            int z = bz + sceneZ;
            if (clearFootprint(x, z, approachColumns, 1, 1)) {
                writes.add(new Write(at(x, groundY + 1, z), aftermath[i], null,
                        owner, Kind.DECORATION));
            }
        }
        return overlay(writes);
    }

    /**
     * MEDICAL maps to theme 2, any RESIDENTIAL district to 0 or 3 by scene bit 0, anything else
     * including null to scene bits 19..20.
     */
    private static Material[] parkAftermath(int scene, String district) {
        int theme = "MEDICAL".equals(district)
                ? 2
                : district != null && district.startsWith("RESIDENTIAL")
                ? (scene & 1) == 0 ? 0 : 3
                : Math.floorMod(scene >>> 19, 4);
        return switch (theme) {
            case 0 -> new Material[]{Material.PARK_BENCH, Material.TRASH_BAG};
            case 1 -> new Material[]{Material.TIMBER_BARRICADE, Material.FALLEN_RED_CLOTH};
            case 2 -> new Material[]{Material.WHITE_AID_CLOTH, Material.PAPER};
            default -> new Material[]{Material.COBWEB, Material.PLANTER};
        };
    }

    /**
     * Collects every block column covered by the plans' approach corridors as columnKey values for
     * the builders to avoid; each centreline step is widened to widthBlocks columns. The result is
     * an unmodifiable copy.
     */
    public static Set<Long> approachColumns(
            List<BuildingRoadConnectionPlanner.ConnectionPlan> plans
    ) {
        Set<Long> columns = new HashSet<>();
        for (BuildingRoadConnectionPlanner.ConnectionPlan plan : plans) {
            // Lateral offsets start at -floorDiv(width-1, 2): odd widths are centred, even ones
            // lean one block positive. Example: width 3 gives -1..1, width 4 gives -1..2.
            int first = -Math.floorDiv(plan.widthBlocks() - 1, 2);
            for (BuildingRoadConnectionPlanner.CorridorStep step : plan.centerline()) {
                CityBlockPoint p = step.traversalPosition();
                for (int lateral = first; lateral < first + plan.widthBlocks(); lateral++) {
                    // Widening goes along x when the frontage direction has a z offset, and along
                    // z when it has an x offset.
                    columns.add(columnKey(
                            p.x() + (plan.frontageDirection().chunkOffsetZ() == 0 ? 0 : lateral),
                            p.z() + (plan.frontageDirection().chunkOffsetX() == 0 ? 0 : lateral)));
                }
            }
        }
        return Set.copyOf(columns);
    }

    /**
     * Groups writes by the chunk holding each block (floorDiv, so negative coordinates land in
     * negative chunks) and sorts each group with ORDER. The map and its lists are unmodifiable.
     */
    public static Map<CityChunk, List<Write>> byChunk(List<Write> writes) {
        Map<CityChunk, List<Write>> index = new HashMap<>();
        for (Write write : writes) {
            CityBlockPoint p = write.position();
            CityChunk key = new CityChunk(Math.floorDiv(p.x(), 16), Math.floorDiv(p.z(), 16));
            index.computeIfAbsent(key, ignored -> new ArrayList<>()).add(write);
        }
        index.replaceAll((ignored, cells) -> ordered(cells));
        return Map.copyOf(index);
    }

    /**
     * Base goes first so an approach write replaces the base write at the same block, even from
     * another owner.
     */
    public static List<Write> combine(List<Write> base, List<Write> approaches) {
        List<Write> all = new ArrayList<>(base);
        all.addAll(approaches);
        return overlay(all);
    }

    /**
     * Merges per block, the later write winning. A later write from another owner throws unless it
     * is an APPROACH. Example: a STREET cell then a PADDING cell from a lot at the same block
     * throws, and so does the reverse order.
     */
    private static List<Write> overlay(List<Write> writes) {
        Map<CityBlockPoint, Write> result = new HashMap<>();
        for (Write write : writes) {
            Write prior = result.get(write.position());
            if (prior != null && !prior.ownerId().equals(write.ownerId())
                    && write.kind() != Kind.APPROACH) {
                throw new IllegalArgumentException("Surface cells have conflicting parent decisions");
            }
            result.put(write.position(), write);
        }
        return ordered(new ArrayList<>(result.values()));
    }

    /**
     * Writes one column at (x, z): foundationDepth blocks of FOUNDATION below y, the surface at y,
     * then AIR up to at least clearHeight above both y and policy.groundY. Example: y 60, policy
     * ground 64, clearHeight 4, depth 3: stone 57..59, surface 60, air 61..68.
     */
    private static void column(
            List<Write> writes,
            String owner,
            int x,
            int z,
            int y,
            Material surface,
            CitySurfaceDecorationPolicy policy,
            Kind kind
    ) {
        int clearTopY = Math.max(Math.addExact(y, policy.clearHeight()),
                Math.addExact(policy.groundY(), policy.clearHeight()));
        for (int dy = -policy.foundationDepth(); dy <= clearTopY - y; dy++) {
            writes.add(new Write(at(x, y + dy, z),
                    dy < 0 ? Material.FOUNDATION : dy == 0 ? surface : Material.AIR,
                    null,
                    owner,
                    kind));
        }
    }

    /**
     * Variant 0 gives a trash bag, 1 a trash can, any other value a bench, one block above floor.
     */
    private static void addProp(List<Write> writes, String owner, int x, int z, int variant, int floor) {
        if (variant == 0) {
            writes.add(new Write(at(x, floor + 1, z), Material.TRASH_BAG, null, owner, Kind.DECORATION));
        } else if (variant == 1) {
            writes.add(new Write(at(x, floor + 1, z), Material.TRASH_CAN, null, owner, Kind.DECORATION));
        } else {
            writes.add(new Write(at(x, floor + 1, z), Material.BENCH, null, owner, Kind.DECORATION));
        }
    }

    /**
     * Older overload defaulting the biome to PINE_FOREST.
     */
    static Material roadMaterial(
            int worldX, int worldZ, int localX, int localZ,
            boolean north, boolean east, boolean south, boolean west,
            boolean carriageway, CitySurfaceDecorationPolicy policy
    ) {
        return roadMaterial(worldX, worldZ, localX, localZ, north, east, south, west,
                carriageway, policy, DtcBiomeRole.PINE_FOREST);
    }

    /**
     * Non-carriageway blocks get biome paving. On the carriageway a dashed line runs on local 7
     * along each axis with arms; when both axes have arms it stops at the centre square 4..10,
     * leaving junctions unmarked. Other carriageway blocks are ROAD, or WORN_ROAD where roadDamage
     * is positive.
     */
    static Material roadMaterial(
            int worldX, int worldZ, int localX, int localZ,
            boolean north, boolean east, boolean south, boolean west,
            boolean carriageway, CitySurfaceDecorationPolicy policy,
            DtcBiomeRole biomeRole
    ) {
        if (!carriageway) {
            return weatheredPaving(worldX, worldZ, biomeRole);
        }
        boolean vertical = north || south;
        boolean horizontal = east || west;
        boolean verticalLine = localX == ROAD_CENTER
                && vertical && (!horizontal || localZ < ROAD_FIRST || localZ > ROAD_LAST);
        boolean horizontalLine = localZ == ROAD_CENTER
                && horizontal && (!vertical || localX < ROAD_FIRST || localX > ROAD_LAST);
        // Dashes repeat every dash+gap world blocks, so they line up across tiles. Example: dash
        // 3, gap 2: worldZ mod 5 in 0..2 is line, 3..4 road.
        int period = policy.lineDashBlocks() + policy.lineGapBlocks();
        boolean dash = (verticalLine && Math.floorMod(worldZ, period) < policy.lineDashBlocks())
                || (horizontalLine && Math.floorMod(worldX, period) < policy.lineDashBlocks());
        if (dash) {
            return Material.LINE;
        }
        int damage = roadDamage(worldX, worldZ, policy);
        return damage > 0 ? Material.WORN_ROAD : Material.ROAD;
    }

    /**
     * Returns 0, 1 or 2; callers only test for a positive value. A chunk is damaged when its hash
     * mod 100 is below roadWeatheringPercent, and then holds one pothole centred at local 5..10 on
     * each axis with radius 2 or 3.
     */
    private static int roadDamage(
            int worldX, int worldZ, CitySurfaceDecorationPolicy policy
    ) {
        int seed = mix(Math.floorDiv(worldX, 16), Math.floorDiv(worldZ, 16));
        if (Math.floorMod(seed, 100) >= policy.roadWeatheringPercent()) {
            return 0;
        }
        int dx = Math.floorMod(worldX, 16) - 5 - Math.floorMod(seed >>> 8, 6);
        int dz = Math.floorMod(worldZ, 16) - 5 - Math.floorMod(seed >>> 13, 6);
        int distanceSquared = dx * dx + dz * dz;
        int radius = 2 + ((seed >>> 19) & 1);
        // The plus-shaped core (squared distance 0 or 1) scores 2 for one chunk hash in four.
        if (distanceSquared <= 1 && ((seed >>> 24) & 3) == 0) {
            return 2;
        }
        if (distanceSquared <= radius * radius) {
            return 1;
        }
        // A rim up to two past the squared radius is worn on 45 in 100 blocks, hashed per block,
        // roughening the edge.
        return distanceSquared <= radius * radius + 2
                && Math.floorMod(mix(worldX, worldZ), 100) < 45 ? 1 : 0;
    }

    /**
     * Biome paving per 4x4 patch. Example in PINE_FOREST: patch 10 gives mossy paving, 40 worn, 70
     * plain. The switch has no default and covers all five roles.
     */
    private static Material weatheredPaving(int x, int z, DtcBiomeRole biomeRole) {
        int patch = Math.floorMod(mix(Math.floorDiv(x, 4), Math.floorDiv(z, 4)), 100);
        return switch (biomeRole) {
            case PINE_FOREST -> patch < 20
                    ? Material.MOSSY_PAVING
                    : patch < 55 ? Material.WORN_PAVING : Material.PAVING;
            case BURNT_FOREST -> patch < 20
                    ? Material.WORN_PAVING
                    : patch < 82 ? Material.BURNT_PAVING : Material.PAVING;
            case DESERT -> patch < 24
                    ? Material.DESERT_WORN_PAVING
                    : patch < 84 ? Material.DESERT_PAVING : Material.PAVING;
            case SNOW -> patch < 22
                    ? Material.SNOW_DUST_PAVING
                    : patch < 84 ? Material.SNOW_PAVING : Material.WORN_PAVING;
            case RADIOACTIVE_WASTELAND -> patch < 18
                    ? Material.WASTE_STAINED_PAVING
                    : patch < 80 ? Material.WASTE_PAVING : Material.WORN_PAVING;
        };
    }

    /**
     * Biome ground per 5x5 patch, from the set regionalGroundMaterials lists for the role.
     */
    private static Material weatheredLawn(int x, int z, DtcBiomeRole biomeRole) {
        int patch = Math.floorMod(mix(Math.floorDiv(x, 5), Math.floorDiv(z, 5)), 100);
        return switch (biomeRole) {
            case PINE_FOREST -> patch < 15
                    ? Material.COARSE_DIRT
                    : patch < 34
                    ? Material.DIRT : patch < 52 ? Material.PINE_PODZOL : Material.GRASS;
            case BURNT_FOREST -> patch < 28
                    ? Material.BURNT_CHAR
                    : patch < 70 ? Material.BURNT_ASH : Material.COARSE_DIRT;
            case DESERT -> patch < 38
                    ? Material.DESERT_DRY_EARTH : Material.DESERT_SANDSTONE;
            case SNOW -> patch < 18
                    ? Material.SNOW_EXPOSED
                    : patch < 88 ? Material.SNOW_DRIFT : Material.COARSE_DIRT;
            case RADIOACTIVE_WASTELAND -> patch < 28
                    ? Material.WASTE_SOIL
                    : patch < 70 ? Material.WASTE_STONE : Material.COARSE_DIRT;
        };
    }

    /**
     * Gives other code the ground this class lays as lawn at a world column.
     */
    public static Material regionalGroundAt(int worldX, int worldZ, DtcBiomeRole biomeRole) {
        Objects.requireNonNull(biomeRole, "persisted city biome role");
        return weatheredLawn(worldX, worldZ, biomeRole);
    }

    /**
     * Lists every material weatheredLawn can return for the role; the two must change together.
     */
    public static Set<Material> regionalGroundMaterials(DtcBiomeRole biomeRole) {
        return switch (Objects.requireNonNull(biomeRole, "persisted city biome role")) {
            case PINE_FOREST -> Set.of(Material.COARSE_DIRT, Material.DIRT,
                    Material.PINE_PODZOL, Material.GRASS);
            case BURNT_FOREST -> Set.of(Material.BURNT_CHAR, Material.BURNT_ASH, Material.COARSE_DIRT);
            case DESERT -> Set.of(Material.DESERT_DRY_EARTH, Material.DESERT_SANDSTONE);
            case SNOW -> Set.of(Material.SNOW_EXPOSED, Material.SNOW_DRIFT, Material.COARSE_DIRT);
            case RADIOACTIVE_WASTELAND -> Set.of(
                    Material.WASTE_SOIL, Material.WASTE_STONE, Material.COARSE_DIRT);
        };
    }

    /**
     * Union of every role's ground materials; buildingPadding plants only on these, so paved
     * padding stays bare.
     */
    private static boolean regionalGround(Material material) {
        return switch (material) {
            case GRASS, DIRT, COARSE_DIRT, PINE_PODZOL, BURNT_CHAR, BURNT_ASH,
                    DESERT_DRY_EARTH, DESERT_SANDSTONE, SNOW_DRIFT, SNOW_EXPOSED,
                    WASTE_SOIL, WASTE_STONE -> true;
            default -> false;
        };
    }

    /**
     * Bare ground laid under a dead bush in place of the block first chosen there.
     */
    static Material exposedGroundForDeadBush(DtcBiomeRole biomeRole) {
        return switch (biomeRole) {
            case PINE_FOREST -> Material.COARSE_DIRT;
            case BURNT_FOREST -> Material.BURNT_ASH;
            case DESERT -> Material.DESERT_DRY_EARTH;
            case SNOW -> Material.SNOW_EXPOSED;
            case RADIOACTIVE_WASTELAND -> Material.WASTE_SOIL;
        };
    }

    /**
     * Plant from bits 9..10 of the variation. PINE_FOREST picks among four; BURNT_FOREST and
     * RADIOACTIVE_WASTELAND give an oak bush for one value in four and a dead bush otherwise;
     * DESERT always a dead bush; SNOW always a spruce bush.
     */
    private static Material vegetation(DtcBiomeRole role, int variation) {
        int variant = Math.floorMod(variation >>> 9, 4);
        return switch (role) {
            case PINE_FOREST -> switch (variant) {
                case 0 -> Material.FERN;
                case 1 -> Material.SHORT_GRASS;
                case 2 -> Material.SPRUCE_BUSH;
                default -> Material.AZALEA_BUSH;
            };
            case BURNT_FOREST -> variant == 0 ? Material.OAK_BUSH : Material.DEAD_BUSH;
            case DESERT -> Material.DEAD_BUSH;
            case SNOW -> Material.SPRUCE_BUSH;
            case RADIOACTIVE_WASTELAND -> variant == 0 ? Material.OAK_BUSH : Material.DEAD_BUSH;
        };
    }

    /**
     * Wall material per patch 4 blocks wide and 3 tall: 16 in 100 mossy, 26 cracked, the rest
     * plain.
     */
    private static Material weatheredWall(int x, int y, int z) {
        int patch = Math.floorMod(
                mix(Math.floorDiv(x, 4) ^ Math.floorDiv(y, 3), Math.floorDiv(z, 4)), 100);
        if (patch < 16) {
            return Material.MOSSY_RETAINING_WALL;
        }
        if (patch < 42) {
            return Material.CRACKED_RETAINING_WALL;
        }
        return Material.RETAINING_WALL;
    }

    /**
     * Stair material per 4x4 patch: 26 in 100 mossy, the rest plain.
     */
    private static Material weatheredStair(int x, int z) {
        return Math.floorMod(mix(Math.floorDiv(x, 4), Math.floorDiv(z, 4)), 100) < 26
                ? Material.MOSSY_STAIR
                : Material.STAIR;
    }

    // Deterministic integer hash of a coordinate pair, used for per-position variation.
    private static int mix(int x, int z) {
        // Int multiplication wraps; results are often negative, so callers reduce them with
        // floorMod rather than %.
        int value = x * 0x1f123bb5 ^ z * 0x5f356495;
        value ^= value >>> 16;
        value *= 0x7feb352d;
        return value ^ (value >>> 15);
    }

    /**
     * True when the column or any of its eight neighbours is an approach column, a one-block
     * margin.
     */
    private static boolean nearApproach(int x, int z, Set<Long> columns) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (columns.contains(columnKey(x + dx, z + dz))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when no block of the (2*halfX+1) by (2*halfZ+1) area is near an approach, so approaches
     * must stay out of an area one wider on each side. Example: halfX = halfZ = 2 keeps 7x7 free.
     */
    private static boolean clearFootprint(
            int x, int z, Set<Long> columns, int halfX, int halfZ) {
        for (int dx = -halfX; dx <= halfX; dx++) {
            for (int dz = -halfZ; dz <= halfZ; dz++) {
                if (nearApproach(x + dx, z + dz, columns)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static CityBlockPoint at(int x, int y, int z) {
        return new CityBlockPoint(x, y, z);
    }

    // Packs x into the high and z into the low 32 bits.
    public static long columnKey(int x, int z) {
        // Masking stops a negative z from sign-extending over x. Example: x 1, z -1 gives
        // 0x1_FFFFFFFF, distinct from x 0, z -1 at 0xFFFFFFFF.
        return (((long) x) << 32) ^ (z & 0xffff_ffffL);
    }

    /**
     * Unmodifiable and stably sorted, so writes at one block keep their relative order.
     */
    private static List<Write> ordered(List<Write> writes) {
        return writes.stream().sorted(ORDER).toList();
    }

    /**
     * One block to set: position, material, facing for directional materials, owner id and Kind.
     */
    public record Write(
            CityBlockPoint position,
            Material material,
            PrimaryTraderSite.Direction facing,
            String ownerId,
            Kind kind
    ) {
        public Write {
            Objects.requireNonNull(position);
            Objects.requireNonNull(material);
            Objects.requireNonNull(kind);
            if (ownerId == null || !ownerId.startsWith("b7_cities:")) {
                throw new IllegalArgumentException("Unowned surface write");
            }
            // Facing is required exactly for stairs and wrecks and refused otherwise, so
            // blockState can rely on it for them.
            if (material.directional() != (facing != null)) {
                throw new IllegalArgumentException("Surface direction is missing or misplaced");
            }
        }

        /**
         * Stairs store no state and are built as stone brick stairs with the lower-case facing,
         * bottom half and straight shape; wreck states swap their stored facing=north for this
         * write's facing; all others use the stored state.
         */
        public String blockState() {
            if (material == Material.STAIR || material == Material.MOSSY_STAIR) {
                String block = material == Material.STAIR
                        ? "minecraft:stone_brick_stairs"
                        : "minecraft:mossy_stone_brick_stairs";
                return block + "[facing=" + facing.name().toLowerCase(Locale.ROOT)
                        + ",half=bottom,shape=straight,waterlogged=false]";
            }
            if (material.isWreck()) {
                return material.serializedState().replace(
                        "facing=north", "facing=" + facing.name().toLowerCase(Locale.ROOT));
            }
            return material.serializedState();
        }
    }

    /**
     * PADDING comes from lots, plazas and parks, STREET from streets and gateways, APPROACH from
     * approach corridors, DECORATION from props and plants, BOUNDARY from footpath stairs and
     * walls, PARKING from parking tiles. Only APPROACH may replace another owner's cell in
     * overlay.
     */
    public enum Kind {
        PADDING,
        STREET,
        APPROACH,
        DECORATION,
        BOUNDARY,
        PARKING
    }

    /**
     * Several constants share one block state, e.g. cracked stone bricks for worn paving and
     * cracked wall; logic such as regionalGround and vegetation keys on the constant, not the
     * block.
     */
    public enum Material {
        AIR("minecraft:air"),
        FOUNDATION("minecraft:stone"),
        PAVING("minecraft:andesite"),
        GRASS("minecraft:grass_block[snowy=false]"),
        DIRT("minecraft:dirt"),
        COARSE_DIRT("minecraft:coarse_dirt"),
        PINE_PODZOL("minecraft:podzol"),
        BURNT_CHAR("minecraft:blackstone"),
        BURNT_ASH("minecraft:gray_terracotta"),
        DESERT_DRY_EARTH("minecraft:terracotta"),
        DESERT_SANDSTONE("minecraft:sandstone"),
        SNOW_DRIFT("minecraft:snow_block"),
        SNOW_EXPOSED("minecraft:calcite"),
        WASTE_SOIL("minecraft:green_terracotta"),
        WASTE_STONE("minecraft:tuff"),
        RETAINING_WALL("minecraft:stone_bricks"),
        CRACKED_RETAINING_WALL("minecraft:cracked_stone_bricks"),
        MOSSY_RETAINING_WALL("minecraft:mossy_stone_bricks"),
        WORN_PAVING("minecraft:cracked_stone_bricks"),
        MOSSY_PAVING("minecraft:mossy_stone_bricks"),
        BURNT_PAVING("minecraft:cobbled_deepslate"),
        DESERT_PAVING("minecraft:smooth_sandstone"),
        DESERT_WORN_PAVING("minecraft:cut_sandstone"),
        SNOW_PAVING("minecraft:stone_bricks"),
        SNOW_DUST_PAVING("minecraft:calcite"),
        WASTE_PAVING("minecraft:tuff"),
        WASTE_STAINED_PAVING("minecraft:mossy_stone_bricks"),
        ROAD("minecraft:gray_concrete"),
        WORN_ROAD("minecraft:tuff"),
        LINE("minecraft:white_concrete"),
        BRIDGE_RAIL_NS(
                "minecraft:iron_bars[north=true,south=true,east=false,west=false,waterlogged=false]"),
        BRIDGE_RAIL_EW(
                "minecraft:iron_bars[north=false,south=false,east=true,west=true,waterlogged=false]"),
        /**
         * Null state; Write.blockState builds stairs from the facing.
         */
        STAIR(null),
        MOSSY_STAIR(null),
        BENCH("doomsday_decoration:bench[facing=north,waterlogged=false]"),
        PARK_BENCH("doomsday_decoration:parkbenches[facing=north,waterlogged=false]"),
        TRASH_BAG("doomsday_decoration:trashbag[facing=north,waterlogged=false]"),
        TRASH_CAN("doomsday_decoration:trashcan[facing=north,waterlogged=false]"),
        PAPER("doomsday_decoration:wastepaper_1[facing=north,waterlogged=false]"),
        /**
         * Each colour has a primary (_2) and a _PART1 block; wreckMate pairs them by name.
         */
        WRECK_BLACK(
                "doomsday_decoration:discardblackcar_2[facing=north,waterlogged=false]"),
        WRECK_BLUE(
                "doomsday_decoration:discardbluecar_2[facing=north,waterlogged=false]"),
        WRECK_GREEN(
                "doomsday_decoration:discardgreencar_2[facing=north,waterlogged=false]"),
        WRECK_GREY(
                "doomsday_decoration:discardgreycar_2[facing=north,waterlogged=false]"),
        WRECK_RED(
                "doomsday_decoration:discardredcar_2[facing=north,waterlogged=false]"),
        WRECK_WHITE(
                "doomsday_decoration:discardwhitecar_2[facing=north,waterlogged=false]"),
        WRECK_BLACK_PART1(
                "doomsday_decoration:discardblackcar_1[facing=north,waterlogged=false]"),
        WRECK_BLUE_PART1(
                "doomsday_decoration:discardbluecar_1[facing=north,waterlogged=false]"),
        WRECK_GREEN_PART1(
                "doomsday_decoration:discardgreencar_1[facing=north,waterlogged=false]"),
        WRECK_GREY_PART1(
                "doomsday_decoration:discardgreycar_1[facing=north,waterlogged=false]"),
        WRECK_RED_PART1(
                "doomsday_decoration:discardredcar_1[facing=north,waterlogged=false]"),
        WRECK_WHITE_PART1(
                "doomsday_decoration:discardwhitecar_1[facing=north,waterlogged=false]"),
        RUBBLE("minecraft:mossy_cobblestone_slab[type=bottom,waterlogged=false]"),
        PLANTER("minecraft:composter[level=0]"),
        TIMBER_BARRICADE("minecraft:spruce_planks"),
        WHITE_AID_CLOTH("minecraft:white_carpet"),
        FALLEN_RED_CLOTH("minecraft:red_carpet"),
        COBWEB("minecraft:cobweb"),
        LEAVES("minecraft:oak_leaves[distance=1,persistent=true,waterlogged=false]"),
        OAK_BUSH("minecraft:oak_leaves[distance=1,persistent=true,waterlogged=false]"),
        SPRUCE_BUSH("minecraft:spruce_leaves[distance=1,persistent=true,waterlogged=false]"),
        AZALEA_BUSH("minecraft:azalea_leaves[distance=1,persistent=true,waterlogged=false]"),
        FERN("minecraft:fern"),
        SHORT_GRASS("minecraft:short_grass"),
        DEAD_BUSH("minecraft:dead_bush");

        private final String blockState;

        Material(String blockState) {
            this.blockState = blockState;
        }

        /**
         * Covers both halves of every wreck, by name prefix.
         */
        public boolean isWreck() {
            return name().startsWith("WRECK_");
        }

        /**
         * LEAVES is not counted, though it shares OAK_BUSH's block state.
         */
        public boolean isVegetation() {
            return this == OAK_BUSH || this == SPRUCE_BUSH || this == AZALEA_BUSH
                    || this == FERN || this == SHORT_GRASS || this == DEAD_BUSH;
        }

        public boolean isWreckPart1() {
            return name().endsWith("_PART1");
        }

        /**
         * Swaps between a primary wreck and its _PART1 partner by editing the name. Example:
         * WRECK_RED gives WRECK_RED_PART1, which gives WRECK_RED. Non-wrecks throw
         * IllegalStateException.
         */
        public Material wreckMate() {
            if (!isWreck()) {
                throw new IllegalStateException("Material is not a wreck: " + this);
            }
            return valueOf(isWreckPart1()
                    ? name().replace("_PART1", "") : name() + "_PART1");
        }

        /**
         * Stairs and every wreck need a facing; Write enforces this.
         */
        public boolean directional() {
            return this == STAIR || this == MOSSY_STAIR || isWreck();
        }

        /**
         * Null for STAIR and MOSSY_STAIR, whose states Write.blockState assembles.
         */
        public String serializedState() {
            return blockState;
        }
    }
}
