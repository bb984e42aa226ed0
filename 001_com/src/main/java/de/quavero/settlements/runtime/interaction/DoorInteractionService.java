package de.quavero.settlements.runtime.interaction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Opens and closes doors from the interaction key, always with empty hands, so a held item is
 * never used on the door. Besides vanilla doors, trapdoors and gates it operates the multi-block
 * doors: a hit on any position such a door names in
 * {@link DoorInteractionBounds#protectedInteractionPositions} operates that door.
 */
public final class DoorInteractionService {
    /** How far from the hit block a multi-block door's own block may stand. */
    private static final int ASSEMBLY_REACH = 2;

    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /** False when no door is targeted; true once a door is, whether or not it moved. */
    public boolean onInteractionKey(ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        BlockHitResult hit = serverRay(player);
        if (hit == null) return false;
        ServerLevel level = player.serverLevel();
        BlockPos doorPos = doorAt(level, hit.getBlockPos());
        if (doorPos == null) return false;
        if (!level.isLoaded(doorPos) || !level.getWorldBorder().isWithinBounds(doorPos)
                || !level.mayInteract(player, doorPos)) {
            return true;
        }
        // One request per player per game tick.
        long now = level.getGameTime();
        Long previous = lastKeyRequest.put(player, now);
        if (previous != null && now <= previous) return true;
        BlockHitResult doorHit = doorPos.equals(hit.getBlockPos()) ? hit
                : new BlockHitResult(hit.getLocation(), hit.getDirection(), doorPos, hit.isInside());
        BlockInteractionService.useBlockWithoutHeldItems(player, level, level.getBlockState(doorPos), doorHit);
        return true;
    }

    public void clear() {
        lastKeyRequest.clear();
    }

    /** The door operated from this position: the block itself, or a multi-block door naming it. */
    private static BlockPos doorAt(ServerLevel level, BlockPos hitPos) {
        BlockState hitState = level.getBlockState(hitPos);
        if (isDoor(hitState)) return hitPos;
        for (BlockPos candidate : BlockPos.betweenClosed(hitPos.offset(-ASSEMBLY_REACH, -ASSEMBLY_REACH, -ASSEMBLY_REACH),
                hitPos.offset(ASSEMBLY_REACH, ASSEMBLY_REACH, ASSEMBLY_REACH))) {
            BlockState state = level.getBlockState(candidate);
            if (state.getBlock() instanceof DoorInteractionBounds bounds
                    && bounds.protectedInteractionPositions(level, candidate, state).contains(hitPos)) {
                return candidate.immutable();
            }
        }
        return null;
    }

    private static boolean isDoor(BlockState state) {
        return state.getBlock() instanceof DoorBlock || state.getBlock() instanceof TrapDoorBlock
                || state.getBlock() instanceof FenceGateBlock || state.getBlock() instanceof DoorInteractionBounds;
    }

    private static BlockHitResult serverRay(ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle().scale(player.blockInteractionRange() + 0.25D));
        HitResult hit = player.serverLevel().clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        return hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                && player.canInteractWithBlock(block.getBlockPos(), 0.25D) ? block : null;
    }
}
