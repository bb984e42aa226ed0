package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.BuildingPlacementElevation;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.NativeTileAction;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.PlacementRole;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.TileBinding;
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
 * The validated, canonical compact v5 execution plan for one terraced city.
 */
public final class TerracedCityExecutionPlanV5 {
    public static final String SCHEMA = "dtc-cities:terraced-city-execution-plan:v5";
    public static final int SCHEMA_VERSION = 5;

    public static final long MAX_ENCODED_BYTES = 128L * 1024L * 1024L;
    public static final int MAX_UTF8_BYTES_PER_STRING = 2 * 1024;
    public static final long MAX_TOTAL_UTF8_BYTES = 16L * 1024L * 1024L;
    public static final int MAX_PALETTE_ENTRIES = 8_192;
    public static final int MAX_BUILDING_PLACEMENTS = 4_096;
    public static final int MAX_TOTAL_TILES = 16_384;
    public static final int MAX_CHUNKS = 8_192;
    public static final int MAX_NATIVE_TILE_ACTIONS = 16_384;
    public static final int MAX_NATIVE_TILE_ACTIONS_PER_CHUNK = 1;
    public static final int MAX_RECIPES_PER_CHUNK = 1_024;
    public static final long MAX_TOTAL_RECIPES = 262_144L;
    public static final long MAX_RECIPE_CELLS_PER_CHUNK = 1_048_576L;
    public static final long MAX_TOTAL_RECIPE_CELLS = 268_435_456L;
    public static final long MAX_COLUMN_TOUCHES_PER_CHUNK = 65_536L;
    public static final long MAX_TOTAL_COLUMN_TOUCHES = 8_388_608L;
    public static final int MAX_DIMENSION_HEIGHT = 4_096;
    public static final int MAX_PRIORITY = 1_000_000;
    public static final int MAX_BLOCK_COORDINATE = 30_000_000;

