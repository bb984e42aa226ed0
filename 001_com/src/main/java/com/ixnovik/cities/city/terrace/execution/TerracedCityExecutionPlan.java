package com.ixnovik.cities.city.terrace.execution;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Canonical complete execution closure for one terraced city identity.
 *
 * <p>This container deliberately has no publication or runtime authority bit.</p>
 */
public final class TerracedCityExecutionPlan {
    public static final String SCHEMA = "dtc-cities:terraced-city-execution-plan:v4";
    public static final int MAX_BUILDING_PLACEMENTS = 4096;
    public static final int MAX_TILES_PER_MULTIBUILDING = 4096;
    public static final int MAX_TOTAL_TILES = 16_384;
    public static final int MAX_NATIVE_TILE_ACTIONS = 16_384;
    public static final int MAX_NATIVE_TILE_ACTIONS_PER_CHUNK = 1;
    public static final int MAX_CHUNKS = 8192;
    public static final int MAX_WRITES_PER_CHUNK = 16_384;
    public static final long MAX_TOTAL_WRITES = 65_536L;
    public static final int MAX_PROTECTED_SPANS_PER_CHUNK = 512;
    public static final long MAX_TOTAL_PROTECTED_SPANS = 16_384L;
    public static final long MAX_VOXELS_PER_PROTECTED_SPAN = 1_048_576L;
    public static final long MAX_TOTAL_PROTECTED_VOXELS = 16_777_216L;
    public static final int MAX_DIMENSION_HEIGHT = 4096;
    public static final int MAX_BLOCK_COORDINATE = 30_000_000;

    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern STATE_PROPERTY_NAME = Pattern.compile("[a-z0-9_]+");
    private static final Pattern STATE_PROPERTY_VALUE = Pattern.compile("[a-z0-9_.:/-]+");
    private static final int MAX_ID_LENGTH = 256;
    private static final int MAX_STATE_LENGTH = 512;
    private static final Comparator<BlockWrite> WRITE_ORDER = Comparator.comparing(
            BlockWrite::voxel)
            .thenComparing(BlockWrite::operation)
            .thenComparing(BlockWrite::resolvedState)
            .thenComparing(BlockWrite::owner)
            .thenComparing(BlockWrite::semanticKind)
            .thenComparing(BlockWrite::placementRole)
            .thenComparing(BlockWrite::mode)
            .thenComparing(write -> write.supplementalVariantId().orElse(""))
            .thenComparing(BlockWrite::minecraftMirror)
            .thenComparing(BlockWrite::minecraftRotation)
            .thenComparing(BlockWrite::hasBlockEntityData)
            .thenComparing(BlockWrite::containsFluid)
            .thenComparing(BlockWrite::requiresScheduledTick);
    private static final Comparator<ProtectedVoxelSpan> SPAN_ORDER = Comparator.comparing(
            ProtectedVoxelSpan::minimum)
            .thenComparing(ProtectedVoxelSpan::maximum)
            .thenComparing(ProtectedVoxelSpan::protectionId)
            .thenComparing(ProtectedVoxelSpan::owner)
            .thenComparing(ProtectedVoxelSpan::semanticKind);
    private static final Comparator<NativeTileAction> NATIVE_ACTION_ORDER = Comparator.comparing(
            NativeTileAction::placementId)
            .thenComparingInt(NativeTileAction::sourceTileX)
            .thenComparingInt(NativeTileAction::sourceTileZ);

    private final ExecutionIdentity identity;
    private final List<BuildingPlacementElevation> buildingPlacements;
    private final List<ChunkExecution> chunks;
    private final NavigableMap<ChunkPosition, ChunkExecution> chunksByPosition;
    private final String canonicalRootSha256;

    public enum PublicationState {
        EXACT_UNPUBLISHED
    }

    public TerracedCityExecutionPlan(
            ExecutionIdentity identity,
            List<BuildingPlacementElevation> buildingPlacements,
            List<ChunkExecution> chunks) {
        this.identity = Objects.requireNonNull(identity, "execution identity");
        this.buildingPlacements = canonicalPlacements(buildingPlacements);
        this.chunksByPosition = canonicalChunks(chunks);
        this.chunks = List.copyOf(this.chunksByPosition.values());
        enforceAggregateBudgets(this.chunks);
        validateVerticalBounds(this.identity, this.buildingPlacements, this.chunks);
        validateGlobalClosure(this.buildingPlacements, this.chunks);
        this.canonicalRootSha256 = calculateRoot();
    }

    public ExecutionIdentity identity() { return identity; }
    public List<BuildingPlacementElevation> buildingPlacements() { return buildingPlacements; }
    public List<ChunkExecution> chunks() { return chunks; }

    public ChunkExecution requireChunk(int chunkX, int chunkZ) {
        ChunkExecution execution = chunksByPosition.get(new ChunkPosition(chunkX, chunkZ));
        if (execution == null) throw new IllegalArgumentException("Chunk is outside this execution closure");
        return execution;
    }

    public String canonicalRootSha256() { return canonicalRootSha256; }

    /** A plan is always unpublished. */
    public PublicationState publicationState() { return PublicationState.EXACT_UNPUBLISHED; }

    /** This plan never grants runtime eligibility by itself. */
    public boolean runtimeEligible() { return false; }

    /** This plan never authorizes materialization by itself. */
    public boolean authorizesMaterialization() { return false; }

