/*
 * Builds a V5 execution plan in stages. It first checks that the catalog receipt, native tile plan
 * and functional block plan refer to the same pinned world, geometry and material roots, then
 * hashes their roots into a plan root. Native tile actions and non-empty functional write chunks
 * are gathered by chunk position in sorted maps. The union of those positions is walked in sorted
 * order: each write's material is interned into a shared palette, and each chunk's cells are
 * greedily packed into fill boxes or runs. Budgets on chunks, cells, palette entries and recipes
 * are enforced along the way, and a final check compares packed recipe cells against the cells
 * that were declared.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.materialization.TerracedFunctionalBlockPlan;
import com.ixnovik.cities.city.materialization.TerracedRoadMaterials;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Compiles the functional block plan and native tile directory into a V5 execution plan. */
public final class TerracedCityExecutionPlanV5Compiler {
    /**
     * First line of the plan root digest input, so changing this string changes every compiled
     * root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-functional-v5-compiler:v1";

    private TerracedCityExecutionPlanV5Compiler() {}

    /**
     * Throws NullPointerException for a null input and IllegalArgumentException for any binding
     * mismatch or exceeded budget.
     */
    public static Compilation compile(
            TerracedCatalogDemandReceipt catalog,
            TerracedNativeTilePlan nativePlan,
            TerracedFunctionalBlockPlan functional) {
        Objects.requireNonNull(catalog, "bound catalog");
        Objects.requireNonNull(nativePlan, "native tile directory");
        Objects.requireNonNull(functional, "functional block plan");
        TerracedWorldPinIdentity pin = catalog.planningBasis().worldPinIdentity();
        ExactTerracedFunctionalGeometryClosure.Receipt geometry = functional.geometry();
        // All four root comparisons must hold; one mismatch rejects the whole compilation before
        // any work is done.
        require(nativePlan.catalogDemandRootSha256().equals(catalog.rootSha256())
                        && nativePlan.functionalGeometryRootSha256().equals(geometry.rootSha256())
                        && nativePlan.worldPinRootSha256().equals(pin.canonicalRootSha256())
                        && geometry.worldPinIdentityRootSha256().equals(pin.canonicalRootSha256()),
                "Compiler inputs belong to different catalog/geometry/world bindings");
        require(functional.materials().activeRegistryRootSha256().equals(pin.activeRegistryRootSha256())
                        && functional.materials().paletteRootSha256().equals(pin.materialPaletteRootSha256()),
                "Compiler materials differ from the pinned registry/palette epoch");
        // An early cap on the functional input alone; the union with native chunks is capped again
        // after merging.
        require(functional.chunks().size() <= 8192,
                "Functional chunk count exceeds V5 budget");
        // The root is the SHA-256 of the schema and the three input roots, joined by newlines.
        String rootSha256 = digest(SCHEMA + "\n" + catalog.rootSha256() + "\n"
                + nativePlan.rootSha256() + "\n" + functional.rootSha256());
        var catalogPin = pin.worldCatalogPin();
        var lostCities = pin.lostCities();
        TerracedCityExecutionPlanV5.ExecutionIdentity identity =
                new TerracedCityExecutionPlanV5.ExecutionIdentity(
                        pin.worldSeed(), pin.dimensionId(), pin.minimumY(), pin.maximumYExclusive(),
                        nativePlan.cityId(), pin.canonicalRootSha256(), rootSha256,
                        new TerracedCityExecutionPlanV5.CatalogBinding(
                                catalogPin.catalogId(), catalogPin.revision(), catalogPin.rootSha256()),
                        new TerracedCityExecutionPlanV5.NativeAssetBinding(
                                pin.nativeAssets().contractId(), pin.nativeAssets().rootSha256()),
                        pin.activeRegistryRootSha256(), pin.materialPaletteRootSha256(),
                        new TerracedCityExecutionPlanV5.LostCitiesBinding(
                                lostCities.runtimeRootSha256(), lostCities.materializationRootSha256()),
                        geometry.terraceTerrainSnapshotRootSha256(),
                        geometry.exactRoadNetworkReceiptRootSha256(),
                        geometry.rootSha256());
        List<TerracedCityExecutionPlan.BuildingPlacementElevation> placements =
                nativePlan.executionPlacements(catalog);
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, List<TerracedCityExecutionPlan.NativeTileAction>> nativeByChunk =
                new TreeMap<>();
        // Each tile maps to a one-element action list. putIfAbsent returns non-null for a second
        // tile in an already claimed chunk, even one from another placement, and that triggers the
        // duplicate error.
        for (TerracedCityExecutionPlan.BuildingPlacementElevation placement : placements)
            for (TerracedCityExecutionPlan.TileBinding tile : placement.tiles())
                require(nativeByChunk.putIfAbsent(
                                new TerracedCityExecutionPlanV5.ChunkPosition(tile.worldChunkX(), tile.worldChunkZ()),
                                List.of(TerracedCityExecutionPlan.NativeTileAction.from(placement, tile)))
                        == null, "Duplicate native chunk in compiler input");
        TreeMap<TerracedCityExecutionPlanV5.ChunkPosition, TerracedFunctionalBlockPlan.CompiledChunk> functionalByChunk =
                new TreeMap<>();
        // Chunks with no writes are left out, so they appear only if a native tile claims the same
        // position.
        for (TerracedFunctionalBlockPlan.CompiledChunk chunk : functional.chunks())
            if (!chunk.writes().isEmpty())
                functionalByChunk.put(new TerracedCityExecutionPlanV5.ChunkPosition(chunk.chunkX(), chunk.chunkZ()),
                        chunk);
        // The TreeSet orders chunk executions by ChunkPosition's natural ordering.
        TreeSet<TerracedCityExecutionPlanV5.ChunkPosition> allChunks = new TreeSet<>(nativeByChunk.keySet());
        allChunks.addAll(functionalByChunk.keySet());
        require(allChunks.size() <= 8192,
                "Combined native/supplemental chunk count exceeds V5 budget");
        // Keyed by MaterialKey value equality, so equal materials across chunks share one palette
        // entry.
        Map<MaterialKey, TerracedCityExecutionPlanV5.PaletteEntry> palette = new HashMap<>();
        List<TerracedCityExecutionPlanV5.ChunkExecution> chunks = new ArrayList<>(allChunks.size());
        long declaredCells = 0L;
        long declaredRecipes = 0L;
        for (TerracedCityExecutionPlanV5.ChunkPosition position : allChunks) {
            TerracedFunctionalBlockPlan.CompiledChunk supplemental =
                    functionalByChunk.get(position);
            List<TerracedFunctionalBlockPlan.BlockAction> actions =
                    supplemental == null ? List.of() : supplemental.writes();
            // 1048576 is 16 × 16 × 4096, matching the column area and the arena height cap in
            // pack.
            require(actions.size() <= 1048576L,
                    "Compiler per-chunk cell budget exceeded");
            // A running total across chunks; addExact guards the long sum, and the same total is
            // checked against the plan at the end.
            declaredCells = Math.addExact(declaredCells, actions.size());
            require(declaredCells <= 268435456L,
                    "Compiler cell budget exceeded");
            List<TerracedCityExecutionPlanV5.PaletteEntry> cellPalette =
                    new ArrayList<>(actions.size());
            // cellPalette is parallel to actions: element i is the palette entry for write i.
            for (TerracedFunctionalBlockPlan.BlockAction action : actions) {
                MaterialKey key = materialKey(action, functional);
                TerracedCityExecutionPlanV5.PaletteEntry entry = palette.get(key);
                if (entry == null) {
                    // Only new materials count toward the cap, so at most 8192 distinct entries
                    // are allowed.
                    require(palette.size() < 8192,
                            "Compiler palette budget exceeded");
                    entry = key.entry();
                    palette.put(key, entry);
                }
                cellPalette.add(entry);
            }
            // Uses the pinned dimension bounds, so cells outside the world height are rejected in
            // pack.
            List<TerracedCityExecutionPlanV5.Recipe> recipes =
                    pack(position, actions, cellPalette, pin.minimumY(), pin.maximumYExclusive());
            declaredRecipes = Math.addExact(declaredRecipes, recipes.size());
            require(declaredRecipes <= 262144L,
                    "Compiler aggregate recipe budget exceeded");
            // A chunk with only native tiles gets an empty recipe list, and one with only writes
            // gets an empty native list.
            chunks.add(new TerracedCityExecutionPlanV5.ChunkExecution(
                    position.x(), position.z(),
                    nativeByChunk.getOrDefault(position, List.of()), recipes));
        }
        TerracedCityExecutionPlanV5 plan = new TerracedCityExecutionPlanV5(
                identity, List.copyOf(palette.values()), placements, chunks);
        // The plan's recipe cell count must equal the running total, which shows that packing
        // covered each write exactly once.
        require(plan.declaredRecipeCells() == declaredCells,
                "Packed recipes lost or duplicated functional cells");
        return new Compilation(plan, functional, nativePlan, pin);
    }

