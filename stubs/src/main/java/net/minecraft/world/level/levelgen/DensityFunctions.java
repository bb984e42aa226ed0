// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.DensityFunctions): the structure-beard marker a noise chunk is built with.
package net.minecraft.world.level.levelgen;

public final class DensityFunctions {
    private DensityFunctions() {
    }

    public interface BeardifierOrMarker {
    }

    public enum BeardifierMarker implements BeardifierOrMarker {
        INSTANCE
    }
}
