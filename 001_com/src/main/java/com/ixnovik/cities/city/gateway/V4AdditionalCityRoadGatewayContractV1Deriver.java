/*
 * Checks that a persisted additional city's layout, final terrain plan, surface plan, world
 * identity and gateway catalog all bind to one another. It then turns each gateway terminal of the
 * terrain plan into one road gateway of a CityRoadGatewayContractV1. projectTerminal verifies the
 * exact road plane, stone support and air clearance in the surface writes, and keeps the writes
 * inside each terminal's owned box. Four SHA-256 roots are then chained: the road root embeds the
 * layout root, the runtime root embeds all three others, and the geometry root also scopes every
 * section and gateway prefix. The result pairs the contract with each gateway's terminal bounds,
 * keyed by gateway ID.
 */
package com.ixnovik.cities.city.gateway;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.surface.v4.V4CityRoadPalette;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;
import com.ixnovik.cities.city.terrain.v4.DtcV4AdditionalCityTerrainPlan;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Derives the Road gateway contract for one persisted additional city from its final terrain and surface plans. */
public final class V4AdditionalCityRoadGatewayContractV1Deriver {
    /**
     * Depth of the stone support layer under the road surface; every box and envelope here starts
     * this many blocks below the surface Y.
     */
    private static final int SUPPORT_DEPTH = 1;
    /**
     * Air blocks required above the road surface. Boxes end at exclusive Y surface + CLEARANCE +
     * 1, so a surface at 64 gives a box over Y 63..69: support 63, road 64, air 65..69.
     */
    private static final int CLEARANCE = 5;

    /**
     * Static-only holder; never instantiated.
     */
    private V4AdditionalCityRoadGatewayContractV1Deriver() {
    }

