/*
 * Routes world generation region reads and writes through the two configured feature write scopes,
 * and brackets chunk lookups with native observation hooks. Each write path asks the V4 scope
 * first, then the other scope, and only then calls the original method, so a refusal from either
 * skips the original write. Refused writes report false and refused block entity reads return
 * null; nothing is thrown.
 */
package com.ixnovik.cities.compat.lostcities.mixin;

import com.ixnovik.cities.compat.lostcities.DtcConfiguredFeatureWriteScope;
import com.ixnovik.cities.compat.lostcities.DtcNativeDriverObservationScope;
import com.ixnovik.cities.compat.lostcities.DtcNativePostTodoScope;
import com.ixnovik.cities.compat.lostcities.DtcV4ConfiguredFeatureWriteScope;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WorldGenRegion.class)
abstract class DtcWorldGenRegionMixin {
    private static final String GET_CHUNK =
            "getChunk(IILnet/minecraft/world/level/chunk/status/ChunkStatus;Z)Lnet/minecraft/world/level/chunk/ChunkAccess;";
    private static final String ENSURE_CAN_WRITE =
            "ensureCanWrite(Lnet/minecraft/core/BlockPos;)Z";
    private static final String SET_BLOCK =
            "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z";
    private static final String GET_BLOCK_ENTITY =
            "getBlockEntity(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/entity/BlockEntity;";
    private static final String ADD_FRESH_ENTITY =
            "addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z";

    @WrapMethod(method = GET_CHUNK,
            require = 1,
            expect = 1,
            allow = 1)
    private ChunkAccess dtcCities$observeExactNativeChunkAccess(
            int chunkX,
            int chunkZ,
            ChunkStatus status,
            boolean nonEmpty,
            Operation<ChunkAccess> operation) {
        WorldGenRegion region = (WorldGenRegion)(Object)this;
        DtcNativeDriverObservationScope.beforeRegionChunkAccess(
                region, chunkX, chunkZ);
        DtcNativePostTodoScope.beforeRegionChunkAccess(region, chunkX, chunkZ);
        ChunkAccess access = operation.call(chunkX, chunkZ, status, nonEmpty);
        DtcNativePostTodoScope.afterRegionChunkAccess(region, access);
        DtcNativeDriverObservationScope.afterRegionChunkAccess(region, access);
        return access;
    }

    @WrapMethod(method = ENSURE_CAN_WRITE,
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardEnsureCanWrite(
            BlockPos pos,
            Operation<Boolean> operation) {
        WorldGenRegion region = (WorldGenRegion)(Object)this;
        // Short-circuit order means the original check runs only after both scopes allow the
        // position, so it is never run for a refused position.
        return DtcV4ConfiguredFeatureWriteScope.allowsEnsureCanWrite(
                region, pos)
                && DtcConfiguredFeatureWriteScope.allowsEnsureCanWrite(region, pos)
                && operation.call(pos);
    }

    @WrapMethod(method = SET_BLOCK,
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardSetBlock(
            BlockPos pos,
            BlockState state,
            int flags,
            int recursionLeft,
            Operation<Boolean> operation) {
        WorldGenRegion region = (WorldGenRegion)(Object)this;
        // The V4 scope also sees the block state, while the other scope judges by position alone;
        // flags and recursion depth pass through untouched.
        return DtcV4ConfiguredFeatureWriteScope.allowsSetBlock(
                region, pos, state)
                && DtcConfiguredFeatureWriteScope.allowsSetBlock(region, pos)
                && operation.call(pos, state, flags, recursionLeft);
    }

    @WrapMethod(method = GET_BLOCK_ENTITY,
            require = 1,
            expect = 1,
            allow = 1)
    private BlockEntity dtcCities$guardBlockEntityAccess(
            BlockPos pos,
            Operation<BlockEntity> operation) {
        WorldGenRegion region = (WorldGenRegion)(Object)this;
        // Block entity access is treated as a write: a refusal from either scope yields null
        // instead of the entity, and the second check reuses the set-block permission.
        if (!DtcV4ConfiguredFeatureWriteScope.allowsWrite(region, pos)) {
            return null;
        }
        return DtcConfiguredFeatureWriteScope.allowsSetBlock(region, pos)
                ? operation.call(pos)
                : null;
    }

    @WrapMethod(method = ADD_FRESH_ENTITY,
            require = 1,
            expect = 1,
            allow = 1)
    private boolean dtcCities$guardAddFreshEntity(
            Entity entity,
            Operation<Boolean> operation) {
        WorldGenRegion region = (WorldGenRegion)(Object)this;
        // The entity is judged only by the block position it occupies, so that single position
        // decides whether it is added.
        BlockPos pos = entity.blockPosition();
        if (!DtcV4ConfiguredFeatureWriteScope.allowsWrite(region, pos)) {
            return false;
        }
        return DtcConfiguredFeatureWriteScope.allowsAddFreshEntity(region, pos)
                && operation.call(entity);
    }
}
