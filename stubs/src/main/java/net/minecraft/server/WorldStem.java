// Stand-in for Minecraft 1.21.1 (net.minecraft.server.WorldStem): a loaded world's data before its server starts.
package net.minecraft.server;

import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.world.level.storage.WorldData;

public record WorldStem(LayeredRegistryAccess<RegistryLayer> registries, WorldData worldData) {
}
