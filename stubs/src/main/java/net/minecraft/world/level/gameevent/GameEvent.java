// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.gameevent.GameEvent): only the members this pack calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

public record GameEvent(String name, int notificationRadius) {
    /**
     * These holders are direct and carry no registry key, unlike the game's, which are references
     * registered in the game event registry.
     */
    public static final Holder<GameEvent> BLOCK_ACTIVATE = Holder.direct(new GameEvent("block_activate", 16));
    public static final Holder<GameEvent> BLOCK_CHANGE = Holder.direct(new GameEvent("block_change", 16));
    public static final Holder<GameEvent> BLOCK_CLOSE = Holder.direct(new GameEvent("block_close", 16));
    public static final Holder<GameEvent> BLOCK_OPEN = Holder.direct(new GameEvent("block_open", 16));
}
