// Stand-in for Minecraft 1.21.1 (net.minecraft.core.QuartPos): quarter-chunk (4 block) coordinates.
package net.minecraft.core;

public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }

    public static int toBlock(int quart) {
        return quart << 2;
    }

    /** The quart's index inside its section (0..3). */
    public static int quartLocal(int quart) {
        return quart & 3;
    }

    public static int toSection(int quart) {
        return quart >> 2;
    }

    public static int fromSection(int section) {
        return section << 2;
    }
}
