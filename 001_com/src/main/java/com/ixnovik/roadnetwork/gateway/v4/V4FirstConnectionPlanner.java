/*
 * Plans a road from the east gateway of the PINE_FOREST capital to a point 96 blocks beyond the
 * gateway edge, then optionally attaches short access roads to foreign structures. The main route
 * is searched on an 8-block coarse grid by CoarseCorridorPlanner, checked for gateway tangency and
 * height steps, expanded into one-block centreline stations, and rasterised into a map of
 * 13-block-wide road columns keyed by block position. Each foreign target is then planned on its
 * own one-block grid against a copy of that map, and only successful targets are merged back. The
 * result is frozen into a V4FirstConnectionPlan with columns sorted by x then z.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCellKey;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCorridorLimits;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCorridorPlanner;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCorridorResult;
import com.ixnovik.roadnetwork.planning.corridor.CoarseCorridorStep;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainCell;
import com.ixnovik.roadnetwork.planning.corridor.CoarseTerrainSnapshot;
import com.ixnovik.roadnetwork.planning.corridor.VerifiedCoarseCorridor;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleAccess;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

/** Plans the first V4 connection from PINE_FOREST's east gateway. */
public final class V4FirstConnectionPlanner {
    /**
     * Grid spacing of the main search; because the terminal starts 8 blocks west of the gateway
     * edge, coarse columns 0 and 1 land exactly on the terminal's minX and the gateway's maxX.
     */
    public static final int COARSE_SPACING_BLOCKS = 8;
    /**
     * Distance east of the gateway's maxX where the connection ends; with the 8-block terminal
     * offset the span is 104 blocks, i.e. 13 coarse steps.
     */
    public static final int EXTERNAL_CONNECTION_LENGTH_BLOCKS = 96;
    /**
     * Lateral search half-width around the gateway centre Z: 32 / 8 gives 4 spans, so 5 rows with
     * the centre row (row 2) lying exactly on the gateway centre Z.
     */
    public static final int LATERAL_SEARCH_BLOCKS = 16;
    /**
     * Half-width of the road profile: offsets -6..6 give 13 columns (3 footpath, 3 asphalt, 1
     * marking, 3 asphalt, 3 footpath). The same margin expands foreign footprints when testing
     * coarse and local cells.
     */
    public static final int HALF_PROFILE_WIDTH_BLOCKS = 6;
    public static final int TARGET_ACCESS_REACH_BLOCKS = 36;
    /**
     * Largest allowed difference between a column's road height and its planned ground height,
     * enforced in put.
     */
    public static final int MAX_LOCAL_CUT_FILL_BLOCKS = 4;

    /**
     * Inclusive axis-aligned block rectangle occupied by a foreign structure; the road may not
     * cover it and search cells may not come within the profile half-width of it.
     */
    public record ForeignFootprint(
            String structureId,
            int minX,
            int minZ,
            int maxX,
            int maxZ
    ) {
        /**
         * Rejects a blank id or an inverted rectangle, so every footprint has at least one block.
         */
        public ForeignFootprint {
            if (structureId == null || structureId.isBlank() || minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("INVALID_FOREIGN_FOOTPRINT");
            }
        }

        /**
         * True when this rectangle overlaps the 13x13 square centred on the station, i.e. a road
         * profile centred there would come within 6 blocks of the structure. Exact arithmetic
         * throws ArithmeticException rather than wrapping near the int limits.
         */
        boolean intersectsExpandedStation(int stationX, int stationZ) {
            return minX <= Math.addExact(stationX, HALF_PROFILE_WIDTH_BLOCKS)
                    && maxX >= Math.subtractExact(stationX, HALF_PROFILE_WIDTH_BLOCKS)
                    && minZ <= Math.addExact(stationZ, HALF_PROFILE_WIDTH_BLOCKS)
                    && maxZ >= Math.subtractExact(stationZ, HALF_PROFILE_WIDTH_BLOCKS);
        }
    }

    /** Explicit foreign-structure authorization and geometry consumed at its road interfaces. */
    public record ForeignTarget(
            String targetId,
            String structureId,
            String templateRootSha256,
            Optional<RoadClass> explicitRoadClass,
            StructureRole role,
            VehicleConstraints vehicle,
            int startChunkX,
            int startChunkZ,
            ForeignFootprint footprint,
            int entryX,
            int entryY,
            int entryZ,
            EntryOrientation orientation,
            int width
    ) {
        /**
         * A target is accepted only with a valid SHA-256 root, a footprint belonging to the same
         * structure id, a width of at least 1 and a vehicle whose clearance fits within that
         * width.
         */
        public ForeignTarget {
            if (targetId == null || targetId.isBlank()
                    || structureId == null || structureId.isBlank()
                    || !CanonicalSha256.isSha256(templateRootSha256)
                    || explicitRoadClass == null || role == null || vehicle == null
                    || footprint == null || orientation == null || width < 1
                    || !structureId.equals(footprint.structureId())
                    || vehicle.clearanceWidth() > width) {
                throw new IllegalArgumentException("INVALID_V4_FOREIGN_TARGET");
            }
        }
    }