    public record ExecutionIdentity(
            long worldSeed,
            String dimensionId,
            int minimumY,
            int maximumYExclusive,
            String cityId,
            String parentLayoutRootSha256,
            CatalogBinding catalog,
            NativeAssetBinding nativeAssets,
            String supplementalRegistryRootSha256,
            String terraceMaterialPaletteRootSha256,
            LostCitiesBinding lostCities,
            String terrainRootSha256,
            String corridorRootSha256,
            String engineeringRootSha256) {
        public ExecutionIdentity {
            dimensionId = resourceId(dimensionId, "dimension");
            require(minimumY < maximumYExclusive, "Dimension vertical bounds are inverted or empty");
            require((long) maximumYExclusive - minimumY <= MAX_DIMENSION_HEIGHT,
                    "Dimension height exceeds execution-plan budget");
            cityId = dtcId(cityId, "city");
            parentLayoutRootSha256 = sha256(parentLayoutRootSha256, "parent layout");
            catalog = Objects.requireNonNull(catalog, "catalog binding");
            nativeAssets = Objects.requireNonNull(nativeAssets, "native asset binding");
            supplementalRegistryRootSha256 = sha256(supplementalRegistryRootSha256, "supplemental registry");
            terraceMaterialPaletteRootSha256 = sha256(terraceMaterialPaletteRootSha256, "terrace material palette");
            lostCities = Objects.requireNonNull(lostCities, "Lost Cities binding");
            terrainRootSha256 = sha256(terrainRootSha256, "terrain");
            corridorRootSha256 = sha256(corridorRootSha256, "corridor");
            engineeringRootSha256 = sha256(engineeringRootSha256, "engineering");
        }

        public String canonicalRootSha256() {
            HashWriter writer = new HashWriter("dtc-cities:terraced-execution-identity:v2");
            writer.longValue("world_seed", worldSeed);
            writer.text("dimension_id", dimensionId);
            writer.integer("minimum_y", minimumY);
            writer.integer("maximum_y_exclusive", maximumYExclusive);
            writer.text("city_id", cityId);
            writer.text("parent_layout_root_sha256", parentLayoutRootSha256);
            catalog.appendTo(writer);
            nativeAssets.appendTo(writer);
            writer.text("supplemental_registry_root_sha256", supplementalRegistryRootSha256);
            writer.text("terrace_material_palette_root_sha256", terraceMaterialPaletteRootSha256);
            lostCities.appendTo(writer);
            writer.text("terrain_root_sha256", terrainRootSha256);
            writer.text("corridor_root_sha256", corridorRootSha256);
            writer.text("engineering_root_sha256", engineeringRootSha256);
            return writer.finish();
        }

        public boolean containsY(int y) { return y >= minimumY && y < maximumYExclusive; }
    }

    public record CatalogBinding(String catalogId, long generation, String rootSha256) {
        public CatalogBinding {
            catalogId = dtcId(catalogId, "catalog");
            require(generation >= 1L, "Catalog generation must be positive");
            rootSha256 = sha256(rootSha256, "catalog");
        }

        private void appendTo(HashWriter writer) {
            writer.text("catalog_id", catalogId);
            writer.longValue("catalog_generation", generation);
            writer.text("catalog_root_sha256", rootSha256);
        }
    }

    public record NativeAssetBinding(String contractId, String rootSha256) {
        public NativeAssetBinding {
            contractId = dtcId(contractId, "native asset contract");
            rootSha256 = sha256(rootSha256, "native asset");
        }

        private void appendTo(HashWriter writer) {
            writer.text("native_asset_contract_id", contractId);
            writer.text("native_asset_root_sha256", rootSha256);
        }
    }

    public record LostCitiesBinding(
            String runtimeRootSha256,
            String materializationRootSha256) {
        public LostCitiesBinding {
            runtimeRootSha256 = sha256(runtimeRootSha256, "Lost Cities runtime");
            materializationRootSha256 =
                    sha256(materializationRootSha256, "Lost Cities materialization");
        }

        private void appendTo(HashWriter writer) {
            writer.text("lost_cities_runtime_root_sha256", runtimeRootSha256);
            writer.text("lost_cities_materialization_root_sha256", materializationRootSha256);
        }
    }

    /**
     * Lost Cities tile transforms. Only the four quarter turns are accepted for placements;
     * the mirrors are rejected.
     */
    public enum LostCitiesTransform {
        ROTATE_NONE,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270,
        MIRROR_X,
        MIRROR_Z,
        MIRROR_90_X;

        private boolean isQuarterTurn() {
            return switch (this) {
                case ROTATE_NONE, ROTATE_90, ROTATE_180, ROTATE_270 -> true;
                case MIRROR_X, MIRROR_Z, MIRROR_90_X -> false;
            };
        }

        /** Maps a source tile to its transformed position within the footprint. */
        int transformedX(int sourceX, int sourceZ, int widthTiles, int depthTiles) {
            return switch (this) {
                case ROTATE_NONE, MIRROR_Z -> sourceX;
                case ROTATE_90 -> depthTiles - 1 - sourceZ;
                case ROTATE_180, MIRROR_X -> widthTiles - 1 - sourceX;
                case ROTATE_270, MIRROR_90_X -> sourceZ;
            };
        }

        int transformedZ(int sourceX, int sourceZ, int widthTiles, int depthTiles) {
            return switch (this) {
                case ROTATE_NONE, MIRROR_X -> sourceZ;
                case ROTATE_90, MIRROR_90_X -> sourceX;
                case ROTATE_180, MIRROR_Z -> depthTiles - 1 - sourceZ;
                case ROTATE_270 -> widthTiles - 1 - sourceX;
            };
        }
    }

    public record TileBinding(
            String multibuildingId,
            String nativeBuildingId,
            int sourceTileX,
            int sourceTileZ,
            int transformedTileX,
            int transformedTileZ,
            int worldChunkX,
            int worldChunkZ,
            LostCitiesTransform transform,
            int nativePartOffsetDeltaY) implements Comparable<TileBinding> {
        public TileBinding {
            multibuildingId = dtcId(multibuildingId, "tile multibuilding");
            nativeBuildingId = dtcId(nativeBuildingId, "native tile building");
            transform = Objects.requireNonNull(transform, "tile transform");
            validChunkCoordinate(worldChunkX, "tile world chunk X");
            validChunkCoordinate(worldChunkZ, "tile world chunk Z");
        }

        @Override
        public int compareTo(TileBinding other) {
            int result = Integer.compare(sourceTileX, other.sourceTileX);
            if (result != 0) return result;
            result = Integer.compare(sourceTileZ, other.sourceTileZ);
            if (result != 0) return result;
            result = Integer.compare(transformedTileX, other.transformedTileX);
            if (result != 0) return result;
            result = Integer.compare(transformedTileZ, other.transformedTileZ);
            if (result != 0) return result;
            result = nativeBuildingId.compareTo(other.nativeBuildingId);
            if (result != 0) return result;
            result = Integer.compare(worldChunkX, other.worldChunkX);
            return result != 0 ? result : Integer.compare(worldChunkZ, other.worldChunkZ);
        }

        private void appendTo(HashWriter writer) {
            writer.text("tile_multibuilding_id", multibuildingId);
            writer.text("tile_native_building_id", nativeBuildingId);
            writer.integer("source_tile_x", sourceTileX);
            writer.integer("source_tile_z", sourceTileZ);
            writer.integer("transformed_tile_x", transformedTileX);
            writer.integer("transformed_tile_z", transformedTileZ);
            writer.integer("world_chunk_x", worldChunkX);
            writer.integer("world_chunk_z", worldChunkZ);
            writer.text("tile_transform", transform.name());
            writer.integer("tile_native_part_offset_delta_y", nativePartOffsetDeltaY);
        }
    }

