/*
 * Turns a building's catalog template plan into loaded structure templates, then writes them into
 * the level one chunk at a time. Loading bounds each part's compressed payload and checks it
 * against its recorded SHA-256. It then decodes and data-fixes the NBT and derives cellar access
 * clearance cells. Depending on the load overload, it also resolves adaptable template ground,
 * decor fixes, garden trees, sapling sites, weathering additions and trader safezone writes, the
 * last four indexed by chunk. For each chunk, the resulting LoadedBuilding clears and fills,
 * places parts through a chain of structure processors, and applies that chunk's booked extras.
 * When the building has adaptable ground, the caller must capture a NaturalSurfaceSnapshot of a
 * chunk before writing it and pass that snapshot to writeChunk.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan.ChunkKey;
import com.ixnovik.cities.zerfall.ZerfallOverlay;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.WgNbt;
import de.quavero.dtc.biomes.api.DtcNaturalGroundMaterials;
import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.util.datafix.DataFixers;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorType;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Static entry points only; the private constructor keeps it uninstantiable, and all per-building
 * state lives in the LoadedBuilding returned by load.
 */
public final class DtcV4CatalogTemplateWriter {
    /**
     * One flag set used for every setBlock call and for template placement in this class, so
     * clearing, filling, part placement, weathering, safezone and tree writes all update the level
     * in the same way.
     */
    private static final int WRITE_FLAGS = 2 | 16 | 32 | 512;
    /**
     * 1 << 24 is 16,777,216 bytes; a compressed payload that is empty or larger than this is
     * rejected before it is hashed or decompressed.
     */
    private static final int MAX_COMPRESSED_TEMPLATE_BYTES = 1 << 24;
    /**
     * 1L << 27 is 134,217,728 bytes, the budget handed to the NbtAccounter while a template is
     * read, so decoding fails once the read NBT exceeds it.
     */
    private static final long MAX_TEMPLATE_NBT_BYTES = 1L << 27;
    /**
     * Palette block name matched exactly by the bilco helpers; any other block name yields no
     * cellar headroom.
     */
    private static final String CELLAR_BILCO_DOOR = "b7_settlements:cellar_bilco_door_wood";

    private DtcV4CatalogTemplateWriter() {
    }

    /**
     * Loads a building without a template-ground contract. No ground mask can then be resolved, so
     * the plan must declare zero natural cells. The missing weather role also means decor fixes,
     * trees, saplings, weathering and safezone are all skipped.
     */
    public static LoadedBuilding load(
            final DtcV4CatalogTemplatePlan.BuildingSlice plan,
            final HolderGetter<Block> blockLookup
    ) {
        final DtcV4CatalogTemplatePlan.BuildingSlice checkedPlan = Objects.requireNonNull(plan, "catalog template plan");
        // Without this check the LoadedBuilding constructor would fail later, since it requires
        // the per-part adaptable cells to add up to naturalCellCount, and on this path every part
        // gets an empty set.
        require(checkedPlan.naturalGroundMask().naturalCellCount() == 0,
                "Explicit natural template ground requires a template-ground contract");
        return loadInternal(checkedPlan, blockLookup, Optional.empty());
    }

    /**
     * Loads with ground adaptation but without a weathering role, so the building gets ground
     * masks and cellar clearances but no decor fixes, garden trees, saplings, weathering or
     * safezone.
     */
    public static LoadedBuilding load(
            final DtcV4CatalogTemplatePlan.BuildingSlice plan,
            final HolderGetter<Block> blockLookup,
            final TemplateGroundContract groundContract
    ) {
        return loadInternal(
                plan,
                blockLookup,
                Optional.of(Objects.requireNonNull(groundContract, "template-ground contract")),
                Optional.empty()
        );
    }


    /**
     * Full load: ground adaptation plus the weather-role features. The role itself is passed to
     * the weathering planner; its presence alone also enables decor fixes, garden trees, saplings
     * and the trader safezone.
     */
    public static LoadedBuilding load(
            final DtcV4CatalogTemplatePlan.BuildingSlice plan,
            final HolderGetter<Block> blockLookup,
            final TemplateGroundContract groundContract,
            final DtcBiomeRole weatherRole
    ) {
        return loadInternal(
                plan,
                blockLookup,
                Optional.of(Objects.requireNonNull(groundContract, "template-ground contract")),
                Optional.of(Objects.requireNonNull(weatherRole, "weathering biome role"))
        );
    }

    /**
     * Forwarding overload for callers that have no weather role.
     */
    private static LoadedBuilding loadInternal(
            final DtcV4CatalogTemplatePlan.BuildingSlice plan,
            final HolderGetter<Block> blockLookup,
            final Optional<TemplateGroundContract> groundContract
    ) {
        return loadInternal(plan, blockLookup, groundContract, Optional.empty());
    }

