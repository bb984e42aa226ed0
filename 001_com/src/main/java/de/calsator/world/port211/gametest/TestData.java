package de.calsator.world.port211.gametest;

import net.minecraft.resources.ResourceLocation;

/**
 * What a game test needs besides its body: its environment, the structure it runs in, its tick
 * limits and whether it must pass.
 */
public record TestData<E>(E environment, ResourceLocation structure, int maxTicks, int setupTicks,
        boolean required) {
}
