/*
 * Checks whether supplemental block entities can be written into a chunk without clashing with the
 * block entities it already holds. preflight first validates the chunk's height bounds. It then
 * checks that every target lies inside this chunk's column and height range, and walks the chunk's
 * existing block-entity positions. It throws IllegalStateException if any target coincides with an
 * existing entry, or if an existing entry would not survive the native flush. Both walks stop at
 * the same size budget.
 */
package com.ixnovik.cities.compat.lostcities;

import de.calsator.world.port211.Port211;

import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

/** Rejects exact supplemental BE targets that collide with, or would cause removal of, existing block entities. */
final class DtcNativeSupplementalBlockEntityGuard
{
    /**
     * Upper cap on how many positions either walk may scan, applied together with the chunk's own
     * column volume.
     */
    static final int MAX_BLOCK_ENTITIES_PER_CHUNK = 65_536;

    private DtcNativeSupplementalBlockEntityGuard()
    {
    }

    static void preflight(final ChunkAccess ownChunk, final Set<BlockPos> exactTargets)
    {
        final ChunkAccess chunk = Objects.requireNonNull(ownChunk, "already supplied own chunk");
        final Set<BlockPos> targets = Objects.requireNonNull(exactTargets, "exact supplemental targets");
        final int minY = chunk.getMinBuildHeight();
        final int height = chunk.getHeight();
        // maxY is the exclusive top; addExact throws on overflow instead of wrapping.
        final int maxY = Math.addExact(minY, height);
        // The reported max build height must equal minY + height, e.g. minY -64 and height 384
        // give maxY 320.
        require(height > 0 && chunk.getMaxBuildHeight() - 1 == maxY - 1,
                "Supplemental BE guard requires consistent chunk height bounds");
        final int columnBlockBudget = Math.multiplyExact(height, 16 * 16);
        // With height 384 the column holds 384 * 256 = 98,304 blocks, so the 65,536 cap is the
        // limit used.
        final int targetBudget = Math.min(columnBlockBudget, MAX_BLOCK_ENTITIES_PER_CHUNK);
        require(targets.size() <= targetBudget, "Supplemental BE guard target budget exceeded");
        int scanned = 0;
        for (final BlockPos target : targets)
        {
            // Counting during iteration also stops a set that yields more elements than its size()
            // reported.
            require(++scanned <= targetBudget, "Supplemental BE guard target traversal budget exceeded");
            requireOwnPosition(chunk, target, minY, maxY);
        }
        final Set<BlockPos> existingPositions = chunk.getBlockEntitiesPos();
        final int existingBudget = Math.min(columnBlockBudget, MAX_BLOCK_ENTITIES_PER_CHUNK);
        require(existingPositions.size() <= existingBudget,
                "Supplemental BE guard existing-entry budget exceeded");
        scanned = 0;
        for (final BlockPos position : existingPositions)
        {
            require(++scanned <= existingBudget,
                    "Supplemental BE guard existing-entry traversal budget exceeded");
            requireOwnPosition(chunk, position, minY, maxY);
            // Any target that already has an existing entry is rejected before its state is
            // examined.
            if (targets.contains(position))
            {
                throw new IllegalStateException("Supplemental target would overwrite an existing block entity at " + position);
            }
            final BlockState state = chunk.getBlockState(position);
            final CompoundTag pending = chunk.getBlockEntityNbt(position);
            // An existing entry is kept only if its state carries a block entity and it has either
            // no pending NBT or pending NBT accepted by retainedPending.
            if (state.hasBlockEntity() && (pending == null || retainedPending(pending, state))) continue;
            throw new IllegalStateException("Native flush would remove an unrelated block entity at " + position);
        }
    }

    private static boolean retainedPending(final CompoundTag pending, final BlockState state)
    {
        // A DUMMY id is accepted outright; any other id must parse and resolve to a registered
        // type valid for the state, so an empty or unparseable id yields false.
        final String rawId = Port211.getStringOr(pending, "id", "");
        if ("DUMMY".equals(rawId)) return true;
        final ResourceLocation id = ResourceLocation.tryParse(rawId);
        final BlockEntityType<?> expected = id == null ? null : BuiltInRegistries.BLOCK_ENTITY_TYPE.get(id);
        return expected != null && expected.isValid(state);
    }

    private static void requireOwnPosition(
            final ChunkAccess chunk, final BlockPos position, final int minY, final int maxY)
    {
        // floorDiv maps negative coordinates to the right chunk, e.g. x = -1 gives chunk -1 rather
        // than 0.
        require(position != null
                        && Math.floorDiv(position.getX(), 16) == chunk.getPos().x
                        && Math.floorDiv(position.getZ(), 16) == chunk.getPos().z
                        && position.getY() >= minY
                        && position.getY() < maxY,
                "Supplemental BE guard cannot inspect a foreign/out-of-height position: " + position);
    }

    private static void require(final boolean condition, final String message)
    {
        if (!condition) throw new IllegalStateException(message);
    }
}
