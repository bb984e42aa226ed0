/*
 * Plans, checks and applies the halo edits of a single chunk in three passes. First, write turns
 * the owned columns into one bit mask per row. For each owned column it finds the natural top with
 * top, asks the field for a target height and records every differing block as a Patch. Second,
 * every patched position is read again and compared by identity with its recorded before state.
 * Third, only after that check are the after states written. A refusal returns an Outcome with
 * zero counts, while a failure inside the write pass throws because blocks may already be set.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.surface.FlatCapitalProceduralHalo;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Cuts or fills the exterior apron of a flat capital in one chunk to the heights of its procedural
 * halo. The owned columns come from the persisted border contract when there is one, otherwise
 * from the field. Every column is planned and checked before the first write, so a rejected chunk
 * is left untouched.
 */
final class DtcFlatProceduralHaloChunkWriter {
    /**
     * Blocks per chunk edge. Local x and z run from 0 to 15, and each row mask uses bit x for
     * column x of row z.
     */
    static final int SIDE = 16;
    /** How far below the worldgen surface height the scan looks for the natural top block. */
    private static final int MAX_SURFACE_SCAN = 8;

    private DtcFlatProceduralHaloChunkWriter() {
    }

    /**
     * NONE marks success. Any other value names the check that stopped the chunk, and rejected
     * pairs it with zero counts.
     */
    enum Failure {
        NONE, NOT_OWNED, PROTECTED_CHUNK, UNSAFE_SURFACE, UNSAFE_RELIEF, UNSAFE_BLOCK, SOURCE_CHANGED
    }

    /**
     * changedColumns counts halo columns whose height moved and blockWrites the patches actually
     * set. The diagnostic holds the rejection detail or, on success, the number of owned columns.
     */
    record Outcome(Failure failure, int changedColumns, int blockWrites, String diagnostic) {
        Outcome {
            Objects.requireNonNull(failure, "halo failure");
            Objects.requireNonNull(diagnostic, "halo diagnostic");
        }
    }

    /**
     * One planned change in local x and z. The before state is kept so the chunk can be checked
     * again by identity just before writing.
     */
    private record Patch(int x, int y, int z, BlockState before, BlockState after) {
    }

    /** firstFreeY is one above the natural top block; observedTopY is the highest non-air block of the column. */
    private record Top(int firstFreeY, BlockState state, BlockState filler, int observedTopY) {
    }

