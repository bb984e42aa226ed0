// Stand-in for Minecraft 1.21.1 (net.minecraft.stats.Stats): the custom statistics the pack awards.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public final class Stats {
    public static final ResourceLocation OPEN_CHEST = ResourceLocation.withDefaultNamespace("open_chest");

    private Stats() {
    }
}