    public record BuildingPlacementElevation(
            String placementId,
            String buildingId,
            String multibuildingId,
            String nativeAssetId,
            String nativeAssetRootSha256,
            String padId,
            int originChunkX,
            int originChunkZ,
            int sourceWidthTiles,
            int sourceDepthTiles,
            LostCitiesTransform transform,
            LostCitiesVerticalPlacement verticalPlacement,
            List<TileBinding> tiles) {

        public BuildingPlacementElevation {
            placementId = dtcId(placementId, "building placement");
            buildingId = dtcId(buildingId, "building");
            multibuildingId = dtcId(multibuildingId, "multibuilding");
            nativeAssetId = dtcId(nativeAssetId, "placement native asset");
            nativeAssetRootSha256 = sha256(nativeAssetRootSha256, "placement native asset");
            padId = dtcId(padId, "terrain pad");
            validChunkCoordinate(originChunkX, "placement origin chunk X");
            validChunkCoordinate(originChunkZ, "placement origin chunk Z");
            require(sourceWidthTiles >= 1 && sourceDepthTiles >= 1,
                    "Multibuilding source dimensions must be positive");
            long tileCount = Math.multiplyExact((long) sourceWidthTiles, (long) sourceDepthTiles);
            require(tileCount <= MAX_TILES_PER_MULTIBUILDING, "Multibuilding tile budget exceeded");
            transform = Objects.requireNonNull(transform, "placement transform");
            require(transform.isQuarterTurn(), "Lost Cities 10.0.4 placement transform must be a quarter turn; mirrors are unsupported");
            verticalPlacement = Objects.requireNonNull(verticalPlacement, "Lost Cities vertical placement");
            Objects.requireNonNull(tiles, "multibuilding tiles");
            require(tiles.size() == tileCount, "Multibuilding tile closure is incomplete");

            ArrayList<TileBinding> sorted = new ArrayList<>(tiles.size());
            Set<Long> sourceTiles = new HashSet<>();
            Set<Long> transformedTiles = new HashSet<>();
            Set<Long> worldTiles = new HashSet<>();
            for (TileBinding candidate : tiles) {
                TileBinding tile = Objects.requireNonNull(candidate, "multibuilding tile");
                require(tile.multibuildingId().equals(multibuildingId), "Tile belongs to a different multibuilding");
                require(tile.transform() == transform, "Tile transform differs from placement transform");
                require(tile.nativePartOffsetDeltaY() == verticalPlacement.nativePartOffsetDeltaY(),
                        "Tile native part-offset delta differs from its vertical placement");
                require(tile.sourceTileX() >= 0 && tile.sourceTileX() < sourceWidthTiles
                                && tile.sourceTileZ() >= 0 && tile.sourceTileZ() < sourceDepthTiles,
                        "Tile source position lies outside the multibuilding");
                int expectedTransformedX = transform.transformedX(
                        tile.sourceTileX(), tile.sourceTileZ(), sourceWidthTiles, sourceDepthTiles);
                int expectedTransformedZ = transform.transformedZ(
                        tile.sourceTileX(), tile.sourceTileZ(), sourceWidthTiles, sourceDepthTiles);
                require(tile.transformedTileX() == expectedTransformedX
                                && tile.transformedTileZ() == expectedTransformedZ,
                        "Tile transformed position differs from Lost Cities transform");
                require((long) originChunkX + expectedTransformedX == tile.worldChunkX()
                                && (long) originChunkZ + expectedTransformedZ == tile.worldChunkZ(),
                        "Tile world chunk differs from transformed placement position");
                require(sourceTiles.add(pair(tile.sourceTileX(), tile.sourceTileZ())), "Duplicate multibuilding source tile");
                require(transformedTiles.add(pair(expectedTransformedX, expectedTransformedZ)),
                        "Duplicate transformed multibuilding tile");
                require(worldTiles.add(pair(tile.worldChunkX(), tile.worldChunkZ())),
                        "Duplicate multibuilding world tile");
                sorted.add(tile);
            }
            sorted.sort(TileBinding::compareTo);
            tiles = List.copyOf(sorted);
        }

        public static BuildingPlacementElevation derive(
                String placementId,
                String buildingId,
                String multibuildingId,
                String nativeAssetId,
                String nativeAssetRootSha256,
                String padId,
                int originChunkX,
                int originChunkZ,
                int sourceWidthTiles,
                int sourceDepthTiles,
                LostCitiesTransform transform,
                LostCitiesVerticalPlacement verticalPlacement,
                List<TileBinding> tiles) {
            return new BuildingPlacementElevation(
                    placementId,
                    buildingId,
                    multibuildingId,
                    nativeAssetId,
                    nativeAssetRootSha256,
                    padId,
                    originChunkX,
                    originChunkZ,
                    sourceWidthTiles,
                    sourceDepthTiles,
                    transform,
                    verticalPlacement,
                    tiles);
        }

        /** This is intentionally an alias; it can never be assigned independently from the vertical placement. */
        public int groundLevel() { return verticalPlacement.groundLevel(); }
        public int padFirstFreeY() { return verticalPlacement.padFirstFreeY(); }
        public int roadSurfaceWorldY() { return verticalPlacement.roadSurfaceWorldY(); }
        public int authoredRoadSurfaceY() { return verticalPlacement.authoredRoadSurfaceY(); }
        public int sourceMinimumY() { return verticalPlacement.sourceMinimumY(); }
        public int sourceMaximumY() { return verticalPlacement.sourceMaximumY(); }
        public int nativeCityLevel() { return verticalPlacement.nativeCityLevel(); }
        public int nativeBaseY() { return verticalPlacement.nativeBaseY(); }
        public int residualY() { return verticalPlacement.residualY(); }
        public int absoluteSourceOffsetY() { return verticalPlacement.absoluteSourceOffsetY(); }
        public int nativePartOffsetDeltaY() { return verticalPlacement.nativePartOffsetDeltaY(); }
        public int translatedSourceMinimumY() { return verticalPlacement.translatedSourceMinimumY(); }
        public int translatedSourceMaximumY() { return verticalPlacement.translatedSourceMaximumY(); }

        public String canonicalRootSha256() {
            HashWriter writer = new HashWriter("dtc-cities:building-placement-elevation:v2");
            appendTo(writer);
            return writer.finish();
        }

        private void appendTo(HashWriter writer) {
            writer.text("placement_id", placementId);
            writer.text("building_id", buildingId);
            writer.text("multibuilding_id", multibuildingId);
            writer.text("native_asset_id", nativeAssetId);
            writer.text("native_asset_root_sha256", nativeAssetRootSha256);
            writer.text("pad_id", padId);
            writer.integer("origin_chunk_x", originChunkX);
            writer.integer("origin_chunk_z", originChunkZ);
            writer.integer("source_width_tiles", sourceWidthTiles);
            writer.integer("source_depth_tiles", sourceDepthTiles);
            writer.text("transform", transform.name());
            appendVerticalPlacement(writer, "placement_", verticalPlacement);
            writer.integer("tile_count", tiles.size());
            for (TileBinding tile : tiles) tile.appendTo(writer);
        }
    }

