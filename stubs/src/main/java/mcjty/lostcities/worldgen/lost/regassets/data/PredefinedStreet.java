// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PredefinedStreet): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

/** A street placed at a fixed chunk of a predefined city. */
public record PredefinedStreet(int relChunkX, int relChunkZ) {
}
