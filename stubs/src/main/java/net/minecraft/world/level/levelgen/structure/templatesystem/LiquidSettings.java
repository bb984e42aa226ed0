// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.templatesystem.LiquidSettings): whether placed blocks take the water already there.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public enum LiquidSettings {
    IGNORE_WATERLOGGING,
    APPLY_WATERLOGGING
}
