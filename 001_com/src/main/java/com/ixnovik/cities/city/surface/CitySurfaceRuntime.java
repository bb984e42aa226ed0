/*
 * Binds each running Minecraft server to a city surface description and answers, chunk by chunk,
 * which surface blocks to write there. A server must first pass through serverAboutToStart, which
 * records whether its overworld is being created. bind then checks building candidates, the
 * capital clearance receipt and a pinned block palette, resolves a persisted capital surface plan
 * and stores a Binding. binding looks that Binding up, and clear forgets the server. A Binding
 * turns capital and natural layouts into maps of owned chunk tiles plus approach corridors; its
 * queries try capital tiles first, then natural-city Bindings built on demand and cached.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.ReferencedSupplementalStateCapability;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityLandUse;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.planning.CapitalStructureClearanceReceipt;
import com.ixnovik.cities.city.planning.CityBuildingCandidate;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.PhysicalNaturalCityDecisionResolver;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class CitySurfaceRuntime {
    /**
     * Shared instance; every public method on it is synchronized, so starting, binding, looking up
     * and clearing servers never interleave.
     */
    public static final CitySurfaceRuntime INSTANCE = new CitySurfaceRuntime();
    /**
     * True when the overworld data was not yet initialized at serverAboutToStart, meaning the
     * world is being created. Keyed by server identity, not equals.
     */
    private final Map<MinecraftServer, Boolean> initialCreation = new IdentityHashMap<>();
    /**
     * Holds at most one Binding per server; a legacy-inactive bind stores none here.
     */
    private final Map<MinecraftServer, Binding> bindings = new IdentityHashMap<>();

    private CitySurfaceRuntime() {
    }

    /**
     * Must run once per server before bind. A second call for the same server finds an existing
     * entry and throws.
     */
    public synchronized void serverAboutToStart(MinecraftServer server) {
        // Stores the negation of isInitialized, so a new world records true and a loaded world
        // records false.
        if (initialCreation.putIfAbsent(server, !server.getWorldData()
                .overworldData().isInitialized()) != null) {
            throw new IllegalStateException("Surface lifecycle was already started");
        }
    }

    public synchronized void bind(MinecraftServer server, CapitalSettlementLayout layout,
                                  List<CityBuildingCandidate> candidates, NativeAssetCatalog catalog,
                                  boolean legacyInactive, PhysicalNaturalCityDecisionResolver naturalResolver,
                                  Optional<CapitalStructureClearanceReceipt> clearance) {
        // Fails with a NullPointerException when serverAboutToStart was never called for this
        // server; otherwise the stored Boolean is unboxed into the initial-creation flag.
        boolean initial = Objects.requireNonNull(initialCreation.get(server), "Surface lifecycle is absent");
        SavedDataCapitalSurfacePlanStorage storage = new SavedDataCapitalSurfacePlanStorage(server);
        CapitalSurfacePlanResolver resolver = new CapitalSurfacePlanResolver();
        // In legacy-inactive mode the resolver only checks the storage, and the method returns
        // before the duplicate-binding check, so no Binding is stored.
        if (legacyInactive) {
            resolver.requireLegacyInactive(storage);
            return;
        }
        // At most one current-mode binding per server; clear must run before a server can be bound
        // again.
        if (bindings.containsKey(server)) {
            throw new IllegalStateException("Surface generation already bound");
        }
        Objects.requireNonNull(naturalResolver, "Current surface generation requires physical natural cities");
        // A null Optional fails with the message shown, and an empty Optional fails with an
        // IllegalStateException, so current surface generation cannot proceed without a receipt.
        CapitalStructureClearanceReceipt receipt = Objects.requireNonNull(clearance, "capital gateway clearance")
                .orElseThrow(() -> new IllegalStateException("Current surface requires capital structure clearance"));
        // The receipt has to match this exact layout and its structure policy root before its safe
        // gateway chunks are trusted below.
        receipt.requireExact(layout, layout.structurePolicyRootSha256());
        CitySurfaceDecorationPolicy policy = CitySurfaceDecorationPolicy.load(server.getResourceManager());
        ReferencedSupplementalStateCapability capability = policy.captureSemanticCapability();
        // Built and checked before any candidate work, so a palette problem fails the bind before
        // the plan is resolved.
        Map<String, BlockState> palette = palette();
        Map<String, AuthoredBuildingAccessValidator.AccessProof> authoredAccess = new HashMap<>();
        Map<String, CityBuildingCandidate> candidateById = new HashMap<>();
        var authoredSemantics = AuthoredBuildingAccessValidator.liveSemantics();
        // Each candidate is checked against the policy's shared ground Y and the overworld height,
        // then its authored access is validated against the server's resources.
        for (CityBuildingCandidate candidate : candidates) {
            requireSourceHeight(
                    candidate, policy.groundY(), server.overworld().getMinBuildHeight(),
                    server.overworld().getMaxBuildHeight() - 1);
            AuthoredBuildingAccessValidator.AccessProof authored =
                    AuthoredBuildingAccessValidator.requireValid(
                            candidate, catalog, server.getResourceManager()::getResource, authoredSemantics);
            // Building IDs must be unique; put returns the earlier proof for a repeated ID, which
            // aborts the bind.
            if (authoredAccess.put(candidate.buildingId(), authored) != null) {
                throw new IllegalStateException("Duplicate authored access candidate");
            }
            candidateById.put(candidate.buildingId(), candidate);
        }
        // From planner revision 15 each capital has its own ground Y, so each placed building is
        // checked again at its own city's ground. A placement whose building ID has no candidate
        // fails here.
        if (layout.plannerRevision() >= 15) {
            for (CapitalCity city : layout.capitals()) {
                for (CityBuildingPlacement placement : city.buildings()) {
                    CityBuildingCandidate candidate = Objects.requireNonNull(
                            candidateById.get(placement.buildingId()), "Capital source candidate is absent");
                    requireSourceHeight(
                            candidate, city.cityGroundY(), server.overworld().getMinBuildHeight(),
                            server.overworld().getMaxBuildHeight() - 1);
                }
            }
        }
        // Derived from the loaded policy and the live capability, and handed to the plan factory
        // so a freshly computed plan records which policy produced it.
        CapitalSurfacePlan.SurfacePolicyIdentity policyIdentity =
                policy.semanticIdentity(capability);
        // Road geometry used only when no plan is persisted and one has to be computed. It sits at
        // the policy ground Y, with the policy's minimum walk width and clear height.
        var testingRoad = new BuildingRoadConnectionPlanner.RoadGeometry(
                "b7_cities:owned_test_road", policy.groundY(),
                8,
                policy.minimumWalkWidth(), policy.clearHeight(), true);
        // The resolver either loads the stored plan or, depending on storage and the
        // initial-creation flag, builds one through the supplier. An empty result throws, so a
        // missing plan stops the bind.
        CapitalSurfacePlan plan = resolver.resolveReviewedSemantic(
                        storage, initial, CapitalSurfacePlan.Identity.from(layout),
                        policy, capability,
                        () -> CapitalSurfacePlan.from(layout, candidates, policyIdentity,
                                testingRoad))
                .orElseThrow(() -> new IllegalStateException("Current surface generation has no persisted plan"));
        // The receipt's safe gateway chunks must match the persisted capital exits exactly, or the
        // Binding constructor throws.
        Binding created = new Binding(
                layout, candidates, plan, policy, palette, capability,
                receipt.safeGatewayChunks());
        // Set after construction because the package-private constructors used elsewhere take no
        // access proofs.
        created.authoredAccess = Map.copyOf(authoredAccess);
        // Natural layouts are looked up by chunk coordinates on demand; without this function the
        // Binding never falls through to natural cities.
        created.naturalLayouts = naturalResolver::surfaceLayoutForChunk;
        // Corridor ownership is checked here, after construction, because the capital constructor
        // does not check it itself.
        created.requireCorridorsOwned();
        // Stored last, so a bind that throws leaves the server unbound.
        bindings.put(server, created);
    }

    /**
     * Empty when the server was never bound, was bound in legacy-inactive mode, or has been
     * cleared.
     */
    public synchronized Optional<Binding> binding(MinecraftServer server) {
        return Optional.ofNullable(bindings.get(server));
    }

    /**
     * Removes both entries, allowing serverAboutToStart to run again for the same server object.
     */
    public synchronized void clear(MinecraftServer server) {
        bindings.remove(server);
        initialCreation.remove(server);
    }

    /**
     * Aligns the native source so that its road surface sits at roadY and
     * checks that the aligned source stays within the world height.
     */
    static void requireSourceHeight(CityBuildingCandidate candidate, int roadY,
                                    int minimumY, int maximumYExclusive) {
        // Throws NoSuchElementException when the candidate carries no access metadata.
        CityBuildingCandidate.BuildingAccessMetadata metadata =
                candidate.accessMetadata().orElseThrow();
        // Shifts the source so its road surface lands on roadY. Example: roadY 64, roadSurfaceY 3
        // and source Y from 0 to 20 give a shift of 61, so the aligned span is 61 to 81. addExact
        // and subtractExact throw on int overflow.
        int alignedMinY = Math.addExact(
                Math.subtractExact(roadY, metadata.roadSurfaceY()),
                metadata.sourceMinimum().y());
        int sourceMaxY = Math.addExact(
                Math.subtractExact(roadY, metadata.roadSurfaceY()),
                metadata.sourceMaximum().y());
        // The lower bound is inclusive, while the upper value is treated as exclusive; bind passes
        // the world's max build height minus one as that bound.
        if (alignedMinY < minimumY || sourceMaxY >= maximumYExclusive) {
            throw new IllegalArgumentException(
                    "Aligned native source exceeds world height: " + candidate.buildingId());
        }
    }

    /**
     * Builds the map from each block-state string that a surface write can name to its parsed
     * BlockState; state() later rejects any write whose string is not a key here.
     */
    private static Map<String, BlockState> palette() {
        Map<String, BlockState> states = new HashMap<>();
        // Directional materials get one entry per Direction, others a single entry with a null
        // direction, so every material and direction pair a write can use is covered.
        for (CitySurfaceGeometry.Material material : CitySurfaceGeometry.Material.values()) {
            for (PrimaryTraderSite.Direction direction : material.directional()
                    ? PrimaryTraderSite.Direction.values() : new PrimaryTraderSite.Direction[] {null}) {
                // Uses a throwaway write at a fixed point only to get the block-state string the
                // geometry would emit for this material and direction.
                String id = new CitySurfaceGeometry.Write(
                        new CityBlockPoint(0, 71, 0), material, direction,
                        "b7_cities:surface/palette",
                        CitySurfaceGeometry.Kind.STREET).blockState();
                BlockState state;
                // Strings in this namespace go through the supplemental decoration contract
                // instead of the vanilla parser, and skip the dry, unlit and no-block-entity check
                // below.
                if (id.startsWith("doomsday_decoration:")) {
                    state = SupplementalBlockStateContract.resolve(
                            id, SupplementalBlockStateContract.Role.DECORATION).state();
                } else {
                    // Parses against the built-in block registry with NBT disallowed; a parse
                    // failure becomes an IllegalArgumentException naming the string.
                    try {
                        state = BlockStateParser.parseForBlock(
                                BuiltInRegistries.BLOCK.asLookup(), id, false).blockState();
                    } catch (CommandSyntaxException e) {
                        throw new IllegalArgumentException("Pinned Cities surface block is unavailable: " + id, e);
                    }
                    // Vanilla palette states must have no block entity, emit no light and carry no
                    // fluid.
                    if (state.hasBlockEntity() || state.getLightEmission() != 0 || !state.getFluidState().isEmpty()) {
                        throw new IllegalArgumentException(
                                "Surface palette must be dry, unpowered and have no blockentity: " + id);
                    }
                }
                // Wrecks must have a non-empty collision shape confined to x and z from -1 to 2
                // and y from 0 to 2: a 3x3 footprint around their own block, two blocks tall.
                if (material.isWreck()) {
                    var bounds = state.getCollisionShape(
                            EmptyBlockGetter.INSTANCE,
                            BlockPos.ZERO).toAabbs();
                    if (bounds.isEmpty() || bounds.stream().anyMatch(box ->
                            box.minX < -1 || box.maxX > 2 || box.minZ < -1 || box.maxZ > 2
                                    || box.minY < 0 || box.maxY > 2)) {
                        throw new IllegalArgumentException(
                                "Wreck exceeds its reserved 3x3x2 collision envelope: " + id);
                    }
                }
                // Two materials that emit the same string share one entry; the later put replaces
                // an equal lookup.
                states.put(id, state);
            }
        }
        // Returned immutable, so the Binding and its cached natural Bindings can share one
        // palette.
        return Map.copyOf(states);
    }

    /**
     * Immutable surface description for one capital layout or one natural layout. The capital form
     * also lazily builds natural Bindings and caches them.
     */
    public static final class Binding {
        private final Map<CityChunk, Tile> tiles;
        private final Map<CityChunk, String> sceneDistricts;
        private final Map<CityChunk, List<CitySurfaceGeometry.Write>> corridors;
        private final Map<String, BuildingRoadConnectionPlanner.ConnectionPlan> connections;
        private final Set<Long> excludedPropColumns;
        private final CapitalSurfacePlan capitalSurfacePlan;
        private final CapitalSettlementLayout capitalLayout;
        private final Map<CityChunk, CitySurfaceGeometry.BoundaryIntent> capitalFootpathBoundaries;
        private final Map<CityChunk, PrimaryTraderSite.Direction> capitalRoadExits;
        private final Map<CityChunk, PrimaryTraderSite.Direction> capitalGatewayDirections;
        private final CitySurfaceDecorationPolicy policy;
        private final Map<String, BlockState> palette;
        private final String stateCapabilityRootSha256;
        private final ReferencedSupplementalStateCapability capitalStateCapability;
        private final Map<String, CityBuildingCandidate> catalog;
        /**
         * Empty until bind sets it; Bindings built by the other constructors keep the empty map.
         */
        private Map<String, AuthoredBuildingAccessValidator.AccessProof> authoredAccess =
                Map.of();
        /**
         * Takes chunk X then chunk Z and returns the natural layout owning that chunk, if any.
         * Null for natural Bindings and for capital Bindings made outside bind.
         */
        private BiFunction<Integer, Integer,
                Optional<NaturalSettlementLayout>> naturalLayouts;
        /**
         * Access-ordered LinkedHashMap keyed by natural city ID, so its first key is always the
         * least recently used city.
         */
        private final Map<String, Binding> naturalSurfaces =
                new LinkedHashMap<>(16, 0.75F, true);
        /**
         * Chunk-to-Binding index over every tile of each cached natural city, letting a lookup
         * skip the layout resolver.
         */
        private final Map<CityChunk, Binding> naturalTiles = new HashMap<>();
        /**
         * Once more natural cities than this are cached, the least recently used one is evicted
         * after each lookup.
         */
        private static final int MAX_NATURAL_SURFACE_CACHE = 128;

        /**
         * Capital constructor used by bind; it reads the canonical root from the live capability
         * and keeps that capability for requireCapitalStateCapability.
         */
        Binding(CapitalSettlementLayout layout, List<CityBuildingCandidate> buildingCatalog,
                CapitalSurfacePlan surfacePlan, CitySurfaceDecorationPolicy surfacePolicy,
                Map<String, BlockState> blockStates,
                ReferencedSupplementalStateCapability stateCapability,
                Set<CityChunk> prevalidatedGatewayChunks) {
            // A null capability fails here, before the delegated constructor runs.
            this(layout, buildingCatalog, surfacePlan, surfacePolicy, blockStates,
                    Objects.requireNonNull(stateCapability,
                            "surface registry-state capability").canonicalRootSha256(),
                    prevalidatedGatewayChunks, stateCapability);
        }

        /**
         * Lays out every capital tile, exit, gateway and building footprint, then derives
         * districts, footpath boundaries, connections and corridors from the persisted plan.
         */
        private Binding(CapitalSettlementLayout layout, List<CityBuildingCandidate> buildingCatalog,
                CapitalSurfacePlan surfacePlan, CitySurfaceDecorationPolicy surfacePolicy,
                Map<String, BlockState> blockStates, String stateCapabilityRoot,
                Set<CityChunk> prevalidatedGatewayChunks,
                ReferencedSupplementalStateCapability stateCapability) {
            this.capitalSurfacePlan = Objects.requireNonNull(surfacePlan, "capital surface plan");
            this.capitalLayout = Objects.requireNonNull(layout, "capital layout");
            this.policy = surfacePolicy;
            this.palette = blockStates;
            this.stateCapabilityRootSha256 = requireRoot(
                    stateCapabilityRoot, "surface registry-state capability root");
            this.capitalStateCapability = stateCapability;
            Map<String, CityBuildingCandidate> candidateById = new HashMap<>();
            buildingCatalog.forEach(candidate -> candidateById.put(candidate.buildingId(), candidate));
            this.catalog = Map.copyOf(candidateById);
            Map<CityChunk, Tile> created = new HashMap<>();
            Map<CityChunk, PrimaryTraderSite.Direction> exits = new HashMap<>();
            Map<CityChunk, PrimaryTraderSite.Direction> gateways = new HashMap<>();
            Map<String, DtcBiomeRole> placementBiome = new HashMap<>();
            Map<String, Integer> placementGround = new HashMap<>();
            // Safe gateway chunks from the clearance receipt; the gateway tiles built below must
            // equal this set exactly.
            Set<CityChunk> gateways2 = Set.copyOf(Objects.requireNonNull(
                    prevalidatedGatewayChunks, "prevalidated optional gateway chunks"));
            for (CapitalCity city : layout.capitals()) {
                // Before planner revision 15 every capital shares the policy ground Y.
                int cityGround = layout.plannerRevision() >= 15
                        ? city.cityGroundY() : surfacePolicy.groundY();
                city.streets().forEach(chunk -> put(created, city, chunk, null, null,
                        TileKind.STREET, cityGround));
                city.plazas().forEach(chunk -> put(created, city, chunk, null, null,
                        TileKind.PLAZA, cityGround));
                city.parking().forEach(chunk -> put(created, city, chunk, null, null,
                        TileKind.PARKING, cityGround));
                city.parks().forEach(chunk -> put(created, city, chunk, null, null,
                        TileKind.PARK, cityGround));
                // Exits are keyed by the absolute street chunk, so two capitals whose exits start
                // in the same chunk are rejected.
                city.roadExit().ifPresent(exit -> {
                    if (exits.putIfAbsent(new CityChunk(
                            city.absoluteChunkX(exit.streetChunk()),
                            city.absoluteChunkZ(exit.streetChunk())),
                            exit.outwardDirection()) != null) {
                        throw new IllegalArgumentException("Capital vehicle exits overlap");
                    }
                    // outwardChunk is treated as a city-local chunk and converted to absolute
                    // coordinates for the comparison with the receipt.
                    CityChunk absolute = exit.outwardChunk();
                    CityChunk actual = new CityChunk(city.absoluteChunkX(absolute),
                            city.absoluteChunkZ(absolute));
                    // Only outward chunks named by the receipt become gateway tiles; a second exit
                    // pointing at the same gateway chunk is rejected.
                    if (gateways2.contains(actual) && gateways.putIfAbsent(
                            actual, exit.outwardDirection()) != null) {
                        throw new IllegalArgumentException("Capital road gateway tiles overlap");
                    }
                    // put receives the local chunk and adds the city centre itself; an existing
                    // tile in that chunk makes it throw.
                    if (gateways2.contains(actual)) {
                        put(created, city, absolute, null, null, TileKind.GATEWAY, cityGround);
                    }
                });
                // A placement whose building ID is not in the catalog fails with a
                // NullPointerException.
                for (CityBuildingPlacement placement : city.buildings()) {
                    CityBuildingCandidate candidate = Objects.requireNonNull(candidateById
                            .get(placement.buildingId()));
                    // Each placement ID gets one biome owner and ground Y, which the approach
                    // geometry below needs; a repeated ID throws.
                    if (placementBiome.putIfAbsent(
                            placement.placementId(), city.biomeRole()) != null) {
                        throw new IllegalArgumentException("Capital placement has duplicate surface owner");
                    }
                    placementGround.put(placement.placementId(), cityGround);
                    placement.footprint().forEach(chunk -> put(
                            created, city, chunk, placement, candidate, TileKind.BUILDING,
                            cityGround));
                }
            }
            // Computed from the mutable map before it is copied; districts depend only on the
            // tiles.
            this.sceneDistricts = sceneDistricts(created);
            this.tiles = Map.copyOf(created);
            // Every receipt chunk must have been matched to a persisted exit, and no gateway may
            // exist without one.
            if (!gateways.keySet().equals(gateways2)) {
                throw new IllegalArgumentException("Gateway clearance refers to no persisted capital exit");
            }
            this.capitalRoadExits = Map.copyOf(exits);
            this.capitalGatewayDirections = Map.copyOf(gateways);
            // Empty when the plan was made under a different policy identity.
            this.capitalFootpathBoundaries = pedestrianBoundaries(
                    layout, surfacePlan, surfacePolicy, stateCapabilityRoot);
            this.connections = surfacePlan.connections();
            List<BuildingRoadConnectionPlanner.ConnectionPlan> planned = List.copyOf(surfacePlan.connections().values());
            // Columns taken by building approaches; the tile generators receive them as
            // excludedPropColumns.
            this.excludedPropColumns = CitySurfaceGeometry.approachColumns(planned);
            List<CitySurfaceGeometry.Write> authoredApproach = new ArrayList<>();
            // Each persisted connection needs a placement from this layout for its biome and
            // ground; an unmatched one fails with the messages shown.
            planned.forEach(connection -> authoredApproach.addAll(CitySurfaceGeometry.approach(
                    connection, surfacePolicy,
                    Objects.requireNonNull(placementBiome.get(connection.placementId()),
                            "Persisted capital approach has no biome owner"),
                    Objects.requireNonNull(placementGround.get(connection.placementId()),
                            "Persisted capital approach has no ground plane"))));
            // Approach writes grouped by chunk; writesFor layers them over each chunk's base tile.
            this.corridors = CitySurfaceGeometry.byChunk(authoredApproach);
        }

        /**
         * Capital constructor without a live capability: the policy's own root stands in for the
         * capability root, no gateways are accepted, and requireCapitalStateCapability will throw.
         */
        Binding(CapitalSettlementLayout layout, List<CityBuildingCandidate> buildingCatalog,
                CapitalSurfacePlan surfacePlan, CitySurfaceDecorationPolicy surfacePolicy,
                Map<String, BlockState> blockStates) {
            this(layout, buildingCatalog, surfacePlan, surfacePolicy,
                    blockStates, surfacePolicy.rootSha256(), Set.of(), null);
        }

        /**
         * Same as above but with caller-supplied gateway chunks, which must still match the
         * persisted exits exactly.
         */
        Binding(CapitalSettlementLayout layout, List<CityBuildingCandidate> buildingCatalog,
                CapitalSurfacePlan surfacePlan, CitySurfaceDecorationPolicy surfacePolicy,
                Map<String, BlockState> blockStates,
                Set<CityChunk> prevalidatedGatewayChunks) {
            this(layout, buildingCatalog, surfacePlan, surfacePolicy,
                    blockStates, surfacePolicy.rootSha256(),
                    prevalidatedGatewayChunks, null);
        }

        /**
         * Natural constructor taking the capital's live capability and keeping only its canonical
         * root.
         */
        Binding(NaturalSettlementLayout layout, Map<String, CityBuildingCandidate> buildingCatalog,
                CitySurfaceDecorationPolicy surfacePolicy, Map<String, BlockState> blockStates,
                ReferencedSupplementalStateCapability stateCapability) {
            this(layout, buildingCatalog, surfacePolicy, blockStates,
                    stateCapability.canonicalRootSha256());
        }

        /**
         * Builds one natural city's tiles and plans each building's road connection now, instead
         * of reading a persisted plan. Capital-only fields stay null or empty.
         */
        private Binding(NaturalSettlementLayout layout, Map<String, CityBuildingCandidate> buildingCatalog,
                CitySurfaceDecorationPolicy surfacePolicy, Map<String, BlockState> blockStates,
                String stateCapabilityRoot) {
            this.capitalSurfacePlan = null;
            this.capitalLayout = null;
            this.capitalFootpathBoundaries = Map.of();
            this.capitalRoadExits = Map.of();
            this.capitalGatewayDirections = Map.of();
            this.policy = surfacePolicy;
            this.palette = blockStates;
            this.stateCapabilityRootSha256 = requireRoot(
                    stateCapabilityRoot, "surface registry-state capability root");
            this.capitalStateCapability = null;
            this.catalog = buildingCatalog;
            // The layout decides its ground Y, falling back to the policy ground Y passed in.
            int cityGroundY = layout.effectiveCityGroundY(surfacePolicy.groundY());
            Map<CityChunk, Tile> created = new HashMap<>();
            // Every natural tile carries the layout's full street set, which street geometry and
            // connection planning use to find neighbouring streets.
            layout.streets().forEach(chunk -> put(created, layout.cityId(), layout.biomeRole(),
                    layout.centerChunkX(), layout.centerChunkZ(), layout.streets(),
                    chunk, null, null, TileKind.STREET, cityGroundY));
            layout.plazas().forEach(chunk -> put(created, layout.cityId(), layout.biomeRole(),
                    layout.centerChunkX(), layout.centerChunkZ(), layout.streets(),
                    chunk, null, null, TileKind.PLAZA, cityGroundY));
            layout.parking().forEach(chunk -> put(created, layout.cityId(), layout.biomeRole(),
                    layout.centerChunkX(), layout.centerChunkZ(), layout.streets(),
                    chunk, null, null, TileKind.PARKING, cityGroundY));
            layout.parks().forEach(chunk -> put(created, layout.cityId(), layout.biomeRole(),
                    layout.centerChunkX(), layout.centerChunkZ(), layout.streets(),
                    chunk, null, null, TileKind.PARK, cityGroundY));
            Map<String, BuildingRoadConnectionPlanner.ConnectionPlan> buildingConnections =
                    new HashMap<>();
            // Same road geometry as bind's fallback, but at this city's ground Y.
            var naturalRoad = new BuildingRoadConnectionPlanner.RoadGeometry(
                    "b7_cities:owned_test_road", cityGroundY,
                    8,
                    surfacePolicy.minimumWalkWidth(),
                    surfacePolicy.clearHeight(), true);
            for (CityBuildingPlacement placement : layout.buildings()) {
                CityBuildingCandidate candidate = Objects.requireNonNull(
                        buildingCatalog.get(placement.buildingId()), "Unknown natural building");
                // A building with no plannable frontage aborts the construction, and with it the
                // lookup that asked for this city.
                BuildingRoadConnectionPlanner.ConnectionPlan connection =
                        BuildingRoadConnectionPlanner.plan(candidate, placement,
                                layout.centerChunkX(), layout.centerChunkZ(), layout.streets(), naturalRoad)
                                .orElseThrow(() -> new IllegalStateException(
                                        "Persisted natural building has no safe authored frontage"));
                buildingConnections.put(
                        placement.placementId(), connection);
                placement.footprint().forEach(chunk -> put(created, layout.cityId(), layout.biomeRole(),
                        layout.centerChunkX(), layout.centerChunkZ(), layout.streets(),
                        chunk, placement, candidate, TileKind.BUILDING, cityGroundY));
            }
            this.sceneDistricts = sceneDistricts(created);
            this.tiles = Map.copyOf(created);
            // Connections are kept by placement ID so nativeVerticalOffset can find a building's
            // plan from its tile.
            this.connections = Map.copyOf(buildingConnections);
            this.excludedPropColumns = CitySurfaceGeometry.approachColumns(List.copyOf(buildingConnections.values()));
            List<CitySurfaceGeometry.Write> authoredApproach = new ArrayList<>();
            buildingConnections.values().forEach(connection -> authoredApproach.addAll(CitySurfaceGeometry.approach(connection, surfacePolicy,
                    layout.biomeRole(), cityGroundY)));
            this.corridors = CitySurfaceGeometry.byChunk(authoredApproach);
            // Natural Bindings check their own corridors, since they are built lazily and never
            // pass through bind.
            requireCorridorsOwned();
        }

        Binding(NaturalSettlementLayout layout, Map<String, CityBuildingCandidate> buildingCatalog,
                CitySurfaceDecorationPolicy surfacePolicy, Map<String, BlockState> blockStates) {
            this(layout, buildingCatalog, surfacePolicy, blockStates,
                    surfacePolicy.rootSha256());
        }

        /**
         * Synchronized on this Binding because it mutates both caches. Each natural Binding built
         * here has no natural resolver of its own, so recursion stops one level down.
         */
        private synchronized Optional<Binding> naturalBindingFor(CityChunk chunk) {
            // Natural Bindings and capital Bindings made outside bind have no resolver, so chunks
            // outside their tiles resolve to nothing.
            if (naturalLayouts == null) return Optional.empty();
            Binding cached = naturalTiles.get(chunk);
            if (cached != null) {
                // The result is discarded: a get on the access-ordered map just marks the city as
                // recently used, protecting it from eviction.
                naturalSurfaces.get(cached.tiles.get(chunk).cityId());
                return Optional.of(cached);
            }
            Optional<NaturalSettlementLayout> candidate = naturalLayouts.apply(chunk.x(), chunk.z());
            if (candidate.isEmpty()) return Optional.empty();
            NaturalSettlementLayout layout = candidate.orElseThrow();
            // A city may already be cached even if this chunk was not indexed, for instance after
            // a stale index entry was dropped.
            Binding created = naturalSurfaces.get(layout.cityId());
            if (created == null) {
                created = new Binding(layout, catalog, policy, palette,
                        stateCapabilityRootSha256);
                // All new tiles are checked before any are indexed, so a city overlapping a
                // capital tile or another cached city is rejected without partial caching.
                for (CityChunk owned : created.tiles.keySet()) {
                    if (tiles.containsKey(owned) || naturalTiles.containsKey(owned)) {
                        throw new IllegalStateException("Normal-city surface overlaps a different persisted city");
                    }
                }
                naturalSurfaces.put(layout.cityId(), created);
                for (CityChunk owned : created.tiles.keySet()) {
                    naturalTiles.put(owned, created);
                }
            }
            // Runs after insertion, so the cache briefly holds one extra city. The first key of
            // the access-ordered map is the least recently used one.
            if (naturalSurfaces.size() > MAX_NATURAL_SURFACE_CACHE) {
                Binding evicted = naturalSurfaces.remove(naturalSurfaces.keySet().iterator().next());
                // The two-argument remove only deletes entries still pointing at the evicted
                // Binding, leaving chunks claimed by another Binding alone.
                for (CityChunk owned : evicted.tiles.keySet()) naturalTiles.remove(owned, evicted);
            }
            return Optional.of(created);
        }

        /**
         * Proofs recorded by bind; empty for Bindings built elsewhere.
         */
        public Map<String, AuthoredBuildingAccessValidator.AccessProof> authoredAccessProofs() {
            return authoredAccess;
        }

        /**
         * Distinguishes capital Bindings from natural ones, which never have a plan.
         */
        public CapitalSurfacePlan requireCapitalSurfacePlan() {
            if (capitalSurfacePlan == null) {
                throw new IllegalStateException("Natural surface binding has no capital surface plan");
            }
            return capitalSurfacePlan;
        }

        /**
         * Checks the plan first so natural Bindings fail with the clearer message; capital
         * Bindings built without a capability fail on the second check.
         */
        public ReferencedSupplementalStateCapability requireCapitalStateCapability() {
            requireCapitalSurfacePlan();
            return Objects.requireNonNull(capitalStateCapability,
                    "Detached capital surface has no live registry-state capability");
        }

        /**
         * Null only for natural Bindings.
         */
        public CapitalSettlementLayout requireCapitalLayout() {
            return Objects.requireNonNull(capitalLayout, "Natural surface binding has no capital layout");
        }

        /**
         * Looks only at tiles owned by this capital Binding, not at natural cities.
         */
        public boolean hasCapitalTile(int chunkX, int chunkZ) {
            requireCapitalLayout();
            return tiles.containsKey(new CityChunk(chunkX, chunkZ));
        }

        /**
         * Gateway tiles exist only where the clearance receipt named a persisted exit's outward
         * chunk.
         */
        public boolean isCapitalGatewayTile(int chunkX, int chunkZ) {
            requireCapitalLayout();
            Tile tile = tiles.get(new CityChunk(chunkX, chunkZ));
            return tile != null && tile.kind() == TileKind.GATEWAY;
        }

        /**
         * Tries owned tiles, then capital footpath boundary chunks, then natural cities; a chunk
         * owned by none of them throws.
         */
        public int groundYFor(int chunkX, int chunkZ) {
            CityChunk chunk = new CityChunk(chunkX, chunkZ);
            Tile tile = tiles.get(chunk);
            if (tile != null) return tile.groundY();
            // Footpath chunks are not tiles, so the owning capital is found by turning the
            // absolute chunk back into each city's local coordinates.
            if (capitalLayout != null && capitalFootpathBoundaries.containsKey(chunk)) {
                for (CapitalCity city : capitalLayout.capitals()) {
                    // The subtraction runs in long, and out-of-range results are skipped, so
                    // extreme chunk coordinates cannot wrap into a false local match.
                    long localX = (long) chunkX - city.centerChunkX();
                    long localZ = (long) chunkZ - city.centerChunkZ();
                    if (localX < Integer.MIN_VALUE || localX > Integer.MAX_VALUE
                            || localZ < Integer.MIN_VALUE || localZ > Integer.MAX_VALUE) continue;
                    CityChunk local = new CityChunk((int) localX, (int) localZ);
                    if (city.footpaths().contains(local)) {
                        return capitalLayout.plannerRevision() >= 15
                                ? city.cityGroundY() : policy.groundY();
                    }
                }
            }
            // A natural Binding resolves through its own tiles; it has no natural resolver, so an
            // unowned chunk there also ends in this exception.
            return naturalBindingFor(chunk).map(binding -> binding.groundYFor(chunkX, chunkZ))
                    .orElseThrow(() -> new IllegalArgumentException("No persisted surface tile owns the requested ground plane"));
        }

        public CitySurfaceDecorationPolicy policy() { return policy; }

        public String surfaceStateCapabilityRootSha256() { return stateCapabilityRootSha256; }

        /**
         * Guards per-building writes: the chunk must be a building tile of a capital Binding whose
         * placement ID equals the one requested.
         */
        public List<CitySurfaceGeometry.Write> selectedCapitalBuildingWrites(
                int chunkX, int chunkZ, String buildingId) {
            requireCapitalSurfacePlan();
            Objects.requireNonNull(buildingId, "selected capital building placement ID");
            Tile tile = tiles.get(new CityChunk(chunkX, chunkZ));
            // Street, plaza and other non-building tiles fail here, as do chunks this capital does
            // not own.
            if (tile == null || tile.kind() != TileKind.BUILDING
                    || !tile.placement().placementId().equals(buildingId)) {
                throw new IllegalArgumentException("Selected chunk is not owned by the exact capital building");
            }
            return writesFor(chunkX, chunkZ);
        }

        /**
         * Chunks owned neither by this Binding nor by a natural city produce an empty list rather
         * than an error.
         */
        public List<CitySurfaceGeometry.Write> writesFor(int chunkX, int chunkZ) {
            CityChunk chunk = new CityChunk(chunkX, chunkZ);
            Tile tile = tiles.get(chunk);
            if (tile == null) {
                return naturalBindingFor(chunk).map(binding -> binding.writesFor(chunkX, chunkZ)).orElseGet(List::of);
            }
            // Owner tag of city ID, lower-case tile kind and local chunk, for example
            // "c1/street/2/-1" for a street at local chunk (2, -1).
            String owner = tile.cityId() + "/"
                    + tile.kind().name().toLowerCase(Locale.ROOT) + "/"
                    + tile.local().x() + "/" + tile.local().z();
            int originX; int originZ;
            // Block origin of the chunk: chunk -3 starts at block -48. The multiplication is not
            // overflow-checked.
            originX = chunkX * 16;
            originZ = chunkZ * 16;
            // The switch covers all six tile kinds, so each owned chunk gets exactly one base
            // generator.
            List<CitySurfaceGeometry.Write> base = switch (tile.kind()) {
                case BUILDING -> CitySurfaceGeometry.buildingPadding(tile.candidate(),
                        tile.placement(), tile.centerChunkX(), tile.centerChunkZ(), policy,
                        chunk, tile.biomeRole(), excludedPropColumns, tile.groundY());
                case STREET -> CitySurfaceGeometry.streetTile(tile.streets(), tile.local(), originX, originZ, owner,
                        excludedPropColumns, policy, capitalRoadExits.get(chunk), tile.biomeRole(),
                        tile.groundY());
                case GATEWAY -> CitySurfaceGeometry.flatRoadGatewayTile(originX, originZ, owner,
                        Objects.requireNonNull(capitalGatewayDirections.get(chunk),
                                "Persisted capital gateway direction"), policy, tile.biomeRole(),
                        tile.groundY());
                case PLAZA -> CitySurfaceGeometry.plazaTile(originX, originZ, owner,
                        excludedPropColumns, policy, tile.biomeRole(), sceneDistricts.get(chunk),
                        tile.groundY());
                case PARKING -> CitySurfaceGeometry.parkingTile(originX, originZ, owner,
                        excludedPropColumns, policy, tile.groundY());
                case PARK -> CitySurfaceGeometry.parkTile(originX, originZ, owner,
                        excludedPropColumns, policy, tile.biomeRole(), sceneDistricts.get(chunk),
                        tile.groundY());
            };
            // Approach corridors for the chunk are combined with the base tile; most chunks have
            // none and use the empty list.
            return CitySurfaceGeometry.combine(base, corridors.getOrDefault(chunk, List.of()));
        }

        /**
         * Offered only for capital street tiles that are not exit chunks; natural Bindings and
         * other tiles get nothing, and the geometry may also return nothing.
         */
        public Optional<CitySurfaceGeometry.BridgeRailIntent> capitalBridgeRailIntent(
                int chunkX, int chunkZ) {
            if (capitalLayout == null) return Optional.empty();
            CityChunk chunk = new CityChunk(chunkX, chunkZ);
            Tile tile = tiles.get(chunk);
            if (tile == null || tile.kind() != TileKind.STREET
                    || capitalRoadExits.containsKey(chunk)) return Optional.empty();
            String owner = tile.cityId() + "/street/"
                    + tile.local().x() + "/" + tile.local().z();
            return Optional.ofNullable(CitySurfaceGeometry
                    .straightBridgeRailIntent(tile.streets(), tile.local(), chunk, owner));
        }

        /**
         * The intent must equal the one this Binding derives for its chunk now. A chunk with no
         * intent throws NoSuchElementException from orElseThrow.
         */
        public List<CitySurfaceGeometry.Write> bridgeRailWrites(
                CitySurfaceGeometry.BridgeRailIntent intent, boolean[] west,
                boolean[] east) {
            if (!capitalBridgeRailIntent(intent.chunk().x(), intent.chunk().z())
                    .orElseThrow().equals(intent)) {
                throw new IllegalArgumentException("Bridge rail has no exact capital street");
            }
            return CitySurfaceGeometry.bridgeRailWrites(intent, west, east,
                    groundYFor(intent.chunk().x(), intent.chunk().z()), excludedPropColumns);
        }

        /**
         * Empty for natural Bindings and for capitals whose plan policy did not match when the
         * Binding was built.
         */
        public Optional<CitySurfaceGeometry.BoundaryIntent> capitalFootpathBoundary(int chunkX, int chunkZ) {
            return Optional.ofNullable(capitalFootpathBoundaries.get(new CityChunk(chunkX, chunkZ)));
        }

        /**
         * The biome comes from the capital whose ID plus "/" prefixes the intent's owner ID,
         * matching the owner format pedestrianBoundaries builds.
         */
        public List<CitySurfaceGeometry.Write> boundaryWrites(
                CitySurfaceGeometry.BoundaryIntent intent, List<Integer> removableLocalIndices) {
            requireBoundaryIntent(intent);
            var biome = capitalLayout.capitals().stream()
                    .filter(city -> intent.ownerId().startsWith(city.id() + "/"))
                    .findFirst().map(CapitalCity::biomeRole)
                    .orElseThrow(() -> new IllegalStateException("Persisted boundary has no capital biome owner"));
            return CitySurfaceGeometry.terminalFootpathBoundary(intent, removableLocalIndices,
                    policy, excludedPropColumns, biome,
                    groundYFor(intent.chunk().x(), intent.chunk().z()));
        }

        /**
         * Returns only the approach corridor writes lying in the boundary's chunk, after checking
         * the intent belongs to this Binding.
         */
        public List<CitySurfaceGeometry.Write> capitalFootpathBaseWrites(
                CitySurfaceGeometry.BoundaryIntent intent) {
            requireBoundaryIntent(intent);
            return corridors.getOrDefault(intent.chunk(), List.of());
        }

        /**
         * Relies on record equality: an intent from another Binding, or one made up by a caller,
         * fails even when its chunk matches.
         */
        private void requireBoundaryIntent(CitySurfaceGeometry.BoundaryIntent intent) {
            if (!intent.equals(capitalFootpathBoundaries.get(intent.chunk()))) {
                throw new IllegalArgumentException("Pedestrian boundary is not from this exact capital binding");
            }
        }

        /**
         * Finds footpath chunks whose only road neighbour is another footpath and whose far side
         * leads out of the city or onto empty land; each gets one boundary intent facing that far
         * side.
         */
        private static Map<CityChunk, CitySurfaceGeometry.BoundaryIntent> pedestrianBoundaries(
                CapitalSettlementLayout layout, CapitalSurfacePlan surfacePlan,
                CitySurfaceDecorationPolicy surfacePolicy, String stateCapabilityRoot) {
            // Boundaries are produced only when the plan's policy identity equals the one rebuilt
            // from the current policy root and state root; otherwise the map is empty.
            if (!surfacePlan.policy().equals(new CapitalSurfacePlan.SurfacePolicyIdentity(
                    surfacePolicy.profileId(),
                    CitySurfaceDecorationPolicy.semanticIdentityRoot(
                            surfacePolicy.rootSha256(), stateCapabilityRoot)))) {
                return Map.of();
            }
            Map<CityChunk, CitySurfaceGeometry.BoundaryIntent> boundaries = new HashMap<>();
            for (CapitalCity city : layout.capitals()) {
                for (CityChunk footpath : city.footpaths()) {
                    // Counts footpath and street neighbours on the four sides; roadSide keeps only
                    // the last match and is null when that match was a street.
                    int adjacentRoads = 0; PrimaryTraderSite.Direction roadSide = null;
                    for (PrimaryTraderSite.Direction side : PrimaryTraderSite.Direction.values()) {
                        CityChunk neighbour = new CityChunk(
                                footpath.x() + side.chunkOffsetX(), footpath.z() + side.chunkOffsetZ());
                        if (city.footpaths().contains(neighbour) || city.streets().contains(neighbour)) {
                            adjacentRoads++; roadSide = city.footpaths().contains(neighbour) ? side : null;
                        }
                    }
                    // A footpath is kept only when it has exactly one road neighbour and that
                    // neighbour is a footpath.
                    if (adjacentRoads != 1 || roadSide == null) continue;
                    // Takes the value two places along in Direction's declaration order, wrapping
                    // at four, as the side facing away from the single neighbour.
                    PrimaryTraderSite.Direction terminal = PrimaryTraderSite.Direction.values()[(roadSide.ordinal() + 2) % 4];
                    CityChunk blocked = new CityChunk(footpath.x() + terminal.chunkOffsetX(),
                            footpath.z() + terminal.chunkOffsetZ());
                    // No boundary where the far side is still a non-empty chunk of the city's
                    // shape.
                    if (city.shape().chunks().contains(blocked) && city.landUse(blocked) != CityLandUse.EMPTY) continue;
                    CityChunk absolute = new CityChunk(city.absoluteChunkX(footpath), city.absoluteChunkZ(footpath));
                    // The intent carries the absolute chunk and an owner tag of city ID,
                    // "footpath" and local chunk; two capitals producing the same absolute chunk
                    // throw.
                    if (boundaries.putIfAbsent(absolute, new CitySurfaceGeometry.BoundaryIntent(
                            absolute, city.id() + "/footpath/" + footpath.x() + "/" + footpath.z(), terminal)) != null) {
                        throw new IllegalArgumentException("Overlapping capital boundary");
                    }
                }
            }
            return Map.copyOf(boundaries);
        }

        /**
         * Writes carry block states as strings; any string outside the pinned palette throws
         * rather than placing an unchecked block.
         */
        public BlockState state(CitySurfaceGeometry.Write write) {
            return Objects.requireNonNull(palette.get(write.blockState()), "Surface write is outside its pinned palette");
        }

        /**
         * Offset comes from the building's connection plan; non-building tiles and unowned chunks
         * report 0.
         */
        public int nativeVerticalOffset(int chunkX, int chunkZ) {
            Tile tile = tiles.get(new CityChunk(chunkX, chunkZ));
            if (tile == null) return naturalBindingFor(new CityChunk(chunkX, chunkZ))
                    .map(binding -> binding.nativeVerticalOffset(chunkX, chunkZ)).orElse(0);
            // Streets, plazas, parking, parks and gateways are not native building sources, so
            // they get no offset.
            if (tile.kind() != TileKind.BUILDING) return 0;
            return Objects.requireNonNull(connections.get(tile.placement().placementId()),
                            "Native building tile has no persisted source-plane offset")
                    .nativeVerticalOffset();
        }

        /**
         * Checks every approach write: its chunk must be a tile here, two writes at one position
         * must be equal, and writes on building tiles must belong to that building and stay
         * outside its authored source box.
         */
        private void requireCorridorsOwned() {
            Map<CityBlockPoint, CitySurfaceGeometry.Write> writes = new HashMap<>();
            corridors.forEach((chunk, chunkWrites) -> {
                Tile tile = Objects.requireNonNull(tiles.get(chunk),
                        "Approach escaped its owned lot/street chunks");
                for (CitySurfaceGeometry.Write write : chunkWrites) {
                    // The first write at a block wins; an equal duplicate is allowed, a different
                    // one throws.
                    CitySurfaceGeometry.Write previous = writes.putIfAbsent(
                            write.position(), write);
                    if (previous != null && !previous.equals(write)) {
                        throw new IllegalArgumentException("Approach support/clearance has a conflicting parent");
                    }
                    // Corridors on street, plaza, parking, park and gateway tiles need only the
                    // chunk and position checks above.
                    if (tile.kind() != TileKind.BUILDING) continue;
                    if (!tile.placement().placementId().equals(write.ownerId())) {
                        throw new IllegalArgumentException("Approach reaches a different authored building");
                    }
                    var access = tile.candidate().accessMetadata().orElseThrow();
                    // Converts to the lot's local block frame: with centre chunk 10 and top-left 2
                    // the lot starts at block 192, so block 200 is local 8.
                    int localX = write.position().x()
                            - (tile.centerChunkX() + tile.placement().topLeft().x())
                            * 16;
                    int localZ = write.position().z()
                            - (tile.centerChunkZ() + tile.placement().topLeft().z())
                            * 16;
                    // A write inside the source's X and Z bounds would overwrite the authored
                    // template, so it is rejected at any height.
                    if (localX >= access.sourceMinimum().x() && localX <= access.sourceMaximum().x()
                            && localZ >= access.sourceMinimum().z()
                            && localZ <= access.sourceMaximum().z()) {
                        throw new IllegalArgumentException("Supplemental approach would cut an authored template");
                    }
                }
            });
        }

        /**
         * Capital overload that takes the city's ID, biome, centre and streets, so every tile of
         * one capital shares them.
         */
        private static void put(Map<CityChunk, Tile> tiles, CapitalCity city, CityChunk local,
                                CityBuildingPlacement placement,
                                CityBuildingCandidate candidate, TileKind kind, int groundY) {
            put(tiles, city.id(), city.biomeRole(), city.centerChunkX(), city.centerChunkZ(),
                    city.streets(), local, placement, candidate, kind, groundY);
        }

        /**
         * Gives each plaza or park the category of a bordering building, checking the four side
         * neighbours.
         */
        private static Map<CityChunk, String> sceneDistricts(Map<CityChunk, Tile> tiles) {
            Map<CityChunk, String> districts = new HashMap<>();
            for (Map.Entry<CityChunk, Tile> entry : tiles.entrySet()) {
                Tile tile = entry.getValue();
                // Only plazas and parks receive a district; building, street, parking and gateway
                // tiles are skipped.
                if (tile.kind() != TileKind.PLAZA && tile.kind() != TileKind.PARK) continue;
                CityChunk key = entry.getKey();
                ArrayList<String> categories = new ArrayList<>(4);
                for (CityChunk neighbour : List.of(key.north(), key.east(),
                        key.south(), key.west())) {
                    Tile neighbourTile = tiles.get(neighbour);
                    if (neighbourTile != null && neighbourTile.kind() == TileKind.BUILDING) {
                        categories.add(neighbourTile.candidate().category());
                    }
                }
                if (!categories.isEmpty()) {
                    // Lowest priority wins, ties broken alphabetically: neighbours RESIDENTIAL and
                    // TRADER give TRADER; INDUSTRIAL and HOUSING both rank 3, so HOUSING wins.
                    categories.sort(Comparator.comparingInt(Binding::districtPriority)
                            .thenComparing(Comparator.naturalOrder()));
                    districts.put(key, categories.getFirst());
                }
            }
            return Map.copyOf(districts);
        }

        /**
         * Lower values win; categories not listed share the lowest rank of 3.
         */
        private static int districtPriority(String category) {
            return switch (category) {
                case "MEDICAL" -> 0;
                case "TRADER" -> 1;
                case "COMMERCIAL" -> 2;
                default -> 3;
            };
        }

        /**
         * Stores a tile at absolute chunk centre plus local, with overflow checked by addExact;
         * any existing owner of that chunk throws instead of being replaced.
         */
        private static void put(Map<CityChunk, Tile> tiles, String cityId, DtcBiomeRole biomeRole,
                                int centerChunkX, int centerChunkZ, Set<CityChunk> streets,
                                CityChunk local, CityBuildingPlacement placement,
                                CityBuildingCandidate candidate, TileKind kind, int groundY) {
            if (tiles.put(new CityChunk(Math.addExact(
                            centerChunkX, local.x()), Math.addExact(centerChunkZ, local.z())),
                    new Tile(cityId, biomeRole, centerChunkX, centerChunkZ, streets, local,
                            placement, candidate, kind, groundY)) != null) {
                throw new IllegalArgumentException("Surface generation has overlapping lot/street owners");
            }
        }

        private enum TileKind { BUILDING, STREET, GATEWAY, PLAZA, PARKING, PARK }
        /**
         * Accepts exactly 64 lowercase hexadecimal characters; null or anything else throws with
         * the given label.
         */
        private static String requireRoot(String root, String label) {
            if (root == null || !root.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(label + " is not a SHA-256 root");
            }
            return root;
        }

        /**
         * One owned chunk: its city, local chunk, centre, street set and ground Y, plus the
         * placement and candidate for building tiles, which are null for other kinds.
         */
        private record Tile(
                String cityId, DtcBiomeRole biomeRole, int centerChunkX,
                int centerChunkZ, Set<CityChunk> streets, CityChunk local,
                CityBuildingPlacement placement, CityBuildingCandidate candidate,
                TileKind kind, int groundY) {}
    }
}