    /**
     * A terminal is valid only if its exact stone support and five-block clearance fit both the additional
     * city's surface plan and the bound world height.
     */
    public static Projection derive(NaturalSettlementLayout layout,
            DtcV4AdditionalCityTerrainPlan terrainPlan,
            V4PineCitySurfacePlan surfacePlan,
            CityRoadGatewayContractV1.WorldIdentity identity,
            GatewayPublicationIndexV1.Catalog catalog) {
        // Every input is null-checked up front, and the message names the missing input.
        NaturalSettlementLayout checkedLayout = Objects.requireNonNull(layout, "persisted additional-city layout");
        DtcV4AdditionalCityTerrainPlan checkedTerrain = Objects.requireNonNull(terrainPlan, "final additional-city terrain");
        V4PineCitySurfacePlan checkedSurface = Objects.requireNonNull(surfacePlan, "final additional-city surface");
        CityRoadGatewayContractV1.WorldIdentity checkedIdentity = Objects.requireNonNull(identity, "bound gateway world");
        GatewayPublicationIndexV1.Catalog checkedCatalog = Objects.requireNonNull(catalog, "bound gateway catalog");

        // All binding checks run before any terrain or surface query, so an input from another
        // world, dimension or catalog fails fast with IllegalArgumentException.
        require(checkedLayout.worldSeed() == checkedIdentity.worldSeed(), "Additional-city gateway belongs to another world seed");
        require("minecraft:overworld".equals(checkedIdentity.dimensionId()), "Additional-city gateways are only supported in the Overworld");
        require(checkedLayout.catalogRootSha256().equals(checkedCatalog.rootSha256()), "Additional-city gateway belongs to another catalog root");
        // The terrain plan's layout for this city ID must equal the whole persisted layout, not
        // just share its ID.
        require(checkedTerrain.worldSeed() == checkedLayout.worldSeed()
                && checkedTerrain.requireLayout(checkedLayout.cityId()).equals(checkedLayout),
                "Additional-city terrain is not bound to the exact persisted layout");
        // The surface plan has no full layout to compare, so only its city ID, biome role and
        // ground Y are matched.
        require(checkedSurface.cityId().equals(checkedLayout.cityId())
                && checkedSurface.biomeRole() == checkedLayout.biomeRole()
                && checkedSurface.groundY() == checkedLayout.cityGroundY(),
                "Additional-city surface is not bound to the exact persisted layout");
        // Worked example: ground 64 in a world from -64 to 320 exclusive needs support Y 63 >= -64
        // and top air Y 69 < 320, so it passes. The strict < keeps the top clearance block inside
        // the world.
        require(checkedLayout.cityGroundY() - SUPPORT_DEPTH >= checkedIdentity.minimumY()
                && checkedLayout.cityGroundY() + CLEARANCE < checkedIdentity.maximumYExclusive(),
                "Additional-city terminal escapes the bound world height");

        // Terminals are projected in the order the terrain plan returns them. That order becomes
        // the index in the road and geometry hashes, so reordering changes the roots. The first
        // terminal that fails validation aborts the whole derivation.
        List<TerminalProjection> terminalProjections = checkedTerrain.gatewayTerminals(checkedLayout.cityId()).stream()
                .map(terminal -> projectTerminal(terminal, checkedTerrain, checkedSurface))
                .toList();
        // The order of these calls is fixed by their data flow. The layout root feeds the road and
        // runtime roots, and the geometry root needs the finished terminal projections.
        String layoutRoot = layoutRoot(checkedLayout, checkedSurface);
        String roadRoot = roadRoot(checkedLayout, terminalProjections, layoutRoot);
        String geometryRoot = geometryRoot(checkedLayout, checkedTerrain, terminalProjections);
        String runtimeRoot = runtimeRoot(checkedLayout, checkedTerrain, layoutRoot, roadRoot, geometryRoot);
        // Ownership needs the geometry root because it builds the planning-external sections under
        // the geometry-scoped prefix.
        CityRoadGatewayContractV1.OwnershipSnapshot snapshot = ownership(checkedLayout, terminalProjections, geometryRoot);
        // The binding records the terrain binding identity, the catalog identity and generation,
        // and the four derived roots, so any change to layout, streets or exact writes changes the
        // binding.
        CityRoadGatewayContractV1.CityPlanBinding binding = new CityRoadGatewayContractV1.CityPlanBinding(
                checkedLayout.cityId(),
                "dtc-cities:v4-additional-city-terrain:v1",
                1,
                checkedTerrain.bindingIdentity(),
                runtimeRoot,
                checkedCatalog.catalogId(),
                checkedCatalog.generation(),
                checkedCatalog.rootSha256(),
                layoutRoot,
                roadRoot,
                geometryRoot);

        // Gateways are built in terminal order. The LinkedHashMap keeps that order only until
        // Projection copies it with Map.copyOf.
        ArrayList<CityRoadGatewayContractV1.RoadGateway> gateways = new ArrayList<>(terminalProjections.size());
        LinkedHashMap<String, NaturalSettlementGatewayTerminals.HorizontalBounds> terminalBounds = new LinkedHashMap<>();
        for (TerminalProjection projection : terminalProjections) {
            NaturalSettlementGatewayTerminals.Terminal terminal = projection.terminal();
            // The prefix contains the geometry root, so every section ID here changes whenever any
            // exact write in any owned volume changes.
            String gatewayPrefix = prefix(geometryRoot, terminal);
            // There are four cross-sections per terminal, at the last city station, the first and
            // last owned stations and the first external station. All four use the layout's city
            // ground Y.
            CityRoadGatewayContractV1.RoadCrossSection lastCityMask = section(
                    gatewayPrefix + "last_city_mask", terminal, terminal.lastCityStation(), checkedLayout.cityGroundY(), geometryRoot);
            CityRoadGatewayContractV1.RoadCrossSection firstCitiesWork = section(
                    gatewayPrefix + "first_cities_work", terminal, terminal.firstOwnedStation(), checkedLayout.cityGroundY(), geometryRoot);
            CityRoadGatewayContractV1.RoadCrossSection lastCitiesOwned = section(
                    gatewayPrefix + "last_cities_owned", terminal, terminal.lastOwnedStation(), checkedLayout.cityGroundY(), geometryRoot);
            CityRoadGatewayContractV1.RoadCrossSection firstExternal = section(
                    gatewayPrefix + "first_external", terminal, terminal.firstExternalStation(), checkedLayout.cityGroundY(), geometryRoot);
            // The crossing marks the boundary between the city mask and the first station of the
            // cities-owned transition.
            CityRoadGatewayContractV1.BoundaryCrossing crossing = new CityRoadGatewayContractV1.BoundaryCrossing(
                    lastCityMask, firstCitiesWork);
            CityRoadGatewayContractV1.OwnedVolume volume = projection.ownedVolume();
            // The corridor spans the owned stations. Its length 9 matches the nine stations
            // checked in projectTerminal, and it lists this terminal's single owned volume.
            CityRoadGatewayContractV1.TransitionCorridor corridor = new CityRoadGatewayContractV1.TransitionCorridor(
                    gatewayPrefix + "transition",
                    "b7_cities",
                    firstCitiesWork,
                    lastCitiesOwned,
                    9,
                    List.of(volume.volumeId()),
                    geometryRoot);
            // The takeover plane runs from the last owned station to the first external one. Its
            // box is the first external section's envelope, from one block below the surface to
            // the top of the clearance.
            CityRoadGatewayContractV1.TakeoverPlane plane = new CityRoadGatewayContractV1.TakeoverPlane(
                    "b7_roads", lastCitiesOwned, firstExternal, envelope(firstExternal));
            // The ID is derived from the world identity, city ID, crossing and plane, so it
            // depends on those sections' IDs and cells.
            String gatewayId = CityRoadGatewayContractV1.deriveGatewayId(checkedIdentity, checkedLayout.cityId(), crossing, plane);
            // Each gateway is recorded as a MAIN road with an ExactSlope of 0 over 1 and a
            // clearance profile of CLEARANCE blocks. It also references the street graph by the
            // road root.
            gateways.add(new CityRoadGatewayContractV1.RoadGateway(
                    gatewayId,
                    checkedLayout.cityId(),
                    crossing,
                    contractDirection(terminal.direction()),
                    CityRoadGatewayContractV1.RoadClass.MAIN,
                    true,
                    true,
                    new CityRoadGatewayContractV1.ExactSlope(0, 1),
                    new CityRoadGatewayContractV1.ClearanceProfile(CLEARANCE, 1, 1),
                    corridor,
                    plane,
                    List.of("b7_cities:v4_additional_street_graph/" + roadRoot),
                    roadRoot));
            // Bounds are stored under the gateway ID just derived; Projection later requires these
            // keys to equal the contract's gateway IDs.
            terminalBounds.put(gatewayId, terminal.roadTerminalBounds());
        }
        CityRoadGatewayContractV1 contract = CityRoadGatewayContractV1.create(
                checkedIdentity, binding, snapshot, gateways);
        return new Projection(contract, terminalBounds);
    }