    /**
     * Convenience form with no foreign targets and no pre-open target ids, so the result carries
     * only the main connection.
     */
    public V4FirstConnectionPlan plan(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            IntBinaryOperator plannedGroundY,
            Collection<ForeignFootprint> foreignFootprints
    ) {
        return plan(request, gatewayTerminalBounds, plannedGroundY, foreignFootprints, List.of(), List.of());
    }

    /**
     * The three collections are copied with List.copyOf, so later changes by the caller do not
     * affect planning and null elements are rejected up front.
     */
    public V4FirstConnectionPlan plan(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            IntBinaryOperator plannedGroundY,
            Collection<ForeignFootprint> foreignFootprints,
            Collection<ForeignTarget> foreignTargets,
            Collection<String> openTargetIds
    ) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(gatewayTerminalBounds, "gatewayTerminalBounds");
        Objects.requireNonNull(plannedGroundY, "plannedGroundY");
        List<ForeignFootprint> forbiddenFootprints = List.copyOf(Objects.requireNonNull(foreignFootprints, "foreignFootprints"));
        List<ForeignTarget> requestedTargets = List.copyOf(Objects.requireNonNull(foreignTargets, "foreignTargets"));
        List<String> requiredOpenTargets = List.copyOf(Objects.requireNonNull(openTargetIds, "openTargetIds"));