    /**
     * Turns one write into the value key used for palette interning. VERIFY cells are rejected,
     * CLEAR cells become AIR with no variant, and all other cells become SET.
     */
    private static MaterialKey materialKey(
            TerracedFunctionalBlockPlan.BlockAction action,
            TerracedFunctionalBlockPlan functional) {
        require(action.source().disposition()
                        != ExactTerracedFunctionalGeometryClosure.CellDisposition.VERIFY,
                "Natural VERIFY cell cannot become a recipe");
        boolean empty = action.source().disposition()
                == ExactTerracedFunctionalGeometryClosure.CellDisposition.CLEAR;
        String stateId = action.state().serializedState();
        // roadVariant runs only when the action carries no surface variant of its own.
        Optional<String> variant = empty ? Optional.empty() : Optional.of(action.variant()
                .map(surface -> surface.id())
                .orElseGet(() -> roadVariant(action, functional)));
        // Owner role names are lower-cased and joined, so roles A and B give "a_and_b".
        String owner = action.source().roles().stream()
                .map(role -> role.name().toLowerCase(Locale.ROOT))
                .collect(Collectors.joining("_and_"));
        // LOWER_SLAB_SURFACE maps to ROAD_SURFACE. Any other role must have a PlacementRole
        // constant with the same name, or valueOf throws IllegalArgumentException.
        TerracedCityExecutionPlan.PlacementRole role =
                action.state().role() == SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE
                        ? TerracedCityExecutionPlan.PlacementRole.ROAD_SURFACE
                        : TerracedCityExecutionPlan.PlacementRole.valueOf(action.state().role().name());
        return new MaterialKey(
                empty ? TerracedCityExecutionPlanV5.RecipeOperation.AIR
                        : TerracedCityExecutionPlanV5.RecipeOperation.SET,
                stateId, action.source().ownerIds(), "b7_cities:functional/" + owner,
                role, variant);
    }