    /**
     * Builds the owned box from the terminal's owned bounds, spanning support to clearance, and
     * collects the surface writes inside it. It then requires the road plane at the last city
     * station and at nine owned stations, and checks that every road terminal column lies on the
     * final terrain profile.
     */
    private static TerminalProjection projectTerminal(
            NaturalSettlementGatewayTerminals.Terminal terminal,
            DtcV4AdditionalCityTerrainPlan terrainPlan,
            V4PineCitySurfacePlan surfacePlan) {
        CityRoadGatewayContractV1.BlockBox box = horizontalBox(
                terminal.ownedBounds(), terminal.groundY() - SUPPORT_DEPTH, terminal.groundY() + CLEARANCE + 1);
        // Only writes inside the owned box are kept; a second write at any position in it throws.
        Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writes = writesIn(surfacePlan, box);
        // The last city station is checked against writesForPlane, which loads every write in the
        // chunks under that station's 13 columns, not just those in the owned box.
        requireRoadPlane(writesForPlane(surfacePlan, terminal, terminal.lastCityStation()), terminal, terminal.lastCityStation(), terminal.groundY());
        // The step follows the travel direction. EAST and SOUTH give +1 and the others give -1, so
        // a WEST terminal whose first owned station is 100 checks stations 100, 99 and so on down
        // to 92.
        int step = terminal.direction() == PrimaryTraderSite.Direction.EAST || terminal.direction() == PrimaryTraderSite.Direction.SOUTH ? 1 : -1;
        // Every station of the nine-block owned transition must carry the exact road plane.
        for (int offset = 0; offset < 9; offset++) {
            // Math.addExact and Math.multiplyExact throw ArithmeticException on int overflow
            // instead of wrapping to a wrong station.
            requireRoadPlane(writes, terminal, Math.addExact(terminal.firstOwnedStation(), Math.multiplyExact(step, offset)), terminal.groundY());
        }
        for (NaturalSettlementGatewayTerminals.Column column : terminal.roadTerminalColumns()) {
            // A column with no terrain target becomes Integer.MIN_VALUE and is compared like any
            // other value instead of throwing from Optional.
            require(terrainPlan.targetGroundY(column.x(), column.z()).orElse(Integer.MIN_VALUE) == terminal.groundY(),
                    "Additional-city Road terminal is not on the final terrain profile at " + column.x() + "," + column.z());
        }
        // The geometry root is computed later from these projections, so the owned volume ID is
        // scoped by the terrain binding identity instead.
        String ownedVolumeId = prefix(terrainPlan.bindingIdentity(), terminal) + "owned_terminal";
        // Writes are sorted with writeOrder so the geometry hash does not depend on HashMap
        // iteration order.
        return new TerminalProjection(
                terminal,
                new CityRoadGatewayContractV1.OwnedVolume(
                        ownedVolumeId, CityRoadGatewayContractV1.OwnedPurpose.GATEWAY_TRANSITION, box),
                writes.values().stream().sorted(writeOrder()).toList());
    }

