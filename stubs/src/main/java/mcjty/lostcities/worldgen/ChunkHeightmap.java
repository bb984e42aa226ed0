// Stand-in for Lost Cities (mcjty.lostcities.worldgen.ChunkHeightmap): only the members this pack calls.
package mcjty.lostcities.worldgen;

/** The natural ground height Lost Cities sampled for a chunk. */
public class ChunkHeightmap {
    private final int height;

    public ChunkHeightmap(int height) {
        this.height = height;
    }

    public int getHeight() {
        return height;
    }
}
