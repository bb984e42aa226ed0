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
}