    /**
     * Returns the city's shape chunks plus every chunk touched by its gateways. Those are the
     * owned volumes, each road terminal box from support to clearance, and the envelope of each
     * first external station.
     */
    private static CityRoadGatewayContractV1.OwnershipSnapshot ownership(
            NaturalSettlementLayout layout, List<TerminalProjection> terminalProjections, String geometryRoot) {
        // Shape chunks are converted to absolute chunk coordinates through the layout; the set
        // removes duplicates.
        Set<CityRoadGatewayContractV1.ChunkPosition> shapeChunks = new HashSet<>();
        for (CityChunk chunk : layout.shape().chunks()) {
            shapeChunks.add(new CityRoadGatewayContractV1.ChunkPosition(
                    layout.absoluteChunkX(chunk), layout.absoluteChunkZ(chunk)));
        }
        // allChunks starts as a copy, so it is always a superset of the shape chunks.
        Set<CityRoadGatewayContractV1.ChunkPosition> allChunks = new HashSet<>(shapeChunks);
        ArrayList<CityRoadGatewayContractV1.OwnedVolume> ownedVolumes = new ArrayList<>();
        for (TerminalProjection projection : terminalProjections) {
            ownedVolumes.add(projection.ownedVolume());
            chunks(projection.ownedVolume().bounds()).forEach(allChunks::add);
            chunks(horizontalBox(
                    projection.terminal().roadTerminalBounds(),
                    projection.terminal().groundY() - SUPPORT_DEPTH,
                    projection.terminal().groundY() + CLEARANCE + 1)).forEach(allChunks::add);
            // This planning-external section is built only to take its envelope. Unlike the
            // sections in derive, it uses the terminal's own ground Y.
            chunks(envelope(section(
                    prefix(geometryRoot, projection.terminal()) + "planning_external",
                    projection.terminal(),
                    projection.terminal().firstExternalStation(),
                    projection.terminal().groundY(),
                    geometryRoot))).forEach(allChunks::add);
        }
        // Both sets are copied into lists in HashSet iteration order, which this method does not
        // sort.
        return new CityRoadGatewayContractV1.OwnershipSnapshot(
                new ArrayList<>(shapeChunks), new ArrayList<>(allChunks), ownedVolumes);
    }

    /**
     * Checks 13 lateral columns at one station. Each needs a SURFACE STREET write at surfaceY with
     * the palette's role and state, a STONE SUPPORT write one block below, and CLEARANCE AIR
     * writes above. A missing write fails as null, and the message names the point.
     */
    private static void requireRoadPlane(
            Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writes,
            NaturalSettlementGatewayTerminals.Terminal terminal, int station, int surfaceY) {
        for (int lateral = 0; lateral < 13; lateral++) {
            NaturalSettlementGatewayTerminals.Column column = terminal.point(station, lateral);
            CityBlockPoint point = new CityBlockPoint(column.x(), surfaceY, column.z());
            V4PineCitySurfacePlan.SurfaceWrite surfaceWrite = writes.get(point);
            // Shifting by 6 centres the index, mapping laterals 0..12 to -6..6, so lateral 6 is
            // the centreline passed to the palette.
            V4CityRoadPalette.SurfaceRole role = V4CityRoadPalette.roleAtLateral(lateral - 6);
            // The centre marking is keyed by the coordinate along the road: z for NORTH and SOUTH,
            // x for EAST and WEST.
            int alongCoordinate = terminal.direction() == PrimaryTraderSite.Direction.NORTH
                    || terminal.direction() == PrimaryTraderSite.Direction.SOUTH ? column.z() : column.x();
            // All roles except the centre marking take their palette state from both x and z.
            BlockState state = role == V4CityRoadPalette.SurfaceRole.CENTER_MARKING
                    ? V4CityRoadPalette.centerMarkingState(alongCoordinate)
                    : V4CityRoadPalette.state(role, column.x(), column.z());
            require(surfaceWrite != null
                    && surfaceWrite.layer() == V4PineCitySurfacePlan.Layer.SURFACE
                    && surfaceWrite.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                    && surfaceWrite.roadRole() == role
                    && surfaceWrite.state().equals(state),
                    "Additional-city terminal lacks its exact 3-7-3 surface at " + point);
            CityBlockPoint supportPoint = new CityBlockPoint(column.x(), surfaceY - SUPPORT_DEPTH, column.z());
            V4PineCitySurfacePlan.SurfaceWrite supportWrite = writes.get(supportPoint);
            require(supportWrite != null
                    && supportWrite.layer() == V4PineCitySurfacePlan.Layer.SUPPORT
                    && supportWrite.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                    && supportWrite.state().equals(Blocks.STONE.defaultBlockState()),
                    "Additional-city terminal lacks stone support at " + supportPoint);
            // Heights 1 to CLEARANCE inclusive, so five air writes per column above the surface.
            for (int height = 1; height <= CLEARANCE; height++) {
                CityBlockPoint clearancePoint = new CityBlockPoint(column.x(), surfaceY + height, column.z());
                V4PineCitySurfacePlan.SurfaceWrite clearanceWrite = writes.get(clearancePoint);
                require(clearanceWrite != null
                        && clearanceWrite.layer() == V4PineCitySurfacePlan.Layer.CLEARANCE
                        && clearanceWrite.kind() == V4PineCitySurfacePlan.V4SurfaceKind.STREET
                        && clearanceWrite.state().isAir(),
                        "Additional-city terminal lacks five-block clearance at " + clearancePoint);
            }
        }
    }

