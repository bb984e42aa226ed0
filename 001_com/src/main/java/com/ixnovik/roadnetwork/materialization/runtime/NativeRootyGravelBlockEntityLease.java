/*
 * Holds a block entity aside while its cell is swapped for a plain block, and can put it back.
 * capture takes a Snapshot of the root state and its fully saved entity tag, but only when the
 * live entity is exactly the expected kind at the expected position. matches re-captures and
 * compares tags, and replace swaps the block after confirming the snapshot still holds. restore
 * reverses that swap and rebuilds the entity from the snapshot tag. replace and restore check the
 * chunk before and after writing and throw IllegalStateException with a short code on any
 * mismatch.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import de.calsator.world.port211.Port211;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

final class NativeRootyGravelBlockEntityLease {

    /**
     * Passed as the flags argument of both StateSetter calls, so replace and restore write with
     * the same flags.
     */
    private static final int SUPPRESS_SIDE_EFFECTS = 768;

    private NativeRootyGravelBlockEntityLease() {
    }

    @FunctionalInterface
    interface StateSetter {
        void set(BlockPos pos, BlockState state, int flags);
    }

    record Snapshot(BlockState state, CompoundTag tag) {
        Snapshot {
            if (state == null || tag == null) {
                throw new IllegalArgumentException("ROOTY_SNAPSHOT_MISSING");
            }
            // The tag is copied on construction, so later edits to the caller's tag cannot change
            // what matches or restore compare against.
            tag = tag.copy();
        }
    }

    static Snapshot capture(LevelChunk chunk, BlockPos pos, BlockState state) {
        // Null is the refusal signal throughout capture. A cell with any stored block-entity NBT
        // is refused before the live entity map is consulted.
        if (chunk == null || pos == null || state == null
                || !state.equals(chunk.getBlockState(pos))
                || !rootState(state)
                || chunk.getBlockEntityNbt(pos) != null) {
            return null;
        }
        Map<BlockPos, BlockEntity> entities = chunk.getBlockEntities();
        if (!entities.containsKey(pos)) {
            return null;
        }
        BlockEntity entity = entities.get(pos);
        if (entity == null || entity.isRemoved() || !entity.getBlockPos().equals(pos)
                || !entity.getBlockState().equals(state)
                || !entity.getClass().getName().equals(NativeRootyGravelFootpathWrite.ENTITY_CLASS)
                || !NativeRootyGravelFootpathWrite.ENTITY_TYPE.equals(String.valueOf(
                BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(entity.getType())))
                || !entity.getType().isValid(state)) {
            return null;
        }
        // The full-metadata save includes the id and coordinates, which exactTag then checks
        // against the expected type, species and this position.
        CompoundTag tag = entity.saveWithFullMetadata(chunk.getLevel().registryAccess());
        if (!exactTag(tag, pos)) {
            return null;
        }
        return new Snapshot(state, tag);
    }

    static boolean matches(LevelChunk chunk, BlockPos pos, Snapshot snapshot) {
        if (chunk == null || pos == null || snapshot == null
                || !snapshot.state().equals(chunk.getBlockState(pos))) {
            return false;
        }
        // Re-capturing applies every capture check to the current entity; only then are the two
        // tags compared for equality.
        Snapshot current = capture(chunk, pos, snapshot.state());
        return current != null && current.tag().equals(snapshot.tag());
    }

    static void replace(LevelChunk chunk,
                        BlockPos pos,
                        Snapshot expectedSnapshot,
                        BlockState replacement,
                        StateSetter setter) {
        if (!matches(chunk, pos, expectedSnapshot) || replacement == null || replacement.hasBlockEntity()) {
            throw new IllegalStateException("ROOTY_BE_SOURCE_CHANGED");
        }
        setter.set(pos, replacement, SUPPRESS_SIDE_EFFECTS);
        // After the write, the cell must hold exactly the replacement, with no block entity
        // position and no stored NBT left; otherwise the swap is reported as a mismatch.
        if (!replacement.equals(chunk.getBlockState(pos))
                || chunk.getBlockEntitiesPos().contains(pos)
                || chunk.getBlockEntityNbt(pos) != null) {
            throw new IllegalStateException("ROOTY_BE_REPLACEMENT_MISMATCH");
        }
    }

    static void restore(LevelChunk chunk,
                        BlockPos pos,
                        Snapshot snapshot,
                        BlockState expectedReplacement,
                        StateSetter setter) {
        if (chunk == null || pos == null || snapshot == null || expectedReplacement == null
                || !expectedReplacement.equals(chunk.getBlockState(pos))
                || chunk.getBlockEntitiesPos().contains(pos)
                || chunk.getBlockEntityNbt(pos) != null) {
            throw new IllegalStateException("ROOTY_BE_ROLLBACK_SOURCE_CHANGED");
        }
        setter.set(pos, snapshot.state(), SUPPRESS_SIDE_EFFECTS);
        if (!snapshot.state().equals(chunk.getBlockState(pos))) {
            throw new IllegalStateException("ROOTY_BE_ROLLBACK_STATE_MISMATCH");
        }
        // Setting the root state may leave an entity at pos. Removing it first lets the decoded
        // entity be registered in its place.
        chunk.removeBlockEntity(pos);
        BlockEntity restored = BlockEntity.loadStatic(
                pos,
                snapshot.state(),
                snapshot.tag().copy(),
                chunk.getLevel().registryAccess());
        if (restored == null
                || !restored.getClass().getName().equals(NativeRootyGravelFootpathWrite.ENTITY_CLASS)) {
            throw new IllegalStateException("ROOTY_BE_ROLLBACK_DECODE_FAILED");
        }
        chunk.addAndRegisterBlockEntity(restored);
        // The rebuilt entity must save to a tag equal to the snapshot's, showing that the round
        // trip kept its data.
        if (!matches(chunk, pos, snapshot)) {
            throw new IllegalStateException("ROOTY_BE_ROLLBACK_NBT_MISMATCH");
        }
    }

    private static boolean rootState(BlockState state) {
        ResourceLocation key = BuiltInRegistries.BLOCK.getKey(state.getBlock());
        return key != null && NativeRootyGravelFootpathWrite.exactNativeRootState(state);
    }

    private static boolean exactTag(CompoundTag tag, BlockPos pos) {
        return tag != null
                && NativeRootyGravelFootpathWrite.ENTITY_TYPE.equals(Port211.getStringOr(tag, "id", ""))
                && NativeRootyGravelFootpathWrite.SPECIES.equals(Port211.getStringOr(tag, "species", ""))
                && Port211.getIntOr(tag, "x", Integer.MIN_VALUE) == pos.getX()
                && Port211.getIntOr(tag, "y", Integer.MIN_VALUE) == pos.getY()
                && Port211.getIntOr(tag, "z", Integer.MIN_VALUE) == pos.getZ();
    }
}
