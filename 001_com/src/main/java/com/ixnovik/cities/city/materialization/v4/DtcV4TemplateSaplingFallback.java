/*
 * Replaces template-authored trees that sit near a chunk edge with a single sapling during world
 * generation, in two phases. plan matches the trees reported by DtcV4TemplateTrees against the raw
 * template NBT. It keeps only groups that lie in one chunk, inside the slice's parts and clear of
 * protected ground, and stores each as a Site with its rotated block states, keyed by the stem's
 * chunk. convert later runs against the live WorldGenLevel: it rechecks every cell, writes the
 * resolved sapling at the trunk first, then clears the other cells top-down, reading each write
 * back. Runtime failures come back as a Result status, and nothing already written is rolled back.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;

import de.calsator.world.port211.Port211;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

/** Bounded WorldGen-only replacement of recognized template tree groups near chunk edges with a single sapling. */
final class DtcV4TemplateSaplingFallback
{
    /**
     * Order matters: convert passes the trunk's neighbour states to the Resolver in this north,
     * south, west, east order.
     */
    private static final List<Direction> HORIZONTAL = List.of(
        Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);

    private DtcV4TemplateSaplingFallback()
    {
    }

    /**
     * One recognized tree group in world coordinates: the soil under the trunk, the species, each
     * non-air cell with its expected state, and the template's own soil state if the template
     * contains one.
     */
    record Site(BlockPos soil, String species, Map<BlockPos, BlockState> original, Optional<BlockState> sourceSoil)
    {
        Site
        {
            // Positions are made immutable so later mutation of a caller's BlockPos cannot change
            // the keys.
            soil = Objects.requireNonNull(soil, "sapling soil").immutable();
            species = Objects.requireNonNull(species, "sapling species");
            sourceSoil = Objects.requireNonNull(sourceSoil, "source soil option");
            LinkedHashMap<BlockPos, BlockState> copy = new LinkedHashMap<>();
            Objects.requireNonNull(original, "original garden cells").forEach((pos, state) -> {
                Objects.requireNonNull(state, "original garden state");
                // plan already skips groups with air cells, so this only trips for Sites built
                // elsewhere.
                if (state.isAir()) throw new IllegalArgumentException("Garden group contains air");
                copy.put(Objects.requireNonNull(pos, "garden position").immutable(), state);
            });
            original = Collections.unmodifiableMap(copy);
            // The 600-cell cap bounds the writes one site can cause, and the trunk cell must be in
            // the group because convert compares it against its recorded state before overwriting
            // it.
            if (original.isEmpty() || original.size() > 600
                || !original.containsKey(soil.above())) throw new IllegalArgumentException("Incomplete recognized garden group");
        }

        BlockPos trunk()
        {
            return soil.above();
        }
    }

    enum Status
    {
        /**
         * Produced by every preflight refusal and by exceptions thrown before the first write, so
         * writesAttempted and otherCellsObservedAir are 0.
         */
        NOT_ADMITTED_NO_FALLBACK_WRITES,
        /**
         * The sapling write failed or read back wrong, but the trunk still reads as its original
         * state, so no other cell was touched.
         */
        SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR,
        /**
         * At least one write happened and the world matches neither the original group nor the
         * finished sapling; nothing is retried or restored.
         */
        PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE,
        /**
         * Sapling at the trunk, every other cell read back as air, soil unchanged and headroom
         * air; says nothing about later growth.
         */
        SAPLING_AND_CLEARED_GROUP_OBSERVED_NOT_GROWN
    }

    /**
     * writesAttempted counts setBlock calls started, including one that threw;
     * otherCellsObservedAir counts non-trunk cells read back as air after clearing.
     */
    record Result(BlockPos trunk, String species, Status status, int writesAttempted, int otherCellsObservedAir,
        boolean saplingObserved, String reason)
    {
        Result
        {
            trunk = trunk.immutable();
            species = Objects.requireNonNull(species);
            status = Objects.requireNonNull(status);
            reason = Objects.requireNonNull(reason);
        }

        /**
         * Lets callers tell a write that went wrong apart from a plain refusal, which leaves the
         * world untouched.
         */
        boolean unexpectedWriteFailure()
        {
            return status == Status.SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR
                || status == Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE;
        }
    }

    @FunctionalInterface
    interface Resolver
    {
        /**
         * neighbors holds the four states beside the trunk in HORIZONTAL order; an empty result
         * means no sapling fits, and convert also refuses air or block-entity states.
         */
        Optional<BlockState> resolve(String species, BlockState soil, List<BlockState> neighbors);
    }

