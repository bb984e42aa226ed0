// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.dimension.DimensionType): the build-height bounds of a dimension.
package net.minecraft.world.level.dimension;

public final class DimensionType {
    public static final int MIN_Y = -2032;
    public static final int MAX_Y = 2031;

    private DimensionType() {
    }
}
