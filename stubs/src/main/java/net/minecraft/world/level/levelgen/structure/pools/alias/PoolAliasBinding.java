// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.structure.pools.alias.PoolAliasBinding): a jigsaw structure's pool alias; the stand-in's jigsaw structures hold none.
package net.minecraft.world.level.levelgen.structure.pools.alias;

public interface PoolAliasBinding {
}