    /**
     * Planned refusals come back as a rejected Outcome. This method throws on null arguments, on a
     * chunk that is not the region's own, on coordinate overflow, on a contract row without a
     * blend width, or when a write fails part way.
     */
    static Outcome write(FlatCapitalProceduralHalo field, Optional<FlatCapitalBorderContract> contract,
            ChunkAccess chunk, WorldGenRegion region) {
        Objects.requireNonNull(field, "flat exterior field");
        Objects.requireNonNull(contract, "persisted flat border contract");
        Objects.requireNonNull(chunk, "current chunk");
        int chunkX = chunk.getPos().x;
        int chunkZ = chunk.getPos().z;
        // The region must return this very chunk object, so every read and write below goes to the
        // chunk being generated.
        if (Objects.requireNonNull(region, "current worldgen region").getChunk(chunkX, chunkZ) != chunk) {
            throw new IllegalStateException("Procedural halo writer did not receive the region's own chunk");
        }
        // With a contract, its rows alone decide ownership. A chunk the contract does not cover
        // gets no masks and is rejected as NOT_OWNED, even where the field would own columns. The
        // field's masks are used only when there is no contract.
        Optional<FlatCapitalBorderContract.ChunkRows> rows = contract.flatMap(bound -> bound.rowsAtChunk(chunkX, chunkZ));
        List<Integer> masks = contract.isPresent() ? rows.map(FlatCapitalBorderContract.ChunkRows::rowMasks).orElse(List.of())
                : field.haloRowMasks(chunkX, chunkZ);
        if (masks.isEmpty()) {
            return rejected(Failure.NOT_OWNED, "no halo column in chunk");
        }
        // A chunk with any structure start, structure reference or block entity is skipped whole,
        // before any column is read.
        if (!chunk.getAllStarts().isEmpty() || !chunk.getAllReferences().isEmpty() || !chunk.getBlockEntitiesPos().isEmpty()) {
            return rejected(Failure.PROTECTED_CHUNK, "structure or block entity in chunk");
        }
        int minY = chunk.getMinBuildHeight();
        // One below the build limit, so the top build layer is never edited. With a limit of 320,
        // a target firstFreeY must stay below 319.
        int maxYExclusive = chunk.getMaxBuildHeight() - 1;
        List<Patch> patches = new ArrayList<>();
        int changed = 0;
        int owned = 0;
        for (int z = 0; z < SIDE; z++) {
            for (int x = 0; x < SIDE; x++) {
                if ((masks.get(z) & (1 << x)) == 0) {
                    continue;
                }
                owned++;
                // Exact arithmetic throws ArithmeticException on overflow instead of wrapping to a
                // wrong world position.
                int worldX = Math.addExact(Math.multiplyExact(chunkX, SIDE), x);
                int worldZ = Math.addExact(Math.multiplyExact(chunkZ, SIDE), z);
                Top top = top(chunk, x, z, minY, maxYExclusive);
                if (top == null) {
                    return rejected(Failure.UNSAFE_SURFACE, "no natural top at " + worldX + "," + worldZ);
                }
                // With a contract, every owned column must have a blend width in its row. A
                // missing one throws instead of falling back to the field.
                int width = rows.isPresent() ? rows.orElseThrow().localBlendWidthAt(x, z).orElseThrow()
                        : field.localBlendWidthAt(worldX, worldZ);
                FlatCapitalProceduralHalo.Target target = field.targetAt(worldX, worldZ, top.firstFreeY(), width);
                // City and outside columns keep their ground; only the halo is blended.
                if (target.region() != FlatCapitalProceduralHalo.Region.HALO || target.firstFreeY() == top.firstFreeY()) {
                    continue;
                }
                // Widened to long so that Math.abs of Integer.MIN_VALUE cannot stay negative and
                // slip under the limit.
                if (Math.abs((long) target.editBlocks()) > FlatCapitalProceduralHalo.MAX_VERTICAL_EDIT_BLOCKS) {
                    return rejected(Failure.UNSAFE_RELIEF, "edit " + target.editBlocks() + " at " + worldX + "," + worldZ);
                }
                // newTopY is where the top block lands. It must stay above minY, so that a falling
                // top keeps its support layer in range. For example, a target firstFreeY of 64
                // puts the top block at 63.
                int newTopY = target.firstFreeY() - 1;
                if (newTopY <= minY || target.firstFreeY() >= maxYExclusive) {
                    return rejected(Failure.UNSAFE_SURFACE, "target outside height at " + worldX + "," + worldZ);
                }
                changed++;
                // Example of a cut: the old firstFreeY is 70, the observed top is 72 and the
                // target is 66. Then y 65 gets the top block and y 66 to 72 become air, and each
                // of those blocks must pass safeReplace.
                if (target.firstFreeY() < top.firstFreeY()) {
                    // Cut: the top block moves down to the new top, everything above it up to the old top is cleared.
                    for (int y = newTopY; y <= top.observedTopY(); y++) {
                        BlockState before = state(chunk, x, y, z);
                        if (!safeReplace(before)) {
                            return rejected(Failure.UNSAFE_BLOCK, "cut through " + before + " at " + worldX + "," + y + "," + worldZ);
                        }
                        add(patches, x, y, z, before, y == newTopY ? top.state() : Blocks.AIR.defaultBlockState());
                    }
                } else {
                    // Fill: filler from the old top up to below the new top, the top block on it.
                    for (int y = top.firstFreeY() - 1; y <= Math.max(newTopY, top.observedTopY()); y++) {
                        BlockState before = state(chunk, x, y, z);
                        // The old top block at old firstFreeY minus 1 is overwritten with filler.
                        // Above it only air or soft vegetation may be replaced. The range runs to
                        // the higher of the new top and the observed top, so vegetation above the
                        // new top is cleared. Example: old firstFreeY 64 and target 67 give filler
                        // at y 63 to 65 and the top block at 66.
                        if (y > top.firstFreeY() - 1 && !before.isAir() && !softVegetation(before)) {
                            return rejected(Failure.UNSAFE_BLOCK, "fill into " + before + " at " + worldX + "," + y + "," + worldZ);
                        }
                        BlockState after = y < newTopY ? top.filler() : y == newTopY ? top.state() : Blocks.AIR.defaultBlockState();
                        add(patches, x, y, z, before, after);
                    }
                }
            }
        }
        for (Patch patch : patches) {
            // Identity comparison: a block changed since planning aborts the chunk with nothing written.
            if (state(chunk, patch.x(), patch.y(), patch.z()) != patch.before()) {
                return rejected(Failure.SOURCE_CHANGED, "block changed before write");
            }
        }
        int written = 0;
        try {
            for (Patch patch : patches) {
                chunk.setBlockState(at(chunk, patch.x(), patch.y(), patch.z()), patch.after(), false);
                written++;
            }
        } catch (RuntimeException failure) {
            // Writes already made are not rolled back, so the exception reports how many of them
            // landed.
            throw new IllegalStateException("Procedural halo write failed after " + written
                    + " writes; worldgen must stop, not continue with a partial apron", failure);
        }
        return new Outcome(Failure.NONE, changed, written, "owned_columns=" + owned);
    }

