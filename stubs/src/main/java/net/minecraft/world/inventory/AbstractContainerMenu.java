// Stand-in for Minecraft 1.21.1 (net.minecraft.world.inventory.AbstractContainerMenu): an open container screen's server side, its type and id.
package net.minecraft.world.inventory;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private final MenuType<?> menuType;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        return menuType;
    }

    public static int getRedstoneSignalFromBlockEntity(net.minecraft.world.level.block.entity.BlockEntity blockEntity) {
        return blockEntity instanceof net.minecraft.world.Container container ? getRedstoneSignalFromContainer(container) : 0;
    }

    /** A comparator's reading: 0 when empty, else 1 + 14 x the average fill of the slots (stacks of 64). */
    public static int getRedstoneSignalFromContainer(net.minecraft.world.Container container) {
        if (container == null) {
            return 0;
        }
        float fill = 0.0F;
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            net.minecraft.world.item.ItemStack stack = container.getItem(slot);
            if (!stack.isEmpty()) {
                fill += stack.getCount() / 64.0F;
            }
        }
        fill /= container.getContainerSize();
        return net.minecraft.util.Mth.lerpDiscrete(fill, 0, 15);
    }
}