    /**
     * Gathers every write in the chunks under one station's 13 columns, without clipping to a box.
     * A position written twice is accepted when both writes are equal and rejected when they
     * differ.
     */
    private static Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writesForPlane(
            V4PineCitySurfacePlan surfacePlan, NaturalSettlementGatewayTerminals.Terminal terminal, int station) {
        Set<V4PineCitySurfacePlan.ChunkKey> chunkKeys = new HashSet<>();
        for (int lateral = 0; lateral < 13; lateral++) {
            NaturalSettlementGatewayTerminals.Column column = terminal.point(station, lateral);
            // floorDiv maps negative blocks correctly, so x = -1 lands in chunk -1 and x = 17 in
            // chunk 1.
            chunkKeys.add(new V4PineCitySurfacePlan.ChunkKey(Math.floorDiv(column.x(), 16), Math.floorDiv(column.z(), 16)));
        }
        Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writesByPosition = new HashMap<>();
        // Sorting the chunk keys makes the order of putIfAbsent, and so the position named in any
        // conflict, deterministic.
        chunkKeys.stream().sorted().forEach(key -> {
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfacePlan.writesForChunk(key.x(), key.z())) {
                V4PineCitySurfacePlan.SurfaceWrite existing = writesByPosition.putIfAbsent(write.position(), write);
                if (existing != null && !existing.equals(write)) {
                    throw new IllegalArgumentException("Additional-city surface repeats a city-boundary write at "
                            + write.position());
                }
            }
        });
        // The map is returned as an immutable copy.
        return Map.copyOf(writesByPosition);
    }

    /**
     * Collects the writes whose positions fall inside the box. Unlike writesForPlane, it rejects
     * any second write at a position even when the two writes are equal.
     */
    private static Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writesIn(
            V4PineCitySurfacePlan surfacePlan, CityRoadGatewayContractV1.BlockBox box) {
        Map<CityBlockPoint, V4PineCitySurfacePlan.SurfaceWrite> writes = new HashMap<>();
        for (CityRoadGatewayContractV1.ChunkPosition position : chunks(box)) {
            for (V4PineCitySurfacePlan.SurfaceWrite write : surfacePlan.writesForChunk(position.x(), position.z())) {
                // Trace: a write outside the box is skipped. The first write inside the box is
                // stored because putIfAbsent returns null, and is skipped. Only a repeated
                // position inside the box reaches the throw.
                if (!box.contains(block(write.position())) || writes.putIfAbsent(write.position(), write) == null) {
                    continue;
                }
                throw new IllegalArgumentException("Additional-city surface repeats a gateway write at "
                        + write.position());
            }
        }
        return Map.copyOf(writes);
    }

    /**
     * Hashes the layout identity fields, the sorted shape chunks, the buildings sorted by
     * placement ID and the sorted surface chunk keys. Each list is written with its count and
     * index-named fields, so the root does not depend on the order of the input collections.
     */
    private static String layoutRoot(
            NaturalSettlementLayout layout, V4PineCitySurfacePlan surfacePlan) {
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256
                .writer("dtc-cities:v4-additional-gateway-layout:v1")
                .text("city_id", layout.cityId())
                .root("catalog_root", layout.catalogRootSha256())
                .root("city_policy_root", layout.cityPolicyRootSha256())
                .integer("planner_revision", layout.plannerRevision())
                .text("biome_role", layout.biomeRole().name())
                .text("source_size", layout.sourceSize().name())
                .integer("anchor_x", layout.anchorBlockX())
                .integer("anchor_z", layout.anchorBlockZ())
                .integer("radius", layout.radiusBlocks())
                .integer("ground_y", layout.cityGroundY());
        // Sorting relies on the natural order of CityChunk; an empty shape still writes a count of
        // 0.
        List<CityChunk> shapeChunks = layout.shape().chunks().stream().sorted().toList();
        writer.integer("shape_count", shapeChunks.size());
        for (int index = 0; index < shapeChunks.size(); index++) {
            writer.integer("shape_" + index + "_x", shapeChunks.get(index).x())
                    .integer("shape_" + index + "_z", shapeChunks.get(index).z());
        }
        List<CityBuildingPlacement> buildings = layout.buildings().stream()
                .sorted(Comparator.comparing(CityBuildingPlacement::placementId)).toList();
        writer.integer("building_count", buildings.size());
        for (int index = 0; index < buildings.size(); index++) {
            CityBuildingPlacement placement = buildings.get(index);
            writer.text("building_" + index + "_placement", placement.placementId())
                    .text("building_" + index + "_id", placement.buildingId())
                    .text("building_" + index + "_native", placement.multibuildingId())
                    .integer("building_" + index + "_x", placement.topLeft().x())
                    .integer("building_" + index + "_z", placement.topLeft().z())
                    .integer("building_" + index + "_width", placement.widthChunks())
                    .integer("building_" + index + "_depth", placement.depthChunks());
        }
        // Only the surface plan's indexed chunk keys are hashed here; the exact writes go into the
        // geometry root.
        List<V4PineCitySurfacePlan.ChunkKey> surfaceChunks = surfacePlan.indexedChunks().stream().sorted().toList();
        writer.integer("surface_chunk_count", surfaceChunks.size());
        for (int index = 0; index < surfaceChunks.size(); index++) {
            writer.integer("surface_chunk_" + index + "_x", surfaceChunks.get(index).x())
                    .integer("surface_chunk_" + index + "_z", surfaceChunks.get(index).z());
        }
        return writer.finish();
    }

    /**
     * Chains the layout root with the sorted street chunks and, per terminal, its direction, local
     * street and station numbers. Terminals keep the projection order instead of being sorted.
     */
    private static String roadRoot(
            NaturalSettlementLayout layout, List<TerminalProjection> terminalProjections, String layoutRoot) {
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256
                .writer("dtc-cities:v4-additional-street-reachability:v1")
                .root("layout_root", layoutRoot)
                .text("city_id", layout.cityId());
        List<CityChunk> streets = layout.streets().stream().sorted().toList();
        writer.integer("street_count", streets.size());
        for (int index = 0; index < streets.size(); index++) {
            writer.integer("street_" + index + "_x", streets.get(index).x())
                    .integer("street_" + index + "_z", streets.get(index).z());
        }
        writer.integer("terminal_count", terminalProjections.size());
        for (int index = 0; index < terminalProjections.size(); index++) {
            NaturalSettlementGatewayTerminals.Terminal terminal = terminalProjections.get(index).terminal();
            writer.text("terminal_" + index + "_direction", terminal.direction().name())
                    .integer("terminal_" + index + "_street_x", terminal.localStreet().x())
                    .integer("terminal_" + index + "_street_z", terminal.localStreet().z())
                    .integer("terminal_" + index + "_last_city", terminal.lastCityStation())
                    .integer("terminal_" + index + "_first_owned", terminal.firstOwnedStation())
                    .integer("terminal_" + index + "_last_owned", terminal.lastOwnedStation());
        }
        return writer.finish();
    }

    /**
     * Hashes the exact writes of every terminal's owned volume in writeOrder. A change to any
     * write's position, state, owner, kind, layer or role changes this root and every ID built
     * from it.
     */
    private static String geometryRoot(
            NaturalSettlementLayout layout,
            DtcV4AdditionalCityTerrainPlan terrainPlan,
            List<TerminalProjection> terminalProjections) {
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256
                .writer("dtc-cities:v4-additional-gateway-exact-writes:v1")
                .root("terrain_root", terrainPlan.bindingIdentity())
                .text("city_id", layout.cityId())
                .integer("ground_y", layout.cityGroundY())
                .integer("terminal_count", terminalProjections.size());
        for (int index = 0; index < terminalProjections.size(); index++) {
            TerminalProjection projection = terminalProjections.get(index);
            String terminalPrefix = "terminal_" + index + "_";
            writer.text(terminalPrefix + "direction", projection.terminal().direction().name())
                    .root(terminalPrefix + "owned_volume", projection.ownedVolume().canonicalRootSha256())
                    .integer(terminalPrefix + "write_count", projection.writes().size());
            for (int writeIndex = 0; writeIndex < projection.writes().size(); writeIndex++) {
                V4PineCitySurfacePlan.SurfaceWrite write = projection.writes().get(writeIndex);
                String writePrefix = terminalPrefix + "write_" + writeIndex + "_";
                writer.integer(writePrefix + "x", write.position().x())
                        .integer(writePrefix + "y", write.position().y())
                        .integer(writePrefix + "z", write.position().z())
                        .text(writePrefix + "state", write.state().toString())
                        .text(writePrefix + "owner", write.ownerId())
                        .text(writePrefix + "kind", write.kind().name())
                        .text(writePrefix + "layer", write.layer().name())
                        .text(writePrefix + "ground_role", write.groundRole().name())
                        .text(writePrefix + "road_role", write.roadRole() == null
                                ? "NONE" : write.roadRole().name());
            }
        }
        return writer.finish();
    }

    /**
     * Binds the city, biome role, ground Y, terrain identity and the three other roots into one
     * root stored as the binding's runtime root.
     */
    private static String runtimeRoot(
            NaturalSettlementLayout layout,
            DtcV4AdditionalCityTerrainPlan terrainPlan,
            String layoutRoot,
            String roadRoot,
            String geometryRoot) {
        return GatewayCanonicalSha256.writer("dtc-cities:v4-additional-gateway-runtime-binding:v1")
                .text("city_id", layout.cityId())
                .text("biome_role", layout.biomeRole().name())
                .integer("ground_y", layout.cityGroundY())
                .root("terrain_root", terrainPlan.bindingIdentity())
                .root("layout_root", layoutRoot)
                .root("road_root", roadRoot)
                .root("geometry_root", geometryRoot)
                .finish();
    }

    /**
     * Builds one 13-cell cross-section at a station, with every cell at surfaceY.
     */
    private static CityRoadGatewayContractV1.RoadCrossSection section(
            String sectionId, NaturalSettlementGatewayTerminals.Terminal terminal,
            int station, int surfaceY, String geometryRoot) {
        ArrayList<CityRoadGatewayContractV1.CrossSectionCell> cells = new ArrayList<>(13);
        for (int lateral = 0; lateral < 13; lateral++) {
            NaturalSettlementGatewayTerminals.Column column = terminal.point(station, lateral);
            // 3-7-3 cross-section: left footpath, vehicle lanes, right footpath.
            CityRoadGatewayContractV1.SurfaceUse use = lateral < 3
                    ? CityRoadGatewayContractV1.SurfaceUse.LEFT_FOOTPATH
                    : lateral < 10
                    ? CityRoadGatewayContractV1.SurfaceUse.VEHICLE
                    : CityRoadGatewayContractV1.SurfaceUse.RIGHT_FOOTPATH;
            // Each cell's surface point carries 2 * surfaceY + 2 as its second value, for example
            // 130 at surface Y 64.
            CityRoadGatewayContractV1.BlockPosition position =
                    new CityRoadGatewayContractV1.BlockPosition(column.x(), surfaceY, column.z());
            cells.add(new CityRoadGatewayContractV1.CrossSectionCell(
                    lateral, use, new CityRoadGatewayContractV1.SurfacePoint(position, 2 * surfaceY + 2)));
        }
        // The numbers 7, 3 and 3 equal the vehicle, left and right cell counts from the 3-7-3
        // split above.
        return new CityRoadGatewayContractV1.RoadCrossSection(
                sectionId,
                contractDirection(terminal.direction()),
                CityRoadGatewayContractV1.RoadClass.MAIN,
                7,
                3,
                3,
                cells,
                geometryRoot);
    }

    /**
     * The direction is mapped by enum name; valueOf throws IllegalArgumentException if the
     * contract enum lacks that name.
     */
    private static CityRoadGatewayContractV1.Direction contractDirection(PrimaryTraderSite.Direction direction) {
        return CityRoadGatewayContractV1.Direction.valueOf(direction.name());
    }

    /**
     * Converts inclusive horizontal bounds to the exclusive box form, so minX 10 and maxX 22
     * become 10 to 23 exclusive. addExact guards the +1 against overflow.
     */
    private static CityRoadGatewayContractV1.BlockBox horizontalBox(
            NaturalSettlementGatewayTerminals.HorizontalBounds bounds, int minY, int maxY) {
        return new CityRoadGatewayContractV1.BlockBox(
                bounds.minX(), minY, bounds.minZ(),
                Math.addExact(bounds.maxX(), 1), maxY, Math.addExact(bounds.maxZ(), 1));
    }

    /**
     * Takes the horizontal extent of the section's cells and spans Y from support to clearance at
     * the reference surface. orElseThrow fails only on a section with no cells, and section always
     * builds 13.
     */
    private static CityRoadGatewayContractV1.BlockBox envelope(CityRoadGatewayContractV1.RoadCrossSection section) {
        int minX = section.cells().stream().mapToInt(cell -> cell.surface().body().x()).min().orElseThrow();
        int maxX = section.cells().stream().mapToInt(cell -> cell.surface().body().x()).max().orElseThrow();
        int minZ = section.cells().stream().mapToInt(cell -> cell.surface().body().z()).min().orElseThrow();
        int maxZ = section.cells().stream().mapToInt(cell -> cell.surface().body().z()).max().orElseThrow();
        int y = section.referenceSurface().body().y();
        return new CityRoadGatewayContractV1.BlockBox(
                minX, y - SUPPORT_DEPTH, minZ,
                maxX + 1, y + CLEARANCE + 1, maxZ + 1);
    }

    /**
     * Lists every chunk the box overlaps, taking 1 off each exclusive maximum first. A box from x
     * 10 to 23 exclusive covers chunks floorDiv(10,16) = 0 through floorDiv(22,16) = 1.
     */
    private static Set<CityRoadGatewayContractV1.ChunkPosition> chunks(CityRoadGatewayContractV1.BlockBox box) {
        Set<CityRoadGatewayContractV1.ChunkPosition> chunkPositions = new HashSet<>();
        for (int chunkX = Math.floorDiv(box.minimumX(), 16); chunkX <= Math.floorDiv(box.maximumXExclusive() - 1, 16); chunkX++) {
            for (int chunkZ = Math.floorDiv(box.minimumZ(), 16); chunkZ <= Math.floorDiv(box.maximumZExclusive() - 1, 16); chunkZ++) {
                chunkPositions.add(new CityRoadGatewayContractV1.ChunkPosition(chunkX, chunkZ));
            }
        }
        return Set.copyOf(chunkPositions);
    }

    /**
     * Orders writes by x, z, y, then layer ordinal, then owner ID, which gives the geometry hash a
     * deterministic sequence.
     */
    private static Comparator<V4PineCitySurfacePlan.SurfaceWrite> writeOrder() {
        return Comparator.comparingInt((V4PineCitySurfacePlan.SurfaceWrite write) -> write.position().x())
                .thenComparingInt(write -> write.position().z())
                .thenComparingInt(write -> write.position().y())
                .thenComparing(write -> write.layer().ordinal())
                .thenComparing(V4PineCitySurfacePlan.SurfaceWrite::ownerId);
    }

    /**
     * Converts a plan point to the contract's position type so it can be tested with
     * BlockBox.contains.
     */
    private static CityRoadGatewayContractV1.BlockPosition block(CityBlockPoint point) {
        return new CityRoadGatewayContractV1.BlockPosition(point.x(), point.y(), point.z());
    }

    /**
     * Builds an ID prefix from the scope, the lowercased direction (Locale.ROOT keeps it
     * locale-independent) and the terminal's local street coordinates.
     */
    private static String prefix(String scope, NaturalSettlementGatewayTerminals.Terminal terminal) {
        return "b7_cities:v4_additional_gateway/" + scope + "/"
                + terminal.direction().name().toLowerCase(Locale.ROOT) + "/"
                + coordinate(terminal.localStreet().x()) + "/"
                + coordinate(terminal.localStreet().z()) + "/";
    }

    /**
     * The sign is written as a letter, so -5 becomes n5 and 7 becomes p7. The long cast makes
     * Math.abs correct even for Integer.MIN_VALUE.
     */
    private static String coordinate(int value) {
        return value < 0 ? "n" + Math.abs((long) value) : "p" + value;
    }

    /**
     * The shared guard turns every failed rule into IllegalArgumentException with the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Bound gateway contract plus the exact terminal bounds keyed by gateway ID. */
    public record Projection(
            CityRoadGatewayContractV1 contract,
            Map<String, NaturalSettlementGatewayTerminals.HorizontalBounds> terminalBoundsByGatewayId) {
        /**
         * The terminal bounds are copied into an immutable map, which rejects null keys or values.
         * Its key set must equal the contract's gateway ID set exactly, with no missing or extra
         * gateway.
         */
        public Projection(
                CityRoadGatewayContractV1 contract,
                Map<String, NaturalSettlementGatewayTerminals.HorizontalBounds> terminalBoundsByGatewayId) {
            contract = Objects.requireNonNull(contract, "additional-city gateway contract");
            Map<String, NaturalSettlementGatewayTerminals.HorizontalBounds> copy = Map.copyOf(
                    new LinkedHashMap<>(Objects.requireNonNull(terminalBoundsByGatewayId, "additional-city terminal bounds")));
            require(copy.keySet().equals(contract.gateways().stream()
                            .map(CityRoadGatewayContractV1.RoadGateway::gatewayId)
                            .collect(Collectors.toUnmodifiableSet())),
                    "Additional-city terminal bounds differ from the contract gateways");
            this.contract = contract;
            this.terminalBoundsByGatewayId = copy;
        }
    }

    private record TerminalProjection(
            NaturalSettlementGatewayTerminals.Terminal terminal,
            CityRoadGatewayContractV1.OwnedVolume ownedVolume,
            List<V4PineCitySurfacePlan.SurfaceWrite> writes) {
        /**
         * Rejects nulls and stores an immutable copy of the writes, so the list hashed by
         * geometryRoot cannot change afterwards.
         */
        private TerminalProjection {
            terminal = Objects.requireNonNull(terminal, "additional-city terminal");
            ownedVolume = Objects.requireNonNull(ownedVolume, "additional-city terminal ownership");
            writes = List.copyOf(Objects.requireNonNull(writes, "additional-city terminal writes"));
        }
    }
}
