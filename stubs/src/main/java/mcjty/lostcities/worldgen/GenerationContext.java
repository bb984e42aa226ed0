// Stand-in for Lost Cities (mcjty.lostcities.worldgen.GenerationContext): only the members this pack calls.
package mcjty.lostcities.worldgen;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.Level;

/** The region and chunk a generation call runs for, bound to the thread while its scope is open. */
public final class GenerationContext {
    private static final ThreadLocal<Scope> CURRENT = new ThreadLocal<>();

    private GenerationContext() {
    }

    public static Scope open(WorldGenRegion region, long seed, ResourceKey<Level> dimension, int chunkX, int chunkZ) {
        Scope scope = new Scope(CURRENT.get(), region, seed, dimension, chunkX, chunkZ);
        CURRENT.set(scope);
        return scope;
    }

    public record Scope(Scope previous, WorldGenRegion region, long seed, ResourceKey<Level> dimension, int chunkX, int chunkZ)
            implements AutoCloseable {
        @Override
        public void close() {
            CURRENT.set(previous);
        }
    }
}
