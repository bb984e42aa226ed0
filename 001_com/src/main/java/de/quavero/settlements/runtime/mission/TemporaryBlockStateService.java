/*
 * Replaces a world block with a temporary state under a named lease and later puts the original
 * back. Before placing, it saves the prior block state as JSON and any block entity as SNBT into
 * SettlementIndexSavedData, keyed by lease id. restore reads that record, rebuilds the block and
 * its block entity, and deletes the record only once both succeed. A second placement under the
 * same lease is settled by existingLeaseAction, and every change must run on the server thread.
 */
package de.quavero.settlements.runtime.mission;

import com.google.gson.JsonParser;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.serialization.JsonOps;

import de.quavero.settlements.runtime.api.WorldPoint;
import de.quavero.settlements.runtime.index.SettlementIndexSavedData;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TemporaryBlockStateService {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemporaryBlockStateService.class);

    public boolean place(ServerLevel level, BlockPos pos, BlockState state, String leaseId) {
        return placeInternal(level, pos, state, leaseId, false);
    }

    boolean placeOrRepair(ServerLevel level, BlockPos pos, BlockState state, String leaseId) {
        return placeInternal(level, pos, state, leaseId, true);
    }

    /**
     * repairExisting only matters when the lease sits at the same position but the block has since
     * changed. place reports success without touching the block, while placeOrRepair sets it
     * again.
     */
    private boolean placeInternal(ServerLevel level, BlockPos pos, BlockState state, String leaseId, boolean repairExisting) {
        requireServerThread(level);
        if (!level.hasChunkAt(pos)) return false;
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        var existing = data.blockSnapshot(leaseId);
        if (existing.isPresent()) {
            // An existing snapshot is never rewritten, so the block recorded on the first
            // placement stays the one that restore brings back.
            return switch (existingLeaseAction(existing.get(), WorldPoint.of(level, pos), level.getBlockState(pos).equals(state))) {
                case REJECT, ABSENT -> false;
                case ALREADY_APPLIED -> true;
                case REPAIR -> !repairExisting || level.setBlock(pos, state, 3);
            };
        }
        // Remember the original block so restore() can put it back later.
        BlockState previous = level.getBlockState(pos);
        String blockState = BlockState.CODEC.encodeStart(JsonOps.INSTANCE, previous).getOrThrow().toString();
        BlockEntity entity = level.getBlockEntity(pos);
        String snbt = entity == null ? "" : NbtUtils.structureToSnbt(entity.saveWithFullMetadata(level.registryAccess()));
        // The snapshot is stored before the block changes. If storage refuses, the world is left
        // untouched.
        if (!data.storeBlockSnapshot(new StoredBlockSnapshot(leaseId, WorldPoint.of(level, pos), blockState, snbt))) return false;
        if (!level.setBlock(pos, state, 3)) {
            // The record is dropped so that a lease never refers to a block that was never
            // replaced.
            data.removeBlockSnapshot(leaseId);
            return false;
        }
        return true;
    }

    /**
     * Example: a snapshot at a given dimension and position, requested at that same point, gives
     * ALREADY_APPLIED if the live block equals the wanted state and REPAIR otherwise. A different
     * point gives REJECT, and a null snapshot gives ABSENT.
     */
    static ExistingLeaseAction existingLeaseAction(StoredBlockSnapshot snapshot, WorldPoint requested, boolean alreadyApplied) {
        if (snapshot == null) return ExistingLeaseAction.ABSENT;
        if (!snapshot.position().equals(requested)) return ExistingLeaseAction.REJECT;
        return alreadyApplied ? ExistingLeaseAction.ALREADY_APPLIED : ExistingLeaseAction.REPAIR;
    }

    enum ExistingLeaseAction {
        ABSENT,
        REJECT,
        ALREADY_APPLIED,
        REPAIR
    }

    public boolean restore(ServerLevel level, String leaseId) {
        requireServerThread(level);
        SettlementIndexSavedData data = SettlementIndexSavedData.get(level.getServer());
        StoredBlockSnapshot snapshot = data.blockSnapshot(leaseId).orElse(null);
        // A missing lease counts as already restored, so hiding twice still reports success.
        if (snapshot == null) return true;
        if (!snapshot.position().dimension().equals(level.dimension().location().toString())) return false;
        BlockPos pos = snapshot.position().blockPos();
        if (!level.hasChunkAt(pos)) return false;
        try {
            BlockState state = BlockState.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(snapshot.blockStateJson())).getOrThrow();
            // setBlock returns false when nothing changes, so a block that already matches the
            // saved state is treated as restored.
            if (!level.setBlock(pos, state, 3) && !level.getBlockState(pos).equals(state)) return false;
            if (!snapshot.blockEntitySnbt().isBlank()) {
                BlockEntity entity = BlockEntity.loadStatic(pos, state, NbtUtils.snbtToStructure(snapshot.blockEntitySnbt()), level.registryAccess());
                if (entity == null) return false;
                level.setBlockEntity(entity);
            }
            // Any earlier false return or exception keeps the record, so a later call can retry
            // the restore.
            data.removeBlockSnapshot(leaseId);
            return true;
        } catch (RuntimeException | CommandSyntaxException e) {
            LOGGER.error("Failed to restore temporary DTC block lease {} at {}", leaseId, pos, e);
            return false;
        }
    }

    private static void requireServerThread(ServerLevel level) {
        // Throws IllegalStateException when called from any other thread, before any world or
        // saved data is touched.
        if (!level.getServer().isSameThread()) throw new IllegalStateException("temporary mission blocks must be changed on the server thread");
    }
}
