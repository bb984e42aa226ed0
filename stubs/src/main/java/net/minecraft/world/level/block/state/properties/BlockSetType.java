// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.block.state.properties.BlockSetType): the material family of doors and trapdoors.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name) {
    public static final BlockSetType OAK = new BlockSetType("oak");
    public static final BlockSetType IRON = new BlockSetType("iron");

    /** Iron doors and trapdoors need redstone; every other set opens by hand. */
    public boolean canOpenByHand() {
        return !"iron".equals(name);
    }
}
