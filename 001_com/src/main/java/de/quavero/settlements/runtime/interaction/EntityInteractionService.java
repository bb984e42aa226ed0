/*
 * Runs entity interactions on the server from a key press instead of a click. The key handler
 * checks the player, finds the entity under the crosshair with a block-clipped ray and ignores
 * animal carcasses. It checks the world border and reach, then throttles requests to one per
 * player per tick. Each hand is then tried in turn: the NeoForge hook first, then interactAt, then
 * interactOn. The handler stops at the first result that consumes the action or fails.
 */
package de.quavero.settlements.runtime.interaction;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.CommonHooks;

import org.jspecify.annotations.Nullable;

public final class EntityInteractionService {
    private static final ResourceLocation CARCASS =
            ResourceLocation.parse("b7_core:animal_carcass");

    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /**
     * Returns false only when the player state is invalid or no entity is targeted. Every later
     * outcome returns true, so the press counts as used even when nothing happens.
     */
    public boolean onInteractionKey(final ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        EntityHitResult hit = crosshairEntity(player);
        if (hit == null) {
            return false;
        }
        Entity target = hit.getEntity();
        if (CARCASS.equals(BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()))) {
            // Carcasses are not interacted with here; the key press is still consumed.
            return true;
        }
        ServerLevel level = player.serverLevel();
        if (!level.getWorldBorder().isWithinBounds(target.blockPosition())
                || !player.canInteractWithEntity(target.getBoundingBox(), 0.0)) {
            return true;
        }
        // Same per-tick throttle as for blocks, but kept in a separate map, so one block request
        // and one entity request can both act in the same tick.
        long now = level.getGameTime();
        Long previous = lastKeyRequest.put(player, now);
        if (previous != null && now <= previous) {
            return true;
        }
        // The hit point is made relative to the entity's position before it is passed to the hook
        // and interactAt.
        Vec3 location = hit.getLocation().subtract(target.position());
        // values() gives MAIN_HAND then OFF_HAND, so the off hand is tried only after the main
        // hand passes.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack before = player.getItemInHand(hand);
            // A disabled item in either hand ends the whole attempt, including the off hand.
            if (!before.isItemEnabled(level.enabledFeatures())) {
                return true;
            }
            ItemStack clickedStack = before.copy();
            InteractionResult result =
                    CommonHooks.onInteractEntityAt(player, target, location, hand);
            // A null from the hook means no listener decided, so the vanilla interactAt then
            // interactOn path runs.
            if (result == null) {
                result = target.interactAt(player, location, hand);
                if (!result.consumesAction() && result != InteractionResult.FAIL) {
                    result = player.interactOn(target, hand);
                }
            }
            if (result.consumesAction()) {
                // The copied pre-interaction stack is reported only when the result indicates item
                // use. Otherwise EMPTY is reported.
                CriteriaTriggers.PLAYER_INTERACTED_WITH_ENTITY.trigger(
                        player, result.indicateItemUse() ? clickedStack : ItemStack.EMPTY,
                        target);
                if (result.shouldSwing()) {
                    player.swing(hand, true);
                }
                return true;
            }
            if (result == InteractionResult.FAIL) {
                return true;
            }
        }
        return true;
    }

    public void clear() {
        lastKeyRequest.clear();
    }

    /**
     * Returns the entity under the player's crosshair within interaction range, or null.
     */
    static @Nullable EntityHitResult crosshairEntity(final ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 view = player.getLookAngle();
        // Uses the larger of the two reach values; for example block 4.5 and entity 3.0 gives 4.5.
        double range = Math.max(
                player.blockInteractionRange(), player.entityInteractionRange());
        Vec3 end = eye.add(view.scale(range));
        BlockHitResult block = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        double maximumDistanceSq = range * range;
        // A block hit shortens the ray and sets the distance limit to that hit, so entities behind
        // a block are not picked.
        if (block.getType() != HitResult.Type.MISS) {
            end = block.getLocation();
            maximumDistanceSq = eye.distanceToSqr(end);
        }
        // The search box is the player's box swept along the view by the range and grown by 1.
        // Spectators, non-pickable entities and anything sharing the player's root vehicle are
        // skipped, unless canRiderInteract allows it.
        return ProjectileUtil.getEntityHitResult(player, eye, end,
                player.getBoundingBox().expandTowards(view.scale(range)).inflate(1.0),
                target -> !target.isSpectator() && target.isPickable()
                        && (target.getRootVehicle() != player.getRootVehicle()
                        || target.canRiderInteract()),
                maximumDistanceSq);
    }
}
