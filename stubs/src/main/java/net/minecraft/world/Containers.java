// Stand-in for Minecraft 1.21.1 (net.minecraft.world.Containers): drops a container's items when its block goes; the stand-in has no item entities, so the items leave the container.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {
    }

    public static void dropContents(Level level, BlockPos pos, Container container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            container.setItem(slot, net.minecraft.world.item.ItemStack.EMPTY);
        }
    }
}