    private static final int MAX_ID_BYTES = 256;
    private static final int MAX_STATE_BYTES = 512;
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]+:[a-z0-9_./-]+");
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    private static final Pattern STATE_PROPERTY_NAME = Pattern.compile("[a-z0-9_]+");
    private static final Pattern STATE_PROPERTY_VALUE = Pattern.compile("[a-z0-9_.:/-]+");

    private static final Comparator<Recipe> RECIPE_ORDER = Comparator
        .comparingInt(Recipe::priority)
        .thenComparing(recipe -> recipe.bounds().minimumLocalX())
        .thenComparing(recipe -> recipe.bounds().minimumY())
        .thenComparing(recipe -> recipe.bounds().minimumLocalZ())
        .thenComparing(recipe -> recipe.bounds().maximumLocalX())
        .thenComparing(recipe -> recipe.bounds().maximumY())
        .thenComparing(recipe -> recipe.bounds().maximumLocalZ())
        .thenComparing(recipe -> recipe.kind().name())
        .thenComparing(Recipe::paletteId)
        .thenComparing(Recipe::recipeId);

    private final ExecutionIdentity identity;
    private final List<PaletteEntry> palette;
    private final Map<String, PaletteEntry> paletteById;
    private final List<BuildingPlacementElevation> buildingPlacements;
    private final List<ChunkExecution> chunks;
    private final NavigableMap<ChunkPosition, ChunkExecution> chunksByPosition;
    private final long recipeCount;
    private final long declaredRecipeCells;
    private final long columnTouches;
    private final String canonicalRootSha256;

    public TerracedCityExecutionPlanV5(
        ExecutionIdentity identity,
        List<PaletteEntry> palette,
        List<BuildingPlacementElevation> buildingPlacements,
        List<ChunkExecution> chunks
    ) {
        this.identity = Objects.requireNonNull(identity, "execution identity");
        this.paletteById = canonicalPalette(palette);
        this.palette = List.copyOf(paletteById.values());
        this.buildingPlacements = canonicalPlacements(buildingPlacements);
        this.chunksByPosition = canonicalChunks(chunks);
        this.chunks = List.copyOf(chunksByPosition.values());
        Aggregate aggregate = enforceAggregateBudgets(this.chunks);
        this.recipeCount = aggregate.recipeCount();
        this.declaredRecipeCells = aggregate.recipeCells();
        this.columnTouches = aggregate.columnTouches();
        validatePaletteClosure(paletteById, this.chunks);
        validateVerticalBounds(this.identity, this.buildingPlacements, this.chunks);
        validateNativeClosure(this.buildingPlacements, this.chunks);
        this.canonicalRootSha256 = calculateRoot();
    }

    public ExecutionIdentity identity() {
        return identity;
    }

    public List<PaletteEntry> palette() {
        return palette;
    }

    public List<BuildingPlacementElevation> buildingPlacements() {
        return buildingPlacements;
    }

    public List<ChunkExecution> chunks() {
        return chunks;
    }

    public ChunkExecution requireChunk(int chunkX, int chunkZ) {
        ChunkExecution execution = chunksByPosition.get(new ChunkPosition(chunkX, chunkZ));
        if (execution == null) {
            throw new IllegalArgumentException("Chunk is outside this compact execution closure");
        }
        return execution;
    }

    public PaletteEntry requirePaletteEntry(String paletteId) {
        PaletteEntry entry = paletteById.get(resourceId(paletteId, "palette lookup"));
        if (entry == null) {
            throw new IllegalArgumentException("Palette ID is not in this plan");
        }
        return entry;
    }

    public long recipeCount() {
        return recipeCount;
    }

    /** Expanded run-or-fill cells; overlapping cells are counted once per recipe. */
    public long declaredRecipeCells() {
        return declaredRecipeCells;
    }

    public long columnTouches() {
        return columnTouches;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    public PublicationState publicationState() {
        return PublicationState.COMPACT_EXACT_UNPUBLISHED;
    }

    public boolean registryValidated() {
        return false;
    }

    public boolean runtimeEligible() {
        return false;
    }

    /** Always false: this plan never authorizes materialization by itself. */
    public boolean authorizesMaterialization() {
        return false;
    }

    public enum PublicationState {
        COMPACT_EXACT_UNPUBLISHED
    }

    public enum SupportedPlanSchema {
        LEGACY_V4_READ_ONLY,
        COMPACT_V5
    }

    public static SupportedPlanSchema requireSupportedSchema(String schema) {
        if ("dtc-cities:terraced-city-execution-plan:v4".equals(schema)) {
            return SupportedPlanSchema.LEGACY_V4_READ_ONLY;
        }
        if (SCHEMA.equals(schema)) {
            return SupportedPlanSchema.COMPACT_V5;
        }
        throw new IllegalArgumentException("Unknown terraced execution-plan schema");
    }

    public static String requireBoundedParserString(String value) {
        require(value != null && utf8Length(value) <= MAX_UTF8_BYTES_PER_STRING, "Decoded string exceeds its parser budget");
        return value;
    }

    public enum RecipeOperation { SET, AIR, PRESERVE }
    public enum RecipeKind { RUN, FILL }
    public enum Axis { X, Y, Z }

    public record DecodeEnvelope(
        String schema,
        long encodedBytes,
        long totalUtf8Bytes,
        int paletteEntries,
        int buildingPlacements,
        int totalTiles,
        int chunks,
        int nativeTileActions,
        long recipes,
        long recipeCells,
        long columnTouches
    ) {
        public DecodeEnvelope {
            String checkedSchema = TerracedCityExecutionPlanV5.requireBoundedParserString(schema);
            require(
                TerracedCityExecutionPlanV5.requireSupportedSchema(checkedSchema) == SupportedPlanSchema.COMPACT_V5,
                "V5 envelope cannot decode a legacy v4 artifact"
            );
            bounded(encodedBytes, MAX_ENCODED_BYTES, "Encoded artifact bytes");
            bounded(totalUtf8Bytes, MAX_TOTAL_UTF8_BYTES, "Decoded UTF-8 bytes");
            bounded(paletteEntries, MAX_PALETTE_ENTRIES, "Palette entries");
            bounded(buildingPlacements, MAX_BUILDING_PLACEMENTS, "Building placements");
            bounded(totalTiles, MAX_TOTAL_TILES, "Building tiles");
            bounded(chunks, MAX_CHUNKS, "Chunk executions");
            bounded(nativeTileActions, MAX_NATIVE_TILE_ACTIONS, "Native tile actions");
            bounded(recipes, MAX_TOTAL_RECIPES, "Recipes");
            bounded(recipeCells, MAX_TOTAL_RECIPE_CELLS, "Recipe cells");
            bounded(columnTouches, MAX_TOTAL_COLUMN_TOUCHES, "Column touches");
            require(chunks > 0, "V5 envelope has no chunk closure");
            require(nativeTileActions <= (long) chunks * MAX_NATIVE_TILE_ACTIONS_PER_CHUNK, "V5 envelope exceeds one native tile action per chunk");
            require(recipes <= (long) chunks * MAX_RECIPES_PER_CHUNK, "V5 envelope cannot fit recipes within per-chunk budgets");
            require(recipeCells <= (long) chunks * MAX_RECIPE_CELLS_PER_CHUNK, "V5 envelope cannot fit cells within per-chunk budgets");
            require(columnTouches <= (long) chunks * MAX_COLUMN_TOUCHES_PER_CHUNK, "V5 envelope cannot fit overlap work within per-chunk budgets");
            schema = checkedSchema;
        }
    }

    /** Dimension-specific vertical contract. No field implies a global Minecraft height. */
    public record ExecutionIdentity(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String cityId,
        String worldIdentityRootSha256,
        String compilerInputPlanRootSha256,
        CatalogBinding catalog,
        NativeAssetBinding nativeAssets,
        String supplementalRegistryRootSha256,
        String terraceMaterialPaletteRootSha256,
        LostCitiesBinding lostCities,
        String terrainRootSha256,
        String corridorRootSha256,
        String engineeringRootSha256
    ) {
        public ExecutionIdentity {
            dimensionId = resourceId(dimensionId, "dimension");
            require(minimumY < maximumYExclusive, "Dimension vertical bounds are inverted or empty");
            require((long) maximumYExclusive - minimumY <= MAX_DIMENSION_HEIGHT, "Dimension height exceeds compact execution-plan budget");
            cityId = dtcId(cityId, "city");
            worldIdentityRootSha256 = sha256(worldIdentityRootSha256, "world identity");
            compilerInputPlanRootSha256 = sha256(compilerInputPlanRootSha256, "compiler input plan");
            catalog = Objects.requireNonNull(catalog, "catalog binding");
            nativeAssets = Objects.requireNonNull(nativeAssets, "native asset binding");
            supplementalRegistryRootSha256 = sha256(supplementalRegistryRootSha256, "supplemental registry");
            terraceMaterialPaletteRootSha256 = sha256(terraceMaterialPaletteRootSha256, "terrace material palette");
            lostCities = Objects.requireNonNull(lostCities, "Lost Cities binding");
            terrainRootSha256 = sha256(terrainRootSha256, "terrain");
            corridorRootSha256 = sha256(corridorRootSha256, "corridor");
            engineeringRootSha256 = sha256(engineeringRootSha256, "engineering");
        }

        public boolean containsY(int y) {
            return y >= minimumY && y < maximumYExclusive;
        }

        public String canonicalRootSha256() {
            HashWriter writer = new HashWriter("dtc-cities:terraced-execution-identity:v5");
            writer.longValue("world_seed", worldSeed);
            writer.text("dimension_id", dimensionId);
            writer.integer("minimum_y", minimumY);
            writer.integer("maximum_y_exclusive", maximumYExclusive);
            writer.text("city_id", cityId);
            writer.text("world_identity_root_sha256", worldIdentityRootSha256);
            writer.text("compiler_input_plan_root_sha256", compilerInputPlanRootSha256);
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
    }

    public record CatalogBinding(String catalogId, long generation, String rootSha256) {
        public CatalogBinding {
            catalogId = dtcId(catalogId, "catalog");
            require(generation >= 1, "Catalog generation must be positive");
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

    public record LostCitiesBinding(String runtimeRootSha256, String materializationRootSha256) {
        public LostCitiesBinding {
            runtimeRootSha256 = sha256(runtimeRootSha256, "Lost Cities runtime");
            materializationRootSha256 = sha256(materializationRootSha256, "Lost Cities materialization");
        }

        private void appendTo(HashWriter writer) {
            writer.text("lost_cities_runtime_root_sha256", runtimeRootSha256);
            writer.text("lost_cities_materialization_root_sha256", materializationRootSha256);
        }
    }

    /** Exact semantic ID and always-present declared blockstate; never raw NBT or block-entity data. */
    public record PaletteEntry(
        String paletteId,
        RecipeOperation operation,
        String declaredState,
        String owner,
        String semanticKind,
        PlacementRole placementRole,
        Optional<String> supplementalVariantId
    ) {
        public PaletteEntry {
            paletteId = dtcId(paletteId, "palette entry");
            operation = Objects.requireNonNull(operation, "palette operation");
            declaredState = canonicalState(declaredState);
            owner = dtcId(owner, "palette owner");
            semanticKind = dtcId(semanticKind, "palette semantic kind");
            placementRole = Objects.requireNonNull(placementRole, "palette placement role");
            supplementalVariantId = Objects.requireNonNull(supplementalVariantId, "supplemental variant ID");
            require(placementRole != PlacementRole.NATIVE_PAYLOAD, "Native payloads must use the one-per-chunk Lost Cities action");
            if (operation == RecipeOperation.SET) {
                require(!"minecraft:air".equals(declaredState), "SET palette entry cannot disguise AIR");
                require(placementRole != PlacementRole.AIR_CLEARANCE, "SET palette entry cannot use AIR_CLEARANCE");
                String variantId = supplementalVariantId.orElseThrow(
                    () -> new IllegalArgumentException("SET palette entry requires an exact supplemental variant ID")
                );
                supplementalVariantId = Optional.of(dtcId(variantId, "supplemental variant"));
            } else if (operation == RecipeOperation.AIR) {
                require("minecraft:air".equals(declaredState), "AIR palette entry must declare exactly minecraft:air");
                require(placementRole == PlacementRole.AIR_CLEARANCE, "AIR palette entry must use AIR_CLEARANCE");
                require(supplementalVariantId.isEmpty(), "AIR palette entry cannot claim a supplemental material variant");
            } else {
                require(supplementalVariantId.isEmpty(), "PRESERVE palette entry cannot claim a material write variant");
                require(placementRole == PlacementRole.AIR_CLEARANCE == "minecraft:air".equals(declaredState),
                    "PRESERVE placement role must match air versus non-air state");
            }
        }

        public boolean registryValidated() {
            return false;
        }

        private String canonicalRootSha256() {
            HashWriter writer = new HashWriter("dtc-cities:terraced-execution-palette:v5");
            appendTo(writer);
            return writer.finish();
        }

        private void appendTo(HashWriter writer) {
            writer.text("palette_id", paletteId);
            writer.text("operation", operation.name());
            writer.text("declared_state", declaredState);
            writer.text("owner", owner);
            writer.text("semantic_kind", semanticKind);
            writer.text("placement_role", placementRole.name());
            writer.bool("has_supplemental_variant_id", supplementalVariantId.isPresent());
            supplementalVariantId.ifPresent(value -> writer.text("supplemental_variant_id", value));
        }
    }

    /** Inclusive local integer region; X and Z lie inside one 16x16 chunk. */
    public record LocalBox(int minimumLocalX, int minimumY, int minimumLocalZ, int maximumLocalX, int maximumY, int maximumLocalZ) {
        public LocalBox {
            localCoordinate(minimumLocalX, "minimum local X");
            localCoordinate(maximumLocalX, "maximum local X");
            localCoordinate(minimumLocalZ, "minimum local Z");
            localCoordinate(maximumLocalZ, "maximum local Z");
            require(minimumLocalX <= maximumLocalX && minimumY <= maximumY && minimumLocalZ <= maximumLocalZ,
                "Recipe bounds are inverted");
            require(volume(minimumLocalX, minimumY, minimumLocalZ, maximumLocalX, maximumY, maximumLocalZ)
                <= MAX_RECIPE_CELLS_PER_CHUNK, "Single recipe cell budget exceeded");
        }

        public long cellCount() {
            return volume(minimumLocalX, minimumY, minimumLocalZ, maximumLocalX, maximumY, maximumLocalZ);
        }

        public long columnCount() {
            return Math.multiplyExact((long) maximumLocalX - minimumLocalX + 1L, (long) maximumLocalZ - minimumLocalZ + 1L);
        }

        public boolean contains(int localX, int y, int localZ) {
            return localX >= minimumLocalX && localX <= maximumLocalX
                && y >= minimumY && y <= maximumY
                && localZ >= minimumLocalZ && localZ <= maximumLocalZ;
        }
    }

    public sealed interface Recipe permits RunRecipe, FillRecipe {
        String recipeId();
        int priority();
        String paletteId();
        RecipeKind kind();
        LocalBox bounds();
        default long cellCount() { return bounds().cellCount(); }
        default long columnCount() { return bounds().columnCount(); }
        default boolean contains(int localX, int y, int localZ) { return bounds().contains(localX, y, localZ); }
        default String canonicalRootSha256() { return calculateRecipeRoot(this); }
    }

    /** A compact one-dimensional run of cells along a single axis. */
    public record RunRecipe(
        String recipeId,
        int priority,
        String paletteId,
        Axis axis,
        int startLocalX,
        int startY,
        int startLocalZ,
        int length
    ) implements Recipe {
        public RunRecipe {
            recipeId = dtcId(recipeId, "run recipe");
            validatePriority(priority);
            paletteId = dtcId(paletteId, "run palette");
            axis = Objects.requireNonNull(axis, "run axis");
            localCoordinate(startLocalX, "run start local X");
            localCoordinate(startLocalZ, "run start local Z");
            require(length >= 1 && length <= 4_096, "Run length is outside the compact recipe budget");
            require(length > 1 || axis == Axis.X, "Single-cell runs must use X as their canonical axis");
            int lengthOffset = length - 1;
            if (axis == Axis.X) localCoordinate(checkedAdd(startLocalX, lengthOffset, "Run X endpoint overflows"), "run end local X");
            if (axis == Axis.Z) localCoordinate(checkedAdd(startLocalZ, lengthOffset, "Run Z endpoint overflows"), "run end local Z");
            if (axis == Axis.Y) checkedAdd(startY, lengthOffset, "Run Y endpoint overflows");
        }

        @Override
        public RecipeKind kind() {
            return RecipeKind.RUN;
        }

        @Override
        public LocalBox bounds() {
            int lastOffset = length - 1;
            return new LocalBox(
                startLocalX,
                startY,
                startLocalZ,
                axis == Axis.X ? startLocalX + lastOffset : startLocalX,
                axis == Axis.Y ? startY + lastOffset : startY,
                axis == Axis.Z ? startLocalZ + lastOffset : startLocalZ
            );
        }
    }

    /** A compact fill spanning at least two axes. One-dimensional fills must use {@link RunRecipe}. */
    public record FillRecipe(String recipeId, int priority, String paletteId, LocalBox bounds) implements Recipe {
        public FillRecipe {
            recipeId = dtcId(recipeId, "fill recipe");
            validatePriority(priority);
            paletteId = dtcId(paletteId, "fill palette");
            bounds = Objects.requireNonNull(bounds, "fill bounds");
            int dimensions = 0;
            if (bounds.minimumLocalX() != bounds.maximumLocalX()) dimensions++;
            if (bounds.minimumY() != bounds.maximumY()) dimensions++;
            if (bounds.minimumLocalZ() != bounds.maximumLocalZ()) dimensions++;
            require(dimensions >= 2, "One-dimensional fills must use the canonical RunRecipe form");
        }

        @Override
        public RecipeKind kind() {
            return RecipeKind.FILL;
        }
    }

    public record ChunkPosition(int x, int z) implements Comparable<ChunkPosition> {
        public ChunkPosition {
            validChunkCoordinate(x, "chunk X");
            validChunkCoordinate(z, "chunk Z");
        }

        @Override
        public int compareTo(ChunkPosition other) {
            int compare = Integer.compare(x, other.x);
            return compare != 0 ? compare : Integer.compare(z, other.z);
        }
    }

    public static final class ChunkExecution {
        private final ChunkPosition position;
        private final List<NativeTileAction> nativeTileActions;
        private final List<Recipe> recipes;
        private final long declaredRecipeCells;
        private final long columnTouches;
        private final String canonicalRootSha256;

        public ChunkExecution(int chunkX, int chunkZ, List<NativeTileAction> nativeTileActions, List<? extends Recipe> recipes) {
            this.position = new ChunkPosition(chunkX, chunkZ);
            this.nativeTileActions = canonicalNativeActions(position, nativeTileActions);
            this.recipes = canonicalRecipes(recipes);
            require(!this.nativeTileActions.isEmpty() || !this.recipes.isEmpty(), "Empty chunk execution is not part of an exact closure");
            Totals totals = totals(this.recipes);
            this.declaredRecipeCells = totals.cells();
            this.columnTouches = totals.columns();
            require(declaredRecipeCells <= MAX_RECIPE_CELLS_PER_CHUNK, "Per-chunk expanded recipe-cell budget exceeded");
            require(columnTouches <= MAX_COLUMN_TOUCHES_PER_CHUNK, "Per-chunk overlap-work budget exceeded");
            validateSamePriorityOverlap(this.recipes);
            this.canonicalRootSha256 = calculateRoot();
        }

        public ChunkPosition position() { return position; }
        public List<NativeTileAction> nativeTileActions() { return nativeTileActions; }
        public List<Recipe> recipes() { return recipes; }
        public long declaredRecipeCells() { return declaredRecipeCells; }
        public long columnTouches() { return columnTouches; }
        public String canonicalRootSha256() { return canonicalRootSha256; }

        /** Returns the last recipe in canonical order that contains the cell, i.e. the highest-priority one. */
        public Optional<Recipe> winningRecipeAt(int localX, int y, int localZ) {
            localCoordinate(localX, "lookup local X");
            localCoordinate(localZ, "lookup local Z");
            Recipe winner = null;
            for (Recipe recipe : recipes) {
                if (recipe.contains(localX, y, localZ)) {
                    winner = recipe;
                }
            }
            return Optional.ofNullable(winner);
        }

        private String calculateRoot() {
            HashWriter writer = new HashWriter("dtc-cities:terraced-chunk-execution:v5");
            writer.integer("chunk_x", position.x());
            writer.integer("chunk_z", position.z());
            writer.integer("native_tile_action_count", nativeTileActions.size());
            for (NativeTileAction action : nativeTileActions) {
                appendNativeAction(writer, action);
            }
            writer.integer("recipe_count", recipes.size());
            writer.longValue("declared_recipe_cells", declaredRecipeCells);
            writer.longValue("column_touches", columnTouches);
            for (Recipe recipe : recipes) {
                writer.text("recipe_root_sha256", recipe.canonicalRootSha256());
            }
            return writer.finish();
        }
    }

    private static Map<String, PaletteEntry> canonicalPalette(List<PaletteEntry> entries) {
        Objects.requireNonNull(entries, "execution palette");
        require(entries.size() <= MAX_PALETTE_ENTRIES, "Palette entry budget exceeded");
        TreeMap<String, PaletteEntry> map = new TreeMap<>();
        for (PaletteEntry entry : entries) {
            PaletteEntry checked = Objects.requireNonNull(entry, "palette entry");
            require(map.putIfAbsent(checked.paletteId(), checked) == null, "Duplicate palette entry ID");
        }
        return Collections.unmodifiableMap(map);
    }

    private static List<BuildingPlacementElevation> canonicalPlacements(List<BuildingPlacementElevation> values) {
        Objects.requireNonNull(values, "building placements");
        require(values.size() <= MAX_BUILDING_PLACEMENTS, "Building placement budget exceeded");
        TreeMap<String, BuildingPlacementElevation> map = new TreeMap<>();
        long tiles = 0L;
        for (BuildingPlacementElevation value : values) {
            BuildingPlacementElevation placement = Objects.requireNonNull(value, "building placement");
            tiles = addExact(tiles, placement.tiles().size(), "Building tile count overflow");
            require(tiles <= MAX_TOTAL_TILES, "Building tile budget exceeded");
            require(map.putIfAbsent(placement.placementId(), placement) == null, "Duplicate building placement ID");
        }
        return List.copyOf(map.values());
    }

    private static NavigableMap<ChunkPosition, ChunkExecution> canonicalChunks(List<ChunkExecution> values) {
        Objects.requireNonNull(values, "chunk executions");
        require(!values.isEmpty(), "Compact execution plan has no chunk closure");
        require(values.size() <= MAX_CHUNKS, "Chunk execution budget exceeded");
        TreeMap<ChunkPosition, ChunkExecution> map = new TreeMap<>();
        for (ChunkExecution value : values) {
            ChunkExecution execution = Objects.requireNonNull(value, "chunk execution");
            require(map.putIfAbsent(execution.position(), execution) == null, "Duplicate chunk execution");
        }
        return Collections.unmodifiableNavigableMap(map);
    }

    private static List<NativeTileAction> canonicalNativeActions(ChunkPosition position, List<NativeTileAction> actions) {
        Objects.requireNonNull(actions, "native tile actions");
        require(actions.size() <= MAX_NATIVE_TILE_ACTIONS_PER_CHUNK, "Per-chunk native Lost Cities action budget exceeded");
        ArrayList<NativeTileAction> ordered = new ArrayList<>(actions.size());
        Set<String> ids = new HashSet<>();
        for (NativeTileAction action : actions) {
            NativeTileAction checked = Objects.requireNonNull(action, "native tile action");
            require(checked.worldChunkX() == position.x() && checked.worldChunkZ() == position.z(),
                "Native tile action belongs to a different chunk");
            String key = checked.placementId() + '\u0000' + checked.sourceTileX() + '\u0000' + checked.sourceTileZ();
            require(ids.add(key), "Duplicate native tile action in chunk");
            ordered.add(checked);
        }
        ordered.sort(Comparator
            .comparing(NativeTileAction::placementId)
            .thenComparingInt(NativeTileAction::sourceTileX)
            .thenComparingInt(NativeTileAction::sourceTileZ));
        return List.copyOf(ordered);
    }

    private static List<Recipe> canonicalRecipes(List<? extends Recipe> values) {
        Objects.requireNonNull(values, "chunk recipes");
        require(values.size() <= MAX_RECIPES_PER_CHUNK, "Per-chunk recipe budget exceeded");
        ArrayList<Recipe> ordered = new ArrayList<>(values.size());
        Set<String> ids = new HashSet<>();
        for (Recipe value : values) {
            Recipe recipe = Objects.requireNonNull(value, "chunk recipe");
            require(ids.add(recipe.recipeId()), "Duplicate recipe ID in chunk");
            ordered.add(recipe);
        }
        ordered.sort(RECIPE_ORDER);
        return List.copyOf(ordered);
    }

    private static Totals totals(List<Recipe> recipes) {
        long cells = 0L;
        long columns = 0L;
        for (Recipe recipe : recipes) {
            cells = addExact(cells, recipe.cellCount(), "Recipe cell count overflow");
            columns = addExact(columns, recipe.columnCount(), "Recipe column-touch count overflow");
        }
        return new Totals(cells, columns);
    }

    private static void validateSamePriorityOverlap(List<Recipe> recipes) {
        Map<Integer, List<ColumnInterval>> intervalsByColumn = new HashMap<>();
        for (Recipe recipe : recipes) {
            LocalBox bounds = recipe.bounds();
            for (int localX = bounds.minimumLocalX(); localX <= bounds.maximumLocalX(); localX++) {
                for (int localZ = bounds.minimumLocalZ(); localZ <= bounds.maximumLocalZ(); localZ++) {
                    int key = Math.addExact(Math.multiplyExact(recipe.priority(), 256), localX * 16 + localZ);
                    intervalsByColumn.computeIfAbsent(key, unused -> new ArrayList<>())
                        .add(new ColumnInterval(bounds.minimumY(), bounds.maximumY(), recipe.recipeId()));
                }
            }
        }
        Comparator<ColumnInterval> order = Comparator.comparingInt(ColumnInterval::minimumY)
            .thenComparingInt(ColumnInterval::maximumY)
            .thenComparing(ColumnInterval::recipeId);
        for (List<ColumnInterval> intervals : intervalsByColumn.values()) {
            intervals.sort(order);
            for (int i = 1; i < intervals.size(); i++) {
                require(intervals.get(i - 1).maximumY() < intervals.get(i).minimumY(),
                    "Same-priority recipes overlap; assign an explicit distinct priority");
            }
        }
    }

    private static Aggregate enforceAggregateBudgets(List<ChunkExecution> chunks) {
        long nativeTileActions = 0L;
        long recipeCount = 0L;
        long cells = 0L;
        long columns = 0L;
        Set<String> recipeIds = new HashSet<>();
        for (ChunkExecution chunk : chunks) {
            nativeTileActions = addExact(nativeTileActions, chunk.nativeTileActions().size(), "Native tile action count overflow");
            recipeCount = addExact(recipeCount, chunk.recipes().size(), "Recipe count overflow");
            cells = addExact(cells, chunk.declaredRecipeCells(), "Recipe cell count overflow");
            columns = addExact(columns, chunk.columnTouches(), "Recipe column-touch count overflow");
            for (Recipe recipe : chunk.recipes()) {
                require(recipeIds.add(recipe.recipeId()), "Duplicate recipe ID across chunks");
            }
        }
        require(nativeTileActions <= MAX_NATIVE_TILE_ACTIONS, "Aggregate native Lost Cities action budget exceeded");
        require(recipeCount <= MAX_TOTAL_RECIPES, "Aggregate recipe budget exceeded");
        require(cells <= MAX_TOTAL_RECIPE_CELLS, "Aggregate expanded recipe-cell budget exceeded");
        require(columns <= MAX_TOTAL_COLUMN_TOUCHES, "Aggregate overlap-work budget exceeded");
        return new Aggregate(recipeCount, cells, columns);
    }

    private static void validatePaletteClosure(Map<String, PaletteEntry> palette, List<ChunkExecution> chunks) {
        Set<String> used = new HashSet<>();
        for (ChunkExecution chunk : chunks) {
            for (Recipe recipe : chunk.recipes()) {
                require(palette.containsKey(recipe.paletteId()), "Recipe references a palette entry outside this plan");
                used.add(recipe.paletteId());
            }
        }
        require(used.size() == palette.size(), "Compact palette contains unused entries");
    }

    private static void validateVerticalBounds(
        ExecutionIdentity identity,
        List<BuildingPlacementElevation> placements,
        List<ChunkExecution> chunks
    ) {
        for (BuildingPlacementElevation placement : placements) {
            require(placement.verticalPlacement().dimensionMinimumY() == identity.minimumY()
                && placement.verticalPlacement().dimensionMaximumYExclusive() == identity.maximumYExclusive(),
                "Building placement uses different dimension bounds");
            require(identity.containsY(placement.groundLevel())
                && identity.containsY(placement.padFirstFreeY())
                && identity.containsY(placement.roadSurfaceWorldY()),
                "Building elevation lies outside dimension bounds");
            require(identity.containsY(placement.translatedSourceMinimumY())
                && identity.containsY(placement.translatedSourceMaximumY()),
                "Translated building source lies outside dimension bounds");
        }
        for (ChunkExecution chunk : chunks) {
            for (Recipe recipe : chunk.recipes()) {
                require(identity.containsY(recipe.bounds().minimumY()) && identity.containsY(recipe.bounds().maximumY()),
                    "Recipe lies outside dimension bounds");
            }
            for (NativeTileAction action : chunk.nativeTileActions()) {
                require(action.verticalPlacement().dimensionMinimumY() == identity.minimumY()
                    && action.verticalPlacement().dimensionMaximumYExclusive() == identity.maximumYExclusive(),
                    "Native action uses different dimension bounds");
            }
        }
    }

    private static void validateNativeClosure(List<BuildingPlacementElevation> placements, List<ChunkExecution> chunks) {
        Map<NativeTileKey, NativeTileAction> expected = new HashMap<>();
        Set<Long> expectedChunks = new HashSet<>();
        for (BuildingPlacementElevation placement : placements) {
            for (TileBinding tile : placement.tiles()) {
                require(expectedChunks.add(pair(tile.worldChunkX(), tile.worldChunkZ())),
                    "Two building placements claim the same native tile chunk");
                NativeTileKey key = new NativeTileKey(placement.placementId(), tile.sourceTileX(), tile.sourceTileZ());
                require(expected.putIfAbsent(key, NativeTileAction.from(placement, tile)) == null,
                    "Duplicate expected native tile action");
            }
        }
        Map<NativeTileKey, NativeTileAction> actual = new HashMap<>();
        Set<Long> actualChunks = new HashSet<>();
        for (ChunkExecution chunk : chunks) {
            actualChunks.add(pair(chunk.position().x(), chunk.position().z()));
            for (NativeTileAction action : chunk.nativeTileActions()) {
                NativeTileKey key = new NativeTileKey(action.placementId(), action.sourceTileX(), action.sourceTileZ());
                require(actual.putIfAbsent(key, action) == null, "Duplicate native tile action across chunks");
            }
        }
        require(actualChunks.containsAll(expectedChunks), "A native building tile has no chunk execution closure");
        require(actual.equals(expected), "Native actions do not exactly match the selected Lost Cities tile closure");
    }

    private String calculateRoot() {
        HashWriter writer = new HashWriter("dtc-cities:terraced-city-execution-plan:v5");
        writer.text("schema", SCHEMA);
        writer.integer("schema_version", SCHEMA_VERSION);
        writer.text("publication_state", publicationState().name());
        writer.text("identity_root_sha256", identity.canonicalRootSha256());
        writer.integer("palette_entry_count", palette.size());
        for (PaletteEntry entry : palette) {
            writer.text("palette_entry_root_sha256", entry.canonicalRootSha256());
        }
        writer.integer("building_placement_count", buildingPlacements.size());
        for (BuildingPlacementElevation placement : buildingPlacements) {
            writer.text("building_placement_root_sha256", placement.canonicalRootSha256());
        }
        writer.integer("chunk_count", chunks.size());
        writer.longValue("recipe_count", recipeCount);
        writer.longValue("declared_recipe_cells", declaredRecipeCells);
        writer.longValue("column_touches", columnTouches);
        for (ChunkExecution chunk : chunks) {
            writer.integer("chunk_x", chunk.position().x());
            writer.integer("chunk_z", chunk.position().z());
            writer.text("chunk_execution_root_sha256", chunk.canonicalRootSha256());
        }
        return writer.finish();
    }

    private static String calculateRecipeRoot(Recipe recipe) {
        HashWriter writer = new HashWriter("dtc-cities:terraced-execution-recipe:v5");
        writer.text("recipe_kind", recipe.kind().name());
        writer.text("recipe_id", recipe.recipeId());
        writer.integer("priority", recipe.priority());
        writer.text("palette_id", recipe.paletteId());
        if (recipe instanceof RunRecipe run) {
            writer.text("axis", run.axis().name());
            writer.integer("start_local_x", run.startLocalX());
            writer.integer("start_y", run.startY());
            writer.integer("start_local_z", run.startLocalZ());
            writer.integer("length", run.length());
        } else if (recipe instanceof FillRecipe fill) {
            LocalBox bounds = fill.bounds();
            writer.integer("minimum_local_x", bounds.minimumLocalX());
            writer.integer("minimum_y", bounds.minimumY());
            writer.integer("minimum_local_z", bounds.minimumLocalZ());
            writer.integer("maximum_local_x", bounds.maximumLocalX());
            writer.integer("maximum_y", bounds.maximumY());
            writer.integer("maximum_local_z", bounds.maximumLocalZ());
        } else {
            throw new IllegalArgumentException("Unknown compact recipe implementation");
        }
        return writer.finish();
    }

    private static void appendNativeAction(HashWriter writer, NativeTileAction action) {
        writer.text("native_action_placement_id", action.placementId());
        writer.text("native_action_multibuilding_id", action.multibuildingId());
        writer.text("native_action_building_id", action.nativeBuildingId());
        writer.text("native_action_asset_id", action.nativeAssetId());
        writer.text("native_action_asset_root_sha256", action.nativeAssetRootSha256());
        writer.text("native_action_pad_id", action.padId());
        writer.integer("native_action_source_tile_x", action.sourceTileX());
        writer.integer("native_action_source_tile_z", action.sourceTileZ());
        writer.integer("native_action_transformed_tile_x", action.transformedTileX());
        writer.integer("native_action_transformed_tile_z", action.transformedTileZ());
        writer.integer("native_action_world_chunk_x", action.worldChunkX());
        writer.integer("native_action_world_chunk_z", action.worldChunkZ());
        writer.text("native_action_transform", action.transform().name());
        LostCitiesVerticalPlacement vertical = action.verticalPlacement();
        writer.integer("native_action_ground_level", vertical.groundLevel());
        writer.integer("native_action_pad_first_free_y", vertical.padFirstFreeY());
        writer.integer("native_action_road_surface_world_y", vertical.roadSurfaceWorldY());
        writer.integer("native_action_authored_road_surface_y", vertical.authoredRoadSurfaceY());
        writer.integer("native_action_source_minimum_y", vertical.sourceMinimumY());
        writer.integer("native_action_source_maximum_y", vertical.sourceMaximumY());
        writer.integer("native_action_dimension_minimum_y", vertical.dimensionMinimumY());
        writer.integer("native_action_dimension_maximum_y_exclusive", vertical.dimensionMaximumYExclusive());
        writer.integer("native_action_native_city_level", vertical.nativeCityLevel());
        writer.integer("native_action_native_base_y", vertical.nativeBaseY());
        writer.integer("native_action_residual_y", vertical.residualY());
        writer.integer("native_action_absolute_source_offset_y", vertical.absoluteSourceOffsetY());
        writer.integer("native_action_native_part_offset_delta_y", vertical.nativePartOffsetDeltaY());
        writer.integer("native_action_translated_source_minimum_y", vertical.translatedSourceMinimumY());
        writer.integer("native_action_translated_source_maximum_y", vertical.translatedSourceMaximumY());
    }

    private static long volume(int minimumX, int minimumY, int minimumZ, int maximumX, int maximumY, int maximumZ) {
        try {
            long sizeX = Math.addExact(Math.subtractExact((long) maximumX, minimumX), 1L);
            long sizeY = Math.addExact(Math.subtractExact((long) maximumY, minimumY), 1L);
            long sizeZ = Math.addExact(Math.subtractExact((long) maximumZ, minimumZ), 1L);
            return Math.multiplyExact(Math.multiplyExact(sizeX, sizeY), sizeZ);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException("Recipe volume overflows", exception);
        }
    }

    private static long addExact(long left, long right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(message, exception);
        }
    }

    private static int checkedAdd(int left, int right, String message) {
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(message, exception);
        }
    }

    private static String canonicalState(String state) {
        require(state != null && !state.isEmpty() && utf8Length(state) <= MAX_STATE_BYTES,
            "Declared blockstate is missing or too long");
        int propertyStart = state.indexOf('[');
        resourceId(propertyStart < 0 ? state : state.substring(0, propertyStart), "declared blockstate");
        if (propertyStart < 0) {
            return state;
        }
        require(state.endsWith("]") && propertyStart > 0 && state.indexOf('[', propertyStart + 1) < 0,
            "Declared blockstate property syntax is not canonical");
        String properties = state.substring(propertyStart + 1, state.length() - 1);
        require(!properties.isEmpty(), "Declared blockstate has an empty property list");
        String previousName = null;
        for (String property : properties.split(",", -1)) {
            int separator = property.indexOf('=');
            require(separator > 0 && separator == property.lastIndexOf('=') && separator < property.length() - 1,
                "Declared blockstate property is malformed");
            String name = property.substring(0, separator);
            String value = property.substring(separator + 1);
            require(STATE_PROPERTY_NAME.matcher(name).matches() && STATE_PROPERTY_VALUE.matcher(value).matches(),
                "Declared blockstate property is not canonical");
            require(previousName == null || previousName.compareTo(name) < 0,
                "Declared blockstate properties are not strictly key-sorted");
            previousName = name;
        }
        return state;
    }

    private static String resourceId(String value, String name) {
        require(value != null && utf8Length(value) <= MAX_ID_BYTES && RESOURCE_ID.matcher(value).matches(),
            name + " ID is not canonical");
        return value;
    }

    private static String dtcId(String value, String name) {
        String resource = resourceId(value, name);
        require(resource.startsWith("b7_cities:"), name + " must be DTC-owned");
        return resource;
    }

    private static String sha256(String value, String name) {
        require(value != null && SHA256.matcher(value).matches(), name + " root is not a canonical SHA-256 digest");
        return value;
    }

    private static int utf8Length(String value) {
        return value.getBytes(StandardCharsets.UTF_8).length;
    }

    private static void localCoordinate(int value, String name) {
        require(value >= 0 && value < 16, name + " is outside its chunk");
    }

    private static void validatePriority(int value) {
        require(value >= 0 && value <= MAX_PRIORITY, "Recipe priority is outside the supported range");
    }

    private static void validChunkCoordinate(int value, String name) {
        long min = Math.multiplyExact((long) value, 16L);
        long max = min + 15L;
        require(min >= -MAX_BLOCK_COORDINATE && max <= MAX_BLOCK_COORDINATE, name + " is outside supported world bounds");
    }

    private static long pair(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffff_ffffL);
    }

    private static void bounded(long value, long maximum, String name) {
        require(value >= 0 && value <= maximum, name + " exceeds its parser budget");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }

    private record Totals(long cells, long columns) {}
    private record Aggregate(long recipeCount, long recipeCells, long columnTouches) {}
    private record ColumnInterval(int minimumY, int maximumY, String recipeId) {}
    private record NativeTileKey(String placementId, int sourceTileX, int sourceTileZ) {}

    private static final class HashWriter {
        private final MessageDigest digest;

        private HashWriter(String domain) {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                throw new IllegalStateException("SHA-256 is unavailable", exception);
            }
            text("domain", domain);
        }

        private void text(String name, String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            label(name, (byte) 's');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private void integer(String name, int value) {
            label(name, (byte) 'i');
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }

        private void longValue(String name, long value) {
            label(name, (byte) 'l');
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(value).array());
        }

        private void bool(String name, boolean value) {
            label(name, (byte) 'b');
            digest.update((byte) (value ? 1 : 0));
        }

        private void label(String name, byte kind) {
            byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            digest.update(kind);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
            digest.update(bytes);
        }

        private String finish() {
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
