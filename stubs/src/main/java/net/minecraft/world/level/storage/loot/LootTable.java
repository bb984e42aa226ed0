// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.storage.loot.LootTable): a loot table, known by its key (no rolls here).
package net.minecraft.world.level.storage.loot;

public class LootTable {
    public static final LootTable EMPTY = new LootTable();

    /** The rolled stacks; the stand-in's tables have no pools, so a roll gives nothing. */
    public java.util.List<net.minecraft.world.item.ItemStack> getRandomItems(LootParams params, long seed) {
        return java.util.List.of();
    }

    /** Puts the rolled stacks into free slots of the container. */
    public void fill(net.minecraft.world.Container container, LootParams params, long seed) {
        java.util.Iterator<net.minecraft.world.item.ItemStack> rolled = getRandomItems(params, seed).iterator();
        for (int slot = 0; slot < container.getContainerSize() && rolled.hasNext(); slot++) {
            if (container.getItem(slot).isEmpty()) {
                container.setItem(slot, rolled.next());
            }
        }
    }
}
