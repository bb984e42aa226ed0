package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.ActiveBlockRegistrySnapshot;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.city.surface.AuthoredBuildingAccessValidator;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure.CellPosition;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.function.LongConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.catalog.CatalogGenerationDescriptor;
import com.ixnovik.cities.city.reservation.CityReservations;
import java.util.ArrayList;
import java.util.stream.Collectors;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.BitSet;
import java.util.LinkedHashMap;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import java.util.function.Predicate;
import java.util.stream.Stream;

public final class ExactAuthoredPublicAccessClosure {

    public record SourcePosition(int x, int y, int z) implements Comparable<SourcePosition> {
        @Override
        public int compareTo(SourcePosition other) {
            return SOURCE_POSITION_ORDER.compare(this, other);
        }

        /**
         * Fields are written x, y, z, which differs from the x, z, y sort order. Each field is
         * tagged with its prefix so different kinds of position hash apart.
         */
        private void writeCanonical(MessageDigest digest, String prefix) {
            field(digest, prefix + "_x", x);
            field(digest, prefix + "_y", y);
            field(digest, prefix + "_z", z);
        }
    }

    /**
     * Exclusive square reserved for the radius-ten spawn landing of a public terrace.
     */
    private record SpawnLandingReservation(
            int minX,
            int minZ,
            int maxXExclusive,
            int maxZExclusive
    ) {
        /**
         * Only X and Z are compared, so the reservation covers every height in its square.
         */
        private boolean contains(int x, int z) {
            return x >= minX && x < maxXExclusive
                    && z >= minZ && z < maxZExclusive;
        }
    }

    /**
     * SCHEMA is hashed into both the prepared-access root and each connector attempt scope. Any
     * change to it changes every root.
     */
    public static final String SCHEMA = "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation";
    public static final int REVISION = 20;
    private static final int MAX_ENTRANCES = 256;
    private static final int MAX_NATIVE_RESOURCES = 4096;
    private static final int MAX_PAYLOADS_READ = 4096;
    private static final long MAX_RETAINED_ROUTE_CELLS = 1048576L;
    private static final long MAX_RETAINED_EXPECTED_CELLS = 3145728L;
    private static final int MAX_NATIVE_PADDING_WRITES = 65536;
    private static final long MAX_NATIVE_PADDING_CELLS_INSPECTED = 8388608L;
    private static final long MAX_NATIVE_PAYLOAD_BYTES = 67108864L;
    private static final long MAX_NATIVE_PADDING_CACHE_WEIGHT_BYTES = 67108864L;
    private static final int PUBLIC_PATH_WIDTH_BLOCKS = 3;
    /**
     * 21 is ten blocks on each side of a centre block.
     */
    private static final int PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS = 21;
    private static final int MAX_PUBLIC_LANDING_INSET_CANDIDATES = 64;
    private static final int PUBLIC_GRADE_PROFILE_COUNT = 2;
    private static final int MAX_PUBLIC_ROUTE_REJECTIONS = 650;
    private static final int MAX_BUILDING_APRON_GRADE_ROUTES = 64;
    private static final int MAX_BUILDING_DIRECT_SPLIT_CANDIDATES = 64;
    private static final long MAX_CONNECTOR_CANDIDATE_ATTEMPTS = 131072L;
    private static final long MAX_CONNECTOR_CANDIDATE_CELL_VISITS = 33554432L;
    private static final int MAX_PAD_ACCESS_BINDINGS = 1024;
    private static final int MAX_PUBLIC_SPACE_ACCESS = 1024;
    private static final int MAX_CONNECTORS = 1280;
    private static final long MAX_CONNECTOR_STATIONS = 1048576L;
    private static final long MAX_CONNECTOR_BAND_CELLS = 3145728L;
    private static final long MAX_ENTRANCE_THROAT_STATIONS = 1048576L;
    private static final long MAX_CONNECTOR_LANDINGS = 1051136L;
    private static final long MAX_CONNECTOR_LANDING_CELLS = 9460224L;
    /**
     * This holds every open gate except TRADER_INTERNAL_ACCESS. Set.of makes it immutable.
     */
    private static final Set<OpenGate> CONNECTOR_OPEN_GATES = Set.of(OpenGate.GENERATED_CELL_COLLISION,
            OpenGate.GENERATED_CELL_SUPPORT, OpenGate.MATERIAL_REGISTRY, OpenGate.WORLD_MATERIALIZATION,
            OpenGate.RUNTIME_REOPEN);
    private static final String SOURCE_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    private static final String KNOWN_PACK_NAMESPACE = "neoforge";
    private static final String KNOWN_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    /**
     * Positions order by X, then Z, then Y, so all heights of one column sort together. All three
     * fields are compared, matching record equality.
     */
    private static final Comparator<SourcePosition> SOURCE_POSITION_ORDER = Comparator.comparingInt(SourcePosition::x)
            .thenComparingInt(SourcePosition::z).thenComparingInt(SourcePosition::y);

    private ExactAuthoredPublicAccessClosure() {}

    public static PreparedAuthoredAccess prepareAuthoredAccess(
            TerracedCatalogDemandReceipt catalogDemand,
            ActiveBlockRegistrySnapshot registry,
            NativeAssetCatalog nativeAssets,
            Function<ResourceLocation, Optional<Resource>> resources
    ) {
        // The live cell semantics and the catalog's own building order are bound here.
        return prepareAuthoredAccessWithBoundSemantics(
                catalogDemand,
                registry,
                nativeAssets,
                resources,
                AuthoredBuildingAccessValidator.liveSemantics(),
                catalogDemand.catalogBuildings()
        );
    }

    private static PreparedAuthoredAccess prepareAuthoredAccessWithBoundSemantics(
            TerracedCatalogDemandReceipt catalogDemand,
            ActiveBlockRegistrySnapshot registry,
            NativeAssetCatalog nativeAssets,
            Function<ResourceLocation, Optional<Resource>> resources,
            AuthoredBuildingAccessValidator.CellSemantics cellSemantics,
            List<TerracedCatalogDemandReceipt.CatalogBuildingEvidence> liveOrderedBuildings
    ) {
        return new PreparedAuthoredAccess(
                catalogDemand,
                registry,
                nativeAssets,
                resources,
                cellSemantics,
                liveOrderedBuildings
        );
    }

    private static String preparedAuthoredRoot(PreparedAuthoredAccess prepared) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(
                digest,
                "schema",
                SCHEMA + ":prepared-authored-access:v1"
        );
        field(digest, "catalog_demand", prepared.catalogDemandReceiptRootSha256);
        field(digest, "catalog_generation", prepared.catalogGenerationRootSha256);
        field(digest, "native_assets", prepared.nativeAssetRootSha256);
        field(digest, "native_index", prepared.nativeIndexSha256);
        field(digest, "registry", prepared.registry.rootSha256());
        // Each list is preceded by its count, so the same cells split differently between lists
        // give a different digest. The digest follows the iteration order of buildings, proofs and
        // payloads.
        field(digest, "building_count", prepared.buildings.size());
        prepared.buildings.forEach((buildingId, building) -> {
            field(digest, "building", building.rootSha256());
            Map<String, AuthoredBuildingAccessValidator.AccessProof> proofs =
                    prepared.proofs.get(buildingId);
            field(digest, "entrance_count", proofs.size());
            proofs.forEach((entranceId, proof) -> {
                field(digest, "entrance", entranceId);
                // Entrance-to-frontage is always hashed before frontage-to-edge. Swapping them
                // changes the root.
                List<List<CityBuildingCandidate.LocalPoint>> paths = List.of(
                        proof.route().entranceToFrontage(),
                        proof.route().frontageToEdge()
                );
                for (List<CityBuildingCandidate.LocalPoint> path : paths) {
                    field(digest, "path_count", path.size());
                    path.forEach(point -> new SourcePosition(
                            point.x(),
                            point.y(),
                            point.z()
                    ).writeCanonical(digest, "path"));
                }
                field(
                        digest,
                        "expected_count",
                        proof.route().expectedCells().size()
                );
                proof.route().expectedCells().forEach(cell -> {
                    CityBuildingCandidate.LocalPoint point = cell.localPosition();
                    new SourcePosition(point.x(), point.y(), point.z())
                            .writeCanonical(digest, "expected");
                    field(digest, "state", cell.blockState());
                    field(digest, "openable", cell.openable());
                });
            });
            // Padding is hashed once per building, taken from the first entrance's proof.
            AuthoredBuildingAccessValidator.NativePaddingClosure padding =
                    proofs.values().iterator().next().nativePaddingClosure();
            field(digest, "payload_count", padding.payloadSha256().size());
            padding.payloadSha256().forEach((resource, payloadSha256) -> {
                field(digest, "resource", resource.toString());
                field(digest, "sha256", payloadSha256);
            });
            field(digest, "padding_count", padding.writes().size());
            padding.writes().forEach(write -> {
                CityBuildingCandidate.LocalPoint point = write.localPosition();
                new SourcePosition(
                        point.x(),
                        point.y(),
                        point.z()
                ).writeCanonical(digest, "padding");
                field(digest, "state", write.blockState());
            });
            field(
                    digest,
                    "padding_inspected",
                    padding.cellsInspected()
            );
            field(
                    digest,
                    "padding_bytes",
                    padding.validatedPayloadBytes()
            );
            // Validation work counters are part of the root, so identical geometry reached with
            // different work produces a different root.
            AuthoredBuildingAccessValidator.ValidationWork validation =
                    prepared.validationWork.get(buildingId);
            field(
                    digest,
                    "enumerated",
                    validation.enumeratedCells()
            );
            field(
                    digest,
                    "reads",
                    validation.indexedPayloadReads()
            );
            field(
                    digest,
                    "bytes",
                    validation.indexedPayloadBytes()
            );
            field(
                    digest,
                    "scans",
                    validation.paddingScans()
            );
            field(
                    digest,
                    "cache_hits",
                    validation.paddingCacheHits()
            );
            field(
                    digest,
                    "cache_weight",
                    validation.paddingCacheWeightBytes()
            );
        });
        // HexFormat.of() emits lowercase hex: 64 characters for a SHA-256 digest.
        return HexFormat.of().formatHex(digest.digest());
    }

    public static PreparedConnectorEdgeScope prepareConnectorEdgeScope(
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.Receipt pads,
            ExactTerracedLocalRoadNetworkSolver.Receipt streets
    ) {
        return new PreparedConnectorEdgeScope(terrain, pads, streets);
    }

    static PreparedConnectorRoadSpace prepareConnectorRoadSpace(
            TerraceCorridorNetwork.Network network,
            LongConsumer workAccounting) {
        return new PreparedConnectorRoadSpace(network, workAccounting);
    }

    private static void requireConnectorRoadSpace(
            PreparedConnectorRoadSpace roads,
            List<ConnectorStation> stations,
            List<ConnectorBand> bands,
            Set<CellPosition> edgeSurfaces,
            List<CatalogPlacementTransform.WorldPosition> connectorBridges,
            LongConsumer workAccounting
    ) {
        // Only bands whose station carries a stair facing contribute surfaces. Edge surfaces in
        // that set are checked as stair surfaces.
        Map<Integer, CityBuildingMetadataAdapter.Direction> stairFacings =
                connectorStairFacings(stations, workAccounting);
        Set<CellPosition> stationSurfaces = new HashSet<>();
        for (ConnectorBand band : bands) {
            // Each band and each surface cell charges one unit, so the reported work scales with
            // band count plus surface count.
            workAccounting.accept(1L);
            if (stairFacings.containsKey(band.stationIndex())) {
                for (CatalogPlacementTransform.WorldPosition center : band.surfaceCells()) {
                    workAccounting.accept(1L);
                    stationSurfaces.add(new CellPosition(center.x(), center.y(), center.z()));
                }
            }
        }

        if (!connectorBridges.isEmpty()) {
            workAccounting.accept(1L);
            // getFirst throws on an empty list, so a non-empty bridge list requires at least one
            // station.
            CatalogPlacementTransform.WorldPosition first = stations.getFirst().worldPosition();
            // The last throat bridge must be at exactly the first station's height. Any step there
            // is rejected as LANDING_SAFE_GRADE.
            requireConnectorGeometry(
                    connectorBridges.getLast().y() == first.y(),
                    ConnectorRejectionReason.LANDING_SAFE_GRADE,
                    "Entrance throat must meet the flat public START landing at one level"
            );
        }

        // Edge surfaces shared with a stair station's band are checked as stair surfaces. All
        // others are checked as plain surfaces.
        for (CellPosition surface : edgeSurfaces) {
            workAccounting.accept(1L);
            roads.requireSurfaceAndHeadroom(
                    surface,
                    stationSurfaces.contains(surface),
                    workAccounting
            );
        }
        for (int index = 0; index < connectorBridges.size(); index++) {
            workAccounting.accept(1L);
            CatalogPlacementTransform.WorldPosition bridge =
                    connectorBridges.get(index);
            // A bridge cell counts as a stair surface when it sits above either neighbouring
            // bridge or, for the last bridge, above the first station it meets. Level runs of
            // bridges are checked as plain surfaces.
            boolean stairSurface =
                    (index > 0 && connectorBridges.get(index - 1).y() < bridge.y())
                            || (index + 1 < connectorBridges.size()
                            && connectorBridges.get(index + 1).y() < bridge.y())
                            || (index + 1 == connectorBridges.size()
                            && stations.getFirst().worldPosition().y() < bridge.y());
            roads.requireSurfaceAndHeadroom(
                    new CellPosition(bridge.x(), bridge.y(), bridge.z()),
                    stairSurface,
                    workAccounting
            );
        }
    }


    static Map<Integer, CityBuildingMetadataAdapter.Direction> connectorStairFacings(
            List<ConnectorStation> stations,
            LongConsumer workAccounting) {
        TreeMap<Integer, CityBuildingMetadataAdapter.Direction> facings = new TreeMap<>();
        for (int index = 1; index < stations.size(); index++) {
            workAccounting.accept(1L);
            CatalogPlacementTransform.WorldPosition left =
                    stations.get(index - 1).worldPosition();
            CatalogPlacementTransform.WorldPosition right =
                    stations.get(index).worldPosition();
            // subtractExact throws on int overflow instead of wrapping. Level pairs add no entry,
            // so stations with no height change never get a facing.
            int rise = Math.subtractExact(right.y(), left.y());
            if (rise == 0) {
                continue;
            }
            require(
                    Math.abs(rise) == 1,
                    "S7 stair transition exceeds one exact block"
            );
            CatalogPlacementTransform.WorldPosition lower = rise > 0 ? left : right;
            CatalogPlacementTransform.WorldPosition upper = rise > 0 ? right : left;
            // The stair belongs to the upper station of each pair. Example: station heights 64,
            // 65, 65, 64 give stair index 1 for the rise at index 1 and stair index 2 for the fall
            // at index 3.
            int stair = rise > 0 ? index : index - 1;
            CityBuildingMetadataAdapter.Direction facing =
                    cardinalDirection(lower, upper);
            // A one-station peak such as 64, 65, 64 is the upper station of both pairs, so it gets
            // a facing from each side. It is accepted only when both facings are equal.
            CityBuildingMetadataAdapter.Direction previous =
                    facings.putIfAbsent(stair, facing);
            require(
                    previous == null || previous == facing,
                    "One connector station requires conflicting stair facings"
            );
        }
        // TreeMap keeps the entries in station-index order. Callers get a read-only view.
        return Collections.unmodifiableNavigableMap(facings);
    }


    private static SpawnLandingReservation spawnLandingReservation(
            ExactTerracePadResolver.ResolvedPublicSpacePad pad
    ) {
        Objects.requireNonNull(pad, "resolved public-space pad");
        // No reservation exists for other public-space kinds or for pads narrower than 21 in
        // either axis. The null return makes every later reservation check pass without looking at
        // cells.
        if (pad.publicSpaceKind()
                != TerracedCityRequirementSet.PublicSpaceKind.PUBLIC_TERRACE
                || pad.width() < PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS
                || pad.depth() < PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS) {
            return null;
        }
        // The reserved square is centred on the pad, and odd slack leaves the extra block on the
        // high side. Example: width 24 gives inset 1, so X runs from origin+1 up to origin+22
        // exclusive, leaving 1 block below and 2 above.
        int insetX = Math.floorDiv(
                Math.subtractExact(
                        pad.width(),
                        PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS
                ),
                2
        );
        int insetZ = Math.floorDiv(
                Math.subtractExact(
                        pad.depth(),
                        PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS
                ),
                2
        );
        int minX = Math.addExact(pad.origin().x(), insetX);
        int minZ = Math.addExact(pad.origin().z(), insetZ);
        return new SpawnLandingReservation(
                minX,
                minZ,
                Math.addExact(
                        minX,
                        PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS
                ),
                Math.addExact(
                        minZ,
                        PUBLIC_TERRACE_SPAWN_LANDING_EXTENT_BLOCKS
                )
        );
    }

    static boolean publicTerraceSpawnLandingContains(
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            int localX,
            int localZ
    ) {
        SpawnLandingReservation reservation = spawnLandingReservation(pad);
        return reservation != null && reservation.contains(localX, localZ);
    }

    /**
     * Fails closed unless a terrace connector surface and its required gameplay guard
     * are entirely outside the exact radius-ten reservation for this resolved pad.
     */
    static void requirePublicTerraceSpawnLandingClear(
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            Set<CellPosition> connectorSurfaces,
            Set<CellPosition> connectorGuards,
            LongConsumer workAccounting
    ) {
        Objects.requireNonNull(pad, "resolved public-space pad");
        Objects.requireNonNull(connectorSurfaces, "connector surfaces");
        Objects.requireNonNull(connectorGuards, "connector guards");
        Objects.requireNonNull(workAccounting, "spawn-landing reservation work");
        requireSpawnLandingReservation(
                spawnLandingReservation(pad),
                pad.id(),
                connectorSurfaces,
                connectorGuards,
                workAccounting
        );
    }

    private static void requireSpawnLandingReservation(
            PreparedConnectorTerrain terrain,
            String pad,
            Set<CellPosition> connectorSurfaces,
            Set<CellPosition> connectorGuards,
            LongConsumer workAccounting
    ) {
        // Lookup is by pad id. A missing id yields null and so skips the check.
        SpawnLandingReservation reservation =
                terrain.spawnLandingReservations.get(pad);
        requireSpawnLandingReservation(
                reservation,
                pad,
                connectorSurfaces,
                connectorGuards,
                workAccounting
        );
    }

    private static void requireSpawnLandingReservation(
            SpawnLandingReservation reservation,
            String pad,
            Set<CellPosition> connectorSurfaces,
            Set<CellPosition> connectorGuards,
            LongConsumer workAccounting
    ) {
        // A pad with no reservation, or no entry in the terrain map, accepts every surface and
        // guard.
        if (reservation == null) {
            return;
        }
        // Surfaces are checked before guards. The first cell inside the square fails the whole
        // call, and each checked cell costs one work unit.
        for (CellPosition surface : connectorSurfaces) {
            workAccounting.accept(1L);
            requireConnectorGeometry(
                    !reservation.contains(surface.x(), surface.z()),
                    ConnectorRejectionReason.SPAWN_LANDING_RESERVATION,
                    "Public-terrace connector surface intersects the reserved "
                            + "radius-ten spawn landing: pad=" + pad
                            + "; surface=" + surface
            );
        }
        for (CellPosition guard : connectorGuards) {
            workAccounting.accept(1L);
            requireConnectorGeometry(
                    !reservation.contains(guard.x(), guard.z()),
                    ConnectorRejectionReason.SPAWN_LANDING_RESERVATION,
                    "Public-terrace connector guard intersects the reserved "
                            + "radius-ten spawn landing: pad=" + pad
                            + "; guard=" + guard
            );
        }
    }

    private static void requireConnectorGuardScope(
            PreparedConnectorTerrain terrain,
            Set<CellPosition> robustSurfaces,
            String edgeScopeRoot,
            String pad,
            String connector,
            TreeSet<CellPosition> selectedGuards,
            List<CatalogPlacementTransform.WorldPosition> connectorBridges,
            LongConsumer workAccounting
    ) {
        ExactTerraceTerrainSnapshotDerivation.Receipt terrainReceipt = terrain.terrain;
        // Required guards are the selected guards plus the retained throat bridge cells.
        workAccounting.accept(selectedGuards.size());
        // Bridge cells are added to the required set but are not selected guards. This set grows
        // past selectedGuards only when bridges exist.
        Set<CellPosition> requiredGuards = new HashSet<>(selectedGuards);
        for (CatalogPlacementTransform.WorldPosition bridge : connectorBridges) {
            workAccounting.accept(1L);
            requiredGuards.add(new CellPosition(
                    bridge.x(),
                    bridge.y(),
                    bridge.z()
            ));
        }
        Set<CellPosition> validatedGuards = new HashSet<>();
        ExactTerracedFunctionalGeometryClosure.visitRequiredAccessGuards(
                selectedGuards,
                requiredGuards,
                robustSurfaces,
                (assessedSurface, guard) -> ExactTerracedFunctionalGeometryClosure.measuredAccessEdgeGround(
                        terrainReceipt,
                        guard.x(),
                        guard.z(),
                        assessedSurface,
                        pad,
                        predecessor -> terrain.permittedWaterHeight(
                                assessedSurface,
                                guard,
                                predecessor,
                                pad,
                                workAccounting
                        ),
                        workAccounting,
                        IllegalStateException::new,
                        ConnectorGuardScopeConflict::new
                ),
                (assessedSurface, guard) -> {
            // A guard reached from several assessed surfaces is validated only once. Messages then
            // carry the first surface that reached it.
            if (!validatedGuards.add(guard)) {
                return;
            }
            // Only the guard is tested here. The surface set is empty because surfaces are checked
            // separately against the same reservation.
            requireSpawnLandingReservation(
                    terrain,
                    pad,
                    Set.of(),
                    Set.of(guard),
                    workAccounting
            );
            // First prove that the exact checked query has positional coverage;
            // only then is its known/unknown answer meaningful.
            workAccounting.accept(1L);
            if (!terrainReceipt.snapshot().mayReadCell(
                    guard.x(),
                    guard.y(),
                    guard.z()
            )) {
                throw new IllegalStateException(
                        "Connector edge guard lacks exact read coverage: "
                                + guard
                );
            }
            workAccounting.accept(1L);
            ExactTerrainPatch.QueryResult entry = terrainReceipt.exactPatch().query(
                    guard.x(),
                    guard.y(),
                    guard.z()
            );
            // Both flags must hold. A result outside coverage or marked unknown is refused even
            // after mayReadCell passed.
            if (!entry.withinCoverage() || !entry.isKnown()) {
                throw new IllegalStateException(
                        "Connector edge guard has unknown exact facts: "
                                + guard
                );
            }
            // Read coverage does not imply write authority at the guard position.
            if (!terrainReceipt.snapshot().mayWriteCell(guard.x(), guard.y(), guard.z())) {
                // This rejection carries EDGE_GUARD_SCOPE_OR_GEOMETRY and the edge scope root,
                // which separates an authority miss from a read failure.
                throw new ConnectorGuardScopeConflict(
                        "Required connector guard escapes exact intervention authority: pad="
                                + pad
                                + "; connector=" + connector
                                + "; assessed_surface=" + assessedSurface
                                + "; guard=" + guard
                                + "; edge_scope_root=" + edgeScopeRoot
                );
            }
        }, workAccounting);
    }

    static PreparedPublicConnectorFeasibility preparePublicConnectorFeasibility(
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.Receipt pads,
            LongConsumer workAccounting
    ) {
        return new PreparedPublicConnectorFeasibility(
                terrain,
                pads,
                workAccounting
        );
    }


    /** Digest of the scope of one public connector attempt. */
    private static String publicConnectorAttemptScopeRoot(
            PreparedConnectorTerrain terrain,
            String routedNetworkRootSha256,
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort origin,
            ExactTerracedLocalRoadNetworkSolver.RoutedLink link
    ) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        // Terrain index, routed network, port, link and corridor domain are all bound. A change to
        // any of them yields a new scope root.
        field(digest, "schema", "dtc-cities:public-connector-attempt-scope:v1");
        field(digest, "s7_schema", SCHEMA);
        field(digest, "terrain_index_root", terrain.rootSha256);
        field(digest, "network_root", routedNetworkRootSha256);
        field(digest, "port_root", origin.rootSha256());
        field(digest, "routed_root", link.rootSha256());
        field(digest, "domain_root", link.corridorDomainRootSha256());
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String boundedConnectorFailureMessage(String raw) {
        Objects.requireNonNull(raw, "connector rejection detail");
        // The result is at most 4096 characters: 4093 kept plus the three-dot marker. A null
        // detail throws.
        return raw.length() <= 4096 ? raw : raw.substring(0, 4093) + "...";
    }

    public enum OpenGate {
        GENERATED_CELL_COLLISION,
        GENERATED_CELL_SUPPORT,
        TRADER_INTERNAL_ACCESS,
        MATERIAL_REGISTRY,
        WORLD_MATERIALIZATION,
        RUNTIME_REOPEN
    }

    public enum ConnectorRejectionReason {
        EDGE_GUARD_SCOPE_OR_GEOMETRY,
        SPAWN_LANDING_RESERVATION,
        LANDING_SAFE_GRADE,
        HANDOFF_PLANE,
        INTERVENTION_DOMAIN,
        VEHICLE_SURFACE_OVERLAP,
        ROAD_INTERVENTION_CONFLICT,
        NATIVE_SOURCE_OR_PADDING_OVERLAP,
        THROAT_CONNECTOR_OVERLAP,
        WORLD_HEIGHT
    }

    /**
     * Rejection raised when a required connector guard escapes the edge-intervention scope.
     */
    static final class ConnectorGuardScopeConflict extends ConnectorGeometryRejection {
        private ConnectorGuardScopeConflict(String message) {
            super(
                    ConnectorRejectionReason.EDGE_GUARD_SCOPE_OR_GEOMETRY,
                    message
            );
        }
    }

/*
 * Per-building public-access and native-read proof.
 *
 * <p>The closure binds terrace pads, local-road access bindings, placement anchors, the active
 * registry and the exact native variant resources into one receipt.</p>
 */

    /**
     * Verified bindings shared by the prepared and the self-preparing derivation paths.
     */
    private record BoundInputs(TerracedCityPlanningBasis planningBasis,
                               TerracedWorldPinIdentity worldPin,
                               TerracedCatalogDemandReceipt.CatalogBuildingEvidence building,
                               ExactTerracePadResolver.ResolvedBuildingPad pad,
                               NativeAssetCatalog.BoundVariantReceipt nativeVariant,
                               RoadClosure roadClosure) {
    }

    /**
     * One native payload read, keyed by resource ID, with its SHA-256 root.
     */
    public record PayloadRead(String resourceId, String sha256) {
        public PayloadRead {
            Objects.requireNonNull(resourceId, "read payload resource ID");
            requireRoot(sha256, "read payload");
        }

        /**
         * The field labels are part of the digest. Renaming them changes every root built from
         * this record.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "read_payload_resource_id", resourceId);
            field(digest, "read_payload_sha256", sha256);
        }
    }

    /**
     * Validates route diagnostics as a group: at most 650 entries, each starting with
     * "public_route_rejected{" and at most 4096 characters long. The returned list is the checked
     * copy.
     */
    static List<String> immutablePublicConnectorRouteRejections(List<String> rejections) {
        Objects.requireNonNull(rejections, "public connector route rejections");
        require(rejections.size() <= 650,
                "Public connector route diagnostics exceed the existing portfolio");
        // The copy is checked, not the caller's list, so later changes to the argument cannot
        // bypass the checks. List.copyOf also rejects null entries.
        List<String> copy = List.copyOf(rejections);
        for (String rejection : copy) {
            require(rejection.startsWith("public_route_rejected{") && rejection.length() <= 4096,
                    "Public connector route diagnostic is malformed or unbounded");
        }
        return copy;
    }

    /** Throws a typed connector geometry rejection when the condition does not hold. */
    static void requireConnectorGeometry(boolean condition, ConnectorRejectionReason reason, String message) {
        // Throws a reason-tagged rejection so that failures can be counted per reason when merged.
        if (!condition) {
            throw new ConnectorGeometryRejection(reason, message);
        }
    }

    private static void mergeConnectorRejections(Map<ConnectorRejectionReason, Long> counts, ConnectorGeometryRejection error) {
        // addExact throws ArithmeticException on overflow instead of wrapping, so merged
        // per-reason counts can never turn negative.
        error.reasons.forEach((reason, count) -> counts.merge(reason, count, Math::addExact));
    }

    private static IllegalArgumentException exhaustedConnectorPortfolio(ConnectorSearchWork work, String context,
                                                                       String sourceException,
                                                                       ConnectorGeometryRejection error) {
        // Without a prepared edge scope the geometry rejection is returned unchanged. With one, it
        // is wrapped with the scope, context, source exception and search work.
        return work.edgeScope == null
                ? error
                : new ConnectorPortfolioInfeasible(
                        work.edgeScope,
                        context,
                        sourceException,
                        error,
                        work);
    }

    /** Hashes the S4/S5/S6 edge roots and the connector preparation work into one root. */
    static String connectorEdgeScopeRoot(String s4RootSha256, String s5RootSha256, String s6RootSha256,
                                         long preparationCellVisits) {
        // The labels, their order and both schema strings all feed the digest. Changing any of
        // them changes every edge-scope root. Scopes prepared under another closure schema then no
        // longer match.
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:prepared-connector-edge-scope:v2-owned-road-space");
        field(digest, "s7_schema", "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
        field(digest, "s4_root", requireRoot(s4RootSha256, "connector edge S4"));
        field(digest, "s5_root", requireRoot(s5RootSha256, "connector edge S5"));
        field(digest, "s6_root", requireRoot(s6RootSha256, "connector edge S6"));
        // The visit count is budget-checked before it is hashed, so an over-budget preparation
        // never produces a root.
        requireConnectorSearchBudget(0L, preparationCellVisits);
        field(digest, "preparation_cell_visits", preparationCellVisits);
        return HexFormat.of().formatHex(digest.digest());
    }

    /** Convenience entry for callers that have not separately prepared authored access. */
    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeCatalog,
                                 Function<ResourceLocation, Optional<Resource>> payloadReader) {
        // Uses live cell semantics and no prepared edge scope, so connector work is not tied to an
        // edge scope.
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, AuthoredBuildingAccessValidator.liveSemantics());
    }

    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeCatalog,
                                 Function<ResourceLocation, Optional<Resource>> payloadReader,
                                 PreparedConnectorEdgeScope edgeScope) {
        // Here the edge scope must be non-null. Only the shorter overload passes null.
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, AuthoredBuildingAccessValidator.liveSemantics(),
                Objects.requireNonNull(edgeScope, "prepared connector edge scope"));
    }

    /** Derives against separately prepared authored access and a prepared connector edge scope. */
    public static Receipt derive(TerracedCatalogDemandReceipt catalogDemand, ExactTerracePadResolver.Receipt pads,
                                 CatalogPlacementTransform.Receipt placementTransform,
                                 ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                 PreparedAuthoredAccess authoredAccess, PreparedConnectorEdgeScope edgeScope) {
        Objects.requireNonNull(authoredAccess, "prepared authored access");
        Objects.requireNonNull(catalogDemand, "catalog-demand receipt");
        Objects.requireNonNull(placementTransform, "catalog placement transform");
        // Prepared access must come from the same catalog-demand receipt as the caller's.
        requireRootEquals(catalogDemand.rootSha256(), authoredAccess.catalogDemandReceiptRootSha256,
                "prepared authored/catalog demand");
        // A building missing from the prepared variants fails here with this message instead of
        // later.
        NativeAssetCatalog.BoundVariantReceipt nativeVariant = Objects.requireNonNull(
                authoredAccess.variants.get(placementTransform.buildingId()),
                "Building is absent from prepared authored access");
        BoundInputs inputs = bind(catalogDemand, pads, placementTransform, network,
                authoredAccess.catalogGenerationRootSha256, authoredAccess.nativeAssetRootSha256, nativeVariant);
        // The building evidence bound now must match the evidence recorded when access was
        // prepared.
        requireRootEquals(inputs.building().rootSha256(),
                authoredAccess.buildings.get(placementTransform.buildingId()).rootSha256(),
                "prepared authored/building");
        return derivePrepared(catalogDemand, pads, placementTransform, network, authoredAccess,
                Objects.requireNonNull(edgeScope, "prepared connector edge scope"), inputs);
    }

    private static Receipt deriveWithBoundSemantics(TerracedCatalogDemandReceipt catalogDemand,
                                                    ExactTerracePadResolver.Receipt pads,
                                                    CatalogPlacementTransform.Receipt placementTransform,
                                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                                    ActiveBlockRegistrySnapshot registry,
                                                    NativeAssetCatalog nativeCatalog,
                                                    Function<ResourceLocation, Optional<Resource>> payloadReader,
                                                    AuthoredBuildingAccessValidator.CellSemantics liveSemantics) {
        return deriveWithBoundSemantics(catalogDemand, pads, placementTransform, network, registry, nativeCatalog,
                payloadReader, liveSemantics, null);
    }

    private static Receipt deriveWithBoundSemantics(TerracedCatalogDemandReceipt catalogDemand,
                                                    ExactTerracePadResolver.Receipt pads,
                                                    CatalogPlacementTransform.Receipt placementTransform,
                                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                                    ActiveBlockRegistrySnapshot registry,
                                                    NativeAssetCatalog nativeCatalog,
                                                    Function<ResourceLocation, Optional<Resource>> payloadReader,
                                                    AuthoredBuildingAccessValidator.CellSemantics liveSemantics,
                                                    PreparedConnectorEdgeScope edgeScope) {
        // Binding and the edge-scope check run before authored access is prepared. A mismatch then
        // fails before any native payload is read.
        BoundInputs inputs = bind(catalogDemand, pads, placementTransform, network, nativeCatalog);
        if (edgeScope != null) {
            edgeScope.requireBound(pads, network);
        }
        // Preparation covers only the single bound building.
        return derivePrepared(catalogDemand, pads, placementTransform, network,
                prepareAuthoredAccessWithBoundSemantics(catalogDemand, registry, nativeCatalog, payloadReader,
                        liveSemantics, List.of(inputs.building())), edgeScope, inputs);
    }

    private static Receipt derivePrepared(TerracedCatalogDemandReceipt catalogDemand,
                                           ExactTerracePadResolver.Receipt pads,
                                           CatalogPlacementTransform.Receipt placementTransform,
                                           ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                           PreparedAuthoredAccess authoredAccess,
                                           PreparedConnectorEdgeScope edgeScope,
                                           BoundInputs inputs) {
        // The prepared-access entry point arrives here without an earlier check. Checking again
        // here covers every path.
        if (edgeScope != null) {
            edgeScope.requireBound(pads, network);
        }
        ActiveBlockRegistrySnapshot r = authoredAccess.registry;
        // The registry used during preparation must be the one pinned by the world pin.
        requireRootEquals(inputs.worldPin().activeRegistryRootSha256(), r.rootSha256(),
                "world pin/active block registry");
        CityBuildingMetadataAdapter.Profile profile = inputs.building().profile();
        TreeMap<String, EntranceAccess> entrances = new TreeMap<>();
        // Resource locations are ordered by their string form, so payload reads come out in a
        // stable order.
        TreeMap<ResourceLocation, String> payloads = new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        long routeCells = 0L, expectedCells = 0L, throatStations = 0L, connectorStations = 0L;
        long widthBands = 0L, landings = 0L, landingCells = 0L;
        ConnectorSearchWork connectorWork = new ConnectorSearchWork(edgeScope);

        RoadClosure roads = inputs.roadClosure();
        PadAccessBinding pad = roads.byPadId().get(placementTransform.padId());
        // Every selected pad must have an exact S6 access binding.
        require(pad != null, "Selected building pad has no exact S6 access binding");
        Map<String, CatalogPlacementTransform.WorldEntranceAnchor> transformed = new TreeMap<>();
        for (CatalogPlacementTransform.WorldEntranceAnchor anchor : placementTransform.entranceAnchors()) {
            // A put that returns a previous value means two anchors share an ID.
            require(transformed.put(anchor.anchorId(), anchor) == null,
                    "Placement transform contains a duplicate entrance ID");
        }
        // Caps entrance work at 256 before any per-entrance projection.
        require(profile.entrances().size() <= 256, "Authored entrance closure exceeds its work budget");
        // Equal sizes plus the per-ID lookups below mean each authored entrance has exactly one
        // transformed anchor.
        require(transformed.size() == profile.entrances().size(),
                "Catalog and placement-transform entrance closures differ");
        Map<String, AuthoredBuildingAccessValidator.AccessProof> authoredProofs =
                Objects.requireNonNull(authoredAccess.proofs.get(inputs.building().buildingId()),
                        "prepared building entrance proofs");
        AuthoredBuildingAccessValidator.ValidationWork priorValidationWork =
                Objects.requireNonNull(authoredAccess.validationWork.get(inputs.building().buildingId()),
                        "prepared building validation work");
        // Prepared proofs must cover the same number of entrances as the catalog profile.
        require(authoredProofs.size() == profile.entrances().size(),
                "Prepared entrance closure differs from catalog");
        for (AuthoredBuildingAccessValidator.AccessProof prepared : authoredProofs.values()) {
            mergePayloads(payloads, prepared.payloadSha256(), inputs.nativeVariant());
        }
        CityBuildingMetadataAdapter.Entrance primaryEntrance = profile.primaryEntrance();
        // The primary entrance must have its own proof even when it is not looked up again.
        Objects.requireNonNull(authoredProofs.get(primaryEntrance.anchorId()), "primary entrance proof");
        Optional<TraderAccess> trader = profile.traderMain()
                .map(anchor -> bindTraderAnchor(anchor, primaryEntrance, placementTransform));

        // Payloads are filled only from proofs, so a non-empty result also guarantees that
        // authoredProofs has an element for iterator().next() below.
        require(!payloads.isEmpty(), "Exact authored access did not read a native payload");
        require(payloads.size() <= 4096, "Exact authored access payload closure exceeds its budget");
        List<PayloadRead> payloadReads = payloads.entrySet().stream()
                .map(entry -> new PayloadRead(entry.getKey().toString(), entry.getValue()))
                .toList();
        AuthoredBuildingAccessValidator.NativePaddingClosure nativePadding = authoredProofs.values().iterator()
                .next().nativePaddingClosure();
        // All proofs must carry one identical padding closure, so it is projected only once.
        require(authoredProofs.values().stream().allMatch(prepared ->
                        prepared.nativePaddingClosure().equals(nativePadding)),
                "Entrance proofs differ on the exact native padding closure");
        ProjectedNativePaddingClosure paddingClosure = projectNativePadding(
                nativePadding,
                placementTransform.frame(),
                placementTransform.rootSha256(),
                inputs.nativeVariant().nativeVariantSha256(),
                inputs.nativeVariant().resourceListRootSha256(),
                inputs.worldPin().minimumY(), inputs.worldPin().maximumYExclusive(),
                payloadReads);
        // Sorting by anchor ID makes projection order, and so the shared connector search work,
        // deterministic.
        List<CityBuildingMetadataAdapter.Entrance> ordered = profile.entrances().stream()
                .sorted(Comparator.comparing(CityBuildingMetadataAdapter.Entrance::anchorId))
                .toList();
        for (CityBuildingMetadataAdapter.Entrance authored : ordered) {
            CityBuildingMetadataAdapter.RoadFrontage frontage = Objects.requireNonNull(
                    profile.roadFrontages().get(authored.roadFrontageId()), "entrance road frontage");
            CatalogPlacementTransform.WorldEntranceAnchor anchor = Objects.requireNonNull(
                    transformed.get(authored.anchorId()), "transformed entrance anchor " + authored.anchorId());
            AuthoredBuildingAccessValidator.AccessProof prepared = Objects.requireNonNull(
                    authoredProofs.get(authored.anchorId()), "raw entrance proof " + authored.anchorId());
            EntranceAccess access = projectEntrance(authored, frontage, anchor, prepared,
                    placementTransform.frame(), pad, network, connectorWork, inputs.pad(), paddingClosure,
                    placementTransform.authoredSourceConservativeBounds(),
                    inputs.worldPin().minimumY(), inputs.worldPin().maximumYExclusive());
            require(entrances.put(authored.anchorId(), access) == null, "Duplicate authored entrance proof ID");
            access.expectedCells().forEach(cell ->
                    requireWorldY(cell.worldPosition(), inputs.worldPin().minimumY(),
                            inputs.worldPin().maximumYExclusive(), "Authored entrance expected cell"));
            requireWorldY(access.firstUnprovenGeneratedHandoff(), inputs.worldPin().minimumY(),
                    inputs.worldPin().maximumYExclusive(), "Authored entrance generated handoff");
            // Each total is checked against its cap as it is added. The route cap is 2^20 cells
            // (1,048,576) and covers both route legs added together.
            routeCells = boundedAdd(routeCells, Math.addExact(
                    access.entranceToFrontage().size(), access.frontageToAuthoredEdge().size()), 1_048_576L,
                    "Authored route closure exceeds its retained-cell budget");
            // Expected cells allow three times the route cap: 3 × 1,048,576 = 3,145,728.
            expectedCells = boundedAdd(expectedCells, access.expectedCells().size(), 3L * 1_048_576L,
                    "Authored expected-cell closure exceeds its retained-cell budget");
            throatStations = boundedAdd(throatStations, access.entranceThroat().centerline().size(), 1_048_576L,
                    "Entrance-throat station closure exceeds its budget");
            connectorStations = boundedAdd(connectorStations,
                    access.publicNetworkConnector().centerline().size(), 1_048_576L,
                    "Generated connector station closure exceeds its budget");
            // Each connector station contributes three width bands, so this cap is 3 × 1,048,576.
            widthBands = boundedAdd(widthBands,
                    Math.multiplyExact(access.publicNetworkConnector().centerline().size(), 3), 3L * 1_048_576L,
                    "Generated connector width-band closure exceeds its budget");
            landings = boundedAdd(landings, access.publicNetworkConnector().landings().size(), 1_051_136L,
                    "Generated connector landing closure exceeds its budget");
            // Each landing contributes nine cells. 9 × 1,051,136 = 9,460,224, matching the landing
            // cap above.
            landingCells = boundedAdd(landingCells,
                    Math.multiplyExact(access.publicNetworkConnector().landings().size(), 9), 9_460_224L,
                    "Generated connector landing-cell closure exceeds its budget");
        }
        // Public-space connectors draw on the same connectorWork as entrances, so candidate counts
        // cover both.
        List<PublicSpaceAccess> publicSpaceAccesses = publicSpaceAccesses(
                pads, roads, network, connectorWork,
                inputs.worldPin().minimumY(),
                inputs.worldPin().maximumYExclusive());
        // At most 1,280 connectors in total, counting entrances and public-space accesses
        // together.
        require(Math.addExact(entrances.size(), publicSpaceAccesses.size()) <= 1_280,
                "Public connector count exceeds its hard budget");
        // These add to the same running totals as entrance connectors, so each cap limits the
        // combined count. Route cells, expected cells and throat stations come only from
        // entrances.
        for (PublicSpaceAccess access : publicSpaceAccesses) {
            connectorStations = boundedAdd(connectorStations, access.publicNetworkConnector().centerline().size(),
                    1_048_576L, "Generated connector station closure exceeds its budget");
            widthBands = boundedAdd(widthBands,
                    Math.multiplyExact(access.publicNetworkConnector().centerline().size(), 3), 3L * 1_048_576L,
                    "Generated connector width-band closure exceeds its budget");
            landings = boundedAdd(landings, access.publicNetworkConnector().landings().size(), 1_051_136L,
                    "Generated connector landing closure exceeds its budget");
            landingCells = boundedAdd(landingCells,
                    Math.multiplyExact(access.publicNetworkConnector().landings().size(), 9), 9_460_224L,
                    "Generated connector landing-cell closure exceeds its budget");
        }

        // Arguments are positional and must follow the WorkCounters field order. The last six
        // values come from the earlier preparation, not from this derivation.
        WorkCounters counters = new WorkCounters(entrances.size(), entrances.size(), routeCells, expectedCells,
                payloadReads.size(), r.blockCount(), r.stateCount(), r.characterCount(), 0, 1,
                roads.bindings().size(), publicSpaceAccesses.size(),
                Math.addExact(entrances.size(), publicSpaceAccesses.size()),
                throatStations, connectorStations, widthBands, landings, landingCells,
                connectorWork.candidateAttempts(), connectorWork.candidateCellVisits(), roads.nodeComparisons(),
                priorValidationWork.enumeratedCells(), priorValidationWork.indexedPayloadReads(),
                priorValidationWork.indexedPayloadBytes(), priorValidationWork.paddingScans(),
                priorValidationWork.paddingCacheHits(), priorValidationWork.paddingCacheWeightBytes());
        // Required runtime mod IDs are sorted so the receipt does not depend on catalog order.
        // Without an edge scope the scope root is empty and its preparation visits are recorded as
        // 0.
        return new Receipt(placementTransform.buildingId(), placementTransform.padId(),
                catalogDemand.rootSha256(), pads.rootSha256(), placementTransform.rootSha256(), network.rootSha256(),
                network.network().rootSha256(), network.corridorDomainRootSha256(), inputs.planningBasis().rootSha256(),
                inputs.worldPin().canonicalRootSha256(),
                catalogDemand.catalogGenerationReceipt().descriptor().revision(),
                inputs.building().catalogRootSha256(),
                catalogDemand.catalogGenerationReceipt().indexSha256(),
                inputs.building().catalogBuildingDefinitionSha256(),
                placementTransform.catalogProfileRootSha256(), inputs.building().rootSha256(),
                placementTransform.resolvedBuildingPadRootSha256(),
                authoredAccess.nativeAssetRootSha256,
                authoredAccess.nativeIndexSha256, inputs.nativeVariant().nativeVariantSha256(),
                inputs.nativeVariant().resourceClosureRootSha256(),
                inputs.nativeVariant().resourceListRootSha256(),
                inputs.nativeVariant().rightsAuthorizationId(),
                inputs.nativeVariant().requiredRuntimeModIds().stream().sorted().toList(),
                nativeResources(inputs.nativeVariant()), r.rootSha256(), placementTransform.lostCities(),
                List.copyOf(entrances.values()), trader, roads.bindings(), publicSpaceAccesses, paddingClosure,
                payloadReads, edgeScope == null ? Optional.empty() : Optional.of(edgeScope.rootSha256()),
                edgeScope == null ? 0L : edgeScope.preparationCellVisits(), counters);
    }

    /**
     * Resolves the native variant for the building from the catalog. The catalog and transform
     * must be non-null before their accessors are called.
     */
    private static BoundInputs bind(TerracedCatalogDemandReceipt catalogDemand,
                                    ExactTerracePadResolver.Receipt pads,
                                    CatalogPlacementTransform.Receipt placementTransform,
                                    ExactTerracedLocalRoadNetworkSolver.Receipt network,
                                    NativeAssetCatalog nativeCatalog) {
        Objects.requireNonNull(nativeCatalog, "bound native catalog");
        Objects.requireNonNull(placementTransform, "catalog placement-transform receipt");
        return bind(catalogDemand, pads, placementTransform, network, nativeCatalog.boundCatalogRootSha256(),
                nativeCatalog.assetRootSha256(), nativeCatalog.requireBoundVariant(placementTransform.buildingId()));
    }

/*
 * Cross-checks one building's chain of receipts (catalog demand, S5 pads, placement transform, S6
 * local roads, native variant) and fails on the first mismatch. Every stage must still be
 * provisional and must not authorize runtime work or materialization.
 */

    public enum DomainKind { S5_PAD, S2_S6_ACCESS_CORRIDOR }

    /**
     * One binding per S5 pad, in pad-ID order, with a lookup by pad ID. nodeComparisons is the
     * shared work counter used against the node-binding budget.
     */
    private record RoadClosure(List<PadAccessBinding> bindings, Map<String, PadAccessBinding> byPadId, long nodeComparisons) {
        private RoadClosure {
            bindings = List.copyOf(bindings);
            byPadId = Map.copyOf(byPadId);
            // Equal sizes mean no two bindings share a pad ID, because a repeated key would shrink
            // the map.
            require(bindings.size() == byPadId.size(), "Exact road closure contains duplicate pad bindings");
            // Each binding adds one to the counter, and network nodes add more, so the counter can
            // never fall below the binding count.
            require(nodeComparisons >= bindings.size(), "Exact road closure work counter is inconsistent");
        }
    }

    private static BoundInputs bind(
            TerracedCatalogDemandReceipt demandReceipt, ExactTerracePadResolver.Receipt padReceipt,
            CatalogPlacementTransform.Receipt transformReceipt,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            String nativeCatalogRoot, String nativeAssetRoot,
            NativeAssetCatalog.BoundVariantReceipt nativeVariantReceipt) {
        Objects.requireNonNull(demandReceipt, "catalog-demand receipt");
        Objects.requireNonNull(padReceipt, "exact pad-resolution receipt");
        Objects.requireNonNull(transformReceipt, "catalog placement-transform receipt");
        Objects.requireNonNull(roadReceipt, "exact local road-network receipt");
        Objects.requireNonNull(nativeVariantReceipt, "actual bound native variant");

        // Each receipt's stage and non-authorizing flags are checked before its roots are compared
        // with other receipts.
        require(demandReceipt.stage() == TerracedCatalogDemandReceipt.Stage.CATALOG_DEMAND_RECEIPT && !demandReceipt.runtimeEligible() && !demandReceipt.authorizesMaterialization(), "Catalog-demand receipt is not the expected non-authorizing stage");
        require("dtc-cities:exact-terrace-pad-resolution:v17-cheap-pad-first".equals(padReceipt.schema()) && 17 == padReceipt.revision() && padReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING && !padReceipt.runtimeEligible() && !padReceipt.authorizesMaterialization(), "Exact pad receipt is not the expected non-authorizing S5 stage");
        // A receipt's stored root must equal its recomputed canonical root before it is used as a
        // reference for the other receipts.
        requireRootEquals(padReceipt.rootSha256(), padReceipt.canonicalRootSha256(), "exact pad receipt");
        require("dtc-cities:catalog-placement-transform:v5".equals(transformReceipt.schema()) && 5 == transformReceipt.revision() && transformReceipt.stage() == CatalogPlacementTransform.Stage.CATALOG_PLACEMENT_TRANSFORM && transformReceipt.status() == ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING && !transformReceipt.runtimeEligible() && !transformReceipt.authorizesMaterialization(), "Placement transform is not the expected non-authorizing stage");
        requireRootEquals(transformReceipt.rootSha256(), transformReceipt.canonicalRootSha256(), "catalog placement transform");
        requireRootEquals(demandReceipt.rootSha256(), padReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/S5 receipt");
        requireRootEquals(demandReceipt.rootSha256(), transformReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/placement-transform receipt");
        requireRootEquals(padReceipt.rootSha256(), transformReceipt.exactPadResolutionReceiptRootSha256(), "S5/placement-transform receipt");

        TerracedCityPlanningBasis basis = demandReceipt.planningBasis();
        require(basis.stage() == TerracedCityPlanningBasis.Stage.PLANNING_BASIS && !basis.runtimeEligible() && !basis.authorizesMaterialization(), "Planning basis is not the expected non-authorizing stage");
        requireRootEquals(basis.rootSha256(), padReceipt.planningBasisRootSha256(), "planning basis/S5 receipt");
        requireRootEquals(basis.rootSha256(), transformReceipt.planningBasisRootSha256(), "planning basis/placement-transform receipt");

        TerracedWorldPinIdentity identity = basis.worldPinIdentity();
        require(!identity.runtimeEligible() && !identity.authorizesMaterialization(), "World pin unexpectedly authorizes runtime work");
        requireRootEquals(identity.canonicalRootSha256(), transformReceipt.worldPinIdentityRootSha256(), "world pin/placement-transform receipt");

        require("dtc-cities:exact-terraced-local-road-network:v47-primary-trader-port-grade-hint".equals(roadReceipt.schema()) && 47 == roadReceipt.revision() && roadReceipt.status() == ExactTerracedLocalRoadNetworkSolver.Status.PROVISIONAL_NON_AUTHORIZING && !roadReceipt.runtimeEligible() && !roadReceipt.authorizesMaterialization() && !roadReceipt.usesForcedLoads() && !roadReceipt.globalRoadNetwork(), "Exact road receipt is not the expected non-authorizing local S6 stage");
        requireRootEquals(roadReceipt.rootSha256(), roadReceipt.canonicalRootSha256(), "exact S6 local-road receipt");
        requireRootEquals(padReceipt.rootSha256(), roadReceipt.exactTerracePadResolutionRootSha256(), "S5/S6 exact pad receipt");
        requireRootEquals(padReceipt.coarseLayoutReceiptRootSha256(), roadReceipt.coarseLayoutReceiptRootSha256(), "S2/S6 coarse layout receipt");
        requireRootEquals(demandReceipt.rootSha256(), roadReceipt.catalogDemandReceiptRootSha256(), "catalog-demand/S6 receipt");
        requireRootEquals(basis.rootSha256(), roadReceipt.planningBasisRootSha256(), "planning basis/S6 receipt");
        requireRootEquals(roadReceipt.terraceTerrainSnapshotRootSha256(), roadReceipt.network().terrainRootSha256(), "S6 terrain/network root");
        // The road closure covers every pad, not only this building's. The pinned world height
        // bounds every access node.
        RoadClosure road = bindRoadClosure(padReceipt, roadReceipt, identity.minimumY(), identity.maximumYExclusive());

        List<ExactTerracePadResolver.ResolvedPad> matches = padReceipt.resolvedPads().stream().filter(candidate -> candidate.id().equals(transformReceipt.padId())).toList();
        // The transform must name exactly one pad, and that pad must be a building pad. The cast
        // below depends on this check.
        require(matches.size() == 1 && matches.getFirst() instanceof ExactTerracePadResolver.ResolvedBuildingPad, "Placement-transform pad is absent, duplicated or not a building pad");
        ExactTerracePadResolver.ResolvedBuildingPad pad = (ExactTerracePadResolver.ResolvedBuildingPad) matches.getFirst();
        TerracedCatalogDemandReceipt.CatalogBuildingEvidence building = demandReceipt.requireDemand(pad.ownerId()).catalogBuilding();
        require(building.buildingId().equals(transformReceipt.buildingId()) && building.buildingId().equals(pad.buildingId()) && building.multibuildingId().equals(pad.multibuildingId()), "Catalog demand, S5 pad and placement-transform building identities differ");
        requireRootEquals(building.rootSha256(), pad.catalogBuildingEvidenceRootSha256(), "catalog building/S5 pad");
        requireRootEquals(building.rootSha256(), transformReceipt.catalogBuildingEvidenceRootSha256(), "catalog building/placement-transform receipt");
        requireRootEquals(building.nativeAssetRootSha256(), identity.nativeAssets().rootSha256(), "catalog building/world native-asset pin");
        CatalogGenerationDescriptor generation = demandReceipt.catalogGenerationReceipt().descriptor();
        requireRootEquals(generation.rootSha256(), building.catalogRootSha256(), "catalog generation/building evidence");
        requireRootEquals(generation.rootSha256(), identity.worldCatalogPin().rootSha256(), "catalog generation/world catalog pin");
        requireRootEquals(generation.rootSha256(), nativeCatalogRoot, "catalog generation/native catalog");
        requireRootEquals(nativeAssetRoot, building.nativeAssetRootSha256(), "native catalog/building evidence");
        requireRootEquals(nativeAssetRoot, identity.nativeAssets().rootSha256(), "native catalog/world native-asset pin");
        requireVariantEquals(building.nativeVariant(), nativeVariantReceipt);
        // The native variant's footprint (dimX by dimZ) and tile layout must equal the catalog
        // building's width, depth and tiles.
        require(nativeVariantReceipt.entry().multibuildingId().equals(building.multibuildingId()) && nativeVariantReceipt.entry().dimX() == building.widthTiles() && nativeVariantReceipt.entry().dimZ() == building.depthTiles() && nativeVariantReceipt.entry().tileBuildings().equals(building.tileBuildings()), "Native variant differs from exact catalog building geometry");
        requireLostCitiesEquals(transformReceipt.lostCities(), identity.lostCities());
        return new BoundInputs(basis, identity, building, pad, nativeVariantReceipt, road);
    }

    // Binds every S5 pad to exactly one S6 access node, sidewalk port and routed link.
    private static RoadClosure bindRoadClosure(ExactTerracePadResolver.Receipt padReceipt, ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt, int worldMinimumY, int worldMaximumYExclusive) {
        // Hard budget of 1 to 1024 pads, so an empty pad set is rejected as well.
        require(padReceipt.resolvedPads().size() >= 1 && padReceipt.resolvedPads().size() <= 1024, "S5 pad-access closure exceeds its hard budget");
        // Equal counts here plus the key-set equality checks below make pads, access nodes and
        // sidewalk ports a one-to-one match by pad ID.
        require(roadReceipt.accessNodes().size() == padReceipt.resolvedPads().size(), "S5 pads and S6 access nodes do not form a 1:1 closure");
        require(roadReceipt.sidewalkPorts().size() == padReceipt.resolvedPads().size(), "S5 pads and S6 sidewalk ports do not form a 1:1 closure");
        // TreeMaps keep iteration in pad-ID order, so bindings and comparison counts are
        // deterministic.
        TreeMap<String, ExactTerracePadResolver.ResolvedPad> pads = new TreeMap<>();
        for (ExactTerracePadResolver.ResolvedPad pad : padReceipt.resolvedPads()) require(pads.put(pad.id(), pad) == null, "S5 pad-access closure repeats pad " + pad.id());
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.AccessNode> accessNodes = new TreeMap<>();
        // The map is keyed by pad ID, so access-node IDs need a separate set to catch two pads
        // sharing one node.
        HashSet<String> accessNodeIds = new HashSet<>();
        for (ExactTerracedLocalRoadNetworkSolver.AccessNode access : roadReceipt.accessNodes()) {
            require(accessNodes.put(access.padId(), access) == null, "S6 access closure repeats pad " + access.padId());
            require(accessNodeIds.add(access.id()), "S6 access closure repeats node " + access.id());
        }
        require(accessNodes.keySet().equals(pads.keySet()), "S5 pad IDs and S6 access-node pad IDs differ");
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> sidewalkPorts = new TreeMap<>();
        HashSet<String> sidewalkPortIds = new HashSet<>();
        for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port : roadReceipt.sidewalkPorts()) {
            require(port.rootSha256().equals(port.canonicalRootSha256()) && sidewalkPorts.put(port.padId(), port) == null, "S6 sidewalk-port closure repeats or corrupts pad " + port.padId());
            require(sidewalkPortIds.add(port.id()), "S6 sidewalk-port closure repeats port " + port.id());
        }
        require(sidewalkPorts.keySet().equals(pads.keySet()), "S5 pad IDs and S6 sidewalk-port pad IDs differ");
        TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> routedLinks = new TreeMap<>();
        // Links are keyed by link ID. Only links named by a sidewalk port are looked up.
        for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : roadReceipt.routedLinks()) require(routedLinks.put(link.id(), link) == null, "S6 routed-link closure repeats link " + link.id());
        TreeMap<String, TerraceCorridorNetwork.Node> exactNetworkNodes = new TreeMap<>();
        long nodeComparisons = 0L;
        for (TerraceCorridorNetwork.Node node : roadReceipt.network().nodes()) {
            require(exactNetworkNodes.put(node.id(), node) == null, "S6 exact network repeats node " + node.id());
            // Network nodes and pad bindings draw on one comparison budget capped at 1048576.
            nodeComparisons = boundedAdd(nodeComparisons, 1L, 1048576L, "S6 node-binding comparison budget exceeded");
        }
        ArrayList<PadAccessBinding> bindings = new ArrayList<>(pads.size());
        for (ExactTerracePadResolver.ResolvedPad pad : pads.values()) {
            ExactTerracedLocalRoadNetworkSolver.AccessNode access = Objects.requireNonNull(accessNodes.get(pad.id()), "exact S6 access for " + pad.id());
            ExactTerracedLocalRoadNetworkSolver.SidewalkPort sidewalkPort = Objects.requireNonNull(sidewalkPorts.get(pad.id()), "exact S6 sidewalk port for " + pad.id());
            require(access.ownerId().equals(pad.ownerId()) && access.padKind() == pad.kind(), "S5 pad identity differs from its exact S6 access node");
            // A building pad must match its access node on frontage side, trader flag, inside-city
            // flag and border distance. Any other pad is public space: not a trader, inside the
            // city, and 0 blocks from the border.
            if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) require(access.facing() == building.primaryRoadFrontageSide() && access.primaryTrader() == building.primaryTrader() && access.insideCity() == building.insideCity() && access.distanceFromCityBorderBlocks() == building.distanceFromCityBorderBlocks(), "S5 building road frontage differs from its exact S6 access node");
            else require(!access.primaryTrader() && access.insideCity() && access.distanceFromCityBorderBlocks() == 0, "S5 public-space access classification differs from S6");
            // Coordinates must be exact integers first. Only then is the double-to-long cast
            // lossless and Math.toIntExact unable to throw.
            requireIntegral(access.position().x(), "S6 access X");
            requireIntegral(access.position().surfaceY(), "S6 access Y");
            requireIntegral(access.position().z(), "S6 access Z");
            int accessSurfaceYInt = Math.toIntExact((long) access.position().surfaceY());
            // Half-open range: a surfaceY equal to maximumYExclusive is rejected.
            require(accessSurfaceYInt >= worldMinimumY && accessSurfaceYInt < worldMaximumYExclusive, "S6 access node escapes the pinned world height");
            TerraceCorridorNetwork.Node networkNode = exactNetworkNodes.get(access.id());
            // The access node must also exist in the exact network at the identical position.
            require(networkNode != null && networkNode.position().equals(access.position()), "S6 access node is absent from or differs from the exact network");
            require(roadReceipt.network().requiredTargets().contains(access.id()), "S6 access node is not a required network target");
            ExactTerracedLocalRoadNetworkSolver.RoutedLink accessLink = Objects.requireNonNull(
                    routedLinks.get(sidewalkPort.accessLinkId()), "exact S6 sidewalk routed link " + sidewalkPort.accessLinkId());
            // A port must name this pad and its access node, face the same way, carry the routed
            // link's roots, and have exactly 3 surface cells.
            require(sidewalkPort.padId().equals(pad.id())
                            && sidewalkPort.accessNodeId().equals(access.id())
                            && sidewalkPort.accessNodeRootSha256().matches("[0-9a-f]{64}")
                            && sidewalkPort.facing() == access.facing()
                            && sidewalkPort.routedLinkRootSha256().equals(accessLink.rootSha256())
                            && sidewalkPort.corridorDomainRootSha256().equals(accessLink.corridorDomainRootSha256())
                            && sidewalkPort.surfaceCells().size() == 3,
                    "S6 sidewalk port differs from its exact pad/access link");
            nodeComparisons = boundedAdd(nodeComparisons, 1L,
                    1048576L,
                    "S6 node-binding comparison budget exceeded");
            // Each binding carries the road receipt and network roots, which tie it to the S6
            // receipt it was checked against.
            bindings.add(new PadAccessBinding(pad, access, sidewalkPort, accessLink, networkNodeRoot(networkNode), roadReceipt.rootSha256(), roadReceipt.network().rootSha256()));
        }
        bindings.sort(Comparator.comparing(PadAccessBinding::padId));
        // The merge function throws on a duplicate pad ID instead of letting a later binding
        // silently replace an earlier one.
        return new RoadClosure(List.copyOf(bindings), Collections.unmodifiableMap(bindings.stream().collect(Collectors.toMap(PadAccessBinding::padId, Function.identity(), (ignored, duplicate) -> {
            throw new IllegalArgumentException("Duplicate exact pad-access binding");
        }, TreeMap::new))), nodeComparisons);
    }

    /**
     * The value must be finite, lie within int range and have no fractional part. For example,
     * 64.0 passes, while 64.5, NaN and 2147483648.0 fail.
     */
    private static void requireIntegral(double value, String description) {
        require(Double.isFinite(value) && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE && value == StrictMath.rint(value), description + " is not an exact integral block coordinate");
    }

    /**
     * Half-open world height check: minY is allowed, maxYExclusive is not.
     */
    private static void requireWorldY(CatalogPlacementTransform.WorldPosition position, int minY, int maxYExclusive, String description) {
        require(position.y() >= minY && position.y() < maxYExclusive, description + " escapes the pinned world height");
    }

    private static CatalogPlacementTransform.WorldPosition worldPosition(ExactTerracedLocalRoadNetworkSolver.SidewalkCell cell) {
        Objects.requireNonNull(cell, "S6 sidewalk cell");
        return new CatalogPlacementTransform.WorldPosition(cell.x(), cell.y(), cell.z());
    }

    /**
     * Intersects each logical corridor box (inclusive max) with each exact write bound (exclusive
     * max), turning the exclusive max into an inclusive one. For example, logical X 10..20 with
     * exact X 15..25 (exclusive) gives X 15..20.
     */
    private static List<HorizontalDomain> routedHorizontalDomains(ExactTerracedLocalRoadNetworkSolver.RoutedLink link) {
        TreeMap<String, HorizontalDomain> ordered = new TreeMap<>();
        for (CityReservations.Box logical : link.corridorDomain()) for (CoarseSurfaceSurveyor.Bounds exact : link.exactWriteDomain()) {
            int minimumX = Math.max(logical.minX(), exact.minX());
            int minimumZ = Math.max(logical.minZ(), exact.minZ());
            int maximumX = Math.min(logical.maxX(), Math.subtractExact(exact.maxXExclusive(), 1));
            int maximumZ = Math.min(logical.maxZ(), Math.subtractExact(exact.maxZExclusive(), 1));
            // The string key removes identical rectangles. TreeMap orders the keys as strings, so
            // "10:..." sorts before "9:...".
            if (minimumX <= maximumX && minimumZ <= maximumZ) ordered.putIfAbsent(minimumX + ":" + minimumZ + ":" + maximumX + ":" + maximumZ, new HorizontalDomain(minimumX, minimumZ, maximumX, maximumZ, DomainKind.S2_S6_ACCESS_CORRIDOR));
        }
        // A link whose corridor and write domain never overlap is rejected, so the result is never
        // empty.
        require(!ordered.isEmpty(), "S6 sidewalk access link has no exact routed domain");
        return List.copyOf(ordered.values());
    }

    /**
     * Double.toHexString writes each coordinate's exact value, so any difference in a double
     * changes the root. Note that 0.0 and -0.0 give different roots.
     */
    private static String networkNodeRoot(TerraceCorridorNetwork.Node node) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s6-network-node-binding:v1");
        field(digest, "id", node.id());
        field(digest, "x", Double.toHexString(node.position().x()));
        field(digest, "surface_y", Double.toHexString(node.position().surfaceY()));
        field(digest, "z", Double.toHexString(node.position().z()));
        return HexFormat.of().formatHex(digest.digest());
    }

    private static AuthoredBuildingAccessValidator.AccessProof prove(
            CityBuildingCandidate candidate, TerracedCatalogDemandReceipt.CatalogBuildingEvidence building,
            AuthoredBuildingAccessValidator.ValidationSession session,
            AuthoredBuildingAccessValidator.CellSemantics semantics) {
        AuthoredBuildingAccessValidator.BoundAssessment assessment = session.assess(candidate, semantics);
        // A PASS status without a proof is still rejected.
        if (assessment.status() != AuthoredBuildingAccessValidator.Status.PASS || assessment.proof().isEmpty()) throw new IllegalArgumentException("Exact authored access is " + assessment.status() + " for " + candidate.buildingId() + ": " + assessment.detail());
        AuthoredBuildingAccessValidator.AccessProof proof = assessment.proof().orElseThrow();
        // The proof must describe the same building, multibuilding, catalog root and native-asset
        // root as the catalog evidence.
        require(proof.buildingId().equals(building.buildingId()) && proof.multibuildingId().equals(building.multibuildingId()), "Authored proof building identity differs from catalog evidence");
        requireRootEquals(building.catalogRootSha256(), proof.catalogRootSha256(), "authored proof/catalog root");
        requireRootEquals(building.nativeAssetRootSha256(), proof.nativeAssetRootSha256(), "authored proof/native root");
        return proof;
    }

    private record EntranceGeometry(
            EntranceThroat entranceThroat,
            GeneratedConnector publicNetworkConnector
    ) {
        private EntranceGeometry {
            Objects.requireNonNull(entranceThroat, "entrance throat");
            Objects.requireNonNull(publicNetworkConnector, "public-network connector");
        }
    }

    private enum BuildingConnectorRouteKind {
        DIRECT,
        IN_PAD_APRON
    }

    private static EntranceAccess projectEntrance(
            CityBuildingMetadataAdapter.Entrance entrance,
            CityBuildingMetadataAdapter.RoadFrontage roadFrontage,
            CatalogPlacementTransform.WorldEntranceAnchor worldEntrance,
            AuthoredBuildingAccessValidator.AccessProof accessProof,
            CatalogPlacementTransform.CoordinateFrame frame,
            PadAccessBinding binding,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            ProjectedNativePaddingClosure padding,
            CatalogPlacementTransform.WorldBounds authoredBounds,
            int structureSeed,
            int contentSeed
    ) {
        require(worldEntrance.anchorId().equals(entrance.anchorId())
                        && worldEntrance.roadFrontageId().equals(roadFrontage.connectorId())
                        && worldEntrance.primary() == entrance.primary()
                        && worldEntrance.requiredFreeWidth() == entrance.requiredFreeWidth()
                        && worldEntrance.requiredFreeHeight() == entrance.requiredFreeHeight(),
                "Catalog entrance differs from its placement transform");
        AuthoredBuildingAccessValidator.AccessRoute route = accessProof.route();
        require(!route.entranceToFrontage().isEmpty() && !route.frontageToEdge().isEmpty(),
                "Authored access proof contains an empty route");
        require(point(entrance.position()).equals(route.entranceToFrontage().getFirst())
                        && point(roadFrontage.position()).equals(route.entranceToFrontage().getLast())
                        && point(roadFrontage.position()).equals(route.frontageToEdge().getFirst()),
                "Authored access proof endpoints differ from catalog metadata");
        List<ProjectedCell> interiorEntranceRoute =
                projectPath(route.entranceToFrontage(), route.expectedCells(), frame);
        List<ProjectedCell> edgeRoute =
                projectPath(route.frontageToEdge(), route.expectedCells(), frame);
        List<ProjectedCell> expectedCells = projectExpected(route.expectedCells(), frame);
        require(interiorEntranceRoute.getFirst().worldPosition().equals(worldEntrance.position())
                        && interiorEntranceRoute.getLast().worldPosition()
                        .equals(worldEntrance.frontage().position()),
                "Projected authored route endpoints differ from placement-transform anchors");
        SourcePosition interiorFrontageSource = edgeRoute.getLast().sourcePosition();
        CatalogPlacementTransform.WorldPosition interiorFrontageWorld =
                edgeRoute.getLast().worldPosition();
        CityBuildingMetadataAdapter.Direction interiorDirection = roadFrontage.side();
        CityBuildingMetadataAdapter.Direction exteriorDirection = worldEntrance.frontage().side();
        SourcePosition exteriorFrontageSource =
                offset(interiorFrontageSource, interiorDirection);
        CatalogPlacementTransform.WorldPosition exteriorWorld =
                offset(interiorFrontageWorld, exteriorDirection);
        CatalogPlacementTransform.WorldPosition authoredHandoff = new CatalogPlacementTransform.WorldPosition(
                exteriorWorld.x(),
                Math.subtractExact(exteriorWorld.y(), 1),
                exteriorWorld.z());
        var buildingEntranceLabel = "b7_cities:public_access/entrance/"
                + shortDigest(pad.id() + "\u0000" + entrance.anchorId());
        EntranceGeometry geometry = buildingEntranceGeometry(
                buildingEntranceLabel,
                pad,
                authoredHandoff,
                exteriorDirection,
                binding,
                roadReceipt,
                search,
                padding,
                authoredBounds,
                structureSeed,
                contentSeed);
        return new EntranceAccess(
                entrance.anchorId(),
                roadFrontage.connectorId(),
                entrance.primary(),
                entrance.requiredFreeWidth(),
                entrance.requiredFreeHeight(),
                1,
                2,
                interiorDirection,
                exteriorDirection,
                interiorEntranceRoute,
                edgeRoute,
                expectedCells,
                interiorFrontageSource,
                interiorFrontageWorld,
                exteriorFrontageSource,
                authoredHandoff,
                geometry.entranceThroat(),
                geometry.publicNetworkConnector());
    }

    private static TraderAccess bindTraderAnchor(
            CityBuildingMetadataAdapter.TraderAnchor trader,
            CityBuildingMetadataAdapter.Entrance primary,
            CatalogPlacementTransform.Receipt placed
    ) {
        CatalogPlacementTransform.WorldTraderAnchor transformed = placed.traderAnchor()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Catalog trader anchor is absent from placement transform"));
        require(transformed.anchorId().equals(trader.anchorId())
                        && placed.primaryEntrance().anchorId().equals(primary.anchorId())
                        && transformed.position().equals(
                        project(source(trader.position()), placed.frame())),
                "Projected trader/primary anchor identities differ from catalog metadata");
        return new TraderAccess(
                trader.anchorId(),
                trader.role().value(),
                primary.anchorId(),
                source(trader.position()),
                transformed.position(),
                false,
                false);
    }

    private static List<PublicSpaceAccess> publicSpaceAccesses(
            ExactTerracePadResolver.Receipt padReceipt,
            RoadClosure roadClosure,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            int structureSeed,
            int contentSeed
    ) {
        List<ExactTerracePadResolver.ResolvedPublicSpacePad> publicSpaces =
                padReceipt.resolvedPads().stream()
                        .filter(ExactTerracePadResolver.ResolvedPublicSpacePad.class::isInstance)
                        .map(ExactTerracePadResolver.ResolvedPublicSpacePad.class::cast)
                        .sorted(Comparator.comparing(ExactTerracePadResolver.ResolvedPublicSpacePad::id))
                        .toList();
        require(publicSpaces.size() <= 1024,
                "Public-space access closure exceeds its hard budget");
        var accesses = new ArrayList<PublicSpaceAccess>(publicSpaces.size());
        for (var space : publicSpaces) {
            PadAccessBinding binding = roadClosure.byPadId().get(space.id());
            require(binding != null
                            && binding.padKind() == ExactTerracePadResolver.PadKind.PUBLIC_SPACE
                            && binding.publicSpaceKind().equals(space.publicSpaceKind().name()),
                    "Public-space pad differs from its exact S6 access binding");
            GeneratedConnector connector = generatedPublicSpaceConnector(
                    "b7_cities:public_access/space/" + shortDigest(space.id()),
                    space,
                    binding.facing(),
                    binding,
                    roadReceipt,
                    search,
                    structureSeed,
                    contentSeed);
            accesses.add(new PublicSpaceAccess(space, binding, connector));
        }
        return List.copyOf(accesses);
    }

    private static EntranceGeometry buildingEntranceGeometry(
            String id,
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CityBuildingMetadataAdapter.Direction direction,
            PadAccessBinding binding,
            ExactTerracedLocalRoadNetworkSolver.Receipt roadReceipt,
            ConnectorSearchWork search,
            ProjectedNativePaddingClosure padding,
            CatalogPlacementTransform.WorldBounds authoredBounds,
            int structureSeed,
            int contentSeed
    ) {
        Objects.requireNonNull(padding, "projected native padding");
        Objects.requireNonNull(authoredBounds, "authored source bounds");
        require(binding.padId().equals(pad.id()) && binding.facing() == direction,
                "Building entrance differs from its exact pad/S6 direction binding");
        Set<CatalogPlacementTransform.WorldPosition> nativePadding =
        padding.writes().stream()
                .map(ProjectedNativePaddingWrite::worldPosition)
                .collect(Collectors.toUnmodifiableSet());
        var domains = connectorDomains(pad, binding);
        List<BuildingConnectorRoute> candidates = buildingEntranceRoutes(
                pad, authoredHandoff, binding.sidewalkPortCenter(), direction, search);
        ConnectorGeometryRejection accumulated = null;
        ConnectorGeometryRejection last = null;
        EnumMap rejectionReasons =
                new EnumMap<>(ConnectorRejectionReason.class);
        long rejected = 0;
        for (var candidate : candidates) {
            try {
                search.reserve(candidate.throatHorizontal().size(), candidate.publicHorizontal().size());
                CatalogPlacementTransform.WorldPosition authoredEnd = horizontalWorldPosition(
                        candidate.publicHorizontal().getFirst(), candidate.publicStartY());
                List<CatalogPlacementTransform.WorldPosition> throatCells = blockStepWorldCenters(
                        authoredHandoff,
                        horizontalWorldPosition(candidate.throatHorizontal().getLast(), candidate.publicStartY()),
                        candidate.throatHorizontal());
                List<CatalogPlacementTransform.WorldPosition> connectorCells = connectorWorldCenters(
                        authoredEnd,
                        binding.sidewalkPortCenter(),
                        candidate.publicHorizontal(),
                        candidate.connectorEntryDirection(),
                        direction);
                requireConnectorGeometry(
                        throatCells.stream().noneMatch(nativePadding::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Entrance throat intersects exact native padding");
                requireConnectorGeometry(
                        throatCells.stream().noneMatch(authoredBounds::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Entrance throat intersects authored source bounds");
                requireCellsInDomains(
                        throatCells,
                        domains,
                        "Entrance throat escapes its exact S5/S6 transition domains");
                requireVehicleDisjoint(throatCells, roadReceipt, "Entrance throat");
                EntranceThroat throat = new EntranceThroat(
                        id + "/throat",
                        pad.id(),
                        direction,
                        structureSeed,
                        contentSeed,
                        padding.rootSha256(),
                        binding.corridorDomainRootSha256(),
                        domains,
                        throatCells);
                GeneratedConnector publicNetworkConnector = generatedConnectorFromCenters(
                        id,
                        pad,
                        direction,
                        binding,
                        structureSeed,
                        contentSeed,
                        candidate.connectorEntryDirection(),
                        connectorCells);
                requireVehicleDisjoint(publicNetworkConnector, roadReceipt);
                requireThroatConnectorCompatible(throatCells, publicNetworkConnector);
                Set<CatalogPlacementTransform.WorldPosition> footprintCells =
                        connectorCells(publicNetworkConnector);
                requireConnectorGeometry(
                        footprintCells.stream().noneMatch(nativePadding::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Generated three-wide connector intersects exact native padding");
                requireConnectorGeometry(
                        footprintCells.stream().noneMatch(authoredBounds::contains),
                        ConnectorRejectionReason.NATIVE_SOURCE_OR_PADDING_OVERLAP,
                        "Generated three-wide connector intersects authored source bounds");
                search.requireGuardScope(publicNetworkConnector, throatCells);
                return new EntranceGeometry(throat, publicNetworkConnector);
            } catch (ConnectorGeometryRejection rejection) {
                mergeConnectorRejections(rejectionReasons, rejection);
                if (accumulated == null) {
                    accumulated = rejection;
                }
                last = rejection;
                rejected = Math.addExact(rejected, 1L);
            }
        }
        String evidence = last == null ? "no candidate was enumerated"
                : "rejected=" + rejected + ", first=" + accumulated.getMessage()
                + ", last=" + last.getMessage();
        require(last != null, "Building connector portfolio enumerated no candidate");
        throw exhaustedConnectorPortfolio(search,
                pad.id(),
                id,
                new ConnectorGeometryRejection(
                        rejectionReasons,
                "No bounded source/padding-disjoint three-wide entrance connector exists: id="
                + id + ", pad=" + pad.id() + ", authored_handoff=" + authoredHandoff
                + ", outward=" + direction + ", sidewalk_port=" + binding.sidewalkPortCenter()
                + ", authored_source_bounds=" + authoredBounds
                + ", native_padding_bounds=" + horizontalBounds(nativePadding) + ", " + evidence,
                        last));
    }

    private static String horizontalBounds(Set<CatalogPlacementTransform.WorldPosition> cells) {
        if (cells.isEmpty()) {
            return "EMPTY";
        }
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (CatalogPlacementTransform.WorldPosition cell : cells) {
            minX = Math.min(minX, cell.x());
            minZ = Math.min(minZ, cell.z());
            maxX = Math.max(maxX, cell.x());
            maxZ = Math.max(maxZ, cell.z());
        }
        return "[minX=" + minX + ", minZ=" + minZ + ", maxX=" + maxX + ", maxZ=" + maxZ + "]";
    }

    private static boolean sameHorizontalRoute(List<int[]> first, List<int[]> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int index = 0; index < first.size(); index++) {
            if (first.get(index)[0] != second.get(index)[0]
                    || first.get(index)[1] != second.get(index)[1]) {
                return false;
            }
        }
        return true;
    }

    static List<List<int[]>> buildingEntranceHorizontalCandidates(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CatalogPlacementTransform.WorldPosition sidewalkPort,
            CityBuildingMetadataAdapter.Direction direction
    ) {
        var candidates = new ArrayList<List<int[]>>();
        for (var route : buildingEntranceRoutes(pad, authoredHandoff, sidewalkPort, direction, null)) {
            List<int[]> horizontal = route.combinedHorizontal();
            if (candidates.stream()
                    .noneMatch(existing -> sameHorizontalRoute(existing, horizontal))) {
                candidates.add(horizontal);
            }
        }
        return List.copyOf(candidates);
    }

    private static List<BuildingConnectorRoute> buildingEntranceRoutes(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CatalogPlacementTransform.WorldPosition sidewalkPort,
            CityBuildingMetadataAdapter.Direction direction,
            ConnectorSearchWork search
    ) {
        var resolved = Objects.requireNonNull(pad, "building connector resolved pad");
        Objects.requireNonNull(authoredHandoff, "building connector authored handoff");
        Objects.requireNonNull(sidewalkPort, "building connector sidewalk end");
        Objects.requireNonNull(direction, "building connector outward direction");
        var attempts = new ArrayList<List<int[]>>();
        // Direct routes split each horizontal attempt into a throat and a public part;
        // in-pad apron routes are appended afterwards, each kind capped at 64 routes.
        List<int[]> primaryHorizontal =
                connectorHorizontalCenters(authoredHandoff, sidewalkPort, direction, true);
        attempts.add(primaryHorizontal);
        List<int[]> secondaryHorizontal =
                connectorHorizontalCenters(authoredHandoff, sidewalkPort, direction, false);
        if (!sameHorizontalRoute(primaryHorizontal, secondaryHorizontal)) {
            attempts.add(secondaryHorizontal);
        }
        appendInsetSidewalkApproaches(attempts, authoredHandoff, sidewalkPort, direction);
        var direct = new ArrayList<BuildingConnectorRoute>();
        int attemptedDirectRoutes = 0;
        attemptLoop:
        for (List<int[]> attempt : attempts) {
            for (int index = attempt.size() > 2 ? 1 : 0;
                 index < attempt.size() - 1;
                 index++) {
                int nextIndex = Math.addExact(index, 1);
                int routeY = closestReachableHeight(
                        authoredHandoff.y(),
                        sidewalkPort.y(),
                        index);
                CatalogPlacementTransform.WorldPosition buildingWorld =
                        horizontalWorldPosition(attempt.get(index), routeY);
                CatalogPlacementTransform.WorldPosition publicWorld =
                        horizontalWorldPosition(attempt.get(nextIndex), routeY);
                if (search != null) {
                    search.inspectHorizontal(Math.addExact(
                            (long) index + 1L,
                            (long) attempt.size() - nextIndex));
                }
                direct.add(new BuildingConnectorRoute(
                        attempt.subList(0, index + 1),
                        attempt.subList(nextIndex, attempt.size()),
                        routeY,
                        cardinalDirection(buildingWorld, publicWorld),
                        BuildingConnectorRouteKind.DIRECT));
                attemptedDirectRoutes = Math.addExact(attemptedDirectRoutes, 1);
                if (attemptedDirectRoutes >= 64) {
                    break attemptLoop;
                }
            }
        }

        var withApron = new ArrayList<>(direct);
        int attemptedRoutes = 0;
        var entryDirection = opposite(direction);
        var seenHorizontalRoutes = new LinkedHashSet<String>();
        for (var throatEnd : buildingApronConnectorStarts(resolved, authoredHandoff, direction)) {
            for (List<int[]> throat : cardinalLRouteCandidates(
                    authoredHandoff,
                    translate(throatEnd, direction, 1))) {
                for (List<int[]> horizontal :
                        connectorHorizontalCandidates(throatEnd, sidewalkPort, direction)) {
                    if (!hasLandingSafeConnectorGradeCapacity(
                            horizontal,
                            entryDirection,
                            throatEnd,
                            sidewalkPort,
                            direction,
                            search)) {
                        continue;
                    }
                    if (search != null) {
                        search.inspectHorizontal(Math.addExact(
                                (long) throat.size(),
                                (long) horizontal.size()));
                    }
                    var route = new BuildingConnectorRoute(
                            throat,
                            horizontal,
                            throatEnd.y(),
                            entryDirection,
                            BuildingConnectorRouteKind.IN_PAD_APRON);
                    require(route.combinedStationCount() <= 1_048_576L,
                            "Building apron connector exceeds its station budget");
                    if (seenHorizontalRoutes.add(route.horizontalKey())) {
                        withApron.add(route);
                        attemptedRoutes = Math.addExact(attemptedRoutes, 1);
                        if (attemptedRoutes >= 64) {
                            return List.copyOf(withApron);
                        }
                    }
                }
            }
        }
        return List.copyOf(withApron);
    }

    static List<CatalogPlacementTransform.WorldPosition> buildingApronConnectorStarts(
            ExactTerracePadResolver.ResolvedBuildingPad pad,
            CatalogPlacementTransform.WorldPosition authoredHandoff,
            CityBuildingMetadataAdapter.Direction direction
    ) {
        var resolved = Objects.requireNonNull(pad, "building apron resolved pad");
        Objects.requireNonNull(authoredHandoff, "building apron authored handoff");
        Objects.requireNonNull(direction, "building apron outward direction");
        int firstLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? Math.addExact(resolved.origin().x(), 1)
                : Math.addExact(resolved.origin().z(), 1);
        int lastLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? Math.addExact(resolved.origin().x(), resolved.width() - 2)
                : Math.addExact(resolved.origin().z(), resolved.depth() - 2);
        int desiredLateral = direction == CityBuildingMetadataAdapter.Direction.NORTH
                || direction == CityBuildingMetadataAdapter.Direction.SOUTH
                ? authoredHandoff.x() : authoredHandoff.z();
        var laterals = new ArrayList<Integer>(Math.max(
                0,
                Math.subtractExact(lastLateral, firstLateral) + 1));
        for (int lateral = firstLateral; lateral <= lastLateral; lateral++) {
            laterals.add(lateral);
        }
        laterals.sort(Comparator
                .comparingLong((Integer lateral) -> Math.abs((long) lateral - desiredLateral))
                .thenComparingInt(Integer::intValue));
        int fixed = switch (direction) {
            case NORTH -> Math.addExact(resolved.origin().z(), 1);
            case SOUTH -> Math.addExact(resolved.origin().z(), resolved.depth() - 2);
            case EAST -> Math.addExact(resolved.origin().x(), resolved.width() - 2);
            case WEST -> Math.addExact(resolved.origin().x(), 1);
        };
        var starts = new ArrayList<CatalogPlacementTransform.WorldPosition>(Math.min(
                64,
                laterals.size()));
        for (int lateral : laterals) {
            if (starts.size() >= 64) {
                break;
            }
            CatalogPlacementTransform.WorldPosition start = switch (direction) {
                case NORTH, SOUTH -> new CatalogPlacementTransform.WorldPosition(
                        lateral,
                        authoredHandoff.y(),
                        fixed);
                case EAST, WEST -> new CatalogPlacementTransform.WorldPosition(
                        fixed,
                        authoredHandoff.y(),
                        lateral);
            };
            starts.add(start);
        }
        return List.copyOf(starts);
    }

/*
 * Decides where a public-space connector may start on its pad and which horizontal centerlines can
 * carry the rise to the sidewalk. Every landing must stay on the connector side of the sidewalk
 * handoff plane.
 */

    /**
     * Returns both L-shaped routes from start to end. When start and end share x or z, the two
     * routes are equal and only one is returned.
     */
    private static List<List<int[]>> cardinalLRouteCandidates(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end) {
        List<int[]> horizontalFirst = cardinalLRoute(start, end, true);
        List<int[]> verticalFirst = cardinalLRoute(start, end, false);
        return sameHorizontalRoute(horizontalFirst, verticalFirst)
                ? List.of(horizontalFirst)
                : List.of(horizontalFirst, verticalFirst);
    }

    private static List<int[]> cardinalLRoute(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            boolean horizontalFirst) {
        // Exact arithmetic throws ArithmeticException on overflow instead of wrapping. The route
        // holds stations + 1 points with both ends included: start (0,0) to (3,-2) gives 5
        // stations and 6 points.
        int deltaX = Math.subtractExact(end.x(), start.x());
        int deltaZ = Math.subtractExact(end.z(), start.z());
        int stations = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
        // The sum is taken in long so the budget check itself cannot overflow. The check runs
        // before the list is sized.
        require(Math.addExact(stations, 1L) <= 1048576L,
                "Building throat route exceeds its station budget");
        ArrayList<int[]> route = new ArrayList<>(stations + 1);
        int x = start.x();
        int z = start.z();
        route.add(new int[]{x, z});
        if (horizontalFirst) {
            while (x != end.x()) {
                x = Math.addExact(x, Integer.signum(deltaX));
                route.add(new int[]{x, z});
            }
            while (z != end.z()) {
                z = Math.addExact(z, Integer.signum(deltaZ));
                route.add(new int[]{x, z});
            }
        } else {
            while (z != end.z()) {
                z = Math.addExact(z, Integer.signum(deltaZ));
                route.add(new int[]{x, z});
            }
            while (x != end.x()) {
                x = Math.addExact(x, Integer.signum(deltaX));
                route.add(new int[]{x, z});
            }
        }
        // The list is unmodifiable, but the int[] points inside it remain mutable arrays.
        return List.copyOf(route);
    }

    /**
     * Candidates come in priority order: the primary centerline, then the L-route midpoint variant
     * when it differs, then the inset sidewalk approaches. Callers use the first candidate that
     * passes.
     */
    private static List<List<int[]>> connectorHorizontalCandidates(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        List<int[]> primary = connectorHorizontalCenters(padEnd, sidewalkEnd, outward, false);
        List<int[]> lRouteMidpoint = connectorHorizontalCenters(padEnd, sidewalkEnd, outward, true);
        ArrayList<List<int[]>> alternatives = new ArrayList<>(5);
        alternatives.add(primary);
        if (!sameHorizontalRoute(primary, lRouteMidpoint)) {
            alternatives.add(lRouteMidpoint);
        }
        appendInsetSidewalkApproaches(alternatives, padEnd, sidewalkEnd, outward);
        return List.copyOf(alternatives);
    }

    static boolean hasLandingSafeConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return hasLandingSafeConnectorGradeCapacity(padEnd, sidewalkEnd, outward, null);
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        Objects.requireNonNull(padEnd, "connector-capacity start");
        Objects.requireNonNull(sidewalkEnd, "connector-capacity end");
        Objects.requireNonNull(outward, "connector-capacity outward direction");
        for (List<int[]> centers : connectorHorizontalCandidates(padEnd, sidewalkEnd, outward)) {
            validateHorizontalCenterline(centers);
            // The approach is the direction of the first centerline step, so centers must hold at
            // least two points for get(1).
            CityBuildingMetadataAdapter.Direction approach = cardinalDirection(
                    horizontalWorldPosition(centers.getFirst(), 0),
                    horizontalWorldPosition(centers.get(1), 0));
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, approach, padEnd, sidewalkEnd, outward, work)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Approach is fixed to the reverse of outward rather than the first segment's direction. The
     * origin therefore gets a square landing unless the first segment itself runs against outward.
     * This variant does no null checks and no work accounting.
     */
    static boolean hasBuildingApronConnectorGradeCapacity(
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        for (List<int[]> centers : connectorHorizontalCandidates(padEnd, sidewalkEnd, outward)) {
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, opposite(outward), padEnd, sidewalkEnd, outward)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return hasLandingSafeConnectorGradeCapacity(
                centers, approach, padEnd, sidewalkEnd, outward, null);
    }

    private static boolean hasLandingSafeConnectorGradeCapacity(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition padEnd,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        // Geometry is charged to work before any check, so rejected candidates still count.
        if (work != null) {
            work.inspectConnectorGeometry(centers.size());
        }
        if (!respectsSidewalkHandoffPlane(
                centers, approach, sidewalkEnd, outward)) {
            return false;
        }
        // Each permitted grade edge absorbs one block of rise. A pad at y 64 and a sidewalk at 61
        // give rise 3 and direction -1, so at least three edges must be landing-safe for descent.
        // Zero rise always passes.
        int requiredRise = Math.abs(Math.subtractExact(sidewalkEnd.y(), padEnd.y()));
        int direction = Integer.signum(Math.subtractExact(sidewalkEnd.y(), padEnd.y()));
        long permitted = landingSafeGradeEdges(centers, approach, outward, direction)
                .cardinality();
        return requiredRise <= permitted;
    }

    private static boolean respectsSidewalkHandoffPlane(
            List<int[]> centers,
            CityBuildingMetadataAdapter.Direction approach,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        validateHorizontalCenterline(centers);
        ArrayList<CatalogPlacementTransform.WorldPosition> nodes =
                new ArrayList<>(centers.size());
        for (int[] center : centers) {
            // All nodes are placed at sidewalk height, because only the horizontal side of the
            // plane is tested.
            nodes.add(horizontalWorldPosition(center, sidewalkEnd.y()));
        }
        int lastNode = nodes.size() - 1;
        ArrayList<List<CatalogPlacementTransform.WorldPosition>> nodeBands =
                new ArrayList<>(nodes.size());
        // Every node's band must lie on the connector side. The last node is checked with a
        // cross-section facing outward rather than a neighbour-based band.
        for (int index = 0; index <= lastNode; index++) {
            List<CatalogPlacementTransform.WorldPosition> band = index == lastNode
                    ? connectorCrossSection(nodes.get(index), outward)
                    : connectorBandCells(nodes.get(index), nodes, index);
            if (!onConnectorSideOfHandoffPlane(band, sidewalkEnd, outward)) {
                return false;
            }
            nodeBands.add(band);
        }

        CityBuildingMetadataAdapter.Direction inboundDirection = cardinalDirection(
                nodes.get(0), nodes.get(1));
        // The origin gets a directed landing only when the requested approach matches the
        // direction of the first segment. Otherwise a square landing around the first node is
        // checked.
        List<CatalogPlacementTransform.WorldPosition> origin = approach == inboundDirection
                ? directedLandingCells(nodeBands.getFirst(), inboundDirection, true)
                : squareLandingCells(nodes.getFirst());
        if (!onConnectorSideOfHandoffPlane(origin, sidewalkEnd, outward)) {
            return false;
        }
        // Each interior node where the route changes direction also needs its square landing on
        // the connector side. Straight-through nodes are covered by their band alone.
        for (int index = 1; index < lastNode; index++) {
            CityBuildingMetadataAdapter.Direction incoming = cardinalDirection(
                    nodes.get(index - 1), nodes.get(index));
            CityBuildingMetadataAdapter.Direction outgoing = cardinalDirection(
                    nodes.get(index), nodes.get(index + 1));
            if (incoming != outgoing) {
                List<CatalogPlacementTransform.WorldPosition> turn =
                        squareLandingCells(nodes.get(index));
                if (!onConnectorSideOfHandoffPlane(turn, sidewalkEnd, outward)) {
                    return false;
                }
            }
        }
        List<CatalogPlacementTransform.WorldPosition> publicLanding = directedLandingCells(
                nodeBands.getLast(), outward, false);
        return onConnectorSideOfHandoffPlane(publicLanding, sidewalkEnd, outward);
    }

    /**
     * Distance zero, on the plane itself, counts as the connector side. An empty cell list passes,
     * because allMatch is true for an empty stream.
     */
    private static boolean onConnectorSideOfHandoffPlane(
            List<CatalogPlacementTransform.WorldPosition> cells,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return cells.stream().allMatch(cell -> outwardDistance(
                cell, sidewalkEnd, outward) >= 0);
    }

    private static GeneratedConnector generatedPublicSpaceConnector(
            String structureId,
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            CityBuildingMetadataAdapter.Direction outward,
            PadAccessBinding access,
            ExactTerracedLocalRoadNetworkSolver.Receipt road,
            ConnectorSearchWork work,
            int structurePerimeterCells,
            int requestedPadAccessCells) {
        // The edge start is one block below the pad surface, and the bounds are half-open with max
        // = origin + size. engineeredPublicConnectorStart builds the same values and must stay in
        // step.
        CatalogPlacementTransform.WorldPosition edgeStart = new CatalogPlacementTransform.WorldPosition(
                pad.accessX(), Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
        TerracedCoarseLayoutSolver.BlockRect padBounds = new TerracedCoarseLayoutSolver.BlockRect(
                pad.origin().x(), pad.origin().z(),
                Math.addExact(pad.origin().x(), pad.width()),
                Math.addExact(pad.origin().z(), pad.depth()));
        List<CatalogPlacementTransform.WorldPosition> starts = engineeredPublicConnectorStarts(
                edgeStart, padBounds, access.sidewalkPortCenter(), outward, work);
        // Only ConnectorGeometryRejection becomes the exhausted-portfolio error. Other exceptions
        // pass through.
        try {
            return firstSuccessfulNearestCandidate(
                    starts,
                    start -> generatedConnector(
                            structureId, pad, start, outward, access, road, work,
                            structurePerimeterCells, requestedPadAccessCells),
                    "public connector pad=" + pad.id()
                            + ", outward=" + outward
                            + ", edge=" + edgeStart
                            + ", port=" + access.sidewalkPortCenter());
        } catch (ConnectorGeometryRejection exception) {
            throw exhaustedConnectorPortfolio(
                    work, pad.id(), structureId, exception);
        }
    }

    static CatalogPlacementTransform.WorldPosition engineeredPublicConnectorStart(
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        ExactTerracePadResolver.ResolvedPublicSpacePad source = Objects.requireNonNull(
                pad, "public connector resolved pad");
        return engineeredPublicConnectorStart(new CatalogPlacementTransform.WorldPosition(
                        source.accessX(), Math.subtractExact(source.surfaceY(), 1), source.accessZ()),
                new TerracedCoarseLayoutSolver.BlockRect(
                        source.origin().x(), source.origin().z(),
                        Math.addExact(source.origin().x(), source.width()),
                        Math.addExact(source.origin().z(), source.depth())),
                sidewalkEnd,
                outward);
    }

    static CatalogPlacementTransform.WorldPosition engineeredPublicConnectorStart(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return engineeredPublicConnectorStarts(exitingEdge, pad, sidewalkEnd, outward).getFirst();
    }

    static List<CatalogPlacementTransform.WorldPosition> engineeredPublicConnectorStarts(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward) {
        return engineeredPublicConnectorStarts(exitingEdge, pad, sidewalkEnd, outward, null);
    }

    private static List<CatalogPlacementTransform.WorldPosition> engineeredPublicConnectorStarts(
            CatalogPlacementTransform.WorldPosition exitingEdge,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        CatalogPlacementTransform.WorldPosition edge = Objects.requireNonNull(
                exitingEdge, "public connector edge start");
        TerracedCoarseLayoutSolver.BlockRect resolvedPad = Objects.requireNonNull(
                pad, "public connector pad bounds");
        Objects.requireNonNull(sidewalkEnd, "public connector sidewalk end");
        Objects.requireNonNull(outward, "public connector outward direction");
        // Preconditions: the edge lies inside the half-open pad bounds and equals the canonical
        // public access point in x and z. The sidewalk must lie at least one cell beyond it along
        // outward.
        require(edge.x() >= resolvedPad.minX()
                        && edge.x() < resolvedPad.maxXExclusive()
                        && edge.z() >= resolvedPad.minZ()
                        && edge.z() < resolvedPad.maxZExclusive(),
                "Public connector edge start escapes its exact pad bounds");
        SurfaceMesh.Point canonicalAccess = TerracedCoarseLayoutSolver.publicAccessPoint(
                resolvedPad, outward);
        require(edge.x() == canonicalAccess.x() && edge.z() == canonicalAccess.z(),
                "Public connector edge start differs from its canonical pad access");
        require(outwardDistance(edge, sidewalkEnd, outward)
                        >= 1,
                "Public connector sidewalk end is not beyond its resolved pad access");

        // List order is priority, because callers keep the first start that succeeds. The edge
        // comes first, then straight backsets, then lateral shifts, then proxies.
        ArrayList<CatalogPlacementTransform.WorldPosition> starts = new ArrayList<>();
        if (work != null) {
            work.addCellVisits(1L);
        }
        if (hasLandingSafeConnectorGradeCapacity(edge, sidewalkEnd, outward, work)) {
            starts.add(edge);
        }
        // This is the pad depth behind the edge along outward, measured to the pad's last row.
        // Example: outward NORTH, edge z 10 and maxZExclusive 20 give 19 - 10 = 9, so maxBackset
        // is 8 and the proxy sits 9 back.
        int softLedgeDepth = switch (outward) {
            case NORTH -> Math.subtractExact(Math.subtractExact(
                    pad.maxZExclusive(), 1), edge.z());
            case SOUTH -> Math.subtractExact(edge.z(), pad.minZ());
            case WEST -> Math.subtractExact(Math.subtractExact(
                    pad.maxXExclusive(), 1), edge.x());
            case EAST -> Math.subtractExact(edge.x(), pad.minX());
        };
        // Backsets stop one short of the depth and never exceed 64. Together with the edge, this
        // pass stays within the 65-start budget.
        int maxBackset = Math.min(64,
                Math.max(0, Math.subtractExact(softLedgeDepth, 1)));
        for (int backset = 1; backset <= maxBackset; backset++) {
            if (work != null) {
                work.addCellVisits(1L);
            }
            CatalogPlacementTransform.WorldPosition candidate =
                    translate(edge, outward, -backset);
            if (squareInsidePad(candidate, pad)
                    && hasLandingSafeConnectorGradeCapacity(
                            candidate, sidewalkEnd, outward, work)) {
                starts.add(candidate);
            }
        }
        // Sideways shifts of 1 and 2 cells are tried on both sides, -1 before +1, for every
        // backset. The loop stops once 65 starts are held, the most
        // firstSuccessfulNearestCandidate accepts.
        for (int lateral = 1; lateral < 3
                && starts.size() < 65; lateral++) {
            for (int backset = 1;
                    backset <= maxBackset
                            && starts.size() < 65;
                    backset++) {
                for (int sign : new int[]{-1, 1}) {
                    if (starts.size()
                            >= 65) {
                        break;
                    }
                    if (work != null) {
                        work.addCellVisits(1L);
                    }
                    CatalogPlacementTransform.WorldPosition base =
                            translate(edge, outward, -backset);
                    int lateralDelta = Math.multiplyExact(sign, lateral);
                    CatalogPlacementTransform.WorldPosition candidate =
                            outward == CityBuildingMetadataAdapter.Direction.NORTH
                                    || outward == CityBuildingMetadataAdapter.Direction.SOUTH
                                    ? new CatalogPlacementTransform.WorldPosition(
                                    Math.addExact(base.x(), lateralDelta),
                                    base.y(),
                                    base.z())
                                    : new CatalogPlacementTransform.WorldPosition(
                                    base.x(),
                                    base.y(),
                                    Math.addExact(base.z(), lateralDelta));
                    if (squareInsidePad(candidate, pad)
                            && hasLandingSafeConnectorGradeCapacity(
                                    candidate, sidewalkEnd, outward, work)) {
                        starts.add(candidate);
                    }
                }
            }
        }
        // The proxy lies softLedgeDepth cells back from the edge, on the last pad row the depth
        // reaches. There squareInsidePad has no margin to keep, so the proxy is admitted by
        // hasDirectedInPadPublicStart instead, which only needs the directed landing cells inside
        // the pad. It is tried only when that depth is 1 to 64.
        if (softLedgeDepth >= 1 && softLedgeDepth <= 64
                && starts.size() < 65) {
            CatalogPlacementTransform.WorldPosition proxy =
                    translate(edge, outward, -softLedgeDepth);
            for (int index = 0;
                    index < 5
                            && starts.size() < 65;
                    index++) {
                if (work != null) {
                    work.addCellVisits(1L);
                }
                // Offsets alternate around the proxy: 0, -1, +1, -2, +2.
                int magnitude = (index + 1) / 2;
                int offset = index == 0 ? 0 : (index % 2 == 1 ? -magnitude : magnitude);
                CatalogPlacementTransform.WorldPosition proxyStart =
                        outward == CityBuildingMetadataAdapter.Direction.NORTH
                                || outward == CityBuildingMetadataAdapter.Direction.SOUTH
                                ? new CatalogPlacementTransform.WorldPosition(
                                Math.addExact(proxy.x(), offset), proxy.y(), proxy.z())
                                : new CatalogPlacementTransform.WorldPosition(
                                proxy.x(), proxy.y(), Math.addExact(proxy.z(), offset));
                if (hasDirectedInPadPublicStart(proxyStart, pad, sidewalkEnd, outward, work)) {
                    starts.add(proxyStart);
                }
            }
        }
        // The list is never empty. If no start passed the capacity checks, the canonical edge is
        // still offered, so the full attempt runs on it and produces rejection diagnostics.
        // engineeredPublicConnectorStart relies on this for getFirst.
        if (starts.isEmpty()) {
            starts.add(edge);
        }
        return List.copyOf(starts);
    }

    /**
     * A proxy start qualifies when a single candidate route both has grade capacity and keeps its
     * directed origin landing inside the pad.
     */
    private static boolean hasDirectedInPadPublicStart(
            CatalogPlacementTransform.WorldPosition start,
            TerracedCoarseLayoutSolver.BlockRect pad,
            CatalogPlacementTransform.WorldPosition sidewalkEnd,
            CityBuildingMetadataAdapter.Direction outward,
            ConnectorSearchWork work) {
        for (List<int[]> centers : connectorHorizontalCandidates(start, sidewalkEnd, outward)) {
            CityBuildingMetadataAdapter.Direction open = cardinalDirection(
                    horizontalWorldPosition(centers.getFirst(), start.y()),
                    horizontalWorldPosition(centers.get(1), start.y()));
            if (hasLandingSafeConnectorGradeCapacity(
                    centers, open, start, sidewalkEnd, outward, work)
                    && directedPublicStartInsidePad(start, open, pad, work)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike squareInsidePad, this accepts cells on the pad's outermost rows. The check charges a
     * flat 9 cell visits.
     */
    private static boolean directedPublicStartInsidePad(
            CatalogPlacementTransform.WorldPosition start,
            CityBuildingMetadataAdapter.Direction direction,
            TerracedCoarseLayoutSolver.BlockRect pad,
            ConnectorSearchWork work) {
        if (work != null) {
            work.addCellVisits(9L);
        }
        return directedLandingCells(
                connectorCrossSection(start, direction),
                direction,
                true)
                .stream()
                .allMatch(cell -> cell.x() >= pad.minX()
                        && cell.x() < pad.maxXExclusive()
                        && cell.z() >= pad.minZ()
                        && cell.z() < pad.maxZExclusive());
    }

    /**
     * The strict comparisons keep a one-cell margin, so x-1, x+1, z-1 and z+1 all stay inside the
     * pad. With minX 10 and maxXExclusive 20, x must be 11 to 18.
     */
    private static boolean squareInsidePad(
            CatalogPlacementTransform.WorldPosition published,
            TerracedCoarseLayoutSolver.BlockRect pad) {
        int minX = pad.minX();
        int minZ = pad.minZ();
        int maxX = Math.subtractExact(pad.maxXExclusive(), 1);
        int maxZ = Math.subtractExact(pad.maxZExclusive(), 1);
        return published.x() > minX && published.x() < maxX
                && published.z() > minZ && published.z() < maxZ;
    }

    private static CityBuildingMetadataAdapter.Direction opposite(
            CityBuildingMetadataAdapter.Direction direction) {
        return switch (direction) {
            case NORTH -> CityBuildingMetadataAdapter.Direction.SOUTH;
            case SOUTH -> CityBuildingMetadataAdapter.Direction.NORTH;
            case EAST -> CityBuildingMetadataAdapter.Direction.WEST;
            case WEST -> CityBuildingMetadataAdapter.Direction.EAST;
        };
    }

    /**
     * Tries candidates in the given order and returns the first non-null result, and requires 1 to
     * 65 starts. A null result throws NullPointerException instead of moving on to the next start.
     */
    static <T> T firstSuccessfulNearestCandidate(
            List<CatalogPlacementTransform.WorldPosition> candidates,
            Function<CatalogPlacementTransform.WorldPosition, T> attempt,
            String failureContext) {
        List<CatalogPlacementTransform.WorldPosition> values = List.copyOf(Objects.requireNonNull(
                candidates, "nearest-first connector candidates"));
        Objects.requireNonNull(attempt, "fully validated connector attempt");
        require(!values.isEmpty()
                        && values.size() <= 65,
                "Nearest-first connector start portfolio is empty or unbounded");
        ConnectorGeometryRejection firstRejection = null;
        ConnectorGeometryRejection lastRejection = null;
        EnumMap<ConnectorRejectionReason, Long> aggregatedReasons = new EnumMap<>(ConnectorRejectionReason.class);
        List<String> aggregatedRoutes = new ArrayList<>();
        for (CatalogPlacementTransform.WorldPosition start : values) {
            try {
                return Objects.requireNonNull(
                        attempt.apply(start), "fully validated connector attempt result");
            } catch (ConnectorGeometryRejection exception) {
                // Reasons from every rejected start are merged. Route diagnostics are kept in
                // order up to 650 in total, beyond which require fails. The final error reports
                // the first and last messages and passes the last rejection on.
                mergeConnectorRejections(aggregatedReasons, exception);
                require(aggregatedRoutes.size() + exception.routeRejections.size()
                                <= 650,
                        "Public connector route diagnostics exceed the existing portfolio");
                aggregatedRoutes.addAll(exception.routeRejections);
                if (firstRejection == null) {
                    firstRejection = exception;
                }
                lastRejection = exception;
            }
        }
        throw new ConnectorGeometryRejection(aggregatedReasons,
                "No nearest-first fully valid connector candidate exists: " + failureContext
                        + ", starts=" + values.size()
                        + ", first=" + (firstRejection == null
                        ? "no start was enumerated"
                        : firstRejection.getMessage())
                        + ", last=" + (lastRejection == null
                        ? "no start was enumerated"
                        : lastRejection.getMessage()),
                lastRejection, aggregatedRoutes);
    }

    /**
     * work is used here without a null check, so this path needs a non-null ConnectorSearchWork.
     * Each horizontal candidate must also pass requireVehicleDisjoint against the road and the
     * guard-scope check.
     */
    private static GeneratedConnector generatedConnector(
            String structureId,
            ExactTerracePadResolver.ResolvedPad pad,
            CatalogPlacementTransform.WorldPosition edgeStart,
            CityBuildingMetadataAdapter.Direction outward,
            PadAccessBinding access,
            ExactTerracedLocalRoadNetworkSolver.Receipt road,
            ConnectorSearchWork work,
            int structurePerimeterCells,
            int requestedPadAccessCells) {
        return tryPublicConnectorRoutes(
                pad, edgeStart, access.sidewalkPortCenter(), outward, work,
                horizontalCandidate -> {
                    GeneratedConnector connector = generatedConnectorFromCenters(
                            structureId, pad, outward, access, structurePerimeterCells,
                            requestedPadAccessCells, null, horizontalCandidate);
                    requireVehicleDisjoint(connector, road);
                    work.requireGuardScope(connector, List.of());
                    return connector;
                });
    }

    public enum ConnectorLandingKind {
        START,
        TURN,
        END
    }

    /**
     * anchorStation indexes the centerline station the landing belongs to. Set.copyOf collapses
     * duplicate columns, so cells that fold onto fewer than nine distinct columns fail the 3x3
     * check.
     */
    private record LandingGradeFootprint(int anchorStation, Set<Long> columns) {
        private LandingGradeFootprint {
            require(anchorStation >= 0, "Connector grade landing station is negative");
            columns = Set.copyOf(Objects.requireNonNull(columns, "connector grade landing columns"));
            require(columns.size() == 9,
                    "Connector grade landing footprint is not exactly 3x3");
        }
    }

    private static <T> T tryPublicConnectorRoutes(
            ExactTerracePadResolver.ResolvedPad start,
            CatalogPlacementTransform.WorldPosition startDoor,
            CatalogPlacementTransform.WorldPosition endDoor,
            CityBuildingMetadataAdapter.Direction startOutward,
            ConnectorSearchWork work,
            Function<List<CatalogPlacementTransform.WorldPosition>, T> connector) {
        var candidates = connectorHorizontalCandidates(startDoor, endDoor, startOutward);
        // The max bounds are exclusive, and addExact throws rather than wrapping on very large
        // origins.
        var startPlacement = new TerracedCoarseLayoutSolver.BlockRect(
                start.origin().x(),
                start.origin().z(),
                Math.addExact(start.origin().x(), start.width()),
                Math.addExact(start.origin().z(), start.depth()));
        // A start is directed only when the door lies on the pad's boundary row or column on the
        // side opposite startOutward; otherwise the pad-containment check is skipped.
        boolean directedStart = switch (startOutward) {
            case NORTH -> startDoor.z() == startPlacement.maxZExclusive() - 1;
            case EAST -> startDoor.x() == startPlacement.minX();
            case SOUTH -> startDoor.z() == startPlacement.minZ();
            case WEST -> startDoor.x() == startPlacement.maxXExclusive() - 1;
        };
        ConnectorGeometryRejection firstRejection = null;
        ConnectorGeometryRejection lastRejection = null;
        var aggregateRejections = new EnumMap<ConnectorRejectionReason, Long>(
                ConnectorRejectionReason.class);
        var failureMessages = new ArrayList<String>();
        // First pass tries the proportional grade profile; the second retries with the early profile
        // only where it differs.
        for (int pass = 0; pass < 2; pass++) {
            boolean microscopicOnly = pass == 1;
            int candidateIndex = 0;
            for (var candidate : candidates) {
                candidateIndex++;
                var candidateStart = horizontalWorldPosition(
                        candidate.getFirst(),
                        startDoor.y());
                // Needs at least two centers, since get(1) throws for a single-station candidate.
                var candidateOutward = cardinalDirection(
                        candidateStart,
                        horizontalWorldPosition(candidate.get(1), startDoor.y()));
                // The second pass skips candidates whose early profile would give the same
                // heights, so only different geometry is retried.
                if (microscopicOnly
                        && !hasDifferentEarlyConnectorProfile(
                                startDoor,
                                endDoor,
                                candidate,
                                candidateOutward,
                                startOutward,
                                work)) {
                    continue;
                }
                try {
                    // Called for each attempted candidate, with its station count, before any
                    // geometry is validated.
                    work.reserve(0L, candidate.size());
                    if (directedStart) {
                        requireConnectorGeometry(
                                directedPublicStartInsidePad(
                                        startDoor,
                                        candidateOutward,
                                        startPlacement,
                                        work),
                                ConnectorRejectionReason.INTERVENTION_DOMAIN,
                                "Directed public boundary START9 escapes its actual "
                                        + "S5 pad: start="
                                        + startDoor
                                        + ", entry="
                                        + candidateOutward
                                        + ", pad="
                                        + start.id());
                    }
                    // The candidate's first-step direction is passed as the entry direction and
                    // the pad's outward direction as the exit direction. The first candidate that
                    // builds and passes the callback is returned, so later candidates and the
                    // second pass are not tried.
                    return Objects.requireNonNull(
                            connector.apply(connectorWorldCenters(
                                    startDoor,
                                    endDoor,
                                    candidate,
                                    candidateOutward,
                                    startOutward,
                                    microscopicOnly)),
                            "validated public connector geometry");
                } catch (ConnectorGeometryRejection rejection) {
                    // Reasons from every rejected candidate in both passes are merged. The first
                    // and last messages go into the final exception, with the last rejection as
                    // its cause.
                    mergeConnectorRejections(aggregateRejections, rejection);
                    failureMessages.add(boundedConnectorFailureMessage(
                            "public_route_rejected{start="
                                    + startDoor
                                    + ", route_index="
                                    + candidateIndex
                                    + ", profile="
                                    + (microscopicOnly
                                            ? "EARLY"
                                            : "PROPORTIONAL")
                                    + ", reasons="
                                    + rejection.reasons
                                    + ", message="
                                    + rejection.getMessage()
                                    + "}"));
                    if (firstRejection == null) {
                        firstRejection = rejection;
                    }
                    lastRejection = rejection;
                }
            }
        }
        // Also reached when there are no candidates, in which case first and last read "none".
        throw new ConnectorGeometryRejection(
                aggregateRejections,
                "No bounded three-wide public connector fits its exact S5/S6 domains: "
                        + "pad="
                        + start.id()
                        + ", outward="
                        + startOutward
                        + ", start="
                        + startDoor
                        + ", port="
                        + endDoor
                        + ", candidates="
                        + candidates.size()
                        + ", first="
                        + (firstRejection == null
                                ? "none"
                                : firstRejection.getMessage())
                        + ", last="
                        + (lastRejection == null
                                ? "none"
                                : lastRejection.getMessage()),
                lastRejection,
                failureMessages);
    }

    private static boolean hasDifferentEarlyConnectorProfile(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> centerline,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            ConnectorSearchWork work) {
        work.inspectConnectorGeometry(centerline.size());
        int rise = Math.subtractExact(end.y(), start.y());
        int height = Math.abs(rise);
        int gradeEdges = landingSafeGradeEdges(
                centerline,
                startOutward,
                endOutward,
                Integer.signum(rise))
                .cardinality();
        // Only when 0 < height < gradeEdges do the two profiles differ. At height == gradeEdges
        // every grade edge rises one block either way, and a taller rise is rejected by both.
        // Example: height 2 over 4 edges gives 0,1,1,2 rounded down and 1,1,2,2 rounded up.
        return height > 0 && height < gradeEdges;
    }

    private static void requireVehicleDisjoint(
            GeneratedConnector connector,
            ExactTerracedLocalRoadNetworkSolver.Receipt vehicleSurface) {
        // The connector must have been built against this same road receipt, checked by root hash
        // before any cell is compared.
        requireRootEquals(
                connector.exactRoadNetworkReceiptRootSha256(),
                vehicleSurface.rootSha256(),
                "connector vehicle-surface source");
        for (var band : connector.widthBands()) {
            for (var cell : band.surfaceCells()) {
                requireConnectorGeometry(
                        !vehicleSurface.overlapsVehicleSurface(
                                cell.x(),
                                cell.y(),
                                cell.z()),
                        ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                        "Generated connector band intersects an exact S6 vehicle surface: "
                                + cell);
            }
        }
        for (var landing : connector.landings()) {
            for (var cell : landing.surfaceCells()) {
                requireConnectorGeometry(
                        !vehicleSurface.overlapsVehicleSurface(
                                cell.x(),
                                cell.y(),
                                cell.z()),
                        ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                        "Generated connector landing intersects an exact S6 vehicle surface: "
                                + cell);
            }
        }
    }

    private static void requireVehicleDisjoint(
            List<CatalogPlacementTransform.WorldPosition> cells,
            ExactTerracedLocalRoadNetworkSolver.Receipt vehicleSurface,
            String subject) {
        for (var cell : cells) {
            requireConnectorGeometry(
                    !vehicleSurface.overlapsVehicleSurface(
                            cell.x(),
                            cell.y(),
                            cell.z()),
                    ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                    subject + " intersects an exact S6 vehicle surface: " + cell);
        }
    }

    private static void requireCellsInDomains(
            List<CatalogPlacementTransform.WorldPosition> cells,
            List<HorizontalDomain> domains,
            String message) {
        for (var cell : cells) {
            // A cell passes if any domain holds its x,z column, so an empty domain list rejects
            // every cell.
            requireConnectorGeometry(
                    domains.stream().anyMatch(
                            domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    message + ": " + cell);
        }
    }

    private static void requireThroatConnectorCompatible(
            List<CatalogPlacementTransform.WorldPosition> throatCells,
            GeneratedConnector connector) {
        // A connector with no START landing fails here with NoSuchElementException rather than a
        // geometry rejection.
        var startLanding = connector.landings().stream()
                .filter(landing -> landing.kind() == ConnectorLandingKind.START)
                .findFirst()
                .orElseThrow()
                .surfaceCells()
                .stream()
                .collect(Collectors.toUnmodifiableSet());
        // Each throat cell is compared only with connector cells in the same x,z column.
        var connectorByColumn = connectorCells(connector).stream()
                .collect(Collectors.groupingBy(
                        ExactAuthoredPublicAccessClosure::horizontalColumnKey));
        for (var throatCell : throatCells) {
            for (var connectorCell : connectorByColumn.getOrDefault(
                    horizontalColumnKey(throatCell),
                    List.of())) {
                int height = Math.abs(Math.subtractExact(
                        throatCell.y(),
                        connectorCell.y()));
                // Cells sharing a column need three blocks of clearance unless they are the same START landing cell.
                requireConnectorGeometry(
                        height >= 3
                                || height == 0
                                        && startLanding.contains(connectorCell),
                        ConnectorRejectionReason.THROAT_CONNECTOR_OVERLAP,
                        "Entrance throat intersects incompatible generated connector "
                                + "geometry: "
                                + throatCell
                                + " / "
                                + connectorCell);
            }
        }
    }

    private static List<int[]> connectorHorizontalCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward,
            boolean microscopicGrade) {
        // The early profile turns only after the full outward distance; the proportional one turns
        // at station 0.
        return connectorHorizontalCenters(
                start,
                end,
                startOutward,
                microscopicGrade
                        ? outwardDistance(start, end, startOutward)
                        : 0);
    }

    private static int outwardDistance(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward) {
        // The result is signed: negative when end lies behind start along the outward direction.
        return switch (startOutward) {
            case NORTH -> Math.subtractExact(start.z(), end.z());
            case EAST -> Math.subtractExact(end.x(), start.x());
            case SOUTH -> Math.subtractExact(end.z(), start.z());
            case WEST -> Math.subtractExact(start.x(), end.x());
        };
    }

    private static void appendInsetSidewalkApproaches(
            List<List<int[]>> orderedRoutes,
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction outward) {
        // Adds routes that turn 1, 2 and 3 steps short of the full outward distance, stopping once
        // the turn would fall at or behind the start. Example: a distance of 5 adds turns at 4, 3
        // and 2, a distance of 2 adds only 1, and a distance of 1 adds nothing.
        int rawDistance = outwardDistance(start, end, outward);
        for (int retreat = 1; retreat <= 3; retreat++) {
            int inset = Math.subtractExact(rawDistance, retreat);
            if (inset <= 0) {
                break;
            }
            var route = connectorHorizontalCenters(
                    start,
                    end,
                    outward,
                    inset);
            // A route with the same centerline as an existing one is not appended again.
            if (orderedRoutes.stream().noneMatch(
                    existing -> sameHorizontalRoute(existing, route))) {
                orderedRoutes.add(route);
            }
        }
    }

    private static List<int[]> connectorHorizontalCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction startOutward,
            int microscopicOutwardSteps) {
        Objects.requireNonNull(start, "connector start");
        Objects.requireNonNull(end, "connector end");
        Objects.requireNonNull(startOutward, "connector outward direction");
        int deltaX = Math.subtractExact(end.x(), start.x());
        int deltaZ = Math.subtractExact(end.z(), start.z());
        int outwardAlignment = switch (startOutward) {
            case NORTH -> Math.negateExact(deltaZ);
            case EAST -> deltaX;
            case SOUTH -> deltaZ;
            case WEST -> Math.negateExact(deltaX);
        };
        int lateral = switch (startOutward) {
            case NORTH, SOUTH -> Math.abs(deltaX);
            case EAST, WEST -> Math.abs(deltaZ);
        };
        int totalEdges = Math.addExact(
                outwardAlignment,
                lateral);
        // The end must lie at least one step ahead in the outward direction, so a purely lateral
        // or backward end is rejected.
        require(
                outwardAlignment >= 1 && totalEdges >= 1,
                "Generated public connector must reach a distinct outer S6 port");
        // A turn of 0 takes the lateral shift first; a turn of outwardAlignment takes it last,
        // after the full forward run.
        int turn = microscopicOutwardSteps;
        require(
                turn >= 0 && turn <= outwardAlignment,
                "Generated public connector turn escapes its forward run");
        // The station count totalEdges+1 is capped at 1048576, and the long addition keeps this
        // check from overflowing.
        require(
                Math.addExact(totalEdges, 1L)
                        <= 1048576L,
                "Generated connector route exceeds its station budget");
        // lateralSign is 0 when no lateral shift is needed, and the lateral loop then does not
        // run.
        int lateralSign = switch (startOutward) {
            case NORTH, SOUTH -> Integer.signum(deltaX);
            case EAST, WEST -> Integer.signum(deltaZ);
        };
        // Route: outward run up to the turn, the full lateral shift, then the rest of the outward run.
        var centers = new ArrayList<int[]>(totalEdges + 1);
        int x = start.x();
        int z = start.z();
        // Example: NORTH from (0,0) to (3,-5) with turn 2 gives
        // (0,0),(0,-1),(0,-2),(1,-2),(2,-2),(3,-2),(3,-3),(3,-4),(3,-5), which is 8 edges and 9
        // centers.
        centers.add(new int[] { x, z });
        for (int step = 0; step < turn; step++) {
            int[] next = outwardStep(x, z, startOutward);
            x = next[0];
            z = next[1];
            centers.add(next);
        }
        for (int step = 0; step < lateral; step++) {
            if (startOutward == CityBuildingMetadataAdapter.Direction.NORTH
                    || startOutward == CityBuildingMetadataAdapter.Direction.SOUTH) {
                x = Math.addExact(x, lateralSign);
            } else {
                z = Math.addExact(z, lateralSign);
            }
            centers.add(new int[] { x, z });
        }
        for (int step = turn; step < outwardAlignment; step++) {
            int[] next = outwardStep(x, z, startOutward);
            x = next[0];
            z = next[1];
            centers.add(next);
        }
        require(
                centers.size() == totalEdges + 1
                        && centers.getLast()[0] == end.x()
                        && centers.getLast()[1] == end.z(),
                "Generated connector failed to reach its exact S6 sidewalk center");
        return List.copyOf(centers);
    }

    private static int[] outwardStep(
            int x,
            int z,
            CityBuildingMetadataAdapter.Direction outward) {
        // NORTH decreases z and EAST increases x, matching the signs in outwardDistance.
        return switch (outward) {
            case NORTH -> new int[] { x, Math.subtractExact(z, 1) };
            case EAST -> new int[] { Math.addExact(x, 1), z };
            case SOUTH -> new int[] { x, Math.addExact(z, 1) };
            case WEST -> new int[] { Math.subtractExact(x, 1), z };
        };
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorWorldCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward) {
        // Uses the proportional, round-down height profile.
        return connectorWorldCenters(
                start,
                end,
                horizontalCenters,
                startOutward,
                endOutward,
                false);
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorWorldCenters(
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            boolean microscopicGrade) {
        Objects.requireNonNull(start, "connector vertical start");
        Objects.requireNonNull(end, "connector vertical end");
        Objects.requireNonNull(horizontalCenters, "connector horizontal centerline");
        Objects.requireNonNull(startOutward, "connector vertical entry direction");
        Objects.requireNonNull(endOutward, "connector vertical outward direction");
        int totalEdges = horizontalCenters.size() - 1;
        int rise = Math.subtractExact(end.y(), start.y());
        require(
                totalEdges >= 0
                        && !horizontalCenters.isEmpty()
                        && horizontalCenters.getFirst()[0] == start.x()
                        && horizontalCenters.getFirst()[1] == start.z()
                        && horizontalCenters.getLast()[0] == end.x()
                        && horizontalCenters.getLast()[1] == end.z(),
                "Generated public connector horizontal endpoints differ from its binding");
        // A single-station connector is valid only when start and end match, height included.
        if (totalEdges == 0) {
            requireConnectorGeometry(
                    start.equals(end),
                    ConnectorRejectionReason.LANDING_SAFE_GRADE,
                    "Zero-length public connector cannot realize a height transition");
            return List.of(start);
        }
        validateHorizontalCenterline(horizontalCenters);
        int riseSign = Integer.signum(rise);
        var activeEdges = landingSafeGradeEdges(
                horizontalCenters,
                startOutward,
                endOutward,
                riseSign);
        int availableEdges = activeEdges.cardinality();
        int height = Math.abs(rise);
        // Each grade edge may climb at most one block, so the rise cannot exceed the number of
        // landing-safe edges.
        requireConnectorGeometry(
                height <= availableEdges,
                ConnectorRejectionReason.LANDING_SAFE_GRADE,
                "Generated public connector lacks sufficient landing-safe grade run: "
                        + "rise="
                        + height
                        + ", available_grade_edges="
                        + availableEdges
                        + ", total_edges="
                        + totalEdges);
        var worldCenters = new ArrayList<CatalogPlacementTransform.WorldPosition>(
                horizontalCenters.size());
        int activePrefix = 0;
        int lastDelta = 0;
        // Heights rise only on grade edges; the early profile rounds each step up instead of down.
        for (int index = 0; index <= totalEdges; index++) {
            // Non-grade edges carry lastDelta forward unchanged, keeping landings and forced-flat
            // runs level.
            if (index > 0 && activeEdges.get(index)) {
                activePrefix = Math.addExact(activePrefix, 1);
                int scaledProgress = Math.multiplyExact(activePrefix, height);
                // After the k-th grade edge the delta is floor(k*h/n), or ceil(k*h/n) for the
                // early profile. With h <= n each step is at most one block, and k == n yields
                // exactly h. Example h=3, n=4: 0,1,2,3 down and 1,2,3,3 up.
                lastDelta = availableEdges == 0
                        ? 0
                        : Math.floorDiv(
                                microscopicGrade
                                        ? Math.addExact(
                                                scaledProgress,
                                                availableEdges - 1)
                                        : scaledProgress,
                                availableEdges);
            }
            worldCenters.add(new CatalogPlacementTransform.WorldPosition(
                    horizontalCenters.get(index)[0],
                    Math.addExact(start.y(), Math.multiplyExact(riseSign, lastDelta)),
                    horizontalCenters.get(index)[1]));
        }
        // Checks the rounding: the last active edge must land at exactly the port height.
        require(
                worldCenters.getLast().equals(end),
                "Generated connector height interpolation missed the exact S6 port");
        return List.copyOf(worldCenters);
    }

    // Marks the edges that may change height: those neither forced flat by overlapping landing
    // footprints nor touching a landing column on their lower side.
    private static BitSet landingSafeGradeEdges(
            List<int[]> horizontalCenters,
            CityBuildingMetadataAdapter.Direction startOutward,
            CityBuildingMetadataAdapter.Direction endOutward,
            int riseSign) {
        Objects.requireNonNull(
                horizontalCenters,
                "connector grade horizontal centerline");
        Objects.requireNonNull(startOutward, "connector grade entry direction");
        Objects.requireNonNull(endOutward, "connector grade outward direction");
        require(
                riseSign >= -1 && riseSign <= 1,
                "Connector grade sign is outside its block-step contract");
        validateHorizontalCenterline(horizontalCenters);
        int totalEdges = horizontalCenters.size() - 1;
        var activeEdges = new BitSet(Math.addExact(totalEdges, 1));
        // A zero-length or flat connector gets no grade edges, so the caller then accepts only
        // height 0.
        if (totalEdges <= 0 || riseSign == 0) {
            return activeEdges;
        }
        var horizontalEndpoints =
                new ArrayList<CatalogPlacementTransform.WorldPosition>(horizontalCenters.size());
        for (var center : horizontalCenters) {
            horizontalEndpoints.add(horizontalWorldPosition(center, 0));
        }
        var landingCells = new ArrayList<List<CatalogPlacementTransform.WorldPosition>>(
                horizontalEndpoints.size());
        for (int index = 0; index <= totalEdges; index++) {
            // The last station uses a cross-section oriented by endOutward; every other station
            // uses its band cells along the route.
            landingCells.add(index == totalEdges
                    ? connectorCrossSection(
                            horizontalEndpoints.get(index),
                            endOutward)
                    : connectorBandCells(
                            horizontalEndpoints.get(index),
                            horizontalEndpoints,
                            index));
        }
        // This is the direction of the first step. The start footprint is directed only when the
        // entry direction matches it; otherwise a square around station 0 is used.
        var startAnchoredDirection = cardinalDirection(
                horizontalEndpoints.get(0),
                horizontalEndpoints.get(1));
        var landingFootprints =
                new ArrayList<LandingGradeFootprint>();
        var landingColumns = new LinkedHashSet<Long>();
        addLandingGradeFootprint(
                landingFootprints,
                landingColumns,
                0,
                startOutward == startAnchoredDirection
                        ? directedLandingCells(
                                landingCells.getFirst(),
                                startAnchoredDirection,
                                true)
                        : squareLandingCells(
                                horizontalEndpoints.getFirst()));
        // A TURN footprint is added at each interior station where the step direction changes;
        // straight stations get none.
        for (int index = 1; index < totalEdges; index++) {
            if (cardinalDirection(
                    horizontalEndpoints.get(index - 1),
                    horizontalEndpoints.get(index))
                    != cardinalDirection(
                            horizontalEndpoints.get(index),
                            horizontalEndpoints.get(index + 1))) {
                addLandingGradeFootprint(
                        landingFootprints,
                        landingColumns,
                        index,
                        squareLandingCells(
                                horizontalEndpoints.get(index)));
            }
        }
        // The end footprint is always directed along endOutward and anchored at the last station.
        addLandingGradeFootprint(
                landingFootprints,
                landingColumns,
                totalEdges,
                directedLandingCells(
                        landingCells.getLast(),
                        endOutward,
                        false));
        var forcedBoundaries = new BitSet(Math.addExact(totalEdges, 1));
        var endpointColumns = new ArrayList<Set<Long>>(landingCells.size());
        for (int endpoint = 0; endpoint <= totalEdges; endpoint++) {
            var columns = landingCells.get(endpoint).stream()
                    .map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                    .collect(Collectors.toUnmodifiableSet());
            endpointColumns.add(columns);
            // A station whose cross-section overlaps a footprint must be level with that
            // footprint's anchor, so the edges between them are forced flat.
            for (var footprint : landingFootprints) {
                if (!Collections.disjoint(columns, footprint.columns())) {
                    forceFlatBetween(
                            forcedBoundaries,
                            endpoint,
                            footprint.anchorStation());
                }
            }
        }
        // Two overlapping footprints must share one height, so the edges between their anchors are
        // forced flat as well.
        for (int first = 0; first < landingFootprints.size(); first++) {
            for (int second = first + 1; second < landingFootprints.size(); second++) {
                var left = landingFootprints.get(first);
                var right = landingFootprints.get(second);
                if (!Collections.disjoint(left.columns(), right.columns())) {
                    forceFlatBetween(
                            forcedBoundaries,
                            left.anchorStation(),
                            right.anchorStation());
                }
            }
        }
        // Bit i stands for the edge from station i-1 to station i, so bit 0 is never set and the
        // cardinality counts the edges allowed to change height.
        for (int boundary = 1; boundary <= totalEdges; boundary++) {
            // The station tested is the higher end of the edge: the arriving station when rising,
            // the departing one when falling. If its cross-section shares a column with any
            // landing footprint, the edge stays flat.
            boolean intersectsLanding = endpointColumns
                    .get(riseSign > 0 ? boundary : boundary - 1)
                    .stream()
                    .anyMatch(landingColumns::contains);
            if (!forcedBoundaries.get(boundary) && !intersectsLanding) {
                activeEdges.set(boundary);
            }
        }
        return activeEdges;
    }

    public enum ConnectorMovement { START_LANDING, LEVEL, STAIR_UP, STAIR_DOWN }

    private record ConnectorShape(
            List<ConnectorStation> centerline,
            List<ConnectorBand> widthBands,
            List<ConnectorLanding> landings) {
        private ConnectorShape {
            // The copies make the shape immutable, and List.copyOf also rejects null elements.
            centerline = List.copyOf(centerline);
            widthBands = List.copyOf(widthBands);
            landings = List.copyOf(landings);
        }
    }

    private static void addLandingGradeFootprint(
            List<LandingGradeFootprint> footprints, Set<Long> gradeColumns, int anchorStation,
            List<CatalogPlacementTransform.WorldPosition> cells) {
        // Cells are reduced to x/z columns, so cells that differ only in y count once. Exactly
        // nine distinct columns are required.
        Set<Long> columns = cells.stream().map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                .collect(Collectors.toUnmodifiableSet());
        require(columns.size() == 9, "Connector grade landing is not one exact 3x3 footprint");
        footprints.add(new LandingGradeFootprint(anchorStation, columns));
        // The union of all landing columns is kept in addition to the per-landing footprints.
        gradeColumns.addAll(columns);
    }

    /** Marks every station after the lower index up to and including the higher one as flat. */
    private static void forceFlatBetween(BitSet flatStations, int first, int second) {
        // The order of the two indices does not matter.
        int low = Math.min(first, second);
        int high = Math.max(first, second);
        if (low < high) {
            // BitSet.set excludes its upper bound, so this marks low + 1 through high; low itself
            // is left unchanged. For example, first 5 and second 2 mark 3, 4 and 5, while equal
            // indices mark nothing.
            flatStations.set(low + 1, high + 1);
        }
    }

    private static CatalogPlacementTransform.WorldPosition horizontalWorldPosition(int[] xz, int y) {
        require(xz != null && xz.length == 2, "Connector horizontal station is not an exact x/z pair");
        return new CatalogPlacementTransform.WorldPosition(xz[0], y, xz[1]);
    }

    /** The center cell and its two side cells, perpendicular to the travel direction. */
    private static List<CatalogPlacementTransform.WorldPosition> connectorCrossSection(
            CatalogPlacementTransform.WorldPosition center, CityBuildingMetadataAdapter.Direction direction) {
        List<CatalogPlacementTransform.WorldPosition> cells = new ArrayList<>(3);
        for (int offset = -1; offset <= 1; offset++) {
            // Travel along north/south widens the band along x, and travel along east/west widens
            // it along z.
            cells.add(direction != CityBuildingMetadataAdapter.Direction.EAST
                    && direction != CityBuildingMetadataAdapter.Direction.WEST
                    ? new CatalogPlacementTransform.WorldPosition(Math.addExact(center.x(), offset), center.y(),
                            center.z())
                    : new CatalogPlacementTransform.WorldPosition(center.x(), center.y(),
                            Math.addExact(center.z(), offset)));
        }
        // The result is ordered by x, then z, then y, not by offset.
        return canonicalWorldPositions(cells);
    }

    private static List<CatalogPlacementTransform.WorldPosition> blockStepWorldCenters(
            CatalogPlacementTransform.WorldPosition start, CatalogPlacementTransform.WorldPosition end,
            List<int[]> horizontalCenters) {
        // The run counts steps between centers, so n centers give n - 1 steps.
        int run = horizontalCenters.size() - 1;
        int rise = Math.subtractExact(end.y(), start.y());
        require(run >= 0, "Entrance throat has a negative horizontal run");
        // Each station may climb at most one block, so the height change cannot exceed the number
        // of horizontal steps.
        requireConnectorGeometry(Math.abs(rise) <= run, ConnectorRejectionReason.LANDING_SAFE_GRADE,
                "Entrance throat cannot realize its height with block-valid steps");
        // Only x/z endpoints are checked here; y is produced by the interpolation and is checked
        // at 140.
        require(!horizontalCenters.isEmpty()
                        && horizontalCenters.getFirst()[0] == start.x() && horizontalCenters.getFirst()[1] == start.z()
                        && horizontalCenters.getLast()[0] == end.x() && horizontalCenters.getLast()[1] == end.z(),
                "Entrance throat horizontal endpoints differ from its binding");
        // A single-point throat has no steps, so its start and end must match in y as well as in
        // x/z.
        if (run == 0) {
            require(start.equals(end), "Zero-length entrance throat cannot realize a height transition");
            return List.of(start);
        }
        // This runs only after the zero-run case returns, because a single center has no segments
        // to check.
        validateHorizontalCenterline(horizontalCenters);
        int sign = Integer.signum(rise);
        int height = Math.abs(rise);
        List<CatalogPlacementTransform.WorldPosition> centers = new ArrayList<>(horizontalCenters.size());
        // Worked example with rise 2 over run 3: climbed is 0, 1, 2, 2 for steps 0 to 3. The last
        // step always equals height, because step * height / run is then exact.
        for (int step = 0; step <= run; step++) {
            // Ceiling of step * height / run, so every step climbs at most one block.
            int climbed = Math.floorDiv(Math.addExact(Math.multiplyExact(step, height), run - 1), run);
            centers.add(new CatalogPlacementTransform.WorldPosition(horizontalCenters.get(step)[0],
                    Math.addExact(start.y(), Math.multiplyExact(sign, climbed)), horizontalCenters.get(step)[1]));
        }
        require(centers.getLast().equals(end), "Entrance throat height interpolation missed its exact handoff");
        return List.copyOf(centers);
    }

    /** The height nearest to the target that stays within one block per step of the run. */
    private static int closestReachableHeight(int fromY, int targetY, int run) {
        require(run >= 0, "Entrance throat/public handoff has a negative grade run");
        // Clamps targetY into [fromY - run, fromY + run]. For example, fromY 10 with run 3 gives
        // 13 for a target of 15, and 7 for a target of 5.
        return Math.max(Math.subtractExact(fromY, run), Math.min(Math.addExact(fromY, run), targetY));
    }

    private static void validateHorizontalCenterline(List<int[]> horizontalCenters) {
        for (int i = 1; i < horizontalCenters.size(); i++) {
            require(Math.addExact(
                            Math.abs(Math.subtractExact(horizontalCenters.get(i)[0], horizontalCenters.get(i - 1)[0])),
                            Math.abs(Math.subtractExact(horizontalCenters.get(i)[1], horizontalCenters.get(i - 1)[1])))
                            == 1,
                    "Generated connector horizontal centerline is not block-cardinal");
        }
    }

    private static ConnectorShape connectorShapeFromCenters(
            List<CatalogPlacementTransform.WorldPosition> centers,
            CityBuildingMetadataAdapter.Direction startDirection,
            CityBuildingMetadataAdapter.Direction targetOutward,
            List<CatalogPlacementTransform.WorldPosition> targetCells) {
        List<ConnectorStation> stations = new ArrayList<>(centers.size());
        List<ConnectorBand> bands = new ArrayList<>(centers.size());
        for (int i = 0; i < centers.size(); i++) {
            CatalogPlacementTransform.WorldPosition center = centers.get(i);
            // Station 0 is always a START_LANDING, whatever its height.
            ConnectorMovement stationMovement = i == 0
                    ? ConnectorMovement.START_LANDING
                    : movement(centers.get(i - 1), center);
            stations.add(new ConnectorStation(i, center, stationMovement));
            // The final band reuses the port's own surface cells instead of a computed
            // cross-section, so the connector ends on exactly the cells the binding names.
            List<CatalogPlacementTransform.WorldPosition> bandCells = i == centers.size() - 1
                    ? targetCells
                    : connectorBandCells(center, centers, i);
            bands.add(new ConnectorBand(i, center, bandCells));
        }
        // The start direction falls back to the target outward direction for a single station, or
        // else to the first segment's direction. The facing at 203 uses the same rule.
        List<ConnectorLanding> landings = connectorLandings(stations, bands,
                startDirection != null ? startDirection
                        : stations.size() == 1 ? targetOutward
                        : cardinalDirection(stations.getFirst().worldPosition(), stations.get(1).worldPosition()),
                targetOutward, targetCells);
        return new ConnectorShape(stations, bands, landings);
    }

    private static GeneratedConnector generatedConnectorFromCenters(
            String id, ExactTerracePadResolver.ResolvedPad pad,
            CityBuildingMetadataAdapter.Direction outward, PadAccessBinding binding,
            int bottomSurfaceY, int targetSurfaceY,
            CityBuildingMetadataAdapter.Direction startDirection,
            List<CatalogPlacementTransform.WorldPosition> centers) {
        Objects.requireNonNull(pad, "connector pad");
        Objects.requireNonNull(outward, "connector outward direction");
        // The binding must refer to this same pad and outward direction.
        require(binding.padId().equals(pad.id()) && binding.facing() == outward,
                "Generated connector differs from its exact pad/S6 direction binding");
        // Rejects an empty centerline and caps its length before any geometry is derived.
        require(!centers.isEmpty() && centers.size() <= 1_048_576L,
                "Generated connector centerline is empty or unbounded");
        // The connector must finish at the binding's exact port center.
        require(centers.getLast().equals(binding.sidewalkPortCenter()),
                "Generated connector does not end at the exact S6 port");
        List<HorizontalDomain> domains = connectorDomains(pad, binding);
        ConnectorShape shape = connectorShapeFromCenters(centers, startDirection, outward,
                binding.sidewalkPortSurfaceCells());
        CityBuildingMetadataAdapter.Direction facing = startDirection != null ? startDirection
                : centers.size() == 1 ? outward : cardinalDirection(centers.getFirst(), centers.get(1));
        return new GeneratedConnector(id, pad.id(), binding.accessNodeId(), binding.accessNodeRootSha256(),
                binding.networkNodeRootSha256(), binding.sidewalkPortId(), binding.sidewalkPortRootSha256(),
                binding.accessLinkId(), binding.routedLinkRootSha256(), binding.corridorDomainRootSha256(),
                binding.sidewalkPortCenter(), binding.sidewalkPortSurfaceCells(),
                binding.exactRoadNetworkReceiptRootSha256(), binding.roadNetworkRootSha256(), facing, outward,
                bottomSurfaceY, targetSurfaceY, domains, shape.centerline(), shape.widthBands(), shape.landings());
    }

    private static List<HorizontalDomain> connectorDomains(
            ExactTerracePadResolver.ResolvedPad pad, PadAccessBinding binding) {
        return connectorDomains(pad, binding.accessLinkDomains());
    }

    /** The pad's own domain first, followed by the access corridor domains. */
    private static List<HorizontalDomain> connectorDomains(
            ExactTerracePadResolver.ResolvedPad pad, List<HorizontalDomain> accessDomains) {
        // Domain bounds are inclusive. For example, origin x 4 with width 5 gives maxX 8.
        HorizontalDomain padDomain = new HorizontalDomain(pad.origin().x(), pad.origin().z(),
                Math.addExact(pad.origin().x(), pad.width() - 1), Math.addExact(pad.origin().z(), pad.depth() - 1),
                DomainKind.S5_PAD);
        List<HorizontalDomain> domains = new ArrayList<>(Math.addExact(1, accessDomains.size()));
        // The pad domain must stay at index 0, because connectorMatchesBinding compares the
        // corridor domains from index 1 onward.
        domains.add(padDomain);
        domains.addAll(accessDomains);
        return List.copyOf(domains);
    }

    private static ConnectorMovement movement(
            CatalogPlacementTransform.WorldPosition previous, CatalogPlacementTransform.WorldPosition current) {
        int rise = Math.subtractExact(current.y(), previous.y());
        return rise == 0 ? ConnectorMovement.LEVEL
                : rise > 0 ? ConnectorMovement.STAIR_UP : ConnectorMovement.STAIR_DOWN;
    }

    private static List<CatalogPlacementTransform.WorldPosition> connectorBandCells(
            CatalogPlacementTransform.WorldPosition center,
            List<CatalogPlacementTransform.WorldPosition> centers, int index) {
        // The last index has no next station, so it looks back instead. The reversed direction
        // gives the same cross-section, since only the axis matters.
        return connectorCrossSection(center,
                cardinalDirection(center, centers.get(index + 1 < centers.size() ? index + 1 : index - 1)));
    }

    private static List<ConnectorLanding> connectorLandings(
            List<ConnectorStation> stations, List<ConnectorBand> bands,
            CityBuildingMetadataAdapter.Direction startDirection,
            CityBuildingMetadataAdapter.Direction targetOutward,
            List<CatalogPlacementTransform.WorldPosition> targetCells) {
        int last = stations.size() - 1;
        CityBuildingMetadataAdapter.Direction firstDirection = stations.size() == 1 ? targetOutward
                : cardinalDirection(stations.get(0).worldPosition(), stations.get(1).worldPosition());
        // A connector that must turn before its first step gets a 3x3 square landing, recorded as
        // both START and TURN with the same cells. Otherwise its start landing runs three rows
        // forward from the first band.
        boolean turnAtStart = startDirection != firstDirection;
        List<CatalogPlacementTransform.WorldPosition> startCells = turnAtStart
                ? squareLandingCells(stations.getFirst().worldPosition())
                : directedLandingCells(bands.getFirst().surfaceCells(), firstDirection, true);
        List<ConnectorLanding> landings = new ArrayList<>();
        landings.add(new ConnectorLanding(ConnectorLandingKind.START, 0, stations.getFirst().worldPosition(),
                startCells));
        if (turnAtStart) {
            landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, 0, stations.getFirst().worldPosition(),
                    startCells));
        }
        // Only interior stations are checked here, because both endpoints get their own landings.
        for (int i = 1; i < last; i++) {
            if (cardinalDirection(stations.get(i - 1).worldPosition(), stations.get(i).worldPosition())
                    != cardinalDirection(stations.get(i).worldPosition(), stations.get(i + 1).worldPosition())) {
                landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, i, stations.get(i).worldPosition(),
                        squareLandingCells(stations.get(i).worldPosition())));
            }
        }
        CityBuildingMetadataAdapter.Direction finalDirection = stations.size() == 1 ? targetOutward
                : cardinalDirection(stations.get(last - 1).worldPosition(), stations.get(last).worldPosition());
        // With forward false, the rows sit at distances -2, -1 and 0 along targetOutward, so they
        // lead up to the port. For example, outward EAST at x = 10 gives x = 8, 9 and 10.
        List<CatalogPlacementTransform.WorldPosition> endCells = directedLandingCells(targetCells, targetOutward,
                false);
        // A TURN landing is added only when the final segment does not already point outward. END
        // is always added.
        if (finalDirection != targetOutward) {
            landings.add(new ConnectorLanding(ConnectorLandingKind.TURN, last, stations.getLast().worldPosition(),
                    endCells));
        }
        landings.add(new ConnectorLanding(ConnectorLandingKind.END, last, stations.getLast().worldPosition(),
                endCells));
        return List.copyOf(landings);
    }

    /** Three rows of the given cells, ahead of them when forward, otherwise leading up to them. */
    private static List<CatalogPlacementTransform.WorldPosition> directedLandingCells(
            List<CatalogPlacementTransform.WorldPosition> cells,
            CityBuildingMetadataAdapter.Direction direction, boolean forward) {
        List<CatalogPlacementTransform.WorldPosition> landingCells = new ArrayList<>(9);
        for (int row = 0; row <= 2; row++) {
            int distance = forward ? row : row - 2;
            for (CatalogPlacementTransform.WorldPosition cell : cells) {
                landingCells.add(translate(cell, direction, distance));
            }
        }
        return canonicalWorldPositions(landingCells);
    }

    private static List<CatalogPlacementTransform.WorldPosition> squareLandingCells(
            CatalogPlacementTransform.WorldPosition center) {
        List<CatalogPlacementTransform.WorldPosition> cells = new ArrayList<>(9);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                cells.add(new CatalogPlacementTransform.WorldPosition(Math.addExact(center.x(), dx), center.y(),
                        Math.addExact(center.z(), dz)));
            }
        }
        return canonicalWorldPositions(cells);
    }

    private static CatalogPlacementTransform.WorldPosition translate(
            CatalogPlacementTransform.WorldPosition position,
            CityBuildingMetadataAdapter.Direction direction, int distance) {
        return switch (direction) {
            case NORTH -> new CatalogPlacementTransform.WorldPosition(position.x(), position.y(),
                    Math.subtractExact(position.z(), distance));
            case EAST -> new CatalogPlacementTransform.WorldPosition(Math.addExact(position.x(), distance),
                    position.y(), position.z());
            case SOUTH -> new CatalogPlacementTransform.WorldPosition(position.x(), position.y(),
                    Math.addExact(position.z(), distance));
            case WEST -> new CatalogPlacementTransform.WorldPosition(Math.subtractExact(position.x(), distance),
                    position.y(), position.z());
        };
    }

    private static CityBuildingMetadataAdapter.Direction cardinalDirection(
            CatalogPlacementTransform.WorldPosition from, CatalogPlacementTransform.WorldPosition to) {
        int dx = Math.subtractExact(to.x(), from.x());
        int dz = Math.subtractExact(to.z(), from.z());
        // Only single-block horizontal moves are accepted. A diagonal move, a zero move or a
        // longer jump throws, and y is ignored.
        require(Math.abs(dx) + Math.abs(dz) == 1, "Generated connector movement is not block-cardinal");
        // +x is EAST, -x is WEST, +z is SOUTH and -z is NORTH, matching translate.
        return dx > 0 ? CityBuildingMetadataAdapter.Direction.EAST
                : dx < 0 ? CityBuildingMetadataAdapter.Direction.WEST
                : dz > 0 ? CityBuildingMetadataAdapter.Direction.SOUTH
                : CityBuildingMetadataAdapter.Direction.NORTH;
    }

    private static List<CatalogPlacementTransform.WorldPosition> canonicalWorldPositions(
            List<CatalogPlacementTransform.WorldPosition> positions) {
        // Uses the same x, z, y order as SOURCE_POSITION_ORDER. Duplicates are kept, not removed.
        return positions.stream()
                .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                        .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                        .thenComparingInt(CatalogPlacementTransform.WorldPosition::y))
                .toList();
    }

    /** Packs x into the high and z into the low 32 bits. */
    private static long horizontalColumnKey(CatalogPlacementTransform.WorldPosition position) {
        // The mask stops a negative z from sign-extending into x's half, so every distinct x/z
        // pair gets a distinct key. For example, x = 1 and z = -1 give 0x00000001FFFFFFFF.
        return ((long) position.x() << 32) ^ (position.z() & 0xffffffffL);
    }

    private static Set<CatalogPlacementTransform.WorldPosition> connectorCells(GeneratedConnector connector) {
        // Band and landing cells often overlap; the set keeps each position once. The returned
        // copy has no defined iteration order.
        Set<CatalogPlacementTransform.WorldPosition> cells = new LinkedHashSet<>();
        connector.widthBands().forEach(band -> cells.addAll(band.surfaceCells()));
        connector.landings().forEach(landing -> cells.addAll(landing.surfaceCells()));
        return Set.copyOf(cells);
    }

    private static boolean connectorMatchesBinding(GeneratedConnector connector, PadAccessBinding binding) {
        // The pad domain at index 0 is not compared here; only the count and the corridor domains
        // are.
        if (connector.padId().equals(binding.padId())
                && connector.accessNodeId().equals(binding.accessNodeId())
                && connector.accessNodeRootSha256().equals(binding.accessNodeRootSha256())
                && connector.networkNodeRootSha256().equals(binding.networkNodeRootSha256())
                && connector.sidewalkPortId().equals(binding.sidewalkPortId())
                && connector.sidewalkPortRootSha256().equals(binding.sidewalkPortRootSha256())
                && connector.accessLinkId().equals(binding.accessLinkId())
                && connector.routedLinkRootSha256().equals(binding.routedLinkRootSha256())
                && connector.corridorDomainRootSha256().equals(binding.corridorDomainRootSha256())
                && connector.sidewalkPortCenter().equals(binding.sidewalkPortCenter())
                && connector.sidewalkPortSurfaceCells().equals(binding.sidewalkPortSurfaceCells())
                && connector.allowedDomains().size() == Math.addExact(1, binding.accessLinkDomains().size())) {
            // The connector's first domain is its pad; the rest must mirror the binding's corridor domains.
            for (int i = 0; i < binding.accessLinkDomains().size(); i++) {
                if (!sameDomain(connector.allowedDomains().get(i + 1), binding.accessLinkDomains().get(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static boolean sameDomain(HorizontalDomain first, HorizontalDomain second) {
        return first.minX() == second.minX() && first.minZ() == second.minZ()
                && first.maxX() == second.maxX() && first.maxZ() == second.maxZ()
                && first.kind() == second.kind();
    }

    /**
     * The comparison depends on order: the same domains in a different order do not match.
     */
    private static boolean sameDomains(List<HorizontalDomain> first, List<HorizontalDomain> second) {
        if (first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!sameDomain(first.get(i), second.get(i))) {
                return false;
            }
        }
        return true;
    }

    private static String shortDigest(String value) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "value", value);
        // Keeps the first 24 hex characters, which are 96 of the 256 digest bits.
        return HexFormat.of().formatHex(digest.digest()).substring(0, 24);
    }

    private static void mergeExpected(
            Map<CityBuildingCandidate.LocalPoint, AuthoredBuildingAccessValidator.ExpectedCell> expectedByPoint,
            AuthoredBuildingAccessValidator.ExpectedCell cell) {
        // The same point may appear more than once only with an identical expected cell. Any
        // disagreement throws.
        AuthoredBuildingAccessValidator.ExpectedCell existing = expectedByPoint.putIfAbsent(cell.localPosition(), cell);
        require(existing == null || existing.equals(cell), "Exact expected cells disagree at " + cell.localPosition());
    }

    private static List<ProjectedCell> projectPath(
            List<CityBuildingCandidate.LocalPoint> route,
            List<AuthoredBuildingAccessValidator.ExpectedCell> expectedCells,
            CatalogPlacementTransform.CoordinateFrame frame) {
        Map<CityBuildingCandidate.LocalPoint, AuthoredBuildingAccessValidator.ExpectedCell> expectedByPoint =
                new LinkedHashMap<>();
        for (AuthoredBuildingAccessValidator.ExpectedCell cell : expectedCells) {
            mergeExpected(expectedByPoint, cell);
        }
        // Route order and repeats are preserved. A route point with no expected cell throws with
        // that point in the message.
        return route.stream()
                .map(point -> projectCell(
                        Objects.requireNonNull(expectedByPoint.get(point), "route body cell " + point), frame))
                .toList();
    }

    private static List<ProjectedCell> projectExpected(
            List<AuthoredBuildingAccessValidator.ExpectedCell> expectedCells,
            CatalogPlacementTransform.CoordinateFrame frame) {
        // Sorting by source position makes the output order independent of the input order.
        return expectedCells.stream()
                .sorted(Comparator.comparing(cell -> source(cell.localPosition()), SOURCE_POSITION_ORDER))
                .map(cell -> projectCell(cell, frame))
                .toList();
    }

/*
 * Static helpers that project authored source-local cells into world coordinates, check catalog
 * and variant evidence against each other, and fold receipts and pads into SHA-256 hex roots.
 */

    private static ProjectedCell projectCell(AuthoredBuildingAccessValidator.ExpectedCell cell,
            CatalogPlacementTransform.CoordinateFrame frame) {
        SourcePosition source = source(cell.localPosition());
        return new ProjectedCell(source, project(source, frame), cell.blockState(), cell.openable());
    }

    private static ProjectedNativePaddingClosure projectNativePadding(
            AuthoredBuildingAccessValidator.NativePaddingClosure closure,
            CatalogPlacementTransform.CoordinateFrame frame, String resourceClosureRoot,
            String projectedWritesRoot, String paddingRoot, int buildYMin, int buildYMax,
            List<PayloadRead> payloadsRead) {
        Objects.requireNonNull(closure, "exact native padding closure");
        // Budgets are checked before any projection work: at most 65536 writes, and a
        // cells-inspected count from 0 to 8388608 inclusive.
        require(closure.writes().size() <= 65536
                && closure.cellsInspected() >= 0L
                && closure.cellsInspected() <= 8388608L,
                "Exact native padding closure exceeds its retained work budget");
        // Sorting by source position makes the list order independent of the closure's own write
        // order. Writes at equal positions keep their incoming order, because sorted is stable on
        // ordered streams.
        List<ProjectedNativePaddingWrite> writes = closure.writes().stream()
                .map(write -> projectNativePaddingWrite(write, frame))
                .sorted(Comparator.comparing(ProjectedNativePaddingWrite::sourcePosition))
                .toList();
        // Each projected world Y must lie inside the build range.
        writes.forEach(write -> requireWorldY(write.worldPosition(), buildYMin, buildYMax,
                "Projected native padding write"));
        // Entries are ordered by the string form of the resource ID, so the list comparison below
        // also compares order. The caller's payloadsRead must hold the same entries in this same
        // sorted order.
        List<PayloadRead> validatedPayloadReads = closure.payloadSha256().entrySet().stream()
                .sorted(Map.Entry.comparingByKey(Comparator.comparing(ResourceLocation::toString)))
                .map(entry -> new PayloadRead(entry.getKey().toString(), entry.getValue())).toList();
        require(validatedPayloadReads.equals(payloadsRead),
                "Native padding payload closure differs from the S7 payload closure");
        return new ProjectedNativePaddingClosure(resourceClosureRoot, projectedWritesRoot, paddingRoot,
                writes, closure.cellsInspected(), closure.validatedPayloadBytes(),
                validatedPayloadReads);
    }

    private static ProjectedNativePaddingWrite projectNativePaddingWrite(
            AuthoredBuildingAccessValidator.NativePaddingWrite write, CatalogPlacementTransform.CoordinateFrame frame) {
        SourcePosition source = source(write.localPosition());
        return new ProjectedNativePaddingWrite(source, project(source, frame), write.blockState());
    }

    /// Map one source-local cell to world coordinates through the projection frame.
    private static CatalogPlacementTransform.WorldPosition project(SourcePosition source,
            CatalogPlacementTransform.CoordinateFrame frame) {
        // The horizontal projection depends on the source envelope size and rotation, so both
        // frame fields must describe the same source as the position. addExact throws
        // ArithmeticException on int overflow instead of wrapping past the world edge.
        var horizontal = CatalogPlacementTransform.projectHorizontal(source.x(), source.z(),
                frame.sourceEnvelopeWidth(), frame.sourceEnvelopeDepth(), frame.rotation());
        return new CatalogPlacementTransform.WorldPosition(Math.addExact(frame.padOrigin().x(), horizontal.x()),
                CatalogPlacementTransform.projectVertical(source.y(), frame.absoluteSourceOffsetY()),
                Math.addExact(frame.padOrigin().z(), horizontal.z()));
    }

    /**
     * Convenience overload that takes the anchor, position and facing from the entrance.
     */
    private static CityBuildingCandidate.BuildingAccessMetadata accessMetadata(
            CityBuildingMetadataAdapter.Profile profile, CityBuildingMetadataAdapter.Entrance entrance,
            CityBuildingMetadataAdapter.RoadFrontage frontage) {
        return accessMetadata(profile, entrance.anchorId(), entrance.position(),
                entrance.facing(), frontage);
    }

    private static CityBuildingCandidate.BuildingAccessMetadata accessMetadata(
            CityBuildingMetadataAdapter.Profile profile, String anchorId,
            CityBuildingMetadataAdapter.LocalPosition position,
            CityBuildingMetadataAdapter.Direction facing,
            CityBuildingMetadataAdapter.RoadFrontage frontage) {
        // The footprint bounds come from the profile, not from the frontage. Allowed rotations
        // become an unmodifiable set, so any that map to the same direction collapse to one entry.
        return new CityBuildingCandidate.BuildingAccessMetadata(
                point(profile.nativeFootprint().sourceMinimum()),
                point(profile.nativeFootprint().sourceMaximum()), anchorId,
                point(position), plannerDirection(facing),
                frontage.connectorId(), point(frontage.position()),
                plannerDirection(frontage.side()), frontage.connectionCategory(),
                frontage.connectorWidth(), frontage.requiredRoadProfile().toString(),
                frontage.requiredLotWidth(), frontage.distanceToRoadEdge(),
                frontage.roadSurfaceY(), frontage.allowedRotations().stream()
                .map(ExactAuthoredPublicAccessClosure::plannerDirection).collect(Collectors.toUnmodifiableSet()));
    }

    private static CityBuildingCandidate withAccess(CityBuildingCandidate candidate,
            CityBuildingCandidate.BuildingAccessMetadata access) {
        // Every other field is copied unchanged and only the access metadata is replaced. A new
        // component in CityBuildingCandidate has to be added here too, or this constructor call
        // stops compiling.
        return new CityBuildingCandidate(candidate.buildingId(), candidate.multibuildingId(),
                candidate.category(), candidate.placementBand(), candidate.allowedLocationRoles(),
                candidate.capGroup(), candidate.capLimit(), candidate.widthChunks(),
                candidate.depthChunks(), candidate.tileBuildings(), candidate.traderMetadata(),
                Optional.of(access));
    }

    private static PrimaryTraderSite.Direction plannerDirection(CityBuildingMetadataAdapter.Direction value) {
        // The two Direction enums are matched by constant name. A name missing from
        // PrimaryTraderSite.Direction throws IllegalArgumentException.
        return PrimaryTraderSite.Direction.valueOf(value.name());
    }

    private static CityBuildingCandidate.LocalPoint point(CityBuildingMetadataAdapter.LocalPosition value) {
        return new CityBuildingCandidate.LocalPoint(value.x(), value.y(), value.z());
    }

    private static SourcePosition source(CityBuildingMetadataAdapter.LocalPosition value) {
        return new SourcePosition(value.x(), value.y(), value.z());
    }

    private static SourcePosition source(CityBuildingCandidate.LocalPoint value) {
        return new SourcePosition(value.x(), value.y(), value.z());
    }

    private static SourcePosition offset(SourcePosition source,
            CityBuildingMetadataAdapter.Direction direction) {
        // North is -Z, south is +Z, east is +X and west is -X. For example, (5, 64, 5) offset
        // NORTH gives (5, 64, 4). At Integer.MIN_VALUE or MAX_VALUE the exact arithmetic throws
        // instead of wrapping.
        return switch (direction) {
            case NORTH -> new SourcePosition(source.x(), source.y(), Math.subtractExact(source.z(), 1));
            case EAST -> new SourcePosition(Math.addExact(source.x(), 1), source.y(), source.z());
            case SOUTH -> new SourcePosition(source.x(), source.y(), Math.addExact(source.z(), 1));
            case WEST -> new SourcePosition(Math.subtractExact(source.x(), 1), source.y(), source.z());
        };
    }

    private static CatalogPlacementTransform.WorldPosition offset(
            CatalogPlacementTransform.WorldPosition world,
            CityBuildingMetadataAdapter.Direction direction) {
        return switch (direction) {
            case NORTH -> new CatalogPlacementTransform.WorldPosition(world.x(), world.y(),
                    Math.subtractExact(world.z(), 1));
            case EAST -> new CatalogPlacementTransform.WorldPosition(Math.addExact(world.x(), 1), world.y(), world.z());
            case SOUTH -> new CatalogPlacementTransform.WorldPosition(world.x(), world.y(),
                    Math.addExact(world.z(), 1));
            case WEST -> new CatalogPlacementTransform.WorldPosition(Math.subtractExact(world.x(), 1), world.y(), world.z());
        };
    }

    /**
     * Each added payload must be a resource declared by the variant and carry that resource's
     * digest. A repeated ID is accepted only when its digest matches the one already held. If a
     * later entry fails, target keeps the entries inserted before it.
     */
    private static void mergePayloads(Map<ResourceLocation, String> target,
            Map<ResourceLocation, String> addition,
            NativeAssetCatalog.BoundVariantReceipt variant) {
        Map<ResourceLocation, NativeAssetCatalog.ResourceReceipt> declared =
                new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        variant.resources().forEach(resource -> declared.put(resource.resourceId(), resource));
        for (Map.Entry<ResourceLocation, String> entry : addition.entrySet()) {
            NativeAssetCatalog.ResourceReceipt resource = declared.get(entry.getKey());
            require(resource != null && resource.sha256().equals(entry.getValue()),
                    "Read payload is outside or differs from the exact native variant: " + entry.getKey());
            String previous = target.putIfAbsent(entry.getKey(), entry.getValue());
            require(previous == null || previous.equals(entry.getValue()),
                    "Read payload digests disagree for " + entry.getKey());
            // Checked after each insert, so the 4097th distinct ID is the one that fails.
            require(target.size() <= 4096, "Exact authored access payload closure exceeds its budget");
        }
    }

    private static List<NativeResourceEvidence> nativeResources(
            NativeAssetCatalog.BoundVariantReceipt variant) {
        // Resource order follows the variant's own list, and that order is hashed into the receipt
        // root.
        require(variant.resources().size() <= 4096,
                "Native variant resource closure exceeds its receipt budget");
        return variant.resources().stream()
                .map(resource -> new NativeResourceEvidence(
                        resource.resourceId().toString(), resource.registryType(), resource.sha256()))
                .toList();
    }

    /**
     * Every root, the rights ID, the runtime mod IDs, the entry and the full resource list must
     * match. Any one difference rejects the variant.
     */
    private static void requireVariantEquals(NativeAssetCatalog.BoundVariantReceipt expected,
            NativeAssetCatalog.BoundVariantReceipt observed) {
        requireRootEquals(expected.catalogRootSha256(), observed.catalogRootSha256(), "catalog/native variant");
        requireRootEquals(expected.nativeAssetRootSha256(), observed.nativeAssetRootSha256(),
                "native asset/native variant");
        requireRootEquals(expected.nativeVariantSha256(), observed.nativeVariantSha256(), "native variant digest");
        requireRootEquals(expected.resourceClosureRootSha256(), observed.resourceClosureRootSha256(),
                "native resource closure");
        requireRootEquals(expected.resourceListRootSha256(), observed.resourceListRootSha256(),
                "native resource-list receipt");
        require(expected.rightsAuthorizationId().equals(observed.rightsAuthorizationId())
                && expected.requiredRuntimeModIds().equals(observed.requiredRuntimeModIds())
                && expected.entry().equals(observed.entry())
                && expected.resources().equals(observed.resources()),
                "Catalog evidence and bound native variant differ");
    }

    /**
     * Only the runtime and materialization roots are compared.
     */
    private static void requireLostCitiesEquals(CatalogPlacementTransform.LostCitiesEvidence placement,
            TerracedWorldPinIdentity.LostCitiesBinding identity) {
        require(placement.runtimeRootSha256().equals(identity.runtimeRootSha256())
                && placement.materializationRootSha256().equals(identity.materializationRootSha256()),
                "Placement transform and world pin Lost Cities evidence differ");
    }

    /**
     * Example: boundedAdd(10, 5, 20) returns 15, while boundedAdd(10, 15, 20) fails. A negative
     * right operand is rejected even when the sum is within the limit. Overflow throws
     * ArithmeticException from addExact before the require runs.
     */
    private static long boundedAdd(long left, long right, long limit, String message) {
        long result = Math.addExact(left, right);
        require(right >= 0L && result <= limit, message);
        return result;
    }

    /**
     * The root covers field names, values and their exact order. Renaming, reordering or inserting
     * a field changes every root this produces. Each list is preceded by its count, and the
     * optional trader by a presence flag, so element boundaries cannot shift between neighbouring
     * fields.
     */
    private static String receiptRoot(Receipt receipt) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", receipt.schema());
        field(digest, "revision", receipt.revision());
        field(digest, "stage", receipt.stage().name());
        field(digest, "status", receipt.status().name());
        field(digest, "runtime_eligible", receipt.runtimeEligible());
        field(digest, "authorizes_materialization", receipt.authorizesMaterialization());
        field(digest, "uses_world_reads", receipt.usesWorldReads());
        field(digest, "uses_chunk_loads", receipt.usesChunkLoads());
        field(digest, "uses_forced_loads", receipt.usesForcedLoads());
        field(digest, "building_id", receipt.buildingId());
        field(digest, "pad_id", receipt.padId());
        field(digest, "catalog_demand_receipt_root_sha256", receipt.catalogDemandReceiptRootSha256());
        field(digest, "exact_pad_resolution_receipt_root_sha256", receipt.exactPadResolutionReceiptRootSha256());
        field(digest, "catalog_placement_transform_root_sha256", receipt.catalogPlacementTransformRootSha256());
        field(digest, "exact_road_network_receipt_root_sha256", receipt.exactRoadNetworkReceiptRootSha256());
        // An absent scope root is hashed as the literal "not_preflighted".
        field(digest, "connector_edge_scope_root_sha256",
                receipt.connectorEdgeScopeRootSha256().orElse("not_preflighted"));
        field(digest, "connector_edge_scope_preparation_cell_visits",
                receipt.connectorEdgeScopePreparationCellVisits());
        field(digest, "road_network_root_sha256", receipt.roadNetworkRootSha256());
        field(digest, "road_corridor_domain_root_sha256", receipt.roadCorridorDomainRootSha256());
        field(digest, "planning_basis_root_sha256", receipt.planningBasisRootSha256());
        field(digest, "world_pin_identity_root_sha256", receipt.worldPinIdentityRootSha256());
        field(digest, "catalog_generation", receipt.catalogGeneration());
        field(digest, "catalog_root_sha256", receipt.catalogRootSha256());
        field(digest, "catalog_index_sha256", receipt.catalogIndexSha256());
        field(digest, "catalog_building_definition_sha256", receipt.catalogBuildingDefinitionSha256());
        field(digest, "catalog_profile_root_sha256", receipt.catalogProfileRootSha256());
        field(digest, "catalog_building_evidence_root_sha256", receipt.catalogBuildingEvidenceRootSha256());
        field(digest, "resolved_building_pad_root_sha256", receipt.resolvedBuildingPadRootSha256());
        field(digest, "native_asset_root_sha256", receipt.nativeAssetRootSha256());
        field(digest, "native_index_sha256", receipt.nativeIndexSha256());
        field(digest, "native_variant_sha256", receipt.nativeVariantSha256());
        field(digest, "native_resource_closure_root_sha256", receipt.nativeResourceClosureRootSha256());
        field(digest, "native_resource_list_root_sha256", receipt.nativeResourceListRootSha256());
        field(digest, "rights_authorization_id", receipt.rightsAuthorizationId());
        field(digest, "source_pack_id", receipt.sourcePackId());
        field(digest, "known_pack_namespace", receipt.knownPackNamespace());
        field(digest, "known_pack_id", receipt.knownPackId());
        field(digest, "active_registry_root_sha256", receipt.activeRegistryRootSha256());
        field(digest, "lost_cities_runtime_root_sha256", receipt.lostCities().runtimeRootSha256());
        field(digest, "lost_cities_materialization_root_sha256", receipt.lostCities().materializationRootSha256());
        field(digest, "required_runtime_mod_count", receipt.requiredRuntimeModIds().size());
        receipt.requiredRuntimeModIds().forEach(id -> field(digest, "required_runtime_mod_id", id));
        field(digest, "native_resource_count", receipt.nativeResources().size());
        receipt.nativeResources().forEach(resource -> resource.writeCanonical(digest));
        field(digest, "entrance_access_count", receipt.entrances().size());
        receipt.entrances().forEach(access -> access.writeCanonical(digest));
        field(digest, "trader_access_present", receipt.trader().isPresent());
        receipt.trader().ifPresent(trader -> trader.writeCanonical(digest));
        field(digest, "pad_access_binding_count",
                receipt.padAccessBindings().size());
        receipt.padAccessBindings().forEach(binding -> binding.writeCanonical(digest));
        field(digest, "public_space_access_count", receipt.publicSpaces().size());
        receipt.publicSpaces().forEach(access -> access.writeCanonical(digest));
        // The native padding is a single element, so no count is written before it.
        receipt.nativePadding().writeCanonical(digest);
        field(digest, "payload_read_count", receipt.payloadsRead().size());
        receipt.payloadsRead().forEach(payload -> payload.writeCanonical(digest));
        field(digest, "runtime_cell_audit_passed", receipt.runtimeCellAuditPassed());
        field(digest, "complete_public_access_passed", receipt.completePublicAccessPassed());
        // Gates are written in OpenGate declaration order, not in the set's iteration order. Equal
        // sets therefore always hash identically.
        Set<OpenGate> gates = receipt.openGates();
        field(digest, "open_gate_count", gates.size());
        for (OpenGate gate : OpenGate.values()) {
            if (gates.contains(gate)) field(digest, "open_gate", gate.name());
        }
        receipt.work().writeCanonical(digest);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * A null value throws NullPointerException, with the field name as its message.
     */
    private static void field(MessageDigest digest, String name, String value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, Objects.requireNonNull(value, name));
    }

    private static void field(MessageDigest digest, String name, int value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, long value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * A boolean is hashed as the int 1 or 0 under its name, so true hashes exactly like an int
     * field of 1 with the same name.
     */
    private static void field(MessageDigest digest, String name, boolean value) {
        field(digest, name, value ? 1 : 0);
    }

    /**
     * The schema and the shared pad fields come first, then the fields for the concrete subtype.
     * Any pad that is neither a building pad nor a public-space pad is rejected instead of being
     * hashed without its subtype fields.
     */
    private static String padRoot(ExactTerracePadResolver.ResolvedPad pad) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", "dtc-cities:s5-resolved-pad-binding:v1");
        field(digest, "id", pad.id());
        field(digest, "owner_id", pad.ownerId());
        field(digest, "kind", pad.kind().name());
        field(digest, "origin_x", pad.origin().x());
        field(digest, "origin_z", pad.origin().z());
        field(digest, "width", pad.width());
        field(digest, "depth", pad.depth());
        field(digest, "surface_y", pad.surfaceY());
        if (pad instanceof ExactTerracePadResolver.ResolvedBuildingPad building) {
            field(digest, "zone_pool_id", building.zonePoolId());
            field(digest, "building_id", building.buildingId());
            field(digest, "multibuilding_id", building.multibuildingId());
            field(digest, "catalog_building_evidence_root_sha256", building.catalogBuildingEvidenceRootSha256());
            field(digest, "rotation", building.rotation().name());
            field(digest, "width_tiles", building.widthTiles());
            field(digest, "depth_tiles", building.depthTiles());
            field(digest, "access_x", building.accessX());
            field(digest, "access_z", building.accessZ());
            field(digest, "access_facing", building.accessFacing().name());
            field(digest, "primary_road_frontage_id", building.primaryRoadFrontageId());
            field(digest, "primary_road_frontage_x", building.primaryRoadFrontageX());
            field(digest, "primary_road_frontage_z", building.primaryRoadFrontageZ());
            field(digest, "primary_road_frontage_side", building.primaryRoadFrontageSide().name());
            field(digest, "primary_trader", building.primaryTrader());
            field(digest, "inside_city", building.insideCity());
            field(digest, "distance_from_city_border_blocks", building.distanceFromCityBorderBlocks());
        } else if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad space) {
            field(digest, "public_space_kind", space.publicSpaceKind().name());
            field(digest, "access_x", space.accessX());
            field(digest, "access_z", space.accessZ());
        } else {
            throw new IllegalArgumentException("Unknown resolved-pad implementation");
        }
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * The constructor rejects a null ID or registry type and runs the payload digest through
     * requireRoot.
     */
    public record NativeResourceEvidence(String resourceId, String registryType, String sha256) {
        public NativeResourceEvidence {
            Objects.requireNonNull(resourceId, "native resource ID");
            Objects.requireNonNull(registryType, "native registry type");
            requireRoot(sha256, "native resource payload");
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "native_resource_id", resourceId);
            field(digest, "native_resource_registry_type", registryType);
            field(digest, "native_resource_sha256", sha256);
        }
    }

    /**
     * This is a distinct subtype so that budget overruns can be told apart, while handlers of
     * IllegalArgumentException still catch it.
     */
    private static final class ConnectorWorkBudgetExceeded extends IllegalArgumentException {
        private ConnectorWorkBudgetExceeded(String message) {
            super(message);
        }
    }

    private static String requireRoot(String root, String label) {
        // The root must be exactly 64 lowercase hex characters; uppercase is rejected.
        require(root != null && root.matches("[0-9a-f]{64}"), label + " is not a canonical SHA-256 root");
        return root;
    }

    private static void requireRootEquals(String expected, String actual, String label) {
        requireRoot(expected, label + " expected");
        requireRoot(actual, label + " actual");
        require(expected.equals(actual), label + " roots differ");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Copies a list of x/z stations, cloning each station array. */
    private static List<int[]> immutableHorizontal(List<int[]> stations, String label) {
        Objects.requireNonNull(stations, label);
        ArrayList<int[]> copy = new ArrayList<>(stations.size());
        for (int[] station : stations) {
            // Each station must be exactly {x, z}.
            require(station != null && station.length == 2, label + " contains a non-x/z station");
            copy.add(station.clone());
        }
        return List.copyOf(copy);
    }

    /**
     * Both limits are inclusive: up to 131,072 attempts and 33,554,432 cell visits. A negative
     * counter is also treated as exceeding the budget.
     */
    static void requireConnectorSearchBudget(long candidateAttempts, long candidateCellVisits) {
        if (candidateAttempts < 0 || candidateAttempts > 131_072L) {
            throw new ConnectorWorkBudgetExceeded(
                "Connector candidate-attempt work exceeds its hard budget"
            );
        }
        if (candidateCellVisits < 0
            || candidateCellVisits > 33_554_432L) {
            throw new ConnectorWorkBudgetExceeded(
                "Connector candidate cell-visit work exceeds its hard budget"
            );
        }
    }

    private static void requireConnectorShape(
        ConnectorShape shape, CatalogPlacementTransform.WorldPosition port,
        List<CatalogPlacementTransform.WorldPosition> sidewalkCells,
        CityBuildingMetadataAdapter.Direction entry, CityBuildingMetadataAdapter.Direction outward,
        int generationMinY, int maxExclusiveY, List<HorizontalDomain> landingDomains
    ) {
        List<ConnectorStation> path = shape.centerline();
        List<ConnectorBand> width = shape.widthBands();
        List<ConnectorLanding> landings = shape.landings();
        // The path has 1 to 1,048,576 stations, with exactly one width band per station.
        require(!path.isEmpty() && path.size() <= 1_048_576L
                && width.size() == path.size(),
            "Generated connector is empty, unbounded or lacks width bands");
        for (int index = 0; index < path.size(); index++) {
            ConnectorStation station = path.get(index);
            ConnectorBand band = width.get(index);
            // Station i and band i must both carry index i and share one center.
            require(station.index() == index && band.stationIndex == index
                    && station.worldPosition().equals(band.center),
                "Generated connector station/band indices differ");
            CatalogPlacementTransform.WorldPosition auto = station.worldPosition();
            // The station and the two blocks above it must fit the world. With maxExclusiveY 320,
            // y may be at most 317. An int overflow raises ArithmeticException rather than a
            // rejection.
            requireConnectorGeometry(auto.y() >= generationMinY
                    && Math.addExact(auto.y(), 2) < maxExclusiveY,
                ConnectorRejectionReason.WORLD_HEIGHT,
                "Generated connector body escapes the pinned world height");
            for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells) {
                // No band cell may have a negative outward distance from the port.
                requireConnectorGeometry(outwardDistance(cell, port, outward) >= 0,
                    ConnectorRejectionReason.HANDOFF_PLANE,
                    "Generated connector width band crosses its sidewalk handoff plane"
                        + ": station=" + band.stationIndex
                        + ", center=" + band.center
                        + ", cell=" + cell
                        + ", port=" + port
                        + ", outward=" + outward);
                // Each band cell must lie in at least one landing domain.
                requireConnectorGeometry(landingDomains.stream()
                        .anyMatch(domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    "Generated connector width band escapes its S5/S6 domains");
            }
            if (index != 0) {
                CatalogPlacementTransform.WorldPosition previous =
                    path.get(index - 1).worldPosition();
                // Each step moves exactly one block along x or z and at most one block in y. For
                // example, (0,64,0) to (1,65,0) is a stair up, while (0,64,0) to (1,64,1) fails.
                int planar = Math.addExact(
                    Math.abs(Math.subtractExact(auto.x(), previous.x())),
                    Math.abs(Math.subtractExact(auto.z(), previous.z())));
                int height = Math.subtractExact(auto.y(), previous.y());
                require(planar == 1 && Math.abs(height) <= 1,
                    "Generated connector is not block-cardinal and step-bounded");
                // The recorded movement must agree with the height change: 0 means level, +1 stair
                // up, -1 stair down.
                ConnectorMovement expected = height == 0 ? ConnectorMovement.LEVEL
                    : height > 0 ? ConnectorMovement.STAIR_UP : ConnectorMovement.STAIR_DOWN;
                require(station.movementFromPrevious() == expected,
                    "Generated connector movement differs from its exact coordinates");
            }
        }
        ConnectorStation start = path.getFirst();
        require(start.movementFromPrevious() == ConnectorMovement.START_LANDING,
            "Generated connector lacks a start landing");
        // The path must end on the port, and the last band must equal the sidewalk cells in the
        // same order, since List equality is order-sensitive.
        require(path.getLast().worldPosition().equals(port)
                && width.getLast().surfaceCells.equals(sidewalkCells),
            "Generated connector does not end on its exact S6 sidewalk port");
        // There are 2 to 1,051,136 landings, ordered by station index and then by kind in enum
        // order (START, TURN, END). No station may carry two landings of one kind.
        require(landings.size() >= 2 && landings.size() <= 1_051_136L
                && landings.equals(landings.stream()
                    .sorted(Comparator.comparingInt(ConnectorLanding::stationIndex)
                        .thenComparing(ConnectorLanding::kind))
                    .toList())
                && landings.stream().map(landing -> landing.stationIndex() + ":" + landing.kind().name())
                    .distinct().count() == landings.size(),
            "Generated connector lacks bounded start/end landings");
        for (ConnectorLanding landing : landings) {
            require(landing.stationIndex() < path.size()
                    && landing.anchor().equals(path.get(landing.stationIndex()).worldPosition())
                    && landing.anchor().y() >= generationMinY
                    && Math.addExact(landing.anchor().y(), 2) < maxExclusiveY,
                "Generated connector landing differs from its station/height");
            // A landing's stored root must match the root recomputed from its content.
            requireRootEquals(landing.rootSha256(), landing.canonicalRootSha256(), "generated connector landing");
            for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
                requireConnectorGeometry(outwardDistance(cell, port, outward) >= 0,
                    ConnectorRejectionReason.HANDOFF_PLANE,
                    "Generated connector landing crosses its sidewalk handoff plane"
                        + ": kind=" + landing.kind()
                        + ", station=" + landing.stationIndex()
                        + ", anchor=" + landing.anchor()
                        + ", cell=" + cell
                        + ", port=" + port
                        + ", outward=" + outward);
                requireConnectorGeometry(landingDomains.stream()
                        .anyMatch(domain -> domain.contains(cell.x(), cell.z())),
                    ConnectorRejectionReason.INTERVENTION_DOMAIN,
                    "Generated connector landing escapes its S5/S6 domains");
            }
        }
        List<ConnectorLanding> startLandings = landings.stream()
            .filter(landing -> landing.kind() == ConnectorLandingKind.START)
            .toList();
        List<ConnectorLanding> endLandings = landings.stream()
            .filter(landing -> landing.kind() == ConnectorLandingKind.END)
            .toList();
        // Exactly one START landing sits at station 0 and covers the first band. Exactly one END
        // landing sits at the last station and matches the directed landing cells of the sidewalk.
        require(startLandings.size() == 1 && startLandings.getFirst().stationIndex() == 0
                && startLandings.getFirst().surfaceCells().containsAll(width.getFirst().surfaceCells)
                && endLandings.size() == 1
                && endLandings.getFirst().stationIndex() == path.size() - 1
                && endLandings.getFirst().surfaceCells().equals(directedLandingCells(sidewalkCells, outward, false)),
            "Generated connector lacks exact 3x3 start/end landings");

        // The x/z projection of the path is what the landing-safe grade edges are computed from.
        ArrayList<int[]> horizontal = new ArrayList<>(path.size());
        path.forEach(connector -> horizontal.add(new int[] {
            connector.worldPosition().x(), connector.worldPosition().z()
        }));
        // The sign of end height minus start height fixes one grade direction for the whole path.
        // For example, start y 64 and end y 66 give +1, so any downward step is rejected. If start
        // and end share a height, the sign is 0 and every stair step fails, so the path must stay
        // level.
        int terminalGradeSign = Integer.signum(Math.subtractExact(
            path.getLast().worldPosition().y(), path.getFirst().worldPosition().y()));
        BitSet safeGradeEdges = landingSafeGradeEdges(horizontal, entry, outward, terminalGradeSign);
        LinkedHashMap<Long, Integer> landingColumns = new LinkedHashMap<>();
        LinkedHashSet<CatalogPlacementTransform.WorldPosition> landingCells = new LinkedHashSet<>();
        LinkedHashSet<Integer> landingStations = new LinkedHashSet<>();
        for (ConnectorLanding landing : landings) {
            landingStations.add(landing.stationIndex());
            for (CatalogPlacementTransform.WorldPosition cell : landing.surfaceCells()) {
                landingCells.add(cell);
                // Landing cells are keyed by x/z column, so overlapping landings must put the
                // surface at one height.
                Integer previous = landingColumns.putIfAbsent(horizontalColumnKey(cell), cell.y());
                require(previous == null || previous == cell.y(),
                    "Generated connector landings disagree on one physical surface column");
            }
        }
        for (ConnectorBand band : width) {
            for (CatalogPlacementTransform.WorldPosition cell : band.surfaceCells) {
                Integer landingY = landingColumns.get(horizontalColumnKey(cell));
                // A width band may pass over a landing column only at that landing's height.
                require(landingY == null || landingY.intValue() == cell.y(),
                    "Generated connector width band crosses a landing at another height");
            }
        }
        for (int index = 1; index < path.size(); index++) {
            int from = path.get(index - 1).worldPosition().y();
            int to = path.get(index).worldPosition().y();
            if (from == to) continue;
            // A stair edge is allowed only where bit `index` of the landing-safe grade set is on;
            // the bit stands for the edge into station `index`.
            require(Integer.signum(Math.subtractExact(to, from)) == terminalGradeSign
                    && safeGradeEdges.get(index),
                "Generated connector uses a noncanonical landing-safe grade edge at station " + index);
            // The band at the higher end of the step must stay clear of every landing.
            int upperStation = from < to ? index : index - 1;
            // The upper station may not host a landing, and its band may not share any cell with
            // one.
            require(!landingStations.contains(upperStation)
                    && width.get(upperStation).surfaceCells.stream().noneMatch(landingCells::contains),
                "Generated connector stair upper cells overlap a 3x3 landing");
            // This is stricter than the cell test: the upper band may not even share an x/z column
            // with a landing at any height.
            require(width.get(upperStation).surfaceCells.stream()
                    .map(ExactAuthoredPublicAccessClosure::horizontalColumnKey)
                    .noneMatch(landingColumns::containsKey),
                "Generated connector upper stair band touches a landing surface");
        }
        CityBuildingMetadataAdapter.Direction startHeading = path.size() == 1
            ? outward
            : cardinalDirection(path.getFirst().worldPosition(), path.get(1).worldPosition());
        // Station 0 carries a turn landing exactly when the entry direction differs from the first
        // step's heading. A single-station path takes outward as its heading.
        require(landings.stream()
                .filter(landing -> landing.kind() == ConnectorLandingKind.TURN
                    && landing.stationIndex() == 0)
                .count() == (entry == startHeading ? 0L : 1L),
            "Generated connector start-turn landing differs from its entry heading");
        for (int index = 1; index < path.size(); index++) {
            CityBuildingMetadataAdapter.Direction before = cardinalDirection(
                path.get(index - 1).worldPosition(),
                path.get(index).worldPosition());
            // At the last station the next heading is outward, so a final bend into the sidewalk
            // also needs a turn landing.
            CityBuildingMetadataAdapter.Direction after = index + 1 < path.size()
                ? cardinalDirection(
                    path.get(index).worldPosition(),
                    path.get(index + 1).worldPosition())
                : outward;
            int stationIndex = index;
            // A station carries a turn landing exactly when its heading changes; straight runs
            // carry none.
            require(landings.stream()
                    .filter(landing -> landing.kind() == ConnectorLandingKind.TURN
                        && landing.stationIndex() == stationIndex)
                    .count() == (before == after ? 0L : 1L),
                "Generated connector turn landings differ from its headings");
        }
    }

    private record BuildingConnectorRoute(
        List<int[]> throatHorizontal, List<int[]> publicHorizontal, int publicStartY,
        CityBuildingMetadataAdapter.Direction connectorEntryDirection, BuildingConnectorRouteKind kind
    ) {
        private BuildingConnectorRoute {
            // The arrays are cloned so that later changes to the caller's arrays cannot alter the
            // route.
            throatHorizontal = immutableHorizontal(throatHorizontal, "building throat route");
            publicHorizontal = immutableHorizontal(publicHorizontal, "building public route");
            Objects.requireNonNull(connectorEntryDirection, "building connector entry direction");
            Objects.requireNonNull(kind, "building connector route kind");
            require(!throatHorizontal.isEmpty() && !publicHorizontal.isEmpty(),
                "Typed building connector has an empty throat/public side");
            validateHorizontalCenterline(throatHorizontal);
            validateHorizontalCenterline(publicHorizontal);
            // The last throat station and the first public station must form one level edge in the entry direction.
            require(cardinalDirection(
                    horizontalWorldPosition(throatHorizontal.getLast(), publicStartY),
                    horizontalWorldPosition(publicHorizontal.getFirst(), publicStartY))
                    == connectorEntryDirection,
                "Typed building connector split is not one exact level edge");
            // The combined station count uses the same 1,048,576 limit as a generated connector
            // path.
            require(Math.addExact((long) throatHorizontal.size(), (long) publicHorizontal.size()) <= 1_048_576L,
                "Typed building connector exceeds its station budget");
        }

        private long combinedStationCount() {
            return Math.addExact((long) throatHorizontal.size(), (long) publicHorizontal.size());
        }

        private List<int[]> combinedHorizontal() {
            ArrayList<int[]> combined = new ArrayList<>(Math.toIntExact(combinedStationCount()));
            throatHorizontal.forEach(station -> combined.add(station.clone()));
            publicHorizontal.forEach(station -> combined.add(station.clone()));
            return List.copyOf(combined);
        }

        /**
         * The '|' separates the throat from the public side, so moving the split gives a different
         * key. For example, throat (0,0) with public (1,0) gives "0,0;|1,0;".
         */
        private String horizontalKey() {
            StringBuilder builder = new StringBuilder();
            for (int[] station : throatHorizontal) {
                builder.append(station[0]).append(',').append(station[1]).append(';');
            }
            builder.append('|');
            for (int[] station : publicHorizontal) {
                builder.append(station[0]).append(',').append(station[1]).append(';');
            }
            return builder.toString();
        }
    }

    public static final class ConnectorBand {
        private final int stationIndex;
        private final CatalogPlacementTransform.WorldPosition center;
        private final List<CatalogPlacementTransform.WorldPosition> surfaceCells;

        private ConnectorBand(
            int stationIndex, CatalogPlacementTransform.WorldPosition center,
            List<CatalogPlacementTransform.WorldPosition> surfaceCells
        ) {
            require(stationIndex >= 0, "Connector band station index is negative");
            this.stationIndex = stationIndex;
            this.center = Objects.requireNonNull(center, "connector band center");
            this.surfaceCells = List.copyOf(Objects.requireNonNull(surfaceCells, "connector band cells"));
            // A band has exactly three distinct cells, including its center, all at the center's
            // height.
            require(surfaceCells.size() == 3 && new HashSet<>(surfaceCells).size() == 3
                    && surfaceCells.contains(this.center)
                    && surfaceCells.stream().allMatch(cell -> cell.y() == this.center.y()),
                "Connector band is not an exact three-block surface cross-section");
        }

        public int stationIndex() {
            return stationIndex;
        }

        public CatalogPlacementTransform.WorldPosition center() {
            return center;
        }

        public List<CatalogPlacementTransform.WorldPosition> surfaceCells() {
            return surfaceCells;
        }

        /**
         * The field order and count define the canonical digest, so reordering them changes every
         * root. The cell count is written before the cells to keep the encoding unambiguous.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_band_station_index", stationIndex);
            field(digest, "connector_band_center_x", center.x());
            field(digest, "connector_band_center_y", center.y());
            field(digest, "connector_band_center_z", center.z());
            field(digest, "connector_band_cell_count", surfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition cell : surfaceCells) {
                field(digest, "connector_band_cell_x", cell.x());
                field(digest, "connector_band_cell_y", cell.y());
                field(digest, "connector_band_cell_z", cell.z());
            }
        }
    }

    private static class ConnectorGeometryRejection extends IllegalArgumentException {
        private final Map<ConnectorRejectionReason, Long> reasons;
        private final List<String> routeRejections;

        private ConnectorGeometryRejection(ConnectorRejectionReason reason, String message) {
            // A single reason is recorded with a count of 1.
            this(Map.of(Objects.requireNonNull(reason, "connector rejection reason"), 1L), message, null);
        }

        private ConnectorGeometryRejection(
            Map<ConnectorRejectionReason, Long> reasons, String message, Throwable cause
        ) {
            this(reasons, message, cause, List.of());
        }

        private ConnectorGeometryRejection(
            Map<ConnectorRejectionReason, Long> reasons, String message, Throwable cause,
            List<String> routeRejections
        ) {
            super(boundedConnectorFailureMessage(message), cause);
            this.routeRejections = immutablePublicConnectorRouteRejections(routeRejections);
            EnumMap<ConnectorRejectionReason, Long> counted = new EnumMap<>(ConnectorRejectionReason.class);
            long total = 0L;
            for (Map.Entry<ConnectorRejectionReason, Long> entry : reasons.entrySet()) {
                // Every reason count must be positive. The total is capped at 131,072, the same as
                // the candidate-attempt budget.
                require(entry.getValue() > 0L, "Connector rejection count is not positive");
                total = Math.addExact(total, entry.getValue().longValue());
                counted.put(Objects.requireNonNull(entry.getKey()), entry.getValue());
            }
            require(!counted.isEmpty() && total <= 131_072L,
                "Connector rejection ledger is empty or unbounded");
            this.reasons = Collections.unmodifiableMap(counted);
        }
    }

    public static final class ConnectorStation {

        private final int index;

        private final CatalogPlacementTransform.WorldPosition worldPosition;

        private final ConnectorMovement movementFromPrevious;

        private ConnectorStation(
                int index, CatalogPlacementTransform.WorldPosition worldPosition, ConnectorMovement movementFromPrevious) {
            require(index >= 0, "Generated connector station index is negative");
            this.index = index;
            this.worldPosition = Objects.requireNonNull(worldPosition, "connector station world position");
            this.movementFromPrevious =
                    Objects.requireNonNull(movementFromPrevious, "connector station movement");
            // Exactly one marker rule holds: station 0 must be START_LANDING, and no other station
            // may be.
            require((index == 0) == (movementFromPrevious == ConnectorMovement.START_LANDING),
                    "Generated connector start-landing marker is inconsistent");
        }

        public int index() {
            return index;
        }

        public CatalogPlacementTransform.WorldPosition worldPosition() {
            return worldPosition;
        }

        public ConnectorMovement movementFromPrevious() {
            return movementFromPrevious;
        }

        /**
         * Field order and labels are part of the digest. Reordering them changes every root built
         * from stations.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_station_index", index);
            field(digest, "connector_station_x", worldPosition.x());
            field(digest, "connector_station_y", worldPosition.y());
            field(digest, "connector_station_z", worldPosition.z());
            field(digest, "connector_station_movement", movementFromPrevious.name());
        }
    }

    public static final class ConnectorLanding {

        private final ConnectorLandingKind kind;

        private final int stationIndex;

        private final CatalogPlacementTransform.WorldPosition anchor;

        private final List<CatalogPlacementTransform.WorldPosition> surfaceCells;

        private final String rootSha256;

        private ConnectorLanding(
                ConnectorLandingKind kind,
                int stationIndex,
                CatalogPlacementTransform.WorldPosition anchor,
                List<CatalogPlacementTransform.WorldPosition> surfaceCells) {
            this.kind = Objects.requireNonNull(kind, "connector landing kind");
            require(stationIndex >= 0, "Connector landing station index is negative");
            this.stationIndex = stationIndex;
            this.anchor = Objects.requireNonNull(anchor, "connector landing anchor");
            // The list is copied first, so every check below runs on the stored copy.
            this.surfaceCells = List.copyOf(Objects.requireNonNull(surfaceCells, "connector landing cells"));
            // Nine distinct cells at the anchor's height, including the anchor, stored in
            // canonical order. Together with the span check below, only one layout can pass: 9
            // distinct cells spanning exactly three x and three z values fill the whole 3x3
            // square.
            require(this.surfaceCells.size() == 9
                            && new HashSet<>(this.surfaceCells).size() == 9
                            && this.surfaceCells.contains(anchor)
                            && this.surfaceCells.equals(canonicalWorldPositions(this.surfaceCells))
                            && this.surfaceCells.stream().allMatch(cell -> cell.y() == anchor.y()),
                    "Connector landing is not one canonical 3x3 surface");
            var minimumX = this.surfaceCells.stream()
                    .mapToInt(CatalogPlacementTransform.WorldPosition::x)
                    .min()
                    .orElseThrow();
            var maximumX = this.surfaceCells.stream()
                    .mapToInt(CatalogPlacementTransform.WorldPosition::x)
                    .max()
                    .orElseThrow();
            var minimumZ =
                    this.surfaceCells.stream()
                            .mapToInt(CatalogPlacementTransform.WorldPosition::z)
                            .min()
                            .orElseThrow();
            var maximumZ =
                    this.surfaceCells.stream()
                            .mapToInt(CatalogPlacementTransform.WorldPosition::z)
                            .max()
                            .orElseThrow();
            require(Math.subtractExact(maximumX, minimumX) == 2
                            && Math.subtractExact(maximumZ, minimumZ) == 2,
                    "Connector landing is not an exact 3x3 rectangle");
            // The root is cached once, after every check has passed. canonicalRootSha256
            // recomputes it from the fields instead of returning the cached value.
            this.rootSha256 = canonicalRoot(this);
        }

        public ConnectorLandingKind kind() {
            return kind;
        }

        public int stationIndex() {
            return stationIndex;
        }

        public CatalogPlacementTransform.WorldPosition anchor() {
            return anchor;
        }

        public List<CatalogPlacementTransform.WorldPosition> surfaceCells() {
            return surfaceCells;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(ConnectorLanding landing) {
            var digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:generated-connector-landing:v1");
            field(digest, "kind", landing.kind.name());
            field(digest, "station_index", landing.stationIndex);
            field(digest, "anchor_x", landing.anchor.x());
            field(digest, "anchor_y", landing.anchor.y());
            field(digest, "anchor_z", landing.anchor.z());
            // The count is hashed ahead of the cells. The cells go in stored order, which the
            // constructor requires to be canonical, so the same square always yields the same
            // root.
            field(digest, "surface_cell_count", landing.surfaceCells.size());
            for (var cell : landing.surfaceCells) {
                field(digest, "surface_cell_x", cell.x());
                field(digest, "surface_cell_y", cell.y());
                field(digest, "surface_cell_z", cell.z());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            // An enclosing digest receives only this root. Any change to kind, station, anchor or
            // cells still reaches it through the root.
            field(digest, "connector_landing_root_sha256", rootSha256);
        }
    }

    /**
     * Failure of one connector search. It carries the upstream roots, per-reason counts and work
     * counters, and folds all of them into rootSha256.
     */
    public static final class ConnectorPortfolioInfeasible extends IllegalArgumentException {

        private final String padId;

        private final String connectorId;

        private final String coarseLayoutReceiptRootSha256;

        private final String terrainDerivationRootSha256;

        private final String padResolutionRootSha256;

        private final String roadNetworkReceiptRootSha256;

        private final String connectorEdgeScopeRootSha256;

        private final Map<ConnectorRejectionReason, Long> rejectionReasons;

        private final long rejectedCandidateCount;

        private final long candidateAttemptCount;

        private final long candidateCellVisitCount;

        private final String rootSha256;

        private ConnectorPortfolioInfeasible(
                PreparedConnectorEdgeScope scope,
                String padId,
                String connectorId,
                ConnectorGeometryRejection rejection,
                ConnectorSearchWork work) {
            super(rejection.getMessage(), rejection);
            // The scope is only required to be non-null; its roots are copied as they stand.
            Objects.requireNonNull(scope, "root-bound connector edge scope");
            this.padId = Objects.requireNonNull(padId, "rejected connector pad");
            this.connectorId = Objects.requireNonNull(connectorId, "rejected connector ID");
            this.coarseLayoutReceiptRootSha256 = scope.coarseRoot;
            this.terrainDerivationRootSha256 = scope.terrain.rootSha256();
            this.padResolutionRootSha256 = scope.padRoot;
            this.roadNetworkReceiptRootSha256 = scope.roadRoot;
            this.connectorEdgeScopeRootSha256 = scope.rootSha256();
            this.rejectionReasons = rejection.reasons;
            // Rejected candidates are the sum of the per-reason counts. They must be at least one
            // and no more than the attempts made.
            this.rejectedCandidateCount = rejectionReasons.values().stream().mapToLong(Long::longValue).sum();
            this.candidateAttemptCount = work.candidateAttempts();
            this.candidateCellVisitCount = work.candidateCellVisits();
            // The reported work must itself lie inside the search budget.
            requireConnectorSearchBudget(candidateAttemptCount, candidateCellVisitCount);
            require(rejectedCandidateCount > 0L && rejectedCandidateCount <= candidateAttemptCount,
                    "Rejected connector candidates exceed actually attempted work");
            var digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:connector-portfolio-infeasible:v1");
            field(digest, "s7_schema", "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
            field(digest, "pad_id", padId);
            field(digest, "connector_id", connectorId);
            field(digest, "coarse_root", coarseLayoutReceiptRootSha256);
            field(digest, "s4_root", terrainDerivationRootSha256);
            field(digest, "s5_root", padResolutionRootSha256);
            field(digest, "s6_root", roadNetworkReceiptRootSha256);
            field(digest, "edge_scope_root", connectorEdgeScopeRootSha256);
            // Reasons are hashed in the map's iteration order, so the root depends on that order
            // as well as the counts.
            rejectionReasons.forEach((reason, count) -> {
                field(digest, "reason", reason.name());
                field(digest, "count", count.longValue());
            });
            field(digest, "rejected_candidates", rejectedCandidateCount);
            field(digest, "candidate_attempts", candidateAttemptCount);
            field(digest, "candidate_cell_visits", candidateCellVisitCount);
            // The message is hashed, so two failures differing only in message get different
            // roots.
            field(digest, "message", getMessage());
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        public String padId() {
            return padId;
        }

        public String connectorId() {
            return connectorId;
        }

        public String coarseLayoutReceiptRootSha256() {
            return coarseLayoutReceiptRootSha256;
        }

        public String terrainDerivationRootSha256() {
            return terrainDerivationRootSha256;
        }

        public String padResolutionRootSha256() {
            return padResolutionRootSha256;
        }

        public String roadNetworkReceiptRootSha256() {
            return roadNetworkReceiptRootSha256;
        }

        public String connectorEdgeScopeRootSha256() {
            return connectorEdgeScopeRootSha256;
        }

        public Map<ConnectorRejectionReason, Long> rejectionReasons() {
            return rejectionReasons;
        }

        public long rejectedCandidateCount() {
            return rejectedCandidateCount;
        }

        public long candidateAttemptCount() {
            return candidateAttemptCount;
        }

        public long candidateCellVisitCount() {
            return candidateCellVisitCount;
        }

        public String rootSha256() {
            return rootSha256;
        }
    }

    /** Counts candidate attempts and cell visits of one connector search against the shared work budget. */
    private static final class ConnectorSearchWork {

        private final PreparedConnectorEdgeScope edgeScope;

        private final LongConsumer sharedCellWork;

        private long candidateAttempts;

        private long candidateCellVisits;

        /**
         * Without an edge scope, requireGuardScope does nothing.
         */
        private ConnectorSearchWork() {
            this(null);
        }

        private ConnectorSearchWork(PreparedConnectorEdgeScope scope) {
            // Cell work is still counted locally, but nothing is passed on to a shared total.
            this(scope, cells -> {});
        }

        private ConnectorSearchWork(PreparedConnectorEdgeScope edgeScope, LongConsumer sharedCellWork) {
            this.edgeScope = edgeScope;
            this.sharedCellWork = Objects.requireNonNull(sharedCellWork);
        }

        private void requireGuardScope(
                GeneratedConnector connector, List<CatalogPlacementTransform.WorldPosition> cells) {
            if (edgeScope != null) {
                // Visits made by the guard check are charged through addCellVisits, against the
                // same budget.
                edgeScope.requireCandidate(connector, cells, this::addCellVisits);
            }
        }

        private void inspectHorizontal(long stations) {
            // Zero horizontal stations is allowed here, while geometry inspection needs at least
            // one.
            require(stations >= 0L, "Connector candidate inspection has a negative station count");
            addCellVisits(stations);
        }

        private void inspectConnectorGeometry(long stations) {
            require(stations >= 1L, "Connector candidate geometry inspection is empty");
            // This charges the surface upper bound, not the number of cells actually inspected.
            addCellVisits(connectorSurfaceUpperBound(stations));
        }

        /** Charges one candidate attempt and its worst-case cell visits before the candidate is examined. */
        private void reserve(long horizontalStations, long connectorStations) {
            require(horizontalStations >= 0L && connectorStations >= 1L,
                    "Connector candidate work has invalid station counts");
            // Each candidate is charged four times both the horizontal stations and the surface
            // bound. For example, 10 horizontal and 4 connector stations cost 40 + 4*66 = 304
            // visits.
            var cellVisits = Math.addExact(Math.multiplyExact(horizontalStations, 4L),
                    Math.multiplyExact(connectorSurfaceUpperBound(connectorStations), 4L));
            var attempts = Math.addExact(candidateAttempts, 1L);
            // The new attempt count and visit total are checked together before any field changes,
            // so a rejected reservation leaves both counters as they were.
            requireConnectorSearchBudget(attempts, Math.addExact(candidateCellVisits, cellVisits));
            candidateAttempts = attempts;
            // addCellVisits checks the budget again, now against the incremented attempt count.
            addCellVisits(cellVisits);
        }

        private void addCellVisits(long cells) {
            var visits = Math.addExact(candidateCellVisits, cells);
            // The budget is checked before the shared consumer is told and before the local total
            // is stored. An over-budget call therefore charges neither. If the consumer throws,
            // the local total is not advanced.
            requireConnectorSearchBudget(candidateAttempts, visits);
            sharedCellWork.accept(cells);
            candidateCellVisits = visits;
        }

        /** Three cells per station plus one 3x3 block per station and the two landings. */
        private static long connectorSurfaceUpperBound(long stations) {
            // Worked example: 4 stations give 4*3 + (4+2)*9 = 12 + 54 = 66 cells. Exact arithmetic
            // throws on overflow rather than wrapping to a small bound.
            return Math.addExact(Math.multiplyExact(stations, 3), Math.multiplyExact(Math.addExact(stations, 2L), 9L));
        }

        private long candidateAttempts() {
            return candidateAttempts;
        }

        private long candidateCellVisits() {
            return candidateCellVisits;
        }
    }

/*
 * Exact public-access closure of authored entrances.
 *
 * <p>Entrance access stops at the first generated handoff one block below the outward standing
 * cell. The one-block-wide native entrance throat starts there, and the public-network connector
 * starts with a level landing right after the throat.
 */

    /** Accepted generic-entrance closure. */
    public static final class EntranceAccess {
        private final String anchorId;
        private final String frontageId;
        private final boolean primary;
        private final int declaredFreeWidth;
        private final int declaredFreeHeight;
        private final int provenStandingWidth;
        private final int provenStandingHeight;
        private final CityBuildingMetadataAdapter.Direction sourceOutwardFacing;
        private final CityBuildingMetadataAdapter.Direction worldOutwardFacing;
        private final List<ProjectedCell> entranceToFrontage;
        private final List<ProjectedCell> frontageToAuthoredEdge;
        private final List<ProjectedCell> expectedCells;
        private final SourcePosition authoredEdgeSource;
        private final CatalogPlacementTransform.WorldPosition authoredEdgeWorld;
        private final SourcePosition firstUnprovenSourceHandoff;
        private final CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff;
        private final EntranceThroat entranceThroat;
        private final GeneratedConnector publicNetworkConnector;
        private final String rootSha256;

        private EntranceAccess(String anchorId, String frontageId, boolean primary, int declaredFreeWidth,
                int declaredFreeHeight, int provenStandingWidth, int provenStandingHeight,
                CityBuildingMetadataAdapter.Direction sourceOutwardFacing,
                CityBuildingMetadataAdapter.Direction worldOutwardFacing, List<ProjectedCell> entranceToFrontage,
                List<ProjectedCell> frontageToAuthoredEdge, List<ProjectedCell> expectedCells,
                SourcePosition authoredEdgeSource, CatalogPlacementTransform.WorldPosition authoredEdgeWorld,
                SourcePosition firstUnprovenSourceHandoff,
                CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff,
                EntranceThroat entranceThroat,
                GeneratedConnector publicNetworkConnector) {
            this.anchorId = Objects.requireNonNull(anchorId, "entrance anchor ID");
            this.frontageId = Objects.requireNonNull(frontageId, "frontage ID");
            this.primary = primary;
            require(declaredFreeWidth >= 1 && declaredFreeHeight >= 1,
                    "Declared entrance clearance is invalid");
            this.declaredFreeWidth = declaredFreeWidth;
            this.declaredFreeHeight = declaredFreeHeight;
            // Declared clearance may exceed 1x2, but the proof itself is fixed at 1x2. Any other
            // proven size is rejected outright instead of being recorded.
            require(provenStandingWidth == 1 && provenStandingHeight == 2,
                    "Exact route standing-volume proof must remain 1x2");
            this.provenStandingWidth = provenStandingWidth;
            this.provenStandingHeight = provenStandingHeight;
            this.sourceOutwardFacing = Objects.requireNonNull(sourceOutwardFacing, "source outward facing");
            this.worldOutwardFacing = Objects.requireNonNull(worldOutwardFacing, "world outward facing");
            // List.copyOf rejects null lists and null elements and returns unmodifiable copies, so
            // later changes by the caller do not reach this object.
            this.entranceToFrontage = List.copyOf(entranceToFrontage);
            this.frontageToAuthoredEdge = List.copyOf(frontageToAuthoredEdge);
            this.expectedCells = List.copyOf(expectedCells);
            // This must run before the edge check below, which calls getLast on
            // frontageToAuthoredEdge.
            require(!this.entranceToFrontage.isEmpty()
                            && !this.frontageToAuthoredEdge.isEmpty()
                            && !this.expectedCells.isEmpty(),
                    "Authored entrance proof closure is empty");
            this.authoredEdgeSource = Objects.requireNonNull(authoredEdgeSource, "authored edge source position");
            this.authoredEdgeWorld = Objects.requireNonNull(authoredEdgeWorld, "authored edge world position");
            this.firstUnprovenSourceHandoff = Objects.requireNonNull(
                    firstUnprovenSourceHandoff, "first unproven source handoff");
            this.firstUnprovenGeneratedHandoff = Objects.requireNonNull(
                    firstUnprovenGeneratedHandoff, "first unproven generated handoff");
            this.entranceThroat = Objects.requireNonNull(entranceThroat, "exact native entrance throat");
            // The throat's stored root must match a fresh recomputation. This entrance's digest
            // takes only that stored root from the throat, so this check is what ties the digest
            // to the throat's actual contents.
            requireRootEquals(this.entranceThroat.rootSha256(),
                    this.entranceThroat.canonicalRootSha256(), "exact native entrance throat");
            this.publicNetworkConnector = Objects.requireNonNull(
                    publicNetworkConnector, "exact public-network connector");
            // The frontage ray must end exactly on the authored edge, in source coordinates and in
            // world coordinates.
            require(this.frontageToAuthoredEdge.getLast().sourcePosition().equals(authoredEdgeSource)
                            && this.frontageToAuthoredEdge.getLast().worldPosition().equals(authoredEdgeWorld),
                    "Authored edge differs from frontage-ray proof");
            // The source handoff is the authored edge moved one block outward. The generated
            // handoff shares that step's x and z but sits one block lower. For example, if the
            // outward step from the edge lands on (11,64,5), the generated handoff must be
            // (11,63,5).
            CatalogPlacementTransform.WorldPosition expectedHandoff =
                    offset(authoredEdgeWorld, worldOutwardFacing);
            require(offset(authoredEdgeSource, sourceOutwardFacing).equals(firstUnprovenSourceHandoff)
                            && expectedHandoff.x() == firstUnprovenGeneratedHandoff.x()
                            && expectedHandoff.z() == firstUnprovenGeneratedHandoff.z()
                            // The generated handoff lies one block below the first outward standing cell.
                            && Math.subtractExact(expectedHandoff.y(), 1)
                            == firstUnprovenGeneratedHandoff.y(),
                    "First generated surface handoff is not below the first outward standing cell");
            // Throat end and connector start must be exactly one horizontal step apart at the same
            // y. For example, a throat ending at (11,63,5) may hand to a connector starting at
            // (12,63,5), but not at (12,64,5) or (12,63,6).
            CatalogPlacementTransform.WorldPosition throatEnd = this.entranceThroat.centerline().getLast();
            CatalogPlacementTransform.WorldPosition connectorStart =
                    this.publicNetworkConnector.centerline().getFirst().worldPosition();
            int dx = Math.abs(Math.subtractExact(connectorStart.x(), throatEnd.x()));
            int dz = Math.abs(Math.subtractExact(connectorStart.z(), throatEnd.z()));
            int distance = Math.addExact(dx, dz);
            // Besides the landing step, the throat and connector must share one pad, both face the
            // world outward direction, and the throat must start on the generated handoff.
            require(this.entranceThroat.padId().equals(this.publicNetworkConnector.padId())
                            && this.entranceThroat.outward() == worldOutwardFacing
                            && this.entranceThroat.centerline().getFirst()
                                    .equals(firstUnprovenGeneratedHandoff)
                            && distance == 1
                            && connectorStart.y() == throatEnd.y()
                            && this.publicNetworkConnector.outward() == worldOutwardFacing,
                    "Generated connector does not begin with a level landing immediately after its exact native throat");
            // The root is computed last because canonicalRoot reads every field assigned above.
            this.rootSha256 = canonicalRoot(this);
        }

        public String anchorId() { return anchorId; }
        public String frontageId() { return frontageId; }
        public boolean primary() { return primary; }
        public int declaredFreeWidth() { return declaredFreeWidth; }
        public int declaredFreeHeight() { return declaredFreeHeight; }
        public int provenStandingWidth() { return provenStandingWidth; }
        public int provenStandingHeight() { return provenStandingHeight; }
        /**
         * This is true only when the declared clearance is exactly 1x2, since the proven values
         * cannot differ from that.
         */
        public boolean provesFullDeclaredClearance() {
            return declaredFreeWidth == provenStandingWidth && declaredFreeHeight == provenStandingHeight;
        }
        public CityBuildingMetadataAdapter.Direction sourceOutwardFacing() { return sourceOutwardFacing; }
        public CityBuildingMetadataAdapter.Direction worldOutwardFacing() { return worldOutwardFacing; }
        public List<ProjectedCell> entranceToFrontage() { return entranceToFrontage; }
        public List<ProjectedCell> frontageToAuthoredEdge() { return frontageToAuthoredEdge; }
        public List<ProjectedCell> expectedCells() { return expectedCells; }
        public SourcePosition authoredEdgeSource() { return authoredEdgeSource; }
        public CatalogPlacementTransform.WorldPosition authoredEdgeWorld() { return authoredEdgeWorld; }
        public SourcePosition firstUnprovenSourceHandoff() { return firstUnprovenSourceHandoff; }
        public CatalogPlacementTransform.WorldPosition firstUnprovenGeneratedHandoff() {
            return firstUnprovenGeneratedHandoff;
        }
        public EntranceThroat entranceThroat() { return entranceThroat; }
        public GeneratedConnector publicNetworkConnector() { return publicNetworkConnector; }
        public String rootSha256() { return rootSha256; }
        /**
         * This recomputes on every call, so comparing it with rootSha256 checks the stored root.
         */
        public String canonicalRootSha256() { return canonicalRoot(this); }

        private static String canonicalRoot(EntranceAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // Renaming, reordering or adding a field changes every root, so the schema string
            // should change along with the field layout.
            field(digest, "schema", "dtc-cities:exact-authored-entrance-access:v4");
            access.writeCanonicalWithoutRoot(digest);
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * This writes the same fields as the root computation and then appends the stored root.
         */
        private void writeCanonical(MessageDigest digest) {
            writeCanonicalWithoutRoot(digest);
            field(digest, "entrance_access_root_sha256", rootSha256);
        }

        private void writeCanonicalWithoutRoot(MessageDigest digest) {
            field(digest, "entrance_anchor_id", anchorId);
            field(digest, "entrance_frontage_id", frontageId);
            field(digest, "entrance_primary", primary);
            field(digest, "entrance_declared_free_width", declaredFreeWidth);
            field(digest, "entrance_declared_free_height", declaredFreeHeight);
            field(digest, "entrance_proven_standing_width", provenStandingWidth);
            field(digest, "entrance_proven_standing_height", provenStandingHeight);
            field(digest, "entrance_proves_full_declared_clearance", provesFullDeclaredClearance());
            field(digest, "entrance_source_outward_facing", sourceOutwardFacing.name());
            field(digest, "entrance_world_outward_facing", worldOutwardFacing.name());
            // Each list's length precedes its cells, so cells cannot silently shift between the
            // three lists without changing the digest.
            field(digest, "entrance_route_count", entranceToFrontage.size());
            entranceToFrontage.forEach(cell -> cell.writeCanonical(digest, "entrance_route_cell"));
            field(digest, "frontage_ray_count", frontageToAuthoredEdge.size());
            frontageToAuthoredEdge.forEach(cell -> cell.writeCanonical(digest, "frontage_ray_cell"));
            field(digest, "entrance_expected_cell_count", expectedCells.size());
            expectedCells.forEach(cell -> cell.writeCanonical(digest, "entrance_expected_cell"));
            authoredEdgeSource.writeCanonical(digest, "authored_edge_source");
            field(digest, "authored_edge_world_x", authoredEdgeWorld.x());
            field(digest, "authored_edge_world_y", authoredEdgeWorld.y());
            field(digest, "authored_edge_world_z", authoredEdgeWorld.z());
            firstUnprovenSourceHandoff.writeCanonical(digest, "first_unproven_source_handoff");
            field(digest, "first_unproven_generated_handoff_x", firstUnprovenGeneratedHandoff.x());
            field(digest, "first_unproven_generated_handoff_y", firstUnprovenGeneratedHandoff.y());
            field(digest, "first_unproven_generated_handoff_z", firstUnprovenGeneratedHandoff.z());
            // These go last; their field order is part of this schema.
            entranceThroat.writeCanonical(digest);
            publicNetworkConnector.writeCanonical(digest);
        }
    }

    /** World-pinned S5-pad/S2-S6 transition retained as one exact, block-cardinal corridor. */
    public static final class EntranceThroat {
        private final String id;
        private final String padId;
        private final CityBuildingMetadataAdapter.Direction outward;
        /**
         * This is the inclusive lower bound on station y.
         */
        private final int minimumY;
        /**
         * This is the exclusive upper bound; stations must also leave two blocks of headroom
         * beneath it.
         */
        private final int maximumYExclusive;
        private final String projectedNativePaddingRootSha256;
        private final String corridorDomainRootSha256;
        private final List<HorizontalDomain> allowedDomains;
        private final List<CatalogPlacementTransform.WorldPosition> centerline;
        private final String rootSha256;

        private EntranceThroat(String id, String padId, CityBuildingMetadataAdapter.Direction outward,
                int minimumY, int maximumYExclusive, String projectedNativePaddingRootSha256,
                String corridorDomainRootSha256, List<HorizontalDomain> allowedDomains,
                List<CatalogPlacementTransform.WorldPosition> centerline) {
            // A null ID fails through this check with the message below rather than a bare
            // null-pointer error. Only IDs with the "b7_cities:" prefix are accepted.
            require(id != null && id.startsWith("b7_cities:"), "Entrance-throat ID is invalid");
            this.id = id;
            this.padId = Objects.requireNonNull(padId, "entrance-throat pad ID");
            this.outward = Objects.requireNonNull(outward, "entrance-throat outward direction");
            // At least one level must lie between the bounds. The station check below narrows the
            // usable range further.
            require(minimumY < maximumYExclusive, "Entrance-throat world-height contract is invalid");
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            this.projectedNativePaddingRootSha256 = requireRoot(
                    projectedNativePaddingRootSha256, "entrance-throat projected native padding");
            this.corridorDomainRootSha256 = requireRoot(
                    corridorDomainRootSha256, "entrance-throat S6 corridor domain");
            this.allowedDomains = List.copyOf(Objects.requireNonNull(
                    allowedDomains, "entrance-throat allowed domains"));
            // Domain order is part of the contract. The first domain is the S5 pad, followed by
            // one or more S2-S6 corridor domains, and the order is hashed as given.
            require(this.allowedDomains.size() >= 2
                            && this.allowedDomains.getFirst().kind() == DomainKind.S5_PAD
                            && this.allowedDomains.subList(1, this.allowedDomains.size()).stream()
                                    .allMatch(domain -> domain.kind()
                                            == DomainKind.S2_S6_ACCESS_CORRIDOR),
                    "Entrance throat lacks its exact S5-pad/S6-transition domains");
            this.centerline = List.copyOf(Objects.requireNonNull(centerline, "entrance-throat centerline"));
            // Stations are limited to 1,048,576, and any repeated position counts as
            // self-intersection. An empty centerline is rejected because callers read its first
            // and last stations.
            require(!this.centerline.isEmpty() && this.centerline.size() <= 1_048_576L
                            && new HashSet<>(this.centerline).size() == this.centerline.size(),
                    "Entrance throat is empty, unbounded or self-intersecting");
            for (int index = 0; index < this.centerline.size(); index++) {
                CatalogPlacementTransform.WorldPosition position = this.centerline.get(index);
                // A station reserves its own block and the two above it, so y + 2 must stay below
                // maximumYExclusive. With maximumYExclusive 320, the highest station y is 317.
                // This check runs before the domain check, so a station that fails both is
                // reported as WORLD_HEIGHT.
                requireConnectorGeometry(
                        position.y() >= minimumY
                                && Math.addExact(position.y(), 2) < maximumYExclusive,
                        ConnectorRejectionReason.WORLD_HEIGHT,
                        "Entrance throat escapes the pinned world height");
                // Only x and z are tested here. Each station must fall inside at least one allowed
                // domain, and its height is bounded solely by the world-height check.
                require(this.allowedDomains.stream().anyMatch(domain ->
                                domain.contains(position.x(), position.z())),
                        "Entrance throat escapes its exact S5/S6 transition domains");
                // Consecutive stations move exactly one block along x or z, never diagonally, and
                // climb or drop at most one block. (5,64,5) to (6,65,5) passes; (6,66,5) and
                // (6,64,6) fail.
                if (index != 0) {
                    CatalogPlacementTransform.WorldPosition previous = this.centerline.get(index - 1);
                    int horizontal = Math.addExact(
                            Math.abs(Math.subtractExact(position.x(), previous.x())),
                            Math.abs(Math.subtractExact(position.z(), previous.z())));
                    require(horizontal == 1
                                    && Math.abs(Math.subtractExact(position.y(), previous.y())) <= 1,
                            "Entrance throat is not block-cardinal and step-bounded");
                }
            }
            // This stays last because canonicalRoot reads every field, including the copied lists.
            rootSha256 = canonicalRoot(this);
        }

        public String id() { return id; }
        public String padId() { return padId; }
        public CityBuildingMetadataAdapter.Direction outward() { return outward; }
        public int minimumY() { return minimumY; }
        public int maximumYExclusive() { return maximumYExclusive; }
        /**
         * The throat is always one block wide, and that width is hashed as a constant.
         */
        public int widthBlocks() { return 1; }
        public String projectedNativePaddingRootSha256() { return projectedNativePaddingRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public List<HorizontalDomain> allowedDomains() { return allowedDomains; }
        public List<CatalogPlacementTransform.WorldPosition> centerline() { return centerline; }
        public String rootSha256() { return rootSha256; }
        public String canonicalRootSha256() { return canonicalRoot(this); }

        private static String canonicalRoot(EntranceThroat throat) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // This schema is separate from the entrance schema, so a throat change alters the
            // throat root and, through it, the entrance root.
            field(digest, "schema", "dtc-cities:exact-native-entrance-throat:v2-domains");
            field(digest, "id", throat.id);
            field(digest, "pad_id", throat.padId);
            field(digest, "outward", throat.outward.name());
            field(digest, "minimum_y", throat.minimumY);
            field(digest, "maximum_y_exclusive", throat.maximumYExclusive);
            field(digest, "width_blocks", 1);
            field(digest, "projected_native_padding_root_sha256", throat.projectedNativePaddingRootSha256);
            field(digest, "corridor_domain_root_sha256", throat.corridorDomainRootSha256);
            field(digest, "domain_count", throat.allowedDomains.size());
            throat.allowedDomains.forEach(domain -> domain.writeCanonical(digest));
            field(digest, "station_count", throat.centerline.size());
            for (CatalogPlacementTransform.WorldPosition position : throat.centerline) {
                field(digest, "throat_station_x", position.x());
                field(digest, "throat_station_y", position.y());
                field(digest, "throat_station_z", position.z());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Only the throat's root enters the enclosing digest. Any throat field therefore reaches
         * the entrance root only through canonicalRoot.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "entrance_throat_root_sha256", rootSha256);
        }
    }

    public static final class HorizontalDomain {
        private final int minX;
        private final int minZ;
        private final int maxX;
        private final int maxZ;
        private final DomainKind kind;

        private HorizontalDomain(int minX, int minZ, int maxX, int maxZ,
                DomainKind kind) {
            // Bounds are inclusive on both axes, so min equal to max is a valid one-column domain.
            // Only an inverted range is rejected.
            require(minX <= maxX && minZ <= maxZ,
                    "Generated connector horizontal domain is empty");
            this.minX = minX;
            this.minZ = minZ;
            this.maxX = maxX;
            this.maxZ = maxZ;
            this.kind = Objects.requireNonNull(kind, "connector domain kind");
        }

        public int minX() { return minX; }
        public int minZ() { return minZ; }
        public int maxX() { return maxX; }
        public int maxZ() { return maxZ; }
        public DomainKind kind() { return kind; }

        /**
         * This is inclusive at both ends, matching the bounds accepted by the constructor.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Kind is written before the bounds. Two domains with equal bounds but different kinds
         * therefore hash differently.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "connector_domain_kind", kind.name());
            field(digest, "connector_domain_min_x", minX);
            field(digest, "connector_domain_min_z", minZ);
            field(digest, "connector_domain_max_x", maxX);
            field(digest, "connector_domain_max_z", maxZ);
        }
    }

    public static final class GeneratedConnector {
        private final String id;
        private final String padId;
        private final String accessNodeId;
        private final String accessNodeRootSha256;
        private final String networkNodeRootSha256;
        private final String sidewalkPortId;
        private final String sidewalkPortRootSha256;
        private final String accessLinkId;
        private final String routedLinkRootSha256;
        private final String corridorDomainRootSha256;
        private final CatalogPlacementTransform.WorldPosition sidewalkPortCenter;
        private final List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String roadNetworkRootSha256;
        private final CityBuildingMetadataAdapter.Direction entryDirection;
        private final CityBuildingMetadataAdapter.Direction outward;
        private final int minimumY;
        private final int maximumYExclusive;
        private final List<HorizontalDomain> allowedDomains;
        private final List<ConnectorStation> centerline;
        private final List<ConnectorBand> widthBands;
        private final List<ConnectorLanding> landings;
        private final String rootSha256;

        private GeneratedConnector(String id, String padId,
                String accessNodeId, String accessNodeRootSha256,
                String networkNodeRootSha256, String sidewalkPortId,
                String sidewalkPortRootSha256, String accessLinkId,
                String routedLinkRootSha256, String corridorDomainRootSha256,
                CatalogPlacementTransform.WorldPosition sidewalkPortCenter,
                List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells,
                String exactRoadNetworkReceiptRootSha256,
                String roadNetworkRootSha256, CityBuildingMetadataAdapter.Direction entryDirection,
                CityBuildingMetadataAdapter.Direction outward,
                int minimumY, int maximumYExclusive,
                List<HorizontalDomain> allowedDomains, List<ConnectorStation> centerline,
                List<ConnectorBand> widthBands, List<ConnectorLanding> landings) {
            // The ID must be non-null and carry the b7_cities: prefix. The sidewalk-port and
            // access-link IDs below need the same prefix, but the pad and access-node IDs are only
            // null-checked.
            require(id != null && id.startsWith("b7_cities:"),
                    "Generated connector ID is invalid");
            this.id = id;
            this.padId = Objects.requireNonNull(padId, "connector pad ID");
            this.accessNodeId = Objects.requireNonNull(
                    accessNodeId, "connector S6 access-node ID");
            this.accessNodeRootSha256 = requireRoot(accessNodeRootSha256,
                    "connector S6 access node");
            this.networkNodeRootSha256 = requireRoot(networkNodeRootSha256,
                    "connector S6 network node");
            this.sidewalkPortId = Objects.requireNonNull(
                    sidewalkPortId, "connector S6 sidewalk-port ID");
            require(this.sidewalkPortId.startsWith("b7_cities:"),
                    "Connector S6 sidewalk-port ID is invalid");
            this.sidewalkPortRootSha256 = requireRoot(
                    sidewalkPortRootSha256, "connector S6 sidewalk port");
            this.accessLinkId = Objects.requireNonNull(
                    accessLinkId, "connector S6 access-link ID");
            require(this.accessLinkId.startsWith("b7_cities:"),
                    "Connector S6 access-link ID is invalid");
            this.routedLinkRootSha256 = requireRoot(
                    routedLinkRootSha256, "connector S6 routed link");
            this.corridorDomainRootSha256 = requireRoot(
                    corridorDomainRootSha256, "connector S6 corridor domain");
            this.sidewalkPortCenter = Objects.requireNonNull(
                    sidewalkPortCenter, "connector S6 sidewalk-port center");
            // List.copyOf throws on null elements. The HashSet size check in the next statement
            // catches duplicate cells.
            this.sidewalkPortSurfaceCells = List.copyOf(Objects.requireNonNull(
                    sidewalkPortSurfaceCells, "connector S6 sidewalk-port surface cells"));
            // The sidewalk port must be exactly three distinct cells at the center's height, with
            // the center among them. They must already be ordered by x, then z, then y, because
            // the root hashes them in list order. Unsorted input is rejected rather than sorted.
            // For example, a center of (10,64,5) fits the list (9,64,5), (10,64,5), (11,64,5).
            require(this.sidewalkPortSurfaceCells.size() == 3
                            && new HashSet<>(this.sidewalkPortSurfaceCells).size() == 3
                            && this.sidewalkPortSurfaceCells.contains(this.sidewalkPortCenter)
                            && this.sidewalkPortSurfaceCells.equals(this.sidewalkPortSurfaceCells.stream()
                                    .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::y))
                                    .toList())
                            && this.sidewalkPortSurfaceCells.stream()
                                    .allMatch(cell -> cell.y() == this.sidewalkPortCenter.y()),
                    "Connector S6 sidewalk port is not one exact three-cell band");
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(
                    exactRoadNetworkReceiptRootSha256, "connector S6 receipt");
            this.roadNetworkRootSha256 = requireRoot(
                    roadNetworkRootSha256, "connector S6 network");
            this.entryDirection = Objects.requireNonNull(
                    entryDirection, "connector entry direction");
            this.outward = Objects.requireNonNull(outward, "connector outward direction");
            // The upper bound is exclusive, so minimumY 64 with maximumYExclusive 65 allows
            // exactly one block of height.
            require(minimumY < maximumYExclusive,
                    "Connector world-height contract is invalid");
            this.minimumY = minimumY;
            this.maximumYExclusive = maximumYExclusive;
            this.allowedDomains = List.copyOf(Objects.requireNonNull(
                    allowedDomains, "connector domains"));
            // The first domain must be the S5 pad, and every later domain must be an S2-S6 access
            // corridor. At least one corridor is required, and the pad must come first because
            // domains are hashed in list order.
            require(this.allowedDomains.size() >= 2
                            && this.allowedDomains.get(0).kind()
                                    == DomainKind.S5_PAD
                            && this.allowedDomains.subList(
                                    1, this.allowedDomains.size()).stream()
                                    .allMatch(domain -> domain.kind()
                                            == DomainKind.S2_S6_ACCESS_CORRIDOR),
                    "Connector lacks its exact S5-pad/S2-S6 corridor domain pair");
            this.centerline = List.copyOf(Objects.requireNonNull(
                    centerline, "connector centerline"));
            this.widthBands = List.copyOf(Objects.requireNonNull(
                    widthBands, "connector width bands"));
            this.landings = List.copyOf(Objects.requireNonNull(
                    landings, "connector landings"));
            // The shape is checked against the port band, directions, height range and domains
            // together. The lists are copied first, so the checked lists are the ones stored and
            // hashed.
            requireConnectorShape(new ConnectorShape(this.centerline,
                    this.widthBands, this.landings), this.sidewalkPortCenter,
                    this.sidewalkPortSurfaceCells, this.entryDirection,
                    this.outward, this.minimumY, this.maximumYExclusive,
                    this.allowedDomains);
            // The root is computed only after every check above has passed, so a connector whose
            // root exists has passed all of them. canonicalRootSha256() hashes the same fields
            // again and can be compared with this stored value.
            this.rootSha256 = canonicalRoot(this);
        }

        public String id() { return id; }
        public String padId() { return padId; }
        public String accessNodeId() { return accessNodeId; }
        public String accessNodeRootSha256() { return accessNodeRootSha256; }
        public String networkNodeRootSha256() { return networkNodeRootSha256; }
        public String sidewalkPortId() { return sidewalkPortId; }
        public String sidewalkPortRootSha256() { return sidewalkPortRootSha256; }
        public String accessLinkId() { return accessLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public CatalogPlacementTransform.WorldPosition sidewalkPortCenter() { return sidewalkPortCenter; }
        public List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells() {
            return sidewalkPortSurfaceCells;
        }
        public String exactRoadNetworkReceiptRootSha256() {
            return exactRoadNetworkReceiptRootSha256;
        }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public CityBuildingMetadataAdapter.Direction entryDirection() { return entryDirection; }
        public CityBuildingMetadataAdapter.Direction outward() { return outward; }
        public int minimumY() { return minimumY; }
        public int maximumYExclusive() { return maximumYExclusive; }
        /**
         * The width is fixed at 3 to match the three-cell sidewalk band and the hashed
         * width_blocks value. The landing widths below are fixed at 3 as well.
         */
        public int widthBlocks() { return 3; }
        public int startLandingWidthBlocks() { return 3; }
        public int endLandingWidthBlocks() { return 3; }
        public List<HorizontalDomain> allowedDomains() { return allowedDomains; }
        public List<ConnectorStation> centerline() { return centerline; }
        public List<ConnectorBand> widthBands() { return widthBands; }
        public List<ConnectorLanding> landings() { return landings; }
        /**
         * This is always false, and false is also what the root records.
         */
        public boolean runtimeCellAuditPassed() { return false; }
        public Set<OpenGate> openGates() { return CONNECTOR_OPEN_GATES; }
        public String rootSha256() { return rootSha256; }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        /**
         * The field order, key names and schema string together define the root. Changing any of
         * them changes the root of every connector. Each list is preceded by its count, so two
         * lists of different lengths cannot hash the same.
         */
        private static String canonicalRoot(GeneratedConnector connector) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema",
                    "dtc-cities:generated-public-connector:v4-upper-stair-cell");
            field(digest, "id", connector.id);
            field(digest, "pad_id", connector.padId);
            field(digest, "access_node_id", connector.accessNodeId);
            field(digest, "access_node_root_sha256", connector.accessNodeRootSha256);
            field(digest, "network_node_root_sha256", connector.networkNodeRootSha256);
            field(digest, "sidewalk_port_id", connector.sidewalkPortId);
            field(digest, "sidewalk_port_root_sha256", connector.sidewalkPortRootSha256);
            field(digest, "access_link_id", connector.accessLinkId);
            field(digest, "routed_link_root_sha256", connector.routedLinkRootSha256);
            field(digest, "corridor_domain_root_sha256", connector.corridorDomainRootSha256);
            field(digest, "sidewalk_port_center_x", connector.sidewalkPortCenter.x());
            field(digest, "sidewalk_port_center_y", connector.sidewalkPortCenter.y());
            field(digest, "sidewalk_port_center_z", connector.sidewalkPortCenter.z());
            field(digest, "sidewalk_port_cell_count",
                    connector.sidewalkPortSurfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition position : connector.sidewalkPortSurfaceCells) {
                field(digest, "sidewalk_port_cell_x", position.x());
                field(digest, "sidewalk_port_cell_y", position.y());
                field(digest, "sidewalk_port_cell_z", position.z());
            }
            field(digest, "exact_road_network_receipt_root_sha256",
                    connector.exactRoadNetworkReceiptRootSha256);
            field(digest, "road_network_root_sha256", connector.roadNetworkRootSha256);
            field(digest, "entry_direction", connector.entryDirection.name());
            field(digest, "outward", connector.outward.name());
            field(digest, "minimum_y", connector.minimumY);
            field(digest, "maximum_y_exclusive", connector.maximumYExclusive);
            // These constants are hashed as written and must stay in step with widthBlocks() and
            // runtimeCellAuditPassed(). Otherwise the root would disagree with what the accessors
            // report.
            field(digest, "width_blocks", 3);
            field(digest, "runtime_cell_audit_passed", false);
            field(digest, "domain_count", connector.allowedDomains.size());
            connector.allowedDomains.forEach(domain -> domain.writeCanonical(digest));
            field(digest, "station_count", connector.centerline.size());
            connector.centerline.forEach(station -> station.writeCanonical(digest));
            field(digest, "width_band_count", connector.widthBands.size());
            connector.widthBands.forEach(band -> band.writeCanonical(digest));
            field(digest, "landing_count", connector.landings.size());
            connector.landings.forEach(landing -> landing.writeCanonical(digest));
            // Set.of gives no iteration order, so the gates are sorted by name before hashing.
            // Without this sort, the same connector could produce different roots between runs.
            for (OpenGate gate : CONNECTOR_OPEN_GATES.stream()
                    .sorted(Comparator.comparing(Enum::name)).toList()) {
                field(digest, "open_gate", gate.name());
            }
            return HexFormat.of().formatHex(digest.digest());
        }

        /**
         * An outer digest sees a connector only through its root, so any field change reaches the
         * outer digest by way of that root.
         */
        private void writeCanonical(MessageDigest digest) {
            field(digest, "generated_connector_root_sha256", rootSha256);
        }
    }

    public enum Stage { EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE }

    public static final class PadAccessBinding {
        private final String padId, ownerId, publicSpaceKind, padRootSha256,
                accessNodeId, accessNodeRootSha256, networkNodeRootSha256, sidewalkPortId,
                sidewalkPortRootSha256, accessLinkId, routedLinkRootSha256, corridorDomainRootSha256,
                exactRoadNetworkReceiptRootSha256, roadNetworkRootSha256, rootSha256;
        private final ExactTerracePadResolver.PadKind padKind;
        private final CityBuildingMetadataAdapter.Direction facing;
        private final CatalogPlacementTransform.WorldPosition worldPosition, sidewalkPortCenter;
        private final List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells;
        private final List<HorizontalDomain> accessLinkDomains;

        private PadAccessBinding(ExactTerracePadResolver.ResolvedPad pad,
                ExactTerracedLocalRoadNetworkSolver.AccessNode access,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link, String networkNodeRootSha256,
                String exactRoadNetworkReceiptRootSha256, String roadNetworkRootSha256) {
            Objects.requireNonNull(port, "S6 sidewalk port");
            Objects.requireNonNull(link, "S6 sidewalk routed link");
            padId = pad.id();
            ownerId = pad.ownerId();
            padKind = pad.kind();
            // Pads that are not public-space pads get an empty kind string. That empty string is
            // still hashed as public_space_kind.
            publicSpaceKind = pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicSpacePad
                    ? publicSpacePad.publicSpaceKind().name() : "";
            facing = access.facing();
            // The access position is narrowed with int casts before it becomes a world position.
            // These narrowed values are the ones hashed as world_x, world_y and world_z.
            worldPosition = new CatalogPlacementTransform.WorldPosition((int) access.position().x(),
                    (int) access.position().surfaceY(), (int) access.position().z());
            padRootSha256 = padRoot(pad);
            accessNodeId = access.id();
            accessNodeRootSha256 = requireRoot(port.accessNodeRootSha256(), "S6 access node");
            this.networkNodeRootSha256 = requireRoot(networkNodeRootSha256, "S6 network node");
            // The port has to name this pad, this access node and this facing, must match its own
            // recomputed root, and must point at this routed link and its corridor domain. Any
            // mismatch rejects the whole binding.
            require(port.padId().equals(padId) && port.accessNodeId().equals(accessNodeId)
                            && port.facing() == facing && port.rootSha256()
                            .equals(port.canonicalRootSha256())
                            && port.accessLinkId().equals(link.id())
                            && port.routedLinkRootSha256().equals(link.rootSha256())
                            && port.corridorDomainRootSha256().equals(link.corridorDomainRootSha256()),
                    "S5/S6 binding differs from its exact sidewalk port/access link");
            sidewalkPortId = port.id();
            sidewalkPortRootSha256 = requireRoot(port.rootSha256(), "S6 sidewalk port");
            accessLinkId = port.accessLinkId();
            routedLinkRootSha256 = requireRoot(link.rootSha256(), "S6 sidewalk routed link");
            corridorDomainRootSha256 = requireRoot(link.corridorDomainRootSha256(), "S6 sidewalk corridor domain");
            sidewalkPortCenter = ExactAuthoredPublicAccessClosure.worldPosition(port.center());
            sidewalkPortSurfaceCells = port.surfaceCells().stream().map(ExactAuthoredPublicAccessClosure::worldPosition)
                    .sorted(Comparator.comparingInt(CatalogPlacementTransform.WorldPosition::x)
                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::z)
                            .thenComparingInt(CatalogPlacementTransform.WorldPosition::y)).toList();
            // The sort by x, then z, then y fixes the cell order whatever order the port lists
            // them in, so the hash loop in canonicalRoot stays stable. Exactly three cells are
            // required, and the middle one must be the port center. For example, cells at x 9, 10
            // and 11 on one z and y only pass if the center is x 10.
            require(sidewalkPortSurfaceCells.size() == 3 && sidewalkPortSurfaceCells.get(1).equals(sidewalkPortCenter),
                    "S6 sidewalk port is not one exact canonical three-cell band");
            accessLinkDomains = ExactAuthoredPublicAccessClosure.routedHorizontalDomains(link);
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(exactRoadNetworkReceiptRootSha256, "S6 road receipt");
            this.roadNetworkRootSha256 = requireRoot(roadNetworkRootSha256, "S6 road network");
            // This must stay the last assignment. canonicalRoot reads every field directly, so
            // moving it earlier would hash nulls or throw.
            rootSha256 = canonicalRoot(this);
        }

        public String padId() { return padId; }
        public String ownerId() { return ownerId; }
        public ExactTerracePadResolver.PadKind padKind() { return padKind; }
        public String publicSpaceKind() { return publicSpaceKind; }
        public CityBuildingMetadataAdapter.Direction facing() { return facing; }
        public CatalogPlacementTransform.WorldPosition worldPosition() { return worldPosition; }
        public String padRootSha256() { return padRootSha256; }
        public String accessNodeId() { return accessNodeId; }
        public String accessNodeRootSha256() { return accessNodeRootSha256; }
        public String networkNodeRootSha256() { return networkNodeRootSha256; }
        public String sidewalkPortId() { return sidewalkPortId; }
        public String sidewalkPortRootSha256() { return sidewalkPortRootSha256; }
        public String accessLinkId() { return accessLinkId; }
        public String routedLinkRootSha256() { return routedLinkRootSha256; }
        public String corridorDomainRootSha256() { return corridorDomainRootSha256; }
        public CatalogPlacementTransform.WorldPosition sidewalkPortCenter() { return sidewalkPortCenter; }
        public List<CatalogPlacementTransform.WorldPosition> sidewalkPortSurfaceCells() { return sidewalkPortSurfaceCells; }
        public List<HorizontalDomain> accessLinkDomains() { return accessLinkDomains; }
        public String exactRoadNetworkReceiptRootSha256() { return exactRoadNetworkReceiptRootSha256; }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public String rootSha256() { return rootSha256; }
        /**
         * This recomputes the root from the current fields, so comparing it with rootSha256
         * re-verifies the stored value.
         */
        public String canonicalRootSha256() { return canonicalRoot(this); }

        /**
         * Field names, their order and the schema string define the binding root. Changing any of
         * them changes every stored root, even when the inputs are identical. List counts are
         * written before their elements so one list's end cannot be confused with the next field.
         */
        private static String canonicalRoot(PadAccessBinding binding) {
            MessageDigest d = ExactTerrainSourceDescriptor.sha256();
            field(d, "schema", "dtc-cities:s5-s6-pad-access-binding:v2");
            field(d, "pad_id", binding.padId); field(d, "owner_id", binding.ownerId);
            field(d, "pad_kind", binding.padKind.name()); field(d, "public_space_kind", binding.publicSpaceKind);
            field(d, "facing", binding.facing.name()); field(d, "world_x", binding.worldPosition.x());
            field(d, "world_y", binding.worldPosition.y()); field(d, "world_z", binding.worldPosition.z());
            field(d, "pad_root_sha256", binding.padRootSha256); field(d, "access_node_id", binding.accessNodeId);
            field(d, "access_node_root_sha256", binding.accessNodeRootSha256);
            field(d, "network_node_root_sha256", binding.networkNodeRootSha256);
            field(d, "sidewalk_port_id", binding.sidewalkPortId);
            field(d, "sidewalk_port_root_sha256", binding.sidewalkPortRootSha256);
            field(d, "access_link_id", binding.accessLinkId);
            field(d, "routed_link_root_sha256", binding.routedLinkRootSha256);
            field(d, "corridor_domain_root_sha256", binding.corridorDomainRootSha256);
            field(d, "sidewalk_port_center_x", binding.sidewalkPortCenter.x());
            field(d, "sidewalk_port_center_y", binding.sidewalkPortCenter.y());
            field(d, "sidewalk_port_center_z", binding.sidewalkPortCenter.z());
            field(d, "sidewalk_port_cell_count", binding.sidewalkPortSurfaceCells.size());
            for (CatalogPlacementTransform.WorldPosition cell : binding.sidewalkPortSurfaceCells) {
                field(d, "sidewalk_port_cell_x", cell.x());
                field(d, "sidewalk_port_cell_y", cell.y());
                field(d, "sidewalk_port_cell_z", cell.z());
            }
            field(d, "access_link_domain_count", binding.accessLinkDomains.size());
            binding.accessLinkDomains.forEach(domain -> domain.writeCanonical(d));
            field(d, "exact_road_network_receipt_root_sha256", binding.exactRoadNetworkReceiptRootSha256);
            field(d, "road_network_root_sha256", binding.roadNetworkRootSha256);
            return HexFormat.of().formatHex(d.digest());
        }
        /**
         * A parent digest takes in only this binding's root, not its individual fields.
         */
        private void writeCanonical(MessageDigest digest) { field(digest, "pad_access_binding_root_sha256", rootSha256); }
    }

    public static final class PreparedAuthoredAccess {
        private final String catalogDemandReceiptRootSha256, catalogGenerationRootSha256,
                nativeAssetRootSha256, nativeIndexSha256, rootSha256;
        private final ActiveBlockRegistrySnapshot registry;
        private final Map<String, TerracedCatalogDemandReceipt.CatalogBuildingEvidence> buildings;
        private final Map<String, NativeAssetCatalog.BoundVariantReceipt> variants;
        private final Map<String, Map<String, AuthoredBuildingAccessValidator.AccessProof>> proofs;
        private final Map<String, AuthoredBuildingAccessValidator.ValidationWork> validationWork;

        private PreparedAuthoredAccess(TerracedCatalogDemandReceipt demand,
                ActiveBlockRegistrySnapshot registry, NativeAssetCatalog nativeAssets,
                Function<ResourceLocation, Optional<Resource>> exactResources,
                AuthoredBuildingAccessValidator.CellSemantics semantics,
                List<TerracedCatalogDemandReceipt.CatalogBuildingEvidence> exactBuildings) {
            Objects.requireNonNull(demand, "catalog-demand receipt");
            this.registry = Objects.requireNonNull(registry, "captured registry evidence");
            Objects.requireNonNull(nativeAssets, "bound native catalog");
            Objects.requireNonNull(exactResources, "exact native resource lookup");
            Objects.requireNonNull(semantics, "owner-thread block-state semantics");
            // Only a genuine catalog-demand receipt that is neither runtime eligible nor
            // authorizing is accepted here.
            require(demand.stage() == TerracedCatalogDemandReceipt.Stage.CATALOG_DEMAND_RECEIPT
                            && !demand.runtimeEligible() && !demand.authorizesMaterialization(),
                    "Prepared authored access requires genuine non-authorizing catalog evidence");
            catalogDemandReceiptRootSha256 = demand.rootSha256();
            catalogGenerationRootSha256 = nativeAssets.boundCatalogRootSha256();
            nativeAssetRootSha256 = nativeAssets.assetRootSha256();
            nativeIndexSha256 = nativeAssets.indexSha256();
            TerracedWorldPinIdentity pin = demand.planningBasis().worldPinIdentity();
            // The registry, catalog generation and native assets must all agree with the demand's
            // world pin and with each other before any building is processed.
            requireRootEquals(pin.activeRegistryRootSha256(), registry.rootSha256(), "prepared registry/world pin");
            requireRootEquals(demand.catalogGenerationReceipt().descriptor().rootSha256(),
                    catalogGenerationRootSha256, "prepared catalog/native generation");
            requireRootEquals(pin.worldCatalogPin().rootSha256(), catalogGenerationRootSha256, "prepared world/catalog");
            requireRootEquals(pin.nativeAssets().rootSha256(), nativeAssetRootSha256, "prepared world/native assets");
            // The building set must be non-empty and no larger than the demanded catalog.
            // Membership and uniqueness are checked per building below.
            require(!exactBuildings.isEmpty() && exactBuildings.size() <= demand.catalogBuildings().size(),
                    "Prepared authored building closure differs from its actual demanded catalog");
            // TreeMaps keep every map in key order, so iteration and any hashing over them do not
            // depend on input order.
            var orderedBuildings = new java.util.TreeMap<String, TerracedCatalogDemandReceipt.CatalogBuildingEvidence>();
            var orderedVariants = new java.util.TreeMap<String, NativeAssetCatalog.BoundVariantReceipt>();
            var orderedProofs = new java.util.TreeMap<String, Map<String, AuthoredBuildingAccessValidator.AccessProof>>();
            var orderedWork = new java.util.TreeMap<String, AuthoredBuildingAccessValidator.ValidationWork>();
            for (var building : exactBuildings) {
                // put returns null only for the first building with a given ID, so a repeated ID
                // fails here.
                require(demand.catalogBuildings().contains(building)
                                && orderedBuildings.put(building.buildingId(), building) == null,
                        "Prepared authored building is foreign or duplicated");
                NativeAssetCatalog.BoundVariantReceipt variant = nativeAssets.requireBoundVariant(building.buildingId());
                requireVariantEquals(building.nativeVariant(), variant);
                requireRootEquals(building.catalogRootSha256(), catalogGenerationRootSha256,
                        "prepared building/catalog");
                requireRootEquals(building.nativeAssetRootSha256(), nativeAssetRootSha256,
                        "prepared building/native");
                orderedVariants.put(building.buildingId(), variant);

                CityBuildingMetadataAdapter.Profile profile = building.profile();
                // Each building needs between 1 and 256 entrances.
                require(!profile.entrances().isEmpty() && profile.entrances().size() <= 256,
                        "Prepared authored entrance closure exceeds its existing work budget");
                var entranceProofs = new java.util.TreeMap<String, AuthoredBuildingAccessValidator.AccessProof>();
                // Resource locations are ordered by their string form, so payload order is
                // deterministic.
                var payloads = new java.util.TreeMap<ResourceLocation, String>(
                        java.util.Comparator.comparing(ResourceLocation::toString));
                long routeCells = 0, evaluatedCells = 0;
                // The validation session is closed when this block ends. Its work is read inside
                // the block, before it closes.
                try (var validation = AuthoredBuildingAccessValidator.openValidationSession(nativeAssets, exactResources)) {
                    // Entrances are proved in anchor ID order, which keeps proof and payload
                    // merging order stable.
                    for (var entrance : profile.entrances().stream()
                            .sorted(java.util.Comparator.comparing(
                                    CityBuildingMetadataAdapter.Entrance::anchorId)).toList()) {
                        // An entrance whose road frontage ID is absent from the profile fails here
                        // with a NullPointerException.
                        var frontage = Objects.requireNonNull(profile.roadFrontages().get(entrance.roadFrontageId()));
                        var proof = prove(withAccess(profile.toCandidate(), accessMetadata(profile, entrance, frontage)),
                                building, validation, semantics);
                        mergePayloads(payloads, proof.payloadSha256(), variant);
                        require(entranceProofs.put(entrance.anchorId(), proof) == null,
                                "Duplicate prepared entrance ID");
                        // Math.addExact throws if the two leg sizes overflow an int. The running
                        // total is held to 1048576 route cells. Both counters are declared inside
                        // the building loop, so these budgets apply per building.
                        routeCells = boundedAdd(routeCells, Math.addExact(proof.route().entranceToFrontage().size(),
                                proof.route().frontageToEdge().size()), 1048576L,
                                "Prepared authored route budget exceeded");
                        // The expected-cell budget is 3145728, three times the route budget, and
                        // is also counted per building.
                        evaluatedCells = boundedAdd(evaluatedCells, proof.route().expectedCells().size(),
                                3145728L, "Prepared authored expected-cell budget exceeded");
                    }
                    orderedWork.put(building.buildingId(), validation.work());
                }
                // firstEntry cannot be null here because there is at least one entrance and each
                // one adds a proof. Every entrance proof must then carry the same native padding
                // closure as the first, in anchor ID order.
                AuthoredBuildingAccessValidator.NativePaddingClosure padding =
                        entranceProofs.firstEntry().getValue().nativePaddingClosure();
                require(entranceProofs.values().stream().allMatch(one -> one.nativePaddingClosure().equals(padding)),
                        "Prepared entrances differ on their actual native padding");
                orderedProofs.put(building.buildingId(), Collections.unmodifiableMap(entranceProofs));
            }
            buildings = Collections.unmodifiableMap(orderedBuildings);
            variants = Collections.unmodifiableMap(orderedVariants);
            proofs = Collections.unmodifiableMap(orderedProofs);
            validationWork = Collections.unmodifiableMap(orderedWork);
            // This runs after all maps are assigned, because preparedAuthoredRoot reads them from
            // this instance.
            rootSha256 = preparedAuthoredRoot(this);
        }
        public String rootSha256() { return rootSha256; }
        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
        /**
         * Prepared access is evidence only. It is never runtime eligible and never authorizes
         * materialization.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

/*
 * Prepared, root-checked contexts against which generated connectors are validated using S4
 * terrain, S5 pads and S6 roads.
 */

    /**
     * One exact S4-S6 context shared by every connector candidate checked against it.
     */
    public static final class PreparedConnectorEdgeScope {
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final String padRoot;
        private final String roadRoot;
        private final String coarseRoot;
        private final PreparedConnectorTerrain preparedTerrain;
        private final PreparedConnectorRoadSpace roadSpace;
        private final long preparationCellVisits;
        private final String rootSha256;

        /**
         * Every receipt must match its own canonical root and cross-reference the others before
         * any index is built, so a scope can never mix evidence from different derivations.
         */
        private PreparedConnectorEdgeScope(
                ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads) {
            this.terrain = Objects.requireNonNull(terrain, "connector edge S4 terrain");
            Objects.requireNonNull(pads, "connector edge S5 pads");
            Objects.requireNonNull(roads, "connector edge S6 roads");
            requireRootEquals(terrain.rootSha256(), terrain.canonicalRootSha256(), "connector edge S4");
            requireRootEquals(pads.rootSha256(), pads.canonicalRootSha256(), "connector edge S5");
            requireRootEquals(roads.rootSha256(), roads.canonicalRootSha256(), "connector edge S6");
            requireRootEquals(terrain.rootSha256(),
                    pads.exactTerraceSnapshotDerivationRootSha256(), "connector edge S4/S5");
            requireRootEquals(terrain.terraceTerrainSnapshotRootSha256(),
                    roads.terraceTerrainSnapshotRootSha256(), "connector edge S4/S6 snapshot");
            requireRootEquals(terrain.rootSha256(),
                    roads.exactTerraceSnapshotDerivationRootSha256(), "connector edge S4/S6");
            requireRootEquals(pads.rootSha256(),
                    roads.exactTerracePadResolutionRootSha256(), "connector edge S5/S6");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    pads.planningBasisRootSha256(), "connector edge S4/S5 basis");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    roads.planningBasisRootSha256(), "connector edge S4/S6 basis");
            // Only evidence that neither is runtime-eligible nor authorizes materialization is
            // accepted; any authorizing receipt fails construction.
            require(!terrain.runtimeEligible() && !terrain.authorizesMaterialization()
                    && !pads.runtimeEligible() && !pads.authorizesMaterialization()
                    && !roads.runtimeEligible() && !roads.authorizesMaterialization(),
                    "Connector edge context requires non-authorizing evidence");
            this.padRoot = pads.rootSha256();
            this.roadRoot = roads.rootSha256();
            this.coarseRoot = pads.coarseLayoutReceiptRootSha256();
            // Both indexes charge one shared counter, so preparationCellVisits is the sum of
            // terrain and road-space indexing work.
            ConnectorSearchWork work = new ConnectorSearchWork();
            this.preparedTerrain = new PreparedConnectorTerrain(
                    terrain, pads, work::addCellVisits);
            this.roadSpace = prepareConnectorRoadSpace(roads.network(), work::addCellVisits);
            this.preparationCellVisits = work.candidateCellVisits();
            // The scope root binds the S4, S5 and S6 roots and the preparation visit count, so
            // different indexing work yields a different root.
            this.rootSha256 = connectorEdgeScopeRoot(
                    terrain.rootSha256(), padRoot, roadRoot, preparationCellVisits);
        }

        public String rootSha256() { return rootSha256; }
        public long preparationCellVisits() { return preparationCellVisits; }

        /**
         * Reuse of a prepared scope is allowed only with the same S5 and S6 receipts it was built
         * from.
         */
        private void requireBound(ExactTerracePadResolver.Receipt pads,
                ExactTerracedLocalRoadNetworkSolver.Receipt roads) {
            requireRootEquals(padRoot, pads.rootSha256(), "prepared connector edge S5 reuse");
            requireRootEquals(roadRoot, roads.rootSha256(), "prepared connector edge S6 reuse");
        }

        /**
         * The foreign-root check runs first; the surface cells are derived once and shared by the
         * landing, road-space and guard-scope checks.
         */
        void requireCandidate(GeneratedConnector connector,
                List<CatalogPlacementTransform.WorldPosition> stairPositions,
                LongConsumer work) {
            // This is an IllegalStateException rather than a ConnectorGeometryRejection, so it
            // carries no ConnectorRejectionReason.
            if (!roadRoot.equals(connector.exactRoadNetworkReceiptRootSha256())) {
                throw new IllegalStateException("Connector edge candidate has a foreign S6 root");
            }
            requireRootEquals(roadSpace.networkRootSha256(),
                    connector.roadNetworkRootSha256(), "connector road-space actual network");
            TreeSet<ExactTerracedFunctionalGeometryClosure.CellPosition> surface =
                    ExactTerracedFunctionalGeometryClosure.connectorSurfaceCells(connector, work);
            requireSpawnLandingReservation(preparedTerrain, connector.padId(), surface, Set.of(), work);
            requireConnectorRoadSpace(roadSpace, connector.centerline(), connector.widthBands(),
                    surface, stairPositions, work);
            requireConnectorGuardScope(preparedTerrain, roadSpace.ordinaryRoadJoins,
                    rootSha256, connector.padId(), connector.id(), surface, stairPositions, work);
        }
    }

    /** Exact S6 road/headroom columns with owner-derived full or lower sealing authority. */
    static final class PreparedConnectorRoadSpace {
        private final String networkRoot;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                List<TerraceCorridorNetwork.OwnedIntervention>> columns;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellPosition> ordinaryRoadJoins;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellPosition> fullOrdinarySurfaces;

        /**
         * Indexes owned interventions by (x, z) column so each connector cell inspects only the
         * interventions in its own column.
         */
        private PreparedConnectorRoadSpace(TerraceCorridorNetwork.Network network, LongConsumer work) {
            Objects.requireNonNull(network, "actual connector road network");
            Objects.requireNonNull(work, "connector road index work");
            this.networkRoot = network.rootSha256();
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> mutableColumns = new TreeMap<>();
            long ownedColumns = 0L;
            for (TerraceCorridorNetwork.OwnedIntervention owned : network.ownedInterventions()) {
                work.accept(1L);
                RoadCorridorPlanner.Intervention intervention = owned.intervention();
                mutableColumns.computeIfAbsent(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                        intervention.x(), intervention.z()), ignored -> new ArrayList<>()).add(owned);
                // The counter counts every intervention rather than distinct columns, so the bound
                // caps the total number of interventions.
                require(++ownedColumns <= ExactTerracedFunctionalGeometryClosure.WorkCounters.maximumFunctionalCells(),
                        "Connector owned-road interval index exceeds the existing functional-cell bound");
            }
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> immutableColumns = new TreeMap<>();
            for (Map.Entry<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    List<TerraceCorridorNetwork.OwnedIntervention>> column : mutableColumns.entrySet()) {
                // Copying a column is charged one visit plus one per intervention; for example, a
                // column with 3 interventions costs 4.
                work.accept(Math.addExact(1L, column.getValue().size()));
                immutableColumns.put(column.getKey(), List.copyOf(column.getValue()));
            }
            work.accept(immutableColumns.size());
            // Order is lost here, but columns are only read through getOrDefault.
            this.columns = Map.copyOf(immutableColumns);
            HashSet<ExactTerracedFunctionalGeometryClosure.CellPosition> ordinary = new HashSet<>();
            HashSet<ExactTerracedFunctionalGeometryClosure.CellPosition> fullOrdinary = new HashSet<>();
            for (TerraceCorridorNetwork.OwnedSurface owned : network.ownedSurfaces()) {
                work.accept(1L);
                RoadCorridorPlanner.Surface surface = owned.surface();
                // Only SURFACE and OPEN_CUT segments count as ordinary road; every other segment
                // is skipped.
                if (surface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && surface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT) continue;
                ExactTerracedFunctionalGeometryClosure.CellPosition position =
                        new ExactTerracedFunctionalGeometryClosure.CellPosition(
                                surface.x(), surface.bodyY(), surface.z());
                ordinary.add(position);
                // Lower slabs are ordinary joins but not full surfaces, so a connector surface
                // overlapping an intervention on a lower slab is rejected.
                if (!surface.isLowerSlab()) fullOrdinary.add(position);
                require(ordinary.size() <= ExactTerracedFunctionalGeometryClosure.WorkCounters.maximumFunctionalCells(),
                        "Connector ordinary-road surface index exceeds the existing functional-cell bound");
            }
            work.accept(Math.addExact((long) ordinary.size(), (long) fullOrdinary.size()));
            this.ordinaryRoadJoins = Set.copyOf(ordinary);
            this.fullOrdinarySurfaces = Set.copyOf(fullOrdinary);
        }

        String networkRootSha256() { return networkRoot; }

        /**
         * Checks the surface cell (offset 0) and two headroom cells (offsets 1 and 2) against
         * interventions in the same column. A column with no interventions always passes. Work is
         * 1 + 3 × (1 + column size); for example, 2 interventions cost 10.
         */
        void requireSurfaceAndHeadroom(
                ExactTerracedFunctionalGeometryClosure.CellPosition surface, boolean stair,
                LongConsumer work) {
            Objects.requireNonNull(surface, "connector road-space surface");
            Objects.requireNonNull(work, "connector road-space work");
            work.accept(1L);
            List<TerraceCorridorNetwork.OwnedIntervention> column = columns.getOrDefault(
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(surface.x(), surface.z()), List.of());
            for (int claimOffset = 0; claimOffset <= 2; claimOffset++) {
                work.accept(1L);
                ExactTerracedFunctionalGeometryClosure.CellPosition claim = new ExactTerracedFunctionalGeometryClosure.CellPosition(
                        surface.x(), Math.addExact(surface.y(), claimOffset), surface.z());
                for (TerraceCorridorNetwork.OwnedIntervention owned : column) {
                    work.accept(1L);
                    RoadCorridorPlanner.Intervention intervention = owned.intervention();
                    // Intervention y bounds are inclusive at both ends.
                    if (claim.y() < intervention.minY() || claim.y() > intervention.maxY()) continue;
                    RoadCorridorPlanner.Action action = intervention.action();
                    // Headroom may only share clearing actions; the surface may only join a full ordinary road surface.
                    boolean disqualifying = claimOffset > 0
                            ? action != RoadCorridorPlanner.Action.CLEARANCE
                            && action != RoadCorridorPlanner.Action.EXCAVATION
                            : stair || !fullOrdinarySurfaces.contains(surface)
                            || (action != RoadCorridorPlanner.Action.SURFACE
                            && action != RoadCorridorPlanner.Action.LOCAL_DECK);
                    // The first disqualifying overlap throws, so the message reports the lowest
                    // offending offset and the first such intervention in column order.
                    if (!disqualifying) continue;
                    throw new ConnectorGeometryRejection(
                            ConnectorRejectionReason.ROAD_INTERVENTION_CONFLICT,
                            "Connector conflicts with an actual owned road interval: claim="
                            + (claimOffset == 0 ? "SURFACE" : "HEADROOM") + "; position=" + claim
                            + "; connector_surface=" + surface + "; stair=" + stair + "; action=" + action
                            + "; min_y=" + intervention.minY() + "; max_y=" + intervention.maxY()
                            + "; owner=" + owned.ownerLinkId() + "; owned_root=" + owned.rootSha256()
                            + "; network_root=" + networkRoot);
                }
            }
        }
    }

    /** Exact S4/S5 column indexes of pad targets, water caps, footprint-roof halos and spawn landings. */
    private static final class PreparedConnectorTerrain {
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final ExactTerracePadResolver.Receipt pads;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                ExactTerracePadResolver.ResolvedPad> targets;
        private final Map<ExactTerracedFunctionalGeometryClosure.CellColumn,
                ExactTerracePadResolver.ResolvedSurfaceWaterCap> roofs;
        private final Set<ExactTerracedFunctionalGeometryClosure.CellColumn> footprintRoofHalo;
        private final Map<String, SpawnLandingReservation> spawnLandingReservations;
        private final String rootSha256;

        /**
         * Repeats the S4/S5 root checks so this index never depends on the caller having validated
         * them.
         */
        private PreparedConnectorTerrain(ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads, LongConsumer work) {
            this.terrain = Objects.requireNonNull(terrain, "connector S4 terrain");
            this.pads = Objects.requireNonNull(pads, "connector S5 pads");
            requireRootEquals(terrain.rootSha256(), terrain.canonicalRootSha256(), "connector S4");
            requireRootEquals(pads.rootSha256(), pads.canonicalRootSha256(), "connector S5");
            requireRootEquals(terrain.rootSha256(),
                    pads.exactTerraceSnapshotDerivationRootSha256(), "connector S4/S5");
            requireRootEquals(terrain.planningBasisRootSha256(),
                    pads.planningBasisRootSha256(), "connector S4/S5 basis");

            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    ExactTerracePadResolver.ResolvedPad> targetIndex = new TreeMap<>();
            TreeMap<String, SpawnLandingReservation> landings = new TreeMap<>();
            for (ExactTerracePadResolver.ResolvedPad pad : pads.resolvedPads()) {
                work.accept(1L);
                if (pad instanceof ExactTerracePadResolver.ResolvedPublicSpacePad publicPad) {
                    // Only public-space pads can reserve a spawn landing; a null result means the
                    // pad reserves none.
                    SpawnLandingReservation landing = spawnLandingReservation(publicPad);
                    if (landing != null) {
                        // A pad id may hold at most one landing reservation.
                        require(landings.put(pad.id(), landing) == null,
                                "Connector edge context has repeated spawn-landing reservations");
                    }
                }
                // Long counters keep origin + width from overflowing int; toIntExact still throws
                // if a covered column lies outside int range. For example, origin x 5 with width 3
                // covers x 5, 6 and 7.
                for (long x = pad.origin().x(); x < (long) pad.origin().x() + pad.width(); x++) {
                    for (long z = pad.origin().z(); z < (long) pad.origin().z() + pad.depth(); z++) {
                        work.accept(1L);
                        // Each column may belong to at most one pad; any overlap fails
                        // construction.
                        require(targetIndex.put(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                                Math.toIntExact(x), Math.toIntExact(z)), pad) == null,
                                "Connector edge context has overlapping S5 pad targets");
                        // Checked after every insert, so construction fails as soon as the fixed
                        // 131072-column cap is passed.
                        require(targetIndex.size() <= 131072,
                                "Connector edge S5 target index exceeds its existing column bound");
                    }
                }
            }
            TreeMap<ExactTerracedFunctionalGeometryClosure.CellColumn,
                    ExactTerracePadResolver.ResolvedSurfaceWaterCap> roofIndex = new TreeMap<>();
            for (ExactTerracePadResolver.ResolvedSurfaceWaterCap roof : pads.surfaceWaterCaps()) {
                work.accept(1L);
                // At most one water cap per column.
                require(roofIndex.put(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                        roof.cell().x(), roof.cell().z()), roof) == null,
                        "Connector edge context has repeated S5 cap columns");
            }
            HashSet<ExactTerracedFunctionalGeometryClosure.CellColumn> coveredRoofHalo = new HashSet<>();
            for (ExactFinitePadSubbase.Plan plan : pads.finitePadSubbases()) {
                work.accept(1L);
                for (ExactFinitePadSubbase.Component component : plan.components()) {
                    work.accept(1L);
                    // Only water-roof components contribute to the halo.
                    if (!component.waterRoof()) continue;
                    for (NaturalTerrainProfile.Cell column : component.columns()) {
                        // The halo is the column plus its four orthogonal neighbours, without
                        // diagonals. For example, column (3, 4) adds (3, 4), (2, 4), (3, 3), (3,
                        // 5) and (4, 4); the set removes overlaps between neighbouring columns.
                        for (int[] offset : new int[][] {
                                {0, 0}, {-1, 0}, {0, -1}, {0, 1}, {1, 0}}) {
                            work.accept(1L);
                            coveredRoofHalo.add(new ExactTerracedFunctionalGeometryClosure.CellColumn(
                                    Math.addExact(column.x(), offset[0]),
                                    Math.addExact(column.z(), offset[1])));
                            require(coveredRoofHalo.size() <= ExactTerracedFunctionalGeometryClosure.WorkCounters
                                    .maximumFunctionalCells(), "Connector edge footprint-roof index exceeds the S8 bound");
                        }
                    }
                }
            }
            // Charges the final copies of all three indexes.
            work.accept(Math.addExact(Math.addExact((long) targetIndex.size(), (long) roofIndex.size()),
                    coveredRoofHalo.size()));
            this.targets = Map.copyOf(targetIndex);
            this.roofs = Map.copyOf(roofIndex);
            this.footprintRoofHalo = Set.copyOf(coveredRoofHalo);
            this.spawnLandingReservations = Map.copyOf(landings);
            // The root hashes only the schema and the S4 and S5 roots, because every index here is
            // built from those two receipts.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:connector-terrain-index:v1");
            field(digest, "s4_root", terrain.rootSha256());
            field(digest, "s5_root", pads.rootSha256());
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        /**
         * A water height is permitted if the owner column lies in a footprint-roof halo, or is
         * accepted by the support-roof check or the natural-shore check, tried in that order. The
         * at column may have no cap or pad target, in which case null is passed on.
         */
        private boolean permittedWaterHeight(
                ExactTerracedFunctionalGeometryClosure.CellPosition at,
                ExactTerracedFunctionalGeometryClosure.CellPosition owner,
                int height, String name, LongConsumer work) {
            work.accept(1L);
            ExactTerracedFunctionalGeometryClosure.CellColumn atColumn =
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(at.x(), at.z());
            ExactTerracedFunctionalGeometryClosure.CellColumn ownerColumn =
                    new ExactTerracedFunctionalGeometryClosure.CellColumn(owner.x(), owner.z());
            return footprintRoofHalo.contains(ownerColumn)
                    || ExactTerracedFunctionalGeometryClosure.samePadSupportRoofWater(
                    roofs.get(atColumn), owner.x(), height, owner.z(), at, name)
                    || ExactTerracedFunctionalGeometryClosure.samePadNaturalShoreWater(terrain, targets.get(atColumn),
                    targets.containsKey(ownerColumn), owner.x(), height, owner.z(), at, name, work);
        }
    }

    public record ProjectedCell(
            SourcePosition sourcePosition,
            CatalogPlacementTransform.WorldPosition worldPosition,
            String sourceBlockState,
            boolean openable
    ) {
        /**
         * The state is stored as given, but a blank state is rejected here so it can never reach a
         * canonical hash.
         */
        public ProjectedCell {
            Objects.requireNonNull(sourcePosition, "source position");
            Objects.requireNonNull(worldPosition, "world position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState,
                    "source block state");
            require(!sourceBlockState.isBlank(), "Source block state is blank");
        }

        /**
         * The prefix lets the same cell layout be hashed under different roles without two roles
         * producing identical field names.
         */
        private void writeCanonical(MessageDigest digest, String prefix) {
            sourcePosition.writeCanonical(digest, prefix + "_source");
            field(digest, prefix + "_world_x", worldPosition.x());
            field(digest, prefix + "_world_y", worldPosition.y());
            field(digest, prefix + "_world_z", worldPosition.z());
            field(digest, prefix + "_source_block_state", sourceBlockState);
            field(digest, prefix + "_openable", openable);
        }
    }

    public record ProjectedNativePaddingWrite(SourcePosition sourcePosition,
                                              CatalogPlacementTransform.WorldPosition worldPosition,
                                              String sourceBlockState) {
        public ProjectedNativePaddingWrite {
            Objects.requireNonNull(sourcePosition, "native padding source position");
            Objects.requireNonNull(worldPosition, "native padding world position");
            sourceBlockState = Objects.requireNonNull(sourceBlockState,
                    "native padding source block state");
            require(!sourceBlockState.isBlank(), "Native padding source block state is blank");
        }

        private void writeCanonical(MessageDigest digest) {
            sourcePosition.writeCanonical(digest, "native_padding_source");
            field(digest, "native_padding_world_x", worldPosition.x());
            field(digest, "native_padding_world_y", worldPosition.y());
            field(digest, "native_padding_world_z", worldPosition.z());
            field(digest, "native_padding_source_block_state", sourceBlockState);
        }
    }

    public static final class ProjectedNativePaddingClosure {
        private final String catalogPlacementTransformRootSha256;
        private final String nativeVariantSha256;
        private final String nativeResourceListRootSha256;
        private final List<ProjectedNativePaddingWrite> writes;
        private final long cellsInspected;
        private final long validatedPayloadBytes;
        private final List<PayloadRead> payloadsRead;
        private final String rootSha256;

        private ProjectedNativePaddingClosure(String placementTransformRoot, String variantSha256,
                                              String resourceListRoot,
                                              List<ProjectedNativePaddingWrite> projectedWrites,
                                              long cellsInspected, long validatedPayloadBytes,
                                              List<PayloadRead> reads) {
            catalogPlacementTransformRootSha256 = requireRoot(placementTransformRoot,
                    "native padding placement transform");
            nativeVariantSha256 = requireRoot(variantSha256, "native padding variant");
            nativeResourceListRootSha256 = requireRoot(resourceListRoot,
                    "native padding resource list");
            writes = List.copyOf(Objects.requireNonNull(projectedWrites,
                    "projected native padding writes"));
            // Writes must already be in SourcePosition order, hold at most 65536 entries, and
            // repeat neither a source nor a world position. This makes the list, and so the root,
            // canonical for a given set of writes.
            require(writes.size() <= 65536 && writes.equals(writes.stream()
                            .sorted(Comparator.comparing(ProjectedNativePaddingWrite::sourcePosition)).toList())
                            && writes.stream().map(ProjectedNativePaddingWrite::sourcePosition).distinct().count()
                            == writes.size() && writes.stream().map(ProjectedNativePaddingWrite::worldPosition)
                            .distinct().count() == writes.size(),
                    "Projected native padding writes are unbounded, unsorted or duplicated");
            // Both counters are bounded, so forged or runaway totals fail here rather than being
            // hashed into the root.
            require(cellsInspected >= 0L && cellsInspected <= 8388608L,
                    "Native padding inspected-cell count is outside bounds");
            this.cellsInspected = cellsInspected;
            require(validatedPayloadBytes >= 0L && validatedPayloadBytes <= 67108864L,
                    "Native padding validated-payload byte count is outside bounds");
            this.validatedPayloadBytes = validatedPayloadBytes;
            payloadsRead = List.copyOf(Objects.requireNonNull(reads, "native padding payload closure"));
            // Reads must be non-empty, hold at most 4096 entries, be in resourceId order, and
            // contain no identical read twice. The check compares against a sorted, distinct copy,
            // so any reordering fails.
            require(!payloadsRead.isEmpty() && payloadsRead.size() <= 4096
                            && payloadsRead.equals(payloadsRead.stream()
                            .sorted(Comparator.comparing(PayloadRead::resourceId)).distinct().toList()),
                    "Native padding payload closure is empty, unbounded or noncanonical");
            // The root is fixed once, after every field is validated. canonicalRootSha256
            // recomputes it so callers can compare the two.
            rootSha256 = canonicalRoot(this);
        }

        public String catalogPlacementTransformRootSha256() {
            return catalogPlacementTransformRootSha256;
        }

        public String nativeVariantSha256() {
            return nativeVariantSha256;
        }

        public String nativeResourceListRootSha256() {
            return nativeResourceListRootSha256;
        }

        public List<ProjectedNativePaddingWrite> writes() {
            return writes;
        }

        public long cellsInspected() {
            return cellsInspected;
        }

        public long validatedPayloadBytes() {
            return validatedPayloadBytes;
        }

        public List<PayloadRead> payloadsRead() {
            return payloadsRead;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        /**
         * The schema string, field names and field order define the hash. Changing any of them
         * changes every root produced. Each list's count is written before its elements so list
         * boundaries cannot blur.
         */
        private static String canonicalRoot(ProjectedNativePaddingClosure closure) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:projected-native-padding-closure:v2");
            field(digest, "catalog_placement_transform_root_sha256",
                    closure.catalogPlacementTransformRootSha256);
            field(digest, "native_variant_sha256", closure.nativeVariantSha256);
            field(digest, "native_resource_list_root_sha256", closure.nativeResourceListRootSha256);
            field(digest, "cells_inspected", closure.cellsInspected);
            field(digest, "validated_payload_bytes", closure.validatedPayloadBytes);
            field(digest, "payload_count", closure.payloadsRead.size());
            closure.payloadsRead.forEach(read -> read.writeCanonical(digest));
            field(digest, "write_count", closure.writes.size());
            closure.writes.forEach(write -> write.writeCanonical(digest));
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            field(digest, "projected_native_padding_root_sha256", rootSha256);
        }
    }

    static final class PreparedPublicConnectorFeasibility {
        private final PreparedConnectorTerrain prepared;
        private final ConnectorSearchWork work;

        /**
         * work must be assigned before prepared is built, because the work::addCellVisits
         * reference is bound to work when it is evaluated.
         */
        private PreparedPublicConnectorFeasibility(
                ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
                ExactTerracePadResolver.Receipt pads, LongConsumer cellVisits) {
            work = new ConnectorSearchWork(null, cellVisits);
            prepared = new PreparedConnectorTerrain(terrain, pads, work::addCellVisits);
        }

        // Checks that every public-space pad closes over its actual access, port and routed link
        // and that a connector from the pad to the port exists without touching the vehicle surface.
        void requireFeasible(TerraceCorridorNetwork.Network network,
                             List<ExactTerracedLocalRoadNetworkSolver.AccessNode> accesses,
                             List<ExactTerracedLocalRoadNetworkSolver.SidewalkPort> ports,
                             List<ExactTerracedLocalRoadNetworkSolver.RoutedLink> links,
                             Predicate<CatalogPlacementTransform.WorldPosition> vehicleSurface) {
            Objects.requireNonNull(network, "actual public connector network");
            Objects.requireNonNull(vehicleSurface, "actual public connector vehicle index");
            requireRootEquals(prepared.terrain.terraceTerrainSnapshotRootSha256(),
                    network.terrainRootSha256(), "public connector actual S4/network");
            // Access and port counts are checked against all resolved pads, not only public-space
            // ones. Link counts must match the network exactly.
            require(accesses.size() == prepared.pads.resolvedPads().size()
                    && ports.size() == accesses.size() && links.size() == network.links().size(),
                    "Public connector attempt has an incomplete actual network/target closure");
            // Each lookup map rejects a repeated key. Every entry is charged one cell visit so the
            // search budget covers this setup.
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.AccessNode> accessByPad = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.AccessNode access : accesses) {
                work.addCellVisits(1L);
                require(accessByPad.put(access.padId(), access) == null,
                        "Repeated public connector access");
            }
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.SidewalkPort> portByPad = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.SidewalkPort port : ports) {
                work.addCellVisits(1L);
                // A port whose stored root differs from its recomputed root is treated as corrupt.
                require(portByPad.put(port.padId(), port) == null
                        && port.rootSha256().equals(port.canonicalRootSha256()),
                        "Repeated or corrupt public connector port");
            }
            TreeMap<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> linkById = new TreeMap<>();
            for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : links) {
                work.addCellVisits(1L);
                require(linkById.put(link.id(), link) == null, "Repeated public connector link");
            }
            TreeMap<String, TerraceCorridorNetwork.Node> nodeById = new TreeMap<>();
            for (TerraceCorridorNetwork.Node node : network.nodes()) {
                work.addCellVisits(1L);
                require(nodeById.put(node.id(), node) == null,
                        "Repeated actual public network node");
            }
            // Every network link must have a routed link with the same id, the same endpoints and
            // the same validation root.
            for (TerraceCorridorNetwork.Link link : network.links()) {
                work.addCellVisits(1L);
                ExactTerracedLocalRoadNetworkSolver.RoutedLink routed = Objects.requireNonNull(
                        linkById.get(link.id()), "actual public network link");
                require(link.from().equals(routed.fromNodeId()) && link.to().equals(routed.toNodeId())
                        && link.validatedPlan().validationRootSha256().equals(
                        routed.validationRootSha256()), "Public connector routed link differs"
                        + " from the actual validated network");
            }
            PreparedConnectorRoadSpace space = prepareConnectorRoadSpace(network,
                    work::addCellVisits);
            // The natural terrain's minimum and maximum Y are passed as vertical limits to every
            // connector shape check.
            int limitY = prepared.terrain.snapshot().naturalTerrain().minimumY();
            int caps = prepared.terrain.snapshot().naturalTerrain().maximumY();
            for (ExactTerracePadResolver.ResolvedPad base : prepared.pads.resolvedPads()) {
                work.addCellVisits(1L);
                // Non-public pads are skipped but still charged one visit.
                if (!(base instanceof ExactTerracePadResolver.ResolvedPublicSpacePad pad)) continue;
                ExactTerracedLocalRoadNetworkSolver.AccessNode access = Objects.requireNonNull(
                        accessByPad.get(pad.id()), "actual public access");
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port = Objects.requireNonNull(
                        portByPad.get(pad.id()), "actual public port");
                ExactTerracedLocalRoadNetworkSolver.requireSidewalkPortAccessBinding(port, access);
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link = Objects.requireNonNull(
                        linkById.get(port.accessLinkId()), "actual public route");
                TerraceCorridorNetwork.Node networkAccess = Objects
                        .requireNonNull(nodeById.get(access.id()), "actual public network target");
                // This binds the public pad to one access, port, link and network node. The access
                // must be inside the city, at border distance 0, not a primary trader, and a
                // required target of the network.
                require(access.padKind() == pad.kind() && access.ownerId().equals(pad.ownerId())
                        && !access.primaryTrader() && access.insideCity()
                        && access.distanceFromCityBorderBlocks() == 0
                        && networkAccess.position().equals(access.position())
                        && network.requiredTargets().contains(access.id())
                        && port.padId().equals(pad.id()) && port.accessNodeId().equals(access.id())
                        && port.facing() == access.facing()
                        && port.routedLinkRootSha256().equals(link.rootSha256())
                        && port.corridorDomainRootSha256().equals(
                        link.corridorDomainRootSha256()),
                        "Public connector scope differs from its actual S5/access/port/link binding");
                // Access coordinates must be whole-block values before they are compared with
                // block positions.
                requireIntegral(access.position().x(), "public scope access X");
                requireIntegral(access.position().surfaceY(), "public scope access Y");
                requireIntegral(access.position().z(), "public scope access Z");
                CatalogPlacementTransform.WorldPosition target = worldPosition(port.center());
                // The search starts one block below the pad surface at the pad's access X and Z.
                // subtractExact throws instead of wrapping at the minimum int.
                CatalogPlacementTransform.WorldPosition start
                        = new CatalogPlacementTransform.WorldPosition(pad.accessX(),
                        Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
                List<CatalogPlacementTransform.WorldPosition> surface = port.surfaceCells().stream()
                        .map(ExactAuthoredPublicAccessClosure::worldPosition).toList();
                // Work is charged for the port surface and for the product of the corridor and
                // write domain sizes. multiplyExact throws if that product overflows a long.
                work.addCellVisits(surface.size());
                work.addCellVisits(Math.multiplyExact((long) link.corridorDomain().size(),
                        link.exactWriteDomain().size()));
                List<HorizontalDomain> routeDomains = routedHorizontalDomains(link);
                List<HorizontalDomain> padDomains = connectorDomains(pad, routeDomains);
                // These counters are read before the search so a failure reports only this pad's
                // attempts and visits.
                long attemptsBefore = work.candidateAttempts();
                long visitsBefore = work.candidateCellVisits();
                // The pad rectangle runs from its origin to origin plus width and depth. addExact
                // guards against int overflow.
                List<CatalogPlacementTransform.WorldPosition> interior
                        = engineeredPublicConnectorStarts(start,
                        new TerracedCoarseLayoutSolver.BlockRect(pad.origin().x(),
                        pad.origin().z(), Math.addExact(pad.origin().x(), pad.width()),
                        Math.addExact(pad.origin().z(), pad.depth())), target, port.facing(), work);
                String attemptScope = publicConnectorAttemptScopeRoot(prepared,
                        network.rootSha256(), port, link);
                try {
                    // Candidate starts are tried nearest first, and the first one whose route
                    // yields a shape that passes every check below is accepted.
                    firstSuccessfulNearestCandidate(interior, candidateStart
                            -> tryPublicConnectorRoutes(pad, candidateStart, target,
                            port.facing(), work, centers -> {
                        ConnectorShape shape = connectorShapeFromCenters(centers, null,
                                port.facing(), surface);
                        // With a single center the port facing is the start direction. Otherwise
                        // the direction runs from the first center to the second.
                        requireConnectorShape(shape, target, surface,
                                centers.size() == 1 ? port.facing()
                                        : cardinalDirection(centers.getFirst(), centers.get(1)),
                                port.facing(), limitY, caps, padDomains);
                        TreeSet<ExactTerracedFunctionalGeometryClosure.CellPosition> cells
                                = ExactTerracedFunctionalGeometryClosure.connectorSurfaceCells(
                                shape.widthBands(), shape.landings(), work::addCellVisits);
                        // No extra cells are exempted from the spawn landing reservation for
                        // public connectors.
                        requireSpawnLandingReservation(prepared, pad.id(), cells, Set.of(),
                                work::addCellVisits);
                        for (ExactTerracedFunctionalGeometryClosure.CellPosition cell : cells) {
                            work.addCellVisits(1L);
                            // Every connector surface cell is tested against the actual vehicle
                            // surface, and any overlap rejects the candidate with
                            // VEHICLE_SURFACE_OVERLAP.
                            requireConnectorGeometry(!vehicleSurface.test(new CatalogPlacementTransform
                                            .WorldPosition(cell.x(), cell.y(), cell.z())),
                                    ConnectorRejectionReason.VEHICLE_SURFACE_OVERLAP,
                                    "Public connector intersects the actual S6 vehicle surface"
                                            + " at " + cell);
                        }
                        requireConnectorRoadSpace(space, shape.centerline(), shape.widthBands(),
                                cells, java.util.List.of(), work::addCellVisits);
                        // The guard scope id is derived from a short digest of the pad id, so it
                        // is stable for the same pad.
                        requireConnectorGuardScope(prepared, space.ordinaryRoadJoins,
                                attemptScope, pad.id(), "b7_cities:public_access/space/"
                                        + shortDigest(pad.id()), cells, java.util.List.of(),
                                work::addCellVisits);
                        return shape;
                    }), "actual S6 public connector pad=" + pad.id()
                            + "; network_root=" + network.rootSha256());
                } catch (ConnectorGeometryRejection rejected) {
                    throw new PublicConnectorScopeFailure(prepared, network.rootSha256(), pad, port,
                            link, attemptScope, rejected,
                            work.candidateAttempts() - attemptsBefore,
                            work.candidateCellVisits() - visitsBefore);
                }
            }
        }

        boolean acceptsElevation(PublicConnectorScopeFailure failure, double y) {
            // A failure may only be reused for an elevation check when it was produced against the
            // same S4 terrain and S5 pad roots as this prepared instance.
            requireRootEquals(prepared.terrain.rootSha256(), failure.terrainRoot,
                    "public scope height S4 reuse");
            requireRootEquals(prepared.pads.rootSha256(), failure.padRoot,
                    "public scope height S5 reuse");
            return failure.acceptsElevation(y, work);
        }
    }

    /**
     * Thrown when every attempted connector route from a sidewalk port to a public-space pad was
     * rejected. It carries per-reason counts and one entry per rejected route, and its root digest
     * ties them together.
     */
    static final class PublicConnectorScopeFailure extends IllegalArgumentException {
        private final ExactTerracePadResolver.ResolvedPublicSpacePad pad;
        private final ExactTerracedLocalRoadNetworkSolver.SidewalkPort port;
        private final String terrainRoot;
        private final String padRoot;
        private final String networkRoot;
        private final String routedRoot;
        private final String scopeRoot;
        private final Map<ConnectorRejectionReason, Long> reasons;
        private final List<String> routeRejections;
        private final long attempts;
        private final long visits;
        private final String root;

        private PublicConnectorScopeFailure(
                PreparedConnectorTerrain terrain,
                String networkRoot,
                ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                ExactTerracedLocalRoadNetworkSolver.SidewalkPort port,
                ExactTerracedLocalRoadNetworkSolver.RoutedLink link,
                String scopeRoot,
                ConnectorGeometryRejection rejection,
                long attempts,
                long visits) {
            // The geometry rejection's message becomes this message and is also hashed into the
            // root, and the rejection is kept as the cause.
            super(rejection.getMessage(), rejection);
            this.pad = pad;
            this.port = port;
            this.terrainRoot = terrain.terrain.rootSha256();
            this.padRoot = terrain.pads.rootSha256();
            this.networkRoot = networkRoot;
            this.routedRoot = link.rootSha256();
            this.scopeRoot = scopeRoot;
            this.reasons = rejection.reasons;
            this.routeRejections = immutablePublicConnectorRouteRejections(rejection.routeRejections);
            this.attempts = attempts;
            this.visits = visits;
            // Checks run after the fields are assigned, so they test the stored route-rejection
            // list rather than the argument.
            requireConnectorSearchBudget(attempts, visits);
            // Every attempt must fall under exactly one reason. For example, LANDING_SAFE_GRADE=2
            // and WORLD_HEIGHT=1 requires attempts == 3 and three route rejections. Zero attempts
            // are refused.
            require(
                    attempts > 0L
                            && reasons.values().stream().mapToLong(Long::longValue).sum() == attempts,
                    "Public scope rejection does not close every actual attempted route");
            require(
                    routeRejections.size() == attempts,
                    "Public scope diagnostic does not retain every actual rejected route");
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            // Both schema strings are part of the digest, so changing either one changes every
            // failure root.
            field(digest, "schema", "dtc-cities:public-connector-scope-failure:v2-route-rejections");
            field(digest, "s7_schema",
                    "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation");
            field(digest, "scope_root", scopeRoot);
            // The digest follows the map's iteration order, so the same counts in a different
            // order give a different root.
            reasons.forEach((reason, count) -> {
                field(digest, "reason", reason.name());
                field(digest, "count", count.longValue());
            });
            field(digest, "attempts", attempts);
            field(digest, "visits", visits);
            // Pad, port, terrain, pad and routed roots are kept as fields but not hashed. The root
            // covers only the scope root, counts, message and route rejections.
            field(digest, "message", getMessage());
            // The count is hashed before the entries so that the list length is fixed in the
            // digest.
            field(digest, "route_rejection_count", routeRejections.size());
            routeRejections.forEach(rejected -> field(digest, "route_rejection", rejected));
            this.root = HexFormat.of().formatHex(digest.digest());
        }

        String padId() {
            return pad.id();
        }

        String accessNodeId() {
            return port.accessNodeId();
        }

        String accessLinkId() {
            return port.accessLinkId();
        }

        String sidewalkPortRootSha256() {
            return port.rootSha256();
        }

        String terrainDerivationRootSha256() {
            return terrainRoot;
        }

        String padResolutionRootSha256() {
            return padRoot;
        }

        String networkRootSha256() {
            return networkRoot;
        }

        String routedLinkRootSha256() {
            return routedRoot;
        }

        String scopeRootSha256() {
            return scopeRoot;
        }

        String rootSha256() {
            return root;
        }

        Map<ConnectorRejectionReason, Long> rejectionReasons() {
            return reasons;
        }

        List<String> routeRejections() {
            return routeRejections;
        }

        long candidateAttemptCount() {
            return attempts;
        }

        long candidateCellVisitCount() {
            return visits;
        }

        /** Checks whether a connector from the port at this elevation keeps landing-safe grade capacity. */
        private boolean acceptsElevation(double elevation, ConnectorSearchWork work) {
            // The elevation must be a whole number before the int cast below, so a fractional
            // value fails instead of being truncated.
            requireIntegral(elevation, "public scope feedback elevation");
            CatalogPlacementTransform.WorldPosition start =
                    new CatalogPlacementTransform.WorldPosition(
                            port.center().x(), (int) elevation, port.center().z());
            // The pad access point sits one block below the pad surface. Math.subtractExact throws
            // rather than wrapping at Integer.MIN_VALUE.
            CatalogPlacementTransform.WorldPosition padAccess =
                    new CatalogPlacementTransform.WorldPosition(
                            pad.accessX(), Math.subtractExact(pad.surfaceY(), 1), pad.accessZ());
            // The far edges are origin plus size. For example, origin x=10 with width 4 gives maxX
            // 14. Math.addExact throws on int overflow.
            TerracedCoarseLayoutSolver.BlockRect padBounds =
                    new TerracedCoarseLayoutSolver.BlockRect(
                            pad.origin().x(),
                            pad.origin().z(),
                            Math.addExact(pad.origin().x(), pad.width()),
                            Math.addExact(pad.origin().z(), pad.depth()));
            // Only the first engineered start is tested, and List.getFirst throws if no start is
            // produced.
            return hasLandingSafeConnectorGradeCapacity(
                    engineeredPublicConnectorStarts(
                            padAccess, padBounds, start, port.facing(), work).getFirst(),
                    start,
                    port.facing(),
                    work);
        }
    }

    /** Binds one public-space pad to its exact S5/S6 access binding and generated connector. */
    public static final class PublicSpaceAccess {
        private final String padId;
        private final String ownerId;
        private final TerracedCityRequirementSet.PublicSpaceKind kind;
        private final String padAccessBindingRootSha256;
        private final GeneratedConnector publicNetworkConnector;
        private final String rootSha256;

        private PublicSpaceAccess(
                ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                PadAccessBinding binding,
                GeneratedConnector publicNetworkConnector) {
            // The pad, its S5/S6 binding and the connector must agree on pad ID, owner, kind and
            // access node. The kind is compared by enum name because the binding stores it as a
            // string.
            require(
                    binding.padId().equals(pad.id())
                            && binding.ownerId().equals(pad.ownerId())
                            && binding.publicSpaceKind().equals(pad.publicSpaceKind().name())
                            && publicNetworkConnector.padId().equals(pad.id())
                            && publicNetworkConnector.accessNodeId().equals(binding.accessNodeId()),
                    "Public-space closure differs from its exact S5/S6 binding");
            this.padId = pad.id();
            this.ownerId = pad.ownerId();
            this.kind = pad.publicSpaceKind();
            this.padAccessBindingRootSha256 = binding.rootSha256();
            this.publicNetworkConnector = publicNetworkConnector;
            // The root is computed once here. canonicalRootSha256 recomputes it from the current
            // fields, so the two values can be compared.
            this.rootSha256 = canonicalRoot(this);
        }

        public String padId() {
            return padId;
        }

        public String ownerId() {
            return ownerId;
        }

        public TerracedCityRequirementSet.PublicSpaceKind kind() {
            return kind;
        }

        public String padAccessBindingRootSha256() {
            return padAccessBindingRootSha256;
        }

        public GeneratedConnector publicNetworkConnector() {
            return publicNetworkConnector;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(PublicSpaceAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:exact-public-space-access:v1");
            field(digest, "pad_id", access.padId);
            field(digest, "owner_id", access.ownerId);
            field(digest, "kind", access.kind.name());
            field(digest, "pad_access_binding_root_sha256", access.padAccessBindingRootSha256);
            // The connector enters the digest only through its own root, so any change inside it
            // has to show up in that root.
            field(
                    digest,
                    "generated_connector_root_sha256",
                    access.publicNetworkConnector.rootSha256());
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            // Only the root is written, so a receipt digest depends on these fields only through
            // canonicalRoot.
            field(digest, "public_space_access_root_sha256", rootSha256);
        }
    }

    public static final class Receipt {
        private final String buildingId;
        private final String padId;
        private final String catalogDemandReceiptRootSha256;
        private final String exactPadResolutionReceiptRootSha256;
        private final String catalogPlacementTransformRootSha256;
        private final String exactRoadNetworkReceiptRootSha256;
        private final String roadNetworkRootSha256;
        private final String roadCorridorDomainRootSha256;
        private final String planningBasisRootSha256;
        private final String worldPinIdentityRootSha256;
        private final int catalogGeneration;
        private final String catalogRootSha256;
        private final String catalogIndexSha256;
        private final String catalogBuildingDefinitionSha256;
        private final String catalogProfileRootSha256;
        private final String catalogBuildingEvidenceRootSha256;
        private final String resolvedBuildingPadRootSha256;
        private final String nativeAssetRootSha256;
        private final String nativeIndexSha256;
        private final String nativeVariantSha256;
        private final String nativeResourceClosureRootSha256;
        private final String nativeResourceListRootSha256;
        private final String rightsAuthorizationId;
        private final List<String> requiredRuntimeModIds;
        private final List<NativeResourceEvidence> nativeResources;
        private final String activeRegistryRootSha256;
        private final CatalogPlacementTransform.LostCitiesEvidence lostCities;
        private final List<EntranceAccess> entrances;
        private final Optional<TraderAccess> trader;
        private final List<PadAccessBinding> padAccessBindings;
        private final List<PublicSpaceAccess> publicSpaces;
        private final ProjectedNativePaddingClosure nativePadding;
        private final List<PayloadRead> payloadsRead;
        private final Optional<String> connectorEdgeScopeRootSha256;
        private final long connectorEdgeScopePreparationCellVisits;
        private final WorkCounters work;
        private final String rootSha256;

        /**
         * Checks run in dependency order. The roots each check compares against are assigned
         * before the check runs, and the receipt root is computed last.
         */
        private Receipt(String buildingId, String padId, String catalogDemandReceiptRootSha256,
                                 String exactPadResolutionReceiptRootSha256,
                                 String catalogPlacementTransformRootSha256,
                                 String exactRoadNetworkReceiptRootSha256, String roadNetworkRootSha256,
                                 String roadCorridorDomainRootSha256, String planningBasisRootSha256,
                                 String worldPinIdentityRootSha256,
                                 int catalogGeneration, String catalogRootSha256, String catalogIndexSha256,
                                 String catalogBuildingDefinitionSha256, String catalogProfileRootSha256,
                                 String catalogBuildingEvidenceRootSha256,
                                 String resolvedBuildingPadRootSha256, String nativeAssetRootSha256,
                                 String nativeIndexSha256, String nativeVariantSha256,
                                 String nativeResourceClosureRootSha256, String nativeResourceListRootSha256,
                                 String rightsAuthorizationId, List<String> requiredRuntimeModIds,
                                 List<NativeResourceEvidence> nativeResources,
                                 String activeRegistryRootSha256,
                                 CatalogPlacementTransform.LostCitiesEvidence lostCities,
                                 List<EntranceAccess> entrances, Optional<TraderAccess> trader,
                                 List<PadAccessBinding> padAccessBindings,
                                 List<PublicSpaceAccess> publicSpaces,
                                 ProjectedNativePaddingClosure nativePadding,
                                 List<PayloadRead> payloadsRead,
                                 Optional<String> connectorEdgeScopeRootSha256,
                                 long connectorEdgeScopePreparationCellVisits,
                                 WorkCounters work) {
            // The root is validated before the visit check below, because that check reads the
            // mapped Optional. An empty Optional is allowed; a null Optional is not.
            this.connectorEdgeScopeRootSha256 = Objects.requireNonNull(connectorEdgeScopeRootSha256,
                            "connector edge scope root")
                    .map(root -> requireRoot(root, "connector edge scope"));
            // Preparation visits are bounded and present exactly when an edge scope root is present.
            require(connectorEdgeScopePreparationCellVisits >= 0L
                            && connectorEdgeScopePreparationCellVisits <= 33554432L
                            && this.connectorEdgeScopeRootSha256.isPresent()
                            == connectorEdgeScopePreparationCellVisits > 0L,
                    "Connector edge scope preparation evidence is inconsistent");
            this.connectorEdgeScopePreparationCellVisits = connectorEdgeScopePreparationCellVisits;
            this.buildingId = Objects.requireNonNull(buildingId, "building ID");
            this.padId = Objects.requireNonNull(padId, "pad ID");
            this.catalogDemandReceiptRootSha256 = requireRoot(catalogDemandReceiptRootSha256,
                    "catalog-demand receipt");
            this.exactPadResolutionReceiptRootSha256 = requireRoot(
                    exactPadResolutionReceiptRootSha256, "exact pad-resolution receipt");
            this.catalogPlacementTransformRootSha256 = requireRoot(catalogPlacementTransformRootSha256,
                    "catalog placement transform");
            this.exactRoadNetworkReceiptRootSha256 = requireRoot(exactRoadNetworkReceiptRootSha256,
                    "exact S6 local-road receipt");
            this.roadNetworkRootSha256 = requireRoot(roadNetworkRootSha256, "exact S6 road network");
            this.roadCorridorDomainRootSha256 = requireRoot(roadCorridorDomainRootSha256,
                    "exact S6 corridor domain");
            this.planningBasisRootSha256 = requireRoot(planningBasisRootSha256, "planning basis");
            this.worldPinIdentityRootSha256 = requireRoot(worldPinIdentityRootSha256, "world pin identity");
            // A generation of zero or below is rejected.
            require(catalogGeneration >= 1, "Catalog generation is not positive");
            this.catalogGeneration = catalogGeneration;
            this.catalogRootSha256 = requireRoot(catalogRootSha256, "catalog root");
            this.catalogIndexSha256 = requireRoot(catalogIndexSha256, "catalog index");
            this.catalogBuildingDefinitionSha256 = requireRoot(catalogBuildingDefinitionSha256,
                    "catalog building definition");
            this.catalogProfileRootSha256 = requireRoot(catalogProfileRootSha256, "catalog profile");
            this.catalogBuildingEvidenceRootSha256 = requireRoot(catalogBuildingEvidenceRootSha256,
                    "catalog building evidence");
            this.resolvedBuildingPadRootSha256 = requireRoot(resolvedBuildingPadRootSha256,
                    "resolved building pad");
            this.nativeAssetRootSha256 = requireRoot(nativeAssetRootSha256, "native asset root");
            this.nativeIndexSha256 = requireRoot(nativeIndexSha256, "native index");
            this.nativeVariantSha256 = requireRoot(nativeVariantSha256, "native variant");
            this.nativeResourceClosureRootSha256 = requireRoot(nativeResourceClosureRootSha256,
                    "native resource closure");
            this.nativeResourceListRootSha256 = requireRoot(nativeResourceListRootSha256,
                    "native resource-list receipt");
            this.rightsAuthorizationId = Objects.requireNonNull(rightsAuthorizationId,
                    "rights authorization ID");
            this.requiredRuntimeModIds = List.copyOf(requiredRuntimeModIds);
            // Comparing against the sorted, distinct copy enforces ascending order and no repeats
            // in one step. ["a","b"] passes, while ["b","a"] and ["a","a"] fail. An empty list
            // passes.
            require(this.requiredRuntimeModIds.equals(this.requiredRuntimeModIds.stream()
                    .sorted().distinct().toList()), "Required runtime mods are not canonically sorted and unique");
            this.nativeResources = List.copyOf(nativeResources);
            // The list must have 1 to 4096 entries in ascending resourceId order. Only order is
            // compared here; the sort is stable, so equal IDs still compare equal.
            require(!this.nativeResources.isEmpty()
                            && this.nativeResources.size() <= 4096
                            && this.nativeResources.equals(this.nativeResources.stream()
                            .sorted(Comparator.comparing(NativeResourceEvidence::resourceId)).toList()),
                    "Native resource evidence is empty, unbounded or unsorted");
            this.activeRegistryRootSha256 = requireRoot(activeRegistryRootSha256, "active registry");
            this.lostCities = Objects.requireNonNull(lostCities, "Lost Cities evidence");
            this.entrances = List.copyOf(entrances);
            // The list must have 1 to 256 entries, sorted by anchorId, with exactly one marked
            // primary. Zero or two primaries both fail.
            require(!this.entrances.isEmpty() && this.entrances.size() <= 256
                            && this.entrances.equals(this.entrances.stream()
                            .sorted(Comparator.comparing(EntranceAccess::anchorId)).toList())
                            && this.entrances.stream().filter(EntranceAccess::primary).count() == 1,
                    "Entrance evidence is empty, unbounded, unsorted or lacks one primary");
            // Each entrance must carry the root recomputed from its own content.
            this.entrances.forEach(entrance ->
                    requireRootEquals(entrance.rootSha256(), entrance.canonicalRootSha256(),
                            "entrance access evidence"));
            this.trader = Objects.requireNonNull(trader, "trader access")
                    .map(value -> Objects.requireNonNull(value, "trader access value"));
            this.trader.ifPresent(value -> requireRootEquals(value.rootSha256(), value.canonicalRootSha256(),
                    "trader access evidence"));
            this.padAccessBindings = List.copyOf(Objects.requireNonNull(padAccessBindings,
                    "S5/S6 pad-access bindings"));
            // Distinct padIds and distinct accessNodeIds together make the binding a 1:1 map. Two
            // pads can never share an access node.
            require(!this.padAccessBindings.isEmpty()
                            && this.padAccessBindings.size() <= 1024
                            && this.padAccessBindings.equals(this.padAccessBindings.stream()
                            .sorted(Comparator.comparing(PadAccessBinding::padId)).toList())
                            && this.padAccessBindings.stream().map(PadAccessBinding::padId).distinct().count()
                            == this.padAccessBindings.size()
                            && this.padAccessBindings.stream().map(PadAccessBinding::accessNodeId).distinct().count()
                            == this.padAccessBindings.size(),
                    "S5/S6 pad-access bindings are empty, unbounded or not 1:1 canonical");
            // Every binding must point at the same S6 receipt and road network as this receipt.
            this.padAccessBindings.forEach(binding -> {
                requireRootEquals(binding.rootSha256(), binding.canonicalRootSha256(),
                        "S5/S6 pad-access binding");
                requireRootEquals(this.exactRoadNetworkReceiptRootSha256,
                        binding.exactRoadNetworkReceiptRootSha256(), "receipt/pad S6 root");
                requireRootEquals(this.roadNetworkRootSha256, binding.roadNetworkRootSha256(), "receipt/pad network root");
            });
            // toUnmodifiableMap throws on duplicate keys. The uniqueness check above must
            // therefore stay before this line.
            Map<String, PadAccessBinding> bindingByPadId = this.padAccessBindings.stream()
                    .collect(Collectors.toUnmodifiableMap(PadAccessBinding::padId, Function.identity()));
            PadAccessBinding selectedBinding =
                    Optional.ofNullable(bindingByPadId.get(this.padId))
                            .orElseThrow(() -> new IllegalArgumentException(
                                    "Selected building pad is absent from the S5/S6 closure"));
            // The receipt's own pad must be present in the closure and must be a building pad, not
            // a public-space pad.
            require(selectedBinding.padKind() == ExactTerracePadResolver.PadKind.BUILDING,
                    "Selected access closure does not name a building pad");
            // Every entrance connector is tied to the selected building's binding. Its throat must
            // share that binding's corridor domain and the connector's allowed domains, and both
            // roots must agree three ways: receipt, binding and connector.
            this.entrances.forEach(entrance -> {
                GeneratedConnector connector = entrance.publicNetworkConnector();
                require(connectorMatchesBinding(connector, selectedBinding)
                                && entrance.entranceThroat().corridorDomainRootSha256()
                                .equals(selectedBinding.corridorDomainRootSha256())
                                && sameDomains(entrance.entranceThroat().allowedDomains(),
                                connector.allowedDomains())
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(this.exactRoadNetworkReceiptRootSha256)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(selectedBinding.exactRoadNetworkReceiptRootSha256())
                                && connector.roadNetworkRootSha256().equals(this.roadNetworkRootSha256)
                                && connector.roadNetworkRootSha256().equals(selectedBinding.roadNetworkRootSha256())
                                && connector.rootSha256().equals(connector.canonicalRootSha256()),
                        "Building connector differs from its exact S5/S6 binding");
            });
            this.publicSpaces = List.copyOf(Objects.requireNonNull(publicSpaces,
                    "public-space access closure"));
            // This list may be empty, unlike entrances and bindings. When present, entries are
            // capped at 1024 and must have unique padIds in ascending order.
            require(this.publicSpaces.size() <= 1024
                            && this.publicSpaces.equals(this.publicSpaces.stream()
                            .sorted(Comparator.comparing(PublicSpaceAccess::padId)).toList())
                            && this.publicSpaces.stream().map(PublicSpaceAccess::padId).distinct().count()
                            == this.publicSpaces.size(),
                    "Public-space access closure is unbounded or noncanonical");
            // Set equality requires every PUBLIC_SPACE binding to have exactly one access entry,
            // with no entry for a pad outside the bindings. If no public pads exist, both sides
            // are empty and the check passes.
            require(this.padAccessBindings.stream()
                            .filter(binding -> binding.padKind() == ExactTerracePadResolver.PadKind.PUBLIC_SPACE)
                            .map(PadAccessBinding::padId).collect(Collectors.toUnmodifiableSet())
                            .equals(this.publicSpaces.stream().map(PublicSpaceAccess::padId)
                                    .collect(Collectors.toUnmodifiableSet())),
                    "Public-space access does not close every exact public S5 pad");
            // Once the set check has passed, every space padId has a binding in bindingByPadId.
            this.publicSpaces.forEach(space -> {
                PadAccessBinding binding = Optional.ofNullable(bindingByPadId.get(space.padId()))
                        .orElseThrow(() -> new IllegalArgumentException(
                                "Public-space access lacks its S5/S6 binding"));
                GeneratedConnector connector = space.publicNetworkConnector();
                requireRootEquals(space.rootSha256(), space.canonicalRootSha256(), "public-space access");
                requireRootEquals(connector.rootSha256(), connector.canonicalRootSha256(), "public-space connector");
                // The space must name its binding's own root, and its connector must agree with
                // both the binding and the receipt on the S6 roots.
                require(space.padAccessBindingRootSha256().equals(binding.rootSha256())
                                && connectorMatchesBinding(connector, binding)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(this.exactRoadNetworkReceiptRootSha256)
                                && connector.exactRoadNetworkReceiptRootSha256()
                                .equals(binding.exactRoadNetworkReceiptRootSha256())
                                && connector.roadNetworkRootSha256().equals(this.roadNetworkRootSha256)
                                && connector.roadNetworkRootSha256().equals(binding.roadNetworkRootSha256()),
                        "Public-space connector differs from its exact S5/S6 binding");
            });
            this.nativePadding = Objects.requireNonNull(nativePadding, "projected native padding closure");
            requireRootEquals(this.nativePadding.rootSha256(),
                    this.nativePadding.canonicalRootSha256(), "projected native padding closure");
            // The padding must be derived from the same placement transform, native variant and
            // resource list as this receipt.
            require(this.nativePadding.catalogPlacementTransformRootSha256()
                            .equals(this.catalogPlacementTransformRootSha256)
                            && this.nativePadding.nativeVariantSha256().equals(this.nativeVariantSha256)
                            && this.nativePadding.nativeResourceListRootSha256()
                            .equals(this.nativeResourceListRootSha256),
                    "Projected native padding differs from its transform/native roots");
            // Written cells are collected into a set, so each connector cell is tested with a
            // single lookup.
            Set<CatalogPlacementTransform.WorldPosition> paddedNativeCells =
                    this.nativePadding.writes().stream()
                            .map(ProjectedNativePaddingWrite::worldPosition)
                            .collect(Collectors.toUnmodifiableSet());
            // Each entrance throat must cite this exact padding closure. Its connector must avoid
            // every padded cell.
            this.entrances.forEach(entrance -> {
                requireRootEquals(this.nativePadding.rootSha256(),
                        entrance.entranceThroat().projectedNativePaddingRootSha256(),
                        "receipt/entrance-throat native padding");
                require(connectorCells(entrance.publicNetworkConnector()).stream()
                                .noneMatch(paddedNativeCells::contains),
                        "Building connector intersects exact native padding");
            });
            this.payloadsRead = List.copyOf(payloadsRead);
            // The list must have 1 to 4096 read records in ascending resourceId order.
            require(!this.payloadsRead.isEmpty() && this.payloadsRead.size() <= 4096
                            && this.payloadsRead.equals(this.payloadsRead.stream()
                            .sorted(Comparator.comparing(PayloadRead::resourceId)).toList()),
                    "Read payload evidence is empty, unbounded or unsorted");
            // List equality requires the same records in the same order as the padding closure
            // read them, not just the same set.
            require(this.nativePadding.payloadsRead().equals(this.payloadsRead),
                    "Projected native padding payloads differ from receipt payloads");
            Set<String> nativeResourceIds = this.nativeResources.stream()
                    .map(NativeResourceEvidence::resourceId).collect(Collectors.toUnmodifiableSet());
            // Every payload read must belong to this receipt's native resource list.
            require(this.payloadsRead.stream().allMatch(payload ->
                            nativeResourceIds.contains(payload.resourceId())),
                    "Read payload evidence escapes the exact native variant");
            this.work = Objects.requireNonNull(work, "work counters");
            // Each counter must equal a count recomputed from the retained lists. Connectors cover
            // entrances plus public spaces, so 2 entrances and 3 public spaces require
            // connectorCount 5. Both payload-read counters must equal payloadsRead.size().
            require(work.entranceCount() == this.entrances.size()
                            && work.payloadReadCount() == this.payloadsRead.size()
                            && work.nativePaddingCellsEnumerated() == this.nativePadding.cellsInspected()
                            && work.nativePayloadReadCount() == this.payloadsRead.size()
                            && work.nativePayloadByteCount() == this.nativePadding.validatedPayloadBytes()
                            && work.boundedSearchCount() == this.entrances.size()
                            && work.padAccessBindingCount() == this.padAccessBindings.size()
                            && work.publicSpaceAccessCount() == this.publicSpaces.size()
                            && work.connectorCount() == this.entrances.size() + this.publicSpaces.size()
                            && work.entranceThroatStationCount() == this.entrances.stream()
                            .mapToLong(entrance -> entrance.entranceThroat().centerline().size()).sum()
                            && work.connectorStationCount() == Stream.concat(
                            this.entrances.stream().map(EntranceAccess::publicNetworkConnector),
                            this.publicSpaces.stream().map(PublicSpaceAccess::publicNetworkConnector))
                            .mapToLong(connector -> connector.centerline().size()).sum()
                            && work.connectorLandingCount() == Stream.concat(
                            this.entrances.stream().map(EntranceAccess::publicNetworkConnector),
                            this.publicSpaces.stream().map(PublicSpaceAccess::publicNetworkConnector))
                            .mapToLong(connector -> connector.landings().size()).sum(),
                    "Work counters differ from retained closure");
            // receiptRoot is handed this, so it must run after every field is assigned. Moved
            // earlier, it would see unset fields.
            rootSha256 = receiptRoot(this);
        }

        /**
         * The schema string and revision are fixed for the class. Both name revision 20 and should
         * change together.
         */
        public String schema() { return "dtc-cities:exact-authored-public-access-closure:v20-spawn-landing-reservation"; }
        public int revision() { return 20; }
        public Stage stage() { return Stage.EXACT_AUTHORED_PUBLIC_ACCESS_CLOSURE; }
        /**
         * Every receipt reports itself as provisional and non-authorizing, never runtime-eligible,
         * and free of world reads, chunk loads and forced loads.
         */
        public ExactTerrainPatch.Status status() { return ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING; }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
        public boolean usesWorldReads() { return false; }
        public boolean usesChunkLoads() { return false; }
        public boolean usesForcedLoads() { return false; }
        public String buildingId() { return buildingId; }
        public String padId() { return padId; }
        public String catalogDemandReceiptRootSha256() { return catalogDemandReceiptRootSha256; }
        public String exactPadResolutionReceiptRootSha256() { return exactPadResolutionReceiptRootSha256; }
        public String catalogPlacementTransformRootSha256() { return catalogPlacementTransformRootSha256; }
        public String exactRoadNetworkReceiptRootSha256() { return exactRoadNetworkReceiptRootSha256; }
        public String roadNetworkRootSha256() { return roadNetworkRootSha256; }
        public String roadCorridorDomainRootSha256() { return roadCorridorDomainRootSha256; }
        public String planningBasisRootSha256() { return planningBasisRootSha256; }
        public String worldPinIdentityRootSha256() { return worldPinIdentityRootSha256; }
        public int catalogGeneration() { return catalogGeneration; }
        public String catalogRootSha256() { return catalogRootSha256; }
        public String catalogIndexSha256() { return catalogIndexSha256; }
        public String catalogBuildingDefinitionSha256() { return catalogBuildingDefinitionSha256; }
        public String catalogProfileRootSha256() { return catalogProfileRootSha256; }
        public String catalogBuildingEvidenceRootSha256() { return catalogBuildingEvidenceRootSha256; }
        public String resolvedBuildingPadRootSha256() { return resolvedBuildingPadRootSha256; }
        public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
        public String nativeIndexSha256() { return nativeIndexSha256; }
        public String nativeVariantSha256() { return nativeVariantSha256; }
        public String nativeResourceClosureRootSha256() { return nativeResourceClosureRootSha256; }
        public String nativeResourceListRootSha256() { return nativeResourceListRootSha256; }
        public String rightsAuthorizationId() { return rightsAuthorizationId; }
        /**
         * The source pack ID and the known pack ID return the same constant.
         */
        public String sourcePackId() { return "mod/b7_cities,b7_settlements,b7_roads,b7_biomes"; }
        public String knownPackNamespace() { return "neoforge"; }
        public String knownPackId() { return "mod/b7_cities,b7_settlements,b7_roads,b7_biomes"; }
        public List<String> requiredRuntimeModIds() { return requiredRuntimeModIds; }
        public List<NativeResourceEvidence> nativeResources() { return nativeResources; }

        public String activeRegistryRootSha256() {
            return activeRegistryRootSha256;
        }

        public CatalogPlacementTransform.LostCitiesEvidence lostCities() {
            return lostCities;
        }

        public List<EntranceAccess> entrances() {
            return entrances;
        }

        /**
         * This returns the first entrance flagged primary, in list order. It throws
         * NoSuchElementException when none is primary.
         */
        public EntranceAccess primaryEntrance() {
            return entrances.stream().filter(EntranceAccess::primary).findFirst().orElseThrow();
        }

        public Optional<TraderAccess> trader() {
            return trader;
        }

        public List<PadAccessBinding> padAccessBindings() {
            return padAccessBindings;
        }

        public List<PublicSpaceAccess> publicSpaces() {
            return publicSpaces;
        }

        public ProjectedNativePaddingClosure nativePadding() {
            return nativePadding;
        }

        public List<PayloadRead> payloadsRead() {
            return payloadsRead;
        }

        public WorkCounters work() {
            return work;
        }

        public Optional<String> connectorEdgeScopeRootSha256() {
            return connectorEdgeScopeRootSha256;
        }

        public long connectorEdgeScopePreparationCellVisits() {
            return connectorEdgeScopePreparationCellVisits;
        }

        /**
         * This always reports false, so no receipt from this stage claims a passed runtime cell
         * audit.
         */
        public boolean runtimeCellAuditPassed() {
            return false;
        }

        /**
         * This always reports false, so no receipt from this stage claims complete public access.
         */
        public boolean completePublicAccessPassed() {
            return false;
        }

        // With a trader every gate stays open, including the trader's internal access.
        public Set<OpenGate> openGates() {
            // Only the trader adds TRADER_INTERNAL_ACCESS. Without a trader the open gates are the
            // five connector gates, never the trader gate.
            return trader.isPresent() ? Set.of(OpenGate.values()) : CONNECTOR_OPEN_GATES;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * This recomputes the root from the current fields so it can be compared with rootSha256,
         * which was fixed at construction.
         */
        public String canonicalRootSha256() {
            return receiptRoot(this);
        }
    }

    public static final class TraderAccess {
        private final String anchorId;
        private final String role;
        private final String primaryEntranceAnchorId;
        private final SourcePosition sourcePosition;
        private final CatalogPlacementTransform.WorldPosition worldPosition;
        private final boolean authoredClearanceMetadataAvailable;
        private final boolean internalRouteAuditPassed;
        private final String rootSha256;

        private TraderAccess(
                String anchorId,
                String role,
                String primaryEntranceAnchorId,
                SourcePosition sourcePosition,
                CatalogPlacementTransform.WorldPosition worldPosition,
                boolean authoredClearanceMetadataAvailable,
                boolean internalRouteAuditPassed) {
            this.anchorId = Objects.requireNonNull(anchorId, "trader anchor ID");
            this.role = Objects.requireNonNull(role, "trader role");
            this.primaryEntranceAnchorId = Objects.requireNonNull(
                    primaryEntranceAnchorId, "primary entrance anchor ID");
            this.sourcePosition = Objects.requireNonNull(sourcePosition, "trader source position");
            this.worldPosition = Objects.requireNonNull(worldPosition, "trader world position");
            // This schema cannot carry trader clearance metadata, so passing true is rejected
            // rather than stored.
            require(!authoredClearanceMetadataAvailable,
                    "Typed trader clearance metadata is not available in this schema");
            this.authoredClearanceMetadataAvailable = false;
            // No authored cells are available to audit, so the internal route can never be
            // recorded as passed.
            require(!internalRouteAuditPassed,
                    "Trader internal route cannot pass without authored cells");
            this.internalRouteAuditPassed = false;
            // This is computed after every field is set, because canonicalRoot hashes them.
            this.rootSha256 = canonicalRoot(this);
        }

        public String anchorId() {
            return anchorId;
        }

        public String role() {
            return role;
        }

        public String primaryEntranceAnchorId() {
            return primaryEntranceAnchorId;
        }

        public SourcePosition sourcePosition() {
            return sourcePosition;
        }

        public CatalogPlacementTransform.WorldPosition worldPosition() {
            return worldPosition;
        }

        public boolean authoredClearanceMetadataAvailable() {
            return authoredClearanceMetadataAvailable;
        }

        public boolean internalRouteAuditPassed() {
            return internalRouteAuditPassed;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return canonicalRoot(this);
        }

        private static String canonicalRoot(TraderAccess access) {
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            field(digest, "schema", "dtc-cities:exact-authored-trader-access:v1");
            // The root is left out of its own digest. writeCanonical appends it only when an
            // enclosing digest is built.
            access.writeCanonicalWithoutRoot(digest);
            return HexFormat.of().formatHex(digest.digest());
        }

        private void writeCanonical(MessageDigest digest) {
            writeCanonicalWithoutRoot(digest);
            field(digest, "trader_access_root_sha256", rootSha256);
        }

        /**
         * Field order and labels define the hash. Reordering or renaming any line changes every
         * trader root.
         */
        private void writeCanonicalWithoutRoot(MessageDigest digest) {
            field(digest, "trader_anchor_id", anchorId);
            field(digest, "trader_role", role);
            field(digest, "trader_primary_entrance_anchor_id", primaryEntranceAnchorId);
            sourcePosition.writeCanonical(digest, "trader_source_position");
            field(digest, "trader_world_position_x", worldPosition.x());
            field(digest, "trader_world_position_y", worldPosition.y());
            field(digest, "trader_world_position_z", worldPosition.z());
            field(digest, "trader_authored_clearance_metadata_available",
                    authoredClearanceMetadataAvailable);
            field(digest, "trader_internal_route_audit_passed", internalRouteAuditPassed);
            // This records the trader gate as open in every trader root, matching openGates when a
            // trader is present.
            field(digest, "trader_open_gate", OpenGate.TRADER_INTERNAL_ACCESS.name());
        }
    }

        public record WorkCounters(
                int entranceCount,
                int boundedSearchCount,
                long retainedRouteCellCount,
                long retainedExpectedCellCount,
                int payloadReadCount,
                int activeRegistryBlockCount,
                long activeRegistryStateCount,
                long activeRegistryCharacterCount,
                int activeRegistryCaptureCount,
                int activeRegistryReuseCount,
                int padAccessBindingCount,
                int publicSpaceAccessCount,
                int connectorCount,
                long entranceThroatStationCount,
                long connectorStationCount,
                long connectorBandCellCount,
                long connectorLandingCount,
                long connectorLandingCellCount,
                long connectorCandidateAttemptCount,
                long connectorCandidateCellVisitCount,
                long s6NodeBindingComparisons,
                long nativePaddingCellsEnumerated,
                int nativePayloadReadCount,
                long nativePayloadByteCount,
                long nativePaddingScanCount,
                long nativePaddingCacheHitCount,
                long nativePaddingCacheWeightBytes) {
            public WorkCounters {
                // There is one bounded search per entrance, and there are between 1 and 256
                // entrances.
                require(entranceCount >= 1 && entranceCount <= 256,
                        "Entrance work count is outside bounds");
                require(boundedSearchCount == entranceCount,
                        "Bounded-search count is outside bounds");
                require(retainedRouteCellCount >= entranceCount &&
                                retainedRouteCellCount <= 1048576L,
                        "Retained route-cell count is outside bounds");
                require(retainedExpectedCellCount >= entranceCount &&
                                retainedExpectedCellCount <= 3145728L,
                        "Retained expected-cell count is outside bounds");
                require(payloadReadCount >= 1 && payloadReadCount <= 4096,
                        "Payload-read count is outside bounds");
                // The registry must be reused exactly once and never captured. There must also be
                // at least one state per block.
                require(activeRegistryBlockCount >= 1 &&
                                activeRegistryBlockCount <= 65536 &&
                                activeRegistryStateCount >= activeRegistryBlockCount &&
                                activeRegistryStateCount <= 1048576L &&
                                activeRegistryCharacterCount >= 1L &&
                                activeRegistryCharacterCount <= 67108864L &&
                                activeRegistryCaptureCount == 0 &&
                                activeRegistryReuseCount == 1,
                        "Active-registry work count is outside bounds");
                // These conditions short-circuit. Each count is bounded above before multiplyExact
                // uses it, so the products cannot overflow.
                require(padAccessBindingCount >= 1 &&
                                padAccessBindingCount <= 1024 &&
                                publicSpaceAccessCount >= 0 &&
                                publicSpaceAccessCount <= 1024 &&
                                connectorCount >= entranceCount &&
                                connectorCount <= 1280 &&
                                entranceThroatStationCount >= entranceCount &&
                                entranceThroatStationCount <= 1048576L &&
                                connectorStationCount >= connectorCount &&
                                connectorStationCount <= 1048576L &&
                                connectorBandCellCount ==
                                        Math.multiplyExact(connectorStationCount, 3L) &&
                                connectorBandCellCount <= 3145728L &&
                                connectorLandingCount >= connectorCount * 2L &&
                                connectorLandingCount <= 1051136L &&
                                connectorLandingCellCount ==
                                        Math.multiplyExact(connectorLandingCount, 9L) &&
                                connectorLandingCellCount <= 9460224L &&
                                connectorCandidateAttemptCount >= connectorCount &&
                                connectorCandidateCellVisitCount >= connectorCandidateAttemptCount &&
                                s6NodeBindingComparisons >= padAccessBindingCount &&
                                s6NodeBindingComparisons <= 1048576L,
                        "S5/S6 connector work count is outside bounds");
                // This runs after the lower bounds above have passed, so it only sees attempts at
                // least equal to the connector count and visits at least equal to the attempts.
                requireConnectorSearchBudget(
                        connectorCandidateAttemptCount,
                        connectorCandidateCellVisitCount);
                // Native padding is scanned once, and every later entrance hits the cache. Three
                // entrances give 1 scan and 2 hits. The native payload reads must equal the
                // general payload-read count.
                require(nativePaddingCellsEnumerated >= 0L &&
                                nativePaddingCellsEnumerated <= 8388608L &&
                                nativePayloadReadCount == payloadReadCount &&
                                nativePayloadByteCount >= 0L &&
                                nativePayloadByteCount <= 67108864L &&
                                nativePaddingScanCount == 1L &&
                                nativePaddingCacheHitCount == entranceCount - 1L &&
                                nativePaddingCacheWeightBytes >= nativePayloadByteCount &&
                                nativePaddingCacheWeightBytes <= 67108864L,
                        "Native authored-access work count is outside bounds");
            }

            /**
             * The order and labels here are part of the receipt hash. A new counter changes every
             * root.
             */
            private void writeCanonical(MessageDigest digest) {
                field(digest, "work_entrance_count", entranceCount);
                field(digest, "work_bounded_search_count", boundedSearchCount);
                field(digest, "work_retained_route_cell_count", retainedRouteCellCount);
                field(digest, "work_retained_expected_cell_count", retainedExpectedCellCount);
                field(digest, "work_payload_read_count", payloadReadCount);
                field(digest, "work_active_registry_block_count", activeRegistryBlockCount);
                field(digest, "work_active_registry_state_count", activeRegistryStateCount);
                field(digest, "work_active_registry_character_count",
                        activeRegistryCharacterCount);
                field(digest, "work_active_registry_capture_count", activeRegistryCaptureCount);
                field(digest, "work_active_registry_reuse_count", activeRegistryReuseCount);
                field(digest, "work_pad_access_binding_count", padAccessBindingCount);
                field(digest, "work_public_space_access_count", publicSpaceAccessCount);
                field(digest, "work_connector_count", connectorCount);
                field(digest, "work_entrance_throat_station_count", entranceThroatStationCount);
                field(digest, "work_connector_station_count", connectorStationCount);
                field(digest, "work_connector_band_cell_count", connectorBandCellCount);
                field(digest, "work_connector_landing_count", connectorLandingCount);
                field(digest, "work_connector_landing_cell_count", connectorLandingCellCount);
                field(digest, "work_connector_candidate_attempt_count",
                        connectorCandidateAttemptCount);
                field(digest, "work_connector_candidate_cell_visit_count",
                        connectorCandidateCellVisitCount);
                field(digest, "work_s6_node_binding_comparisons", s6NodeBindingComparisons);
                field(digest, "work_native_padding_cells_enumerated",
                        nativePaddingCellsEnumerated);
                field(digest, "work_native_payload_read_count", nativePayloadReadCount);
                field(digest, "work_native_payload_byte_count", nativePayloadByteCount);
                field(digest, "work_native_padding_scan_count", nativePaddingScanCount);
                field(digest, "work_native_padding_cache_hit_count", nativePaddingCacheHitCount);
                field(digest, "work_native_padding_cache_weight_bytes",
                        nativePaddingCacheWeightBytes);
            }
        }
}
