// Stand-in for Lost Cities (mcjty.lostcities.varia.ChunkCoord): only the members this pack calls.
package mcjty.lostcities.varia;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** A chunk of one dimension. */
public record ChunkCoord(ResourceKey<Level> dimension, int chunkX, int chunkZ) {
}