    /**
     * Runs the loading pipeline: decode every part, then derive each per-part or per-chunk result
     * from the decoded tags. All per-part lists built here are index-aligned with plan.parts();
     * that is how groundByPart, decorFixesByPart and the tree drop maps are matched to their part
     * when the LoadedPart records are assembled. Chunk-indexed maps are TreeMaps, so iteration
     * follows ChunkKey order, and each is wrapped read-only before it goes to LoadedBuilding.
     */
    private static LoadedBuilding loadInternal(
            final DtcV4CatalogTemplatePlan.BuildingSlice plan,
            final HolderGetter<Block> blockLookup,
            final Optional<TemplateGroundContract> groundContract,
            final Optional<DtcBiomeRole> weatherRole
    ) {
        final DtcV4CatalogTemplatePlan.BuildingSlice checkedPlan = Objects.requireNonNull(plan, "catalog template plan");
        Objects.requireNonNull(blockLookup, "block registry lookup");
        final Optional<TemplateGroundContract> inputGroundContract =
                Objects.requireNonNull(groundContract, "template-ground contract option");
        if (inputGroundContract.isPresent()) {
            // The contract's ground plane must be the plan's road surface Y; a mismatch would put
            // adapted ground on a different plane from the one the mask describes.
            require(inputGroundContract.orElseThrow().declaredGroundY() == checkedPlan.worldRoadSurfaceY(),
                    "Template-ground contract differs from the building's declared ground plane");
        }
        // Decoding follows plan order; later code reads decoded.get(index) for parts.get(index).
        final List<DecodedTemplate> decoded = new ArrayList<>(checkedPlan.parts().size());
        for (final DtcV4CatalogTemplatePlan.PartSlice part : checkedPlan.parts()) {
            // Passing whether a contract exists makes inspectedPart present exactly when the
            // ground resolution below calls orElseThrow on it.
            decoded.add(loadTemplate(
                    part,
                    blockLookup,
                    checkedPlan.frame(),
                    checkedPlan.preparation().basementClearance(),
                    checkedPlan.worldRoadSurfaceY(),
                    inputGroundContract.isPresent()
            ));
        }
        final List<Set<Long>> groundByPart;
        // With a contract, DtcV4TemplateGroundMask.resolve receives the inspected parts, the
        // plan's natural ground mask, the ground plane and the protected cells, and yields one set
        // of packed positions per part.
        if (inputGroundContract.isPresent()) {
            groundByPart = DtcV4TemplateGroundMask.resolve(
                    decoded.stream().map(part -> part.inspectedPart().orElseThrow()).toList(),
                    checkedPlan.naturalGroundMask(),
                    inputGroundContract.orElseThrow().declaredGroundY(),
                    inputGroundContract.orElseThrow().protectedMissionCells());
        } else {
            // No contract: one empty set per part, so every LoadedPart gets an empty chunk mask
            // map.
            groundByPart = checkedPlan.parts().stream().map(part -> Set.<Long>of()).toList();
        }
        // Only this exact building id switches the decor classifier to the trader variant; the
        // same flag also turns off garden trees and sapling fallbacks for it below.
        final boolean repairTraderSanity = "b7_cities:haendler1".equals(checkedPlan.buildingId().toString());
        // Decor fixes are computed only when a weather role is present. Each part's map is keyed
        // by a packed position that DecorFixProcessor compares with the original, pre-placement
        // block position. Without a role every part gets an empty map, so no DecorFixProcessor is
        // ever added.
        List<Map<Long, BlockState>> decorFixesByPart = weatherRole.isPresent()
                ? DtcV4TemplateDecorSanity.resolve(checkedPlan.parts(),
                        decoded.stream().map(DecodedTemplate::fixed).toList(), blockLookup,
                        DtcV4TemplateDecorSanity::registryState,
                        repairTraderSanity
                                ? DtcV4TemplateDecorSanity::classifyTraderCompound
                                : DtcV4TemplateDecorSanity::classify)
                : checkedPlan.parts().stream().map(part -> Map.<Long, BlockState>of()).toList();
        // Starts empty and is replaced only when trees survive. Garden trees need a weather role,
        // a non-trader building and DtcV4DynamicTrees.dtAvailable().
        Map<ChunkKey, List<DtcV4DynamicTrees.Site>> gardenTrees =
                Map.of();
        if (weatherRole.isPresent() && !repairTraderSanity
                && DtcV4DynamicTrees.dtAvailable()) {
            final DtcV4TemplateTrees.Result found = DtcV4TemplateTrees.find(
                    checkedPlan.parts(), decoded.stream().map(DecodedTemplate::fixed).toList(),
                    blockLookup, found0 -> {
                        // The callback decides per candidate tree, and returning null rejects it.
                        // The soil is moved through the placement frame so that chunk-edge
                        // distances are measured in world space.
                        final DtcV4CatalogTemplatePlan.WorldPoint world =
                                checkedPlan.frame().transformWorldPoint(
                                        new CityBuildingMetadataAdapter.LocalPosition(
                                                found0.soil().getX(), found0.soil().getY(),
                                                found0.soil().getZ()));
                        // Full footprint rings must not cross into neighbouring chunks.
                        final int inChunkX = Math.floorMod(world.x(), 16);
                        final int inChunkZ = Math.floorMod(world.z(), 16);
                        // boundary is the distance to the nearest edge of the soil's chunk.
                        // Example: world x 37 and z -3 give inChunkX 5 and inChunkZ 13. boundary
                        // is then min(5, 10, 13, 2) = 2, the radius is capped at 1, and since that
                        // is below 2 the tree is rejected.
                        final int boundary = Math.min(Math.min(inChunkX, 15 - inChunkX),
                                Math.min(inChunkZ, 15 - inChunkZ));
                        // The radius is the smaller of the found radius and boundary minus one.
                        // Example: at x and z both 8 within the chunk, boundary is 7, so a found
                        // radius of 9 becomes 6.
                        final int radius = Math.min(found0.radius(), boundary - 1);
                        return radius < 2 ? null : new DtcV4TemplateTrees.Tree(
                                found0.soil(), found0.species(), radius, found0.cells());
                    });
            // Nothing changes when no tree survives; otherwise the authored tree blocks are
            // dropped and the sites are indexed by chunk.
            if (!found.trees().isEmpty()) {
                // Merge the fixes that drop the authored tree blocks into each part's decor fixes.
                final List<Map<Long, BlockState>> denied = new ArrayList<>(decorFixesByPart.size());
                // For each part index, the tree drop map from found.drops() is laid over that
                // part's decor fixes; putAll lets a tree drop win over a decor fix at the same
                // position.
                for (int index = 0; index < decorFixesByPart.size(); index++) {
                    final Map<Long, BlockState> merged =
                            new HashMap<>(decorFixesByPart.get(index));
                    merged.putAll(found.drops().get(index));
                    denied.add(Map.copyOf(merged));
                }
                decorFixesByPart = List.copyOf(denied);
                // Sites are indexed by the chunk of their world soil position. Trees whose soil
                // lies outside the building's affected chunks are skipped, since writeChunk
                // returns early for any other chunk.
                final TreeMap<ChunkKey, List<DtcV4DynamicTrees.Site>> indexed = new TreeMap<>();
                for (final DtcV4TemplateTrees.Tree tree : found.trees()) {
                    final DtcV4CatalogTemplatePlan.WorldPoint world =
                            checkedPlan.frame().transformWorldPoint(
                                    new CityBuildingMetadataAdapter.LocalPosition(
                                            tree.soil().getX(), tree.soil().getY(),
                                            tree.soil().getZ()));
                    final ChunkKey chunk = new ChunkKey(
                            SectionPos.blockToSectionCoord(world.x()),
                            SectionPos.blockToSectionCoord(world.z()));
                    if (!checkedPlan.affectedChunks().contains(chunk)) {
                        continue;
                    }
                    // The per-site seed mixes the building's placement seed with the packed world
                    // soil position, so the same plan always yields the same seed while different
                    // sites differ. Bits 40 and 41 of that seed pick the horizontal direction
                    // through from2DDataValue, whose values 0 to 3 are south, west, north and
                    // east.
                    final long treeSeed = checkedPlan.placementSeed()
                            ^ BlockPos.asLong(world.x(), world.y(), world.z());
                    indexed.computeIfAbsent(chunk, ignored -> new ArrayList<>())
                            .add(new DtcV4DynamicTrees.Site(
                                    new BlockPos(world.x(), world.y(), world.z()),
                                    tree.species(), tree.radius(),
                                    Direction.from2DDataValue((int) ((treeSeed >>> 40) & 3L)),
                                    treeSeed));
                }
                // Freezes each chunk's site list before the map is wrapped read-only.
                indexed.replaceAll((ignored, sites) -> List.copyOf(sites));
                gardenTrees = Collections.unmodifiableMap(indexed);
            }
        }
        // Sapling fallback sites need the same conditions as garden trees; the planner gets the
        // decoded tags and the frame's quarter turn converted to a native Rotation.
        Map<ChunkKey, List<DtcV4TemplateSaplingFallback.Site>> sapPlan =
                Map.of();
        if (weatherRole.isPresent() && !repairTraderSanity
                && DtcV4DynamicTrees.dtAvailable()) {
            sapPlan = DtcV4TemplateSaplingFallback.plan(
                    checkedPlan, decoded.stream().map(DecodedTemplate::fixed).toList(),
                    blockLookup, nativeRotation(checkedPlan.frame().rotation()));
        }
        // Assembles each part from its slice, loaded template, cellar clearances, chunk-indexed
        // ground mask and decor fixes, all taken at the same index.
        final List<LoadedPart> loadedParts = new ArrayList<>(checkedPlan.parts().size());
        for (int index = 0; index < checkedPlan.parts().size(); index++) {
            final DtcV4CatalogTemplatePlan.PartSlice part = checkedPlan.parts().get(index);
            final DecodedTemplate decodedPart = decoded.get(index);
            loadedParts.add(new LoadedPart(
                    part,
                    decodedPart.template(),
                    decodedPart.cellarAccessClearances(),
                    indexGroundMask(groundByPart.get(index)),
                    decorFixesByPart.get(index)
            ));
        }
        // Weathering is planned only with a weather role; protected mission cells come from the
        // contract, or an empty set when there is none.
        Map<ChunkKey, List<DtcV4TemplateWeathering.Addition>> weatheringIndex = Map.of();
        if (weatherRole.isPresent()) {
            final ArrayList<DtcV4TemplateWeathering.DecodedPart> weatheringParts = new ArrayList<>();
            for (int index = 0; index < checkedPlan.parts().size(); index++) {
                weatheringParts.add(new DtcV4TemplateWeathering.DecodedPart(
                        checkedPlan.parts().get(index), decoded.get(index).fixed()));
            }
            final List<DtcV4TemplateWeathering.Addition> additions =
                    DtcV4TemplateWeathering.plan(checkedPlan, weatheringParts, weatherRole.orElseThrow(),
                            inputGroundContract.map(TemplateGroundContract::protectedMissionCells)
                                    .orElse(Set.of()), blockLookup);
            // Groups additions by the chunk holding their world position, in ChunkKey order.
            final TreeMap<ChunkKey, List<DtcV4TemplateWeathering.Addition>> indexed = new TreeMap<>();
            for (final DtcV4TemplateWeathering.Addition addition : additions) {
                final ChunkKey chunk = new ChunkKey(
                        SectionPos.blockToSectionCoord(addition.position().getX()),
                        SectionPos.blockToSectionCoord(addition.position().getZ()));
                // Only additions inside the building's own chunks are kept.
                if (!checkedPlan.affectedChunks().contains(chunk)) {
                    continue;
                }
                indexed.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(addition);
            }
            indexed.replaceAll((ignored, values) -> List.copyOf(values));
            weatheringIndex = Collections.unmodifiableMap(indexed);
        }
        // Trader safezone writes are planned only with a weather role and when
        // DtcV4TraderSafezone.isTrader accepts the plan; an empty plan result leaves the index
        // empty.
        Map<ChunkKey, List<DtcV4TraderSafezone.Write>> safezoneIndex = Map.of();
        if (weatherRole.isPresent() && DtcV4TraderSafezone.isTrader(checkedPlan)) {
            final Optional<DtcV4TraderSafezone.Overlay> overlay =
                    DtcV4TraderSafezone.plan(checkedPlan);
            if (overlay.isPresent()) {
                // Same chunk grouping as weathering: keyed by the chunk of each write's position.
                final TreeMap<ChunkKey, List<DtcV4TraderSafezone.Write>> indexed = new TreeMap<>();
                for (final DtcV4TraderSafezone.Write write : overlay.orElseThrow().writes()) {
                    final ChunkKey chunk = new ChunkKey(
                            SectionPos.blockToSectionCoord(write.position().getX()),
                            SectionPos.blockToSectionCoord(write.position().getZ()));
                    // Only writes inside the building's own chunks are kept.
                    if (!checkedPlan.affectedChunks().contains(chunk)) {
                        continue;
                    }
                    indexed.computeIfAbsent(chunk, ignored -> new ArrayList<>()).add(write);
                }
                indexed.replaceAll((ignored, values) -> List.copyOf(values));
                safezoneIndex = Collections.unmodifiableMap(indexed);
            }
        }
        // The LoadedBuilding constructor checks the ground masks against the plan again and throws
        // if coverage was lost.
        return new LoadedBuilding(checkedPlan, List.copyOf(loadedParts), weatheringIndex,
                safezoneIndex, gardenTrees, sapPlan);
    }

    /**
     * Decodes one part. The compressed payload is bounded and its digest compared with the
     * template's recorded sha256 before any decompression. The NBT is then read under a byte
     * budget, remapped by Catalog211Remap and data-fixed to the current version. Finally it is
     * loaded into a StructureTemplate whose size must equal the template's declared size.
     */
    private static DecodedTemplate loadTemplate(
            final DtcV4CatalogTemplatePlan.PartSlice part,
            final HolderGetter<Block> blockLookup,
            final DtcV4CatalogTemplatePlan.PlacementFrame frame,
            final Optional<DtcV4CatalogTemplatePlan.WorldBox> basementClearance,
            final int worldRoadSurfaceY,
            final boolean inspectPart
    ) {
        final BuildingNbtTemplate template = part.template();
        final byte[] compressed = ZerfallOverlay.compressedPayload(template);
        // Checked before hashing, so an oversized payload is never digested.
        require(compressed.length > 0 && compressed.length <= MAX_COMPRESSED_TEMPLATE_BYTES,
                         "Compressed catalog template is outside the runtime bound: " + template.id());
        // Exact string comparison: sha256 returns lowercase hex, so the recorded digest must be in
        // the same form.
        require(sha256(compressed).equals(template.sha256()),
                "Catalog template payload digest changed after snapshot validation: " + template.id());
        try {
            final CompoundTag structure = Catalog211Remap.convertStructure(ZerfallOverlay.readCompressed(
                    new ByteArrayInputStream(compressed),
                    NbtAccounter.create(MAX_TEMPLATE_NBT_BYTES)));
            // Entities are rejected both before and after data fixing, so neither the authored tag
            // nor the upgrade may introduce any.
            require(Port211.getListOrEmpty(structure, "entities").isEmpty(),
                    "Entity-bearing catalog templates require a persistent entity identity: " + template.id());
            // A structure tag without a data version is treated as version 500 and upgraded from
            // there.
            final CompoundTag fixed = DataFixTypes.STRUCTURE.updateToCurrentVersion(
                    DataFixers.getDataFixer(),
                    structure,
                    NbtUtils.getDataVersion(structure, 500)
            );
            require(Port211.getListOrEmpty(fixed, "entities").isEmpty(),
                    "Data-fixed catalog template unexpectedly contains entities: " + template.id());
            // Clearances are derived from the data-fixed tag, so block names and properties are in
            // their current form.
            final List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances = cellarAccessClearances(
                    fixed, part.localBounds(), frame, basementClearance, worldRoadSurfaceY);
            // Ground inspection runs only when a contract exists; loadInternal depends on it being
            // present in that case.
            final Optional<DtcV4TemplateGroundMask.InspectedPart> inspectedPart = inspectPart
                    ? Optional.of(DtcV4TemplateGroundMask.inspect(fixed, part.localBounds(), frame))
                    : Optional.empty();
            final StructureTemplate loaded = new StructureTemplate();
            loaded.load(blockLookup, fixed);
            // template.size() is read as x, y and z at indices 0, 1 and 2; any mismatch with the
            // loaded size stops the load.
            require(loaded.getSize().getX() == template.size().get(0)
                            && loaded.getSize().getY() == template.size().get(1)
                            && loaded.getSize().getZ() == template.size().get(2),
                    "Loaded catalog template dimensions changed: " + template.id());
            return new DecodedTemplate(loaded, cellarAccessClearances, inspectedPart, fixed);
        } catch (final IOException exception) {
            throw new IllegalArgumentException("Could not decode bounded catalog template " + template.id(),
                    exception);
        }
    }