    /**
     * Scans down from the worldgen surface height past air and soft vegetation to the first full,
     * replaceable block; a falling top block needs a support it can be filled with.
     */
    private static Top top(ChunkAccess chunk, int x, int z, int minY, int maxYExclusive) {
        // Starts at the worldgen surface heightmap, clamped to the highest editable y. It then
        // drops past air to the highest non-air block, which becomes observedTopY.
        int observedTop = Math.min(chunk.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z), maxYExclusive - 1);
        while (observedTop > minY && state(chunk, x, observedTop, z).isAir()) {
            observedTop--;
        }
        // At most nine levels are examined, from observedTop down to observedTop minus
        // MAX_SURFACE_SCAN, and never at minY itself.
        for (int y = observedTop; y > minY && y >= observedTop - MAX_SURFACE_SCAN; y--) {
            BlockState candidate = state(chunk, x, y, z);
            if (safeReplace(candidate) && !candidate.isAir() && fullBlock(candidate)) {
                BlockState below = state(chunk, x, y - 1, z);
                // A falling top gets its fixed support from supportFor, and if it has none the
                // column has no top. Otherwise the block below is the filler when it is
                // replaceable, full and not falling; if not, the top block itself is repeated. For
                // example, a grass block over dirt fills with dirt.
                BlockState filler = candidate.getBlock() instanceof FallingBlock ? supportFor(candidate)
                        : safeReplace(below) && fullBlock(below) && !(below.getBlock() instanceof FallingBlock) ? below : candidate;
                return filler == null ? null : new Top(y + 1, candidate, filler, observedTop);
            }
            // Any non-air block that is neither a usable top nor soft vegetation ends the scan,
            // and the column has no top.
            if (!candidate.isAir() && !softVegetation(candidate)) {
                return null;
            }
        }
        return null;
    }

    /**
     * Plants and snow that the top scan may pass through and a fill may overwrite. They must also
     * pass safeReplace, so a block holding fluid never counts.
     */
    private static boolean softVegetation(BlockState state) {
        return safeReplace(state) && (state.is(Blocks.SHORT_GRASS) || state.is(Blocks.TALL_GRASS)
                || state.is(Blocks.FERN) || state.is(Blocks.LARGE_FERN) || state.is(Blocks.DEAD_BUSH)
                || state.is(Blocks.SNOW) || state.is(Blocks.BROWN_MUSHROOM) || state.is(Blocks.RED_MUSHROOM)
                || state.is(BlockTags.FLOWERS));
    }

    /** Fluids, block entities, bedrock, logs and leaves are never replaced. */
    private static boolean safeReplace(BlockState state) {
        return state.getFluidState().isEmpty() && !state.hasBlockEntity() && !state.is(Blocks.BEDROCK)
                && !state.is(BlockTags.LOGS) && !state.is(BlockTags.LEAVES);
    }

    /**
     * Uses the collision shape in an empty world at the origin. Only a full cube counts, so a slab
     * or an open block does not.
     */
    private static boolean fullBlock(BlockState state) {
        return Block.isShapeFullBlock(state.getCollisionShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO));
    }

    /**
     * Only sand, red sand and gravel have a support. Any other falling block gets null, and top
     * then rejects the column.
     */
    private static BlockState supportFor(BlockState state) {
        if (state.is(Blocks.SAND)) return Blocks.SANDSTONE.defaultBlockState();
        if (state.is(Blocks.RED_SAND)) return Blocks.RED_SANDSTONE.defaultBlockState();
        if (state.is(Blocks.GRAVEL)) return Blocks.COBBLESTONE.defaultBlockState();
        return null;
    }

    private static BlockState state(ChunkAccess chunk, int x, int y, int z) {
        return chunk.getBlockState(at(chunk, x, y, z));
    }

    private static BlockPos at(ChunkAccess chunk, int x, int y, int z) {
        // These bounds match the limits used in planning, so a patch cannot reach another chunk or
        // the top build layer. Reaching this check out of bounds throws.
        if (x < 0 || x >= SIDE || z < 0 || z >= SIDE || y < chunk.getMinBuildHeight() || y >= chunk.getMaxBuildHeight() - 1) {
            throw new IllegalArgumentException("Procedural halo access escaped its chunk");
        }
        return new BlockPos(chunk.getPos().getMinBlockX() + x, y, chunk.getPos().getMinBlockZ() + z);
    }

    /**
     * When before and after are the same state object, nothing is added, so unchanged blocks are
     * neither checked again nor counted as writes.
     */
    private static void add(List<Patch> patches, int x, int y, int z, BlockState before, BlockState after) {
        if (before != after) {
            patches.add(new Patch(x, y, z, before, after));
        }
    }

    private static Outcome rejected(Failure failure, String diagnostic) {
        return new Outcome(failure, 0, 0, diagnostic);
    }
}