    /** Exact native Lost Cities action derived from one tile binding. */
    public record NativeTileAction(
            String placementId,
            String multibuildingId,
            String nativeBuildingId,
            String nativeAssetId,
            String nativeAssetRootSha256,
            String padId,
            int sourceTileX,
            int sourceTileZ,
            int transformedTileX,
            int transformedTileZ,
            int worldChunkX,
            int worldChunkZ,
            LostCitiesTransform transform,
            LostCitiesVerticalPlacement verticalPlacement) {
        public NativeTileAction {
            placementId = dtcId(placementId, "native action placement");
            multibuildingId = dtcId(multibuildingId, "native action multibuilding");
            nativeBuildingId = dtcId(nativeBuildingId, "native action building tile");
            nativeAssetId = dtcId(nativeAssetId, "native action asset");
            nativeAssetRootSha256 = sha256(nativeAssetRootSha256, "native action asset");
            padId = dtcId(padId, "native action terrain pad");
            validChunkCoordinate(worldChunkX, "native action world chunk X");
            validChunkCoordinate(worldChunkZ, "native action world chunk Z");
            transform = Objects.requireNonNull(transform, "native action transform");
            verticalPlacement = Objects.requireNonNull(verticalPlacement, "native action vertical placement");
            require(transform.isQuarterTurn(), "Native tile action transform must be a quarter turn; mirrors are unsupported");
        }

        public static NativeTileAction from(
                BuildingPlacementElevation placement,
                TileBinding tile) {
            Objects.requireNonNull(placement, "building placement");
            Objects.requireNonNull(tile, "tile binding");
            return new NativeTileAction(
                    placement.placementId(),
                    placement.multibuildingId(),
                    tile.nativeBuildingId(),
                    placement.nativeAssetId(),
                    placement.nativeAssetRootSha256(),
                    placement.padId(),
                    tile.sourceTileX(),
                    tile.sourceTileZ(),
                    tile.transformedTileX(),
                    tile.transformedTileZ(),
                    tile.worldChunkX(),
                    tile.worldChunkZ(),
                    tile.transform(),
                    placement.verticalPlacement());
        }

        public int groundLevel() { return verticalPlacement.groundLevel(); }
        public int padFirstFreeY() { return verticalPlacement.padFirstFreeY(); }
        public int roadSurfaceWorldY() { return verticalPlacement.roadSurfaceWorldY(); }
        public int authoredRoadSurfaceY() { return verticalPlacement.authoredRoadSurfaceY(); }
        public int nativeCityLevel() { return verticalPlacement.nativeCityLevel(); }
        public int nativeBaseY() { return verticalPlacement.nativeBaseY(); }
        public int residualY() { return verticalPlacement.residualY(); }
        public int absoluteSourceOffsetY() { return verticalPlacement.absoluteSourceOffsetY(); }
        public int nativePartOffsetDeltaY() { return verticalPlacement.nativePartOffsetDeltaY(); }

        public ChunkPosition chunk() { return new ChunkPosition(worldChunkX, worldChunkZ); }

        private void appendTo(HashWriter writer) {
            writer.text("native_action_placement_id", placementId);
            writer.text("native_action_multibuilding_id", multibuildingId);
            writer.text("native_action_building_id", nativeBuildingId);
            writer.text("native_action_asset_id", nativeAssetId);
            writer.text("native_action_asset_root_sha256", nativeAssetRootSha256);
            writer.text("native_action_pad_id", padId);
            writer.integer("native_action_source_tile_x", sourceTileX);
            writer.integer("native_action_source_tile_z", sourceTileZ);
            writer.integer("native_action_transformed_tile_x", transformedTileX);
            writer.integer("native_action_transformed_tile_z", transformedTileZ);
            writer.integer("native_action_world_chunk_x", worldChunkX);
            writer.integer("native_action_world_chunk_z", worldChunkZ);
            writer.text("native_action_transform", transform.name());
            appendVerticalPlacement(writer, "native_action_", verticalPlacement);
        }
    }

    public enum WriteOperation { SET, AIR, PRESERVE }

    public enum WriteMode {
        /** Lost Cities owns exact source-to-world geometry. */
        NATIVE_LOST_CITIES,
        /** Bounded supplemental palette writes. */
        SUPPLEMENTAL
    }

    /** Palette-defined supplemental mirror; independent of native Lost Cities rotations. */
    public enum MinecraftMirror { NONE, LEFT_RIGHT, FRONT_BACK }

    /** Palette-defined supplemental rotation. */
    public enum MinecraftRotation {
        NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90
    }
    public enum PlacementRole {
        NATIVE_PAYLOAD,
        AIR_CLEARANCE,
        FOUNDATION,
        ROAD_SURFACE,
        WALK_SURFACE,
        BOTTOM_STAIR,
        GUARD,
        DECORATION
    }

    public record Voxel(int x, int y, int z) implements Comparable<Voxel> {
        public Voxel {
            validBlockCoordinate(x, "voxel X");
            validBlockCoordinate(z, "voxel Z");
        }

        public ChunkPosition chunk() {
            return new ChunkPosition(Math.floorDiv(x, 16), Math.floorDiv(z, 16));
        }