    static boolean needsFallback(BlockPos pos, int radius)
    {
        // Distance to the nearest chunk edge on either axis, 0 to 7: x mod 16 = 3 and z mod 16 = 8
        // give min(3, 12) and min(8, 7), so 3.
        final int distance = Math.min(Math.min(Math.floorMod(pos.getX(), 16), 15 - Math.floorMod(pos.getX(), 16)), Math.min(Math.floorMod(pos.getZ(), 16), 15 - Math.floorMod(pos.getZ(), 16)));
        // A tree needs the fallback when its radius or its edge gap minus one is below 2: gap 3
        // with radius 2 gives min(2, 2) = 2, no fallback; gap 2 gives 1, fallback; radius 1 always
        // falls back.
        return Math.min(radius, distance - 1) < 2;
    }

    static DtcV4CatalogTemplatePlan.ChunkKey chunk(BlockPos pos)
    {
        // floorDiv keeps negative coordinates in the right chunk: x = -1 maps to chunk -1, not 0.
        return new DtcV4CatalogTemplatePlan.ChunkKey(Math.floorDiv(pos.getX(), 16), Math.floorDiv(pos.getZ(), 16));
    }

    static boolean inside(DtcV4CatalogTemplatePlan.WorldBox box, BlockPos pos)
    {
        // All six bounds are inclusive.
        return box.minX() <= pos.getX() && pos.getX() <= box.maxX() && box.minY() <= pos.getY()
            && pos.getY() <= box.maxY() && box.minZ() <= pos.getZ() && pos.getZ() <= box.maxZ();
    }

    static boolean oneChunkGroup(BlockPos stem, Iterable<BlockPos> group)
    {
        DtcV4CatalogTemplatePlan.ChunkKey chunk = chunk(stem);
        // An empty group counts as one chunk.
        for (BlockPos pos : group) if (!chunk.equals(chunk(pos))) return false;
        return true;
    }

    /** Collects sapling sites for template trees near chunk edges, keyed by the stem's chunk. */
    static Map<DtcV4CatalogTemplatePlan.ChunkKey, List<Site>> plan(DtcV4CatalogTemplatePlan.BuildingSlice part,
                                                                   List<CompoundTag> rawTemplates,
                                                                   HolderGetter<Block> blocks, Rotation rotation)
    {
        // Tree cells and soil come back in template-local coordinates; world() maps them through
        // the slice frame.
        var trees = DtcV4TemplateTrees.find(part.parts(), rawTemplates, blocks);
        List<DtcV4TemplateTrees.Tree> accepted = new ArrayList<>();
        Set<Long> patchCells = new HashSet<>();
        for (var tree : trees.trees())
        {
            BlockPos stem = world(part, tree.soil());
            // Trees far enough from an edge, or whose stem chunk this slice does not touch, are
            // left to normal placement.
            if (!needsFallback(stem, tree.radius()) || !part.affectedChunks().contains(chunk(stem))) continue;
            var group = tree.cells().stream().map(BlockPos::of).map(local -> world(part, local)).toList();
            // Rejects groups that cross a chunk border, touch protected template ground, or have
            // any cell outside every part's world bounds.
            if (!oneChunkGroup(stem, group) || group.stream().anyMatch(pos -> part.protectedTemplateGroundCells()
                .contains(new DtcV4CatalogTemplatePlan.WorldPoint(pos.getX(), pos.getY(), pos.getZ())))
                || group.stream().anyMatch(pos -> part.parts().stream().noneMatch(box -> inside(box.worldBounds(), pos))))
                continue;
            accepted.add(tree);
            // patchCells holds local packed positions, including the soil, so the NBT pass below
            // only decodes blocks of accepted trees.
            patchCells.addAll(tree.cells());
            patchCells.add(tree.soil().asLong());
        }
        if (accepted.isEmpty()) return Map.of();

        // If two parts place a block at the same local position, the later part's state overwrites
        // the earlier one.
        Map<Long, BlockState> states = new HashMap<>();
        Set<Long> hasBlockEntity = new HashSet<>();
        for (int part_index = 0; part_index < part.parts().size(); part_index++)
        {
            // rawTemplates is read in parallel with parts by index; each template's block
            // positions are offsets from that part's local minimum.
            CityBuildingMetadataAdapter.LocalPosition origin = part.parts().get(part_index).localBounds().minimum();
            ListTag palette = Port211.getListOrEmpty(rawTemplates.get(part_index), "palette");
            ListTag rawBlocks = Port211.getListOrEmpty(rawTemplates.get(part_index), "blocks");
            for (Tag rawTag : rawBlocks)
            {
                CompoundTag tag = (CompoundTag) rawTag;
                ListTag pos = Port211.getListOrEmpty(tag, "pos");
                long key = BlockPos.asLong(origin.x() + Port211.getInt(pos, 0).orElseThrow(),
                    origin.y() + Port211.getInt(pos, 1).orElseThrow(), origin.z() + Port211.getInt(pos, 2).orElseThrow());
                if (!patchCells.contains(key)) continue;
                int index = Port211.getInt(tag, "state").orElseThrow();
                // The palette entry is rotated with the placement rotation so recorded states
                // equal what the world should hold.
                states.put(key, NbtUtils.readBlockState(blocks, Port211.getCompound(palette, index).orElseThrow()).rotate(rotation));
                // An "nbt" entry marks a block entity; such trees are dropped below because
                // convert refuses cells with block entities.
                if (tag.contains("nbt")) hasBlockEntity.add(key);
            }
        }

        TreeMap<DtcV4CatalogTemplatePlan.ChunkKey, List<Site>> sites = new TreeMap<>();
        for (var tree : accepted)
        {
            // A cell absent from every template has no expected state to compare against, so the
            // tree is skipped.
            if (tree.cells().stream().anyMatch(hasBlockEntity::contains) || tree.cells().stream()
                .anyMatch(cell -> !states.containsKey(cell))) continue;
            LinkedHashMap<BlockPos, BlockState> original = new LinkedHashMap<>();
            // Sorting the packed local positions gives a fixed insertion order, which Site keeps
            // in its map.
            tree.cells().stream().sorted().forEach(cell -> original.put(world(part, BlockPos.of(cell)), states.get(cell)));
            if (original.values().stream().anyMatch(BlockState::isAir)) continue;
            Site site = new Site(world(part, tree.soil()), tree.species(), original,
                Optional.ofNullable(states.get(tree.soil().asLong())));
            sites.computeIfAbsent(chunk(site.soil()), ignored -> new ArrayList<>()).add(site);
        }
        // Lists and map are frozen so callers cannot change the plan.
        sites.replaceAll((ignored, value) -> List.copyOf(value));
        return Collections.unmodifiableMap(sites);
    }