    /**
     * Families are tried in enum order, and the first full or lower-slab state equal to the
     * action's state wins. The id embeds the road materials root, the lower-cased family and the
     * shape.
     */
    private static String roadVariant(
            TerracedFunctionalBlockPlan.BlockAction action,
            TerracedFunctionalBlockPlan functional) {
        TerracedRoadMaterials.Resolved roads = functional.materials().roads();
        for (TerracedRoadMaterials.Family family : TerracedRoadMaterials.Family.values()) {
            TerracedRoadMaterials.ResolvedPair pair = roads.pair(family);
            if (action.state().equals(pair.full()))
                return "b7_cities:road_material/" + roads.rootSha256() + "/"
                        + family.name().toLowerCase(Locale.ROOT) + "/full";
            if (action.state().equals(pair.lowerSlab()))
                return "b7_cities:road_material/" + roads.rootSha256() + "/"
                        + family.name().toLowerCase(Locale.ROOT) + "/lower_slab";
        }
        // A state that matches no family's pair cannot get a variant, so compilation stops here.
        throw new IllegalArgumentException("Functional surface has no exact prepared road material");
    }

    /** Greedily packs a chunk's cells into boxes grown along x, then z, then y. */
    static List<TerracedCityExecutionPlanV5.Recipe> pack(
            TerracedCityExecutionPlanV5.ChunkPosition chunk,
            List<TerracedFunctionalBlockPlan.BlockAction> actions,
            List<TerracedCityExecutionPlanV5.PaletteEntry> paletteByAction,
            int minimumY,
            int maximumYExclusive) {
        // Both lists must be parallel, because entries are looked up by cell index.
        require(actions.size() == paletteByAction.size(), "Recipe packing palette/cell mismatch");
        require(actions.size() <= 1048576L,
                "Recipe packing cell budget exceeded");
        if (actions.isEmpty()) return List.of();
        // The bounds start inverted so that the first cell sets both of them. Cells at Y 60 and 63
        // give height 4.
        int arenaMinimum = maximumYExclusive;
        int arenaMaximum = minimumY;
        for (TerracedFunctionalBlockPlan.BlockAction action : actions) {
            ExactTerracedFunctionalGeometryClosure.CellPosition cell = action.source().position();
            require(cell.chunkX() == chunk.x() && cell.chunkZ() == chunk.z(),
                    "Cross-chunk recipe input");
            require(cell.y() >= minimumY && cell.y() < maximumYExclusive,
                    "Recipe input outside dimension");
            arenaMinimum = Math.min(arenaMinimum, cell.y());
            arenaMaximum = Math.max(arenaMaximum, cell.y());
        }
        int height = Math.addExact(Math.subtractExact(arenaMaximum, arenaMinimum), 1);
        require(height <= 4096,
                "Recipe arena height budget");
        // A dense grid of 256 cells per layer over the arena height; each slot holds a local
        // palette index, or -1 when empty.
        int[] indexes = new int[Math.multiplyExact(256, height)];
        Arrays.fill(indexes, -1);
        List<TerracedCityExecutionPlanV5.PaletteEntry> localPalette = new ArrayList<>();
        Map<TerracedCityExecutionPlanV5.PaletteEntry, Integer> localByEntry = new HashMap<>();
        for (int cellIndex = 0; cellIndex < actions.size(); cellIndex++) {
            TerracedCityExecutionPlanV5.PaletteEntry entry = paletteByAction.get(cellIndex);
            // Local indexes are assigned in first-seen order within this chunk.
            int localIndex = localByEntry.computeIfAbsent(entry, ignored -> {
                localPalette.add(entry); return localPalette.size() - 1;
            });
            ExactTerracedFunctionalGeometryClosure.CellPosition cell = actions.get(cellIndex).source().position();
            // floorMod keeps local coordinates in 0..15 for negative world coordinates too; for
            // example, x = -1 maps to 15.
            int localIndexWithInCell = index(Math.floorMod(cell.x(), 16),
                    cell.y() - arenaMinimum, Math.floorMod(cell.z(), 16));
            // Two writes to the same cell reject the chunk instead of one silently overwriting the
            // other.
            require(indexes[localIndexWithInCell] == -1, "Duplicate functional recipe cell");
            indexes[localIndexWithInCell] = localIndex;
        }
        List<TerracedCityExecutionPlanV5.Recipe> recipes = new ArrayList<>();
        // The scan runs over y, then z, then x. Each still-filled cell starts a box that grows
        // along x while cells match, then along z while whole rows match, then along y while whole
        // rectangles match.
        for (int y = 0; y < height; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) {
            int paletteIndex = indexes[index(x, y, z)];
            if (paletteIndex < 0) continue;
            int maximumX = x;
            while (maximumX < 15 && indexes[index(maximumX + 1, y, z)] == paletteIndex) maximumX++;
            int maximumZ = z;
            while (maximumZ < 15 && rectangleEquals(indexes, x, maximumX, y, maximumZ + 1,
                    maximumZ + 1, paletteIndex)) maximumZ++;
            int maximumY = y;
            while (maximumY + 1 < height && rectangleEquals(indexes, x, maximumX, maximumY + 1,
                    z, maximumZ, paletteIndex)) maximumY++;
            // Clearing the box to -1 marks its cells as consumed, so later scan steps skip them.
            for (int fillY = y; fillY <= maximumY; fillY++)
                for (int fillZ = z; fillZ <= maximumZ; fillZ++)
                    Arrays.fill(indexes, index(x, fillY, fillZ),
                            index(maximumX, fillY, fillZ) + 1, -1);
            // Checked before adding, so at most 1024 recipes come from one chunk.
            require(recipes.size() < 1024,
                    "Functional geometry exceeds compact per-chunk recipe budget");
            // The id uses the chunk coordinates and the box's minimum corner, with Y shifted back
            // to world height.
            String recipeId = "b7_cities:recipe/" + chunk.x() + "_" + chunk.z() + "/"
                    + x + "_" + (y + arenaMinimum) + "_" + z;
            String paletteId = localPalette.get(paletteIndex).paletteId();
            // Boxes grown along two or more axes become fill recipes. Otherwise a run uses the
            // single grown axis, or X for a lone cell. Since at most one extent is non-zero, the
            // length is that extent plus one; for example, x 3..7 gives an X run of length 5.
            int expandedAxes = (maximumX != x ? 1 : 0) + (maximumY != y ? 1 : 0)
                    + (maximumZ != z ? 1 : 0);
            if (expandedAxes >= 2)
                recipes.add(new TerracedCityExecutionPlanV5.FillRecipe(
                        recipeId, 0, paletteId,
                        new TerracedCityExecutionPlanV5.LocalBox(x, y + arenaMinimum, z,
                                maximumX, maximumY + arenaMinimum, maximumZ)));
            else recipes.add(new TerracedCityExecutionPlanV5.RunRecipe(
                    recipeId, 0, paletteId,
                    maximumY != y ? TerracedCityExecutionPlanV5.Axis.Y
                            : maximumZ != z ? TerracedCityExecutionPlanV5.Axis.Z
                            : TerracedCityExecutionPlanV5.Axis.X,
                    x, y + arenaMinimum, z,
                    maximumX - x + (maximumY - y) + (maximumZ - z) + 1));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(recipes);
    }

    /**
     * x varies fastest, then z, then y; for example, (1, 2, 3) maps to (2·16+3)·16+1 = 561.
     */
    private static int index(int x, int y, int z) { return (y * 16 + z) * 16 + x; }

    /**
     * True only if every cell in the x by z rectangle on layer y holds the expected index.
     */
    private static boolean rectangleEquals(
            int[] indexes, int minimumX, int maximumX, int y, int minimumZ, int maximumZ,
            int expected) {
        for (int z = minimumZ; z <= maximumZ; z++)
            for (int x = minimumX; x <= maximumX; x++)
                if (indexes[index(x, y, z)] != expected) return false;
        return true;
    }

    /**
     * Record equality over all six fields decides which writes share one palette entry.
     */
    private record MaterialKey(
            TerracedCityExecutionPlanV5.RecipeOperation operation,
            String state,
            List<String> owners,
            String semanticKind,
            TerracedCityExecutionPlan.PlacementRole role,
            Optional<String> variant) {
        /**
         * The id is the SHA-256 of the fields joined by newlines, with an absent variant written
         * as an empty string. The owner ids get their own digest.
         */
        private TerracedCityExecutionPlanV5.PaletteEntry entry() {
            String id = digest(operation + "\n" + state + "\n" + String.join("\n", owners)
                    + "\n" + semanticKind + "\n" + role + "\n" + variant.orElse(""));
            return new TerracedCityExecutionPlanV5.PaletteEntry(
                    "b7_cities:compiled_material/" + id, operation, state,
                    "b7_cities:functional_owners/" + digest(String.join("\n", owners)),
                    semanticKind, role, variant);
        }
    }

    /**
     * Pairs the compiled plan with the inputs it was built from; the constructor is private, so
     * only compile creates it.
     */
    public static final class Compilation {
        private final TerracedCityExecutionPlanV5 plan;
        private final TerracedFunctionalBlockPlan functionalBlocks;
        private final TerracedNativeTilePlan nativeTiles;
        private final TerracedWorldPinIdentity worldPinIdentity;
        private Compilation(
                TerracedCityExecutionPlanV5 plan,
                TerracedFunctionalBlockPlan functionalBlocks,
                TerracedNativeTilePlan nativeTiles,
                TerracedWorldPinIdentity worldPinIdentity) {
            this.plan = plan;
            this.functionalBlocks = functionalBlocks;
            this.nativeTiles = nativeTiles;
            this.worldPinIdentity = worldPinIdentity;
        }
        public TerracedCityExecutionPlanV5 plan() { return plan; }
        public TerracedFunctionalBlockPlan functionalBlocks() { return functionalBlocks; }
        public TerracedNativeTilePlan nativeTiles() { return nativeTiles; }
        public TerracedWorldPinIdentity worldPinIdentity() { return worldPinIdentity; }
        /**
         * Both flags are constant false for every compilation.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Lower-case hex SHA-256 of the UTF-8 bytes. Every Java platform must supply SHA-256, so a
     * missing algorithm is treated as an AssertionError.
     */
    private static String digest(String value) {
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8))); }
        catch (NoSuchAlgorithmException exception) { throw new AssertionError(exception); }
    }

    /**
     * Every compiler check fails with IllegalArgumentException carrying the given message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
