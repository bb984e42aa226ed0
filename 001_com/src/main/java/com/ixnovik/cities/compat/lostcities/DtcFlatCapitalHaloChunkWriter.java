/*
 * Reshapes the terrain surface of one worldgen chunk toward per-column heights from a persisted
 * height atlas, but only when every column, edit and seam is proven safe first. writeVerified
 * checks that the region, seed and center chunk match the verified ownership index and wraps the
 * chunk in a ChunkView. writeOwned then calls prepare, which reads the whole chunk and builds a
 * list of Patch edits or a Failure without touching any block. Patches are applied only after each
 * recorded before-state is re-read unchanged, so a rejection leaves the chunk as it was, while an
 * exception during writing aborts worldgen.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

final class DtcFlatCapitalHaloChunkWriter {
    /**
     * Horizontal size of a chunk: local x and z run 0 to 15, and atlas chunk targets form a flat
     * array of SIDE*SIDE entries indexed z*SIDE+x.
     */
    static final int SIDE = 16;
    static final int DEFAULT_MAX_WRITES = 16384;

    private DtcFlatCapitalHaloChunkWriter() {
    }

    @FunctionalInterface
    interface BorderWitness {
        Optional<ObservedBorderColumn> naturalColumnAt(int x, int z);
    }

    /**
     * borderProved uses firstFreeY only when verifiedUnmodifiedAndSafe is true and the value lies
     * strictly inside the chunk view's vertical range.
     */
    record ObservedBorderColumn(int firstFreeY, boolean verifiedUnmodifiedAndSafe) {
    }

    /**
     * NONE marks success; every other value is a rejection that leaves the chunk untouched and
     * reports zero counts in Outcome.
     */
    enum Failure {
        NONE, NOT_OWNED, ATLAS_MISMATCH, PROTECTED_CHUNK,
        UNSAFE_SURFACE, UNSAFE_RELIEF, SEAM_UNPROVEN, UNSAFE_BLOCK,
        WORK_BUDGET, SOURCE_CHANGED
    }

    /**
     * Horizontal coordinates are local, 0 to 15; minY is inclusive and maxYExclusive is exclusive.
     * prepare and writeOwned work only through this view, and NativeChunk adapts it to a live
     * chunk.
     */
    interface ChunkView {
        int chunkX();

        int chunkZ();

        int minY();

        int maxYExclusive();

        int worldSurfaceHeight(int x, int z);

        int oceanFloorHeight(int x, int z);

        boolean hasProtectedContent();

        BlockState state(int x, int y, int z);

        void set(int x, int y, int z, BlockState state);
    }

    /**
     * One block edit; before is the state read during preparation and is compared by identity with
     * the live state just before writing.
     */
    record Patch(int x, int y, int z, BlockState before, BlockState after) {
    }

    record Prepared(Failure failure, List<Patch> patches, int changedColumns) {
        /**
         * Rejects contradictory results: a failure must carry no patches and zero changed columns,
         * and changedColumns is never negative; a success may still have no patches.
         */
        Prepared {
            // Copies the list so later changes to the caller's list cannot alter the prepared
            // edits.
            patches = List.copyOf(patches);
            if (changedColumns < 0 || failure != Failure.NONE &&
                    !(changedColumns == 0 && patches.isEmpty())) {
                throw new IllegalArgumentException("Contradictory halo preparation");
            }
        }
    }

    /**
     * changedColumns counts columns whose height differs from their target, and blockWrites counts
     * set calls actually made; both are zero for any failure.
     */
    record Outcome(Failure failure, int changedColumns, int blockWrites) {
    }

    /**
     * Checks that the call reaches the exact Overworld center chunk of its region and that the
     * chunk is an exterior halo of a known city, then hands over to writeOwned with a live chunk
     * adapter.
     */
    static Outcome writeVerified(FlatCapitalHaloOwnership.VerifiedIndex index,
                                 FlatCapitalHeightAtlas atlas,
                                 BorderWitness borderWitness,
                                 WorldGenRegion region,
                                 ChunkAccess chunk,
                                 int maxWrites) {
        Objects.requireNonNull(index, "verified persisted halo index");
        Objects.requireNonNull(atlas, "persisted height atlas");
        Objects.requireNonNull(borderWitness, "pre-write border witness");
        Objects.requireNonNull(region, "current worldgen region");
        Objects.requireNonNull(chunk, "current native chunk");
        // The budget must lie between 0 and 33280 inclusive; a value outside is a caller error and
        // throws instead of returning a Failure.
        if (maxWrites < 0 || maxWrites > 33280) {
            throw new IllegalArgumentException("Halo chunk write budget exceeds hard bound");
        }
        ChunkPos pos = chunk.getPos();
        // Each mismatch means the wrong world or chunk, so it throws: the dimension must be the
        // Overworld, the seed must equal the index's world seed, and the chunk must be the
        // region's center and the same object the region returns for that position.
        if (!Level.OVERWORLD.equals(region.getLevel().dimension()) ||
                region.getSeed() != index.selection().identity().worldSeed() ||
                !region.getCenter().equals(pos) || region.getChunk(pos.x, pos.z) != chunk) {
            throw new IllegalStateException(
                    "Halo writer did not receive the exact Overworld center chunk");
        }
        // Only chunks claimed as exterior halo are edited; a chunk with no claim or another kind
        // of claim returns NOT_OWNED.
        FlatCapitalHaloOwnership.Claim claim = index.ownerAtChunk(pos.x, pos.z)
                .orElse(null);
        if (claim == null ||
                claim.kind() != FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO) {
            return new Outcome(Failure.NOT_OWNED, 0, 0);
        }
        // The claim's capital id must name a city in the same selection; a verified claim without
        // one is treated as a broken index and throws.
        FlatCapitalHaloOwnership.City city = index.selection().cities().stream()
                .filter(candidate -> candidate.id().equals(claim.capitalId()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(
                        "Verified halo claim has no city"));
        // addExact throws instead of wrapping when cityGroundY is Integer.MAX_VALUE.
        if (Math.addExact(index.selection().cityGroundY(), 1) != 72) {
            return new Outcome(Failure.ATLAS_MISMATCH, 0, 0);
        }
        return writeOwned(claim, city, atlas, borderWitness, new NativeChunk(chunk),
                maxWrites);
    }

    /**
     * Applies an already verified claim and exact persisted city to a chunk view.
     *
     * <p>All patches are prepared and re-checked against the current chunk
     * before the first call to {@link ChunkView#set}.
     */
    static Outcome writeOwned(FlatCapitalHaloOwnership.Claim claim,
                              FlatCapitalHaloOwnership.City city,
                              FlatCapitalHeightAtlas atlas,
                              BorderWitness borderWitness,
                              ChunkView view,
                              int maxWrites) {
        Prepared prepared = prepare(claim, city, atlas, borderWitness, view,
                maxWrites);
        if (prepared.failure() != Failure.NONE) {
            return new Outcome(prepared.failure(), 0, 0);
        }
        // Identity comparison against the live chunk; a single block changed since preparation
        // abandons the whole chunk with SOURCE_CHANGED.
        for (Patch patch : prepared.patches()) {
            if (view.state(patch.x(), patch.y(), patch.z()) != patch.before()) {
                return new Outcome(Failure.SOURCE_CHANGED, 0, 0);
            }
        }
        // Protected content is checked again right before the first write, as it was during
        // preparation.
        if (view.hasProtectedContent()) {
            return new Outcome(Failure.PROTECTED_CHUNK, 0, 0);
        }
        int written = 0;
        // Writes have no rollback, so a failure partway through is rethrown with the count already
        // applied instead of being returned as an Outcome.
        try {
            for (Patch patch : prepared.patches()) {
                view.set(patch.x(), patch.y(), patch.z(), patch.after());
                written++;
            }
        } catch (RuntimeException failure) {
            throw new IllegalStateException("Halo current-chunk write failed after " +
                    written + " writes; worldgen must stop, not continue with a partial apron",
                    failure);
        }
        return new Outcome(Failure.NONE, prepared.changedColumns(), written);
    }

    /**
     * Builds every edit for the chunk without writing; the first column or seam that fails ends
     * preparation with an empty patch list.
     */
    static Prepared prepare(FlatCapitalHaloOwnership.Claim claim,
                            FlatCapitalHaloOwnership.City city,
                            FlatCapitalHeightAtlas atlas,
                            BorderWitness borderWitness,
                            ChunkView view,
                            int maxWrites) {
        Objects.requireNonNull(claim, "exact exterior claim");
        Objects.requireNonNull(city, "exact persisted city");
        Objects.requireNonNull(atlas, "persisted height atlas");
        Objects.requireNonNull(borderWitness, "pre-write border witness");
        Objects.requireNonNull(view, "current chunk view");
        // The claim must be an exterior halo and name this exact city.
        if (claim.kind() != FlatCapitalHaloOwnership.Kind.EXTERIOR_HALO ||
                !claim.capitalId().equals(city.id())) {
            return rejected(Failure.NOT_OWNED);
        }
        if (maxWrites < 0 || maxWrites > 33280) {
            throw new IllegalArgumentException("Halo chunk write budget exceeds hard bound");
        }
        // The atlas must describe the same city footprint, and its allowed first-free-y range must
        // run from one above the view's minimum to one below its exclusive maximum.
        if (!atlas.shape().equals(city.shape()) ||
                atlas.centerChunkX() != city.centerChunkX() ||
                atlas.centerChunkZ() != city.centerChunkZ() ||
                atlas.radiusBlocks() != city.radiusBlocks() ||
                atlas.budget().minFirstFreeY() != view.minY() + 1 ||
                atlas.budget().maxFirstFreeY() != view.maxYExclusive() - 1) {
            return rejected(Failure.ATLAS_MISMATCH);
        }
        if (view.hasProtectedContent()) {
            return rejected(Failure.PROTECTED_CHUNK);
        }
        // Integer.MIN_VALUE marks a column left alone; a chunk where every column has that value
        // cannot be a halo chunk for this atlas.
        int[] chunkTargets = atlas.chunkTargets(view.chunkX(), view.chunkZ());
        if (Arrays.stream(chunkTargets).allMatch(y -> y == Integer.MIN_VALUE)) {
            return rejected(Failure.ATLAS_MISMATCH);
        }

        List<Patch> patches = new ArrayList<>();
        // targets keeps MIN_VALUE for untargeted columns, while observed is filled for all 256
        // columns because the seam check also needs the heights of untargeted neighbours.
        int[][] targets = new int[SIDE][SIDE];
        int[][] observed = new int[SIDE][SIDE];
        for (int[] row : targets) {
            Arrays.fill(row, Integer.MIN_VALUE);
        }
        int changed = 0;
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z < SIDE; z++) {
                int wgHeight = view.worldSurfaceHeight(x, z);
                // A column is refused when its WORLD_SURFACE_WG and OCEAN_FLOOR_WG heights differ
                // by more than 4, or when the height leaves no room above it inside the view; the
                // long cast keeps the subtraction from overflowing.
                if (Math.abs((long) wgHeight - view.oceanFloorHeight(x, z)) > 4 ||
                        wgHeight <= view.minY() || wgHeight + 1 >= view.maxYExclusive()) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                Top top = top(view, x, z, wgHeight);
                if (top == null) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                observed[x][z] = top.firstFreeY();
                int target = chunkTargets[z * SIDE + x];
                if (target == Integer.MIN_VALUE) {
                    continue;
                }
                // With maxEditPerColumn 3 and first free y 70, targets 67 to 73 are accepted and
                // 74 returns UNSAFE_RELIEF.
                if (Math.abs((long) target - top.firstFreeY()) >
                        atlas.budget().maxEditPerColumn()) {
                    return rejected(Failure.UNSAFE_RELIEF);
                }
                targets[x][z] = target;
                if (target == top.firstFreeY()) {
                    continue;
                }
                changed++;
                // newSupportY is where the surface block must sit for target to become the first
                // free y, and it must stay strictly above minY.
                int newSupportY = target - 1;
                if (newSupportY <= view.minY() || newSupportY >= view.maxYExclusive()) {
                    return rejected(Failure.UNSAFE_SURFACE);
                }
                // Lowering: the old surface block moves to target minus one and everything from
                // target up to the observed top becomes air, with a snow layer moved to target.
                // Grass at 74 with snow at 75 and target 73 gives grass at 72, snow at 73, air at
                // 74 and 75.
                if (target < top.firstFreeY()) {
                    BlockState replacement = view.state(x, newSupportY, z);
                    if (!safeReplace(replacement)) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    add(patches, x, newSupportY, z, replacement, top.state());
                    for (int y = target; y <= top.observedTopY(); y++) {
                        BlockState before = view.state(x, y, z);
                        if (!safeReplace(before)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        add(patches, x, y, z, before,
                                y == target && top.snowLayer() != null
                                        ? top.snowLayer() : Blocks.AIR.defaultBlockState());
                    }
                } else {
                    // Raising: the block at target minus one becomes the new surface, so it must
                    // be air or soft vegetation.
                    BlockState above = view.state(x, newSupportY, z);
                    if (!above.isAir() && !softVegetation(above)) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    // Sand, red sand and gravel get sandstone, red sandstone or cobblestone
                    // beneath them; other surfaces get null and are stacked on themselves.
                    BlockState support = supportFor(top.state());
                    if (support == null && top.state().getBlock() instanceof FallingBlock) {
                        return rejected(Failure.UNSAFE_BLOCK);
                    }
                    if (support != null) {
                        // The support goes directly under the new surface block: an existing full
                        // block there is kept, air or vegetation is replaced, and anything else
                        // rejects.
                        int supportY = newSupportY - 1;
                        if (supportY < view.minY()) {
                            return rejected(Failure.UNSAFE_SURFACE);
                        }
                        BlockState supportBefore = view.state(x, supportY, z);
                        if (!safeReplace(supportBefore)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        if (supportBefore.isAir() || softVegetation(supportBefore)) {
                            add(patches, x, supportY, z, supportBefore, support);
                        } else if (!fullBlock(supportBefore)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                    }
                    // Any gap between the old surface and the new top is filled, with the support
                    // block where one exists and the surface block otherwise.
                    int fillTopY = support != null ? newSupportY - 2 : newSupportY - 1;
                    // Sand with first free y 72 and target 75 gives sandstone at 72 and 73 and
                    // sand at 74.
                    for (int y = top.firstFreeY(); y <= fillTopY; y++) {
                        BlockState gap = view.state(x, y, z);
                        if (!gap.isAir() && !softVegetation(gap)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        add(patches, x, y, z, gap, support != null ? support : top.state());
                    }
                    add(patches, x, newSupportY, z, above, top.state());
                    // A snow layer from the old surface is placed again at the new first free y,
                    // which must be inside the view and hold air or vegetation.
                    if (top.snowLayer() != null) {
                        if (target >= view.maxYExclusive()) {
                            return rejected(Failure.UNSAFE_SURFACE);
                        }
                        BlockState invariant = view.state(x, target, z);
                        if (!invariant.isAir() && !softVegetation(invariant)) {
                            return rejected(Failure.UNSAFE_BLOCK);
                        }
                        add(patches, x, target, z, invariant, top.snowLayer());
                    }
                }
                // The budget is checked after each column, so preparation stops as soon as the
                // planned writes exceed maxWrites.
                if (patches.size() > maxWrites) {
                    return rejected(Failure.WORK_BUDGET);
                }
            }
        }
        // Seams are checked last because they need the targets and observed heights of the whole
        // chunk.
        if (!seamsProved(atlas, borderWitness, view, targets, observed)) {
            return rejected(Failure.SEAM_UNPROVEN);
        }

        return new Prepared(Failure.NONE, List.copyOf(patches), changed);
    }

    /**
     * Inside the chunk, each east and south pair where at least one column is targeted must differ
     * by at most one block, using the target where set and the observed height otherwise. Edge
     * columns are checked by borderProved against the column just outside, and corner columns are
     * checked against both outside neighbours.
     */
    private static boolean seamsProved(FlatCapitalHeightAtlas atlas,
                                       BorderWitness borderWitness,
                                       ChunkView view,
                                       int[][] targets,
                                       int[][] observed) {
        for (int x = 0; x < SIDE; x++) {
            for (int z = 0; z < SIDE; z++) {
                int effective = effective(targets[x][z], observed[x][z]);
                if (x + 1 < SIDE && (isTarget(targets[x][z]) ||
                        isTarget(targets[x + 1][z]))) {
                    int east = effective(targets[x + 1][z], observed[x + 1][z]);
                    if (Math.abs((long) effective - east) > 1) return false;
                }
                if (z + 1 < SIDE && (isTarget(targets[x][z]) ||
                        isTarget(targets[x][z + 1]))) {
                    int south = effective(targets[x][z + 1], observed[x][z + 1]);
                    if (Math.abs((long) effective - south) > 1) return false;
                }
                if (x == 0 && !borderProved(atlas, borderWitness, view,
                        targets[x][z], effective, -1, z)) return false;
                if (x == SIDE - 1 && !borderProved(atlas, borderWitness, view,
                        targets[x][z], effective, SIDE, z)) return false;
                if (z == 0 && !borderProved(atlas, borderWitness, view,
                        targets[x][z], effective, x, -1)) return false;
                if (z == SIDE - 1 && !borderProved(atlas, borderWitness, view,
                        targets[x][z], effective, x, SIDE)) return false;
            }
        }
        return true;
    }

    private static boolean isTarget(int target) {
        return target != Integer.MIN_VALUE;
    }

    /**
     * Height a column will have after writing: its target, or its observed height when it has
     * none.
     */
    private static int effective(int target, int observed) {
        return target == Integer.MIN_VALUE ? observed : target;
    }

    private static boolean borderProved(FlatCapitalHeightAtlas atlas,
                                        BorderWitness borderWitness,
                                        ChunkView view,
                                        int target,
                                        int effective,
                                        int localX,
                                        int localZ) {
        // World coordinates are built in long and refused if they leave int range, because the
        // atlas and witness take int coordinates.
        long worldX = view.chunkX() * (long) SIDE + localX;
        long worldZ = view.chunkZ() * (long) SIDE + localZ;
        if (worldX < Integer.MIN_VALUE || worldX > Integer.MAX_VALUE ||
                worldZ < Integer.MIN_VALUE || worldZ > Integer.MAX_VALUE) {
            return false;
        }
        int outsideTarget = atlas.firstFreeYAt((int) worldX, (int) worldZ)
                .orElse(Integer.MIN_VALUE);
        // With neither side of the seam targeted, neither column changes and the seam needs no
        // proof.
        if (!isTarget(target) && !isTarget(outsideTarget)) {
            return true;
        }
        Optional<ObservedBorderColumn> observation =
                borderWitness.naturalColumnAt((int) worldX, (int) worldZ);
        // Otherwise the outside column's pre-write state must be present and verified, or the seam
        // is unproven.
        if (observation.isEmpty() || !observation.orElseThrow().verifiedUnmodifiedAndSafe()) {
            return false;
        }
        int before = observation.orElseThrow().firstFreeY();
        if (before <= view.minY() || before >= view.maxYExclusive()) {
            return false;
        }
        // An untargeted outside column keeps its height, so this edge must land within one block
        // of it: outside height 70 allows 69 to 71.
        if (outsideTarget == Integer.MIN_VALUE) {
            return Math.abs((long) effective - before) <= 1;
        }
        // A targeted outside column must be within the per-column edit limit of its own observed
        // height, and this column must be within one block of that target.
        return Math.abs((long) outsideTarget - before) <=
                atlas.budget().maxEditPerColumn() &&
                Math.abs((long) effective - outsideTarget) <= 1;
    }

    /**
     * firstFreeY is one above the chosen surface block, state is that block, observedTopY is the
     * top non-air block found at the worldgen height, and snowLayer is a snow block passed over
     * above the surface, if any.
     */
    private record Top(int firstFreeY, BlockState state, int observedTopY,
                       BlockState snowLayer) {
    }

    /**
     * The top block must sit at the reported height with air above it, or just below it with air
     * at the reported height; otherwise null. Scanning down at most five blocks, the first safe
     * surface wins, and every block passed over must be soft vegetation.
     */
    private static Top top(ChunkView view, int x, int z, int wgHeight) {
        BlockState reported = view.state(x, wgHeight, z);
        BlockState lower = view.state(x, wgHeight - 1, z);
        int observedTop;
        if (!reported.isAir() && view.state(x, wgHeight + 1, z).isAir()) {
            observedTop = wgHeight;
        } else if (reported.isAir() && !lower.isAir()) {
            observedTop = wgHeight - 1;
        } else {
            return null;
        }
        BlockState snow = null;
        int minimumY = Math.max(view.minY(), observedTop - 4);
        for (int y = observedTop; y >= minimumY; y--) {
            BlockState state = view.state(x, y, z);
            if (safeSurface(state, x, y, z)) {
                return new Top(y + 1, state, observedTop, snow);
            }
            if (!softVegetation(state)) {
                return null;
            }
            // A snow layer is remembered so it can be placed again on the new top; with several,
            // the lowest one passed over is kept.
            if (state.is(Blocks.SNOW)) {
                snow = state;
            }
        }
        return null;
    }

    /**
     * Small plants, mushrooms, flowers and snow layers may be overwritten or passed over, but only
     * when safeReplace also holds.
     */
    private static boolean softVegetation(BlockState state) {
        if (!safeReplace(state)) {
            return false;
        }
        return state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS) ||
                state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) ||
                state.is(Blocks.DEAD_BUSH) || state.is(Blocks.SNOW) ||
                state.is(Blocks.BROWN_MUSHROOM) ||
                state.is(Blocks.RED_MUSHROOM) || state.is(BlockTags.FLOWERS);
    }

    /**
     * A surface must be replaceable, non-air and a full collision cube; falling blocks qualify
     * only when supportFor maps them.
     */
    private static boolean safeSurface(BlockState state, int x, int y, int z) {
        return safeReplace(state) && !state.isAir() &&
                fullBlock(state, x, y, z) &&
                (!(state.getBlock() instanceof FallingBlock) ||
                        supportFor(state) != null);
    }

    /**
     * Tests the shape at the origin, for states whose position is not at hand.
     */
    private static boolean fullBlock(BlockState state) {
        return fullBlock(state, 0, 0, 0);
    }

    private static boolean fullBlock(BlockState state, int x, int y, int z) {
        // The collision shape is taken against an empty world, so neighbouring blocks do not
        // affect it.
        return Block.isShapeFullBlock(state.getCollisionShape(
                EmptyBlockGetter.INSTANCE, new BlockPos(x, y, z)));
    }

    /**
     * Blocks holding fluid or a block entity, bedrock, logs and leaves are never edited or passed
     * over.
     */
    private static boolean safeReplace(BlockState state) {
        return state.getFluidState().isEmpty() && !state.hasBlockEntity() &&
                !state.is(Blocks.BEDROCK) && !state.is(BlockTags.LOGS) &&
                !state.is(BlockTags.LEAVES);
    }

    private static BlockState supportFor(BlockState state) {
        if (state.is(Blocks.SAND)) return Blocks.SANDSTONE.defaultBlockState();
        if (state.is(Blocks.RED_SAND))
            return Blocks.RED_SANDSTONE.defaultBlockState();
        if (state.is(Blocks.GRAVEL)) return Blocks.COBBLESTONE.defaultBlockState();
        return null;
    }

    private static void add(List<Patch> patches, int x, int y, int z,
                            BlockState before, BlockState after) {
        // Identity comparison drops edits that would write back the same state, so they neither
        // count toward the budget nor get re-checked.
        if (before != after) {
            patches.add(new Patch(x, y, z, before, after));
        }
    }

    private static Prepared rejected(Failure failure) {
        return new Prepared(failure, List.of(), 0);
    }

    /**
     * Live adapter: every read and write goes through at, which turns local coordinates into world
     * positions.
     */
    private record NativeChunk(ChunkAccess chunk) implements ChunkView {
        @Override
        public int chunkX() {
            return chunk.getPos().x;
        }

        @Override
        public int chunkZ() {
            return chunk.getPos().z;
        }

        @Override
        public int minY() {
            return chunk.getMinBuildHeight();
        }

        @Override
        public int maxYExclusive() {
            // The view's exclusive top is one below getMaxBuildHeight, so every bound check in
            // prepare and at uses that lower limit.
            return chunk.getMaxBuildHeight() - 1;
        }

        @Override
        public int worldSurfaceHeight(int x, int z) {
            return chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
        }

        @Override
        public int oceanFloorHeight(int x, int z) {
            return chunk.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, x, z);
        }

        @Override
        public boolean hasProtectedContent() {
            // A chunk with any structure start, structure reference or block entity counts as
            // protected and is never edited.
            return !chunk.getAllStarts().isEmpty() ||
                    !chunk.getAllReferences().isEmpty() ||
                    !chunk.getBlockEntitiesPos().isEmpty();
        }

        @Override
        public BlockState state(int x, int y, int z) {
            return chunk.getBlockState(at(x, y, z));
        }

        @Override
        public void set(int x, int y, int z, BlockState state) {
            chunk.setBlockState(at(x, y, z), state, false);
        }

        private BlockPos at(int x, int y, int z) {
            // Any position outside this chunk or the view's height range throws, and multiplyExact
            // and addExact throw on overflow; inside writeOwned such a throw is wrapped as a
            // failed write.
            if (x < 0 || x >= SIDE || z < 0 || z >= SIDE || y < minY() ||
                    y >= maxYExclusive()) {
                throw new IllegalArgumentException("Halo write escaped current chunk");
            }
            return new BlockPos(Math.addExact(Math.multiplyExact(chunkX(), SIDE), x),
                    y, Math.addExact(Math.multiplyExact(chunkZ(), SIDE), z));
        }
    }
}
