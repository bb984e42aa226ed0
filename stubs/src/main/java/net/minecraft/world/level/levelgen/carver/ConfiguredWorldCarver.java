// Stand-in for Minecraft 1.21.1 (net.minecraft.world.level.levelgen.carver.ConfiguredWorldCarver): a carver with its configuration; the stand-in data defines none.
package net.minecraft.world.level.levelgen.carver;

public record ConfiguredWorldCarver<C>(Object worldCarver, C config) {
}