        @Override
        public int compareTo(Voxel other) {
            int result = Integer.compare(x, other.x);
            if (result != 0) return result;
            result = Integer.compare(y, other.y);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    /**
     * Resolved registry state, never a shorthand alias or command. Native payload
     * writes cannot claim a palette variant, mirror or rotation; supplemental
     * writes must name their palette variant and cannot carry block entities,
     * fluids, or scheduled ticks.
     */
    public record BlockWrite(
            Voxel voxel,
            WriteOperation operation,
            String resolvedState,
            String owner,
            String semanticKind,
            PlacementRole placementRole,
            WriteMode mode,
            Optional<String> supplementalVariantId,
            MinecraftMirror minecraftMirror,
            MinecraftRotation minecraftRotation,
            boolean hasBlockEntityData,
            boolean containsFluid,
            boolean requiresScheduledTick) {
        public BlockWrite {
            voxel = Objects.requireNonNull(voxel, "write voxel");
            operation = Objects.requireNonNull(operation, "write operation");
            resolvedState = canonicalState(resolvedState);
            owner = dtcId(owner, "write owner");
            semanticKind = dtcId(semanticKind, "write semantic kind");
            placementRole = Objects.requireNonNull(placementRole, "write placement role");
            mode = Objects.requireNonNull(mode, "write mode");
            supplementalVariantId = Objects.requireNonNull(
                    supplementalVariantId, "supplemental variant ID");
            minecraftMirror = Objects.requireNonNull(
                    minecraftMirror, "supplemental Minecraft mirror");
            minecraftRotation = Objects.requireNonNull(
                    minecraftRotation, "supplemental Minecraft rotation");

            boolean nativePayload = mode == WriteMode.NATIVE_LOST_CITIES;
            boolean nativeRole = placementRole == PlacementRole.NATIVE_PAYLOAD;
            require(nativePayload == nativeRole,
                    "Native payload role and Lost Cities write mode must match exactly");

            if (mode == WriteMode.NATIVE_LOST_CITIES) {
                require(supplementalVariantId.isEmpty(),
                        "Native Lost Cities payload cannot claim a supplemental palette variant");
                require(minecraftMirror == MinecraftMirror.NONE
                                && minecraftRotation == MinecraftRotation.NONE,
                        "Native Lost Cities payload cannot claim an independent supplemental Minecraft transform");
            } else {
                require(operation == WriteOperation.SET,
                        "Supplemental placements must be exact SET operations; air and reservations are derived from the palette variant");
                require(placementRole != PlacementRole.AIR_CLEARANCE,
                        "Supplemental air is derived internally from its palette placement");
                supplementalVariantId = Optional.of(dtcId(
                        supplementalVariantId.orElseThrow(() -> new IllegalArgumentException(
                                "Supplemental placement requires an exact palette variant ID")),
                        "supplemental palette variant"));
            }

            if (operation == WriteOperation.AIR) {
                require("minecraft:air".equals(resolvedState),
                        "AIR operation must resolve exactly to minecraft:air");
                require(mode == WriteMode.NATIVE_LOST_CITIES
                                && placementRole == PlacementRole.NATIVE_PAYLOAD,
                        "AIR is native payload only; supplemental clearance is palette-derived");
                require(!hasBlockEntityData && !containsFluid && !requiresScheduledTick,
                        "AIR operation cannot carry entity, fluid, or tick work");
            } else if (operation == WriteOperation.SET) {
                require(!"minecraft:air".equals(resolvedState),
                        "SET operation cannot disguise an AIR operation");
                require(placementRole != PlacementRole.AIR_CLEARANCE,
                        "SET operation cannot use the AIR_CLEARANCE placement role");
            } else {
                if (mode == WriteMode.SUPPLEMENTAL) {
                    require((placementRole == PlacementRole.AIR_CLEARANCE)
                                    == "minecraft:air".equals(resolvedState),
                            "PRESERVE placement role must match air versus non-air state");
                }
                require(!hasBlockEntityData && !containsFluid && !requiresScheduledTick,
                        "PRESERVE operation cannot perform entity, fluid, or tick work");
            }
            if (mode == WriteMode.SUPPLEMENTAL) {
                require(!hasBlockEntityData && !containsFluid && !requiresScheduledTick,
                        "Supplemental mode prohibits block entities, fluids, and scheduled ticks");
            }
        }

        private void appendTo(HashWriter writer) {
            writer.integer("write_x", voxel.x());
            writer.integer("write_y", voxel.y());
            writer.integer("write_z", voxel.z());
            writer.text("write_operation", operation.name());
            writer.text("resolved_registry_state", resolvedState);
            writer.text("write_owner", owner);
            writer.text("write_semantic_kind", semanticKind);
            writer.text("write_placement_role", placementRole.name());
            writer.text("write_mode", mode.name());
            writer.bool("has_supplemental_variant_id", supplementalVariantId.isPresent());
            supplementalVariantId.ifPresent(id -> writer.text("supplemental_variant_id", id));
            writer.text("write_minecraft_mirror", minecraftMirror.name());
            writer.text("write_minecraft_rotation", minecraftRotation.name());
            writer.bool("has_block_entity_data", hasBlockEntityData);
            writer.bool("contains_fluid", containsFluid);
            writer.bool("requires_scheduled_tick", requiresScheduledTick);
        }
    }

    public record ProtectedVoxelSpan(
            String protectionId,
            Voxel minimum,
            Voxel maximum,
            String owner,
            String semanticKind) {
        public ProtectedVoxelSpan {
            protectionId = dtcId(protectionId, "voxel protection");
            minimum = Objects.requireNonNull(minimum, "protection minimum");
            maximum = Objects.requireNonNull(maximum, "protection maximum");
            owner = dtcId(owner, "protection owner");
            semanticKind = dtcId(semanticKind, "protection semantic kind");
            require(minimum.x() <= maximum.x() && minimum.y() <= maximum.y()
                            && minimum.z() <= maximum.z(),
                    "Protected voxel span is inverted");
            require(minimum.chunk().equals(maximum.chunk()), "Protected voxel span crosses a chunk boundary");
            require(volume(minimum, maximum) <= MAX_VOXELS_PER_PROTECTED_SPAN,
                    "Protected voxel span exceeds voxel budget");
        }

        public long voxelCount() { return volume(minimum, maximum); }

        public boolean contains(Voxel voxel) {
            return voxel.x() >= minimum.x() && voxel.x() <= maximum.x()
                    && voxel.y() >= minimum.y() && voxel.y() <= maximum.y()
                    && voxel.z() >= minimum.z() && voxel.z() <= maximum.z();
        }

        public boolean intersects(ProtectedVoxelSpan other) {
            return minimum.x() <= other.maximum.x() && maximum.x() >= other.minimum.x()
                    && minimum.y() <= other.maximum.y() && maximum.y() >= other.minimum.y()
                    && minimum.z() <= other.maximum.z() && maximum.z() >= other.minimum.z();
        }

        private void appendTo(HashWriter writer) {
            writer.text("protection_id", protectionId);
            writer.integer("protection_min_x", minimum.x());
            writer.integer("protection_min_y", minimum.y());
            writer.integer("protection_min_z", minimum.z());
            writer.integer("protection_max_x", maximum.x());
            writer.integer("protection_max_y", maximum.y());
            writer.integer("protection_max_z", maximum.z());
            writer.text("protection_owner", owner);
            writer.text("protection_semantic_kind", semanticKind);
        }
    }

    public record ChunkPosition(int x, int z) implements Comparable<ChunkPosition> {
        public ChunkPosition {
            validChunkCoordinate(x, "chunk X");
            validChunkCoordinate(z, "chunk Z");
        }

        @Override
        public int compareTo(ChunkPosition other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    public static final class ChunkExecution {
        private final ChunkPosition position;
        private final List<NativeTileAction> nativeTileActions;
        private final List<BlockWrite> writes;
        private final List<ProtectedVoxelSpan> protectedSpans;
        private final String canonicalRootSha256;

        public ChunkExecution(
                int chunkX,
                int chunkZ,
                List<BlockWrite> writes,
                List<ProtectedVoxelSpan> protectedSpans) {
            this(chunkX, chunkZ, List.of(), writes, protectedSpans);
        }

        public ChunkExecution(
                int chunkX,
                int chunkZ,
                List<NativeTileAction> nativeTileActions,
                List<BlockWrite> writes,
                List<ProtectedVoxelSpan> protectedSpans) {
            this.position = new ChunkPosition(chunkX, chunkZ);
            this.nativeTileActions = canonicalNativeTileActions(position, nativeTileActions);
            this.writes = canonicalWrites(position, writes);
            this.protectedSpans = canonicalSpans(position, protectedSpans);
            require(!this.nativeTileActions.isEmpty() || !this.writes.isEmpty()
                    || !this.protectedSpans.isEmpty(), "Empty chunk execution is not part of an exact closure");
            validateLocalConflicts(this.writes, this.protectedSpans);
            this.canonicalRootSha256 = calculateRoot();
        }

        public ChunkPosition position() { return position; }
        public List<BlockWrite> writes() { return writes; }
        public List<NativeTileAction> nativeTileActions() { return nativeTileActions; }
        public List<ProtectedVoxelSpan> protectedSpans() { return protectedSpans; }
        public String canonicalRootSha256() { return canonicalRootSha256; }

        private String calculateRoot() {
            HashWriter writer = new HashWriter("dtc-cities:terraced-chunk-execution:v4");
            writer.integer("chunk_x", position.x());
            writer.integer("chunk_z", position.z());
            writer.integer("native_tile_action_count", nativeTileActions.size());
            for (NativeTileAction action : nativeTileActions) {
                action.appendTo(writer);
            }
            writer.integer("write_count", writes.size());
            for (BlockWrite write : writes) write.appendTo(writer);
            writer.integer("protected_span_count", protectedSpans.size());
            for (ProtectedVoxelSpan span : protectedSpans) span.appendTo(writer);
            return writer.finish();
        }
    }

    private static List<BuildingPlacementElevation> canonicalPlacements(
            List<BuildingPlacementElevation> values) {
        Objects.requireNonNull(values, "building placements");
        require(values.size() <= MAX_BUILDING_PLACEMENTS, "Building placement budget exceeded");
        TreeMap<String, BuildingPlacementElevation> byId = new TreeMap<>();
        long totalTiles = 0L;
        for (BuildingPlacementElevation candidate : values) {
            BuildingPlacementElevation value = Objects.requireNonNull(
                    candidate, "building placement");
            totalTiles = Math.addExact(totalTiles, value.tiles().size());
            require(totalTiles <= MAX_TOTAL_TILES, "Execution plan total multibuilding tile budget exceeded");
            require(byId.putIfAbsent(value.placementId(), value) == null,
                    "Duplicate building placement ID");
        }
        return List.copyOf(byId.values());
    }

    private static NavigableMap<ChunkPosition, ChunkExecution> canonicalChunks(
            List<ChunkExecution> values) {
        Objects.requireNonNull(values, "chunk executions");
        require(!values.isEmpty(), "Execution plan has no chunk closure");
        require(values.size() <= MAX_CHUNKS, "Chunk execution budget exceeded");
        TreeMap<ChunkPosition, ChunkExecution> byPosition = new TreeMap<>();
        for (ChunkExecution candidate : values) {
            ChunkExecution value = Objects.requireNonNull(candidate, "chunk execution");
            require(byPosition.putIfAbsent(value.position(), value) == null, "Duplicate chunk execution");
        }
        return Collections.unmodifiableNavigableMap(byPosition);
    }

    private static List<NativeTileAction> canonicalNativeTileActions(
            ChunkPosition position,
            List<NativeTileAction> values) {
        Objects.requireNonNull(values, "native tile actions");
        require(values.size() <= MAX_NATIVE_TILE_ACTIONS_PER_CHUNK,
                "Per-chunk native tile action budget exceeded");
        ArrayList<NativeTileAction> sorted = new ArrayList<>(values.size());
        Set<String> ids = new HashSet<>();
        for (NativeTileAction candidate : values) {
            NativeTileAction action = Objects.requireNonNull(
                    candidate, "native tile action");
            require(action.chunk().equals(position), "Native tile action belongs to a different chunk");
            String identity = action.placementId() + '\u0000'
                    + action.sourceTileX() + '\u0000'
                    + action.sourceTileZ();
            require(ids.add(identity), "Duplicate native tile action in chunk");
            sorted.add(action);
        }
        sorted.sort(NATIVE_ACTION_ORDER);
        return List.copyOf(sorted);
    }

    private static List<BlockWrite> canonicalWrites(ChunkPosition position, List<BlockWrite> values) {
        Objects.requireNonNull(values, "block writes");
        require(values.size() <= MAX_WRITES_PER_CHUNK, "Per-chunk write budget exceeded");
        TreeMap<Voxel, BlockWrite> byVoxel = new TreeMap<>();
        for (BlockWrite candidate : values) {
            BlockWrite value = Objects.requireNonNull(candidate, "block write");
            require(value.voxel().chunk().equals(position), "Block write belongs to a different chunk");
            require(byVoxel.putIfAbsent(value.voxel(), value) == null,
                    "Duplicate or conflicting write at one voxel");
        }
        ArrayList<BlockWrite> sorted = new ArrayList<>(byVoxel.values());
        sorted.sort(WRITE_ORDER);
        return List.copyOf(sorted);
    }

    private static List<ProtectedVoxelSpan> canonicalSpans(
            ChunkPosition position,
            List<ProtectedVoxelSpan> values) {
        Objects.requireNonNull(values, "protected voxel spans");
        require(values.size() <= MAX_PROTECTED_SPANS_PER_CHUNK, "Per-chunk protected-span budget exceeded");
        ArrayList<ProtectedVoxelSpan> sorted = new ArrayList<>(values.size());
        Set<String> ids = new HashSet<>();
        for (ProtectedVoxelSpan candidate : values) {
            ProtectedVoxelSpan value = Objects.requireNonNull(candidate, "protected voxel span");
            require(value.minimum().chunk().equals(position), "Protected voxel span belongs to a different chunk");
            require(ids.add(value.protectionId()), "Duplicate protected-span ID in chunk");
            sorted.add(value);
        }
        sorted.sort(SPAN_ORDER);
        return List.copyOf(sorted);
    }

    private static void validateLocalConflicts(
            List<BlockWrite> writes,
            List<ProtectedVoxelSpan> spans) {
        Map<Integer, List<ProtectedVoxelSpan>> spansByColumn = new HashMap<>();
        // A high-volume foundation may cross many columns, but each column must contain
        // a strictly increasing non-overlapping Y stack.
        for (ProtectedVoxelSpan span : spans) {
            for (int x = span.minimum().x(); x <= span.maximum().x(); x++) {
                for (int z = span.minimum().z(); z <= span.maximum().z(); z++) {
                    int localColumn = Math.floorMod(x, 16) * 16 + Math.floorMod(z, 16);
                    spansByColumn.computeIfAbsent(localColumn, ignored -> new ArrayList<>()).add(span);
                }
            }
        }
        Comparator<ProtectedVoxelSpan> columnOrder = Comparator.comparingInt(
                (ProtectedVoxelSpan span) -> span.minimum().y())
                .thenComparingInt(span -> span.maximum().y());
        for (List<ProtectedVoxelSpan> columnSpans : spansByColumn.values()) {
            columnSpans.sort(columnOrder);
            for (int index = 1; index < columnSpans.size(); index++) {
                require(columnSpans.get(index - 1).maximum().y()
                                < columnSpans.get(index).minimum().y(),
                        "Protected voxel spans overlap; provide one canonical non-overlapping set");
            }
        }
        for (BlockWrite write : writes) {
            int localColumn = Math.floorMod(write.voxel().x(), 16) * 16
                    + Math.floorMod(write.voxel().z(), 16);
            List<ProtectedVoxelSpan> columnSpans = spansByColumn.get(localColumn);
            if (columnSpans == null) continue;
            // Binary search for the last span starting at or below the write.
            int index = 0;
            int foundIndex = -1;
            int high = columnSpans.size() - 1;
            while (index <= high) {
                int middle = (index + high) >>> 1;
                ProtectedVoxelSpan candidate = columnSpans.get(middle);
                if (candidate.minimum().y() <= write.voxel().y()) {
                    foundIndex = middle;
                    index = middle + 1;
                } else {
                    high = middle - 1;
                }
            }
            ProtectedVoxelSpan foundSpan = foundIndex < 0 ? null : columnSpans.get(foundIndex);
            if (foundSpan != null && foundSpan.contains(write.voxel())) {
                require(foundSpan.owner().equals(write.owner()),
                        "Write crosses a protected span owned by another operation");
            }
        }
    }

    private static void validateVerticalBounds(
            ExecutionIdentity identity,
            List<BuildingPlacementElevation> placements,
            List<ChunkExecution> chunks) {
        for (BuildingPlacementElevation placement : placements) {
            LostCitiesVerticalPlacement vertical = placement.verticalPlacement();
            require(vertical.dimensionMinimumY() == identity.minimumY()
                            && vertical.dimensionMaximumYExclusive() == identity.maximumYExclusive(),
                    "Building vertical placement uses different dimension bounds");
            require(identity.containsY(placement.groundLevel()),
                    "Building ground level lies outside dimension bounds");
            require(identity.containsY(placement.padFirstFreeY()),
                    "Building pad first-free Y lies outside dimension bounds");
            require(identity.containsY(placement.roadSurfaceWorldY()),
                    "Building road surface lies outside dimension bounds");
            require(identity.containsY(placement.translatedSourceMinimumY())
                            && identity.containsY(placement.translatedSourceMaximumY()),
                    "Translated building source lies outside dimension bounds");
        }
        for (ChunkExecution chunk : chunks) {
            for (BlockWrite write : chunk.writes()) {
                require(identity.containsY(write.voxel().y()), "Block write lies outside dimension bounds");
            }
            for (ProtectedVoxelSpan span : chunk.protectedSpans()) {
                require(identity.containsY(span.minimum().y())
                                && identity.containsY(span.maximum().y()),
                        "Protected voxel span lies outside dimension bounds");
            }
        }
    }

    private static void enforceAggregateBudgets(List<ChunkExecution> chunks) {
        long tileActions = 0L;
        long writes = 0L;
        long spans = 0L;
        long voxels = 0L;
        try {
            for (ChunkExecution chunk : chunks) {
                tileActions = Math.addExact(tileActions, chunk.nativeTileActions().size());
                writes = Math.addExact(writes, chunk.writes().size());
                spans = Math.addExact(spans, chunk.protectedSpans().size());
                for (ProtectedVoxelSpan span : chunk.protectedSpans()) {
                    voxels = Math.addExact(voxels, span.voxelCount());
                }
            }
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Execution plan aggregate count overflow", error);
        }
        require(tileActions <= MAX_NATIVE_TILE_ACTIONS,
                "Execution plan native tile action budget exceeded");
        require(writes <= MAX_TOTAL_WRITES, "Execution plan total write budget exceeded");
        require(spans <= MAX_TOTAL_PROTECTED_SPANS,
                "Execution plan total protected-span budget exceeded");
        require(voxels <= MAX_TOTAL_PROTECTED_VOXELS,
                "Execution plan total protected-voxel budget exceeded");
    }

    private static void validateGlobalClosure(
            List<BuildingPlacementElevation> placements,
            List<ChunkExecution> chunks) {
        Set<String> placementIds = new HashSet<>();
        Set<Long> seededTileChunks = new HashSet<>();
        Map<NativeTileKey, NativeTileAction> expectedTileActions = new HashMap<>();
        for (BuildingPlacementElevation placement : placements) {
            require(placementIds.add(placement.placementId()), "Duplicate building placement identity");
            for (TileBinding tile : placement.tiles()) {
                require(seededTileChunks.add(pair(tile.worldChunkX(), tile.worldChunkZ())),
                        "Two building placements claim the same world tile chunk");
                NativeTileKey key = new NativeTileKey(
                        placement.placementId(), tile.sourceTileX(), tile.sourceTileZ());
                require(expectedTileActions.putIfAbsent(key,
                                NativeTileAction.from(placement, tile)) == null,
                        "Duplicate expected native tile action");
            }
        }

        Set<String> protectionIds = new HashSet<>();
        Set<Long> executionChunks = new HashSet<>();
        Map<NativeTileKey, NativeTileAction> actualTileActions = new HashMap<>();
        for (ChunkExecution execution : chunks) {
            require(executionChunks.add(pair(execution.position().x(), execution.position().z())),
                    "Duplicate chunk execution identity");
            for (NativeTileAction action : execution.nativeTileActions()) {
                NativeTileKey key = new NativeTileKey(
                        action.placementId(), action.sourceTileX(), action.sourceTileZ());
                require(actualTileActions.putIfAbsent(key, action) == null,
                        "Duplicate native tile action across chunks");
            }
            for (ProtectedVoxelSpan span : execution.protectedSpans()) {
                require(protectionIds.add(span.protectionId()), "Duplicate protected-span ID across chunks");
            }
        }
        require(executionChunks.containsAll(seededTileChunks),
                "A multibuilding tile has no per-chunk execution closure");
        require(actualTileActions.equals(expectedTileActions),
                "Native tile actions do not exactly match the selected multibuilding closure");
    }

    private record NativeTileKey(String placementId, int sourceTileX, int sourceTileZ) {
    }

    private String calculateRoot() {
        HashWriter writer = new HashWriter("dtc-cities:terraced-city-execution-plan:v4");
        writer.text("schema", SCHEMA);
        writer.text("publication_state", publicationState().name());
        writer.text("identity_root_sha256", identity.canonicalRootSha256());
        writer.integer("building_placement_count", buildingPlacements.size());
        for (BuildingPlacementElevation placement : buildingPlacements) {
            writer.text("building_placement_root_sha256", placement.canonicalRootSha256());
        }
        writer.integer("chunk_count", chunks.size());
        for (ChunkExecution chunk : chunks) {
            writer.integer("chunk_x", chunk.position().x());
            writer.integer("chunk_z", chunk.position().z());
            writer.text("chunk_execution_root_sha256", chunk.canonicalRootSha256());
        }
        return writer.finish();
    }

    private static long volume(Voxel minimum, Voxel maximum) {
        try {
            long x = Math.addExact(Math.subtractExact((long) maximum.x(), minimum.x()), 1L);
            long y = Math.addExact(Math.subtractExact((long) maximum.y(), minimum.y()), 1L);
            long z = Math.addExact(Math.subtractExact((long) maximum.z(), minimum.z()), 1L);
            return Math.multiplyExact(Math.multiplyExact(x, y), z);
        } catch (ArithmeticException error) {
            throw new IllegalArgumentException("Protected voxel span volume overflows", error);
        }
    }

    private static String canonicalState(String state) {
        require(state != null && !state.isEmpty() && state.length() <= MAX_STATE_LENGTH,
                "Resolved registry state is missing or too long");
        int propertyStart = state.indexOf('[');
        String blockId = propertyStart < 0 ? state : state.substring(0, propertyStart);
        resourceId(blockId, "resolved block state ID");
        if (propertyStart < 0) {
            return state;
        }
        require(state.endsWith("]") && propertyStart > 0
                        && state.indexOf('[', propertyStart + 1) < 0,
                "Resolved registry state property syntax is not canonical");
        String properties = state.substring(propertyStart + 1, state.length() - 1);
        require(!properties.isEmpty(), "Resolved registry state has an empty property list");
        String previousName = null;
        for (String property : properties.split(",", -1)) {
            int separator = property.indexOf('=');
            require(separator > 0 && separator == property.lastIndexOf('=')
                            && separator < property.length() - 1,
                    "Resolved registry state property is malformed");
            String name = property.substring(0, separator);
            String value = property.substring(separator + 1);
            require(STATE_PROPERTY_NAME.matcher(name).matches()
                            && STATE_PROPERTY_VALUE.matcher(value).matches(),
                    "Resolved registry state property is not canonical");
            require(previousName == null || previousName.compareTo(name) < 0,
                    "Resolved registry state properties are not strictly key-sorted");
            previousName = name;
        }
        return state;
    }

    private static String resourceId(String value, String description) {
        require(value != null && value.length() <= MAX_ID_LENGTH
                        && RESOURCE_ID.matcher(value).matches(),
                description + " ID is not canonical");
        return value;
    }

    private static String dtcId(String value, String description) {
        value = resourceId(value, description);
        require(value.startsWith("b7_cities:"), description + " must be DTC-owned");
        return value;
    }

    private static String sha256(String value, String description) {
        require(value != null && SHA256.matcher(value).matches(),
                description + " root is not a canonical SHA-256 digest");
        return value;
    }

    private static void validBlockCoordinate(int value, String description) {
        require(value >= -MAX_BLOCK_COORDINATE && value <= MAX_BLOCK_COORDINATE,
                description + " is outside supported world bounds");
    }

    private static void validChunkCoordinate(int value, String description) {
        int minimum = Math.floorDiv(-MAX_BLOCK_COORDINATE, 16);
        int maximum = Math.floorDiv(MAX_BLOCK_COORDINATE, 16);
        require(value >= minimum && value <= maximum, description + " is outside supported world bounds");
    }

    private static long pair(int x, int z) {
        return ((long) x << 32) ^ ((long) z & 0xffff_ffffL);
    }

    private static void appendVerticalPlacement(
            HashWriter writer,
            String prefix,
            LostCitiesVerticalPlacement vertical) {
        writer.integer(prefix + "ground_level", vertical.groundLevel());
        writer.integer(prefix + "pad_first_free_y", vertical.padFirstFreeY());
        writer.integer(prefix + "road_surface_world_y", vertical.roadSurfaceWorldY());
        writer.integer(prefix + "authored_road_surface_y", vertical.authoredRoadSurfaceY());
        writer.integer(prefix + "source_minimum_y", vertical.sourceMinimumY());
        writer.integer(prefix + "source_maximum_y", vertical.sourceMaximumY());
        writer.integer(prefix + "dimension_minimum_y", vertical.dimensionMinimumY());
        writer.integer(prefix + "dimension_maximum_y_exclusive",
                vertical.dimensionMaximumYExclusive());
        writer.integer(prefix + "native_city_level", vertical.nativeCityLevel());
        writer.integer(prefix + "native_base_y", vertical.nativeBaseY());
        writer.integer(prefix + "residual_y", vertical.residualY());
        writer.integer(prefix + "absolute_source_offset_y",
                vertical.absoluteSourceOffsetY());
        writer.integer(prefix + "native_part_offset_delta_y",
                vertical.nativePartOffsetDeltaY());
        writer.integer(prefix + "translated_source_minimum_y",
                vertical.translatedSourceMinimumY());
        writer.integer(prefix + "translated_source_maximum_y",
                vertical.translatedSourceMaximumY());
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    /** Small unambiguous length-prefixed SHA-256 writer. */
    private static final class HashWriter {
        private final MessageDigest digest;

        private HashWriter(String domain) {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException error) {
                throw new IllegalStateException("SHA-256 is unavailable", error);
            }
            text("domain", domain);
        }

        private void text(String key, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            label(key, (byte) 's');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private void integer(String key, int value) {
            label(key, (byte) 'i');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(String key, long value) {
            label(key, (byte) 'l');
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private void bool(String key, boolean value) {
            label(key, (byte) 'b');
            digest.update((byte) (value ? 1 : 0));
        }

        private void label(String key, byte type) {
            byte[] bytes = key.getBytes(StandardCharsets.UTF_8);
            digest.update(type);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private String finish() { return HexFormat.of().formatHex(digest.digest()); }
    }
}
