// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.chunk.UpgradeData): the fixes an old chunk still needs; the stand-in's chunks need none.
package net.minecraft.world.level.chunk;

public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