    /**
     * Finds single world cells that must be air for cellar access and returns them as one-block
     * WorldBoxes sorted by min, then max, coordinates. Three patterns add cells: space below lower
     * bilco door parts, one cell behind a rear bilco part above a matching stair, and headroom
     * over a three-step stair run from road level into the basement. Cells are added only where
     * the template has no block of its own, and repeats collapse in the set.
     */
    static List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances(
            final CompoundTag structure,
            final CityBuildingMetadataAdapter.LocalBounds partBounds,
            final DtcV4CatalogTemplatePlan.PlacementFrame frame,
            final Optional<DtcV4CatalogTemplatePlan.WorldBox> basementClearance,
            final int worldRoadSurfaceY
    ) {
        Objects.requireNonNull(structure, "structure NBT");
        Objects.requireNonNull(partBounds, "part-local bounds");
        Objects.requireNonNull(frame, "building placement frame");
        Objects.requireNonNull(basementClearance, "basement clearance");
        // Without a basement clearance nothing is computed, so the palette and block lists are not
        // even parsed.
        if (basementClearance.isEmpty()) {
            return List.of();
        }
        final ListTag palette = Port211.getList(structure, "palette")
                .orElseThrow(() -> new IllegalArgumentException("Structure has no palette list"));
        final ListTag blocks = Port211.getList(structure, "blocks")
                .orElseThrow(() -> new IllegalArgumentException("Structure has no blocks list"));
        // Per-palette-index tables are computed once, so each block's state id indexes straight
        // into them.
        final List<Integer> headroomByState = new ArrayList<>(palette.size());
        final List<Optional<HorizontalOffset>> upperRearByState =
                new ArrayList<>(palette.size());
        final List<Optional<StairDescent>> stairByState =
                new ArrayList<>(palette.size());
        for (int state = 0; state < palette.size(); state++) {
            final CompoundTag entry = WgNbt.getCompound(palette, state)
                    .orElseThrow(() -> new IllegalArgumentException("Structure palette is not a compound list"));
            headroomByState.add(bilcoHeadroomDepth(entry));
            upperRearByState.add(bilcoRearHeadroomOffset(entry));
            stairByState.add(stairDescent(entry));
        }
        // occupied holds every listed block position whatever its state, and blockLookup maps a
        // position back to its block for the stair checks.
        final List<TemplateBlock> authoredBlocks = new ArrayList<>(blocks.size());
        final Set<TemplatePosition> occupied = new LinkedHashSet<>();
        final Map<TemplatePosition, TemplateBlock> blockLookup = new HashMap<>();
        for (int
                index = 0; index < blocks.size(); index++) {
            final CompoundTag block = WgNbt.getCompound(blocks, index)
                    .orElseThrow(() -> new IllegalArgumentException("Structure blocks are not a compound list"));
            // The palette state must be an IntTag; other tag types throw rather than being
            // converted.
            if (!(block.get("state") instanceof IntTag stateId)) {
                throw new IllegalArgumentException("Structure block has no integer palette state");
            }
            final int state = stateId.getAsInt();
            // A state id outside the palette would index past the per-state tables.
            require(state >= 0 && state < headroomByState.size(),
                    "Structure block palette state is out of range");
            final ListTag position = Port211.getList(block, "pos")
                    .orElseThrow(() -> new IllegalArgumentException("Structure block has no position list"));
            require(position.size() == 3, "Structure block position is not three-dimensional");
            final TemplateBlock authored = new TemplateBlock(
                    state,
                    intAt(position, 0, "x"),
                    intAt(position, 1, "y"),
                    intAt(position, 2, "z")
            );
            authoredBlocks.add(authored);
            occupied.add(authored.position());
            // blockLookup.put returns the earlier block when a position repeats, so duplicates
            // throw instead of one block shadowing the other.
            require(blockLookup.put(authored.position(), authored) == null,
                    "Structure contains duplicate authored block positions");
        }
        final LinkedHashSet<DtcV4CatalogTemplatePlan.WorldBox> cells = new LinkedHashSet<>();
        for (final TemplateBlock block : authoredBlocks) {
            // Depth is 1 for lower middle door parts and 2 for lower back parts; every other block
            // adds no cells here.
            final int depth = headroomByState.get(block.state());
            if (depth == 0) {
                continue;
            }
            // world here holds building-local coordinates, the part's minimum corner plus the
            // block's template offset; addClearanceCell applies the frame later.
            final CityBuildingMetadataAdapter.LocalPosition world = new CityBuildingMetadataAdapter.LocalPosition(
                    Math.addExact(partBounds.minimum().x(), block.x()),
                    Math.addExact(partBounds.minimum().y(), block.y()),
                    Math.addExact(partBounds.minimum().z(), block.z())
            );
            // Each cell from depth down to one below the door is cleared unless the template has a
            // block there. Example: a lower back part at template (3, 5, 2), in a part with
            // minimum (10, 0, 4), checks (3, 3, 2) and (3, 4, 2). If they are free, it clears
            // local (13, 3, 6) and (13, 4, 6).
            for (int offset = depth; offset >= 1; offset--) {
                final TemplatePosition cell = new TemplatePosition(
                        block.x(), Math.subtractExact(block.y(), offset), block.z());
                if (!occupied.contains(cell)) {
                    addClearanceCell(cells, frame, world.x(),
                            Math.subtractExact(world.y(), offset), world.z());
                }
            }
            // Behind a rear bilco part, one cell is cleared below the door when a straight
            // stair four blocks down descends in the same direction.
            final Optional<HorizontalOffset> upperRear = upperRearByState.get(block.state());
            // Example: a lower back part facing north at template (3, 5, 2) has offset (0, 1). The
            // stair must sit at (3, 1, 3) and descend along (0, 1), and (3, 4, 3) must be free.
            // For a part minimum of (10, 0, 4), local (13, 4, 7) is then cleared.
            if (upperRear.isPresent()) {
                final HorizontalOffset offset = upperRear.orElseThrow();
                final TemplateBlock bulkheadTop = blockLookup.get(new TemplatePosition(
                        Math.addExact(block.x(), offset.x()),
                        Math.subtractExact(block.y(), 4),
                        Math.addExact(block.z(), offset.z())));
                // A missing block there, or one whose palette state is not a bottom straight
                // stair, leaves ramp empty.
                final Optional<StairDescent> ramp = bulkheadTop == null
                        ? Optional.empty()
                        : stairByState.get(bulkheadTop.state());
                if (!ramp.isEmpty()
                        && ramp.orElseThrow().x() == offset.x()
                        && ramp.orElseThrow().z() == offset.z()
                        && !occupied.contains(new TemplatePosition(
                                Math.addExact(block.x(), offset.x()),
                                Math.subtractExact(block.y(), 1),
                                Math.addExact(block.z(), offset.z())))) {
                    addClearanceCell(cells, frame,
                            Math.addExact(world.x(), offset.x()),
                            Math.subtractExact(world.y(), 1),
                            Math.addExact(world.z(), offset.z()));
                }
            }
        }
        // A straight three-step stair run starting at road level whose last step lies in the
        // basement clearance gets two cells of headroom above each step.
        final int roadZ = Math.subtractExact(worldRoadSurfaceY, frame.localZeroWorldY());
        final DtcV4CatalogTemplatePlan.WorldBox basement = basementClearance.orElseThrow();
        for (final TemplateBlock start : authoredBlocks) {
            // Only stairs whose building-local Y equals the road height can start a run.
            if (Math.addExact(partBounds.minimum().y(), start.y()) != roadZ) {
                continue;
            }
            final Optional<StairDescent> direction = stairByState.get(start.state());
            if (direction.isEmpty()) {
                continue;
            }
            final StairDescent run = direction.orElseThrow();
            final ArrayList<TemplateBlock> steps = new ArrayList<>(3);
            boolean recognizedRun = true;
            // Each step must be one block lower and one block further along the start's descent
            // direction, with an equal StairDescent. Because that equality includes the block
            // name, a run that mixes stair materials is not recognized.
            for (int step = 0; step < 3; step++) {
                final TemplateBlock current = blockLookup.get(new TemplatePosition(
                        Math.addExact(start.x(), Math.multiplyExact(run.x(), step)),
                        Math.subtractExact(start.y(), step),
                        Math.addExact(start.z(), Math.multiplyExact(run.z(), step))));
                if (current == null || !stairByState.get(current.state()).equals(direction)) {
                    recognizedRun = false;
                    break;
                }
                steps.add(current);
            }
            if (!recognizedRun) {
                continue;
            }
            // A run that continues past the third step is not treated as an access ramp.
            final TemplateBlock fourth = blockLookup.get(new TemplatePosition(
                    Math.addExact(start.x(), Math.multiplyExact(run.x(), 3)),
                    Math.subtractExact(start.y(), 3),
                    Math.addExact(start.z(), Math.multiplyExact(run.z(), 3))));
            if (fourth != null && stairByState.get(fourth.state()).equals(direction)) {
                continue;
            }
            // Only the third step is tested against the basement box, after its building-local
            // position is moved through the frame.
            final TemplateBlock end = steps.getLast();
            final CityBuildingMetadataAdapter.LocalPosition endWorld = new CityBuildingMetadataAdapter.LocalPosition(
                    Math.addExact(partBounds.minimum().x(), end.x()),
                    Math.addExact(partBounds.minimum().y(), end.y()),
                    Math.addExact(partBounds.minimum().z(), end.z()));
            if (!contains(basement, frame.transformWorldPoint(endWorld))) {
                continue;
            }
            // The two cells above each of the three steps are considered, and template-occupied
            // cells are skipped. A cell is added only when its world Y is at or below the road
            // surface and it lies outside the basement box. Example: with the road at 64, a step
            // at world Y 62 adds 63 and 64, while a step at 64 adds neither.
            for (final TemplateBlock step : steps) {
                for (int upper = 1; upper <= 2; upper++) {
                    final TemplatePosition position = new TemplatePosition(
                            step.x(), Math.addExact(step.y(), upper), step.z());
                    if (occupied.contains(position)) {
                        continue;
                    }
                    final CityBuildingMetadataAdapter.LocalPosition local =
                            new CityBuildingMetadataAdapter.LocalPosition(
                                    Math.addExact(partBounds.minimum().x(), position.x()),
                                    Math.addExact(partBounds.minimum().y(), position.y()),
                                    Math.addExact(partBounds.minimum().z(), position.z()));
                    final DtcV4CatalogTemplatePlan.WorldPoint world =
                            frame.transformWorldPoint(local);
                    if (world.y() <= worldRoadSurfaceY && !contains(basement, world)) {
                        addClearanceCell(cells, frame, local.x(), local.y(), local.z());
                    }
                }
            }
        }
        // Sorting on all six box coordinates gives a fixed order regardless of block order in the
        // NBT.
        return cells.stream().sorted(Comparator
                .comparingInt(DtcV4CatalogTemplatePlan.WorldBox::minX)
                .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::minY)
                .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::minZ)
                .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxX)
                .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxY)
                .thenComparingInt(DtcV4CatalogTemplatePlan.WorldBox::maxZ)).toList();
    }

    /**
     * Maps a palette entry to how many cells below it must be cleared: 1 for lower_middle_left or
     * lower_middle_right, 2 for lower_back_left or lower_back_right, and 0 for any other part,
     * other block name or missing properties.
     */
    private static int bilcoHeadroomDepth(final CompoundTag entry) {
        if (!CELLAR_BILCO_DOOR.equals(Port211.getString(entry, "Name").orElse(""))) {
            return 0;
        }
        final Optional<CompoundTag> properties = Port211.getCompound(entry, "Properties");
        if (properties.isEmpty()) {
            return 0;
        }
        final String part = Port211.getString(properties.orElseThrow(), "part").orElse("");
        if (part.equals("lower_middle_left") || part.equals("lower_middle_right")) {
            return 1;
        }
        if (part.equals("lower_back_left") || part.equals("lower_back_right")) {
            return 2;
        }
        return 0;
    }

    /**
     * Returns the horizontal step from a lower back bilco part toward the column whose stair is
     * checked; only lower back parts with one of the four facings produce one.
     */
    private static Optional<HorizontalOffset> bilcoRearHeadroomOffset(final CompoundTag entry) {
        if (!CELLAR_BILCO_DOOR.equals(Port211.getString(entry, "Name").orElse(""))) {
            return Optional.empty();
        }
        final Optional<CompoundTag> properties = Port211.getCompound(entry, "Properties");
        if (properties.isEmpty()) {
            return Optional.empty();
        }
        final CompoundTag door = properties.orElseThrow();
        final String part = Port211.getString(door, "part").orElse("");
        if (!part.equals("lower_back_left") && !part.equals("lower_back_right")) {
            return Optional.empty();
        }
        // The offset points opposite to the door's facing.
        return switch (Port211.getString(door, "facing").orElse("")) {
            case "north" -> Optional.of(new HorizontalOffset(0, 1));
            // Example: facing east gives (-1, 0), one block toward the west.
            case "east" -> Optional.of(new HorizontalOffset(-1, 0));
            case "south" -> Optional.of(new HorizontalOffset(0, -1));
            case "west" -> Optional.of(new HorizontalOffset(1, 0));
            default -> Optional.empty();
        };
    }

    /**
     * Recognizes bottom-half straight stairs of any block whose name ends in _stairs, and returns
     * the horizontal step along which the run descends, opposite to its facing. Top-half stairs,
     * corner shapes, missing properties or an unknown facing return empty.
     */
    private static Optional<StairDescent> stairDescent(final CompoundTag entry) {
        final String block = Port211.getString(entry, "Name").orElse("");
        if (!block.endsWith("_stairs")) {
            return Optional.empty();
        }
        final Optional<CompoundTag> properties = Port211.getCompound(entry, "Properties");
        if (properties.isEmpty()) {
            return Optional.empty();
        }
        final CompoundTag stair = properties.orElseThrow();
        if (!Port211.getString(stair, "half").orElse("").equals("bottom")
                || !Port211.getString(stair, "shape").orElse("").equals("straight")) {
            return Optional.empty();
        }
        return switch (Port211.getString(stair, "facing").orElse("")) {
            case "north" -> Optional.of(new StairDescent(block, 0, 1));
            case "east" -> Optional.of(new StairDescent(block, -1, 0));
            case "south" -> Optional.of(new StairDescent(block, 0, -1));
            case "west" -> Optional.of(new StairDescent(block, 1, 0));
            default -> Optional.empty();
        };
    }

    /**
     * Inclusive on all six bounds, so a one-block box whose min equals max contains exactly its
     * own cell.
     */
    private static boolean contains(final DtcV4CatalogTemplatePlan.WorldBox box,
            final DtcV4CatalogTemplatePlan.WorldPoint point) {
        return point.x() >= box.minX() && point.x() <= box.maxX()
                && point.y() >= box.minY() && point.y() <= box.maxY()
                && point.z() >= box.minZ() && point.z() <= box.maxZ();
    }

    /**
     * Reads one coordinate of a block's pos list; a non-integer tag throws, naming the axis.
     */
    private static int intAt(final ListTag list, final int index, final String axis) {
        if (list.get(index) instanceof IntTag value) {
            return value.getAsInt();
        }
        throw new IllegalArgumentException("Structure block position " + axis + " is not an integer");
    }

    /**
     * Moves a building-local cell through the frame and stores it as a one-block box whose min and
     * max coincide; the LinkedHashSet drops repeats.
     */
    private static void addClearanceCell(
            final LinkedHashSet<DtcV4CatalogTemplatePlan.WorldBox> cells,
            final DtcV4CatalogTemplatePlan.PlacementFrame frame,
            final int x,
            final int y,
            final int z
    ) {
        final DtcV4CatalogTemplatePlan.WorldPoint world = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(x, y, z));
        cells.add(new DtcV4CatalogTemplatePlan.WorldBox(
                world.x(), world.y(), world.z(), world.x(), world.y(), world.z()));
    }

    /**
     * Hashes with SHA-256 and formats the result as lowercase hex; a JVM without SHA-256 is
     * reported as a state error, not a template error.
     */
    private static String sha256(final byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (final NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Maps the plan's quarter turn to the native rotation used for placement: north is unrotated,
     * each step clockwise adds 90 degrees, and west is counterclockwise 90.
     */
    private static Rotation nativeRotation(final DtcV4CatalogTemplatePlan.QuarterTurn quarterTurn) {
        return switch (quarterTurn) {
            case NORTH -> Rotation.NONE;
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    /**
     * Groups packed relative positions by the 16-block chunk column holding them, using floorDiv
     * so negatives round down: x -1 and z 17 fall into chunk (-1, 1). Each group becomes one
     * DtcV4NaturalSurfaceChunkMask, and an empty input gives an empty map.
     */
    private static Map<ChunkKey, DtcV4NaturalSurfaceChunkMask> indexGroundMask(
            final Set<Long> relativePositions
    ) {
        final TreeMap<ChunkKey, LinkedHashSet<Long>> grouped = new TreeMap<>();
        for (final long packed : Objects.requireNonNull(
                relativePositions, "adaptable ground positions")) {
            final BlockPos relative = BlockPos.of(packed);
            grouped.computeIfAbsent(new ChunkKey(
                            Math.floorDiv(relative.getX(), 16),
                            Math.floorDiv(relative.getZ(), 16)),
                    ignored -> new LinkedHashSet<>()).add(packed);
        }
        final TreeMap<ChunkKey, DtcV4NaturalSurfaceChunkMask> immutable = new TreeMap<>();
        grouped.forEach((chunk, positions) -> immutable.put(
                chunk, DtcV4NaturalSurfaceChunkMask.from(positions)));
        return Collections.unmodifiableMap(immutable);
    }

    /**
     * Shared guard: every failed check here is reported as an IllegalArgumentException with the
     * given message.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /** Writes the state only where it differs from the current block. */
    static boolean setBlockIfChanged(final ServerLevelAccessor level, final BlockPos position,
            final BlockState state) {
        // Reads before writing, so an unchanged cell costs no write. False is returned both for an
        // equal state and when setBlock reports no change, which the write counters rely on.
        return !state.equals(level.getBlockState(position))
                && level.setBlock(position, state, WRITE_FLAGS);
    }

    /**
     * Undoes a native rotation. Template placement rotates each processed state by the settings'
     * rotation, so a sampled world state pre-rotated by the inverse reaches the world unchanged.
     */
    private static Rotation inverseRotation(final Rotation rotation) {
        return switch (Objects.requireNonNull(rotation, "native template rotation")) {
            case NONE -> Rotation.NONE;
            case CLOCKWISE_90 -> Rotation.COUNTERCLOCKWISE_90;
            case CLOCKWISE_180 -> Rotation.CLOCKWISE_180;
            case COUNTERCLOCKWISE_90 -> Rotation.CLOCKWISE_90;
        };
    }

    /**
     * Supplies the sample for one natural surface position during capture; capture calls it once
     * per requested position and throws if it returns null.
     */
    @FunctionalInterface
    public interface NaturalSurfaceResolver {
        NaturalSurfaceSample resolve(BlockPos relativePosition);
    }

    /**
     * ADAPT_EXACT makes the template place the sampled state; PRESERVE_EXISTING makes the surface
     * processor drop the template block, so the level keeps its current block.
     */
    public enum NaturalSurfaceDecision {
        ADAPT_EXACT,
        PRESERVE_EXISTING
    }

    /**
     * One observed natural surface cell. The biome key is diagnostic only; the surface state and
     * the decision drive the adaptation.
     */
    public record NaturalSurfaceSample(
            BlockState state,
            Optional<ResourceKey<Biome>> publicBiomeKey,
            NaturalSurfaceDecision decision
    ) {
        /**
         * Adapted states are written as plain blocks with no NBT, so for ADAPT_EXACT air,
         * fluid-bearing and block-entity states are refused. PRESERVE_EXISTING samples skip this
         * check because their state is never written.
         */
        public NaturalSurfaceSample(
                final BlockState state,
                final Optional<ResourceKey<Biome>> publicBiomeKey,
                final NaturalSurfaceDecision decision
        ) {
            final BlockState checkedState = Objects.requireNonNull(
                    state, "observed natural surface state");
            final Optional<ResourceKey<Biome>> checkedBiomeKey = Objects.requireNonNull(
                    publicBiomeKey, "public biome diagnostic key");
            final NaturalSurfaceDecision checkedDecision = Objects.requireNonNull(
                    decision, "natural surface decision");
            if (checkedDecision == NaturalSurfaceDecision.ADAPT_EXACT) {
                require(!checkedState.isAir() && checkedState.getFluidState().isEmpty()
                        && !checkedState.hasBlockEntity(),
                        "Adaptable natural surface must be dry, non-air and block-entity-free");
            }
            this.state = checkedState;
            this.publicBiomeKey = checkedBiomeKey;
            this.decision = checkedDecision;
        }

        /**
         * Shorthand that defaults the decision to ADAPT_EXACT, so the same validation applies.
         */
        public NaturalSurfaceSample(
                final BlockState state,
                final Optional<ResourceKey<Biome>> publicBiomeKey
        ) {
            this(state, publicBiomeKey, NaturalSurfaceDecision.ADAPT_EXACT);
        }

        /**
         * A sample with no biome key and an exact adaptation decision.
         */
        public static NaturalSurfaceSample of(final BlockState state) {
            return new NaturalSurfaceSample(
                    state, Optional.empty(), NaturalSurfaceDecision.ADAPT_EXACT);
        }
    }

    /**
     * A one-chunk observation of the natural surface, taken before the chunk is written.
     */
    public static final class NaturalSurfaceSnapshot {
        /**
         * 16 by 16 = 256, one cell per column of a chunk; a snapshot holds a single Y plane, so it
         * never needs more.
         */
        private static final int MAX_CURRENT_CHUNK_CELLS = 16 * 16;
        private final ChunkKey chunk;
        private final Map<Long, NaturalSurfaceSample> samples;
        /**
         * Mask of every captured position, or null when nothing was captured.
         */
        private final DtcV4NaturalSurfaceChunkMask capturedPositions;
        /**
         * Mask of adaptive positions whose sample chose PRESERVE_EXISTING, or null when none did.
         */
        private final DtcV4NaturalSurfaceChunkMask preservedSurfaceColumns;

        private NaturalSurfaceSnapshot(
                final ChunkKey chunk,
                final Map<Long, NaturalSurfaceSample> samples,
                final DtcV4NaturalSurfaceChunkMask capturedPositions,
                final DtcV4NaturalSurfaceChunkMask preservedSurfaceColumns
        ) {
            this.chunk = Objects.requireNonNull(chunk, "snapshot chunk");
            // Copied into a fresh map before wrapping, so later changes to the passed map do not
            // reach the snapshot.
            this.samples = Collections.unmodifiableMap(
                    new HashMap<>(Objects.requireNonNull(samples, "natural surface samples")));
            this.capturedPositions = capturedPositions;
            this.preservedSurfaceColumns = preservedSurfaceColumns;
            require(this.samples.size() <= MAX_CURRENT_CHUNK_CELLS,
                    "Natural-surface snapshot exceeds one horizontal chunk");
            // Invariant: a snapshot without samples has no captured mask, and one with samples has
            // a mask counting exactly as many cells. The empty snapshot built by the
            // three-argument writeChunk relies on the null case.
            require(this.samples.isEmpty() == (this.capturedPositions == null),
                    "Natural-surface snapshot mask differs from its sample closure");
            require(this.capturedPositions == null
                            || this.capturedPositions.count() == this.samples.size(),
                    "Natural-surface snapshot mask lost sample coverage");
        }

        public ChunkKey chunk() {
            return chunk;
        }

        public int size() {
            return samples.size();
        }

        /**
         * Throws when the position was not captured, so the processor never falls back to an
         * unobserved state.
         */
        public NaturalSurfaceSample requireSample(final BlockPos relativePosition) {
            final NaturalSurfaceSample sample = samples.get(
                    Objects.requireNonNull(relativePosition, "natural surface position").asLong());
            if (sample == null) {
                throw new IllegalArgumentException("Natural-surface snapshot does not bind " + relativePosition);
            }
            return sample;
        }

        /**
         * A snapshot without a mask covers nothing, not even an empty mask.
         */
        private boolean covers(final DtcV4NaturalSurfaceChunkMask mask) {
            return capturedPositions != null && capturedPositions.containsAll(mask);
        }

        /**
         * True only for columns whose adaptive sample chose PRESERVE_EXISTING; false whenever
         * nothing was preserved.
         */
        public boolean preservesSurfaceColumn(final int x, final int z) {
            return preservedSurfaceColumns != null && preservedSurfaceColumns.containsColumn(x, z);
        }

        /** Captures every requested position exactly once. */
        public static NaturalSurfaceSnapshot capture(
                final ChunkKey chunk,
                final Set<BlockPos> relativePositions,
                final NaturalSurfaceResolver resolver
        ) {
            // With no adaptive positions, nothing is recorded as preserved, though
            // PRESERVE_EXISTING samples still make the processor keep the existing block.
            return capture(chunk, relativePositions, Set.of(), resolver);
        }


        /** {@code adaptivePositions} must be a subset of {@code relativePositions}. */
        public static NaturalSurfaceSnapshot capture(
                final ChunkKey chunk,
                final Set<BlockPos> relativePositions,
                final Set<BlockPos> adaptivePositions,
                final NaturalSurfaceResolver resolver
        ) {
            // Each position is packed with asLong, and a null element fails here, before any
            // resolver call.
            Objects.requireNonNull(relativePositions, "required natural surface positions");
            Objects.requireNonNull(adaptivePositions, "adaptive surface positions");
            final LinkedHashSet<Long> requested = new LinkedHashSet<>();
            for (final BlockPos relativePosition : relativePositions) {
                requested.add(Objects.requireNonNull(relativePosition,
                        "required natural surface position").asLong());
            }
            final LinkedHashSet<Long> adaptive = new LinkedHashSet<>();
            for (final BlockPos relativePosition : adaptivePositions) {
                adaptive.add(Objects.requireNonNull(relativePosition,
                        "adaptive surface position").asLong());
            }
            return capturePacked(chunk, requested, adaptive, resolver);
        }

        /**
         * Validates the request, then calls the resolver once per position in ascending packed
         * order. The request must fit in one chunk, stay inside the given chunk, lie on a single Y
         * plane and use each X/Z column once; a violation throws before the resolver runs. The
         * captured mask covers every requested position, and the preserved mask covers only
         * adaptive positions whose sample says PRESERVE_EXISTING; each mask is null when its set
         * is empty.
         */
        private static NaturalSurfaceSnapshot capturePacked(
                final ChunkKey chunk,
                final Set<Long> relativePositions,
                final Set<Long> adaptivePositions,
                final NaturalSurfaceResolver resolver
        ) {
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            // Set.copyOf also collapses duplicate longs and rejects null elements.
            final Set<Long> expected = Set.copyOf(Objects.requireNonNull(
                    relativePositions, "required natural surface positions"));
            final Set<Long> adaptive = Set.copyOf(Objects.requireNonNull(
                    adaptivePositions, "adaptive surface positions"));
            final NaturalSurfaceResolver checkedResolver = Objects.requireNonNull(
                    resolver, "natural surface resolver");
            require(expected.size() <= MAX_CURRENT_CHUNK_CELLS,
                    "Natural-surface request exceeds one horizontal chunk");
            require(expected.containsAll(adaptive),
                    "Adaptive surface positions escaped the natural-surface query union");
            // Sorting fixes the resolver call order regardless of how the input set iterates.
            final List<Long> packedPositions = expected.stream().sorted().toList();
            Integer observedPlaneY = null;
            final LinkedHashSet<Long> columns = new LinkedHashSet<>();
            for (final long packed : packedPositions) {
                final BlockPos position = BlockPos.of(packed);
                require(Math.floorDiv(position.getX(), 16) == checkedChunk.x()
                                && Math.floorDiv(position.getZ(), 16) == checkedChunk.z(),
                        "Natural-surface request escaped its current chunk");
                if (observedPlaneY == null) {
                    observedPlaneY = position.getY();
                } else {
                    require(position.getY() == observedPlaneY,
                            "Natural-surface request spans multiple Y planes");
                }
                // Column key: x in the high 32 bits and z's low 32 bits below it. Example: x 3 and
                // z -1 give 0x00000003FFFFFFFF.
                final long column = ((long) position.getX() << 32)
                        ^ ((long) position.getZ() & 0xFFFF_FFFFL);
                require(columns.add(column),
                        "Natural-surface request duplicates one X/Z column at another Y");
            }
            final HashMap<Long, NaturalSurfaceSample> samples = new HashMap<>();
            final LinkedHashSet<Long> preserved = new LinkedHashSet<>();
            for (final long packed : packedPositions) {
                final NaturalSurfaceSample sample = Objects.requireNonNull(
                        checkedResolver.resolve(BlockPos.of(packed).immutable()),
                        "natural surface resolver result");
                require(samples.put(packed, sample) == null,
                        "Natural-surface resolver produced a duplicate position");
                // A position counts as preserved only when it is adaptive and its sample chose
                // PRESERVE_EXISTING.
                if (adaptive.contains(packed)
                        && sample.decision() == NaturalSurfaceDecision.PRESERVE_EXISTING) {
                    preserved.add(packed);
                }
            }
            // Equality with the requested set confirms that every requested position received
            // exactly one sample.
            require(samples.keySet().equals(expected),
                    "Natural-surface snapshot is incomplete");
            // observedPlaneY is always set when a mask is built, because a non-empty set went
            // through the loop that records it.
            final DtcV4NaturalSurfaceChunkMask preservedMask = preserved.isEmpty()
                    ? null
                    : DtcV4NaturalSurfaceChunkMask.from(checkedChunk,
                            Objects.requireNonNull(observedPlaneY), preserved);
            final DtcV4NaturalSurfaceChunkMask capturedMask = expected.isEmpty()
                    ? null
                    : DtcV4NaturalSurfaceChunkMask.from(checkedChunk,
                            Objects.requireNonNull(observedPlaneY), expected);
            return new NaturalSurfaceSnapshot(checkedChunk, samples, capturedMask, preservedMask);
        }
    }

    /**
     * Swaps template grass cells on the adaptable ground mask for the observed natural surface.
     * The constructor requires the snapshot to cover the whole mask, so requireSample cannot miss
     * during placement.
     */
    private static final class NaturalSurfaceProcessor extends StructureProcessor {
        private final DtcV4NaturalSurfaceChunkMask adaptablePositions;
        private final NaturalSurfaceSnapshot naturalSurface;

        private NaturalSurfaceProcessor(
                final DtcV4NaturalSurfaceChunkMask adaptablePositions,
                final NaturalSurfaceSnapshot naturalSurface
        ) {
            this.adaptablePositions = Objects.requireNonNull(
                    adaptablePositions, "adaptable current-chunk positions");
            this.naturalSurface = Objects.requireNonNull(naturalSurface, "pre-write natural-surface snapshot");
            require(this.naturalSurface.covers(adaptablePositions),
                    "Template processor mask is not covered by the natural-surface snapshot");
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                final LevelReader world,
                final BlockPos jigsawPivot,
                final BlockPos position,
                final StructureTemplate.StructureBlockInfo original,
                final StructureTemplate.StructureBlockInfo processed,
                final StructurePlaceSettings settings,
                final StructureTemplate template
        ) {
            Objects.requireNonNull(processed, "processed structure block");
            // The mask is tested against the processed, world-placed position; every other block
            // passes through unchanged.
            if (!adaptablePositions.contains(processed.pos())) {
                return processed;
            }
            // The cold mask was built from grass blocks without NBT; if the template block here is
            // anything else, mask and template no longer agree and placement stops.
            require(original.state().is(Blocks.GRASS_BLOCK)
                            && original.nbt() == null
                            && processed.nbt() == null,
                    "Cold template-ground mask no longer matches native template input");
            // Only the rotation is compensated below; mirrored placement is refused because
            // placement would also mirror the sampled state.
            require(settings.getMirror() == Mirror.NONE,
                    "Natural template-ground adaptation does not permit mirroring");
            final NaturalSurfaceSample sample = naturalSurface
                    .requireSample(processed.pos());
            // Returning null drops this block from placement, leaving the existing world block in
            // place.
            if (sample.decision() == NaturalSurfaceDecision.PRESERVE_EXISTING) {
                return null;
            }
            // The adapted state carries no NBT, in line with the block-entity-free rule for
            // ADAPT_EXACT samples.
            final BlockState adapted = sample.state()
                    .rotate(inverseRotation(settings.getRotation()));
            return new StructureTemplate.StructureBlockInfo(processed.pos(), adapted, null);
        }

        @Override
        protected StructureProcessorType<?> getType() {
            // Reports the built-in NOP type rather than a type of its own.
            return StructureProcessorType.NOP;
        }
    }

    /**
     * Drops every template block whose world column is a paved column of the reserved road
     * corridor, at any height.
     */
    private static final class RoadCorridorYieldProcessor extends StructureProcessor {
        private final List<DtcV4RoadCorridorContract.Piece> reservedCorridor;

        private RoadCorridorYieldProcessor(
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor
        ) {
            this.reservedCorridor = List.copyOf(reservedCorridor);
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                final LevelReader world,
                final BlockPos jigsawPivot,
                final BlockPos position,
                final StructureTemplate.StructureBlockInfo original,
                final StructureTemplate.StructureBlockInfo processed,
                final StructurePlaceSettings settings,
                final StructureTemplate template
        ) {
            // An earlier processor in the chain may already have dropped the block.
            if (processed == null) {
                return null;
            }
            final BlockPos absolute = processed.pos();
            // pavedColumn gets the processed X and Z, so the check follows the block's placed
            // world column.
            return DtcV4RoadCorridorContract.pavedColumn(
                    reservedCorridor, absolute.getX(), absolute.getZ()) ? null : processed;
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return StructureProcessorType.NOP;
        }
    }

    /**
     * Counters from one chunk write: blocks changed by clearing and by foundation fill, parts
     * attempted in the chunk, and parts whose placement reported success.
     */
    public record WriteResult(
            long clearanceWrites,
            long foundationWrites,
            int attemptedParts,
            int placedParts
    ) {
        /**
         * Returned for chunks outside the building's affected chunks.
         */
        private static final WriteResult EMPTY = new WriteResult(0L, 0L, 0, 0);

        /**
         * Counters must be non-negative, and placements cannot exceed attempts.
         */
        public WriteResult {
            require(clearanceWrites >= 0L && foundationWrites >= 0L
                            && attemptedParts >= 0 && placedParts >= 0
                            && placedParts <= attemptedParts,
                    "Invalid catalog-template write counters");
        }

        /**
         * A part that was attempted but not placed counts as nothing written.
         */
        public boolean wroteAnything() {
            return clearanceWrites > 0L || foundationWrites > 0L || placedParts > 0;
        }
    }

    /** A decoded, data-fixed catalog part with its cellar access clearances. */
    private record DecodedTemplate(
            StructureTemplate template,
            List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances,
            Optional<DtcV4TemplateGroundMask.InspectedPart> inspectedPart,
            CompoundTag fixed
    ) {
        /**
         * Template and tag are null-checked and the clearance list is copied; inspectedPart may be
         * empty but not null.
         */
        private DecodedTemplate {
            Objects.requireNonNull(template, "loaded structure template");
            Objects.requireNonNull(fixed, "data-fixed template tag");
            cellarAccessClearances = List.copyOf(Objects.requireNonNull(
                    cellarAccessClearances, "cellar access clearances"));
            inspectedPart = Objects.requireNonNull(
                    inspectedPart, "inspected template-ground part");
        }
    }

    /** One part of a loaded building: its slice, template, clearances, ground mask and decor fixes. */
    private record LoadedPart(
            DtcV4CatalogTemplatePlan.PartSlice part,
            StructureTemplate template,
            List<DtcV4CatalogTemplatePlan.WorldBox> cellarAccessClearances,
            Map<ChunkKey, DtcV4NaturalSurfaceChunkMask> adaptableGroundByChunk,
            Map<Long, BlockState> decorFixes
    ) {
    }

    /**
     * Holds everything one building needs for its chunk writes, and is reused across them.
     * Per-part templates are shared, so placement synchronizes on each part's template. The only
     * field changed after construction is saplingResults, a concurrent map filled per chunk. The
     * constructor merges every part's adaptable ground into one mask per chunk and checks that the
     * cell counts match the plan.
     */
    public static final class LoadedBuilding {
        private final DtcV4CatalogTemplatePlan.BuildingSlice plan;
        private final List<LoadedPart> loadedParts;
        private final Map<ChunkKey, DtcV4NaturalSurfaceChunkMask> adaptableGroundByChunk;
        private final Map<ChunkKey, List<DtcV4TemplateWeathering.Addition>> weatheringByChunk;

        private final Map<ChunkKey, List<DtcV4TraderSafezone.Write>> safezoneByChunk;
        private final Map<ChunkKey, List<DtcV4DynamicTrees.Site>> treesByChunk;
        private final Map<ChunkKey, List<DtcV4TemplateSaplingFallback.Site>> saplingsByChunk;
        /** Sapling conversion results, filled per chunk by writeChunk. */
        private final Map<ChunkKey, List<DtcV4TemplateSaplingFallback.Result>> saplingResults =
                new ConcurrentHashMap<>();

        /**
         * Overload without sapling sites; it delegates with an empty sapling index.
         */
        private LoadedBuilding(
                final DtcV4CatalogTemplatePlan.BuildingSlice plan,
                final List<LoadedPart> loadedParts,
                final Map<ChunkKey, List<DtcV4TemplateWeathering.Addition>> weatheringByChunk,
                final Map<ChunkKey, List<DtcV4TraderSafezone.Write>> safezoneByChunk,
                final Map<ChunkKey, List<DtcV4DynamicTrees.Site>> treesByChunk
        ) {
            this(plan, loadedParts, weatheringByChunk, safezoneByChunk, treesByChunk, Map.of());
        }

        private LoadedBuilding(
                final DtcV4CatalogTemplatePlan.BuildingSlice plan,
                final List<LoadedPart> loadedParts,
                final Map<ChunkKey, List<DtcV4TemplateWeathering.Addition>> weatheringByChunk,
                final Map<ChunkKey, List<DtcV4TraderSafezone.Write>> safezoneByChunk,
                final Map<ChunkKey, List<DtcV4DynamicTrees.Site>> treesByChunk,
                final Map<ChunkKey, List<DtcV4TemplateSaplingFallback.Site>> saplingsByChunk
        ) {
            // The sapling index is copied, while the other chunk maps are stored as given;
            // loadInternal passes read-only ones.
            this.saplingsByChunk = Map.copyOf(Objects.requireNonNull(
                    saplingsByChunk, "garden sapling index"));
            this.treesByChunk = Objects.requireNonNull(treesByChunk, "garden tree index");
            this.plan = Objects.requireNonNull(plan, "catalog template plan");
            this.loadedParts = List.copyOf(loadedParts);
            this.weatheringByChunk =
                    Objects.requireNonNull(weatheringByChunk, "weathering index");
            this.safezoneByChunk =
                    Objects.requireNonNull(safezoneByChunk, "safezone index");
            // One loaded part per planned part, so the index-based pairing made during loading
            // stays complete.
            require(this.loadedParts.size() == plan.parts().size(),
                    "Loaded template closure differs from its plan");
            // totalAdaptableCells sums per-part counts before any union, while aggregate unions
            // the masks per chunk. The checks below therefore require parts not to share adaptable
            // cells. Example: part masks of 10 and 5 cells in one chunk that share 2 give a union
            // of 13 against a total of 15, and construction throws.
            final TreeMap<ChunkKey, DtcV4NaturalSurfaceChunkMask> aggregate = new TreeMap<>();
            int totalAdaptableCells = 0;
            for (final LoadedPart loadedPart : this.loadedParts) {
                for (final Map.Entry<ChunkKey, DtcV4NaturalSurfaceChunkMask> entry
                        : loadedPart.adaptableGroundByChunk().entrySet()) {
                    final ChunkKey chunk = entry.getKey();
                    final DtcV4NaturalSurfaceChunkMask partMask = entry.getValue();
                    totalAdaptableCells = Math.addExact(totalAdaptableCells, partMask.count());
                    final DtcV4NaturalSurfaceChunkMask previous = aggregate.get(chunk);
                    aggregate.put(chunk, previous == null ? partMask : previous.union(partMask));

                }
            }
            this.adaptableGroundByChunk = Collections.unmodifiableMap(
                    new TreeMap<>(aggregate));
            // Every chunk with adaptable ground must be one the building writes; otherwise
            // writeChunk would return early there and its ground would never be adapted.
            require(plan.affectedChunks().containsAll(adaptableGroundByChunk.keySet()),
                    "Adaptable template-ground mask escaped the building chunk closure");
            // The summed part counts must match the plan's declared natural cell count.
            require(totalAdaptableCells == plan.naturalGroundMask().naturalCellCount(),
                    "Adaptable template-ground mask lost building coverage");
            final int summedPerChunkCells = adaptableGroundByChunk.values().stream()
                    .mapToInt(DtcV4NaturalSurfaceChunkMask::count)
                    .reduce(0, Math::addExact);
            require(summedPerChunkCells == totalAdaptableCells,
                    "Adaptable template-ground chunk union lost coverage");
        }

        public DtcV4CatalogTemplatePlan.BuildingSlice plan() {
            return plan;
        }

        /**
         * The natural-surface positions of this chunk that must be captured before the chunk is
         * written; the same mask drives the natural-surface processor.
         */
        public Set<BlockPos> requiredNaturalSurfacePositions(final ChunkKey chunk) {
            // Unpacks the chunk's adaptable ground mask into block positions. A chunk without a
            // mask gives an empty set, and the count check catches positions that collapse on
            // unpacking.
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            final LinkedHashSet<BlockPos> positions = new LinkedHashSet<>();
            final DtcV4NaturalSurfaceChunkMask mask =
                    adaptableGroundByChunk.get(checkedChunk);
            if (mask != null) {
                mask.forEachPacked(packed -> positions.add(BlockPos.of(packed)));
                require(positions.size() == mask.count(),
                        "Natural-surface capture positions lost mask coverage");
            }
            return Collections.unmodifiableSet(positions);
        }

        /**
         * Captures exactly the positions writeChunk will require for this chunk, with no position
         * marked adaptive, so the snapshot's preserved-column mask stays null.
         */
        public NaturalSurfaceSnapshot captureNaturalSurface(
                final ChunkKey chunk,
                final NaturalSurfaceResolver resolver
        ) {
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            return NaturalSurfaceSnapshot.capture(
                    checkedChunk,
                    requiredNaturalSurfacePositions(checkedChunk),
                    resolver);
        }

        /**
         * Snapshot-free write for buildings with no adaptable ground anywhere; it passes an empty
         * snapshot and no road corridor.
         */
        public WriteResult writeChunk(
                final ServerLevelAccessor serverLevel,
                final ChunkKey chunk,
                final BlockState foundationState
        ) {
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            require(adaptableGroundByChunk.isEmpty(),
                    "Adaptive template ground requires a pre-write natural-surface snapshot");
            return writeChunkInternal(
                    serverLevel,
                    checkedChunk,
                    foundationState,
                    new NaturalSurfaceSnapshot(checkedChunk, Map.of(), null, null),
                    List.of()
            );
        }

        /**
         * Write with a natural-surface snapshot, which must belong to this chunk and cover the
         * chunk's adaptable mask when there is one. No road corridor is reserved.
         */
        public WriteResult writeChunk(
                final ServerLevelAccessor serverLevel,
                final ChunkKey chunk,
                final BlockState foundationState,
                final NaturalSurfaceSnapshot naturalSurface
        ) {
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            final NaturalSurfaceSnapshot checkedSnapshot = Objects.requireNonNull(
                    naturalSurface, "pre-write natural-surface snapshot");
            require(checkedSnapshot.chunk().equals(checkedChunk),
                    "Natural-surface snapshot belongs to another chunk");
            final DtcV4NaturalSurfaceChunkMask required =
                    adaptableGroundByChunk.get(checkedChunk);
            require(required == null || checkedSnapshot.covers(required),
                    "Natural-surface snapshot omits required template-ground cells");
            return writeChunkInternal(
                    serverLevel,
                    checkedChunk,
                    foundationState,
                    checkedSnapshot,
                    List.of()
            );
        }

        /**
         * Same checks as the four-argument write, plus a road corridor whose paved columns are
         * skipped by clearing, template placement and sapling conversion.
         */
        public WriteResult writeChunk(
                final ServerLevelAccessor serverLevel,
                final ChunkKey chunk,
                final BlockState foundationState,
                final NaturalSurfaceSnapshot naturalSurface,
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor
        ) {
            final ChunkKey checkedChunk = Objects.requireNonNull(chunk, "current chunk");
            final NaturalSurfaceSnapshot checkedSnapshot = Objects.requireNonNull(
                    naturalSurface, "pre-write natural-surface snapshot");
            require(checkedSnapshot.chunk().equals(checkedChunk),
                    "Natural-surface snapshot belongs to another chunk");
            final DtcV4NaturalSurfaceChunkMask required =
                    adaptableGroundByChunk.get(checkedChunk);
            require(required == null || checkedSnapshot.covers(required),
                    "Natural-surface snapshot omits required template-ground cells");
            return writeChunkInternal(
                    serverLevel,
                    checkedChunk,
                    foundationState,
                    checkedSnapshot,
                    Objects.requireNonNull(reservedCorridor, "road corridor pieces")
            );
        }

        /**
         * The value writeChunk callers receive is whatever nachSchreiben returns, not necessarily
         * the raw template counters.
         */
        private WriteResult writeChunkInternal(
                final ServerLevelAccessor serverLevel,
                final ChunkKey chunk,
                final BlockState foundationState,
                final NaturalSurfaceSnapshot naturalSurface,
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor
        ) {
            // Every chunk write result is handed on to B7MoebelOrdnung.
            return B7MoebelOrdnung.nachSchreiben(this, serverLevel, chunk,
                    writeChunkTemplates(serverLevel, chunk, foundationState, naturalSurface, reservedCorridor));
        }

        /**
         * Writes one chunk in a fixed order: basement and above-ground clearance, foundation fill,
         * cellar access clearance, part placement, then weathering, safezone, garden trees and
         * saplings. Clearing before placement keeps it from erasing template blocks. Filling
         * foundation before clearing cellar access keeps access cells open even where a support
         * box overlaps them.
         */
        private WriteResult writeChunkTemplates(
                final ServerLevelAccessor serverLevel,
                final ChunkKey chunk,
                final BlockState foundationState,
                final NaturalSurfaceSnapshot naturalSurface,
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor
        ) {
            Objects.requireNonNull(serverLevel, "server-level accessor");
            final BlockState foundation = Objects.requireNonNull(foundationState, "foundation state");
            final NaturalSurfaceSnapshot checkedNaturalSurface =
                    Objects.requireNonNull(naturalSurface, "natural-surface snapshot");
            // Checked before the chunk test, so an unsuitable foundation state throws even for a
            // chunk the building does not touch.
            require(!foundation.isAir()
                            && foundation.getFluidState().isEmpty(),
                         "Foundation state must be a dry non-air block");
            if (!plan.affectedChunks().contains(chunk)) {
                return WriteResult.EMPTY;
            }

            // Chunk column bounds from the level's minimum build height up to two below its
            // maximum; with build heights -64 and 320 the box spans Y -64 to 318.
            final DtcV4CatalogTemplatePlan.WorldBox chunkBounds = chunk.bounds(
                    serverLevel.getMinBuildHeight(),
                    serverLevel.getMaxBuildHeight() - 1 - 1
            );
            long clearanceWrites = 0L;
            // Each clearance box is cut to the chunk; with a road corridor, paved columns are left
            // untouched.
            if (plan.preparation().basementClearance().isPresent()) {
                clearanceWrites = Math.addExact(clearanceWrites, clear(
                        serverLevel,
                        plan.preparation().basementClearance().orElseThrow(),
                        chunkBounds,
                        reservedCorridor
                ));
            }
            if (plan.preparation().aboveGroundClearance().isPresent()) {
                clearanceWrites = Math.addExact(clearanceWrites, clear(
                        serverLevel,
                        plan.preparation().aboveGroundClearance().orElseThrow(),
                        chunkBounds,
                        reservedCorridor
                ));
            }
            long foundationWrites = 0L;
            // Foundation support is filled without any road corridor check.
            for (final DtcV4CatalogTemplatePlan.WorldBox support : plan.preparation().foundationSupport()) {
                foundationWrites = Math.addExact(foundationWrites, fill(
                        serverLevel, support, chunkBounds, foundation));
            }
            // Cellar access cells of every part are cleared, not only of parts placed in this
            // chunk, since clear cuts each box to the chunk anyway.
            for (final LoadedPart loadedPart : loadedParts) {
                // Cellar access cells are cleared after the general preparation.
                for (final DtcV4CatalogTemplatePlan.WorldBox access
                        : loadedPart.cellarAccessClearances()) {
                    clearanceWrites = Math.addExact(clearanceWrites,
                            clear(serverLevel, access, chunkBounds, reservedCorridor));
                }
            }

            int attempted = 0;
            int placed = 0;
            for (final LoadedPart loadedPart : loadedParts) {
                final DtcV4CatalogTemplatePlan.PartSlice part = loadedPart.part();
                // Parts that partsFor does not list for this chunk are neither attempted nor
                // placed.
                if (!plan.partsFor(chunk).contains(part)) {
                    continue;
                }
                attempted = Math.incrementExact(attempted);
                // The placement box is the same chunk column as chunkBounds, so a part writes only
                // inside the current chunk.
                final BoundingBox templateBounds = new BoundingBox(
                        chunk.minBlockX(),
                        serverLevel.getMinBuildHeight(),
                        chunk.minBlockZ(),
                        chunk.maxBlockX(),
                        serverLevel.getMaxBuildHeight() - 1 - 1,
                        chunk.maxBlockZ()
                );
                // seedFor gives one seed per part and chunk; both the settings' random and the
                // separate placement random start from it.
                final long placementSeed = plan.seedFor(part, chunk);
                final StructurePlaceSettings settings = new StructurePlaceSettings()
                        .setRotation(nativeRotation(plan.frame().rotation()))
                        .setRotationPivot(BlockPos.ZERO)
                        .setIgnoreEntities(true)
                        .setBoundingBox(templateBounds)
                        .setLiquidSettings(LiquidSettings.IGNORE_WATERLOGGING)
                        .setKnownShape(true)
                        .setRandom(RandomSource.create(placementSeed));
                // Processors run in the order added: decor fixes, then natural surface, then road
                // corridor. A corridor column therefore drops even a block that a fix or the
                // ground adaptation produced.
                if (!loadedPart.decorFixes().isEmpty()) {
                    settings.addProcessor(new DecorFixProcessor(loadedPart.decorFixes()));
                }
                final DtcV4NaturalSurfaceChunkMask adaptableGround = loadedPart
                        .adaptableGroundByChunk().get(chunk);
                if (adaptableGround != null) {
                    settings.addProcessor(new NaturalSurfaceProcessor(
                            adaptableGround, checkedNaturalSurface));
                }
                if (!reservedCorridor.isEmpty()) {
                    settings.addProcessor(new RoadCorridorYieldProcessor(reservedCorridor));
                }
                // The origin serves as both placement position and pivot, and
                // setRotationPivot(ZERO) rotates around it.
                final BlockPos origin = new BlockPos(
                        part.templatePlacementOrigin().x(),
                        part.templatePlacementOrigin().y(),
                        part.templatePlacementOrigin().z()
                );
                final boolean partPlaced;
                // Templates are shared between the chunk writes of one building; locking the
                // template serializes its placements.
                synchronized (loadedPart.template()) {
                    final StructureTemplate template = loadedPart.template();
                    final RandomSource placementRandom = RandomSource.create(placementSeed);
                    // The salvage write scope receives the same arguments plus a callback doing
                    // the native placement; its boolean decides whether the part counts as placed.
                    partPlaced = DtcV4TemplateSalvageWriteScope.place(
                            template,
                            serverLevel,
                            chunk,
                            origin,
                            origin,
                            settings,
                            placementRandom,
                            WRITE_FLAGS,
                            () -> template.placeInWorld(
                                    serverLevel,
                                    origin,
                                    origin,
                                    settings,
                                    placementRandom,
                                    WRITE_FLAGS
                            )
                    );
                }
                if (partPlaced) {
                    placed = Math.incrementExact(placed);
                }
            }
            // These steps run after all parts so they see the placed blocks: weathering checks the
            // current state and survival, and tree growth checks the block above the soil.
            applyWeathering(serverLevel, chunkBounds);
            applySafezone(serverLevel, chunkBounds);
            growGardenTrees(serverLevel, chunk);
            convertGardenSaplings(serverLevel, chunk, chunkBounds, reservedCorridor);
            return new WriteResult(clearanceWrites, foundationWrites, attempted, placed);
        }

        /** Number of garden trees booked for growth. */
        public int gardenTreeCount() {
            // Sums sites over all chunks, whether written yet or not.
            return treesByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Grows the garden trees booked for this chunk on the level. */
        private int growGardenTrees(final ServerLevelAccessor serverLevel,
                final ChunkKey chunk) {
            // Grows the chunk's booked trees only on a WorldGenLevel; other accessors grow
            // nothing. Returns how many DtcV4DynamicTrees.grow calls reported success.
            final List<DtcV4DynamicTrees.Site> sites = treesByChunk.get(chunk);
            if (sites == null || !(serverLevel instanceof WorldGenLevel level)) {
                return 0;
            }
            int grown = 0;
            for (final DtcV4DynamicTrees.Site site : sites) {
                // A replaceable block above the soil is cleared; any other block skips the tree.
                final BlockPos trunk = site.soil().above();
                final BlockState above = serverLevel.getBlockState(trunk);
                if (!above.isAir()) {
                    if (!above.canBeReplaced()) {
                        continue;
                    }
                    // Cleared with the shared flags before growing, so the trunk cell is air when
                    // grow runs.
                    serverLevel.setBlock(trunk, Blocks.AIR.defaultBlockState(), WRITE_FLAGS);
                }
                if (DtcV4DynamicTrees.grow(level, site)) {
                    grown++;
                }
            }
            return grown;
        }

        /** Number of booked garden sapling sites. */
        public int gardenSaplingSiteCount() {
            return saplingsByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Sapling fallback results of the chunks written so far. */
        Map<ChunkKey, List<DtcV4TemplateSaplingFallback.Result>> gardenSaplingResults() {
            // Copied into a TreeMap, so callers get ChunkKey order and a view that later chunk
            // writes do not change.
            return Collections.unmodifiableMap(new TreeMap<>(saplingResults));
        }

        /** Converts this chunk's garden sapling sites and records the results. */
        private void convertGardenSaplings(final ServerLevelAccessor serverLevel,
                final ChunkKey chunk, final DtcV4CatalogTemplatePlan.WorldBox chunkBounds,
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor) {
            // Converts the chunk's booked sites on a WorldGenLevel only. Paved corridor columns
            // reach the converter as a predicate. Each result is reported to DtcV4DynamicTrees and
            // stored for the chunk, replacing earlier results for the same chunk.
            final List<DtcV4TemplateSaplingFallback.Site> sites =
                    saplingsByChunk.get(chunk);
            if (sites == null || !(serverLevel instanceof WorldGenLevel level)) {
                return;
            }
            final ArrayList<DtcV4TemplateSaplingFallback.Result> outcomes = new ArrayList<>();
            for (final DtcV4TemplateSaplingFallback.Site site : sites) {
                final DtcV4TemplateSaplingFallback.Result result =
                        DtcV4TemplateSaplingFallback.convert(level, site, chunk,
                        chunkBounds, plan.affectedChunks(),
                        pos -> DtcV4RoadCorridorContract.pavedColumn(reservedCorridor, pos.getX(), pos.getZ()),
                        DtcV4DynamicTrees::saplingState,
                        WRITE_FLAGS);
                outcomes.add(result);
                DtcV4DynamicTrees.reportSaplingResult(result);
            }
            saplingResults.put(chunk, List.copyOf(outcomes));
        }

        /** Number of booked safezone writes. */
        public int safezoneCount() {
            return safezoneByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Writes the safezone blocks and loot tables that fall inside the given bounds. */
        private long applySafezone(
                final ServerLevelAccessor serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox chunkBounds
        ) {
            // Writes nothing when no writes are booked or DtcV4TraderSafezone.worldEnabled() is
            // false. Chunk keys whose block range misses the bounds are skipped, then each write
            // is checked against the full box, Y included.
            if (safezoneByChunk.isEmpty()
                    || !DtcV4TraderSafezone.worldEnabled()) {
                return 0L;
            }
            long placed = 0L;
            for (final Map.Entry<ChunkKey, List<DtcV4TraderSafezone.Write>> entry
                    : safezoneByChunk.entrySet()) {
                final ChunkKey chunk = entry.getKey();
                if (chunk.maxBlockX() < chunkBounds.minX()
                        || chunk.minBlockX() > chunkBounds.maxX()
                        || chunk.maxBlockZ() < chunkBounds.minZ()
                        || chunk.minBlockZ() > chunkBounds.maxZ()) {
                    continue;
                }
                for (final DtcV4TraderSafezone.Write write : entry.getValue()) {
                    final BlockPos position = write.position();
                    if (position.getX() < chunkBounds.minX()
                            || position.getX() > chunkBounds.maxX()
                            || position.getY() < chunkBounds.minY()
                            || position.getY() > chunkBounds.maxY()
                            || position.getZ() < chunkBounds.minZ()
                            || position.getZ() > chunkBounds.maxZ()) {
                        continue;
                    }
                    if (serverLevel.setBlock(position, write.state(), WRITE_FLAGS)) {
                        placed = Math.incrementExact(placed);
                    }
                    // The loot table is attached whether or not setBlock reported a change. Its
                    // random is seeded with placementSeed XOR the packed position, so each
                    // container gets its own repeatable seed.
                    if (write.lootTable() != null) {
                        RandomizableContainer.setBlockEntityLootTable(serverLevel,
                                RandomSource.create(plan.placementSeed() ^ position.asLong()),
                                position, write.lootTable());
                    }
                }
            }
            return placed;
        }

        /** Number of booked weathering additions. */
        public int weatheringCount() {
            return weatheringByChunk.values().stream().mapToInt(List::size).sum();
        }

        /** Places the weathering additions that fall inside the given bounds. */
        private long applyWeathering(
                final ServerLevelAccessor serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox chunkBounds
        ) {
            // Same two-stage filter as the safezone: chunk keys first, then each position against
            // the whole box, Y included. Returns how many setBlock calls reported a change.
            long placed = 0L;
            for (final Map.Entry<ChunkKey, List<DtcV4TemplateWeathering.Addition>> entry
                    : weatheringByChunk.entrySet()) {
                final ChunkKey chunk = entry.getKey();
                if (chunk.maxBlockX() < chunkBounds.minX()
                        || chunk.minBlockX() > chunkBounds.maxX()
                        || chunk.maxBlockZ() < chunkBounds.minZ()
                        || chunk.minBlockZ() > chunkBounds.maxZ()) {
                    continue;
                }
                for (final DtcV4TemplateWeathering.Addition addition : entry.getValue()) {
                    final BlockPos position = addition.position();
                    if (position.getX() < chunkBounds.minX()
                            || position.getX() > chunkBounds.maxX()
                            || position.getY() < chunkBounds.minY()
                            || position.getY() > chunkBounds.maxY()
                            || position.getZ() < chunkBounds.minZ()
                            || position.getZ() > chunkBounds.maxZ()) {
                        continue;
                    }
                    // The cell must still hold the expected state (air when none is given),
                    // and the new state must be able to survive there.
                    final BlockState current = serverLevel.getBlockState(position);
                    // A null state from the accessor also skips the addition.
                    if (current == null
                            || !(addition.replaces() != null
                                    ? current.equals(addition.replaces())
                                    : current.isAir())
                            || !addition.state().canSurvive(serverLevel, position)) {
                        continue;
                    }
                    if (serverLevel.setBlock(position, addition.state(), WRITE_FLAGS)) {
                        placed = Math.incrementExact(placed);
                    }
                }
            }
            return placed;
        }

        /**
         * Captures the retained natural surface states of the adaptable ground cells inside the box.
         */
        public Map<BlockPos, BlockState> captureNaturalGround(
                final ServerLevel serverLevel, final DtcV4CatalogTemplatePlan.WorldBox box) {
            // For each adaptable ground cell inside the box whose current block is not air,
            // DtcNaturalGroundMaterials uses the cell's biome to decide which surface to keep;
            // null answers are left out. Entries follow chunk order, then mask order.
            Objects.requireNonNull(serverLevel, "server level");
            final LinkedHashMap<BlockPos, BlockState> cells = new LinkedHashMap<>();
            for (final Map.Entry<ChunkKey, DtcV4NaturalSurfaceChunkMask> entry
                    : adaptableGroundByChunk.entrySet()) {
                entry.getValue().forEachPacked(packed -> {
                    final BlockPos position = BlockPos.of(packed);
                    if (position.getX() < box.minX() || position.getX() > box.maxX()
                            || position.getY() < box.minY() || position.getY() > box.maxY()
                            || position.getZ() < box.minZ() || position.getZ() > box.maxZ()) {
                        return;
                    }
                    final BlockState existing = serverLevel.getBlockState(position);
                    if (!existing.isAir()) {
                        final BlockState retained =
                                DtcNaturalGroundMaterials.retainExistingSurfaceOrNull(
                                        serverLevel.getBiome(position), existing);
                        if (retained != null) {
                            cells.put(position.immutable(), retained);
                        }
                    }
                });
            }
            return Collections.unmodifiableMap(cells);
        }

        /**
         * Restores the captured natural surface, then reapplies weathering and the safezone
         * inside the box. The building template itself is not rewritten.
         */
        public long decorateAfterReset(
                final ServerLevel serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox box,
                final Map<BlockPos, BlockState> naturalSurface
        ) {
            // Writes each captured state only where it differs, then reapplies weathering and
            // safezone with the box as bounds; the return value is the sum of all three counts.
            Objects.requireNonNull(serverLevel, "server level");
            long changed = 0L;
            for (final Map.Entry<BlockPos, BlockState> cell : naturalSurface.entrySet()) {
                if (setBlockIfChanged(serverLevel, cell.getKey(), cell.getValue())) {
                    changed = Math.incrementExact(changed);
                }
            }
            changed = Math.addExact(changed, applyWeathering(serverLevel, box));
            return Math.addExact(changed, applySafezone(serverLevel, box));
        }

        /**
         * Sets the part of a box inside the chunk to air and returns how many blocks changed.
         * Without a corridor the whole overlap is written. With one, each X/Z column is tested and
         * paved columns are skipped at every height.
         */
        private static long clear(
                final ServerLevelAccessor serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox box,
                final DtcV4CatalogTemplatePlan.WorldBox chunkBounds,
                final List<DtcV4RoadCorridorContract.Piece> reservedCorridor
        ) {
            final Optional<DtcV4CatalogTemplatePlan.WorldBox> overlap = box.intersection(chunkBounds);
            if (overlap.isEmpty()) {
                return 0L;
            }
            if (reservedCorridor.isEmpty()) {
                return writeBox(serverLevel, overlap.orElseThrow(), Blocks.AIR.defaultBlockState());
            }
            final DtcV4CatalogTemplatePlan.WorldBox requested = overlap.orElseThrow();
            long changed = 0L;
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = requested.minX(); x <= requested.maxX(); x++) {
                for (int z = requested.minZ(); z <= requested.maxZ(); z++) {
                    if (DtcV4RoadCorridorContract.pavedColumn(reservedCorridor, x, z)) {
                        continue;
                    }
                    for (int y = requested.minY(); y <= requested.maxY(); y++) {
                        if (setBlockIfChanged(serverLevel, cursor.set(x, y, z),
                                Blocks.AIR.defaultBlockState())) {
                            changed = Math.incrementExact(changed);
                        }
                    }
                }
            }
            return changed;
        }

        /**
         * Fills the box's overlap with the chunk using the given state; no corridor check applies
         * here.
         */
        private static long fill(
                final ServerLevelAccessor serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox box,
                final DtcV4CatalogTemplatePlan.WorldBox chunkBounds,
                final BlockState state
        ) {
            final Optional<DtcV4CatalogTemplatePlan.WorldBox> overlap = box.intersection(chunkBounds);
            return overlap.isEmpty() ? 0L : writeBox(serverLevel, overlap.orElseThrow(), state);
        }

        /**
         * Visits x, then z, then y, and counts only cells that setBlockIfChanged actually changed;
         * the mutable cursor avoids creating a position object per cell.
         */
        private static long writeBox(
                final ServerLevelAccessor serverLevel,
                final DtcV4CatalogTemplatePlan.WorldBox box,
                final BlockState state
        ) {
            long changed = 0L;
            final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
            for (int x = box.minX(); x <= box.maxX(); x++) {
                for (int z = box.minZ(); z <= box.maxZ(); z++) {
                    for (int y = box.minY(); y <= box.maxY(); y++) {
                        if (setBlockIfChanged(serverLevel, cursor.set(x, y, z), state)) {
                            changed = Math.incrementExact(changed);
                        }
                    }
                }
            }
            return changed;
        }
    }

    /**
     * Descent step of a stair plus its block name; record equality covers the name, which is how
     * the stair-run checks require a single stair block type.
     */
    private record StairDescent(String blockName, int x, int z) {
        private StairDescent {
            Objects.requireNonNull(blockName, "stair block name");
        }
    }

    private record HorizontalOffset(int x, int z) {
    }

    /**
     * An authored block: its palette index and template-relative coordinates.
     */
    private record TemplateBlock(int state, int x, int y, int z) {
        private TemplatePosition position() {
            return new TemplatePosition(x, y, z);
        }
    }

    /**
     * Template-relative position used as the key for occupancy and block lookup.
     */
    private record TemplatePosition(int x, int y, int z) {
    }

    /** The declared ground plane and the mission-protected cells for template-ground adaptation. */
    public record TemplateGroundContract(
            int declaredGroundY,
            Set<DtcV4CatalogTemplatePlan.WorldPoint> protectedMissionCells
    ) {
        public TemplateGroundContract {
            // Copied into an insertion-ordered set and wrapped read-only; a null cell is refused.
            protectedMissionCells = Collections.unmodifiableSet(new LinkedHashSet<>(Objects.requireNonNull(
                    protectedMissionCells, "protected mission cells")));
            require(!protectedMissionCells.contains(null),
                    "Protected mission mask contains a null cell");
        }
    }

    /** Replaces or removes the template blocks listed in the decor fixes. */
    private static final class DecorFixProcessor extends StructureProcessor {
        private final Map<Long, BlockState> fixes;

        /**
         * The map is kept as given.
         */
        private DecorFixProcessor(final Map<Long, BlockState> fixes) {
            this.fixes = fixes;
        }

        /**
         * Looks a fix up by the original block's packed position. An air fix drops the block, and
         * any other fix replaces its state while keeping the processed position and NBT. Null
         * inputs pass through unchanged.
         */
        private StructureTemplate.StructureBlockInfo applyFixes(
                final StructureTemplate.StructureBlockInfo original,
                final StructureTemplate.StructureBlockInfo processed
        ) {
            if (processed == null || original == null) {
                return processed;
            }
            final BlockState fixed = fixes.get(original.pos().asLong());
            if (fixed == null) {
                return processed;
            }
            return fixed.isAir()
                    ? null
                    : new StructureTemplate.StructureBlockInfo(processed.pos(), fixed, processed.nbt());
        }

        @Override
        public StructureTemplate.StructureBlockInfo process(
                final LevelReader world,
                final BlockPos jigsawPivot,
                final BlockPos position,
                final StructureTemplate.StructureBlockInfo original,
                final StructureTemplate.StructureBlockInfo processed,
                final StructurePlaceSettings settings,
                final StructureTemplate template
        ) {
            // The fixed block is passed to B7MoebelOrdnung.nachDeko with the original, settings
            // and template, and what that call returns is what placement uses.
            return B7MoebelOrdnung.nachDeko(this, original, settings, template,
                    applyFixes(original, processed));
        }

        @Override
        protected StructureProcessorType<?> getType() {
            return StructureProcessorType.NOP;
        }
    }

}
