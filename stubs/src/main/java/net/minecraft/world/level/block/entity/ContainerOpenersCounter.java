// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.entity.ContainerOpenersCounter): counts the players looking into a container.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class ContainerOpenersCounter {
    private int openCount;

    protected abstract void onOpen(Level level, BlockPos pos, BlockState state);

    protected abstract void onClose(Level level, BlockPos pos, BlockState state);

    protected abstract void openerCountChanged(Level level, BlockPos pos, BlockState state, int count, int openCount);

    protected abstract boolean isOwnContainer(Player player);

    public void incrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        // No game event is emitted and no recheck is scheduled here; the game sends a
        // container-open event and rechecks every five ticks while open.
        int before = openCount++;
        if (before == 0) {
            onOpen(level, pos, state);
        }
        openerCountChanged(level, pos, state, before, openCount);
    }

    public void decrementOpeners(Player player, Level level, BlockPos pos, BlockState state) {
        // Likewise, no container-close game event is sent.
        int before = openCount--;
        if (openCount == 0) {
            onClose(level, pos, state);
        }
        openerCountChanged(level, pos, state, before, openCount);
    }

    /** Recounts the players within five blocks whose open menu is this container. */
    public void recheckOpeners(Level level, BlockPos pos, BlockState state) {
        int count = level.getEntitiesOfClass(Player.class, new AABB(pos).inflate(5.0), this::isOwnContainer).size();
        int before = openCount;
        if (before != count) {
            boolean opened = count != 0;
            boolean wasOpen = before != 0;
            if (opened && !wasOpen) {
                onOpen(level, pos, state);
            } else if (!opened) {
                onClose(level, pos, state);
            }
            openCount = count;
        }
        openerCountChanged(level, pos, state, before, count);
    }

    public int getOpenerCount() {
        return openCount;
    }
}
