// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.CampfireBlockEntity): four cooking slots with their timers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * This sends nothing to clients: getUpdateTag and getUpdatePacket keep the base empty tag and
 * null, while the game's campfire sends its items so they show on the fire.
 */
public class CampfireBlockEntity extends BlockEntity {
    /**
     * No method here places food or sets its cooking time, so only loaded data fills these slots
     * and timers; in the game, placing food sets both.
     */
    private final NonNullList<ItemStack> items = NonNullList.withSize(4, ItemStack.EMPTY);
    private final int[] cookingProgress = new int[4];
    private final int[] cookingTime = new int[4];

    public CampfireBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.CAMPFIRE, pos, state);
    }

    /**
     * Advances each slot's timer. The stand-in host loads no vanilla recipes, so a finished slot keeps
     * its item (a real host swaps in the recipe's result).
     */
    public static void cookTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        boolean changed = false;
        for (int slot = 0; slot < campfire.items.size(); slot++) {
            if (!campfire.items.get(slot).isEmpty() && campfire.cookingProgress[slot] < campfire.cookingTime[slot]) {
                campfire.cookingProgress[slot]++;
                changed = true;
            }
        }
        if (changed) {
            campfire.setChanged();
        }
    }

    public static void cooldownTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
        boolean changed = false;
        for (int slot = 0; slot < campfire.items.size(); slot++) {
            if (campfire.cookingProgress[slot] > 0) {
                campfire.cookingProgress[slot] = Math.max(0, campfire.cookingProgress[slot] - 2);
                changed = true;
            }
        }
        if (changed) {
            campfire.setChanged();
        }
    }

    /** Smoke and sizzle on the client; nothing is drawn. */
    public static void particleTick(Level level, BlockPos pos, BlockState state, CampfireBlockEntity campfire) {
    }

    public NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        items.clear();
        ContainerHelper.loadAllItems(tag, items, registries);
        int[] progress = tag.getIntArray("CookingTimes");
        System.arraycopy(progress, 0, cookingProgress, 0, Math.min(progress.length, 4));
        int[] total = tag.getIntArray("CookingTotalTimes");
        System.arraycopy(total, 0, cookingTime, 0, Math.min(total.length, 4));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        tag.putIntArray("CookingTimes", cookingProgress);
        tag.putIntArray("CookingTotalTimes", cookingTime);
    }
}
