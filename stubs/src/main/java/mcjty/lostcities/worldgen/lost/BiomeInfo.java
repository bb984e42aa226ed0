// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.BiomeInfo): only the members this pack calls.
package mcjty.lostcities.worldgen.lost;

/** The biomes Lost Cities sampled for a chunk. */
public class BiomeInfo {
}
