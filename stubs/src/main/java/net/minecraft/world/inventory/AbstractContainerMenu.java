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

    public final java.util.List<Slot> slots = new java.util.ArrayList<>();
    private final java.util.List<ContainerData> dataSlots = new java.util.ArrayList<>();
    private net.minecraft.world.item.ItemStack carried = net.minecraft.world.item.ItemStack.EMPTY;

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        dataSlots.add(data);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public net.minecraft.world.item.ItemStack getCarried() {
        return carried;
    }

    public void setCarried(net.minecraft.world.item.ItemStack stack) {
        carried = stack;
    }

    /** Sends changed slots and data to the viewer; the stand-in has no client to send to. */
    public void broadcastChanges() {
    }

    public void broadcastFullState() {
    }

    /**
     * Minecraft leaves this abstract; this stub keeps every menu valid.
     */
    public boolean stillValid(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /**
     * Minecraft leaves this abstract; this default moves nothing.
     */
    public net.minecraft.world.item.ItemStack quickMoveStack(net.minecraft.world.entity.player.Player player, int index) {
        return net.minecraft.world.item.ItemStack.EMPTY;
    }

    public boolean clickMenuButton(net.minecraft.world.entity.player.Player player, int id) {
        return false;
    }

    /** The menu closes: what the cursor carries goes back to the player's inventory. */
    public void removed(net.minecraft.world.entity.player.Player player) {
        // Minecraft drops the carried stack instead when the player is dead or disconnected; this
        // stub always puts it back.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = net.minecraft.world.item.ItemStack.EMPTY;
        }
    }

    /** A slot click: shift-click moves the stack, a plain click swaps the slot with the cursor. */
    public void clicked(int slotId, int button, ClickType clickType, net.minecraft.world.entity.player.Player player) {
        // In Minecraft slot -999 (outside the screen) throws the carried stack; here any
        // out-of-range id does nothing.
        if (slotId < 0 || slotId >= slots.size()) return;
        Slot slot = slots.get(slotId);
        // Minecraft repeats the quick move while the same item keeps moving; here it runs once.
        if (clickType == ClickType.QUICK_MOVE) {
            quickMoveStack(player, slotId);
        } else if (clickType == ClickType.PICKUP) {
            net.minecraft.world.item.ItemStack inSlot = slot.getItem();
            // Minecraft's pickup splits on right-click, merges matching stacks and respects stack
            // limits; here the button is ignored and slot and cursor swap whole.
            if (carried.isEmpty() ? slot.mayPickup(player) : slot.mayPlace(carried)) {
                slot.set(carried);
                carried = inSlot;
            }
        }
    }

    /** Moves the stack into slots [start, end): onto matching stacks first, then into empty slots. */
    protected boolean moveItemStackTo(net.minecraft.world.item.ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int step = 0; step < end - start && !stack.isEmpty(); step++) {
                Slot slot = slots.get(reverse ? end - 1 - step : start + step);
                net.minecraft.world.item.ItemStack target = slot.getItem();
                if (pass == 0 && !target.isEmpty() && net.minecraft.world.item.ItemStack.isSameItemSameComponents(target, stack)) {
                    int room = slot.getMaxStackSize(target) - target.getCount();
                    int count = Math.min(room, stack.getCount());
                    if (count > 0) {
                        target.grow(count);
                        stack.shrink(count);
                        slot.setChanged();
                        moved = true;
                    }
                } else if (pass == 1 && target.isEmpty() && slot.mayPlace(stack)) {
                    int count = Math.min(slot.getMaxStackSize(stack), stack.getCount());
                    slot.setByPlayer(stack.copyWithCount(count));
                    stack.shrink(count);
                    moved = true;
                }
            }
        }
        return moved;
    }

    protected static void checkContainerSize(net.minecraft.world.Container container, int minimumSize) {
        if (container.getContainerSize() < minimumSize) {
            throw new IllegalArgumentException("Container size " + container.getContainerSize() + " is smaller than expected " + minimumSize);
        }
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
                // Minecraft divides by each stack's own maximum size, so a single sword counts as
                // full; this stub always divides by 64.
                fill += stack.getCount() / 64.0F;
            }
        }
        fill /= container.getContainerSize();
        return net.minecraft.util.Mth.lerpDiscrete(fill, 0, 15);
    }
}
