// Stand-in for NeoForge 21.1 (net.neoforged.neoforge.client.event.RegisterColorHandlersEvent): mod-bus events registering block tints and biome colour resolvers.
package net.neoforged.neoforge.client.event;

import java.util.List;
import net.minecraft.client.color.block.BlockColor;
import net.minecraft.client.color.block.BlockColors;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class RegisterColorHandlersEvent extends Event implements IModBusEvent {
    public static class Block extends RegisterColorHandlersEvent {
        private final BlockColors blockColors;

        public Block(BlockColors blockColors) {
            this.blockColors = blockColors;
        }

        public BlockColors getBlockColors() {
            return blockColors;
        }

        public void register(BlockColor color, net.minecraft.world.level.block.Block... blocks) {
            blockColors.register(color, blocks);
        }
    }

    public static class ColorResolvers extends RegisterColorHandlersEvent {
        private final List<net.minecraft.world.level.ColorResolver> resolvers;

        public ColorResolvers(List<net.minecraft.world.level.ColorResolver> resolvers) {
            this.resolvers = resolvers;
        }

        public void register(net.minecraft.world.level.ColorResolver resolver) {
            resolvers.add(resolver);
        }
    }
}
