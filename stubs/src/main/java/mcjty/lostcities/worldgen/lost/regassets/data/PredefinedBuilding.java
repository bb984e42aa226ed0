// Stand-in for Lost Cities (mcjty.lostcities.worldgen.lost.regassets.data.PredefinedBuilding): only the members this pack calls.
package mcjty.lostcities.worldgen.lost.regassets.data;

/** A building placed at a fixed chunk of a predefined city. */
public record PredefinedBuilding(String building, int relChunkX, int relChunkZ, boolean multi) {
}