        // The first capital with role PINE_FOREST is used; any further ones are ignored.
        V4EarlyRoadPlanRequest.CapitalRoomRequirement pine = request.capitalRooms().stream()
                .filter(room -> room.role() == V4EarlyRoadPlanRequest.CapitalRole.PINE_FOREST)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("V4_PINE_CAPITAL_MISSING"));
        V4EarlyRoadPlanRequest.GatewayRequirement eastGateway = pine.gateways().stream()
                .filter(gateway -> gateway.direction() == GatewayDirection.EAST)
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("V4_PINE_EAST_GATEWAY_MISSING"));
        // The terminal must be the exact 9-block strip at the gateway's east edge before any grid
        // is built, because startX is taken from it.
        requireExactTerminalGeometry(eastGateway, gatewayTerminalBounds);
        // Floor midpoint of the gateway's z range; for minZ 10 and maxZ 17 this gives floorDiv(27,
        // 2) = 13, and for negative sums floorDiv rounds towards negative infinity.
        int gatewayZ = Math.floorDiv(Math.addExact(eastGateway.bounds().minZ(), eastGateway.bounds().maxZ()), 2);
        int startX = gatewayTerminalBounds.minX();
        int endX = Math.addExact(eastGateway.bounds().maxX(), EXTERNAL_CONNECTION_LENGTH_BLOCKS);
        // With the terminal check passed, endX - startX is 8 + 96 = 104, giving 13 columns; the
        // check rejects any span that is not a whole number of coarse steps.
        int columns = Math.floorDiv(endX - startX, COARSE_SPACING_BLOCKS);
        if (startX + columns * COARSE_SPACING_BLOCKS != endX) {
            throw new IllegalArgumentException("V4_CONNECTION_GRID_MISALIGNED");
        }
        int rows = Math.floorDiv(LATERAL_SEARCH_BLOCKS * 2, COARSE_SPACING_BLOCKS);
        int minZ = gatewayZ - LATERAL_SEARCH_BLOCKS;
        int centerRow = Math.floorDiv(rows, 2);
        List<CoarseTerrainCell> cells = new ArrayList<>();
        // Both loops are inclusive, so the grid has columns + 1 by rows + 1 cells, e.g. 14 by 5.
        for (int column = 0; column <= columns; column++) {
            int x = startX + column * COARSE_SPACING_BLOCKS;
            for (int row = 0; row <= rows; row++) {
                int z = minZ + row * COARSE_SPACING_BLOCKS;
                int y = plannedGroundY.applyAsInt(x, z);
                CoarseCellKey key = new CoarseCellKey(column, row);
                // With 13 spans these are columns 0 (terminal minX), 1 (gateway maxX) and 13
                // (connection end), which forces the route to enter and leave on the gateway's
                // centre Z.
                boolean insideTerminalAuthorization = column <= 1 || column == columns;
                boolean onCentreRow = row == centerRow;
                // The first two columns and the last one are open only on the centre row.
                boolean availableCorridorCell = !insideTerminalAuthorization || onCentreRow;
                boolean foreignStructure = forbiddenFootprints.stream()
                        .anyMatch(footprint -> footprint.intersectsExpandedStation(x, z));
                // A reserved column is only acceptable when it lies inside the gateway terminal;
                // reservations anywhere else block the cell.
                boolean reservedTown = intersectsUnpermittedReservation(request, gatewayTerminalBounds, x, z);
                // Blocked cells still carry their ground height so the snapshot stays a complete
                // rectangle.
                cells.add(availableCorridorCell && !foreignStructure && !reservedTown
                        ? CoarseTerrainCell.surface(key, y, true, 0)
                        : CoarseTerrainCell.blocked(key, y, true));
            }
        }
        CoarseTerrainSnapshot snapshot = new CoarseTerrainSnapshot(
                request.dimensionId(), startX, minZ, COARSE_SPACING_BLOCKS, cells);
        // Start and goal are the centre-row cells of the first and last column, i.e. (startX,
        // gatewayZ) and (endX, gatewayZ).
        CoarseCorridorResult coarse = new CoarseCorridorPlanner().plan(
                "v4-first-pine-east-connection",
                RoadClass.MAIN,
                new CoarseCellKey(0, centerRow),
                new CoarseCellKey(columns, centerRow),
                snapshot,
                CoarseCorridorLimits.defaults());
        // The corridor planner's failure reason is appended to the exception message.
        VerifiedCoarseCorridor corridor = coarse.corridor()
                .orElseThrow(() -> new IllegalStateException("V4_FIRST_CONNECTION_REJECTED_" + coarse.failure()));
        // Ensures the route leaves the terminal heading straight east for two coarse steps and
        // arrives at the end point straight along the gateway's centre Z.
        requireGatewayTangency(corridor, startX, gatewayZ, endX);
        // Stations are one block apart and take their road height straight from plannedGroundY, so
        // the road follows the planned ground.
        List<Station> stations = expandCenterline(corridor, plannedGroundY);
        // Both the gateway's last block and the first block outside it must be centreline stations
        // on the centre Z.
        requireConstructedGatewaySeam(eastGateway, gatewayZ, plannedGroundY, stations);
        requirePassableCenterline(stations);

        // Insertion-ordered map of road columns; overlapping writes from different stations are
        // combined by mergeCornerColumn instead of overwriting.
        LinkedHashMap<ColumnKey, MutableColumn> raster = new LinkedHashMap<>();
        for (int index = 0; index < stations.size(); index++) {
            Station station = stations.get(index);
            // Each station paints a line perpendicular to its own travel direction, 13 blocks
            // wide, all at the station's road height.
            Direction direction = tangent(stations, index);
            int roadY = station.roadY();
            for (int offset = -HALF_PROFILE_WIDTH_BLOCKS; offset <= HALF_PROFILE_WIDTH_BLOCKS; offset++) {
                put(request, gatewayTerminalBounds, plannedGroundY, forbiddenFootprints, raster,
                        Math.addExact(station.x(), Math.multiplyExact(direction.leftX(), offset)),
                        Math.addExact(station.z(), Math.multiplyExact(direction.leftZ(), offset)),
                        roadY,
                        surfaceKind(offset));
            }
        }
        // Straight profiles leave gaps on the outside of corners, so a full 13x13 square is merged
        // in at each turn station afterwards.
        fillTurnEnvelopes(request, gatewayTerminalBounds, plannedGroundY, forbiddenFootprints, stations, raster);

        List<V4FirstConnectionPlan.TargetConnection> connections = new ArrayList<>();
        List<String> stillOpen = new ArrayList<>(requiredOpenTargets);
        for (ForeignTarget target : requestedTargets) {
            // The map values are immutable records and merging replaces values rather than
            // changing them, so this shallow copy isolates a target's writes from the committed
            // raster.
            LinkedHashMap<ColumnKey, MutableColumn> candidateRaster = new LinkedHashMap<>(raster);
            try {
                // Targets are processed in the given order, so each one is merged against the
                // columns of every earlier successful target.
                connectTarget(request, gatewayTerminalBounds, plannedGroundY, forbiddenFootprints, stations,
                        candidateRaster, target, connections);
                // Commits the candidate only after connectTarget returned normally.
                raster.clear();
                raster.putAll(candidateRaster);
            } catch (IllegalArgumentException | IllegalStateException exception) {
                // An IllegalArgumentException or IllegalStateException leaves the raster as it was
                // before this target and appends its id after the caller-supplied open ids.
                stillOpen.add(target.targetId());
            }
        }

        // Stations are numbered in centreline order starting at 0 from the terminal end.
        List<V4FirstConnectionPlan.CenterlineStation> frozenStations = new ArrayList<>();
        for (int index = 0; index < stations.size(); index++) {
            Station station = stations.get(index);
            frozenStations.add(new V4FirstConnectionPlan.CenterlineStation(index, station.x(), station.z(), station.roadY()));
        }
        // Sorting by x then z makes the published column order independent of the order in which
        // stations and targets wrote them.
        List<V4FirstConnectionPlan.RoadColumn> frozenColumns = raster.values().stream()
                .map(MutableColumn::freeze)
                .sorted(Comparator.comparingInt(V4FirstConnectionPlan.RoadColumn::blockX)
                        .thenComparingInt(V4FirstConnectionPlan.RoadColumn::blockZ))
                .toList();

        return new V4FirstConnectionPlan(
                pine.stableId(),
                pine.role(),
                eastGateway.direction(),
                eastGateway.bounds(),
                gatewayTerminalBounds,
                request.canonicalRootSha256(),
                corridor.variant(),
                corridor.rootSha256(),
                frozenStations,
                frozenColumns,
                connections,
                stillOpen);
    }

    /**
     * Builds one target's access road: picks an attachment station on the main centreline, opens
     * an L-shaped path on a one-block grid between it and a point 7 blocks outside the entry,
     * plans that path, and paints it into the candidate raster. Any failure throws, and the
     * connection record is appended only as the final step, so a failed target adds nothing to
     * connections.
     */
    private static void connectTarget(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            IntBinaryOperator plannedGroundY,
            List<ForeignFootprint> forbiddenFootprints,
            List<Station> mainStations,
            LinkedHashMap<ColumnKey, MutableColumn> raster,
            ForeignTarget target,
            List<V4FirstConnectionPlan.TargetConnection> connections
    ) {
        // Resolved first, so an incompatible road class fails before any geometry work.
        RoadClass accessClass = accessRoadClass(target);
        int outwardX;
        int outwardZ;
        // Unit vector pointing away from the structure through its entry; NORTH is -z and EAST is
        // +x.
        switch (target.orientation()) {
            case NORTH -> { outwardX = 0; outwardZ = -1; }
            case SOUTH -> { outwardX = 0; outwardZ = 1; }
            case WEST -> { outwardX = -1; outwardZ = 0; }
            case EAST -> { outwardX = 1; outwardZ = 0; }
            default -> throw new MatchException(null, null);
        }
        // The local access road starts seven blocks outward from the entry.
        int skeletonStartX = Math.addExact(target.entryX(), Math.multiplyExact(outwardX, 7));
        int skeletonStartZ = Math.addExact(target.entryZ(), Math.multiplyExact(outwardZ, 7));

        boolean northSouthDoor = target.orientation() == EntryOrientation.NORTH
                || target.orientation() == EntryOrientation.SOUTH;
        Station attachment;
        // For a north or south door the attachment is chosen by x distance from the footprint,
        // keeping the joint at least 12 blocks clear of the structure's sides.
        if (northSouthDoor) {
            // Attach at the nearest main station at least 12 blocks west of the footprint,
            // otherwise at the nearest one at least 12 blocks east of it.
            int westAttachX = Math.subtractExact(target.footprint().minX(), 12);
            // Example: with footprint minX 100 the candidates are stations with x at most 88, and
            // the one with the largest x (closest to the structure) is used.
            attachment = mainStations.stream()
                    .filter(station -> station.x() <= westAttachX)
                    .max(Comparator.comparingInt(Station::x))
                    .orElseGet(() -> {
                        int eastAttachX = Math.addExact(target.footprint().maxX(), 12);
                        return mainStations.stream()
                                .filter(station -> station.x() >= eastAttachX)
                                .min(Comparator.comparingInt(Station::x))
                                .orElseThrow(() -> new IllegalStateException(
                                        "V4_TARGET_SAFE_ATTACHMENT_MISSING"));
                    });
        } else {
            // For an east or west door the station nearest in x to the access start wins, then
            // nearest in z; the final x and z tie-breaks make the choice deterministic.
            attachment = mainStations.stream()
                    .min(Comparator.comparingInt((Station station) -> Math.abs(station.x() - skeletonStartX))
                            .thenComparingInt(station -> Math.abs(station.z() - skeletonStartZ))
                            .thenComparingInt(Station::x)
                            .thenComparingInt(Station::z))
                    .orElseThrow(() -> new IllegalStateException("V4_TARGET_SAFE_ATTACHMENT_MISSING"));
        }
        // Only the two axis-aligned rays joining the attachment station and the
        // access start are open in the local one-block grid.
        int westX = Math.min(attachment.x(), skeletonStartX);
        int eastX = Math.max(attachment.x(), skeletonStartX);
        int northZ = Math.min(attachment.z(), skeletonStartZ);
        int southZ = Math.max(attachment.z(), skeletonStartZ);
        List<CoarseTerrainCell> localCells = new ArrayList<>();
        for (int x = westX; x <= eastX; x++) {
            for (int z = northZ; z <= southZ; z++) {
                int blockX = x;
                int blockZ = z;
                // Keys are offsets from the rectangle's northwest corner, matching the snapshot
                // origin (westX, northZ) at spacing 1.
                CoarseCellKey key = new CoarseCellKey(x - westX, z - northZ);
                int y = plannedGroundY.applyAsInt(x, z);
                // Only the attachment's column and the start's row (north/south doors), or the
                // attachment's row and the start's column (east/west doors), are open, so every
                // possible path is a single L or a straight line.
                boolean attachedLocalRay = northSouthDoor
                        ? (x == attachment.x() || z == skeletonStartZ)
                        : (z == attachment.z() || x == skeletonStartX);
                boolean foreign = forbiddenFootprints.stream()
                        .anyMatch(footprint -> footprint.intersectsExpandedStation(blockX, blockZ));
                boolean reservedTown = intersectsUnpermittedReservation(request, gatewayTerminalBounds, x, z);
                localCells.add(attachedLocalRay && !foreign && !reservedTown
                        ? CoarseTerrainCell.surface(key, y, true, 0)
                        : CoarseTerrainCell.blocked(key, y, true));
            }
        }
        CoarseTerrainSnapshot localSnapshot = new CoarseTerrainSnapshot(
                request.dimensionId(), westX, northZ, 1, localCells);
        // Start and goal are converted to the same corner-relative keys used for the cells.
        CoarseCellKey startKey = new CoarseCellKey(attachment.x() - westX, attachment.z() - northZ);
        CoarseCellKey goalKey = new CoarseCellKey(skeletonStartX - westX, skeletonStartZ - northZ);
        // Planned with the target's access class; an empty result becomes an
        // IllegalStateException, which the caller treats as the target staying open.
        VerifiedCoarseCorridor localCorridor = new CoarseCorridorPlanner().plan(
                "v4-target-" + target.targetId(),
                accessClass,
                startKey,
                goalKey,
                localSnapshot,
                CoarseCorridorLimits.defaults()).corridor()
                .orElseThrow(() -> new IllegalStateException("V4_TARGET_LOCAL_ACCESS_UNAVAILABLE"));
        // The local stations must meet the same at-most-one-block height step rule as the main
        // road.
        List<Station> localStations = expandCenterline(localCorridor, plannedGroundY);
        requirePassableCenterline(localStations);
        for (int index = 0; index < localStations.size(); index++) {
            Station station = localStations.get(index);
            Direction tangent = tangent(localStations, index);
            for (int offset = -HALF_PROFILE_WIDTH_BLOCKS; offset <= HALF_PROFILE_WIDTH_BLOCKS; offset++) {
                // Same 13-wide profile as the main road; all writes go into the candidate raster,
                // so cut/fill, reservation or footprint failures discard them.
                put(request, gatewayTerminalBounds, plannedGroundY, forbiddenFootprints, raster,
                        station.x() + tangent.leftX() * offset,
                        station.z() + tangent.leftZ() * offset,
                        station.roadY(),
                        surfaceKind(offset));
            }
        }
        // Keep the published street surface connected through the local access turn.
        fillTurnEnvelopes(request, gatewayTerminalBounds, plannedGroundY, forbiddenFootprints,
                localStations, raster);
        connections.add(new V4FirstConnectionPlan.TargetConnection(
                target.targetId(),
                target.structureId(),
                target.templateRootSha256(),
                target.explicitRoadClass(),
                target.role(),
                target.vehicle(),
                localCorridor.roadClass(),
                target.startChunkX(),
                target.startChunkZ(),
                target.entryX(),
                target.entryY(),
                target.entryZ(),
                skeletonStartX,
                skeletonStartZ,
                attachment.x(),
                attachment.z(),
                localCorridor.rootSha256()));
    }

    /**
     * Uses the explicit class if given, else TRAIL for pedestrian-only vehicles and MAIN
     * otherwise, then rejects NONE, pedestrian-only with anything but TRAIL, and LARGE_COMPLEX
     * structures served only by a TRAIL.
     */
    private static RoadClass accessRoadClass(ForeignTarget target) {
        RoadClass resolved = target.explicitRoadClass().orElseGet(() ->
                target.vehicle().access() == VehicleAccess.PEDESTRIAN_ONLY
                        ? RoadClass.TRAIL
                        : RoadClass.MAIN);
        if (resolved == RoadClass.NONE
                || target.vehicle().access() == VehicleAccess.PEDESTRIAN_ONLY && resolved != RoadClass.TRAIL
                || target.role() == StructureRole.LARGE_COMPLEX && resolved == RoadClass.TRAIL) {
            throw new IllegalArgumentException("V4_TARGET_ACCESS_CLASS_INCOMPATIBLE");
        }
        return resolved;
    }

    /**
     * The terminal must share the gateway's z range, end at its maxX and start 8 blocks west of it
     * (the inclusive span maxX-8..maxX is nine blocks), report width 9, and have a height equal to
     * the gateway's total width.
     */
    private static void requireExactTerminalGeometry(
            V4EarlyRoadPlanRequest.GatewayRequirement gateway,
            V4EarlyRoadPlanRequest.Bounds terminal
    ) {
        V4EarlyRoadPlanRequest.Bounds gatewayBounds = gateway.bounds();
        int expectedMinX = Math.subtractExact(gatewayBounds.maxX(), 8);
        if (gateway.direction() != GatewayDirection.EAST
                || terminal.minX() != expectedMinX
                || terminal.maxX() != gatewayBounds.maxX()
                || terminal.minZ() != gatewayBounds.minZ()
                || terminal.maxZ() != gatewayBounds.maxZ()
                || terminal.width() != 9
                || terminal.height() != gateway.totalWidthBlocks()) {
            throw new IllegalArgumentException("V4_GATEWAY_TERMINAL_AUTHORIZATION_MISMATCH");
        }
    }

    /**
     * Consecutive stations may differ by at most one block of height; the difference is taken in
     * long so extreme heights cannot overflow. The list must not be empty, since getFirst throws
     * on an empty list.
     */
    private static void requirePassableCenterline(List<Station> stations) {
        int previousY = stations.getFirst().roadY();
        for (int index = 1; index < stations.size(); index++) {
            int currentY = stations.get(index).roadY();
            if (Math.abs((long) currentY - previousY) > 1L) {
                throw new IllegalStateException("V4_FIRST_CONNECTION_HEIGHT_STEP");
            }
            previousY = currentY;
        }
    }

    /**
     * Checks that the centreline crosses the gateway boundary on the centre Z: one station at the
     * gateway's maxX and one just east of it, each with a road height equal to the planned ground
     * there.
     */
    private static void requireConstructedGatewaySeam(
            V4EarlyRoadPlanRequest.GatewayRequirement gateway,
            int centreZ,
            IntBinaryOperator plannedGroundY,
            List<Station> stations
    ) {
        int officialEdgeX = gateway.bounds().maxX();
        int firstConnectionX = Math.addExact(officialEdgeX, 1);
        int officialEdgeY = plannedGroundY.applyAsInt(officialEdgeX, centreZ);
        int firstConnectionGroundY = plannedGroundY.applyAsInt(firstConnectionX, centreZ);
        boolean seamPresent = stations.stream().anyMatch(station ->
                station.x() == officialEdgeX && station.z() == centreZ && station.roadY() == officialEdgeY)
                && stations.stream().anyMatch(station ->
                        station.x() == firstConnectionX
                                && station.z() == centreZ
                                && station.roadY() == firstConnectionGroundY);
        if (!seamPresent) {
            throw new IllegalStateException("V4_GATEWAY_FINAL_TERRAIN_SEAM_MISSING");
        }
    }

    /**
     * True for a reserved column that is outside the gateway terminal; reserved columns inside the
     * terminal are the ones this road may use.
     */
    private static boolean intersectsUnpermittedReservation(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            int x,
            int z
    ) {
        return request.isReservedColumn(x, z)
                && !contains(gatewayTerminalBounds, x, z);
    }

    /**
     * Requires at least three steps, start at (startX, gatewayZ), end at (externalX, gatewayZ),
     * the first two moves heading east on gatewayZ, and the last step entered from the west along
     * gatewayZ.
     */
    private static void requireGatewayTangency(VerifiedCoarseCorridor corridor, int startX, int gatewayZ, int externalX) {
        List<CoarseCorridorStep> steps = corridor.steps();
        if (steps.size() < 3
                || steps.getFirst().position().x() != startX
                || steps.getFirst().position().z() != gatewayZ
                || steps.getLast().position().x() != externalX
                || steps.getLast().position().z() != gatewayZ
                || steps.get(1).position().x() <= steps.getFirst().position().x()
                || steps.get(1).position().z() != gatewayZ
                || steps.get(2).position().x() <= steps.get(1).position().x()
                || steps.get(2).position().z() != gatewayZ
                || steps.getLast().position().x() <= steps.get(steps.size() - 2).position().x()
                || steps.get(steps.size() - 2).position().z() != gatewayZ) {
            throw new IllegalStateException("V4_FIRST_CONNECTION_NOT_GATEWAY_TANGENT");
        }
    }

    /**
     * Turns corridor steps into one station per block. Every step must move along exactly one
     * axis. Example: steps (0,0), (8,0), (8,8) give x 0..8 at z 0, then z 1..8 at x 8, 17 stations
     * in all. Fewer than two steps yield an empty list.
     */
    private static List<Station> expandCenterline(
            VerifiedCoarseCorridor corridor,
            IntBinaryOperator plannedGroundY
    ) {
        List<Station> stations = new ArrayList<>();
        List<CoarseCorridorStep> steps = corridor.steps();
        for (int index = 1; index < steps.size(); index++) {
            int fromX = steps.get(index - 1).position().x();
            int fromZ = steps.get(index - 1).position().z();
            int toX = steps.get(index).position().x();
            int toZ = steps.get(index).position().z();
            int dx = Integer.compare(toX, fromX);
            int dz = Integer.compare(toZ, fromZ);
            if ((dx == 0) == (dz == 0)) {
                throw new IllegalStateException("V4_CONNECTION_NON_CARDINAL_STEP");
            }
            int length = Math.max(Math.abs(toX - fromX), Math.abs(toZ - fromZ));
            // Only the first segment includes its starting point; later segments skip it because
            // it is the previous segment's end, so corner stations are not duplicated.
            int firstOffset = index == 1 ? 0 : 1;
            for (int offset = firstOffset; offset <= length; offset++) {
                int x = fromX + dx * offset;
                int z = fromZ + dz * offset;
                stations.add(new Station(x, z, plannedGroundY.applyAsInt(x, z)));
            }
        }
        return List.copyOf(stations);
    }

    /**
     * The direction of travel at a station: towards the next station, or for the last station away
     * from the previous one, so it still points forward.
     */
    private static Direction tangent(List<Station> stations, int index) {
        Station current = stations.get(index);
        Station neighbour = index + 1 < stations.size() ? stations.get(index + 1) : stations.get(index - 1);
        int dx = Integer.compare(neighbour.x(), current.x());
        int dz = Integer.compare(neighbour.z(), current.z());
        if (index + 1 >= stations.size()) {
            dx = -dx;
            dz = -dz;
        }
        // The left vector is the direction rotated as (-dz, dx); travelling east (1, 0) gives left
        // (0, 1), i.e. +z. Two coincident stations make both components zero and are rejected by
        // Direction.
        return new Direction(dx, dz, -dz, dx);
    }

    /**
     * For each interior station where the direction changes, merges a 13x13 square centred on it
     * at that station's road height, choosing each tile's surface from the inbound or outbound
     * road frame.
     */
    private static void fillTurnEnvelopes(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            IntBinaryOperator plannedGroundY,
            List<ForeignFootprint> forbiddenFootprints,
            List<Station> stations,
            LinkedHashMap<ColumnKey, MutableColumn> raster
    ) {
        for (int index = 1; index + 1 < stations.size(); index++) {
            Station previous = stations.get(index - 1);
            Station current = stations.get(index);
            Station next = stations.get(index + 1);
            Direction inbound = direction(previous, current);
            Direction outbound = direction(current, next);
            // Straight-through stations are already covered by their perpendicular profile.
            if (inbound.dx() == outbound.dx() && inbound.dz() == outbound.dz()) {
                continue;
            }
            // A centreline tile whose two neighbours use different tangent frames belongs
            // to an orthogonal turn. Publish its full 13x13 road envelope.
            for (int localX = -HALF_PROFILE_WIDTH_BLOCKS; localX <= HALF_PROFILE_WIDTH_BLOCKS; localX++) {
                for (int localZ = -HALF_PROFILE_WIDTH_BLOCKS; localZ <= HALF_PROFILE_WIDTH_BLOCKS; localZ++) {
                    // Projections of the tile offset onto each frame's left and forward axes.
                    // Example, east then south (inbound left (0,1), outbound left (-1,0)): tile
                    // (-6, 2) costs 2 inbound vs 6 outbound and gets offset 2, RIGHT_ASPHALT; tile
                    // (3, 5) costs 5+7 inbound vs 3 outbound and gets offset -3, LEFT_ASPHALT.
                    // Ties go to the outbound frame.
                    int inboundLeft = localX * inbound.leftX() + localZ * inbound.leftZ();
                    int outboundLeft = localX * outbound.leftX() + localZ * outbound.leftZ();
                    int inboundAlong = localX * inbound.dx() + localZ * inbound.dz();
                    int outboundAlong = localX * outbound.dx() + localZ * outbound.dz();
                    // Each tile takes the lateral offset of the cheaper frame; tiles ahead of the
                    // inbound frame or behind the outbound frame pay a penalty of 7.
                    int signedLeft = Math.abs(inboundLeft) + (inboundAlong > 0 ? 7 : 0)
                            < Math.abs(outboundLeft) + (outboundAlong < 0 ? 7 : 0)
                            ? inboundLeft
                            : outboundLeft;
                    put(
                            request,
                            gatewayTerminalBounds,
                            plannedGroundY,
                            forbiddenFootprints,
                            raster,
                            Math.addExact(current.x(), localX),
                            Math.addExact(current.z(), localZ),
                            current.roadY(),
                            surfaceKind(signedLeft));
                }
            }
        }
    }

    /**
     * Unit step between two adjacent stations with left vector (-dz, dx); adjacent stations from
     * expandCenterline differ by exactly one block on one axis.
     */
    private static Direction direction(Station from, Station to) {
        int dx = Integer.compare(to.x(), from.x());
        int dz = Integer.compare(to.z(), from.z());
        return new Direction(dx, dz, -dz, dx);
    }

    /**
     * Validates one road column and merges it into the map. It throws if the road sits more than 4
     * blocks above or below the planned ground, lands on a reserved column outside the terminal,
     * or falls inside any foreign footprint.
     */
    private static void put(
            V4EarlyRoadPlanRequest request,
            V4EarlyRoadPlanRequest.Bounds gatewayTerminalBounds,
            IntBinaryOperator plannedGroundY,
            List<ForeignFootprint> forbiddenFootprints,
            LinkedHashMap<ColumnKey, MutableColumn> columns,
            int x,
            int z,
            int roadY,
            V4FirstConnectionPlan.SurfaceKind surfaceKind
    ) {
        int groundY = plannedGroundY.applyAsInt(x, z);
        // Compared in long so the subtraction cannot overflow.
        if (Math.abs((long) roadY - groundY) > MAX_LOCAL_CUT_FILL_BLOCKS) {
            throw new IllegalStateException("V4_FIRST_CONNECTION_CUT_FILL_LIMIT");
        }
        // Whether the column is reserved is stored on it, so reserved terminal columns are marked
        // in the published plan.
        boolean authorizedGateway = request.isReservedColumn(x, z);
        if (authorizedGateway && !contains(gatewayTerminalBounds, x, z)) {
            throw new IllegalStateException("V4_FIRST_CONNECTION_ESCAPED_GATEWAY_AUTHORIZATION");
        }
        // Unlike the search cells, this test uses the exact footprint rectangle, so footpath edges
        // may come closer than the 6-block margin used during search.
        if (forbiddenFootprints.stream().anyMatch(footprint ->
                footprint.minX() <= x && footprint.maxX() >= x
                        && footprint.minZ() <= z && footprint.maxZ() >= z)) {
            throw new IllegalStateException("V4_FIRST_CONNECTION_INTERSECTS_FOREIGN_GEOMETRY");
        }
        // A second write to the same block goes through mergeCornerColumn, which keeps the lower
        // road height and may throw on conflict.
        columns.merge(new ColumnKey(x, z), new MutableColumn(
                        x, z, groundY, roadY, surfaceKind, authorizedGateway),
                V4FirstConnectionPlanner::mergeCornerColumn);
    }

    /**
     * Offsets -6..-4 and 4..6 are footpaths, -3..-1 and 1..3 asphalt, and 0 the centre marking;
     * values beyond 6 in either direction still map to a footpath.
     */
    private static V4FirstConnectionPlan.SurfaceKind surfaceKind(int leftOffset) {
        if (leftOffset <= -4) return V4FirstConnectionPlan.SurfaceKind.LEFT_FOOTPATH;
        if (leftOffset <= -1) return V4FirstConnectionPlan.SurfaceKind.LEFT_ASPHALT;
        if (leftOffset == 0) return V4FirstConnectionPlan.SurfaceKind.CENTER_MARKING;
        if (leftOffset <= 3) return V4FirstConnectionPlan.SurfaceKind.RIGHT_ASPHALT;
        return V4FirstConnectionPlan.SurfaceKind.RIGHT_FOOTPATH;
    }


    /**
     * Two writes to one column must agree on ground height and reserved flag and differ in road
     * height by at most one block, otherwise the corner is rejected. The merged column keeps the
     * first write's position and flag and the lower road height.
     */
    private static MutableColumn mergeCornerColumn(MutableColumn first, MutableColumn second) {
        if (first.naturalGroundY != second.naturalGroundY
                || Math.abs((long) first.roadY - second.roadY) > 1L
                || first.citiesGatewayColumn != second.citiesGatewayColumn) {
            throw new IllegalStateException("V4_CONNECTION_CORNER_COLUMN_CONFLICT");
        }
        // Equal kinds are kept; if either write is carriageway the result is LEFT_ASPHALT, so a
        // marking or right lane meeting another surface becomes plain asphalt; two different
        // footpath kinds keep the first.
        V4FirstConnectionPlan.SurfaceKind surfaceKind = first.surfaceKind == second.surfaceKind
                ? first.surfaceKind
                : isCarriageway(first.surfaceKind) || isCarriageway(second.surfaceKind)
                ? V4FirstConnectionPlan.SurfaceKind.LEFT_ASPHALT
                : first.surfaceKind;
        return new MutableColumn(
                first.blockX,
                first.blockZ,
                first.naturalGroundY,
                Math.min(first.roadY, second.roadY),
                surfaceKind,
                first.citiesGatewayColumn);
    }

    /**
     * Carriageway means asphalt or marking; footpaths are excluded.
     */
    private static boolean isCarriageway(V4FirstConnectionPlan.SurfaceKind kind) {
        return switch (kind) {
            case LEFT_ASPHALT, CENTER_MARKING, RIGHT_ASPHALT -> true;
            case LEFT_FOOTPATH, RIGHT_FOOTPATH -> false;
        };
    }

    /**
     * Inclusive on all four edges.
     */
    private static boolean contains(V4EarlyRoadPlanRequest.Bounds bounds, int x, int z) {
        return x >= bounds.minX() && x <= bounds.maxX() && z >= bounds.minZ() && z <= bounds.maxZ();
    }

    /**
     * One centreline block; roadY is the planned ground height at that block.
     */
    private record Station(int x, int z, int roadY) {}
    /**
     * A unit cardinal direction plus its left vector; the constructor rejects zero, diagonal and
     * longer vectors.
     */
    private record Direction(int dx, int dz, int leftX, int leftZ) {
        private Direction {
            if ((dx == 0) == (dz == 0) || Math.abs(dx) > 1 || Math.abs(dz) > 1) {
                throw new IllegalArgumentException("INVALID_V4_CONNECTION_DIRECTION");
            }
        }
    }

    /**
     * Block position used as the raster key; record equality makes two writes to the same block
     * collide.
     */
    private record ColumnKey(int x, int z) {}

    /**
     * Despite its name an immutable record: merging builds a new instance, which is what lets a
     * copied raster map stay independent of the original.
     */
    private record MutableColumn(
            int blockX,
            int blockZ,
            int naturalGroundY,
            int roadY,
            V4FirstConnectionPlan.SurfaceKind surfaceKind,
            boolean citiesGatewayColumn
    ) {
        /**
         * Converts to the published column type with the same six values.
         */
        private V4FirstConnectionPlan.RoadColumn freeze() {
            return new V4FirstConnectionPlan.RoadColumn(
                    blockX, blockZ, naturalGroundY, roadY, surfaceKind, citiesGatewayColumn);
        }
    }
}
