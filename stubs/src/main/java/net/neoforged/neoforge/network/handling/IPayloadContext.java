// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.network.handling.IPayloadContext): the sender of a payload and the main-thread queue.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
