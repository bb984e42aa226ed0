// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.BaseContainerBlockEntity): a block entity holding slots.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract Component getDefaultName();

    protected abstract NonNullList<ItemStack> getItems();

    protected abstract void setItems(NonNullList<ItemStack> items);

    protected abstract AbstractContainerMenu createMenu(int containerId, Inventory inventory);

    private Component name;

    public Component getName() {
        return name != null ? name : getDefaultName();
    }

    @Override
    protected void applyImplicitComponents(net.minecraft.core.component.DataComponentMap components) {
        // Only the custom name is taken; the game's version also takes the lock and the item
        // contents component.
        name = components.get(net.minecraft.core.component.DataComponents.CUSTOM_NAME);
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    public boolean canOpen(Player player) {
        // Always true here; the game's version refuses a player without the lock key and tells
        // them the container is locked.
        return true;
    }

    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory inventory, Player player) {
        return canOpen(player) ? createMenu(containerId, inventory) : null;
    }

    @Override
    public ItemStack getItem(int slot) {
        return getItems().get(slot);
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        getItems().set(slot, stack);
        setChanged();
    }

    public boolean stillValid(Player player) {
        return !isRemoved() && player.distanceToSqr(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5) <= 64.0;
    }

    public void clearContent() {
        getItems().clear();
    }
}
