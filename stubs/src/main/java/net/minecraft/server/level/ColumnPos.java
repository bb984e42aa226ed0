// Stand-in for Minecraft 1.21.1 (net.minecraft.server.level.ColumnPos): a block column x/z.
package net.minecraft.server.level;

public record ColumnPos(int x, int z) {
    public static long asLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
