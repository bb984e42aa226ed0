/*
 * Runs block interactions on the server from a dedicated key instead of a mouse right-click, and
 * blocks ordinary mouse use of blocks. Each key handler checks the player's state, casts its own
 * server-side ray and checks permissions. It then applies a once-per-tick throttle per player.
 * After that it either posts a RightClickBlock event for the safezone wrench or runs a staged use:
 * main-hand item, then the block with empty hands, then the off-hand item. Each stage captures the
 * player and world state in a BooleanSupplier and checks it again after every event post and block
 * call. A thread-local depth counter marks work run through runKeyboardDispatch, and the mouse
 * suppressor lets those events pass.
 */
package de.quavero.settlements.runtime.interaction;

import de.ixvenia.dtccore.api.InteractionIntentContext;
import de.quavero.settlements.runtime.mission.B7Auftrag;

import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class BlockInteractionService {
    /**
     * Item id of the wrench. isWrench matches it directly or through the item registry.
     */
    private static final ResourceLocation RF_WRENCH =
            ResourceLocation.parse("refurbished_furniture:wrench");
    /**
     * The two block ids are the only targets onSafezoneWrenchKey accepts for the wrench.
     */
    private static final ResourceLocation SAFEZONE_GENERATOR =
            ResourceLocation.parse("b7_zombies:safezone_generator");
    private static final ResourceLocation SAFEZONE_UV_LAMP =
            ResourceLocation.parse("b7_zombies:uv_wall_floodlight");
    /**
     * Nesting depth of runKeyboardDispatch on the current thread. A depth of 0 means no keyboard
     * dispatch is running, and keyboardDispatchActive treats only depth > 0 as active.
     */
    private static final ThreadLocal<Integer> KEYBOARD_DISPATCH_DEPTH =
            ThreadLocal.withInitial(() -> 0);

    /**
     * Game tick of each player's last request that passed validation. Both key handlers share this
     * map, so only one request per player can act in a given tick. The map has weak keys, so
     * entries go away with their players. Example: a request at tick 100 stores 100. A second
     * request at tick 100 finds previous 100 and now <= previous, so the key is consumed without
     * any action. A request at tick 101 goes ahead.
     */
    private final Map<ServerPlayer, Long> lastKeyRequest = new WeakHashMap<>();

    /**
     * Does nothing while a keyboard dispatch is running, for events InteractionIntentContext flags
     * as keyboard block only, and for events already cancelled. Otherwise a spectator or a player
     * with both hands empty gets the whole event cancelled with PASS. A player holding something
     * keeps item use, but block use is denied.
     */
    public void suppressMouseBlockUse(PlayerInteractEvent.RightClickBlock event) {
        if (!keyboardDispatchActive() && !InteractionIntentContext.isKeyboardBlockOnly(event)
                && !event.isCanceled()) {
            final Player player = event.getEntity();
            if (player.isSpectator() || (player.getMainHandItem().isEmpty()
                    && player.getOffhandItem().isEmpty())) {
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.PASS);
            } else {
                event.setUseBlock(TriState.FALSE);
            }
        }
    }

    /**
     * The depth is restored in finally, so an exception from the action cannot leave the thread
     * marked as dispatching. Nested calls go 0→1→2, and the inner finally puts back 1. The
     * outermost call removes the ThreadLocal entry instead of storing 0.
     */
    public void runKeyboardDispatch(final Runnable action) {
        Objects.requireNonNull(action, "action");
        final int previous = KEYBOARD_DISPATCH_DEPTH.get();
        KEYBOARD_DISPATCH_DEPTH.set(previous + 1);
        try {
            action.run();
        } finally {
            if (previous == 0) {
                KEYBOARD_DISPATCH_DEPTH.remove();
            } else {
                KEYBOARD_DISPATCH_DEPTH.set(previous);
            }
        }
    }

    /**
     * Returns false when the press should not count as handled: bad player state, open menu, no
     * wrench in the main hand, no ray hit, or a block that is not a safezone target. Once the
     * target matches it returns true, even when a later check stops the action.
     */
    public boolean onSafezoneWrenchKey(final ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty() || !isWrench(BuiltInRegistries.ITEM.getKey(held.getItem()))) {
            return false;
        }
        BlockHitResult hit = serverRay(player);
        if (hit == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos();
        BlockState state = level.getBlockState(pos);
        if (!isSafezoneWrenchTarget(BuiltInRegistries.ITEM.getKey(held.getItem()),
                BuiltInRegistries.BLOCK.getKey(state.getBlock()))) {
            return false;
        }
        // Any failed permission, feature or cooldown check consumes the key silently. Returning
        // true here keeps other handlers from acting on the same press.
        if (!mayUse(player, level, pos)
                || !player.mayBuild()
                || level.getServer().isUnderSpawnProtection(level, pos, player)
                || !state.getBlock().isEnabled(level.enabledFeatures())
                || !held.getItem().isEnabled(level.enabledFeatures())
                || player.getCooldowns().isOnCooldown(held.getItem())) {
            return true;
        }
        // The tick is stored before the comparison, so even a request rejected here moves the
        // throttle forward.
        long now = level.getGameTime();
        Long previous = lastKeyRequest.put(player, now);
        if (previous != null && now <= previous) {
            return true;
        }
        // The event result is discarded. Returning true only reports that the key was consumed.
        useSafezoneWrench(player, hit);
        return true;
    }

    /**
     * Works like the wrench handler but needs no particular item. It returns false only when the
     * player state is invalid or the ray hits nothing.
     */
    public boolean onInteractionKey(final ServerPlayer player) {
        if (player.isRemoved() || !player.isAlive() || player.isSpectator()
                || player.isUsingItem() || player.containerMenu != player.inventoryMenu) {
            return false;
        }
        BlockHitResult hit = serverRay(player);
        if (hit == null) {
            return false;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = hit.getBlockPos();
        if (!mayUse(player, level, pos)) {
            return true;
        }
        // The state read here is passed on and becomes the reference that every later blockContext
        // check compares against by identity.
        BlockState state = level.getBlockState(pos);
        if (!state.getBlock().isEnabled(level.enabledFeatures())) {
            return true;
        }
        long now = level.getGameTime();
        Long previous = lastKeyRequest.put(player, now);
        if (previous != null && now <= previous) {
            return true;
        }
        useBlockFromKey(player, level, state, hit);
        return true;
    }

    /**
     * Both snapshots are built before any stage runs, so all three stages compare against the same
     * tick, hands and block state. Each stage clears the shared flag and sets it only on paths
     * that allow a later stage. The chain stops when the flag is false, when the result consumes
     * the action or is FAIL, or when the occupied snapshot no longer holds. Example: with an empty
     * main hand, the main-hand stage returns PASS with the flag set from the context, so the block
     * stage runs.
     */
    static InteractionResult useBlockFromKey(
            final ServerPlayer player, final ServerLevel level, final BlockState state,
            final BlockHitResult hit) {
        BooleanSupplier hasOccupiedContext =
                blockContext(player, level, state, hit, false);
        BooleanSupplier hasEmptyHandsContext =
                blockContext(player, level, state, hit, true);
        boolean[] canFallbackAfterMainHand = new boolean[1];
        InteractionResult mainHandResult = useHeldItemOnBlock(
                player, level, state, hit, InteractionHand.MAIN_HAND,
                canFallbackAfterMainHand, hasOccupiedContext);
        if (!canFallbackAfterMainHand[0]
                || mainHandResult.consumesAction()
                || mainHandResult == InteractionResult.FAIL
                || !hasOccupiedContext.getAsBoolean()) {
            return mainHandResult;
        }
        InteractionResult blockResult = useBlockWithoutHeldItems(
                player, level, state, hit, canFallbackAfterMainHand, hasOccupiedContext,
                hasEmptyHandsContext);
        if (!canFallbackAfterMainHand[0]
                || blockResult.consumesAction()
                || blockResult == InteractionResult.FAIL
                || !hasOccupiedContext.getAsBoolean()) {
            return blockResult;
        }
        return useHeldItemOnBlock(
                player, level, state, hit, InteractionHand.OFF_HAND,
                canFallbackAfterMainHand, hasOccupiedContext);
    }

    /**
     * Convenience overload for callers that do not need the fallback flag. A throwaway array
     * receives it.
     */
    static InteractionResult useBlockWithoutHeldItems(
            final ServerPlayer player, final ServerLevel level,
            final BlockState state, final BlockHitResult hit) {
        return useBlockWithoutHeldItems(player, level, state, hit, new boolean[1]);
    }

    /**
     * Builds both snapshots now, from the state and hit it is given.
     */
    static InteractionResult useBlockWithoutHeldItems(
            final ServerPlayer player, final ServerLevel level,
            final BlockState state, final BlockHitResult hit,
            final boolean[] canFallbackAfterEmptyHand) {
        return useBlockWithoutHeldItems(player, level, state, hit,
                canFallbackAfterEmptyHand,
                blockContext(player, level, state, hit, false),
                blockContext(player, level, state, hit, true));
    }

    /**
     * The flag is cleared first, so every early return leaves it false. The empty-hands snapshot
     * needs both hand stacks to be ItemStack.EMPTY by reference, and it is checked again before
     * posting, after posting and after useItemOn, because listeners or the block can change the
     * player. A consuming useItemOn fires ITEM_USED_ON_BLOCK and returns with no fallback.
     * PASS_TO_DEFAULT_BLOCK_INTERACTION goes on to useWithoutItem.
     */
    private static InteractionResult useBlockWithoutHeldItems(
            final ServerPlayer player, final ServerLevel level,
            final BlockState state, final BlockHitResult hit,
            final boolean[] canFallbackAfterEmptyHand,
            final BooleanSupplier hasOccupiedContext,
            final BooleanSupplier hasEmptyHandsContext) {
        canFallbackAfterEmptyHand[0] = false;
        if (!hasOccupiedContext.getAsBoolean()) {
            return InteractionResult.PASS;
        }
        PlayerInteractEvent.RightClickBlock event =
                new PlayerInteractEvent.RightClickBlock(
                        player, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit);
        event.setUseItem(TriState.FALSE);
        InteractionResult result = InteractionIntentContext.callKeyboardBlockOnlyWithEmptyHands(
                event, () -> {
                    if (!hasEmptyHandsContext.getAsBoolean()) {
                        return InteractionResult.PASS;
                    }
                    NeoForge.EVENT_BUS.post(event);
                    if (event.isCanceled()) {
                        return event.getCancellationResult();
                    }
                    if (event.getUseBlock() == TriState.FALSE) {
                        return InteractionResult.PASS;
                    }
                    if (!hasEmptyHandsContext.getAsBoolean()) {
                        return InteractionResult.PASS;
                    }
                    ItemInteractionResult itemResult = state.useItemOn(
                            ItemStack.EMPTY, level, player, InteractionHand.MAIN_HAND, hit);
                    InteractionResult itemInteraction = itemResult.result();
                    if (itemInteraction.consumesAction()) {
                        CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(
                                player, hit.getBlockPos(), ItemStack.EMPTY);
                        return itemInteraction;
                    }
                    if (!hasEmptyHandsContext.getAsBoolean()) {
                        return itemInteraction;
                    }
                    if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                        InteractionResult blockResult = state.useWithoutItem(level, player, hit);
                        if (blockResult.consumesAction()) {
                            CriteriaTriggers.DEFAULT_BLOCK_USE.trigger(player, hit.getBlockPos());
                        }
                        canFallbackAfterEmptyHand[0] = hasEmptyHandsContext.getAsBoolean();
                        return blockResult;
                    }
                    canFallbackAfterEmptyHand[0] = hasEmptyHandsContext.getAsBoolean();
                    return itemInteraction;
                });
        // Fallback also needs the occupied snapshot to still hold, so that a changed hand or block
        // after the call ends the chain.
        canFallbackAfterEmptyHand[0] =
                canFallbackAfterEmptyHand[0] && hasOccupiedContext.getAsBoolean();
        return result;
    }

    /**
     * Forgets every throttle tick, so the next request from any player goes ahead.
     */
    public void clear() {
        lastKeyRequest.clear();
    }

    /**
     * Overload that takes its own occupied snapshot and discards the fallback flag.
     */
    static InteractionResult useHeldItemOnBlock(
            final ServerPlayer player, final ServerLevel level, final BlockState state,
            final BlockHitResult hit, final InteractionHand hand) {
        return useHeldItemOnBlock(player, level, state, hit, hand, new boolean[1],
                blockContext(player, level, state, hit, false));
    }

    /**
     * The flag is cleared first and set again only on the skip paths and after a completed
     * useItemOn.
     */
    private static InteractionResult useHeldItemOnBlock(
            final ServerPlayer player, final ServerLevel level, final BlockState state,
            final BlockHitResult hit, final InteractionHand hand,
            final boolean[] canFallbackAfterHand, final BooleanSupplier hasInteractionContext) {
        canFallbackAfterHand[0] = false;
        if (!hasInteractionContext.getAsBoolean()) {
            return InteractionResult.PASS;
        }
        if (player.isSecondaryUseActive()) {
            // While sneaking, skip the held item and let the caller fall through.
            canFallbackAfterHand[0] = true;
            return InteractionResult.PASS;
        }
        ItemStack itemStack = player.getItemInHand(hand);
        // && binds tighter than ||, so the worn-out test applies only to damageable items.
        // Example: max damage 250 and damage 250 means the stack is skipped with PASS.
        if (itemStack.isEmpty()
                || !itemStack.isItemEnabled(level.enabledFeatures())
                || itemStack.isDamageableItem()
                && itemStack.getDamageValue() >= itemStack.getMaxDamage()) {
            canFallbackAfterHand[0] = hasInteractionContext.getAsBoolean();
            return InteractionResult.PASS;
        }

        // Item use is denied on the event, so listeners that allow the block path lead only to
        // useItemOn.
        PlayerInteractEvent.RightClickBlock event =
                new PlayerInteractEvent.RightClickBlock(player, hand, hit.getBlockPos(), hit);
        event.setUseItem(TriState.FALSE);
        return InteractionIntentContext.callKeyboardBlockOnly(event, () -> {
            NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) {
                return event.getCancellationResult();
            }
            if (event.getUseBlock() == TriState.FALSE) {
                return InteractionResult.PASS;
            }
            // The hand must still hold the same stack instance after the listeners, or the
            // interaction is dropped with PASS.
            if (!hasInteractionContext.getAsBoolean()
                    || player.getItemInHand(hand) != itemStack) {
                return InteractionResult.PASS;
            }

            // The copy is taken before useItemOn, which can change or shrink the stack, so the
            // advancement trigger sees the stack as it was clicked.
            ItemStack clickedStack = itemStack.copy();
            InteractionResult result = state.useItemOn(itemStack, level, player, hand, hit).result();
            if (result.consumesAction()) {
                CriteriaTriggers.ITEM_USED_ON_BLOCK.trigger(
                        player, hit.getBlockPos(), clickedStack);
            }
            if (result.shouldSwing()) {
                player.swing(hand, true);
            }
            canFallbackAfterHand[0] = hasInteractionContext.getAsBoolean();
            return result;
        });
    }

    /**
     * Values are captured when the supplier is created. The supplier returns true only while all
     * of them are unchanged by reference and the player is alive, not spectating, not using an
     * item and has only the inventory menu open. Because the game tick is captured too, the
     * supplier becomes false on the next tick. If the player has no connection it always returns
     * false. With requireEmptyHands set, both hands are compared with ItemStack.EMPTY instead of
     * the captured stacks.
     */
    private static BooleanSupplier blockContext(
            final ServerPlayer player, final ServerLevel level, final BlockState state,
            final BlockHitResult hit, final boolean requireEmptyHands) {
        ServerGamePacketListenerImpl connection = player.connection;
        AbstractContainerMenu menu = player.containerMenu;
        Inventory inventory = player.getInventory();
        int selectedSlot = inventory.selected;
        ItemStack mainHand = player.getMainHandItem();
        ItemStack offHand = player.getOffhandItem();
        GameType gameMode = player.gameMode.getGameModeForPlayer();
        long gameTime = level.getGameTime();
        BlockPos pos = hit.getBlockPos().immutable();
        return () -> connection != null
                && player.connection == connection
                && !player.isRemoved()
                && player.isAlive()
                && !player.isSpectator()
                && !player.isUsingItem()
                && player.level() == level
                && player.containerMenu == menu
                && menu == player.inventoryMenu
                && player.getInventory() == inventory
                && inventory.selected == selectedSlot
                && player.gameMode.getGameModeForPlayer() == gameMode
                && level.getGameTime() == gameTime
                && level.isLoaded(pos)
                && level.getBlockState(pos) == state
                && player.getMainHandItem() == (requireEmptyHands ? ItemStack.EMPTY : mainHand)
                && player.getOffhandItem() == (requireEmptyHands ? ItemStack.EMPTY : offHand);
    }

    /**
     * True only for a wrench aimed at one of the two safezone blocks.
     */
    static boolean isSafezoneWrenchTarget(
            final ResourceLocation item, final ResourceLocation block) {
        return isWrench(item)
                && (SAFEZONE_GENERATOR.equals(block) || SAFEZONE_UV_LAMP.equals(block));
    }

    /**
     * Matches the wrench id directly first. Otherwise it looks up that id in the item registry and
     * compares the registered key with the item. A null item, or a LinkageError or
     * RuntimeException from the lookup, gives false.
     */
    static boolean isWrench(final ResourceLocation item) {
        if (RF_WRENCH.equals(item)) {
            return true;
        }
        try {
            return item != null && BuiltInRegistries.ITEM.getOptional(RF_WRENCH)
                    .map(BuiltInRegistries.ITEM::getKey)
                    .filter(item::equals)
                    .isPresent();
        } catch (LinkageError | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Only posts the event, with item use denied. It returns the cancellation result if a listener
     * cancelled, else PASS. No item or block use happens here.
     */
    private static InteractionResult useSafezoneWrench(
            final ServerPlayer player, final BlockHitResult hit) {
        PlayerInteractEvent.RightClickBlock event =
                new PlayerInteractEvent.RightClickBlock(
                        player, InteractionHand.MAIN_HAND, hit.getBlockPos(), hit);
        event.setUseItem(TriState.FALSE);
        return InteractionIntentContext.callKeyboardBlockOnly(event, () -> {
            NeoForge.EVENT_BUS.post(event);
            return event.isCanceled() ? event.getCancellationResult() : InteractionResult.PASS;
        });
    }

    /**
     * get() on the withInitial ThreadLocal creates an entry, so a depth of 0 is removed again to
     * avoid leaving one on threads that never dispatch.
     */
    private static boolean keyboardDispatchActive() {
        int depth = KEYBOARD_DISPATCH_DEPTH.get();
        if (depth == 0) {
            KEYBOARD_DISPATCH_DEPTH.remove();
        }
        return depth > 0;
    }

    /**
     * Position checks shared by both handlers: the chunk is loaded, the position is inside the
     * world border, the level allows interaction, and the player's game mode does not restrict
     * block actions there.
     */
    private static boolean mayUse(
            final ServerPlayer player, final ServerLevel level,
            final BlockPos pos) {
        return level.isLoaded(pos)
                && level.getWorldBorder().isWithinBounds(pos)
                && level.mayInteract(player, pos)
                && !player.blockActionRestricted(
                level, pos, player.gameMode.getGameModeForPlayer());
    }

    /**
     * The ray runs from the eyes along the look direction for the interaction range plus 0.25; for
     * example a range of 4.5 gives 4.75 blocks. It hits outline shapes and ignores fluids. Only a
     * BLOCK hit that passes canInteractWithBlock with a 0.25 margin is kept. Otherwise null goes
     * to B7Auftrag.schildStrahl, whose result is returned and which callers check for null.
     */
    private static BlockHitResult serverRay(final ServerPlayer player) {
        Vec3 start = player.getEyePosition();
        Vec3 end = start.add(player.getLookAngle()
                .scale(player.blockInteractionRange() + 0.25));
        HitResult block = player.serverLevel().clip(new ClipContext(
                start, end, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        BlockHitResult eligibleBlock = block instanceof BlockHitResult candidate
                && block.getType() == HitResult.Type.BLOCK
                && player.canInteractWithBlock(candidate.getBlockPos(), 0.25) ? candidate : null;
        return B7Auftrag.schildStrahl(eligibleBlock, player);
    }
}