    private static BlockPos world(DtcV4CatalogTemplatePlan.BuildingSlice part, BlockPos local)
    {
        // Local positions go through the slice frame, so rotation and offset match the placed
        // templates.
        DtcV4CatalogTemplatePlan.WorldPoint pos = part.frame().transformWorldPoint(
            new CityBuildingMetadataAdapter.LocalPosition(local.getX(), local.getY(), local.getZ()));
        return new BlockPos(pos.x(), pos.y(), pos.z());
    }

    static Result convert(WorldGenLevel level, Site site, DtcV4CatalogTemplatePlan.ChunkKey currentChunk,
                          DtcV4CatalogTemplatePlan.WorldBox writeBounds, Set<DtcV4CatalogTemplatePlan.ChunkKey> admitted,
                          Predicate<BlockPos> roadProtected, Resolver resolver, int flags)
    {
        int writes = 0;
        int cleared = 0;
        boolean sapling = false;
        try
        {
            // Work happens only while generating the stem's own chunk, and only if that chunk was
            // admitted.
            if (level == null || !admitted.contains(currentChunk) || !chunk(site.soil()).equals(currentChunk)
                || !oneChunkGroup(site.soil(), site.original().keySet()))
                return rejected(site, "not the admitted WorldGen stem chunk");
            // The read halo is the group, the soil, the cell above the trunk and the trunk's four
            // sides; all must be in this chunk, inside writeBounds and within build height before
            // anything is written.
            var reads = new ArrayList<BlockPos>(site.original().keySet());
            reads.add(site.soil());
            reads.add(site.trunk().above());
            for (var direction : HORIZONTAL) reads.add(site.trunk().relative(direction));
            for (BlockPos pos : reads) if (!chunk(pos).equals(currentChunk) || !inside(writeBounds, pos)
                || level.isOutsideBuildHeight(pos))
                return rejected(site, "group/read halo outside current height or write bounds");
            for (var original : site.original().entrySet())
            {
                BlockPos pos = original.getKey();
                // Any cell on a protected road, not writable, no longer equal to its template
                // state, or holding a block entity cancels the whole site.
                if (roadProtected.test(pos) || !level.ensureCanWrite(pos)
                    || !level.getBlockState(pos).equals(original.getValue()) || level.getBlockEntity(pos) != null)
                    return rejected(site, "write refused, road, BE, or original group differs");
            }
            BlockState actualSoil = level.getBlockState(site.soil());
            String soilId = BuiltInRegistries.BLOCK.getKey(actualSoil.getBlock()).toString();
            // The live soil must be an allowed soil id and, when the template placed soil, exactly
            // that state.
            if (!DtcV4TemplateTrees.SOIL.contains(soilId) || (site.sourceSoil().isPresent()
                && !site.sourceSoil().orElseThrow().equals(actualSoil)))
                return rejected(site, "actual/source soil is not the admitted authored soil");
            BlockPos head = site.trunk().above();
            // A head cell inside the group is cleared later; one outside must already be air.
            if (!site.original().containsKey(head) && !level.getBlockState(head).isAir())
                return rejected(site, "projected sapling headroom is not empty");
            var sideStates = HORIZONTAL.stream().map(direction -> level.getBlockState(site.trunk().relative(direction))).toList();
            Optional<BlockState> replacement = resolver.resolve(site.species(), actualSoil, sideStates);
            if (replacement.isEmpty() || replacement.orElseThrow().isAir() || replacement.orElseThrow().hasBlockEntity())
                return rejected(site, "no admissible typed native sapling for actual soil/neighbours");
            BlockState target = replacement.orElseThrow();
            // Rechecked just before writing, since the resolver call ran after the preflight
            // reads.
            if (!level.ensureCanWrite(site.trunk()) || !level.getBlockState(site.trunk()).equals(site.original().get(site.trunk())))
                return rejected(site, "stem changed after preflight");
            // Counted before setBlock so an exception from it reports a partial write, not a
            // refusal.
            writes++;
            boolean stemWrite = level.setBlock(site.trunk(), target, flags);
            var observedStem = level.getBlockState(site.trunk());
            sapling = observedStem.equals(target);
            if (!stemWrite || !sapling)
            {
                // A true set boolean must not mask a failed target readback.
                boolean restored = observedStem.equals(site.original().get(site.trunk()));
                return new Result(site.trunk(), site.species(), restored ? Status.SET_REFUSED_OR_FAILED_NO_GROUP_CLEAR
                    : Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE, writes, cleared, sapling,
                    "sapling set boolean/readback not both successful; no other group cell cleared");
            }
            // Highest Y first, ties broken by X then Z, giving a fixed clearing order.
            var clearCells = site.original().keySet().stream().filter(pos -> !pos.equals(site.trunk()))
                .sorted(Comparator.comparingInt(Vec3i::getY).reversed().thenComparingInt(Vec3i::getX).thenComparingInt(Vec3i::getZ))
                .toList();
            for (BlockPos pos : clearCells)
            {
                // Each cell is checked again immediately before its write, since it may have
                // changed since preflight.
                if (!level.ensureCanWrite(pos) || !level.getBlockState(pos).equals(site.original().get(pos)) || level.getBlockEntity(pos) != null)
                    return partial(site, writes, cleared, sapling, "group changed or write refused during commit");
                writes++;
                boolean clearWrite = level.setBlock(pos, Blocks.AIR.defaultBlockState(), flags);
                boolean airObservation = level.getBlockState(pos).isAir();
                // Counted even when setBlock returned false, because the count reflects what was
                // read back.
                if (airObservation) cleared++;
                if (!clearWrite || !airObservation)
                    return partial(site, writes, cleared, sapling, "clear boolean/readback not both successful");
            }
            // Final readback of stem, soil and head catches changes caused by the clears
            // themselves.
            sapling = level.getBlockState(site.trunk()).equals(target);
            if (!sapling || !level.getBlockState(site.soil()).equals(actualSoil) || !level.getBlockState(head).isAir())
                return partial(site, writes, cleared, sapling, "final stem/soil/head observation differs");
            return new Result(site.trunk(), site.species(), Status.SAPLING_AND_CLEARED_GROUP_OBSERVED_NOT_GROWN,
                writes, cleared, true, "bounded sapling and group air observed; not a growth/native guarantee");
        }
        catch (RuntimeException exception)
        {
            // With no write started the world is untouched, so an exception is reported as a
            // refusal.
            if (writes == 0) return rejected(site, "preflight exception: " + exception.getClass().getName());
            return partial(site, writes, cleared, sapling, "unexpected optional write/read exception: " + exception.getClass().getName());
        }
    }

    private static Result rejected(Site site, String reason)
    {
        return new Result(site.trunk(), site.species(), Status.NOT_ADMITTED_NO_FALLBACK_WRITES, 0, 0, false, reason);
    }

    private static Result partial(Site site, int writes, int cleared, boolean sapling, String reason)
    {
        return new Result(site.trunk(), site.species(), Status.PARTIAL_WRITE_FAILURE_NO_RETRY_OR_RESTORE,
            writes, cleared, sapling, reason);
    }
}
