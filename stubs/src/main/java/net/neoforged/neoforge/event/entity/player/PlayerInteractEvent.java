// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.event.entity.player.PlayerInteractEvent): a player's click on a block.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final Direction face;
    private InteractionResult cancellationResult = InteractionResult.PASS;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, Direction face) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.face = face;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    public Direction getFace() {
        return face;
    }

    public Level getLevel() {
        return getEntity().level();
    }

    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    /** A right-click on an entity. */
    public static class EntityInteract extends PlayerInteractEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.Entity target;

        public EntityInteract(Player player, InteractionHand hand, net.minecraft.world.entity.Entity target) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
        }

        public net.minecraft.world.entity.Entity getTarget() {
            return target;
        }
    }

    /** A right-click on a precise point of an entity, posted before {@link EntityInteract}. */
    public static class EntityInteractSpecific extends PlayerInteractEvent implements ICancellableEvent {
        private final net.minecraft.world.entity.Entity target;
        private final net.minecraft.world.phys.Vec3 localPos;

        public EntityInteractSpecific(Player player, InteractionHand hand, net.minecraft.world.entity.Entity target,
                net.minecraft.world.phys.Vec3 localPos) {
            super(player, hand, target.blockPosition(), null);
            this.target = target;
            this.localPos = localPos;
        }

        public net.minecraft.world.entity.Entity getTarget() {
            return target;
        }

        public net.minecraft.world.phys.Vec3 getLocalPos() {
            return localPos;
        }
    }

    /**
     * This stub does not override setCanceled, so cancelling leaves useBlock and useItem at
     * whatever they hold. NeoForge's RightClickBlock sets both to FALSE when it is cancelled.
     */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        private final net.minecraft.world.phys.BlockHitResult hitVec;
        private net.neoforged.neoforge.common.util.TriState useBlock = net.neoforged.neoforge.common.util.TriState.DEFAULT;
        private net.neoforged.neoforge.common.util.TriState useItem = net.neoforged.neoforge.common.util.TriState.DEFAULT;

        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, net.minecraft.world.phys.BlockHitResult hitVec) {
            super(player, hand, pos, hitVec.getDirection());
            this.hitVec = hitVec;
        }

        public net.minecraft.world.phys.BlockHitResult getHitVec() {
            return hitVec;
        }

        public net.neoforged.neoforge.common.util.TriState getUseBlock() {
            return useBlock;
        }

        public void setUseBlock(net.neoforged.neoforge.common.util.TriState useBlock) {
            this.useBlock = useBlock;
        }

        public net.neoforged.neoforge.common.util.TriState getUseItem() {
            return useItem;
        }

        public void setUseItem(net.neoforged.neoforge.common.util.TriState useItem) {
            this.useItem = useItem;
        }
    }
}
